/*
 * Wraps a value with a display name and tags, so that lists can be sorted by name and filtered by
 * tag.
 */
package ch.talnofen.ppam.androidautomagic;

import ch.talnofen.ppam.androidautomagic.model.ComponentTag;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;

public class TaggedComparableItem<T> implements Comparable {

    private T value;
    private final String name;
    private final ComponentTag[] tags;

    public TaggedComparableItem(T pValue, String pName, ComponentTag... pTags) {
        value = pValue;
        name = pName;
        tags = pTags;
    }

    public T getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches pTag case-insensitively against each tag's localized label, which is looked up under
     * ComponentTag. plus the tag's constant name, not against the constant itself.
     */
    public boolean hasTag(String pTag) {
        final String tagLc = pTag.toLowerCase();
        for (ComponentTag tag : tags) {
            if (LocalizedLabels.getLabel("ComponentTag." + tag.name()).toLowerCase().equals(tagLc))
                return true;
        }
        return false;
    }

    /**
     * Ordering ignores case by lowering both names, so names that differ only in case compare as
     * 0.
     */
    public int compareByName(final TaggedComparableItem another) {
        return name.toLowerCase().compareTo(another.name.toLowerCase());
    }

    @Override
    public int compareTo(Object another) {
        return compareByName((TaggedComparableItem) another);
    }

    @Override
    public String toString() {
        return name;
    }
}
