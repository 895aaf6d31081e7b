/*
 * Lets the user pick a broadcast receiver of the package named in one field, and writes the chosen
 * receiver's class name into another field. A click loads the package's receivers in a
 * BackgroundTask2, which fills a ReceiverItem list that is shared with onFinished. onFinished
 * sorts the list by label and shows it in a filterable dialog with the app icon. It then selects
 * the receiver already entered, if it is in the list. ReceiverItem holds one receiver's icon,
 * class name and label, and is ordered by label.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.ArrayAdapterWithFilter;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ReceiverPicker {

    private static final Logger logger = Logger.getLogger(ReceiverPicker.class.getName());

    private ReceiverPicker() {
    }

    public static void setUpReceiverPicker(final Activity activity, final EditText packageNameText, final EditText receiverText, Button button,
                                            final boolean exportedOnly) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both locals are captured by the task. items is filled in doInBackground and read
                // afterwards in onFinished.
                final PackageManager packageManager = activity.getPackageManager();
                final List<ReceiverItem> items = new ArrayList<>();

                new BackgroundTask2<List<ApplicationInfo>>() {
                    @Override
                    public List<ApplicationInfo> doInBackground() throws PackageManager.NameNotFoundException {

                        // The package name is read from the field at click time. An unknown name
                        // makes getPackageInfo throw NameNotFoundException, which doInBackground
                        // declares.
                        PackageInfo packageInfo = packageManager.getPackageInfo(packageNameText.getText().toString(), PackageManager.GET_RECEIVERS);

                        ActivityInfo[] receivers = packageInfo.receivers;
                        // receivers can be null when the package declares none, and the list then
                        // stays empty.
                        if (receivers != null) {
                            float scale = activity.getResources().getDisplayMetrics().density;
                            Drawable icon = packageManager.getApplicationIcon(packageInfo.packageName);
                            // The icon size is 48 dp converted to pixels: at density 2.0 this is
                            // 96 px. One Drawable is loaded and bounded once and shared by every
                            // item of this package.
                            final int iconSizePx = (int) (48f * scale);
                            icon.setBounds(0, 0, iconSizePx, iconSizePx);

                            for (ActivityInfo receiverInfo : receivers) {
                                // Keeps only enabled receivers. When exportedOnly is set, only
                                // exported ones are kept; when it is false, the exported flag is
                                // ignored.
                                if ((exportedOnly && receiverInfo.exported || !exportedOnly)
                                        && receiverInfo.enabled) {
                                    // A null label and a null class name both become empty
                                    // strings, so the item's text fields are never null.
                                    String label = Preconditions.firstNonNull(receiverInfo.loadLabel(packageManager),
                                            "").toString();
                                    items.add(new ReceiverItem(icon, Preconditions.firstNonNull(receiverInfo.name, ""), label));
                                }
                            }
                        }

                        // The return value is unused; the collected receivers reach onFinished
                        // through the captured items list instead.
                        return null;
                    }

                    @Override
                    protected void onFinished() {
                        try {
                            // Sorting happens before the adapter is built, so adapter positions
                            // match indexes into items. The preselection loop below relies on that
                            // match.
                            Collections.sort(items);

                            final float scale = activity.getResources().getDisplayMetrics().density;

                            ArrayAdapterWithFilter<ReceiverItem> adapter = new ArrayAdapterWithFilter<ReceiverItem>(activity,
                                    R.layout.launch_app_dialog_item, android.R.id.text1, items) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getView(position, convertView, parent);
                                    if (view != null) {
                                        TextView textView = (TextView) view.findViewById(android.R.id.text1);
                                        ReceiverItem item = getItem(position);
                                        // Each row shows the label above the class name, with the
                                        // shared icon on the left when one is present.
                                        textView.setText(item.label + "\n" + item.className);
                                        if (item.icon != null) {
                                            textView.setCompoundDrawables(item.icon, null, null, null);
                                        }
                                        // Uses 5 dp of padding rounded to the nearest pixel: at
                                        // density 1.5, 7.5 + 0.5 gives 8 px.
                                        textView.setCompoundDrawablePadding((int) (5.0f * scale + 0.5f));
                                    }
                                    return view;
                                }

                                @Override
                                protected String toSearchString(ReceiverItem item) {
                                    if (item != null) {
                                        // The filter text combines the label and the class name,
                                        // lowercased, so a search can match either part.
                                        return (item.label + " " + item.className).toLowerCase();
                                    } else {
                                        return "";
                                    }

                                }
                            };

                            @SuppressWarnings("unchecked")
                            ListView[] listViewHolder = new ListView[1];
                            // The listener below reads listViewHolder[0], so
                            // createFilteredListDialog is expected to store its ListView in that
                            // slot.
                            final AlertDialog dialog = FilteredListDialogs.createFilteredListDialog(activity, adapter, listViewHolder,
                                    activity.getString(R.string.select_receiver_title));

                            listViewHolder[0].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Only the class name is written, into receiverText. The
                                    // package field is left as the user typed it.
                                    String className = ((ReceiverItem) parent.getItemAtPosition(position)).className;
                                    receiverText.setText(className);
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();

                            // preselect the receiver that is currently entered
                            String currentReceiverClassName = receiverText.getText().toString();
                            // An empty field skips the search. Otherwise the first item whose
                            // class name matches exactly (case-sensitive) is selected, and when
                            // nothing matches, no item is selected.
                            if (!"".equals(currentReceiverClassName)) {
                                int itemCount = items.size();
                                for (int i = 0; i < itemCount; i++) {
                                    String itemClassName = items.get(i).className;
                                    if (currentReceiverClassName.equals(itemClassName)) {
                                        listViewHolder[0].setSelection(i);
                                        break;
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // Failures are only logged at SEVERE, so the user sees no dialog at
                            // all.
                            if (logger.isLoggable(Level.SEVERE)) {
                                logger.log(Level.SEVERE, "Could not load the installed receivers", t);
                            }
                        }
                    }
                }.start();
            }
        });

    }

    /**
     * Comparable is used as a raw type, so compareTo casts its argument and throws
     * ClassCastException for any other type.
     */
    public static class ReceiverItem implements Comparable {

        public Drawable icon;
        public String className;
        public String label;

        public ReceiverItem(Drawable icon, String className, String label) {
            this.icon = icon;
            this.className = className;
            // label is never null after construction, which compareByLabel, equals and hashCode
            // all rely on.
            if (label == null) {
                this.label = "";
            } else {
                this.label = label;
            }
        }

        public int compareByLabel(ReceiverItem that) {
            // Orders by label, ignoring case. Because Collections.sort is stable, receivers with
            // equal labels keep the order in which the package reported them.
            return label.compareToIgnoreCase(that.label);
        }

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ReceiverItem that = (ReceiverItem) o;

            // Equality uses the exact label and class name, while ordering uses the label alone
            // and ignores case. Two items can therefore compare as 0 without being equal.
            if (!label.equals(that.label)) return false;
            return className.equals(that.className);

        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares: 31 * className hash + label hash.
            int result = className.hashCode();
            result = 31 * result + label.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public int compareTo(Object o) {
            return compareByLabel((ReceiverItem) o);
        }
    }
}
