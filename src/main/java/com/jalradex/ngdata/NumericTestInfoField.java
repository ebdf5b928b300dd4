/*
 * Holds an integer test-info value that can be auto-incremented by a configurable step, serialized
 * to JSON as "value", "incrementBy" and "initialized". The initialized flag tells an unset field
 * from a real 0. An unset field reads back as an empty string and is never incremented.
 */
package com.jalradex.ngdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumericTestInfoField extends TestInfoField {

    private static final Logger LOGGER = LoggerFactory.getLogger(NumericTestInfoField.class.getSimpleName());

    @SerializedName("value")
    @Expose
    private int mValue = 0;

    @SerializedName("incrementBy")
    @Expose
    private int mAutoIncrementValue;

    /**
     * False means no value has been set. A cleared field reads as "" rather than "0".
     */
    @SerializedName("initialized")
    @Expose
    private boolean mIsInitialized = false;


    public NumericTestInfoField(String fieldName, boolean autoIncrement, boolean persistIfModified, boolean required) {
        super(fieldName, autoIncrement, persistIfModified, required);
        // The default step is 1. setAutoIncrementValue may change it, including to zero or a
        // negative number.
        mAutoIncrementValue = 1;
    }

    public void setAutoIncrementValue(int autoIncrementValue) {
        mAutoIncrementValue = autoIncrementValue;
    }

    public int getAutoIncrementValue() {
        return mAutoIncrementValue;
    }

    @Override
    String getDefinition() {
        return getGson().toJson(this);
    }

    @Override
    public String getTestInfoFieldValue() {
        return (mIsInitialized) ? Integer.toString(mValue) : "";
    }

    @Override
    public void setTestInfoFieldValue(String testInfoFieldValue) {
        // An empty or null string resets the field to unset. A string that does not parse, such as
        // "12a", is logged, and the previous value and flag stay unchanged.
        if(StringUtils.isNotEmpty(testInfoFieldValue)){
            try {
                mValue = Integer.valueOf(testInfoFieldValue);
                mIsInitialized = true;
            }catch (NumberFormatException e){
                LOGGER.info("unable to set value: {} ", testInfoFieldValue, e);
            }
        }else{
            mValue = 0;
            mIsInitialized = false;
        }

    }

    @Override
    public boolean autoIncrement() {

        // Increments only when auto-increment is on and a value has been set. With value 5 and
        // step 3, the new value is 8.
        boolean didUpdate = getAutoIncrement() && mIsInitialized;
        if(didUpdate){
            mValue += mAutoIncrementValue;
        }

        return didUpdate;
    }
}
