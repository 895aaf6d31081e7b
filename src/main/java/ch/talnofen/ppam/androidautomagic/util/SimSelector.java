/*
 * Lets the user fill a text field with a SIM slot name chosen in a filterable list dialog. At
 * click time it builds the options: a Default entry, one "SIM n" entry per active subscription,
 * and the field's current value if it matches none of them. The options are sorted by value,
 * ignoring case, and each row shows the value in bold over a subtitle, with the subscription icon
 * or a blank icon of the same size. Choosing Default clears the field, and any other row writes
 * its value. The dialog needs API 22 and READ_PHONE_STATE.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.ArrayAdapterWithFilter;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Selector for SIM cards.
 */
public final class SimSelector {

    /**
     * Everything is evaluated at click time, so each click lists the subscriptions and the field
     * text as they are at that moment.
     */
    public static void bindSimSelector(final Activity activity, final EditText target, Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SubscriptionManager needs API 22, so older devices only get a message saying the
                // option is unavailable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    DialogUtils.showValidationDialog(activity,
                            activity.getString(R.string.option_does_not_work_prior_to_api_version, "5.1 (Lollipop, API 22)"));
                } else if (PermissionUtils.checkPermissions(activity, new RequiredPermissions(Permission.READ_PHONE_STATE))) {
                    // Screen density converts the 48dp icon size and the 5dp padding to pixels
                    // below.
                    final float density = activity.getResources().getDisplayMetrics().density;

                    final SubscriptionManager subscriptionManager = (SubscriptionManager) activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    final String currentValue = target.getText().toString();

                    // Can be null when there are no active subscriptions, which is why the loop
                    // below is guarded.
                    List<SubscriptionInfo> activeSubscriptions = subscriptionManager.getActiveSubscriptionInfoList();

                    List<SimOption> simOptions = new ArrayList<>();
                    boolean containsCurrent = false;

                    // The Default entry's value is the localized default text and its subtitle is
                    // empty; its isDefault flag, not its text, decides that picking it clears the
                    // field.
                    simOptions.add(new SimOption(true, null, "", activity.getString(R.string.text_default)));

                    if (activeSubscriptions != null) {
                        for (SubscriptionInfo activeSubscription : activeSubscriptions) {
                            Bitmap icon = activeSubscription.createIconBitmap(activity);
                            // Subtitle example: display name "X", no number and id 3 give "X
                            // (id:3)"; a null number is replaced by "".
                            String subscriptionTitle = activeSubscription.getDisplayName() + " "
                                    + Preconditions.firstNonNull(activeSubscription.getNumber(), "")
                                    + " (id:" + activeSubscription.getSubscriptionId() + ")";
                            // Slot indexes count from 0, so slot 0 becomes "SIM 1".
                            String subscriptionTableName = "SIM " + String.valueOf(activeSubscription.getSimSlotIndex() + 1);
                            simOptions.add(new SimOption(false, icon, subscriptionTitle, subscriptionTableName));
                            // Marks that the field already holds one of the listed slot names.
                            if (currentValue.equals(subscriptionTableName)) {
                                containsCurrent = true;
                            }
                        }
                    }

                    // A non-empty value that matches no slot is kept as an extra option with no
                    // icon and no subtitle, so it still shows up checked.
                    if (!containsCurrent && !"".equals(currentValue)) {
                        simOptions.add(new SimOption(false, null, "", currentValue));
                    }
                    // Sorts through SimOption.compareTo, by value and ignoring case, so the
                    // Default entry is placed by its text rather than fixed at the top.
                    Collections.sort(simOptions);

                    if (simOptions.isEmpty()) {
                        DialogUtils.showValidationDialog(activity, activity.getString(R.string.no_active_sim_cards_available));
                        return;
                    }

                    ArrayAdapterWithFilter<SimOption> adapter = new ArrayAdapterWithFilter<SimOption>(
                            activity,
                            R.layout.app_single_selection_list_row,
                            R.id.name_text_view,
                            simOptions) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Reuses a recycled row when the list supplies one and inflates a new
                            // row only otherwise.
                            if (convertView == null) {
                                LayoutInflater layoutInflater = activity.getLayoutInflater();
                                convertView = layoutInflater.inflate(R.layout.app_single_selection_list_row, null);
                            }
                            CheckedTextView checkedTextView = (CheckedTextView) convertView;
                            SimOption data = getItem(position);
                            // A row is checked when the field is empty and the row is Default, or
                            // when its value equals the field text exactly, including case.
                            checkedTextView.setChecked(("".equals(currentValue) && data.isDefault) || data.value.equals(currentValue));
                            SpannableString spannableString = new SpannableString(data.value + "\n" + data.subtitle);
                            // Only the value, the first line, is bold; the span ends at the
                            // value's length, before the newline.
                            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, data.value.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            checkedTextView.setText(spannableString);

                            if (data.icon != null) {
                                BitmapDrawable icon = new BitmapDrawable(activity.getResources(), data.icon);
                                icon.setBounds(0, 0, (int) (48 * density), (int) (48 * density));
                                checkedTextView.setCompoundDrawables(icon, null, null, null);
                            } else {
                                // Options without an icon get a transparent placeholder of the
                                // same 48dp size, so their text lines up with rows that have
                                // icons.
                                Bitmap empty = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                                empty.eraseColor(Color.TRANSPARENT);
                                BitmapDrawable icon = new BitmapDrawable(activity.getResources(), empty);
                                icon.setBounds(0, 0, (int) (48 * density), (int) (48 * density));
                                checkedTextView.setCompoundDrawables(icon, null, null, null);
                            }

                            // Adding 0.5 before the int cast rounds the 5dp padding to the nearest
                            // pixel.
                            checkedTextView.setCompoundDrawablePadding((int) (5 * density + 0.5f));

                            return checkedTextView;
                        }

                        @Override
                        protected String toSearchString(SimOption object) {
                            //noinspection ConstantConditions
                            if (object != null) {
                                // Filtering matches against the lowercased value and subtitle
                                // together, so a search can hit either the slot name or the
                                // carrier text.
                                return (object.value + " " + object.subtitle).toLowerCase();
                            } else {
                                return "";
                            }
                        }
                    };

                    // One-element array used as an out parameter; createFilteredListDialog must
                    // store the dialog's list view in slot 0, since it is used right after.
                    final ListView listView[] = new ListView[1];
                    final AlertDialog dialog = FilteredListDialogs.createFilteredListDialog(
                            activity,
                            adapter,
                            listView,
                            activity.getString(R.string.select_sim_title));

                    listView[0].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The item comes from the list's adapter, so the position refers to
                            // the rows as currently shown.
                            final SimOption data = (SimOption) parent.getItemAtPosition(position);
                            if (data.isDefault) {
                                // Clearing to "" matches the empty-field rule in getView, so the
                                // Default row shows as checked the next time the dialog opens.
                                target.setText("");
                            } else {
                                target.setText(data.value);
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * One row of the SIM dialog; natural ordering is by value only, ignoring case, and comparing
     * with a non-SimOption throws ClassCastException.
     */
    public static class SimOption implements Comparable {

        private boolean isDefault;
        public Bitmap icon;
        public String subtitle;
        public String value;

        public SimOption(boolean isDefault, Bitmap icon, String subtitle, String value) {
            this.isDefault = isDefault;
            this.icon = icon;
            this.subtitle = subtitle;
            this.value = value;
        }

        /**
         * Compares the value only, ignoring case.
         */
        public int compareValue(SimOption another) {
            return value.compareToIgnoreCase(another.value);
        }

        @Override
        public int compareTo(Object o) {
            return compareValue(((SimOption) o));
        }
    }

}
