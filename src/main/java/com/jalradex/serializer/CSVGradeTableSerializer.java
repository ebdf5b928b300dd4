/*
 * Reads a grade table from CSV and hands each data row to a callback as one grade. The header row
 * fixes which columns hold the name, base, beams, autostop and enabled values, and which hold
 * per-element minimum and maximum limits. Each later row becomes an ArrayTable of element limits,
 * passed on together with its other cells and a 0-based beam list. With allCases set, the raw rows
 * are kept and blank maxima count as 0; the column maps stay readable through the getters after
 * read returns.
 */
package com.jalradex.serializer;

import com.devsmart.ArrayTable;
import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;
import com.jalradex.AtomicElement;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVGradeTableSerializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(CSVGradeTableSerializer.class);

    /**
     * Header cells are matched by case-insensitive substring, so "Grade Name" finds the name
     * column; only the enabled header must match exactly.
     */
    public static final String NAME_COLUMN_HEADER = "name";
    public static final String BASE_COLUMN_HEADER = "base";
    /**
     * Element limit headers are an element symbol followed by one of these suffixes, e.g. "Fe_min"
     * and "Fe_max".
     */
    private static final String MIN_COLUMN_HEADER = "_min";
    private static final String MAX_COLUMN_HEADER = "_max";
    public static final String BEAMS_COLUMN_HEADER = "beams";
    public static final String AUTOSTOP_COLUMN_HEADER = "autostop";
    public static final String ENABLE_COLUMN_HEADER = "enabled";

    // Size of the per-element lookup arrays, which are indexed by atomic number
    private static final int MAX_NUMBER_ELEMENTS = 128;

    /**
     * Receives each parsed row; autostop and enabled are the raw cell text or null, and beam
     * numbers are 0-based.
     */
    public interface CreateGradeCallback {
        void createGrade(String base, String name, String autostop, String enabled, int[] beamNumbers, ArrayTable table);
    };

    /**
     * Filled only when read runs with allCases: the header row first, then every data row.
     */
    private ArrayList<CsvRow> mRowData;
    private Map<String, Integer> mColumnMap;
    /**
     * Map each atomic number to its column index, only for elements that have both a min and a max
     * column.
     */
    private Map<Integer, Integer> mMinColumns, mMaxColumns;

    private CreateGradeCallback mCreateGradeCallback;

    public CSVGradeTableSerializer(CreateGradeCallback callback) {
        mRowData = new ArrayList<>();
        mColumnMap = new HashMap<>();
        mMinColumns = new HashMap<>();
        mMaxColumns = new HashMap<>();
        mCreateGradeCallback = callback;
    }

    /**
     * Skips leading whitespace, then parses digits and an optional fraction, stopping at the first
     * other character: " 12.5%" gives 12 + 0.5 = 12.5. Text with no leading digit or dot, such as
     * "n/a", gives 0, and this method never throws.
     */
    private double parsePercent(String str) {
        double ret = 0;
        double fraction = 0;
        int i = 0;
        int len = str.length();
        while (i < len && Character.isWhitespace(str.charAt(i))) {
            i++;
        }

        while (i < len && Character.isDigit(str.charAt(i))) {
            ret *= 10;
            ret += Character.digit(str.charAt(i), 10);
            i++;
        }

        if (i < len && str.charAt(i) == '.') {
            i++;
        }

        double rad = 10;
        while (i < len && Character.isDigit(str.charAt(i))) {
            fraction += Character.digit(str.charAt(i), 10) / rad;
            rad *= 10;
            i++;
        }

        return ret + fraction;
    }

    public void read(Reader reader) throws IOException {
        read(reader, false);
    }

    /**
     * allCases also makes blank maximum cells count as 0, so every element that has both columns
     * appears in each row's table.
     */
    public void read(Reader reader, boolean allCases) throws IOException {


        Stopwatch stopwatch = Stopwatch.createStarted();

        CsvReader csvReader = new CsvReader(reader, 16384);

        // first read the header
        int nameColumn = -1;
        int baseColumn = -1;
        int beamsColumn = -1;
        int autostopColumn = -1;
        int enabledColumn = -1;
        int[] minColumnIds = new int[MAX_NUMBER_ELEMENTS];
        int[] maxColumnIds = new int[MAX_NUMBER_ELEMENTS];
        Arrays.fill(minColumnIds, -1);
        Arrays.fill(maxColumnIds, -1);

        CsvRow csvRow = csvReader.nextRow();
        // An empty file has no header and yields no grades.
        if (csvRow == null) {
            csvReader.close();
            return;
        }
        if (allCases) {
            mRowData.add(csvRow);
        }

        // Roles are tried in the order name, base, beams, autostop, enabled, and each role takes
        // the first cell that matches it. Once a role is found, later cells that match it fall
        // through to the element checks and are ignored if they have no _min or _max.
        int col = 0;
        for (String str : csvRow) {
            if (nameColumn == -1 && StringUtils.containsIgnoreCase(str, NAME_COLUMN_HEADER)) {
                nameColumn = col;
                mColumnMap.put(NAME_COLUMN_HEADER, col);
            } else if (baseColumn == -1 && StringUtils.containsIgnoreCase(str, BASE_COLUMN_HEADER)) {
                baseColumn = col;
                mColumnMap.put(BASE_COLUMN_HEADER, col);
            } else if (beamsColumn == -1 && StringUtils.containsIgnoreCase(str, BEAMS_COLUMN_HEADER)) {
                beamsColumn = col;
                mColumnMap.put(BEAMS_COLUMN_HEADER, col);
            } else if (autostopColumn == -1 && StringUtils.containsIgnoreCase(str, AUTOSTOP_COLUMN_HEADER)) {
                autostopColumn = col;
                mColumnMap.put(AUTOSTOP_COLUMN_HEADER, col);
            } else if (enabledColumn == -1 && str.equals(ENABLE_COLUMN_HEADER)) {
                enabledColumn = col;
                mColumnMap.put(ENABLE_COLUMN_HEADER, col);
            } else {
                // The symbol is everything before the first "_min"; an unknown symbol throws and
                // ends the read, and any other number returned is used as an index into the
                // 128-entry arrays.
                int idx = str.indexOf(MIN_COLUMN_HEADER);
                if (idx != -1) {
                    String elemId = str.substring(0, idx);
                    int element = AtomicElement.getAtomicNumberBySymbol(elemId);
                    if (element == -1) {
                        throw new RuntimeException(String.format("cannot parse column %d", col));
                    }
                    minColumnIds[element] = col;
                } else {
                    idx = str.indexOf(MAX_COLUMN_HEADER);
                    if (idx != -1) {
                        String elemId = str.substring(0, idx);
                        int element = AtomicElement.getAtomicNumberBySymbol(elemId);
                        if (element == -1) {
                            throw new RuntimeException(String.format("cannot parse column %d", col));
                        }
                        maxColumnIds[element] = col;
                    }
                }
            }

            col++;
        }

        // now read data
        int[] cols = new int[MAX_NUMBER_ELEMENTS];
        double[] minColumns = new double[MAX_NUMBER_ELEMENTS];
        double[] maxColumns = new double[MAX_NUMBER_ELEMENTS];
        double[] weightColumns = new double[MAX_NUMBER_ELEMENTS];

        while ((csvRow = csvReader.nextRow()) != null) {

            // getColumn gives null when the column is absent (index -1) or the cell is empty.
            String rowName = csvRow.getColumn(nameColumn);
            String rowBase = csvRow.getColumn(baseColumn);
            if (allCases) {
                mRowData.add(csvRow);
            }

            try {
                int i = 0;
                // Elements are scanned by ascending index, so the table's columns come out in that
                // order.
                for (int elemIdx = 0; elemIdx < MAX_NUMBER_ELEMENTS; elemIdx++) {
                    boolean minExists = minColumnIds[elemIdx] >= 0;
                    boolean maxExists = maxColumnIds[elemIdx] >= 0;

                    // If both columns are present, the element is a candidate for the table. If
                    // only one of the pair is present, an error is logged on every data row. If
                    // neither is present, the element is skipped.
                    boolean equal = minExists == maxExists;
                    if (equal && (minExists)) {
                        // Refilled with the same pairs on every row, so these maps stay empty when
                        // the file has no data rows.
                        mMinColumns.put(elemIdx, minColumnIds[elemIdx]);
                        mMaxColumns.put(elemIdx, maxColumnIds[elemIdx]);

                        String maxvalstr = csvRow.getColumn(maxColumnIds[elemIdx]);
                        // Without allCases, an element with a blank max cell is left out of this
                        // row, while a blank min always counts as 0. For example, Fe_min "" and
                        // Fe_max "0.5" give min 0 and max 0.5.
                        if (!StringUtils.isEmpty(maxvalstr) || allCases) {

                            if (allCases && StringUtils.isEmpty(maxvalstr)) {
                                maxvalstr = "0";
                            }

                            double maxval = parsePercent(maxvalstr);

                            String minvalstr = csvRow.getColumn(minColumnIds[elemIdx]);
                            double minval = !StringUtils.isEmpty(minvalstr) ? parsePercent(minvalstr) : 0;
                            cols[i] = elemIdx;
                            minColumns[i] = minval;
                            maxColumns[i] = maxval;
                            weightColumns[i] = 1.0;
                            i++;
                        }
                    } else if (!equal) {
                        LOGGER.error("Invalid entry for {}", AtomicElement.getElementByAtomicNum(elemIdx));
                    }
                }

                ArrayTable table = ArrayTable.createWithColumns(Arrays.copyOf(cols, i),
                        Arrays.copyOf(minColumns, i),
                        Arrays.copyOf(maxColumns, i),
                        Arrays.copyOf(weightColumns, i));

                String auto = autostopColumn >= 0 ? csvRow.getColumn(autostopColumn) : null;
                String enabled = enabledColumn >=0 ? csvRow.getColumn(enabledColumn) : null;

                int[] beams;
                // Beam numbers in the file are 1-based: "1, 3" gives {0, 2}. A piece that is not
                // an integer, including the empty piece in "1,,2", throws NumberFormatException
                // and the row is skipped.
                String beamsString = beamsColumn >= 0 ? csvRow.getColumn(beamsColumn) : null;
                if (beamsString != null) {
                    List<String> beamStrings = Splitter.on(',').trimResults().splitToList(beamsString);
                    beams = new int[beamStrings.size()];
                    for (int idx = 0; idx < beamStrings.size(); idx++) {
                        int beamNum = Integer.parseInt(beamStrings.get(idx));
                        beams[idx] = beamNum - 1;
                    }
                } else {
                    // Without a beams column or with a blank beams cell, the grade gets beam 0 only.
                    beams = new int[1];
                    beams[0] = 0;
                }
                // With no callback the file is still parsed, and the allCases rows and column maps
                // are still gathered.
                if (mCreateGradeCallback != null) {
                    mCreateGradeCallback.createGrade(rowBase, rowName, auto, enabled, beams, table);
                }

            } catch (NumberFormatException nfe) {
                // Thrown by the beam parsing above; the row is logged and dropped, and reading
                // goes on with the next row.
                LOGGER.warn("error parsing grade: {}_{}: {}", rowBase, rowName, nfe);
            }

        }

        csvReader.close();

        LOGGER.info("Grade file loading took: {}", stopwatch);

    }

    /**
     * Returns the live list, not a copy; it stays empty unless read ran with allCases.
     */
    public ArrayList<CsvRow> getData() {
        return mRowData;
    }

    public Map<String, Integer> getColumnMapping() {
        return mColumnMap;
    }

    public Map<Integer, Integer> getMinColumnIndexMapping() {
        return mMinColumns;
    }

    public Map<Integer, Integer> getMaxColumnIndexMapping() {
        return mMaxColumns;
    }

    /**
     * Drops the column map and row data; call this only after the last read, since read writes
     * into the column map.
     */
    public void clearVariables() {
        mColumnMap = null;
        mRowData = null;
    }

}
