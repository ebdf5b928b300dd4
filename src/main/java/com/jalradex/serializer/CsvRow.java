/*
 * One parsed CSV line: the line text plus, for each column, where its field starts and how many
 * characters it spans. Fields are cut out on demand, replaced in place with later offsets shifted,
 * and iterated in column order.
 */
package com.jalradex.serializer;

import java.util.Iterator;

public class CsvRow implements Iterable<String> {

    private String mLine;
    private int[] mColLengths;
    private int[] mColOffsets;
    private int mNumCols;

    public CsvRow(String theLine, int theNumCols, int[] theColOffsets, int[] theColLengths) {
        mLine = theLine;
        mNumCols = theNumCols;
        mColOffsets = theColOffsets;
        mColLengths = theColLengths;
    }

    int getNumCols() {
        return mNumCols;
    }

    /**
     * Returns null for an index outside 0..mNumCols-1 and for an empty field, never an empty
     * string.
     */
    public String getColumn(int colIdx) {
        String retVal = null;
        int theColLen = (colIdx >= 0 && colIdx < mNumCols) ? mColLengths[colIdx] : 0;
        if (theColLen > 0) {
            int theColIdx = mColOffsets[colIdx];
            retVal = mLine.substring(theColIdx, theColIdx + theColLen);
        }

        return retVal;
    }

    /**
     * Out-of-range indexes are ignored, but empty fields can be set. For example, with fields "ab"
     * at 0 and "c" at 3, setting column 0 to "xyz" changes the length by +1, so column 1 moves to
     * 4.
     */
    public void setColumn(String value, int colIdx) {
        int theColLen = (colIdx >= 0 && colIdx < mNumCols) ? mColLengths[colIdx] : -1;
        if (theColLen >= 0) {
            int theColIdx = mColOffsets[colIdx];
            StringBuilder sb = new StringBuilder(mLine);
            sb.replace(theColIdx, theColIdx + theColLen, value);
            int charSpaceChange = value.length() - mColLengths[colIdx];
            mColLengths[colIdx] = value.length();
            for (int i = colIdx + 1; i < mNumCols; ++i) {
                mColOffsets[i] += charSpaceChange;
            }
            mLine = sb.toString();
        }
    }

    @Override
    public Iterator<String> iterator() {
        return new CsvColIterator(this);
    }

    private class CsvColIterator implements Iterator<String>  {
        private int mCurCol = 0;
        private CsvRow mRow;

        CsvColIterator(CsvRow theRow) {
            mRow = theRow;
        }

        @Override
        public boolean hasNext() {
            return  mCurCol < mRow.getNumCols();
        }

        /**
         * Yields null for empty columns, as getColumn does.
         */
        @Override
        public String next() {
            return mRow.getColumn(mCurCol++);
        }
    }
}
