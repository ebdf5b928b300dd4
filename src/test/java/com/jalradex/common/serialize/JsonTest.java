/*
 * Checks JSON handling: Loader with serializers from JsonSerializerFactory round-trips a class
 * holding a string, a Range, a Spectrum stored through its interface, and a NaN double. It also
 * covers generic types and typed objects written by GenericClassTypeAdapter, and JSONFile with
 * CacheJSONFile, which reloads only after the file changes and writes a default when the file is
 * missing.
 */
package com.jalradex.common.serialize;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.jalradex.CacheJSONFile;
import com.jalradex.JSONFile;
import com.jalradex.common.serialize.typeadapters.GenericClassTypeAdapter;
import com.jalradex.common.spectrum.RawDataSpectrum;
import com.jalradex.common.spectrum.Spectrum;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang3.Range;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonTest {

    /**
     * Holds the field kinds the serializer must handle: a string, a Range, a Spectrum known only
     * by its interface, and a double that may be NaN.
     */
    static class Window {
        String name;
        Range<Double> range;
        Spectrum spectrum;
        double limit;
    }

    @TempDir
    File mDir;

    @Test
    void spectraAndRangesRoundTripThroughTheSerializer() throws Exception {
        Window window = new Window();
        window.name = "Fe";
        window.range = Range.between(259.8, 260.1);
        window.spectrum = new RawDataSpectrum(new double[][]{{1, 2, 3}, {4, 5, 6}});
        window.limit = Double.NaN;

        File file = new File(mDir, "window.json");
        Loader.save(JsonSerializerFactory.getSerializer(Window.class, true), window, file);
        Window loaded = Loader.load(JsonSerializerFactory.getSerializer(Window.class), file);

        assertEquals("Fe", loaded.name);
        assertEquals(window.range, loaded.range);
        // The spectrum comes back as a RawDataSpectrum, so the stored data must record its
        // concrete class.
        assertArrayEquals(new double[]{4, 5, 6}, ((RawDataSpectrum) loaded.spectrum).getRawData()[1]);
        assertEquals(Double.NaN, loaded.limit);

        Loader.save(JsonSerializerFactory.<Spectrum>getSerializer((java.lang.reflect.Type) Spectrum.class), window.spectrum, file);
        Spectrum spectrum = Loader.load(JsonSerializerFactory.getSerializer(Spectrum.class), file);
        // Rows are x {1,2,3} and intensity {4,5,6}, so at x = 2 the intensity is 5.
        assertEquals(5.0, spectrum.getIntensityFunction().value(2), 1e-9);
    }

    @Test
    void aSerializerForAGenericTypeWritesWithThatType() throws Exception {
        // The TypeToken keeps the element type List<Range<Double>>, which a Class object alone
        // cannot express.
        Type type = new TypeToken<List<Range<Double>>>() {}.getType();
        List<Range<Double>> ranges = List.of(Range.between(1.0, 2.0), Range.between(3.0, 4.5));
        File file = new File(mDir, "ranges.json");
        Loader.save(JsonSerializerFactory.getSerializer(type), ranges, file);
        assertEquals(ranges, Loader.load(JsonSerializerFactory.<List<Range<Double>>>getSerializer(type), file));
    }

    @Test
    void aTypedObjectIsReadOnlyAsItsExpectedType() throws Exception {
        StringWriter text = new StringWriter();
        GenericClassTypeAdapter.write(new JsonWriter(text), new Gson(), new RawDataSpectrum(new double[][]{{1, 2, 3}, {4, 5, 6}}));
        Spectrum spectrum = GenericClassTypeAdapter.read(new JsonReader(new StringReader(text.toString())), new Gson(), Spectrum.class);
        assertEquals(5.0, spectrum.getIntensityFunction().value(2), 1e-9);
        // The stored class is a RawDataSpectrum, not a Window, so reading it as a Window throws.
        assertThrows(ClassNotFoundException.class,
                () -> GenericClassTypeAdapter.read(new JsonReader(new StringReader(text.toString())), new Gson(), Window.class));
    }

    @Test
    void aNullRangeIsSavedAndLoadedAsNull() throws Exception {
        File file = new File(mDir, "window.json");
        Loader.save(JsonSerializerFactory.getSerializer(Window.class), named("Fe"), file);
        Window loaded = Loader.load(JsonSerializerFactory.getSerializer(Window.class), file);
        assertEquals("Fe", loaded.name);
        assertNull(loaded.range);
    }

    @Test
    void jsonFileSavesAndCacheFileRereadsOnlyAfterAChange() throws Exception {
        File file = new File(mDir, "settings.json");
        new JSONFile<Window>(file).save(named("first"));
        assertEquals("first", new JSONFile<Window>(file).load(Window.class).name);

        CacheJSONFile<Window> cache = new CacheJSONFile<>(file);
        Window first = cache.load(Window.class);
        // With no change to the file, the cache returns the same instance.
        assertSame(first, cache.load(Window.class));

        new JSONFile<Window>(file).save(named("second"));
        // Moving the modification time 5 s ahead makes sure the cache sees a change, even when the
        // save lands in the same timestamp tick.
        file.setLastModified(System.currentTimeMillis() + 5000);
        Window second = cache.load(Window.class);
        assertNotSame(first, second);
        assertEquals("second", second.name);

        CacheJSONFile<Window> missing = new CacheJSONFile<>(new File(mDir, "missing.json"));
        // For a missing file, get returns the default. Since JSONFile then reads default back, the
        // default was also written to the file.
        assertEquals("default", missing.get(Window.class, named("default")).name);
        assertEquals("default", new JSONFile<Window>(missing.getFile()).load(Window.class).name);

        File folder = new File(mDir, "folder.json");
        new File(folder, "inside").mkdirs();
        // Saving to a path that is a directory throws an IOException.
        assertThrows(IOException.class, () -> new JSONFile<Window>(folder).save(named("lost")));
    }

    private static Window named(String name) {
        Window window = new Window();
        window.name = name;
        return window;
    }
}
