/*
 * Wires a button so that clicking it loads service components through PackageManager on a
 * background task, then shows them in a filterable dialog and writes the picked class name into an
 * EditText. Both setup methods follow the same order. They collect ServiceEntry objects in
 * doInBackground, sort them by label in onFinished, and build an adapter that draws the label, the
 * class name and a 48dp icon. Then they show the dialog and scroll to the entry whose class name
 * already sits in the service field. setupServicePicker reads one package named in another field
 * and rebuilds its list on every click, while setupIntentServicePicker fills a caller-owned list
 * once and reuses it; failures in onFinished are logged rather than thrown.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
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
import ch.talnofen.ppam.androidautomagiclib.util.ComponentLabels;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ServicePicker {

	private static final Logger LOG = Logger.getLogger(ServicePicker.class.getName());

	private ServicePicker() {
		// private constructor for helper class
	}

	/**
	 * The package name is read from packageField at click time, not at setup, so later edits are
	 * honoured. Only enabled services are listed, and with exportedOnly set, non-exported ones are
	 * dropped too.
	 */
	public static void setupServicePicker(final Activity activity, final EditText packageField, final EditText serviceField, final Button selectServiceButton, final boolean exportedOnly) {
		selectServiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final PackageManager packageManager = activity.getPackageManager();
				// A new list is made per click; it is filled on the background thread and read in
				// onFinished.
				final ArrayList<ServiceEntry> items = new ArrayList<>();

				new BackgroundTask2() {
					@Override
					public Object doInBackground() throws Exception {
						PackageInfo p = packageManager.getPackageInfo(packageField.getText().toString(), PackageManager.GET_SERVICES);

						if (p.services != null) {

							float scale = activity.getResources().getDisplayMetrics().density;

							// One application icon is shared by every entry of the package. Its
							// bounds must be set because setCompoundDrawables draws with the
							// drawable's existing bounds; at density 2.0 that is 96 by 96 pixels.
							Drawable defaultActivityIcon = packageManager.getApplicationIcon(p.packageName);
							defaultActivityIcon.setBounds(0, 0, (int) (48 * scale), (int) (48 * scale));

							for (ServiceInfo service : p.services) {
								// when restricted to exported services, skip the non-exported ones
								if (((exportedOnly && service.exported) || !exportedOnly) && service.enabled) {
									// firstNonNull guards both label and name, so ServiceEntry's
									// equals and hashCode never see a null class name from this
									// branch.
									String label = Preconditions.firstNonNull(service.loadLabel(packageManager), "").toString();
									items.add(new ServiceEntry(defaultActivityIcon, Preconditions.firstNonNull(service.name, ""), label));
								}
							}
						}
						return null;
					}

					@Override
					protected void onFinished() {
						try {
							// ServiceEntry sorts by label only, and Collections.sort is stable, so
							// services with the same label keep the order PackageManager returned.
							Collections.sort(items);
							final float scale = activity.getResources().getDisplayMetrics().density;
							final ArrayAdapterWithFilter<ServiceEntry> appItems = new ArrayAdapterWithFilter<ServiceEntry>(
									activity,
									R.layout.launch_app_dialog_item,
									android.R.id.text1,
									items
							) {
								@Override
								public View getView(int position, View convertView, ViewGroup parent) {
									View row = super.getView(position, convertView, parent);
									if (row != null) {
										TextView textView = (TextView) row.findViewById(android.R.id.text1);
										final ServiceEntry appOption = getItem(position);
										textView.setText(appOption.label + "\n" + appOption.className);
										if (appOption.icon != null) {
											textView.setCompoundDrawables(appOption.icon, null, null, null);
										}
										// Converts 5dp to pixels and rounds it: density 1.5 gives
										// 7.5 + 0.5 = 8.
										textView.setCompoundDrawablePadding((int) (5 * scale + 0.5f));
									}
									return row;
								}

								// The search text joins label and class name, so typing either
								// part filters the list.
								@Override
								protected String toSearchString(ServiceEntry object) {
									return object != null ? (object.label + " " + object.className).toLowerCase() : "";
								}
							};

							final ListView[] listViewHolder = new ListView[1];

							final AlertDialog dialog = FilteredListDialogs.createFilteredListDialog(
									activity,
									appItems,
									listViewHolder,
									activity.getString(R.string.select_service_title)
							);

							listViewHolder[0].setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
									final ServiceEntry serviceEntry = (ServiceEntry) adapterView.getItemAtPosition(i);
									serviceField.setText(serviceEntry.className);
									dialog.dismiss();
								}
							});

							dialog.show();


							// Preselection runs after show and compares the full field text with
							// each className by index in the sorted list; an empty field leaves
							// the list at its top.
							String currentClassName = serviceField.getText().toString();

							if (!"".equals(currentClassName)) {
								int appCount = items.size();
								for (int j = 0; j < appCount; j++) {
									ServiceEntry info = items.get(j);
									if (currentClassName.equals(info.className)) {
										listViewHolder[0].setSelection(j);
										break;
									}
								}
							}
						} catch (Throwable t) {
							// Any error while building or showing the dialog is only logged, so
							// the click ends without a dialog.
							if (LOG.isLoggable(Level.SEVERE)) {
								LOG.log(Level.SEVERE, "Could not load the installed services", t);
							}
						}
					}
				}.start();
			}
		});
	}

	/**
	 * The items list is a cache owned by the caller. It is filled only while empty, so the slow
	 * query runs on the first click and later clicks show the same entries. With a non-null
	 * intent, only services that resolve that intent are listed; with null, every service of every
	 * installed package is listed.
	 */
	public static void setupIntentServicePicker(
			final Activity activity,
			final ArrayList<ServiceEntry> items,
			final Intent intent,
			final EditText serviceField,
			final Button selectServiceButton
	) {
		selectServiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final PackageManager packageManager = activity.getPackageManager();

				final ProgressDialog progressDialog;
				// The progress dialog appears only when loading is needed, and it is dismissed
				// first thing in onFinished.
				if (items.isEmpty()) {
					progressDialog = ProgressDialog.show(
							activity,
							activity.getString(R.string.progress_loading_services_title),
							activity.getString(R.string.progress_loading_services_message));
				} else {
					progressDialog = null;
				}

				new BackgroundTask2() {
					@Override
					public Object doInBackground() throws Exception {
						if (intent != null) {
							List<ResolveInfo> installedServices = packageManager.queryIntentServices(intent, 0);
							if (items.isEmpty()) {
								float scale = activity.getResources().getDisplayMetrics().density;
								for (ResolveInfo service : installedServices) {
									ServiceInfo si = service.serviceInfo;
									if (si != null) {
										// Each resolved service gets its own icon from
										// ResolveInfo, scaled to 48dp like the package icon in the
										// other branch.
										Drawable defaultActivityIcon = service.loadIcon(packageManager);
										defaultActivityIcon.setBounds(0, 0, (int) (48 * scale), (int) (48 * scale));
										String label = Preconditions.firstNonNull(service.loadLabel(packageManager), "").toString();
										// The class name stored here is a short component string
										// built from package and class, so the field receives that
										// form and the preselection below compares against it.
										items.add(new ServiceEntry(defaultActivityIcon, ComponentLabels.toShortComponentString(new ComponentName(si.packageName, si.name)), label));
									}
								}
							}
						} else {
							List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_SERVICES);

							// getInstalledPackages is checked for null before iterating, and
							// packages without services are skipped so no icon is loaded for them.
							if (items.isEmpty() && packages != null) {
								float scale = activity.getResources().getDisplayMetrics().density;

								for (PackageInfo p : packages) {
									ServiceInfo[] services = p.services;
									if (services != null && services.length > 0) {
										Drawable defaultServiceIcon = packageManager.getApplicationIcon(p.packageName);
										defaultServiceIcon.setBounds(0, 0, (int) (48 * scale), (int) (48 * scale));

										for (ServiceInfo service : services) {
											// Unlike setupServicePicker, this branch applies no
											// enabled or exported filter.
											String label = Preconditions.firstNonNull(service.loadLabel(packageManager), "").toString();
											items.add(new ServiceEntry(defaultServiceIcon, Preconditions.firstNonNull(service.name, ""), label));
										}
									}
								}
							}
						}

						return null;
					}

					@Override
					protected void onFinished() {
						try {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							// Sorting the shared list in place also means later clicks start from
							// an already sorted cache.
							Collections.sort(items);
							final float scale = activity.getResources().getDisplayMetrics().density;
							final ArrayAdapterWithFilter<ServiceEntry> serviceNameAdapter = new ArrayAdapterWithFilter<ServiceEntry>(
									activity,
									R.layout.launch_app_dialog_item,
									android.R.id.text1,
									items
							) {
								@Override
								public View getView(int position, View convertView, ViewGroup parent) {
									View row = super.getView(position, convertView, parent);
									if (row != null) {
										TextView textView = (TextView) row.findViewById(android.R.id.text1);
										final ServiceEntry serviceEntry = getItem(position);
										textView.setText(serviceEntry.label + "\n" + serviceEntry.className);
										if (serviceEntry.icon != null) {
											textView.setCompoundDrawables(serviceEntry.icon, null, null, null);
										}
										textView.setCompoundDrawablePadding((int) (5 * scale + 0.5f));
									}
									return row;
								}

								@Override
								protected String toSearchString(ServiceEntry object) {
									return object != null ? (object.label + " " + object.className).toLowerCase() : "";
								}
							};

							final ListView[] listViewHolder = new ListView[1];

							final AlertDialog dialog = FilteredListDialogs.createFilteredListDialog(
									activity,
									serviceNameAdapter,
									listViewHolder,
									activity.getString(R.string.select_service_title)
							);

							// Picking a row writes its className into serviceField and closes the
							// dialog; nothing else is changed.
							listViewHolder[0].setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
									final ServiceEntry serviceEntry = (ServiceEntry) adapterView.getItemAtPosition(i);
									serviceField.setText(serviceEntry.className);
									dialog.dismiss();
								}
							});

							dialog.show();


							String currentClassName = serviceField.getText().toString();

							if (!"".equals(currentClassName)) {
								int componentNameCount = items.size();
								for (int j = 0; j < componentNameCount; j++) {
									ServiceEntry serviceEntry = items.get(j);
									if (currentClassName.equals(serviceEntry.className)) {
										listViewHolder[0].setSelection(j);
										break;
									}
								}
							}
						} catch (Throwable t) {
							if (LOG.isLoggable(Level.SEVERE)) {
								LOG.log(Level.SEVERE, "Could not load the installed services", t);
							}
						}
					}
				}.start();
			}
		});
	}

	/**
	 * Holds one row of the service dialog. Ordering uses only the label, compared
	 * case-insensitively, while equals and hashCode use label and className. As a result, two
	 * services with the same label compare as 0 yet stay unequal.
	 */
	public static class ServiceEntry implements Comparable<ServiceEntry> {

		public Drawable icon;
		public String className;
		public String label;

		public ServiceEntry(Drawable icon, String className, String label) {
			this.icon = icon;
			this.className = className;
			// A null label becomes empty, so compareTo, equals and hashCode need no null checks on
			// it; className is stored as given.
			if (label == null) {
				this.label = "";
			} else {
				this.label = label;
			}
		}

		@Override
		public int compareTo(ServiceEntry another) {
			return compareByLabel(another);
		}

		public int compareByLabel(ServiceEntry another) {
			return label.compareToIgnoreCase(another.label);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ServiceEntry that = (ServiceEntry) o;

			return label.equals(that.label) && className.equals(that.className);
		}

		@Override
		public int hashCode() {
			// Combines className and label with the usual 31 multiplier, matching the two fields
			// that equals checks.
			int result = className.hashCode();
			result = 31 * result + label.hashCode();
			return result;
		}

		@Override
		public String toString() {
			// toString yields the label alone; the dialog rows set their own two-line text
			// instead.
			return label;
		}
	}

}
