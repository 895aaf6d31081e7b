/*
 * Builds Android dialogs that let the user pick installed packages or activities, then writes the
 * choice into text fields or passes it to a listener. The setup methods only attach click
 * listeners to buttons. On click, package data is loaded by a background task into a caller-owned
 * list that doubles as a cache, then sorted and shown in a searchable list dialog. AppFilter and
 * the find/has helpers decide which packages qualify, while AppInfo and AppEntry hold the rows and
 * define their sort order. Two icon caches fetch icons on a single worker thread, show a default
 * icon until each one arrives, and then refresh the adapter.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.LruCache;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.ShortcutCreatorActivity;
import ch.talnofen.ppam.androidautomagiclib.util.ArrayAdapterWithFilter;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.csv.CsvReader;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides methods for selecting and describing application packages and activities.
 */
public final class AppPicker {

    /**
     * Used for the SEVERE reports in the pickers' catch blocks and in the icon loaders;
     * describePackage swallows its own lookup failures without logging.
     */
    private static final Logger LOG = Logger.getLogger(AppPicker.class.getName());

    /**
     * Every member is static, so the class is never instantiated and only groups the pickers and
     * their helper types.
     */
    private AppPicker() {
        // no instances
    }


    /**
     * Set up a button that allows the user to select a package.
     *
     * @param activity
     *            the calling activity
     * @param openPackages
     *            cache of package data
     * @param packageNameField
     *            the text edit field to store the selected package name in
     * @param packageLabelField
     *            the field to show the activity of the selected package in
     * @param showActivity
     *            true, if the launch activity of a launchable package should be shown
     * @param packagePickerButton
     *            the button to show the dialog
     */
    public static void setupPackagePickerWithLabel(final Activity activity,
            final ArrayList<AppInfo> openPackages, final EditText packageNameField,
            final EditText packageLabelField, final boolean showActivity, final Button packagePickerButton) {
        // Fixes the filter to launchable-or-exported-activity packages and turns off the UID
        // suffix; every other argument is passed through unchanged.
        setupFilteredPackagePicker(activity, openPackages, AppFilter.ONLY_LAUNCHABLE_PACKAGES_OR_PACKAGES_WITH_AN_EXPORTED_ACTIVITY, false,
                packageNameField, packageLabelField, showActivity, packagePickerButton);
    }

