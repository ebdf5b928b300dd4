/*
 * Copies an ArrayTable to and from CSV text through opencsv, with one CSV line per table row and
 * an optional header line of column names. Each cell is converted by the column's declared type:
 * int, long, float and double go through their wrapper toString and parse methods, and String
 * cells pass through as they are. Object columns of other types are written with toString, but on
 * reading they are only logged and left null. Reading hands each parsed line to the table's
 * addRow, and getTable returns the same table the serializer was given.
 */
package com.jalradex;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.devsmart.ArrayTable;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVTableSerializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(CSVTableSerializer.class);

    /**
     * The caller's table, used directly: writes read from it, and reads call setColumnName and
     * addRow on it.
     */
    ArrayTable mTable;
    /**
     * When true, the first CSV line holds column names, written from getColumnName and read back
     * through setColumnName.
     */
    boolean mHasHeader;
    public CSVTableSerializer(ArrayTable datatable, boolean hasHeader){
        mTable = datatable;
        mHasHeader = hasHeader;
    }

    public void writeToFile(File file) throws IOException {
        CSVWriter writer = new CSVWriter(new FileWriter(file));
        // write flushes the writer before returning; close then releases the file handle.
        write(writer);
        writer.close();
    }

    public void readFromFile(File file) throws IOException {
        // The finally block closes the reader even when a parse error escapes read.
        CSVReader reader = new CSVReader(new FileReader(file));
        try {
            read(reader);
        } finally {
            reader.close();
        }
    }

    public void readFromStream(InputStream stream) throws IOException {
        CSVReader reader = new CSVReader(new InputStreamReader(stream));
        // Closing the reader also closes the caller's stream.
        read(reader);
        reader.close();
    }

    public void write(CSVWriter writer) throws IOException {

        // One buffer sized to the column count is reused for the header and for every row.
        String[] line = new String[mTable.columns()];

        if(mHasHeader) {
            for (int i = 0; i < mTable.columns(); i++) {
                line[i] = mTable.getColumnName(i);
            }
            writer.writeNext(line);
        }

        for (int rowNumber = 0; rowNumber < mTable.rows(); rowNumber++) {
            Arrays.fill(line, null);
            for (int columnNumber = 0; columnNumber < mTable.columns(); columnNumber++) {
                // Primitive columns use the typed getters; any other type goes through getObject,
                // and a null value is left as a null field.
                Class columnType = mTable.getColumnType(columnNumber);
                if(int.class == columnType){
                    line[columnNumber] = Integer.toString(mTable.getInt(rowNumber, columnNumber));
                } else if(long.class == columnType){
                    line[columnNumber] = Long.toString(mTable.getLong(rowNumber, columnNumber));
                } else if(float.class == columnType){
                    line[columnNumber] = Float.toString(mTable.getFloat(rowNumber, columnNumber));
                } else if(double.class == columnType){
                    line[columnNumber] = Double.toString(mTable.getDouble(rowNumber, columnNumber));
                } else {
                    Object valueObj = mTable.getObject(rowNumber, columnNumber);
                    if(valueObj != null) {
                        line[columnNumber] = valueObj.toString();
                    } else {
                        line[columnNumber] = null;
                    }
                }
            }

            writer.writeNext(line);
        }

        writer.flush();
    }

    /**
     * Nothing is cleared first: each CSV line after the optional header becomes one addRow call on
     * the current table.
     */
    public void read(CSVReader reader) throws IOException {
        if(mHasHeader) {
            String[] line = reader.readNext();
            // An empty file has no header and no rows.
            if(line == null) {
                return;
            }

            // A width mismatch only logs a warning; names are then set for the columns both sides
            // share, so a 4-field header on a 3-column table names columns 0 to 2.
            if(line.length != mTable.columns()) {
                LOGGER.warn("number of CSV columns does not match number of table columns");
            }

            for(int columnNumber=0; columnNumber<Math.min(line.length, mTable.columns()); columnNumber++){
                mTable.setColumnName(columnNumber, line[columnNumber]);
            }
        }

        Object[] row = new Object[mTable.columns()];
        String[] line;
        while ( (line = reader.readNext()) != null) {
            // Fields past the table width are ignored, and columns past a short line stay null: a
            // 2-field line on a 3-column table fills columns 0 and 1 only.
            final int maxColumns = Math.min(mTable.columns(), line.length);
            // Clears values left from the previous line, because a shorter line does not overwrite
            // every slot.
            Arrays.fill(row, null);

            for (int columnNumber = 0; columnNumber < maxColumns; columnNumber++) {

                Class columnType = mTable.getColumnType(columnNumber);
                if(int.class == columnType){
                    // Numeric fields are trimmed before parsing; text that is still not a number
                    // throws NumberFormatException and stops the read, with earlier lines already
                    // added to the table.
                    row[columnNumber] = Integer.parseInt(line[columnNumber].trim());

                } else if(long.class == columnType){
                    row[columnNumber] = Long.parseLong(line[columnNumber].trim());

                } else if(float.class == columnType){
                    row[columnNumber] = Float.parseFloat(line[columnNumber].trim());

                } else if(double.class == columnType){
                    row[columnNumber] = Double.parseDouble(line[columnNumber].trim());
                } else if(String.class == columnType){
                    // String fields are kept as written, without trimming.
                    row[columnNumber] = line[columnNumber];
                } else {
                    // Any other column type is logged and its slot left null in the row.
                    LOGGER.warn("cannot parse type {}", columnType);
                }
            }

            mTable.addRow(row);

        }
    }

    public ArrayTable getTable() {
        return mTable;
    }

}
