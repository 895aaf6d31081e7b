package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Wearable data item buffer under the obfuscated names that the watch app calls:
 * it iterates the items, and a() releases it.
 */
public final class i implements Iterable<DataItem> {

    private List<DataItem> items;

    i(List<DataItem> items) {
        this.items = items;
    }

    @Override
    public Iterator<DataItem> iterator() {
        return items.iterator();
    }

    public void a() {
        items = new ArrayList<>();
    }
}
