package com.jalradex.serializer;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.Writer;

/**
 * CSV writer beside CsvReader; close also closes the underlying writer.
 */
public class CsvWriter extends CSVWriter {

    public CsvWriter(Writer writer) {
        super(writer);
    }

    public CsvWriter(Writer writer, char separator) {
        super(writer, separator);
    }
}
