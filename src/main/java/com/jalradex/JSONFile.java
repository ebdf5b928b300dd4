/*
 * Reads and writes one object of type T as JSON in a fixed file, using one configured Gson
 * instance. Every load opens and parses the file anew, and save replaces the file through a
 * temporary copy. CacheJSONFile adds its cache on top of these loads through the protected file
 * field.
 */
package com.jalradex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

public class JSONFile<T> {

    protected final File mFile;
    private final Gson mGson;

    public JSONFile(File file) {
        mFile = file;
        // Nulls are written out, NaN and infinities are allowed, output is indented, and maps with
        // non-string keys are written as arrays of key-value pairs.
        mGson = new GsonBuilder()
                .serializeNulls()
                .serializeSpecialFloatingPointValues()
                .setPrettyPrinting()
                .enableComplexMapKeySerialization()
                .create();
    }

    public T load(Class<? extends T> classType) throws IOException {
        // FileReader throws FileNotFoundException when the file is missing; the reader is closed
        // whether parsing succeeds or throws.
        JsonReader reader = new JsonReader(new FileReader(mFile));
        try {
            return mGson.fromJson(reader, classType);

        } finally {
            reader.close();
        }
    }
    /**
     * Takes a full generic Type, such as one from Gson's TypeToken, so that T can be a
     * parameterised type.
     */
    public T load(Type typeOfT) throws IOException {
        JsonReader reader = new JsonReader(new FileReader(mFile));
        try {
            return mGson.fromJson(reader, typeOfT);

        } finally {
            reader.close();
        }
    }

    public ArrayList<Type> loadArrayFrom(Type type) throws IOException {
        JsonReader reader = new JsonReader(new FileReader(mFile));
        try {
            ArrayList<Type> loadedArray = mGson.fromJson(reader, type);
            return loadedArray;
        } finally {
            reader.close();
        }
    }
    /**
     * Serializes to a temp file first, so a failed write leaves the old file untouched. The temp
     * file then replaces the old file, and a failed move throws. With no parent path, the temp
     * file goes to the system temp directory.
     */
    public void save(T value) throws IOException {
        File parentDir = mFile.getParentFile();
        // createTempFile adds a unique name part, so two saves into one directory write to
        // different temp files.
        File tmpFile = File.createTempFile("tmp", "", parentDir);
        FileWriter writer = new FileWriter(tmpFile);
        try {
            mGson.toJson(value, writer);
        } finally {
            writer.close();
        }

        Files.move(tmpFile.toPath(), mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

    }

    public boolean exists() {
        return mFile.exists();
    }

    /**
     * @return path
     */
    @Override
    public String toString() {
        return mFile.getAbsolutePath();
    }

    public File getFile() {
        return mFile;
    }
}
