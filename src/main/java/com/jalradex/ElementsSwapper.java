/*
 * Swaps two elements of a caller-supplied list in place. Each element is loaded into a small
 * holder object, the holders' contents are exchanged, and the results are written back with set.
 * The list must support set, and because the same list reference is kept, the change shows in the
 * caller's list.
 */
package com.jalradex;

import java.util.List;

public class ElementsSwapper {

    private List mList;

    public ElementsSwapper(List<? extends Object> list) {
        mList = list;
    }

    public void reArrangeElementsPosition(int indexTop, int indexBottom) {

        // Only a negative indexTop or an indexBottom at or past the end returns early; any other
        // indices go straight to get and set.
        if (indexTop < 0 || indexBottom >= mList.size()) return;

        Object topObj = mList.get(indexTop);
        Object bottomObj = mList.get(indexBottom);

        Wrapper topWrapper = new Wrapper(topObj);
        Wrapper bottomWrapper = new Wrapper(bottomObj);

        swap(topWrapper, bottomWrapper);
        // After swap the top holder carries the bottom element, so [a, b, c] with indices 0 and 2
        // becomes [c, b, a]; equal indices leave the list unchanged.
        mList.set(indexTop, topWrapper.getItem());
        mList.set(indexBottom, bottomWrapper.getItem());
    }

    private void swap(Wrapper a, Wrapper b) {
        Object swap = a.getItem();
        a.setItem(b.getItem());
        b.setItem(swap);
    }

    private class Wrapper<T> {
        private T mItem;

        Wrapper(T item) {
            mItem = item;
        }

        T getItem() {
            return mItem;
        }

        void setItem(T item) {
            this.mItem = item;
        }
    }
}
