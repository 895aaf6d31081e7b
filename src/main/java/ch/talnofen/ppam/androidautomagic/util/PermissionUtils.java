/*
 * Checks whether the app holds the runtime permissions and special accesses that a
 * RequiredPermissions describes, and turns the missing ones into user-facing text, dialogs and
 * clickable warning rows. The special accesses are modifying system settings, drawing over other
 * apps, notification policy access, usage stats access, and a device-admin flag checked as the
 * runtime permission SET_VOLUME_KEY_LONG_PRESS_LISTENER. The check, the text builder and the
 * warning rows all go through them in that order. Below API 23, runtime permissions and the
 * settings, overlay and notification-policy accesses count as granted, and usage stats access
 * counts as granted below API 22. Texts are comma-separated labels, wrapped either in bold tags
 * for HTML rendering or in single quotes. mergePermissionRequirements forms the union of the
 * requirements of several layout providers.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.HelpActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.LayoutProvider;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PermissionUtils {

    private static final Logger logger = Logger.getLogger(PermissionUtils.class.getName());

    private PermissionUtils() {
    }

    /**
     * Returns false at the first missing item, checking runtime permissions first and then the
     * special accesses. It returns true only when everything is present, which includes a
     * requirement that lists nothing.
     */
    public static boolean hasRequiredPermissions(Context context, RequiredPermissions requiredPermissions) {
        for (Permission permission : requiredPermissions.getPermissions()) {
            if (!PermissionUtils.hasPermission(context, permission)) {
                return false;
            }
        }
        // Each special access goes through its has... helper, so on releases older than that
        // access the check passes.
        if (requiredPermissions.isModifySystemSettings() && !hasWriteSettingsPermission(context)) {
            return false;
        }
        if (requiredPermissions.isDrawOverOtherApps() && !hasOverlayPermission(context)) {
            return false;
        }
        if (requiredPermissions.isNotificationPolicyAccess() && !hasNotificationPolicyPermission(context)) {
            return false;
        }
        if (requiredPermissions.isUsageStatsAccess() && !hasUsageStatsPermission(context)) {
            return false;
        }
        if (requiredPermissions.isDeviceAdminAccess() && !hasPermission(context, Permission.SET_VOLUME_KEY_LONG_PRESS_LISTENER)) {
            return false;
        }
        return true;
    }

    /**
     * Builds the list of what is still missing. It starts with the runtime permission labels from
     * getPermissionsDescription and then adds each absent special access. For example, a missing
     * group labelled A plus missing overlay access gives "<b>A</b>, <b>" + overlay label + "</b>"
     * when styled, and "'A', '" + overlay label + "'" otherwise. When nothing is missing, the
     * result is an empty string.
     */
    public static String getMissingPermissionsText(Context context, boolean styled, RequiredPermissions requiredPermissions) {
        StringBuilder missingPermissions = new StringBuilder();

        missingPermissions.append(
                getPermissionsDescription(context, styled, requiredPermissions.getPermissions()));
        if (requiredPermissions.isModifySystemSettings() && !hasWriteSettingsPermission(context)) {
            // A separator is added only when text already precedes it, so the list never starts
            // with ", "; each block below follows the same rule.
            if (missingPermissions.length() > 0) {
                missingPermissions.append(", ");
            }
            if (styled) {
                missingPermissions.append("<b>");
                missingPermissions.append(context.getString(R.string.permission_modify_system_settings));
                missingPermissions.append("</b>");
            } else {
                missingPermissions.append("'");
                missingPermissions.append(context.getString(R.string.permission_modify_system_settings));
                missingPermissions.append("'");
            }
        }
        if (requiredPermissions.isDrawOverOtherApps() && !hasOverlayPermission(context)) {
            if (missingPermissions.length() > 0) {
                missingPermissions.append(", ");
            }
            if (styled) {
                missingPermissions.append("<b>");
                missingPermissions.append(context.getString(R.string.permission_draw_over_other_apps));
                missingPermissions.append("</b>");
            } else {
                missingPermissions.append("'");
                missingPermissions.append(context.getString(R.string.permission_draw_over_other_apps));
                missingPermissions.append("'");
            }
        }
        if (requiredPermissions.isNotificationPolicyAccess() && !hasNotificationPolicyPermission(context)) {
            if (missingPermissions.length() > 0) {
                missingPermissions.append(", ");
            }
            if (styled) {
                missingPermissions.append("<b>");
                missingPermissions.append(context.getString(R.string.permission_notification_policy_access));
                missingPermissions.append("</b>");
            } else {
                missingPermissions.append("'");
                missingPermissions.append(context.getString(R.string.permission_notification_policy_access));
                missingPermissions.append("'");
            }
        }
        if (requiredPermissions.isUsageStatsAccess() && !hasUsageStatsPermission(context)) {
            if (missingPermissions.length() > 0) {
                missingPermissions.append(", ");
            }
            if (styled) {
                missingPermissions.append("<b>");
                missingPermissions.append(context.getString(R.string.permission_usage_stats_access));
                missingPermissions.append("</b>");
            } else {
                missingPermissions.append("'");
                missingPermissions.append(context.getString(R.string.permission_usage_stats_access));
                missingPermissions.append("'");
            }
        }
        // Device admin access is tested as an ordinary runtime permission through hasPermission,
        // the same way hasRequiredPermissions tests it.
        if (requiredPermissions.isDeviceAdminAccess() && !hasPermission(context, Permission.SET_VOLUME_KEY_LONG_PRESS_LISTENER)) {
            if (missingPermissions.length() > 0) {
                missingPermissions.append(", ");
            }
            if (styled) {
                missingPermissions.append("<b>");
                missingPermissions.append(context.getString(R.string.permission_set_volume_key_long_press_listener));
                missingPermissions.append("</b>");
            } else {
                missingPermissions.append("'");
                missingPermissions.append(context.getString(R.string.permission_set_volume_key_long_press_listener));
                missingPermissions.append("'");
            }
        }

        return missingPermissions.toString();
    }

    /**
     * From Android R on, as StorageAccessHelper judges it, the answer is whether internal storage
     * has been configured. From API 23 until then, it is the runtime WRITE_EXTERNAL_STORAGE grant.
     * Earlier releases grant permissions at install time, so the result there is true.
     */
    public static boolean hasStoragePermission(Context context) {
        if (StorageAccessHelper.isAndroidROrLater(context)) {
            return StorageAccessHelper.isInternalStorageConfigured(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PermissionUtils.isPermissionGranted(context, Permission.WRITE_EXTERNAL_STORAGE);
        } else {
            return true;
        }
    }

    /**
     * Before API 23 permissions are granted at install time, so only later releases need the
     * runtime check.
     */
    public static boolean hasPermission(Context context, Permission permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PermissionUtils.isPermissionGranted(context, permission);
        } else {
            return true;
        }
    }

    /**
     * Context.checkSelfPermission exists from API 23, and both callers reach this only behind that
     * version check.
     */
    private static boolean isPermissionGranted(Context context, Permission permission) {
        return context.checkSelfPermission(permission.getAndroidPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true for an empty argument list; otherwise it returns false at the first ungranted
     * permission.
     */
    public static boolean hasPermissions(Context context, Permission... permissions) {
        for (Permission permission : permissions) {
            if (!PermissionUtils.hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Describes only the permissions not yet held, and merges those that share a permission group
     * into that group's label. One set collects group names and the other collects permissions
     * shown by their own label. Group labels come first, then single labels, and within each part
     * the order follows HashSet iteration, not argument order. For example, before API 28 two
     * missing permissions in the same valid group yield one label. Permissions the package manager
     * does not know are logged at SEVERE and left out.
     */
    public static String getPermissionsDescription(Context context, boolean styled, Permission... permissions) {
        PackageManager packageManager = context.getPackageManager();
        HashSet<String> permissionGroups = new HashSet<>();
        HashSet<String> permissionsWithoutGroup = new HashSet<>();
        for (Permission permission : permissions) {
            if (!hasPermission(context, permission)) {
                try {
                    PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission.getAndroidPermission(), 0);
                    try {
                        // From API 28 on, and for any permission in the undefined group, each
                        // permission is listed by its own label rather than by a group.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ||
                                "android.permission-group.UNDEFINED".equals(permissionInfo.group)) {
                            permissionsWithoutGroup.add(permission.getAndroidPermission());
                        } else {
                            // This lookup only shows that the group exists; if it throws, the
                            // catch below lists the permission by itself instead.
                            packageManager.getPermissionGroupInfo(permissionInfo.group, 0);
                            permissionGroups.add(permissionInfo.group);
                        }
                    } catch (Exception e) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Could not get information about permission group "
                                    + permissionInfo.group, e);
                        }
                        permissionsWithoutGroup.add(permission.getAndroidPermission());
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not get information about permission "
                                + permission.getAndroidPermission(), e);
                    }
                }
            }
        }

        StringBuilder permissionsDescription = new StringBuilder();
        // A group that cannot be resolved here is logged and left out, and because the separator
        // check looks at the builder's length, the remaining labels are still joined correctly.
        for (String permissionGroup : permissionGroups) {
            try {
                PermissionGroupInfo permissionGroupInfo =
                        packageManager.getPermissionGroupInfo(permissionGroup, 0);

                if (permissionsDescription.length() > 0) {
                    permissionsDescription.append(", ");
                }
                if (styled) {
                    permissionsDescription.append("<b>");
                    permissionsDescription.append(permissionGroupInfo.loadLabel(packageManager));
                    permissionsDescription.append("</b>");
                } else {
                    permissionsDescription.append("'");
                    permissionsDescription.append(permissionGroupInfo.loadLabel(packageManager));
                    permissionsDescription.append("'");
                }
            } catch (PackageManager.NameNotFoundException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not get information about permission group "
                            + permissionGroup, e);
                }
            }
        }
        for (String permissionWithoutGroup : permissionsWithoutGroup) {
            try {
                PermissionInfo permissionInfo = packageManager.getPermissionInfo(permissionWithoutGroup, 0);

                if (permissionsDescription.length() > 0) {
                    permissionsDescription.append(", ");
                }
                // A null label becomes "unknown" before the conversion to String.
                String permissionName = Preconditions.firstNonNull(permissionInfo.loadLabel(packageManager), "unknown").toString();
                if (styled) {
                    permissionsDescription.append("<b>");
                    permissionsDescription.append(permissionName);
                    permissionsDescription.append("</b>");
                } else {
                    permissionsDescription.append("'");
                    permissionsDescription.append(permissionName);
                    permissionsDescription.append("'");
                }
            } catch (PackageManager.NameNotFoundException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not get information about permission "
                            + permissionWithoutGroup, e);
                }
            }
        }
        return permissionsDescription.toString();
    }

    /**
     * Returns the Android names of the permissions still ungranted, in argument order, in the form
     * requestPermissions takes. Below API 23, or when everything is granted, the array is empty.
     */
    public static String[] getUngrantedPermissions(Context context, Permission... permissions) {
        ArrayList<String> ungrantedPermissions = new ArrayList<>();
        for (Permission permission : permissions) {
            if (!PermissionUtils.hasPermission(context, permission)) {
                ungrantedPermissions.add(permission.getAndroidPermission());
            }
        }
        return ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]);
    }

    public static boolean hasWriteSettingsPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return canWriteSystemSettings(context);
        } else {
            return true;
        }
    }

    /**
     * hasWriteSettingsPermission calls this only on API 23 and later, where
     * Settings.System.canWrite exists.
     */
    public static boolean canWriteSystemSettings(Context context) {
        return Settings.System.canWrite(context);
    }

    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return canDrawOverlays(context);
        } else {
            return true;
        }
    }

    /**
     * hasOverlayPermission calls this only on API 23 and later, where Settings.canDrawOverlays
     * exists.
     */
    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static boolean hasNotificationPolicyPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return isNotificationPolicyAccessGranted2(context);
        } else {
            return true;
        }
    }

    /**
     * hasNotificationPolicyPermission calls this only on API 23 and later, where
     * isNotificationPolicyAccessGranted exists.
     */
    public static boolean isNotificationPolicyAccessGranted2(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.isNotificationPolicyAccessGranted();
    }

    public static boolean hasUsageStatsPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return isUsageStatsAccessGranted(context);
        } else {
            return true;
        }
    }

    /**
     * Queries the usage-stats app-op for this app's uid and package. Only MODE_ALLOWED counts, so
     * MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give false.
     */
    public static boolean isUsageStatsAccessGranted(Context context) {
        AppOpsManager appOps = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow("android:get_usage_stats",
                android.os.Process.myUid(), context.getPackageName());
        boolean granted = mode == AppOpsManager.MODE_ALLOWED;

        return granted;
    }

    /**
     * When something is missing, shows a validation dialog that names it in bold and returns
     * false; when everything is held, it returns true and shows nothing.
     */
    public static boolean checkPermissions(final Activity activity, RequiredPermissions requiredPermissions) {
        if (!PermissionUtils.hasRequiredPermissions(activity, requiredPermissions)) {
            DialogUtils.showValidationDialog(activity,
                    HtmlCompat.fromHtml(
                            activity.getString(R.string.permission_missing_no_click_text,
                                    PermissionUtils.getMissingPermissionsText(activity, true, requiredPermissions))
                    ));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rebuilds the warning container from scratch, with one clickable row per missing kind of
     * access. The container is hidden when nothing is missing. getRequiredPermissions is called with the
     * real editor container, so it can read choices not yet saved in the editor.
     */
    public static void showPermissionWarnings(final Activity activity, final LinearLayout editorContainer,
                                              final LinearLayout permissionWarningContainer, LayoutProvider layoutProvider) {
        final RequiredPermissions permissions = layoutProvider.getRequiredPermissions(editorContainer);
        // Clearing first keeps repeated calls, such as the one from handlePermissionResults, from
        // stacking duplicate rows.
        permissionWarningContainer.removeAllViews();
        boolean missingPermissions = false;
        // The row text lists only the runtime permissions still ungranted, because
        // getPermissionsDescription skips granted ones.
        if (!PermissionUtils.hasPermissions(activity, permissions.getPermissions())) {
            missingPermissions = true;

            // Inflating with a root attaches the new row and returns the root, so the row is then
            // fetched as the container's last child.
            activity.getLayoutInflater().inflate(R.layout.permission_text_view, permissionWarningContainer);
            ((TextView) permissionWarningContainer.getChildAt(permissionWarningContainer.getChildCount() - 1))
                    .setText(HtmlCompat.fromHtml(
                            activity.getString(R.string.permission_missing_text,
                                    getPermissionsDescription(activity, true, permissions.getPermissions())
                            )));
            permissionWarningContainer.getChildAt(permissionWarningContainer.getChildCount() - 1)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The permissions are looked up at click time, so only those still
                            // ungranted are requested. The request code 10001 is the same one the
                            // settings screens below are started with.
                            String[] permissionsToRequest = getUngrantedPermissions(activity, permissions.getPermissions());
                            activity.requestPermissions(permissionsToRequest, 10001);
                        }
                    });
        }
        // Each special access gets its own row, and clicking it opens the matching system settings
        // screen. The write-settings and overlay screens are pointed at this package through a
        // package URI.
        if (permissions.isModifySystemSettings() && !hasWriteSettingsPermission(activity)) {
            missingPermissions = true;

            activity.getLayoutInflater().inflate(R.layout.permission_text_view, permissionWarningContainer);
            ((TextView) permissionWarningContainer.getChildAt(permissionWarningContainer.getChildCount() - 1))
                    .setText(activity.getText(R.string.permission_modify_system_settings_missing_text));
            permissionWarningContainer.getChildAt(permissionWarningContainer.getChildCount() - 1)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent modifySystemSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            modifySystemSettingsIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));

                            ActivityLauncher.startActivityForResultSafely(activity, modifySystemSettingsIntent, 10001);
                        }
                    });
        }
        if (permissions.isDrawOverOtherApps() && !hasOverlayPermission(activity)) {
            missingPermissions = true;

            activity.getLayoutInflater().inflate(R.layout.permission_text_view, permissionWarningContainer);
            ((TextView) permissionWarningContainer.getChildAt(permissionWarningContainer.getChildCount() - 1))
                    .setText(activity.getText(R.string.permission_draw_over_other_apps_missing_text));
            permissionWarningContainer.getChildAt(permissionWarningContainer.getChildCount() - 1)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent drawOverlaysIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            drawOverlaysIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));

                            ActivityLauncher.startActivityForResultSafely(activity, drawOverlaysIntent, 10001);
                        }
                    });
        }
        if (permissions.isNotificationPolicyAccess() && !hasNotificationPolicyPermission(activity)) {
            missingPermissions = true;

            activity.getLayoutInflater().inflate(R.layout.permission_text_view, permissionWarningContainer);
            ((TextView) permissionWarningContainer.getChildAt(permissionWarningContainer.getChildCount() - 1))
                    .setText(activity.getText(R.string.permission_notification_policy_access_missing_text));
            permissionWarningContainer.getChildAt(permissionWarningContainer.getChildCount() - 1)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent notificationPolicyAccessIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);

                            ActivityLauncher.startActivityForResultSafely(activity, notificationPolicyAccessIntent, 10001);
                        }
                    });
        }
        if (permissions.isUsageStatsAccess() && !hasUsageStatsPermission(activity)) {
            missingPermissions = true;

            activity.getLayoutInflater().inflate(R.layout.permission_text_view, permissionWarningContainer);
            ((TextView) permissionWarningContainer.getChildAt(permissionWarningContainer.getChildCount() - 1))
                    .setText(activity.getText(R.string.permission_usage_stats_access_missing_text));
            permissionWarningContainer.getChildAt(permissionWarningContainer.getChildCount() - 1)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent usageStatsAccessIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            // Unlike the other settings rows, this intent starts the screen in a
                            // new task.
                            usageStatsAccessIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            ActivityLauncher.startActivityForResultSafely(activity, usageStatsAccessIntent, 10001);
                        }
                    });
        }
        // Device admin access has no settings screen here, so its row opens HelpActivity on the
        // help page for the volume long-press trigger, with the page address in the url extra.
        if (permissions.isDeviceAdminAccess() && !hasPermission(activity, Permission.SET_VOLUME_KEY_LONG_PRESS_LISTENER)) {
            missingPermissions = true;

            activity.getLayoutInflater().inflate(R.layout.permission_text_view, permissionWarningContainer);
            ((TextView) permissionWarningContainer.getChildAt(permissionWarningContainer.getChildCount() - 1))
                    .setText(activity.getText(R.string.permission_set_volume_key_long_press_listener_missing_text));
            permissionWarningContainer.getChildAt(permissionWarningContainer.getChildCount() - 1)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent helpIntent = new Intent(activity, HelpActivity.class);
                            String url = HelpActivity.getHelpUrl(activity, "trigger_volume_long_press_event");
                            helpIntent.putExtra("url", url);
                            helpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ActivityLauncher.startActivitySafely(activity, helpIntent);
                        }
                    });
        }

        // GONE rather than INVISIBLE, so an empty container takes no space in the layout.
        permissionWarningContainer.setVisibility(missingPermissions ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the warning rows so they match the new grant state. If any result is
     * PERMISSION_DENIED, it then shows a dialog naming what is still missing and offering the
     * app's system settings page. An empty grantResults array leaves allPermissionsGranted true,
     * so no dialog appears.
     */
    public static void handlePermissionResults(final Activity context, final LinearLayout editorContainer,
                                               final LinearLayout permissionWarningContainer, final LayoutProvider layoutProvider, int[] grantResults) {
        showPermissionWarnings(context, editorContainer, permissionWarningContainer, layoutProvider);

        boolean allPermissionsGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                allPermissionsGranted = false;
                break;
            }
        }

        if (!allPermissionsGranted) {
            // getRequiredPermissions(null) is used here only to read the requirements without consulting the
            // editor.
            String permissionsDescription = PermissionUtils.getPermissionsDescription(context, true,
                    layoutProvider.getRequiredPermissions(null).getPermissions());

            // The description lists only runtime permissions still ungranted, so the dialog
            // mentions no special accesses.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.info)
                    .setMessage(HtmlCompat.fromHtml(
                            context.getString(R.string.permission_denied_info, permissionsDescription)))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // The OK button does nothing except dismiss the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNeutralButton(R.string.open_app_settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this package's page in the system app settings, in a new task.
                            Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + context.getPackageName()));
                            appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            appSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(appSettingsIntent);
                        }
                    })
                    .show();
        }
    }

    /**
     * Forms the union of all providers' requirements, reading each with a null editor container as
     * handlePermissionResults does. An EnumSet collects the permissions, dropping duplicates and
     * returning them in enum declaration order, and each special access is true if any provider
     * needs it. An empty collection gives all flags false and an empty permission array.
     */
    public static RequiredPermissions mergePermissionRequirements(Collection<? extends LayoutProvider> layoutProviders) {
        Set<Permission> permissionSet = EnumSet.noneOf(Permission.class);
        boolean drawOverlay = false;
        boolean modifySystemSettings = false;
        boolean notificationPolicyAccess = false;
        boolean usageStatsAccess = false;
        boolean deviceAccess = false;

        for (LayoutProvider layoutProvider : layoutProviders) {
            RequiredPermissions permissions = layoutProvider.getRequiredPermissions(null);

            for (Permission permission : permissions.getPermissions()) {
                permissionSet.add(permission);
            }
            if (permissions.isDrawOverOtherApps()) {
                drawOverlay = true;
            }
            if (permissions.isModifySystemSettings()) {
                modifySystemSettings = true;
            }
            if (permissions.isNotificationPolicyAccess()) {
                notificationPolicyAccess = true;
            }
            if (permissions.isUsageStatsAccess()) {
                usageStatsAccess = true;
            }
            if (permissions.isDeviceAdminAccess()) {
                deviceAccess = true;
            }
        }

        // The constructor takes modify-settings before draw-overlay, the reverse of the local
        // declarations, so this argument order must stay as it is.
        return new RequiredPermissions(
                modifySystemSettings,
                drawOverlay,
                notificationPolicyAccess,
                usageStatsAccess,
                deviceAccess,
                permissionSet.toArray(new Permission[permissionSet.size()])
        );
    }
}
