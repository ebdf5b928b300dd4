/*
 * Builds Serializer objects that read and write JSON as UTF-8 through Gson. A shared adapter
 * factory plugs in custom handling for Spectrum and Range<Double>. The getSerializer overloads
 * take a Class or a generic Type and default to compact output. Every deserialize and serialize
 * call builds a fresh Gson, and serialize closes the stream it is given.
 */
package com.jalradex.common.serialize;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.jalradex.common.serialize.typeadapters.DoubleRangeTypeAdapter;
import com.jalradex.common.serialize.typeadapters.SpectrumTypeAdapter;
import com.jalradex.common.spectrum.Spectrum;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;

import org.apache.commons.lang3.Range;

public class JsonSerializerFactory {
    /**
     * Returning null tells Gson to fall back to its other adapters. Spectrum and any subclass use
     * SpectrumTypeAdapter. Only the exact generic type Range<Double> gets DoubleRangeTypeAdapter,
     * because TypeToken equality compares type arguments, so Range<Integer> or a raw Range falls
     * through. A null range is written and read as null.
     */
    private static final TypeAdapterFactory sTypeAdapterFactory = new TypeAdapterFactory() {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            TypeAdapter<T> retval = null;
            Class<? super T> jtype = type.getRawType();
            // The full generic type is rebuilt on each lookup so it can be compared with the
            // requested type, type arguments included.
            Type dtype = new TypeToken<Range<Double>>() {}.getType();
            if (Spectrum.class.isAssignableFrom(jtype)) {
                retval = (TypeAdapter<T>) new SpectrumTypeAdapter();
            } else if (dtype.equals(type.getType())) {
                retval = (TypeAdapter<T>) new DoubleRangeTypeAdapter().nullSafe();
            }
            return retval;
        }
    };

    /**
     * The returned anonymous Serializer captures type and prettyPrint and keeps no other state.
     */
    private static <T> Serializer<T> createGenericJsonSerializer(final Class<T> type, final boolean prettyPrint) {
        return new Serializer<T>() {

            @Override
            public T deserialize(InputStream in) throws IOException {
                // prettyPrint is not applied here because it only affects output. The reader is
                // not closed, so closing the stream is left to the caller, for example
                // Loader.load.
                Gson gson = new GsonBuilder().registerTypeAdapterFactory(sTypeAdapterFactory).serializeSpecialFloatingPointValues().create();
                return gson.fromJson(new InputStreamReader(in, "UTF-8"), type);
            }

            @Override
            public void serialize(T obj, OutputStream out) throws IOException {
                final GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapterFactory(sTypeAdapterFactory);
                if (prettyPrint) {
                    builder.setPrettyPrinting();
                }
                // Without this option Gson throws IllegalArgumentException on NaN or infinite
                // doubles instead of writing them.
                builder.serializeSpecialFloatingPointValues();

                final Gson gson = builder.create();
                // Closing the writer flushes its buffered characters and also closes out, so
                // callers cannot write to out afterwards.
                final OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");

                gson.toJson(obj, writer);
                writer.close();
            }
        };
    }

    /**
     * Compact, non-pretty output.
     */
    public static <T> Serializer<T> getSerializer(final Class<T> typeClass) {
        return getSerializer(typeClass, false);
    }

    /**
     * Called with SomeType.class, this Class overload wins over the Type overload because Class is
     * the more specific parameter type.
     */
    public static <T> Serializer<T> getSerializer(final Class<T> typeClass, final boolean prettyPrint) {
        return createGenericJsonSerializer(typeClass, prettyPrint);
    }

    /**
     * Type overload for generic targets such as List<Foo> that a Class cannot express: it reads
     * and writes with that Type. It behaves the same as the Class version otherwise.
     */
    private static <T> Serializer<T> createGenericJsonSerializer(final Type typeOfT, final boolean prettyPrint) {
        return new Serializer<T>() {

            @Override
            public T deserialize(InputStream in) throws IOException {
                Gson gson = new GsonBuilder().registerTypeAdapterFactory(sTypeAdapterFactory).serializeSpecialFloatingPointValues().create();
                return gson.fromJson(new InputStreamReader(in, "UTF-8"), typeOfT);
            }

            @Override
            public void serialize(T obj, OutputStream out) throws IOException {
                final GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapterFactory(sTypeAdapterFactory);
                if (prettyPrint) {
                    builder.setPrettyPrinting();
                }
                builder.serializeSpecialFloatingPointValues();

                final Gson gson = builder.create();
                final OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");

                // Passing typeOfT makes Gson use the declared generic type, such as list element
                // types, rather than the runtime class of obj.
                gson.toJson(obj, typeOfT, writer);
                writer.close();
            }
        };
    }

    /**
     * Compact output for a generic Type target.
     */
    public static <T> Serializer<T> getSerializer(final Type typeOfT) {
        return getSerializer(typeOfT, false);
    }

    public static <T> Serializer<T> getSerializer(final Type typeOfT, final boolean prettyPrint) {
        return createGenericJsonSerializer(typeOfT, prettyPrint);
    }
}
