/*
 * A mutable IGrade holding a grade's display name and its table; GradeLibFile.createGrade fills it
 * through the setters.
 */
package com.jalradex.common.data;

import com.devsmart.ArrayTable;
import com.jalradex.ngdata.IGrade;

public class GradeEntity implements IGrade{

    private String mName;
    private ArrayTable mGradeTable;

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public ArrayTable getGradeTable() {
        return mGradeTable;
    }

    public void setGradeTable(ArrayTable table){
        mGradeTable = table;
    }

    public void setName(String name){
        mName = name;
    }

}
