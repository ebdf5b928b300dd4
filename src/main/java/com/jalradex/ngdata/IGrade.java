/*
 * Describes a named grade by an ArrayTable whose columns are read with these indices: atomic
 * number, minimum percent, maximum percent and weight.
 */
package com.jalradex.ngdata;

import com.devsmart.ArrayTable;

public interface IGrade {

    int COLUMN_ATOMIC_NUMBER = 0;
    int COLUMN_MIN_PERCENT = 1;
    int COLUMN_MAX_PERCENT = 2;
    int COLUMN_WEIGHT = 3;

    String getName();
    ArrayTable getGradeTable();
}
