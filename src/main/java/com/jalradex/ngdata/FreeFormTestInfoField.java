/*
 * Holds a free-text test-info value that can be auto-incremented by bumping a numeric suffix after
 * its last dash. The value is serialized to and from JSON as "value" through the inherited Gson. A
 * null value reads back as an empty string.
 */
package com.jalradex.ngdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreeFormTestInfoField extends TestInfoField {

    private static final Logger LOGGER = LoggerFactory.getLogger(FreeFormTestInfoField.class.getSimpleName());
    /**
     * Matches only a non-empty run of ASCII digits with no sign.
     */
    private static final String INTEGER_PATTERN = "^\\d+$";

    @SerializedName("value")
    @Expose
    private String mValue = null;


    public FreeFormTestInfoField(String fieldName, boolean autoIncrement, boolean persistIfModified, boolean required) {
        super(fieldName, autoIncrement, persistIfModified, required);
    }

    @Override
    String getDefinition(){
        return getGson().toJson(this);
    }

    @Override
    public String getTestInfoFieldValue() {
        return (mValue != null)?mValue: "";
    }

    @Override
    public void setTestInfoFieldValue(String value) {
        mValue = value;
    }

    // Increments a numeric suffix after the last '-', or appends "-1" if there is none
    @Override
    public boolean autoIncrement() {
        // Does nothing and returns false when auto-increment is off or the value is null or empty.
        boolean didUpdate = getAutoIncrement() && StringUtils.isNotEmpty(mValue);
        if(didUpdate){
            int lastDashIndex = mValue.lastIndexOf('-');
            if(lastDashIndex == -1){
                mValue += "-1";
            }else {
                // Traces: "ABC" becomes "ABC-1", "ABC-9" becomes "ABC-10", "ABC-x" becomes
                // "ABC-x-1", and "ABC-" becomes "ABC--1" because the empty suffix does not match.
                String lastBit = mValue.substring(lastDashIndex+1);
                if(lastBit.matches(INTEGER_PATTERN)){
                    // BigInteger lets a suffix of any length grow without overflow. Leading zeros
                    // are lost, so "A-007" becomes "A-8".
                    BigInteger lastBitValue = new BigInteger(lastBit);
                    mValue = mValue.substring(0, lastDashIndex);
                    mValue += '-';
                    mValue += lastBitValue.add(BigInteger.ONE);
                }else {
                    mValue += "-1";
                }
            }
        }

        return didUpdate;
    }
}
