package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Wearable data item buffer under the obfuscated names that the watch app calls:
 * it iterates the items, and a() releases it.
 */
public final class i implements Iterable<g> {

    private List<g> items;

    i(List<g> items) {
        this.items = items;
    }

    @Override
    public Iterator<g> iterator() {
        return items.iterator();
    }

    public void a() {
        items = new ArrayList<>();
    }
}
