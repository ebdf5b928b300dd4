/*
 * Contract for turning a T into bytes and back, with IOException on failure.
 */
package com.jalradex.common.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Serializer<T> {
    public T deserialize(InputStream in) throws IOException;

    public void serialize(T obj, OutputStream out) throws IOException;
}
