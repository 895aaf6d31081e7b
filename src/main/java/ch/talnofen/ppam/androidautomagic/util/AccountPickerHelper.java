/*
 * Builds account and sync-authority pickers from the Android AccountManager and the
 * ContentResolver sync-adapter registry, and writes the user's choice into an EditText through
 * SelectionDialogs. The account pickers list entries as "label:name" strings. The label comes from
 * getAccountTypeLabels, which loads each authenticator's label from that authenticator's own
 * package resources. hasUserVisibleSyncAdapter drops accounts that have no user-visible, syncable
 * adapter. The authority pickers map each authority that has at least one syncable account to its
 * content provider's label, taken from getProviderLabel. startAccountChooser opens the system
 * account chooser, and the result returns to the activity under the given request code.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.os.Build;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AccountPickerHelper {

    /**
     * The class holds only static helpers, so the private constructor keeps it from being
     * instantiated.
     */
    private AccountPickerHelper() {
    }

    private static final Logger logger = Logger.getLogger(AccountPickerHelper.class.getName());

    /**
     * Opens the system account chooser limited to accountTypes, where null allows any type, as
     * showAccountPicker passes. The picked account reaches the activity's onActivityResult under
     * requestCode. API 23 and later use the newer overload. Older releases use the overload with
     * alwaysPromptForAccount, set to true so the chooser is shown even when only one account
     * matches.
     */
    public static void startAccountChooser(Activity activity, String[] accountTypes, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startChooseAccountIntent(activity, accountTypes, requestCode);
        } else {
            startChooseAccountIntentLegacy(activity, accountTypes, requestCode);
        }
    }

    private static void startChooseAccountIntent(Activity activity, String[] accountTypes,
                                                 int requestCode) {
        Intent chooseAccountIntent
                = AccountManager.newChooseAccountIntent(null, null, accountTypes, null, null, null, null);
        activity.startActivityForResult(chooseAccountIntent, requestCode);
    }

    private static void startChooseAccountIntentLegacy(Activity activity, String[] accountTypes,
                                                       int requestCode) {
        Intent chooseAccountIntent
                = AccountManager.newChooseAccountIntent(null, null, accountTypes, true, null, null, null, null);
        activity.startActivityForResult(chooseAccountIntent, requestCode);
    }

    /**
     * Collects the names of every account of type "com.google" in AccountManager order. The list
     * is empty when none exist.
     */
    public static ArrayList<String> getGoogleAccountNames(final Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        ArrayList<String> result = new ArrayList<>();
        for (Account account : accounts) {
            result.add(account.name);
        }
        return result;
    }

    /**
     * The names are read fresh on each call, so accounts added since the last call appear.
     */
    public static void showGoogleAccountPicker(final Activity activity,
                                               final EditText accountEdit) {
        final ArrayList<String> allGoogleAccounts = getGoogleAccountNames(activity);

        SelectionDialogs.showMultiSelectDialog(
                activity,
                accountEdit,
                activity.getString(R.string.pick_account_title),
                allGoogleAccounts, null, false);
    }

    public static void showAccountPicker(final Activity activity,
                                         final EditText targetAccountEdit, final int requestCode) {
        final Account[] allAccounts = AccountManager.get(activity).getAccounts();
        final HashMap<String, String> accountTypeToLabelMapping = AccountPickerHelper.getAccountTypeLabels(activity);

        // The TreeSet sorts entries and drops duplicates. This matters because the wildcard below
        // is added once per account. For example, accounts "alice" and "bob" of a type labelled
        // "Work" yield "Work:*", "Work:alice" and "Work:bob", with "Work:*" only once.
        final TreeSet<String> accountNames = new TreeSet<>();
        for (Account account : allAccounts) {
            if (!hasUserVisibleSyncAdapter(account)) {
                continue;
            }
            String accountTypeLabel = accountTypeToLabelMapping.get(account.type);
            // The label is null for any type whose label getAccountTypeLabels could not load, and
            // such accounts are left out of the list.
            if (accountTypeLabel != null) {
                accountNames.add(accountTypeLabel + ':' + account.name);
                accountNames.add(accountTypeLabel + ':' + '*');
            }
        }

        // On API 26 and later the dialog gets an extra "other account" button. That button opens
        // the system chooser for any account type, and its result goes to the activity under
        // requestCode. Older releases show the separated dialog without that button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SelectionDialogs.showMultiSelectDialogFull(
                    activity,
                    targetAccountEdit,
                    activity.getString(R.string.pick_account_title),
                    new ArrayList<>(accountNames), null, true, false, R.string.other_account,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            AccountPickerHelper.startAccountChooser(activity, null, requestCode);
                        }
                    });
        } else {
            SelectionDialogs.showMultiSelectDialogSeparated(
                    activity,
                    targetAccountEdit,
                    activity.getString(R.string.pick_account_title),
                    new ArrayList<>(accountNames), null, true, false);
        }
    }

    /**
     * Uses the same filtering as showAccountPicker but adds no wildcard entries. Only one entry
     * can be chosen, and the EditText's current text is passed as the preselection.
     */
    public static void showSyncAccountPicker(final Activity activity,
                                             final EditText targetAccountEdit) {
        final Account[] allAccounts = AccountManager.get(activity).getAccounts();
        final HashMap<String, String> accountTypeToLabelMapping = AccountPickerHelper.getAccountTypeLabels(activity);

        final TreeSet<String> accountNames = new TreeSet<>();
        for (Account account : allAccounts) {
            if (!hasUserVisibleSyncAdapter(account)) {
                continue;
            }
            String accountTypeLabel = accountTypeToLabelMapping.get(account.type);
            if (accountTypeLabel != null) {
                accountNames.add(accountTypeLabel + ':' + account.name);
            }
        }

        SelectionDialogs.showSingleSelectDialog(
                activity,
                targetAccountEdit,
                activity.getString(R.string.pick_account_title),
                new ArrayList<>(accountNames),
                targetAccountEdit.getText().toString());
    }

    /**
     * Returns true as soon as one registered adapter is for the account's type, is user visible,
     * and reports the account syncable for its authority. getIsSyncable returns a positive value
     * for syncable, 0 for not syncable and a negative value for unknown, so unknown counts as not
     * syncable.
     */
    private static boolean hasUserVisibleSyncAdapter(Account account) {
        for (SyncAdapterType syncAdapterType : ContentResolver.getSyncAdapterTypes()) {
            if (account.type.equals(syncAdapterType.accountType) &&
                    syncAdapterType.isUserVisible() &&
                    ContentResolver.getIsSyncable(account, syncAdapterType.authority) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a map from authority to provider label for a multi-select dialog. An authority is
     * listed only when its adapter is user visible, at least one account of its type is syncable
     * for it, and its provider resolves to a label.
     */
    public static void showSyncAuthorityPicker(final Activity activity,
                                               final EditText authorityEdit) {
        final Account[] allAccounts = AccountManager.get(activity).getAccounts();

        HashMap<String, String> syncAdapterLabels = new HashMap<>();
        // The "*" key with the localized "all" label lets the user pick every authority at once.
        syncAdapterLabels.put("*", activity.getString(R.string.all));

        for (SyncAdapterType syncAdapterType : ContentResolver.getSyncAdapterTypes()) {
            if (!syncAdapterType.isUserVisible()) {
                continue;
            }
            // The inner loop stops at the first syncable account, because one account is enough to
            // list the authority.
            boolean hasAccount = false;
            for (Account account : allAccounts) {
                if (account.type.equals(syncAdapterType.accountType) &&
                        ContentResolver.getIsSyncable(account, syncAdapterType.authority) > 0) {
                    hasAccount = true;
                    break;
                }
            }
            if (hasAccount) {
                String providerLabel = getProviderLabel(activity, syncAdapterType.authority);
                // Adapters whose provider does not resolve are skipped. Two adapters sharing an
                // authority end up as one map key, and the later one's label wins. Keys are
                // trimmed here but not in showSyncAuthorityPickerWithoutAll.
                if (providerLabel != null) {
                    syncAdapterLabels.put(StringUtils.safeTrim(syncAdapterType.authority), providerLabel);
                }
            }
        }

        SelectionDialogs.showMapMultiSelectDialog(true, activity,
                authorityEdit,
                true, activity.getString(R.string.pick_authority_title),
                syncAdapterLabels, null, false);
    }

    /**
     * Works like showSyncAuthorityPicker but without the "*" entry and without trimming keys. Only
     * one authority can be chosen, and the EditText's current text is passed as the preselection.
     */
    public static void showSyncAuthorityPickerWithoutAll(final Activity activity,
                                                         final EditText authorityEdit) {
        final Account[] allAccounts = AccountManager.get(activity).getAccounts();

        HashMap<String, String> syncAdapterLabels = new HashMap<>();
        for (SyncAdapterType syncAdapterType : ContentResolver.getSyncAdapterTypes()) {
            if (!syncAdapterType.isUserVisible()) {
                continue;
            }
            boolean hasAccount = false;
            for (Account account : allAccounts) {
                if (account.type.equals(syncAdapterType.accountType) &&
                        ContentResolver.getIsSyncable(account, syncAdapterType.authority) > 0) {
                    hasAccount = true;
                    break;
                }
            }
            if (hasAccount) {
                String providerLabel = getProviderLabel(activity, syncAdapterType.authority);
                if (providerLabel != null) {
                    syncAdapterLabels.put(syncAdapterType.authority, providerLabel);
                }
            }
        }

        SelectionDialogs.showMapSingleSelectDialog(activity,
                authorityEdit,
                activity.getString(R.string.pick_authority_title),
                syncAdapterLabels,
                authorityEdit.getText().toString());
    }

    /**
     * Resolves the authority to its ProviderInfo through PackageManager with no flags and loads
     * that provider's label. It returns null when no provider matches or the label is null.
     */
    private static String getProviderLabel(Context context, String authority) {
        PackageManager packageManager = context.getPackageManager();
        ProviderInfo providerInfo = packageManager.resolveContentProvider(authority, 0);
        if (providerInfo == null) {
            return null;
        }
        CharSequence label = providerInfo.loadLabel(packageManager);
        if (label != null) {
            return label.toString();
        }
        return null;
    }

    /**
     * Maps each authenticator's account type to its label text. labelId is a resource id inside
     * the authenticator's own package, so a Context for that package is created to read it. A null
     * label becomes "". Types whose package or resource cannot be found are logged at FINE and
     * left out, so callers must treat a missing key as unlabeled.
     */
    public static HashMap<String, String> getAccountTypeLabels(final Context context) {
        HashMap<String, String> result = new HashMap<>();
        for (AuthenticatorDescription authenticatorDescription : AccountManager.get(context).getAuthenticatorTypes()) {

            try {
                Context authenticatorPackageContext
                        = context.createPackageContext(authenticatorDescription.packageName, 0);
                Resources authenticatorPackageResources = authenticatorPackageContext.getResources();
                CharSequence label = authenticatorPackageResources.getText(authenticatorDescription.labelId);
                result.put(authenticatorDescription.type,
                        Preconditions.firstNonNull(label, "").toString());

            } catch (PackageManager.NameNotFoundException e) {
                if (logger.isLoggable(Level.FINE)) {
                    // The ".(1)" and ".(2)" suffixes tell the two failure causes apart in the log.
                    logger.log(Level.FINE, "Ignoring authenticator type " + authenticatorDescription.type + ".(1)", e);
                }
            } catch (Resources.NotFoundException e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Ignoring authenticator type " + authenticatorDescription.type + ".(2)", e);
                }
            }
        }
        return result;
    }

}
