/*
 * Abstract base for a named test-info field that records three flags (auto-increment, persist if
 * modified, required) and leaves subclasses to supply a definition string and to read and write
 * the field's value as text. The Gson built by getGson handles only fields marked with @Expose.
 * The four fields here are marked not to serialize, so JSON written with it carries only exposed
 * subclass fields, while these four can still be filled when reading.
 */
package com.jalradex.ngdata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

public abstract class TestInfoField implements Serializable {

    @Expose(serialize = false)
    private String mName;

    @Expose(serialize = false)
    private boolean mAutoIncrement;

    @Expose(serialize = false)
    private boolean mPersistIfModified;

    @Expose(serialize = false)
    private boolean mRequired;

    public TestInfoField(String name, boolean autoIncrement, boolean persistIfModified, boolean required){
        mName = name;
        mAutoIncrement = autoIncrement;
        mPersistIfModified = persistIfModified;
        mRequired = required;
    }

    public void setRequired(boolean required) {
        mRequired = required;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        mAutoIncrement = autoIncrement;
    }

    public void setPeristIfModified(boolean persistIfModified) {
        mPersistIfModified = persistIfModified;
    }

    public String getName() {
        return mName;
    }

    public boolean getAutoIncrement() {
        return mAutoIncrement;
    }

    public boolean getPersistentIfModified() {
        return mPersistIfModified;
    }


    protected static Gson getGson(){
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        return  gsonBuilder.create();
    }

    abstract String getDefinition();
    abstract void setTestInfoFieldValue(String value);

    public abstract String getTestInfoFieldValue();

    abstract boolean autoIncrement();
}
