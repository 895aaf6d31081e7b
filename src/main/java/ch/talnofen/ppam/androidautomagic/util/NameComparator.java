/*
 * Orders Nameable objects by name, ignoring case. compare casts both raw arguments, so a
 * non-Nameable element throws ClassCastException.
 */
package ch.talnofen.ppam.androidautomagic.util;

import ch.talnofen.ppam.androidautomagic.model.Nameable;

import java.util.Comparator;

public class NameComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareNames((Nameable) o1, (Nameable) o2);
    }

    public int compareNames(Nameable object1, Nameable object2) {
        return object1.getName().compareToIgnoreCase(object2.getName());
    }
}
