// Stand-in for the Play Games services data buffer: a list that is emptied on close.
package com.google.android.gms.common.data;

import java.util.Collections;
import java.util.List;

public class DataBuffer<T> {
    private List<T> items;

    public DataBuffer(List<T> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public T get(int position) {
        return items.get(position);
    }

    public void close() {
        items = Collections.emptyList();
    }
}
