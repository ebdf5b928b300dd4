/*
 * Stand-in for the devsmart-core utility class com.devsmart.ArrayTable, which no registry serves in a
 * fitting version. Written from this tree's callers only: a table of typed columns, stored by rows.
 */
package com.devsmart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ArrayTable {

    private final Class<?>[] mTypes;
    private final String[] mNames;
    private final ArrayList<Object[]> mRows = new ArrayList<>();

    private ArrayTable(Class<?>[] types) {
        mTypes = types.clone();
        mNames = new String[types.length];
    }

    public static ArrayTable createWithColumnTypes(Class<?>... types) {
        return new ArrayTable(types);
    }

    /**
     * Each argument is one column's array; the table gets as many rows as the arrays hold.
     */
    public static ArrayTable createWithColumns(Object... columns) {
        Class<?>[] types = new Class<?>[columns.length];
        for (int c = 0; c < columns.length; c++) {
            types[c] = columns[c].getClass().getComponentType();
        }
        ArrayTable table = new ArrayTable(types);
        int rows = columns.length == 0 ? 0 : java.lang.reflect.Array.getLength(columns[0]);
        for (int r = 0; r < rows; r++) {
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                row[c] = java.lang.reflect.Array.get(columns[c], r);
            }
            table.mRows.add(row);
        }
        return table;
    }

    public int rows() {
        return mRows.size();
    }

    public int columns() {
        return mTypes.length;
    }

    public Class<?> getColumnType(int col) {
        return mTypes[col];
    }

    public String getColumnName(int col) {
        return mNames[col];
    }

    public void setColumnName(int col, String name) {
        mNames[col] = name;
    }

    /**
     * Copies the values, so the caller may reuse its array.
     */
    public void addRow(Object... values) {
        insertAt(mRows.size(), values);
    }

    public void insertAt(int row, Object... values) {
        Object[] copy = Arrays.copyOf(values, mTypes.length);
        for (int c = 0; c < copy.length; c++) {
            if (copy[c] == null && mTypes[c].isPrimitive()) {
                copy[c] = java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(mTypes[c], 1), 0);
            }
        }
        mRows.add(row, copy);
    }

    public void deleteRow(int row) {
        mRows.remove(row);
    }

    public Object getObject(int row, int col) {
        return mRows.get(row)[col];
    }

    public int getInt(int row, int col) {
        return ((Number) getObject(row, col)).intValue();
    }

    public long getLong(int row, int col) {
        return ((Number) getObject(row, col)).longValue();
    }

    public float getFloat(int row, int col) {
        return ((Number) getObject(row, col)).floatValue();
    }

    public double getDouble(int row, int col) {
        return ((Number) getObject(row, col)).doubleValue();
    }

    public void setDouble(int row, int col, double value) {
        mRows.get(row)[col] = value;
    }

    public void sort(final RowComparator comparator) {
        mRows.sort(new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return comparator.compare(a, b);
            }
        });
    }

    /**
     * On an int column sorted ascending: the row holding key, or -(insertion point) - 1.
     */
    public int binarySearch(int col, int key) {
        return new MultikeyBinarySearch.Builder().addIntAsc(col).build().setKey(col, key).search(this);
    }

    public interface RowComparator {
        int compare(Object[] row1, Object[] row2);
    }

    public static class StringRowComparator implements RowComparator {
        private static final Comparator<String> COMPARATOR = Comparator.nullsFirst(Comparator.<String>naturalOrder());
        private final int mColumn;

        public StringRowComparator(int column) {
            mColumn = column;
        }

        public Comparator<String> getComparator() {
            return COMPARATOR;
        }

        @Override
        public int compare(Object[] row1, Object[] row2) {
            return COMPARATOR.compare((String) row1[mColumn], (String) row2[mColumn]);
        }
    }

    public static class AscIntRowComparator implements RowComparator {
        private final int mColumn;

        public AscIntRowComparator(int column) {
            mColumn = column;
        }

        @Override
        public int compare(Object[] row1, Object[] row2) {
            return Integer.compare(((Number) row1[mColumn]).intValue(), ((Number) row2[mColumn]).intValue());
        }
    }

    public static class ChainedRowComparator implements RowComparator {
        private final RowComparator[] mComparators;

        public ChainedRowComparator(RowComparator... comparators) {
            mComparators = comparators;
        }

        @Override
        public int compare(Object[] row1, Object[] row2) {
            for (RowComparator comparator : mComparators) {
                int result = comparator.compare(row1, row2);
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        }
    }

    /**
     * Searches a table sorted by its keys in the order they were added. The keys are state: set
     * each with setKey before search.
     */
    public static class MultikeyBinarySearch {
        private final int[] mColumns;
        private final Comparator<Object>[] mComparators;
        private final Object[] mKeys;

        private MultikeyBinarySearch(List<Integer> columns, List<Comparator<Object>> comparators) {
            mColumns = new int[columns.size()];
            for (int i = 0; i < mColumns.length; i++) {
                mColumns[i] = columns.get(i);
            }
            mComparators = comparators.toArray(new Comparator[0]);
            mKeys = new Object[mColumns.length];
        }

        public MultikeyBinarySearch setKey(int column, Object value) {
            for (int i = 0; i < mColumns.length; i++) {
                if (mColumns[i] == column) {
                    mKeys[i] = value;
                    return this;
                }
            }
            throw new IllegalArgumentException("no key on column " + column);
        }

        /**
         * The matching row, or -(insertion point) - 1.
         */
        public int search(ArrayTable table) {
            int low = 0;
            int high = table.rows() - 1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                int cmp = compareRow(table.mRows.get(mid));
                if (cmp < 0) {
                    low = mid + 1;
                } else if (cmp > 0) {
                    high = mid - 1;
                } else {
                    return mid;
                }
            }
            return -(low + 1);
        }

        private int compareRow(Object[] row) {
            for (int i = 0; i < mColumns.length; i++) {
                int result = mComparators[i].compare(row[mColumns[i]], mKeys[i]);
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        }

        public static class Builder {
            private final List<Integer> mColumns = new ArrayList<>();
            private final List<Comparator<Object>> mComparators = new ArrayList<>();

            @SuppressWarnings("unchecked")
            public Builder addObj(int column, Comparator<?> comparator) {
                mColumns.add(column);
                mComparators.add((Comparator<Object>) comparator);
                return this;
            }

            public Builder addIntAsc(int column) {
                return addObj(column, new Comparator<Object>() {
                    @Override
                    public int compare(Object a, Object b) {
                        return Integer.compare(((Number) a).intValue(), ((Number) b).intValue());
                    }
                });
            }

            public MultikeyBinarySearch build() {
                return new MultikeyBinarySearch(mColumns, mComparators);
            }
        }
    }
}
