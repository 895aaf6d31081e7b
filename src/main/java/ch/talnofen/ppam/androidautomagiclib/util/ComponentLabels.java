package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers that turn package and component names into the labels a user sees; every lookup
 * returns null instead of throwing when the name is null or unknown.
 */
public final class ComponentLabels {

  private static final Logger logger = Logger.getLogger(ComponentLabels.class.getName());

  private ComponentLabels() {
    // Helper class
  }

  /**
   * Returns the label of the application with the given package name.
   *
   * @param context the context of the application
   * @param packageName the package name of the application
   * @return the label or <code>null</code> if not found
   */
  public static String getApplicationLabel(Context context, String packageName) {
    if (packageName == null) {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "Application label not found for package 'null'");
      }
      return null;
    }

    PackageManager packageManager = context.getPackageManager();

    try {
      // Flags 0 ask for no extra metadata; only the label is needed.
      ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
      final CharSequence label = packageManager.getApplicationLabel(appInfo);
      // Callers get a plain String, so a styled CharSequence label loses its spans here.
      return label != null ? label.toString() : null;
    } catch (final PackageManager.NameNotFoundException e) {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "Application label not found for package '" + packageName + "'", e);
      }
      return null;
    }
  }

  /**
   * Returns the label of the activity with the given component name.
   *
   * @param context the context of the application
   * @param packageName the package name of the application to which the activity belongs
   * @param activityName the name of the activity
   * @return the label or <code>null</code> if not found
   */
  public static String getActivityLabel(Context context, String packageName, String activityName) {
    // ComponentName needs both parts, so a missing one is answered with null before the package
    // manager is asked.
    if (packageName == null || activityName == null) {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "Activity label not found for component '" + packageName + "/" + activityName);
      }
      return null;
    }

    PackageManager packageManager = context.getPackageManager();

    try {
      final ComponentName componentName = new ComponentName(packageName, activityName);
      // loadLabel falls back from the activity label to the application label, so a result is
      // usually present even when the activity declares none.
      final CharSequence label = packageManager.getActivityInfo(componentName, 0).loadLabel(packageManager);
      return label != null ? label.toString() : null;
    } catch (final PackageManager.NameNotFoundException e) {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "Activity label not found for component '" + joinComponentName(packageName, activityName), e);
      }
      return null;
    }
  }

  /**
   * Returns the label of the service with the given component name.
   *
   * @param context the context of the application
   * @param packageName the package name of the application to which the service belongs
   * @param serviceName the name of the service
   * @return the label or <code>null</code> if not found
   */
  public static String getServiceLabel(Context context, String packageName, String serviceName) {
    if (packageName == null || serviceName == null) {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "Service label not found for component '" + packageName + "/" + serviceName);
      }
      return null;
    }

    PackageManager packageManager = context.getPackageManager();

    try {
      final ComponentName componentName = new ComponentName(packageName, serviceName);
      final CharSequence label = packageManager.getServiceInfo(componentName, 0).loadLabel(packageManager);
      return label != null ? label.toString() : null;
    } catch (final PackageManager.NameNotFoundException e) {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "Service label not found for component '" + joinComponentName(packageName, serviceName), e);
      }
      return null;
    }
  }

  /**
   * Shortens a class name that starts with the package, like flattenToShortString does: "com.a"
   * and "com.a.Main" give "com.a/.Main". A wildcard "*" is never shortened.
   */
  public static String joinComponentName(final String packageName, final String activityOrServiceName) {
    // Throws a NullPointerException when either argument is null; callers pass "" instead.
    if (activityOrServiceName.startsWith(packageName) && !"*".equals(activityOrServiceName)) {
      return packageName + "/" + activityOrServiceName.substring(packageName.length());
    } else {
      return packageName + "/" + activityOrServiceName;
    }
  }

  /**
   * Falls back to manual joining if flattening fails, with null parts replaced by "".
   */
  public static String toShortComponentString(ComponentName componentName) {
    try {
      return componentName.flattenToShortString();
    } catch (Exception e) {
      return joinComponentName(Preconditions.firstNonNull(componentName.getPackageName(), ""), Preconditions.firstNonNull(componentName.getClassName(), ""));
    }
  }
}
