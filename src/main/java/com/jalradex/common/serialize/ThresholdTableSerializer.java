/*
 * Reads and writes a ThresholdTable as a twelve-column CSV file with one header row. The first
 * column holds the key as "model/symbol/curve" or the older "model/symbol". load turns each data
 * row into a Key and an Entry and logs and skips rows it cannot parse. A numeric cell that fails
 * to parse leaves that Entry field at its default. save sorts the keys, writes to a temp file
 * beside the target, and then moves it over the target.
 */
package com.jalradex.common.serialize;

import com.google.common.collect.ComparisonChain;
import com.jalradex.AtomicElement;
import com.jalradex.common.data.ThresholdTable;
import com.jalradex.serializer.CsvReader;
import com.jalradex.serializer.CsvRow;
import com.jalradex.serializer.CsvWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThresholdTableSerializer {
   private static final Logger logger = LoggerFactory.getLogger(ThresholdTableSerializer.class);

    /**
     * These indexes set both the read position and the write position of each field, and
     * NUM_COLUMNS must stay one more than the largest of them.
     */
    private static final int COLUMN_BASEELEMENT = 0;
    private static final int COLUMN_THRESHOLD = 1;
    private static final int COLUMN_NSIGMA = 2;
    private static final int COLUMN_SLOPE= 3;
    private static final int COLUMN_OFFSET = 4;
    private static final int COLUMN_IRSLOPE = 5;
    private static final int COLUMN_IROFFSET = 6;
    private static final int COLUMN_ALGORITHM_TYPE = 7;
    private static final int COLUMN_AUTO_HQI_THRESHOLD = 8;
    private static final int COLUMN_TYPE_CAL_SLOPE = 9;
    private static final int COLUMN_TYPE_CAL_OFFSET = 10;
    private static final int COLUMN_DCOFFSET = 11;

    private static final int NUM_COLUMNS = 12;

    /**
     * find() is unanchored and the groups are greedy, so "A/B/C" also matches V1 with "A/B" as
     * model; V2 takes a single trailing digit as the curve, e.g. "ModelX/Fe/2" gives ModelX, Fe,
     * 2.
     */
    private static final Pattern baseRegexV1 = Pattern.compile("(.*)/(.*)");
    private static final Pattern baseRegexV2 = Pattern.compile("(.*)/(.*)/([0-9])");

    /**
     * Returns the number through a one-element array. On any exception, including a null cell, it
     * returns false and leaves retval[0] unchanged.
     */
    private static boolean parseFloatValue(final double [] retval, final String value){
        try{
            retval[0] = Double.parseDouble(value);
            return true;
        }
        catch(final Exception e){
        }
        return false;
    }
    /**
     * Same contract as parseFloatValue, for int cells.
     */
    public static boolean parseIntValue(final int[] retval, final String value){
        try{
            retval[0] = Integer.parseInt(value);
            return true;
        }
        catch(final Exception e){

        }
        return false;
    }

    public static ThresholdTable load(final File file) throws IOException {
        final ThresholdTable retval = new ThresholdTable();
        final CsvReader reader = new CsvReader(new FileReader(file));
        int rowIdx = 0;
        try {
            CsvRow row;
            // The header row is discarded without checking it. rowIdx counts it, so the first data
            // row is logged as row 2.
            row = reader.nextRow(); //take the first row off, its the header
            rowIdx++;
            while( (row = reader.nextRow()) != null){
                try{
                    rowIdx++;
                    final String baseElement = row.getColumn(COLUMN_BASEELEMENT);
                    String model = null;
                    AtomicElement element = null;
                    int curve = 0;
                    Matcher m;
                    // V2 must be tried before V1, or a three-part key would put "model/symbol"
                    // into the model. V1 keys keep curve 0.
                    if((m = baseRegexV2.matcher(baseElement) ).find()){
                        model = m.group(1);
                        element = AtomicElement.getElementBySymbol(m.group(2));
                        curve = Integer.parseInt(m.group(3));
                    }
                    else if( (m= baseRegexV1.matcher(baseElement)).find()){
                        model = m.group(1);
                        element = AtomicElement.getElementBySymbol(m.group(2));
                    }
                    // Rows with no slash, or with a symbol for which getElementBySymbol gave null,
                    // are logged and skipped.
                    if (model == null || element == null){
                        logger.warn("could not parse: " + baseElement);
                        continue;
                    }

                    final ThresholdTable.Key key = new ThresholdTable.Key(model, element, curve);
                    final ThresholdTable.Entry entry = new ThresholdTable.Entry();
                    // One-slot holders reused for every cell; a failed parse writes nothing, so
                    // the Entry field keeps whatever it was constructed with.
                    final double [] value = new double[1];
                    final int [] intValue = new int[1];
                    if( parseFloatValue(value, row.getColumn(COLUMN_THRESHOLD))){
                        entry.threshold = value[0];
                    }
                    if( parseFloatValue(value, row.getColumn(COLUMN_NSIGMA))){
                        entry.nSigma = value[0];
                    }
                    if( parseFloatValue(value, row.getColumn(COLUMN_SLOPE))){
                        entry.slope = value[0];
                    }
                    if( parseFloatValue(value, row.getColumn(COLUMN_OFFSET))){
                        entry.offset = value[0];
                    }
                    if( parseFloatValue(value, row.getColumn(COLUMN_IRSLOPE))){
                        entry.IRSlope = value[0];
                    }
                    if( parseFloatValue(value, row.getColumn(COLUMN_IROFFSET))){
                        entry.IROffset = value[0];
                    }
                    if (parseIntValue(intValue, row.getColumn(COLUMN_ALGORITHM_TYPE))){
                        entry.type =intValue[0];
                    }
                    if (parseFloatValue(value, row.getColumn(COLUMN_AUTO_HQI_THRESHOLD))){
                        entry.HQIThreshold = value[0];
                    }
                    if( parseFloatValue(value, row.getColumn(COLUMN_TYPE_CAL_SLOPE))){
                        entry.typeCalSlope = value[0];
                    }
                    if( parseFloatValue(value, row.getColumn(COLUMN_TYPE_CAL_OFFSET))){
                        entry.typeCalOffset = value[0];
                    }
                    if( parseFloatValue(value, row.getColumn(COLUMN_DCOFFSET))){
                        entry.DCOffset = value[0];
                    }
                    retval.setEntry(key, entry);
                }
                catch(final Exception e){
                    logger.warn("could not parse line: {}", rowIdx); 
                    continue;
                }
            }

        }
        finally {
            // Runs even when nextRow throws, so the count logged is of the entries read before the
            // failure, and the reader is still closed.
            logger.info("loaded {} entries from threshold file", retval.getTable().size());
            reader.close();
        }
        return retval;
    }

    public static void save(final ThresholdTable table, final File file) throws IOException{
        // The temp file goes in the target's directory so the final move stays on one file system.
        // For a bare file name getParentFile is null, and createTempFile then falls back to the
        // default temp directory.
        final File tmpFile = File.createTempFile("tmp", "tmp", file.getParentFile());
        final CsvWriter writer =new CsvWriter(new FileWriter(tmpFile));

        final HashMap<ThresholdTable.Key, ThresholdTable.Entry> tableData = table.getTable();

        final ArrayList<ThresholdTable.Key> sortedKeys = new ArrayList<>(tableData.keySet());

        // Keys are ordered by model and then by symbol; keys differing only in curve compare
        // equal, and the stable sort leaves them in HashMap iteration order.
        Collections.sort(sortedKeys, KEY_COMPARATOR);

        // One array is reused for the header and for every row, and each row overwrites all twelve
        // slots before it is written.
        final String [] line = new String[NUM_COLUMNS];
        line[COLUMN_BASEELEMENT] = "Calibration/CurveSymbol";
        line[COLUMN_THRESHOLD] = "Threshold";
        line[COLUMN_NSIGMA] = "nSigma";
        line[COLUMN_SLOPE] = "Chem adjust slope";
        line[COLUMN_OFFSET] = "Chem adjust offset";
        line[COLUMN_IRSLOPE] = "IR adjust slope";
        line[COLUMN_IROFFSET] = "IR adjust offset";
        line[COLUMN_ALGORITHM_TYPE] = "Algorithm Type";
        line[COLUMN_AUTO_HQI_THRESHOLD] = "Auto HQI Threshold";
        line[COLUMN_TYPE_CAL_SLOPE] = "Type Cal Slope";
        line[COLUMN_TYPE_CAL_OFFSET] = "Type Cal Offset";
        line[COLUMN_DCOFFSET] = "Drift Correction Offset";
        writer.writeNext(line);
        for(final ThresholdTable.Key key : sortedKeys){
            final ThresholdTable.Entry value = tableData.get(key);
            // Always writes the three-part form, so a key loaded from "ModelX/Fe" is written back
            // as "ModelX/Fe/0".
            line[COLUMN_BASEELEMENT] = String.format("%s/%s/%d", key.model, key.element.symbol, key.curve);
            line[COLUMN_THRESHOLD] = Double.toString(value.threshold);
            line[COLUMN_NSIGMA] = Double.toString(value.nSigma);
            line[COLUMN_SLOPE] = Double.toString(value.slope);
            line[COLUMN_OFFSET] = Double.toString(value.offset);
            line[COLUMN_IRSLOPE] = Double.toString(value.IRSlope);
            line[COLUMN_IROFFSET] = Double.toString(value.IROffset);
            line[COLUMN_ALGORITHM_TYPE] = Integer.toString(value.type);
            line[COLUMN_AUTO_HQI_THRESHOLD] = Double.toString(value.HQIThreshold);  
            line[COLUMN_TYPE_CAL_SLOPE] = Double.toString(value.typeCalSlope);
            line[COLUMN_TYPE_CAL_OFFSET] = Double.toString(value.typeCalOffset);
            line[COLUMN_DCOFFSET] = Double.toString(value.DCOffset);
            writer.writeNext(line);
        }
        writer.flush();
        writer.close();
        // Any exception before this line leaves the target file unchanged; REPLACE_EXISTING lets
        // the move overwrite an existing target.
        Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);

    }

    /**
     * Declared after the methods but initialized when the class loads, so it is set before save
     * can run.
     */
    private final static Comparator<ThresholdTable.Key> KEY_COMPARATOR = new Comparator<ThresholdTable.Key>(){

        @Override
            public int compare(final ThresholdTable.Key o1, final ThresholdTable.Key o2) {
                return ComparisonChain.start()
                    .compare(o1.model, o2.model)
                    .compare(o1.element.symbol, o2.element.symbol)
                    .result();
            }

    };
}
