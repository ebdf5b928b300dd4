/*
 * Wraps JSONFile with a single in-memory copy of the loaded object, which is reloaded only when
 * the file's modification time is newer than the time recorded at the last load. Both load
 * overloads share that one copy, so the requested type plays no part in the check. get writes a
 * default value when the file does not exist yet, and otherwise loads through the cache.
 */
package com.jalradex;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheJSONFile<T> extends JSONFile<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheJSONFile.class);

    /**
     * File modification time recorded at the last load, compared against lastModified to decide
     * whether to reload.
     */
    private long mCacheTime;
    private T mCachedObj;

    public CacheJSONFile(File file) {
        super(file);
    }

    public boolean isOutOfDate(){
        long filetime = mFile.lastModified();
        // A missing file reports time 0, so an object that is already cached counts as current.
        return mCachedObj == null || filetime > mCacheTime;
    }

    @Override
    public T load(Class<? extends T> classType) throws IOException {
        long filetime = mFile.lastModified();
        // For example, cached at time 1000 with the file now stamped 1500: reload and record 1500;
        // still stamped 1000: return the cached object.
        if(mCachedObj == null || filetime > mCacheTime) {
            mCachedObj = super.load(classType);
            mCacheTime = filetime;
        }

        return mCachedObj;
    }

    @Override
    public T load(Type typeOfT) throws IOException {
        long filetime = mFile.lastModified();
        if(mCachedObj == null || filetime > mCacheTime) {
            mCachedObj = super.load(typeOfT);
            mCacheTime = filetime;
        }

        return mCachedObj;
    }

    public T get(Class<? extends T> classType, T defaultValue) throws IOException {
        if(!exists()) {
            // The default is saved but not cached, so the next load reads it back from the file; a
            // null default saves nothing and null is returned.
            if(defaultValue != null) {
                save(defaultValue);
            } else {
                LOGGER.warn("cannot save null data");
            }
            return defaultValue;

        } else {
            return load(classType);
        }
    }
}
