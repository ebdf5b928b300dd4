/*
 * Stand-in for the devsmart-core utility class com.devsmart.ObjectPool, which no registry serves in a
 * fitting version. Written from this tree's callers only.
 */
package com.devsmart;

import java.util.ArrayDeque;

public class ObjectPool<T> {

    public interface PooledCreator<T> {
        T create();
    }

    private final int mMaxPooled;
    private final PooledCreator<T> mCreator;
    private final ArrayDeque<T> mPool = new ArrayDeque<>();

    public ObjectPool(int maxPooled, PooledCreator<T> creator) {
        mMaxPooled = maxPooled;
        mCreator = creator;
    }

    /**
     * A released object when one is pooled, otherwise a new one.
     */
    public synchronized T borrow() {
        T obj = mPool.poll();
        return obj != null ? obj : mCreator.create();
    }

    public synchronized void release(T obj) {
        if (obj != null && mPool.size() < mMaxPooled) {
            mPool.push(obj);
        }
    }
}