    /**
     * Set up a button that allows the user to select a package.
     *
     * @param activity
     *            the calling activity
     * @param openPackages
     *            cache of package data
     * @param appFilter
     *            the filter to use
     * @param showUid
     *            true, if the UID should be displayed next to the app label
     * @param packageNameField
     *            the text edit field to store the selected package name in
     * @param packageLabelField
     *            the field to show the activity of the selected package in
     * @param showActivity
     *            true, if the launch activity of a launchable package should be shown
     * @param packagePickerButton
     *            the button to show the dialog
     */
    public static void setupFilteredPackagePicker(final Activity activity, final ArrayList<AppInfo> openPackages,
            final AppFilter appFilter, final boolean showUid, final EditText packageNameField, final EditText packageLabelField,
            final boolean showActivity, Button packagePickerButton) {
        // Only registers a listener, so nothing is loaded until the button is clicked. Each click
        // runs the whole load-sort-show sequence again against the same openPackages list.
        packagePickerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Captured once per click and shared by the background loading and by
                // describePackage when an item is chosen.
                final PackageManager manager = activity.getPackageManager();

                final ProgressDialog progressDialog;
                // An empty cache means the installed applications must be queried, which can take
                // time, so a progress dialog is shown. With a filled cache the data is reused at
                // once, and null marks that no dialog exists, so onFinished skips the dismiss.
                if (openPackages.isEmpty()) {
                    progressDialog = ProgressDialog.show(activity, activity.getString(R.string.progress_loading_packages_title),
                            activity.getString(R.string.progress_loading_packages_message));
                } else {
                    progressDialog = null;
                }
                // The package query runs in doInBackground and the dialog is built in onFinished,
                // which reads the list back through getResult.
                new BackgroundTask2() {

                    @Override
                    public Object doInBackground() throws NameNotFoundException {
                        return loadPackages();
                    }

                    // Adds entries only while openPackages is empty, so the appFilter and showUid
                    // of the first load decide the contents for every later click sharing the same
                    // list. If appFilter.matches throws NameNotFoundException, the loop stops and
                    // the exception leaves doInBackground, and the entries added before that stay
                    // in the list.
                    public ArrayList<AppInfo> loadPackages() throws NameNotFoundException {
                        if (openPackages.isEmpty()) {
                            final List<ApplicationInfo> appInfos = manager.getInstalledApplications(
                                    PackageManager.GET_META_DATA);

                            // A null result from getInstalledApplications adds nothing, and the
                            // still-empty shared list is returned.
                            if (appInfos != null) {
                                for (ApplicationInfo appInfo : appInfos) {
                                    if (appFilter.matches(manager, appInfo)) {

                                        final CharSequence label = manager.getApplicationLabel(appInfo);
                                        // A missing application label becomes the empty string.
                                        // AppInfo also blanks a label equal to the package name,
                                        // and such rows sort by their package name and show only
                                        // it on the second line.
                                        String labelString = label != null ? label.toString() : "";

                                        // The UID becomes part of the label text itself, e.g.
                                        // label Clock with uid 10057 gives "Clock (10057)", so it
                                        // is displayed, searched and sorted together with the
                                        // label.
                                        if (showUid) {
                                            labelString += " (" + appInfo.uid + ")";
                                        }

                                        AppInfo openPackage = new AppInfo(appInfo.packageName, labelString);
                                        openPackages.add(openPackage);
                                    }
                                }
                            }
                        }

                        // Returns the shared list itself rather than a copy, so the sort in
                        // onFinished reorders the caller's cache in place.
                        return openPackages;
                    }

                    @Override
                    protected void onFinished() {
                        try {
                            // Dismissed first inside the try, so the spinner closes even if
                            // building the dialog fails further down.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            // doInBackground returns the ArrayList<AppInfo> built by loadPackages,
                            // which makes this unchecked cast hold.
                            final ArrayList<AppInfo> appInfos = (ArrayList<AppInfo>) getResult();

                            if (appInfos != null) {
                                // Orders the shared cache in place with AppInfo.compareItems:
                                // case-insensitively by label, or by package name when the label
                                // is empty.
                                Collections.sort(appInfos);

                                // Display density, used below to turn the 5dp icon padding into
                                // pixels.
                                final float scale = activity.getResources().getDisplayMetrics().density;

                                final String selectedPackageName = packageNameField.getText().toString();
                                int initiallySelectedIndex = -1;
                                // Finds the row whose package equals the current field text, so
                                // the list can open scrolled to it. An empty field or an unknown
                                // package leaves -1, and the first match wins.
                                if (!"".equals(selectedPackageName)) {
                                    for (int i = 0, appInfosSize = appInfos.size(); i < appInfosSize; i++) {
                                        final AppInfo appInfo = appInfos.get(i);
                                        if (selectedPackageName.equals(appInfo.packageName)) {
                                            initiallySelectedIndex = i;
                                            break;
                                        }
                                    }
                                }

                                // Final copy so the anonymous adapter below can capture the index.
                                final int selectedIndex = initiallySelectedIndex;

                                final ArrayAdapterWithFilter<AppInfo> adapter = new ArrayAdapterWithFilter<AppInfo>(activity,
                                        R.layout.launch_app_dialog_item, android.R.id.text1, appInfos) {

                                    // Starts loading icons around the preselected row once, when
                                    // the adapter is created. After that, icons are requested row
                                    // by row through preloadNearby and getIcon as rows are drawn.
                                    private PackageIconCache iconCache = new PackageIconCache(activity, this)
                                            .prioritize(selectedIndex);

                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        // The superclass inflates or recycles the row and binds
                                        // default text; that text is replaced below by a two-line
                                        // label.
                                        View view = super.getView(position, convertView, parent);

                                        if (view != null) {
                                            final TextView text = (TextView) view.findViewById(android.R.id.text1);

                                            // Queues icons for up to three rows before and two
                                            // rows after this one. For example, position 5 touches
                                            // rows 2, 3, 4, 6 and 7, limited by the adapter count.
                                            iconCache.preloadNearby(position);

                                            final AppInfo appInfo = getItem(position);

                                            // Puts the bold label on the first line and the
                                            // package name beneath it. The bold span covers
                                            // exactly the label's characters, so an empty label
                                            // gives a zero-length span and only the package name
                                            // is visible.
                                            final SpannableString label =
                                                    new SpannableString(appInfo.label + "\n" + appInfo.packageName);
                                            label.setSpan(new StyleSpan(Typeface.BOLD), 0, appInfo.label.length(),
                                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                                            text.setText(label);
                                            // getIcon returns the cached icon, or the default icon
                                            // while a load is queued. When the load finishes, the
                                            // cache calls notifyDataSetChanged and this row is
                                            // redrawn with the real icon.
                                            text.setCompoundDrawables(iconCache.getIcon(appInfo.packageName),
                                                    null, null, null);
                                            // Converts a 5dp gap to pixels with rounding. At
                                            // density 2.0, 2×5+0.5 = 10.5 truncates to 10 px; at
                                            // density 1.5, 7.5+0.5 = 8.0 gives 8 px.
                                            text.setCompoundDrawablePadding((int) (scale * 5.0f + 0.5f));
                                        }

                                        return view;
                                    }

                                    @Override
                                    protected String toSearchString(AppInfo object) {
                                        if (object != null) {
                                            // Search text joins label and package name in lower
                                            // case. For example, label Clock with package
                                            // x.y.clock gives "clock x.y.clock".
                                            return (object.label + " " + object.packageName).toLowerCase();
                                        } else {
                                            return "";
                                        }
                                    }
                                };
                                // One-element array used as an out parameter. The lines below rely
                                // on createFilteredListDialog having stored the dialog's ListView
                                // in slot 0 before the click listener is attached.
                                final ListView[] listViews = new ListView[1];
                                final AlertDialog dialog =
                                        FilteredListDialogs.createFilteredListDialog(activity, adapter, listViews,
                                                activity.getString(R.string.select_package_title));

                                listViews[0].setOnItemClickListener(new OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                        // Reads the item through the list view's adapter rather
                                        // than from appInfos, so the position refers to the row as
                                        // it is displayed.
                                        final AppInfo appInfo = (AppInfo) parent.getItemAtPosition(position);

                                        String packageName = appInfo.packageName;
                                        // The package name is always written. packageLabelField is
                                        // optional: when it is null, the description lookup is
                                        // skipped.
                                        packageNameField.setText(packageName);

                                        if (packageLabelField != null) {
                                            // describePackage queries the package manager
                                            // synchronously here on the click, and returns an
                                            // empty string when nothing fits.
                                            packageLabelField.setText(describePackage(appInfo, manager, showActivity));
                                        }

                                        dialog.dismiss();
                                    }
                                });

                                // The dialog is shown first, and then the list is scrolled to the
                                // preselected row.
                                dialog.show();

                                if (selectedIndex != -1) {
                                    listViews[0].setSelection(selectedIndex);
                                }
                            }
                        } catch (Throwable t) {
                            // Any failure while building the dialog is only logged, so the user
                            // gets no dialog and the field keeps its old value.
                            if (LOG.isLoggable(Level.SEVERE)) {
                                LOG.log(Level.SEVERE, "Could not load the installed appInfos", t);
                            }
                        }
                    }

                }.start();
            }
        });
    }

    /**
     * Set up a button that allows the user to select packages.
     *
     * @param activity
     *            the calling activity
     * @param openPackages
     *            cache of package data
     * @param packageNameField
     *            the text edit field to store the selected package names in
     * @param packagePickerButton
     *            the button to show the dialog
     */
    public static void setupPackagePicker(final Activity activity, final ArrayList<AppInfo> openPackages, final EditText packageNameField,
            Button packagePickerButton) {
        // Fixes the filter to launchable-or-exported-activity packages, with no UID suffix and no
        // select-all toggle.
        setupFilteredMultiPackagePicker(activity, openPackages, AppFilter.ONLY_LAUNCHABLE_PACKAGES_OR_PACKAGES_WITH_AN_EXPORTED_ACTIVITY, false,
                packageNameField, packagePickerButton, false);
    }

    /**
     * Set up a button that allows the user to select packages.
     *
     * @param activity
     *            the calling activity
     * @param openPackages
     *            cache of package data
     * @param appFilter
     *            the filter to use
     * @param showUid
     *            true, if the UID should be displayed next to the app label
     * @param packageNameField
     *            the text edit field to store the selected package names in
     * @param packagePickerButton
     *            the button to show the dialog
     */
    public static void setupFilteredMultiPackagePicker(final Activity activity, final ArrayList<AppInfo> openPackages,
            final AppFilter appFilter, final boolean showUid, final EditText packageNameField, Button packagePickerButton,
            final boolean showSelectAll) {
        packagePickerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final PackageManager manager = activity.getPackageManager();

                final ProgressDialog progressDialog;
                // Follows the same cache rule as the single-package picker: the spinner appears
                // only when the shared list still has to be filled.
                if (openPackages.isEmpty()) {
                    progressDialog = ProgressDialog.show(activity, activity.getString(R.string.progress_loading_packages_title),
                            activity.getString(R.string.progress_loading_packages_message));
                } else {
                    progressDialog = null;
                }
                new BackgroundTask2() {

                    @Override
                    public Object doInBackground() throws NameNotFoundException {
                        return loadPackages();
                    }

                    // Loads exactly as the single-package picker does, filling the shared list
                    // once and reusing it on later clicks.
                    public ArrayList<AppInfo> loadPackages() throws NameNotFoundException {
                        if (openPackages.isEmpty()) {
                            final List<ApplicationInfo> appInfos = manager.getInstalledApplications(
                                    PackageManager.GET_META_DATA);

                            if (appInfos != null) {
                                for (ApplicationInfo appInfo : appInfos) {
                                    if (appFilter.matches(manager, appInfo)) {

                                        final CharSequence label = manager.getApplicationLabel(appInfo);
                                        String labelString = label != null ? label.toString() : "";

                                        if (showUid) {
                                            labelString += " (" + appInfo.uid + ")";
                                        }

                                        AppInfo openPackage = new AppInfo(appInfo.packageName, labelString);
                                        openPackages.add(openPackage);
                                    }
                                }
                            }
                        }

                        return openPackages;
                    }

                    @Override
                    protected void onFinished() {
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            final ArrayList<AppInfo> appInfos = (ArrayList<AppInfo>) getResult();

                            if (appInfos != null) {
                                // Works on a copy, so the shared cache is neither reordered nor
                                // extended when rows for unknown packages are added and the list
                                // is sorted.
                                final ArrayList<AppInfo> selectablePackages = new ArrayList<AppInfo>(appInfos);
                                // Package names currently held in the field, parsed by
                                // ListParser.parseEmbeddedLine; on OK the new selection is written
                                // back with ListParser.joinFields.
                                final ArrayList<String> selectedPackageNames =
                                        ListParser.parseEmbeddedLine(packageNameField.getText().toString());

                                // Keeps names from the field that match no loaded package, e.g. an
                                // uninstalled or filtered-out app, as extra rows without a label.
                                // They stay visible and checked, and they are written back on OK.
                                // For example, field "a,b" with only a loaded leaves [b], and a
                                // row for b is appended.
                                final ArrayList<String> nonSelectablePackages = new ArrayList<String>(selectedPackageNames);
                                for (AppInfo appInfo : selectablePackages) {
                                    nonSelectablePackages.remove(appInfo.packageName);
                                }
                                for (String packageName : nonSelectablePackages) {
                                    selectablePackages.add(new AppInfo(packageName, null));
                                }

                                // Sorting the copy places the unlabeled extra rows by their
                                // package name among the labelled ones.
                                Collections.sort(selectablePackages);

                                final float scale = activity.getResources().getDisplayMetrics().density;

                                // Holds the selection as AppInfo objects, whose equality uses both
                                // package name and label. Rows are picked here by package name
                                // only, and every row's check mark is taken from this set.
                                final LinkedHashSet<AppInfo> selected = new LinkedHashSet<AppInfo>();
                                for (AppInfo appInfo : selectablePackages) {
                                    if (selectedPackageNames.contains(appInfo.packageName)) {
                                        selected.add(appInfo);
                                    }
                                }

                                // Opens the list scrolled to the first package named in the field.
                                // Every name from the field has a row by now, so the search
                                // normally finds it. It stays -1 when the field is empty or its
                                // first record counts as empty per CsvReader.isEmptyRecord.
                                final String selectedPackageName = packageNameField.getText().toString();
                                int initiallySelectedIndex = -1;
                                if (!"".equals(selectedPackageName)) {
                                    ArrayList<String> selectedPackages = ListParser.parseEmbeddedLine(selectedPackageName);
                                    if (!CsvReader.isEmptyRecord(selectedPackages)) {
                                        String firstSelectedPackageName = selectedPackages.get(0);
                                        for (int i = 0, appInfosSize = selectablePackages.size(); i < appInfosSize; i++) {
                                            final AppInfo appInfo = selectablePackages.get(i);
                                            if (firstSelectedPackageName.equals(appInfo.packageName)) {
                                                initiallySelectedIndex = i;
                                                break;
                                            }
                                        }
                                    }
                                }

                                final int selectedIndex = initiallySelectedIndex;

                                // Uses a separate row layout with a check mark, and wraps the
                                // extended copy rather than the shared cache.
                                final ArrayAdapterWithFilter<AppInfo> adapter = new ArrayAdapterWithFilter<AppInfo>(activity,
                                        R.layout.app_multi_selection_list_row, R.id.name_text_view, selectablePackages) {

                                    // Starts loading icons around the preselected row once, when
                                    // the adapter is created.
                                    private PackageIconCache iconCache =
                                            new PackageIconCache(activity, this).prioritize(selectedIndex);

                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        // Inflates the row itself instead of calling
                                        // super.getView, and casts the root, so
                                        // app_multi_selection_list_row must have a CheckedTextView
                                        // as its root element. Recycled views are reused as they
                                        // are.
                                        final CheckedTextView text = convertView == null ?
                                                (CheckedTextView) activity.getLayoutInflater()
                                                        .inflate(R.layout.app_multi_selection_list_row, null) :
                                                (CheckedTextView) convertView;

                                        iconCache.prioritize(position);
                                        iconCache.preloadNearby(position);

                                        final AppInfo appInfo = getItem(position);

                                        // The check mark comes from the selection set on every
                                        // bind, so recycled rows never keep a stale state.
                                        text.setChecked(selected.contains(appInfo));

                                        // Same two-line layout as the single picker: bold label,
                                        // then the package name. Extra rows for unknown packages
                                        // have an empty label and show only the package.
                                        final SpannableString label =
                                                new SpannableString(appInfo.label + "\n" + appInfo.packageName);
                                        label.setSpan(new StyleSpan(Typeface.BOLD), 0, appInfo.label.length(),
                                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                                        text.setText(label);
                                        text.setCompoundDrawables(iconCache.getIcon(appInfo.packageName),
                                                null, null, null);
                                        text.setCompoundDrawablePadding((int) (scale * 5.0f + 0.5f));

                                        return text;
                                    }

                                    @Override
                                    protected String toSearchString(AppInfo object) {
                                        if (object != null) {
                                            // Search text is the lower-cased label and package
                                            // name, so unknown-package rows can be found by
                                            // package name alone.
                                            return (object.label + " " + object.packageName).toLowerCase();
                                        } else {
                                            return "";
                                        }
                                    }

                                };

                                // Checking select-all adds every row of the full list, not only
                                // the rows matching the current filter. Unchecking clears
                                // everything, including the rows for unknown packages.
                                final FilteredListDialogs.SelectAllController selectAllController =
                                        new FilteredListDialogs.SelectAllController() {

                                            @Override
                                            public void onSelectAllChanged(boolean isChecked) {
                                                if (isChecked) {
                                                    selected.addAll(selectablePackages);
                                                } else {
                                                    selected.clear();
                                                }

                                                // Redraws the rows so their check marks follow the
                                                // changed selection.
                                                adapter.notifyDataSetChanged();
                                            }
                                        };

                                // Out parameter again: the dialog helper is relied on to fill slot
                                // 0 with its ListView, which the item listener below needs.
                                final ListView[] listViews = new ListView[1];
                                final AlertDialog dialog =
                                        FilteredListDialogs.createFilteredListDialogWithOptions(activity, adapter, listViews,
                                                activity.getString(R.string.select_package_title),
                                                R.string.cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // nothing to do
                                                    }
                                                },
                                                R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Output follows the sorted list order, not the
                                                        // click order, because it walks selectablePackages
                                                        // and tests membership. For example, clicking c and
                                                        // then a writes a first if a sorts before c.
                                                        final ArrayList<String> selectedPackageNames = new ArrayList<String>();
                                                        for (AppInfo appInfo : selectablePackages) {
                                                            if (selected.contains(appInfo)) {
                                                                selectedPackageNames.add(appInfo.packageName);
                                                            }
                                                        }

                                                        // The field is overwritten only here, on OK, with
                                                        // the selected names joined by
                                                        // ListParser.joinFields.
                                                        packageNameField.setText(ListParser.joinFields(selectedPackageNames));
                                                    }
                                                }, 0, null,
                                                selectAllController);

                                // The dialog is shown before the select-all state and the item
                                // listener are set up.
                                dialog.show();

                                // Select-all shows as checked only when every row is selected and
                                // at least one exists. containsAll is true for an empty list, so
                                // the isEmpty test keeps an empty list unchecked.
                                selectAllController.setCheckedSilently(selected.containsAll(selectablePackages) && !selected.isEmpty());

                                listViews[0].setOnItemClickListener(new OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                        // Clicking a row toggles its membership in the selection
                                        // set; OK is still needed to write the result.
                                        final AppInfo appInfo = (AppInfo) parent.getItemAtPosition(position);

                                        if (selected.contains(appInfo)) {
                                            selected.remove(appInfo);
                                        } else {
                                            selected.add(appInfo);
                                        }

                                        // Recomputed after each toggle. For example, with 3 rows
                                        // and 2 selected it is unchecked, and clicking the third
                                        // row checks it.
                                        selectAllController.setCheckedSilently(selected.containsAll(selectablePackages)
                                                && !selected.isEmpty());

                                        // Redraws the rows so the toggled check mark appears.
                                        adapter.notifyDataSetChanged();
                                    }
                                });

                                // Scrolls to the first package from the field after the dialog is
                                // shown.
                                if (selectedIndex != -1) {
                                    listViews[0].setSelection(selectedIndex);
                                }
                            }
                        } catch (Throwable t) {
                            if (LOG.isLoggable(Level.SEVERE)) {
                                LOG.log(Level.SEVERE, "Could not load the installed appInfos", t);
                            }
                        }
                    }

                }.start();
            }
        });
    }

    /**
     * Text for the label field. It is the first exported activity name when the package has no
     * launch intent, and the launch activity's class name when there is one and showActivity is
     * true. In every other case, including lookup failures, it is the empty string.
     */
    private static String describePackage(final AppInfo appInfo, PackageManager manager, final boolean showActivity) {
        String description = "";

        Intent launchIntent = null;
        ApplicationInfo applicationInfo = null;
        try {
            // Both lookups swallow their exceptions, leaving null, and the branches below treat
            // null as "nothing to show".
            launchIntent = manager.getLaunchIntentForPackage(appInfo.packageName);
        } catch (Exception e) {
            // ignore
        }
        try {
            applicationInfo = manager.getApplicationInfo(appInfo.packageName, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            // ignore
        }

        // Without a launch intent, the exported activity is used regardless of showActivity; a
        // lookup error or a missing activity gives "".
        if (launchIntent == null) {
            if (applicationInfo != null) {
                try {
                    final String exportedActivity = findExportedActivity(manager, applicationInfo);
                    if (exportedActivity != null) {
                        description = exportedActivity;
                    } else {
                        description = "";
                    }
                } catch (NameNotFoundException ex) {
                    description = "";
                }
            } else {
                description = "";
            }
        } else {
            // With a launch intent, the class name is shown only when showActivity is set. An
            // intent without an explicit component gives "".
            if (showActivity) {
                ComponentName componentName = launchIntent.getComponent();
                if (componentName != null) {
                    description = Preconditions.firstNonNull(componentName.getClassName(), "");
                } else {
                    description = "";
                }
            } else {
                description = "";
            }
        }

        // Final guard so callers always receive a non-null string.
        description = Preconditions.firstNonNull(description, "");
        return description;
    }

    /**
     * Finds an exported activity of the given package.
     *
     * @param manager
     *            the package manager
     * @param applicationInfo
     *            the application info of the app to look in
     * @return the name of the first enabled exported activity, or null if the app is disabled or has none
     * @throws NameNotFoundException
     *             when the package could not be found
     */
    public static String findExportedActivity(final PackageManager manager, ApplicationInfo applicationInfo)
            throws NameNotFoundException {
        // A disabled application yields null without querying its activities.
        if (!applicationInfo.enabled) {
            return null;
        }

        // getPackageInfo throws NameNotFoundException for a package it does not know, and this
        // propagates to AppFilter.matches and describePackage.
        PackageInfo packageInfo = manager.getPackageInfo(applicationInfo.packageName, PackageManager.GET_ACTIVITIES);

        if (packageInfo.activities != null) {
            // Case-insensitive ordering picks the alphabetically first name regardless of case.
            // For example, "x.Settings" and "x.about" yield "x.about", whereas plain String order
            // would pick "x.Settings" because 'S' sorts before 'a'. Names differing only in case
            // collapse into one.
            TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            for (ActivityInfo info : packageInfo.activities) {
                // An activity must be both exported and enabled to count.
                if (info.exported && info.enabled) {
                    names.add(info.name);
                }
            }
            if (!names.isEmpty()) {
                return names.first();
            }
        }
        return null;
    }

    /**
     * True when the application is enabled and at least one of its activities is enabled, whether
     * exported or not. Used by ONLY_PACKAGES_WITH_AN_ACTIVITY, and getPackageInfo may throw
     * NameNotFoundException to the caller.
     */
    private static boolean hasActivity(final PackageManager manager, ApplicationInfo applicationInfo) throws NameNotFoundException {
        if (!applicationInfo.enabled) {
            return false;
        }

        PackageInfo packageInfo = manager.getPackageInfo(applicationInfo.packageName, PackageManager.GET_ACTIVITIES);

        // A package that declares no activities returns a null array here, which counts as having
        // none.
        if (packageInfo.activities != null) {
            for (ActivityInfo info : packageInfo.activities) {
                if (info.enabled) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Set up a button that allows the user to select an activity of a package.
     *
     * @param activity
     *            the calling activity
     * @param packageNameField
     *            the edit field containing the name of the package
     * @param classNameField
     *            the text edit field to store the selected class name in
     * @param classPickerButton
     *            the button to show the dialog
     * @param onlyExportedClasses
     *            only show exported classes
     */
    public static void setupActivityPicker(final Activity activity, final EditText packageNameField, final EditText classNameField,
            Button classPickerButton, final boolean onlyExportedClasses) {
        // Builds the list fresh on every click from whatever package name the field holds at that
        // moment; nothing is cached between clicks.
        classPickerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                PackageManager manager = activity.getPackageManager();

                try {
                    final float scale = activity.getResources().getDisplayMetrics().density;
                    activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);

                    // A package name the package manager does not know makes getPackageInfo throw
                    // NameNotFoundException. The catch below logs it and no dialog appears.
                    PackageInfo packageInfo = manager.getPackageInfo(packageNameField.getText().toString(),
                            PackageManager.GET_ACTIVITIES);

                    final ArrayList<AppEntry> appActivityInfos = new ArrayList<AppEntry>();
                    if (packageInfo.activities != null) {
                        for (ActivityInfo activityInfo : packageInfo.activities) {
                            // Equivalent to !onlyExportedClasses || activityInfo.exported, so with
                            // the flag off every activity passes this test. Disabled activities
                            // are dropped either way.
                            if ((onlyExportedClasses && activityInfo.exported) || !onlyExportedClasses) {
                                if (activityInfo.enabled) {
                                    // Null class names and labels become empty strings, so the
                                    // string building and comparisons below never see null.
                                    // AppEntry also blanks a label equal to the package name.
                                    AppEntry appActivityInfo =
                                            new AppEntry(activityInfo.packageName,
                                                    Preconditions.firstNonNull(activityInfo.name, ""),
                                                    Preconditions.firstNonNull(activityInfo.loadLabel(manager), "").toString());
                                    appActivityInfos.add(appActivityInfo);
                                }
                            }
                        }
                    }

                    // Entries are ordered by label, or by package name when the label is blank.
                    // All blank-label entries here share one package name and compare equal, and
                    // Collections.sort is stable, so they keep the order getPackageInfo returned.
                    Collections.sort(appActivityInfos);

                    final ArrayAdapterWithFilter<AppEntry> adapter = new ArrayAdapterWithFilter<AppEntry>(activity,
                            R.layout.launch_app_dialog_item, android.R.id.text1, appActivityInfos) {

                        // Created without an initial prioritize call, so the one-time warm-up
                        // happens on the first getView call.
                        private ActivityIconCache iconCache = new ActivityIconCache(activity, this);

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            final View view = super.getView(position, convertView, parent);

                            if (view != null) {
                                TextView text = (TextView) view.findViewById(android.R.id.text1);

                                // The first call loads icons around whichever row is drawn first;
                                // later calls return immediately because of the cache's loaded
                                // flag.
                                iconCache.prioritize(position);
                                iconCache.preloadNearby(position);

                                final AppEntry launchApp = getItem(position);

                                // The second line shows the activity name relative to the package,
                                // e.g. package x.app with activity x.app.Main shows ".Main".
                                final SpannableString label = new SpannableString(
                                        launchApp.label + "\n" + stripPrefix(launchApp.packageName, launchApp.activityName));
                                label.setSpan(new StyleSpan(Typeface.BOLD), 0, launchApp.label.length(),
                                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                                text.setText(label);
                                text.setCompoundDrawables(iconCache.getIcon(launchApp.packageName, launchApp.activityName),
                                        null, null, null);
                                text.setCompoundDrawablePadding((int) (scale * 5.0f + 0.5f));
                            }

                            return view;
                        }

                        @Override
                        protected String toSearchString(AppEntry object) {
                            if (object != null) {
                                // Search matches the label and the shortened class name, not the
                                // package prefix.
                                return (object.label + " " + stripPrefix(object.packageName,
                                        object.activityName)).toLowerCase();
                            } else {
                                return "";
                            }
                        }
                    };
                    final ListView[] listViews = new ListView[1];
                    final AlertDialog dialog =
                            FilteredListDialogs.createFilteredListDialog(activity, adapter, listViews,
                                    activity.getString(R.string.select_class_title));

                    listViews[0].setOnItemClickListener(new OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            AppEntry launchApp = (AppEntry) parent.getItemAtPosition(position);

                            // Stores the full activity class name, not the shortened form shown in
                            // the row.
                            classNameField.setText(launchApp.activityName);
                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                    // After showing, scrolls to the row whose full class name equals the current
                    // field text, if any; the first match wins.
                    String selectedClassName = classNameField.getText().toString();
                    if (!"".equals(selectedClassName)) {
                        for (int i = 0, appActivityInfosSize = appActivityInfos.size(); i < appActivityInfosSize; i++) {
                            final AppEntry appActivityInfo = appActivityInfos.get(i);

                            if (selectedClassName.equals(appActivityInfo.activityName)) {
                                listViews[0].setSelection(i);
                                break;
                            }

                        }
                    }
                } catch (Exception e) {
                    // Any failure, including an unknown package, is only logged.
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, "Could not load the installed appActivityInfos", e);
                    }
                }
            }
        });
    }

    /**
     * Callback for a selected package.
     */
    public static interface PackageSelectionListener {

        /**
         * Called when a package was selected.
         *
         * @param appInfo
         *            the selected package
         */
        public void onPackageSelected(AppInfo appInfo);
    }

    /**
     * Callback for a selected activity.
     */
    public static interface AppSelectionListener {

        /**
         * Called when an activity was selected.
         *
         * @param appEntry
         *            the selected activity
         */
        public void onActivitySelected(AppEntry appEntry);
    }

    /**
     * Shows a list of apps to the user and reports the one the user selects.
     *
     * @param activity
     *            the calling activity
     * @param title
     *            the dialog title
     * @param packages
     *            the packages
     * @param listener
     *            listener for the selection
     */
    public static void showPackageList(final Activity activity, final String title, final ArrayList<AppInfo> packages,
            final boolean showPackage, final PackageSelectionListener listener) {
        // Sorts the caller's list in place before it becomes the adapter's data, so the caller
        // sees the new order too.
        Collections.sort(packages);

        final float scale = activity.getResources().getDisplayMetrics().density;

        final ArrayAdapterWithFilter<AppInfo> adapter = new ArrayAdapterWithFilter<AppInfo>(activity,
                R.layout.launch_app_dialog_item, android.R.id.text1, packages) {

            // Loads icons from the top of the list once, at creation.
            private PackageIconCache iconCache = new PackageIconCache(activity, this).prioritize(0);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                if (view != null) {
                    TextView text = (TextView) view.findViewById(android.R.id.text1);

                    iconCache.prioritize(position);
                    iconCache.preloadNearby(position);

                    final AppInfo appInfo = getItem(position);

                    // showPackage only adds or omits the second line. The bold span covers the
                    // label length either way.
                    SpannableString label =
                            new SpannableString(appInfo.label + (showPackage ? "\n" + appInfo.packageName : ""));
                    label.setSpan(new StyleSpan(Typeface.BOLD), 0, appInfo.label.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    text.setText(label);
                    text.setCompoundDrawables(iconCache.getIcon(appInfo.packageName), null, null, null);
                    text.setCompoundDrawablePadding((int) (scale * 5.0f + 0.5f));
                }

                return view;
            }

            @Override
            protected String toSearchString(AppInfo object) {
                if (object != null) {
                    // Search still includes the package name even when it is not displayed.
                    return (object.label + " " + object.packageName).toLowerCase();
                } else {
                    return "";
                }
            }
        };
        final ListView[] listViews = new ListView[1];
        final AlertDialog dialog = FilteredListDialogs.createFilteredListDialog(activity, adapter, listViews, title);

        listViews[0].setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final AppInfo appInfo = (AppInfo) parent.getItemAtPosition(position);

                // The listener is called before the dialog is dismissed.
                listener.onPackageSelected(appInfo);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows a list of activities to the user and reports the one the user selects.
     *
     * @param activity
     *            the calling activity
     * @param title
     *            the dialog title
     * @param activities
     *            the activities
     * @param listener
     *            listener for the selection
     */
    public static void showActivityList(final Activity activity, final String title, final ArrayList<AppEntry> activities,
            final boolean showPackage, final AppSelectionListener listener) {
        // Sorts the caller's list in place by label, falling back to package name.
        Collections.sort(activities);

        final float scale = activity.getResources().getDisplayMetrics().density;

        final ArrayAdapterWithFilter<AppEntry> adapter = new ArrayAdapterWithFilter<AppEntry>(activity,
                R.layout.launch_app_dialog_item, android.R.id.text1, activities) {

            // Loads icons from the top of the list once, at creation.
            private ActivityIconCache iconCache = new ActivityIconCache(activity, this).prioritize(0);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                if (view != null) {
                    TextView text = (TextView) view.findViewById(android.R.id.text1);

                    iconCache.prioritize(position);
                    iconCache.preloadNearby(position);

                    final AppEntry appEntry = getItem(position);

                    // Builds the package/short-activity form. For example, package x.app with
                    // activity x.app.Main gives "x.app/.Main".
                    final String appString = appEntry.packageName + "/" + stripPrefix(appEntry.packageName, appEntry.activityName);
                    SpannableString label = new SpannableString(appEntry.label + (showPackage ? "\n" + appString : ""));
                    label.setSpan(new StyleSpan(Typeface.BOLD), 0, appEntry.label.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    text.setText(label);
                    text.setCompoundDrawables(iconCache.getIcon(appEntry.packageName, appEntry.activityName), null, null, null);
                    text.setCompoundDrawablePadding((int) (scale * 5.0f + 0.5f));
                }

                return view;
            }

            @Override
            protected String toSearchString(AppEntry object) {
                if (object != null) {
                    // Unlike setupActivityPicker, search here uses the full activity name together
                    // with label and package.
                    return (object.label + " " + object.packageName + " " + object.activityName).toLowerCase();
                } else {
                    return "";
                }
            }
        };
        final ListView[] listViews = new ListView[1];
        final AlertDialog dialog = FilteredListDialogs.createFilteredListDialog(activity, adapter, listViews, title);

        listViews[0].setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final AppEntry appEntry = (AppEntry) parent.getItemAtPosition(position);

                // The listener receives the entry before the dialog is dismissed.
                listener.onActivitySelected(appEntry);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Purely textual prefix removal. For example, prefix "x.app" turns "x.app.Main" into ".Main"
     * and "x.apps.Main" into "s.Main". Text not starting with the prefix is returned unchanged.
     */
    private static String stripPrefix(String prefix, String text) {
        if (text.startsWith(prefix)) {
            return text.substring(prefix.length());
        } else {
            return text;
        }
    }

    /**
     * A class to hold information about a single package.
     */
    public static class AppInfo implements Comparable {

        /**
         * packageName identifies the installed package. After construction label is never null,
         * but it may be empty.
         */
        public String packageName;
        public String label;

        /**
         * Null becomes "" here and a label equal to the package name is blanked below, so both
         * cases are handled as "no label".
         */
        public AppInfo(String packageName, String label) {
            this.packageName = packageName;

            if (label == null) {
                this.label = "";
            } else {
                this.label = label;
            }

            // For example, new AppInfo("x.y", "x.y") has an empty label and later displays and
            // sorts by "x.y".
            if (this.label.equals(packageName)) {
                this.label = "";
            }
        }

        /**
         * Compares the label, or the package name when the label is empty, ignoring case. For
         * example, an unlabeled "zz.app" compared with label "Mail" compares "zz.app" to "Mail"
         * and sorts after it.
         */
        public int compareItems(AppInfo appInfo) {
            String thisText = "".equals(label) ? packageName : label;
            String otherText = "".equals(appInfo.label) ? appInfo.packageName : appInfo.label;
            return thisText.compareToIgnoreCase(otherText);
        }

        /**
         * Raw Comparable: the argument is cast, so comparing with anything other than an AppInfo
         * throws ClassCastException.
         */
        public int compareTo(Object other) {
            return compareItems((AppInfo) other);
        }

        /**
         * Equality needs both label and package name to match. Two different packages with the
         * same label compare as 0 in sorting yet are not equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            AppInfo appInfo = (AppInfo) o;

            if (!label.equals(appInfo.label)) {
                return false;
            }
            if (!packageName.equals(appInfo.packageName)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same two fields as equals, so AppInfo works as a key in the selection
            // sets above.
            int result = packageName.hashCode();
            result = 31 * result + label.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // Returns the label only, so an unlabeled entry renders as empty text wherever
            // toString is used.
            return label;
        }
    }

    /**
     * A class to hold information about a single activity.
     */
    public static class AppEntry implements Comparable {

        /**
         * Package and activity class name identify the entry; label is non-null after construction
         * and may be empty.
         */
        public String packageName;
        public String activityName;
        public String label;

        public AppEntry(String packageName, String activityName, String label) {
            this.packageName = packageName;
            this.activityName = activityName;
            // A null label becomes "", and a label equal to the package name is blanked below.
            this.label = Preconditions.firstNonNull(label, "");
            if (this.label.equals(packageName)) {
                this.label = "";
            }
        }

        /**
         * Falls back to the package name, not the activity name, so unlabeled activities of the
         * same package compare as equal.
         */
        public int compareItems(AppEntry launchApp) {
            String thisText = "".equals(label) ? packageName : label;
            String otherText = "".equals(launchApp.label) ? launchApp.packageName : launchApp.label;
            return thisText.compareToIgnoreCase(otherText);
        }

        /**
         * Raw Comparable: comparing with anything other than an AppEntry throws
         * ClassCastException.
         */
        public int compareTo(Object other) {
            return compareItems((AppEntry) other);
        }

        /**
         * All three fields must match for two entries to be equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            AppEntry appEntry = (AppEntry) o;

            if (!packageName.equals(appEntry.packageName)) {
                return false;
            }
            if (!activityName.equals(appEntry.activityName)) {
                return false;
            }
            if (!label.equals(appEntry.label)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Built from the same three fields as equals.
            int result = packageName.hashCode();
            result = 31 * result + activityName.hashCode();
            result = 31 * result + label.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // Returns the label only; an unlabeled activity renders as empty text wherever
            // toString is used.
            return label;
        }
    }

    /**
     * Holds package icons keyed by package name for one adapter. It hands out a default icon while
     * each real icon loads on a single worker thread, then refreshes the adapter when the icon
     * arrives.
     */
    public static class PackageIconCache {

        /**
         * Makes the warm-up in prioritize run only once per cache instance.
         */
        private boolean loaded = false;
        private LruCache<String, Drawable> iconCache;
        private final PackageManager packageManager;
        private final Activity activity;
        private final float scale;
        private final int iconSize;
        private ArrayAdapterWithFilter<AppInfo> adapter;
        private Drawable defaultIcon;
        /**
         * Single-thread executor that loads one icon at a time in request order. It is shut down
         * when nothing is pending and recreated by loadIcon on the next request.
         */
        private ExecutorService executorService;
        /**
         * Packages already submitted whose result has not yet been stored. It blocks duplicate
         * submissions when getView asks for the same icon repeatedly.
         */
        private HashSet<String> pending;

        public PackageIconCache(Activity activity, ArrayAdapterWithFilter<AppInfo> adapter) {
            this.activity = activity;
            this.adapter = adapter;
            this.packageManager = activity.getPackageManager();
            this.defaultIcon = ShortcutCreatorActivity.getDefaultAppIcon(activity.getResources());
            this.executorService = Executors.newFixedThreadPool(1);
            this.scale = activity.getResources().getDisplayMetrics().density;
            this.iconSize = activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
            this.pending = new HashSet<String>();

            // Number of 48dp rows that fit the screen height. For example, 1920 px at density 3 is
            // 640dp, and 640/48 = 13.3 truncates to 13.
            int max = (int) (activity.getResources().getDisplayMetrics().heightPixels
                    / activity.getResources().getDisplayMetrics().density / 48.0f); // rows of 48dp that fit on the screen
            // Holds at least 100 icons, or two screens of rows if that is more. With 13 rows,
            // max(100, 26) = 100.
            int size = Math.max(100, max * 2);
            iconCache = new LruCache<String, Drawable>(size);
        }

        public void preloadNearby(int position) {
            // The window runs from position−3 up to position+2, limited to the adapter's range.
            // The current row is skipped because getView requests it directly.
            for (int i = Math.max(position - 3, 0); i < Math.min(position + 3, adapter.getCount()); i++) {
                if (i != position) {
                    final AppInfo item = adapter.getItem(i);
                    getIcon(item.packageName);
                }
            }
        }

        /**
         * The first call queues icons for up to maxSize/2 rows from the clamped position downward
         * in the list, then back toward the top. With maxSize 100 and position 10, it visits rows
         * 10 to 59 and then rows 10 to 0. Later calls only return this.
         */
        public PackageIconCache prioritize(int position) {
            if (!loaded) {
                loaded = true;

                // MathUtils.clamp with bounds 0 and count−1 lets a caller pass -1 ("no selection")
                // here.
                final int safePosition = MathUtils.clamp(position, 0, adapter.getCount() - 1);

                for (int i = safePosition; i < Math.min(iconCache.maxSize() / 2 + safePosition, adapter.getCount()); i++) {
                    final AppInfo item = adapter.getItem(i);
                    getIcon(item.packageName);
                }

                // The start row is visited again. It is already pending or cached by then, so the
                // second visit queues nothing.
                for (int i = safePosition; i >= Math.max(safePosition - (iconCache.maxSize() / 2), 0); i--) {
                    final AppInfo item = adapter.getItem(i);
                    getIcon(item.packageName);
                }
            }

            return this;
        }

        /**
         * Never blocks: on a miss it queues a load and returns the default icon, and the real icon
         * appears after the adapter refresh.
         */
        public Drawable getIcon(final String packageName) {
            final Drawable cachedIcon = iconCache.get(packageName);
            if (cachedIcon != null) {
                return cachedIcon;
            } else {
                loadIcon(packageName);
                return defaultIcon;
            }
        }

        private void loadIcon(final String packageName) {
            if (pending.contains(packageName)) {
                return;
            }

            // A previous batch may have shut the executor down once its pending set emptied, so a
            // fresh one is created before submitting.
            if (executorService.isShutdown()) {
                executorService = Executors.newFixedThreadPool(1);
            }
            pending.add(packageName);
            executorService.submit(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Icon lookup and scaling run on the worker thread; only the results are
                        // handed back to the UI thread.
                        Drawable icon = packageManager.getApplicationIcon(packageName);

                        final Drawable scaledDrawable =
                                ShortcutCreatorActivity.scaleIcon(activity.getResources(), icon,
                                        iconSize, Bitmap.Config.ARGB_8888);

                        // TextView.setCompoundDrawables draws with the bounds already set on the
                        // drawable, so the icon is sized here to 48dp: 144 px at density 3.
                        scaledDrawable.setBounds(0, 0, (int) (48 * scale), (int) (48 * scale));

                        // The cache, the pending set and the adapter are updated on the UI thread.
                        // Once the last pending load finishes, the executor is shut down.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                iconCache.put(packageName, scaledDrawable);
                                pending.remove(packageName);
                                if (pending.isEmpty()) {
                                    executorService.shutdown();
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } catch (final Exception e) {
                        // On failure the default icon is cached under this package, so it is not
                        // requested again while the entry stays in the LRU.
                        if (LOG.isLoggable(Level.SEVERE)) {
                            LOG.log(Level.SEVERE, "Problem loading icon of app: " + packageName, e);
                        }

                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                iconCache.put(packageName, defaultIcon);
                                pending.remove(packageName);
                                if (pending.isEmpty()) {
                                    executorService.shutdown();
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Works like PackageIconCache but keys icons by package and activity, and prefers each
     * activity's own icon.
     */
    public static class ActivityIconCache {

        /**
         * Makes the warm-up in prioritize run only once per cache instance.
         */
        private boolean loaded = false;
        private LruCache<String, Drawable> iconCache;
        private final PackageManager packageManager;
        private final Activity activity;
        private final float scale;
        private final int iconSize;
        private ArrayAdapterWithFilter<AppEntry> adapter;
        private Drawable defaultIcon;
        private ExecutorService executorService;
        /**
         * Holds "package/activity" keys that have been submitted but not yet stored.
         */
        private HashSet<String> pending;

        public ActivityIconCache(Activity activity, ArrayAdapterWithFilter<AppEntry> adapter) {
            this.activity = activity;
            this.adapter = adapter;
            this.packageManager = activity.getPackageManager();
            this.defaultIcon = ShortcutCreatorActivity.getDefaultAppIcon(activity.getResources());
            this.executorService = Executors.newFixedThreadPool(1);
            this.scale = activity.getResources().getDisplayMetrics().density;
            this.iconSize = activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
            this.pending = new HashSet<String>();

            // Sized by the same rule as the package cache: 48dp rows per screen, doubled, and at
            // least 100.
            int max = (int) (activity.getResources().getDisplayMetrics().heightPixels
                    / activity.getResources().getDisplayMetrics().density / 48.0f); // rows of 48dp that fit on the screen
            int size = Math.max(100, max * 2);
            iconCache = new LruCache<String, Drawable>(size);
        }

        public void preloadNearby(int position) {
            // The window runs from position−3 up to position+2, limited to the adapter's range,
            // and skips the current row.
            for (int i = Math.max(position - 3, 0); i < Math.min(position + 3, adapter.getCount()); i++) {
                if (i != position) {
                    final AppEntry item = adapter.getItem(i);
                    getIcon(item.packageName, item.activityName);
                }
            }
        }

        /**
         * The first call queues up to maxSize/2 entries from the clamped position downward in the
         * list, then back toward the top. Later calls only return this.
         */
        public ActivityIconCache prioritize(int position) {
            if (!loaded) {
                loaded = true;

                final int safePosition = MathUtils.clamp(position, 0, adapter.getCount() - 1);
                for (int i = safePosition; i < Math.min(iconCache.maxSize() / 2 + safePosition, adapter.getCount()); i++) {
                    final AppEntry item = adapter.getItem(i);
                    getIcon(item.packageName, item.activityName);
                }

                for (int i = safePosition; i >= Math.max(safePosition - (iconCache.maxSize() / 2), 0); i--) {
                    final AppEntry item = adapter.getItem(i);
                    getIcon(item.packageName, item.activityName);
                }
            }
            return this;
        }

        public Drawable getIcon(final String packageName, final String activityName) {
            // The key joins package and activity with "/", e.g. "x.app/x.app.Main", so activities
            // of one package get separate entries.
            final String key = packageName + "/" + activityName;
            final Drawable cachedIcon = iconCache.get(key);
            if (cachedIcon != null) {
                return cachedIcon;
            } else {
                loadIcon(packageName, activityName);
                return defaultIcon;
            }
        }

        private void loadIcon(final String packageName, final String activityName) {
            final String key = packageName + "/" + activityName;

            // A key already submitted is not queued twice.
            if (pending.contains(key)) {
                return;
            }

            // Recreates the executor if a finished batch shut it down.
            if (executorService.isShutdown()) {
                executorService = Executors.newFixedThreadPool(1);
            }
            pending.add(key);
            executorService.submit(new Runnable() {

                @Override
                public void run() {
                    try {
                        Drawable icon;
                        try {
                            // Activities without a resolvable component fall back to the
                            // application icon; any other failure goes to the outer catch.
                            icon = packageManager.getActivityIcon(new ComponentName(packageName, activityName));
                        } catch (NameNotFoundException e) {
                            icon = packageManager.getApplicationIcon(packageName);
                        }

                        final Drawable scaledDrawable =
                                ShortcutCreatorActivity.scaleIcon(activity.getResources(), icon,
                                        iconSize, Bitmap.Config.ARGB_8888);

                        // Sets 48dp bounds because setCompoundDrawables uses the drawable's
                        // existing bounds.
                        scaledDrawable.setBounds(0, 0, (int) (48 * scale), (int) (48 * scale));

                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Updated on the UI thread, and the executor is shut down once
                                // nothing is pending.
                                iconCache.put(key, scaledDrawable);
                                pending.remove(key);
                                if (pending.isEmpty()) {
                                    executorService.shutdown();
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } catch (final Exception e) {
                        if (LOG.isLoggable(Level.SEVERE)) {
                            LOG.log(Level.SEVERE, "Problem loading icon of app activity: " + key, e);
                        }

                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Caches the default icon on failure, so this key is not retried
                                // while it stays in the cache.
                                iconCache.put(key, defaultIcon);
                                pending.remove(key);
                                if (pending.isEmpty()) {
                                    executorService.shutdown();
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Package filters used while filling the shared list. matches may throw NameNotFoundException
     * from the package lookups, which ends the load.
     */
    public static enum AppFilter {

        /**
         * Only return app packages that are launchable or that provide an exported activity.
         */
        ONLY_LAUNCHABLE_PACKAGES_OR_PACKAGES_WITH_AN_EXPORTED_ACTIVITY {

            @Override
            public boolean matches(PackageManager manager, ApplicationInfo info) throws NameNotFoundException {
                // Both lookups always run, so findExportedActivity is queried, and may throw, even
                // for packages that have a launch intent.
                final Intent launchIntent = manager.getLaunchIntentForPackage(info.packageName);
                final String exportedActivity = findExportedActivity(manager, info);

                // Either a launch intent or an enabled exported activity in an enabled application
                // is enough.
                return launchIntent != null || exportedActivity != null;
            }

        },

        /**
         * Only return apps that provide an exported activity.
         */
        ONLY_PACKAGES_WITH_AN_EXPORTED_ACTIVITY {

            @Override
            public boolean matches(PackageManager manager, ApplicationInfo info) throws NameNotFoundException {
                // Requires an enabled application with at least one activity that is both exported
                // and enabled.
                final String exportedActivity = findExportedActivity(manager, info);

                return exportedActivity != null;
            }

        },

        /**
         * Only return apps that provide an activity (not necessarily exported).
         */
        ONLY_PACKAGES_WITH_AN_ACTIVITY {

            @Override
            public boolean matches(PackageManager manager, ApplicationInfo info) throws NameNotFoundException {
                // Accepts enabled applications with any enabled activity, exported or not.
                final boolean hasActivity = hasActivity(manager, info);

                return hasActivity;
            }

        },

        /**
         * Returns all packages.
         */
        ALL_PACKAGES {

            @Override
            public boolean matches(PackageManager manager, ApplicationInfo info) {
                // Accepts every package without querying the package manager, so this filter never
                // throws.
                return true;
            }

        };

        /**
         * Decides whether an installed application is added to the picker list.
         */
        public abstract boolean matches(PackageManager manager, ApplicationInfo info) throws NameNotFoundException;
    }

}
