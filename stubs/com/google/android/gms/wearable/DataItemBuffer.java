package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Google Play services' Wearable data item buffer: it iterates the items, and
 * release() releases it.
 */
public final class DataItemBuffer implements Iterable<DataItem> {

    private List<DataItem> items;

    DataItemBuffer(List<DataItem> items) {
        this.items = items;
    }

    @Override
    public Iterator<DataItem> iterator() {
        return items.iterator();
    }

    public void release() {
        items = new ArrayList<>();
    }
}
