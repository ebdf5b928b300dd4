/*
 * Static helpers that run a Serializer against a file or a stream and control when that stream is
 * closed. load from a File always closes its stream, load from a stream closes it only on request,
 * and save writes directly to the given file.
 */
package com.jalradex.common.serialize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Loader {
    /**
     * The finally block closes the stream even when deserialize throws, and the exception still
     * propagates; with autoclose false the stream stays open either way.
     */
    public static <T> T load(Serializer<T> serializer, InputStream in, boolean autoclose) throws IOException {
        T retval = null;
        try {
            retval = serializer.deserialize(in);
        } finally {
            if (autoclose) {
                in.close();
            }
        }
        return retval;
    }

    public static <T> T load(Serializer<T> serializer, File file) throws IOException {
        final FileInputStream fin = new FileInputStream(file);
        return load(serializer, fin, true);
    }

    /**
     * Writes straight to tmpFile and does no rename. The serializers from JsonSerializerFactory
     * already close the stream, and closing a FileOutputStream again has no effect.
     */
    public static <T> void save(Serializer<T> serializer, T obj, File tmpFile) throws IOException {
        final FileOutputStream fout = new FileOutputStream(tmpFile);
        try {
            serializer.serialize(obj, fout);
        } finally {
            fout.close();
        }

    }
}
