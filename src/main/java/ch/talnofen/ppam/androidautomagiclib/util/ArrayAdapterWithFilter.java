/*
 * Backs an Android list or dropdown with a list of items, writes each item's text into a TextView,
 * and narrows the shown items with a case-insensitive filter. The shown list lives in objects. The
 * first filter run copies it into originalObjects, and after that add, remove and clear edit that
 * full list while objects holds the latest filter result. Filtering copies the full list under
 * lock and matches each item's lowercase text against the query. publishResults then swaps the
 * matches into objects and tells observers.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayAdapterWithFilter<T> extends BaseAdapter implements Filterable {

    /**
     * Items currently shown; getCount, getItem and the row views read from it, and each filter
     * result replaces it as a whole.
     */
    protected List<T> objects;
    /**
     * Guards originalObjects, which the filter's worker thread reads while add, remove and clear
     * may run on another thread.
     */
    protected final Object lock = new Object();
    private int layoutResource;
    private int dropDownResource;
    private int textViewResourceId = 0;
    /**
     * Null until the first filter pass; from then on it is the full, unfiltered item list that
     * edits go to.
     */
    protected ArrayList<T> originalObjects;
    /**
     * setNotifyOnChange(false) holds back automatic refreshes; any notifyDataSetChanged call sets
     * this back to true.
     */
    private boolean notifyOnChange = true;
    protected Filter filter;
    private Context context;
    private LayoutInflater inflater;

    public ArrayAdapterWithFilter(Context context, int resource, int textViewResourceId) {
        init(context, resource, textViewResourceId, new ArrayList<T>());
    }

    public ArrayAdapterWithFilter(Context context, int resource, int textViewResourceId, List<T> objects) {
        init(context, resource, textViewResourceId, objects);
    }

    public ArrayAdapterWithFilter(Context context, int resource, List<T> objects) {
        init(context, resource, 0, objects);
    }

    public ArrayAdapterWithFilter(Context context, int resource, T[] objects) {
        // Arrays.asList gives a fixed-size list, so add, remove and clear on it throw
        // UnsupportedOperationException until a filter pass copies it into originalObjects.
        init(context, resource, 0, Arrays.asList(objects));
    }

    public void add(T object) {
        // Once a filter has run, new items go to the full list and reach objects only on the next
        // filter pass.
        if (originalObjects != null) {
            synchronized (lock) {
                originalObjects.add(object);
                if (notifyOnChange) notifyDataSetChanged();
            }
        } else {
            objects.add(object);
            if (notifyOnChange) notifyDataSetChanged();
        }
    }

    public void remove(T object) {
        if (originalObjects != null) {
            synchronized (lock) {
                originalObjects.remove(object);
            }
        } else {
            objects.remove(object);
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void clear() {
        if (originalObjects != null) {
            synchronized (lock) {
                originalObjects.clear();
            }
        } else {
            objects.clear();
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Re-enabling here makes setNotifyOnChange(false) last only until the next explicit
        // refresh.
        notifyOnChange = true;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    private void init(Context context, int resource, int textViewResourceId, List<T> objects) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Normal rows and dropdown rows use the same layout resource.
        dropDownResource = resource;
        layoutResource = resource;
        this.objects = objects;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public T getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when filtering drops items before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, layoutResource);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent,
                                        int resource) {
        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            // An id of 0 means the inflated layout itself must be the TextView; otherwise the
            // TextView is looked up inside it, and a wrong type surfaces as IllegalStateException.
            if (textViewResourceId == 0) {
                text = (TextView) view;
            } else {
                text = (TextView) view.findViewById(textViewResourceId);
            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        T item = getItem(position);
        // CharSequence items keep their spans; anything else is shown through toString.
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        } else {
            text.setText(item.toString());
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, dropDownResource);
    }

    /**
     * Lowercased text the filter matches against; override it to search on something other than
     * toString.
     */
    protected String toSearchString(T object) {
        if (object != null) {
            return object.toString().toLowerCase();
        }
        return "";
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ArrayFilter();
        }

        return filter;
    }

    /**
     * Android's Filter calls performFiltering on a worker thread and publishResults on the UI
     * thread.
     */
    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first run copies the shown list as the master list, so later filters search the
            // full set and not the last result.
            if (originalObjects == null) {
                synchronized (lock) {
                    originalObjects = new ArrayList<T>(objects);
                }
            }

            // A null or empty query restores a copy of the full list.
            if ((prefix == null) || (prefix.length() == 0)) {
                synchronized (lock) {
                    ArrayList<T> list = new ArrayList<T>(originalObjects);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                String prefixString = prefix.toString().toLowerCase();

                final ArrayList<T> values;
                synchronized (lock) {
                    // Copies under lock, then matches without holding it, so edits are not blocked
                    // during the scan.
                    values = new ArrayList<T>(originalObjects);
                }
                int count = values.size();

                ArrayList<T> newValues = new ArrayList<T>(count);

                for (int i = 0; i < count; i++) {
                    T value = values.get(i);
                    String valueString = toSearchString(value);

                    // Example: query "Mic" becomes "mic", and an item whose text is "Microphone"
                    // lowercases to "microphone", which contains it, so the item is kept;
                    // StringUtils.containsAllWords gives a second way to match.
                    if (valueString.contains(prefixString) || StringUtils.containsAllWords(valueString, prefixString)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        @SuppressWarnings({"unchecked"})
        protected void publishResults(CharSequence constraint, FilterResults results) {
            objects = (List<T>) Preconditions.requireNonNull(results.values);
            // With no matches the data set is invalidated instead of reported as changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
