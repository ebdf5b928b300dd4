/*
 * Keeps key-value pairs in a list sorted by a caller-supplied key comparator, so inserts and
 * lookups use binary search. Duplicate keys are allowed and sit next to each other. find returns a
 * position that getKey and getValue then read, and the array getters copy keys or values out in
 * sorted order.
 */
package com.jalradex;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Index<K,V>{

    /**
     * Entry is an inner class, so each entry is tied to an Index instance, and KeyComparator can
     * reach that instance's comparator.
     */
    private class Entry {
        public final K key;
        public final V value;
        public Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return String.format("%s -> %s", key, value);
        }
    }

    private final Comparator<Index<K,V>.Entry> mKeyComparator;
    private final Comparator<? super K> mComparator;

    public Index(Comparator<? super K> keyComparator) {
        // KeyComparator compares entries by key alone and delegates to mComparator at compare
        // time, so values never affect the order.
        mKeyComparator = new KeyComparator();
        mComparator = keyComparator;
    }

    private class KeyComparator implements Comparator<Index<K,V>.Entry> {
        @Override
        public int compare(Entry a, Entry b) {
            return mComparator.compare(a.key, b.key);
        }
    }

    private final ArrayList<Index<K,V>.Entry> mEntries = new ArrayList<Index<K,V>.Entry>();


    public void clear() {
        mEntries.clear();
    }

    public int size(){
        return mEntries.size();
    }

    public void add(K key, V value) {
        Index<K,V>.Entry entry = new Entry(key, value);
        // binarySearch gives either the index of an equal key or -(insertion point)-1. For keys
        // [1, 3, 5] and key 4 it gives -3, so the entry goes at 2 and the list becomes [1, 3, 4,
        // 5]. An equal key is inserted at the matching position, next to its duplicates.
        int i = Collections.binarySearch(mEntries, entry, mKeyComparator);
        if(i >= 0) {
            mEntries.add(i, entry);
        } else {
            mEntries.add(-i-1, entry);
        }
    }

    public int find(K key) {
        // The probe carries a null value, which the comparator ignores. With duplicate keys the
        // index may be any one of the equal entries, and a missing key gives -1.
        int i = Collections.binarySearch(mEntries, new Entry(key, null), mKeyComparator);
        if(i<0){
            i = -1;
        }
        return i;
    }

    /**
     * Takes a position from 0 to size() - 1, as returned by find; passing -1 from a failed find
     * throws.
     */
    public K getKey(int i){
        return mEntries.get(i).key;
    }

    public V getValue(int i) {
        return mEntries.get(i).value;
    }

    public K[] getKeyArray(Class<? extends K> type) {
        // type sets the runtime component type of the new array, so a key that is not an instance
        // of it throws ArrayStoreException.
        K[] retval = (K[]) Array.newInstance(type, mEntries.size());
        int i = 0;
        for(Index<K,V>.Entry e : mEntries) {
            retval[i++] = e.key;
        }

        return retval;
    }

    public V[] getValueArray(Class<? extends V> type) {
        V[] retval = (V[]) Array.newInstance(type, mEntries.size());
        int i = 0;
        for(Index<K,V>.Entry e : mEntries) {
            retval[i++] = e.value;
        }

        return retval;
    }


}
