/*
 * Bundles the Permission values something needs with five flags for special access: modifying
 * system settings, drawing over other apps, notification policy access, usage stats access and
 * device admin access. The shorter constructors chain to the full one and leave the omitted flags
 * false. The class has only getters and no setters.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import java.util.Arrays;

public class RequiredPermissions {
    private Permission[] permissions;
    private boolean modifySystemSettings;
    private boolean drawOverOtherApps;
    private boolean notificationPolicyAccess;
    private boolean usageStatsAccess;
    private boolean deviceAdminAccess;

    public RequiredPermissions(Permission ... permissions) {
        // With no permissions given, varargs passes an empty array rather than null.
        this(false, false, false, false, permissions);
    }

    public RequiredPermissions(boolean modifySystemSettings, boolean drawOverOtherApps, Permission ... permissions) {
        // Only the first two flags are set here; notification policy, usage stats and device admin
        // stay false.
        this(modifySystemSettings, drawOverOtherApps, false, false, permissions);
    }

    public RequiredPermissions(boolean modifySystemSettings, boolean drawOverOtherApps, boolean notificationPolicyAccess, boolean usageStatsAccess, Permission ... permissions) {
        this(modifySystemSettings, drawOverOtherApps, notificationPolicyAccess, usageStatsAccess, false, permissions);
    }

    public RequiredPermissions(boolean modifySystemSettings, boolean drawOverOtherApps, boolean notificationPolicyAccess, boolean usageStatsAccess, boolean deviceAdminAccess, Permission ... permissions) {
        this.modifySystemSettings = modifySystemSettings;
        this.drawOverOtherApps = drawOverOtherApps;
        this.notificationPolicyAccess = notificationPolicyAccess;
        this.usageStatsAccess = usageStatsAccess;
        this.deviceAdminAccess = deviceAdminAccess;
        // The varargs array is stored and later returned by getPermissions as it is, without
        // copying.
        this.permissions = permissions;
    }

    public Permission[] getPermissions() {
        return permissions;
    }

    public boolean isModifySystemSettings() {
        return modifySystemSettings;
    }

    public boolean isDrawOverOtherApps() {
        return drawOverOtherApps;
    }

    public boolean isNotificationPolicyAccess() {
        return notificationPolicyAccess;
    }

    public boolean isUsageStatsAccess() {
        return usageStatsAccess;
    }

    public boolean isDeviceAdminAccess() {
        return deviceAdminAccess;
    }

    @Override
    public String toString() {
        return "RequiredPermissions{" +
                "permissions=" + Arrays.toString(permissions) +
                ", modifySystemSettings=" + modifySystemSettings +
                ", drawOverOtherApps=" + drawOverOtherApps +
                ", notificationPolicyAccess=" + notificationPolicyAccess +
                ", usageStatsAccess=" + usageStatsAccess +
                '}';
    }
}
