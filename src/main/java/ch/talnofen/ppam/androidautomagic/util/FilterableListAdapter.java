/*
 * Backs a list view whose rows are tagged items and narrows them by a typed query. getFilter hands
 * out one shared ItemFilter. On first use the filter copies the full list into originalObjects,
 * then matches each item's search text against the query, optionally limited to one tag.
 * publishResults then swaps the shown list objects for the matches. Subclasses supply
 * toSearchString, the text each item is matched against.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.widget.Filter;

import ch.talnofen.ppam.androidautomagic.TaggedComparableItem;
import ch.talnofen.ppam.androidautomagiclib.util.ArrayAdapterWithFilter;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class FilterableListAdapter<T> extends ArrayAdapterWithFilter<TaggedComparableItem<T>> {

    /**
     * objects stays the list currently shown; originalObjects keeps the full list once filtering
     * has started.
     */
    protected FilterableListAdapter(final Context context, final int resource, final int textViewResourceId, final List<TaggedComparableItem<T>> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public Filter getFilter() {
        // Created lazily and then reused, so every caller shares one filter and its pending
        // requests.
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first filtering run copies the unfiltered list once; every later run, including
            // one with an empty query, works from this copy rather than from the already narrowed
            // objects.
            if (originalObjects == null) {
                synchronized (lock) {
                    originalObjects = new ArrayList<>(objects);
                }
            }

            String tag = null;

            if (prefix != null && prefix.length() != 0) {
                // Only the query is lower-cased here; the item text from toSearchString is
                // compared exactly as returned.
                String prefixString = prefix.toString().toLowerCase();

                final List<TaggedComparableItem<T>> values;
                synchronized (lock) {
                    // Copied under the lock so the loop below never sees the list change while it
                    // iterates.
                    values = new ArrayList<>(originalObjects);
                }
                final int count = values.size();

                final List<TaggedComparableItem<T>> newValues = new ArrayList<TaggedComparableItem<T>>(count);

                // A leading tag: prefix selects a tag. For example, "tag:work foo bar" gives tag
                // "work" and query "foo bar". "tag:work" alone gives tag "work" and an empty
                // query, which contains() matches for every item, so all items with that tag pass.
                if (prefixString.startsWith("tag:")) {
                    final int spacePosition = prefixString.indexOf(' ');
                    if (spacePosition == -1) {
                        tag = prefixString.substring(4);
                        prefixString = "";
                    } else {
                        tag = prefixString.substring(4, spacePosition);
                        prefixString = StringUtils.stripLeading(prefixString.substring(spacePosition + 1));
                    }
                }

                for (int i = 0; i < count; i++) {
                    final TaggedComparableItem<T> value = values.get(i);
                    final String valueText = toSearchString(value);

                    if (tag != null) {
                        // An item passes when it carries the tag and its text either holds the
                        // whole query as one substring or holds all of its words.
                        if (value.hasTag(tag) && (valueText.contains(prefixString) || StringUtils.containsAllWords(valueText, prefixString))) {
                            newValues.add(value);
                        }
                    } else {
                        if (valueText.contains(prefixString) || StringUtils.containsAllWords(valueText, prefixString)) {
                            newValues.add(value);
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            } else {
                // A null or empty query restores the complete original list.
                synchronized (lock) {
                    final ArrayList<TaggedComparableItem<T>> list = new ArrayList<TaggedComparableItem<T>>(originalObjects);
                    results.values = list;
                    results.count = list.size();
                }
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            objects = (List<TaggedComparableItem<T>>) Preconditions.requireNonNull(results.values);
            // An empty result invalidates the data set instead of only reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
