/*
 * Detects which of four device-profile back ends the ROM offers and sends profile listing, reading
 * and switching to the first one found. The fixed order is: the platform
 * android.app.ProfileManager through reflection, cyanogenmod.app.ProfileManager through
 * reflection, the same manager through the compiled CyanogenMod SDK, and the LineageOS SDK. Each
 * probe caches its answer in a pair of static flags, so a back end is tested once per process and
 * a failed probe is never retried. getProfileNames, getActiveProfileName and setActiveProfile
 * repeat the same if/else chain, so all three always use the same back end.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;

import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;
import cyanogenmod.app.Profile;
import cyanogenmod.app.ProfileManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ProfileSupportUtil
{
    private static final Logger LOGGER = Logger.getLogger(ProfileSupportUtil.class.getName());

    /**
     * Each *Checked flag records that its probe has run; the matching *Supported flag holds the
     * cached answer and is only read once Checked is true. The flags are plain statics with no
     * synchronization, so two threads may both run a probe before either sets the flags.
     */
    private static boolean androidProfilesChecked;
    private static boolean androidProfilesSupported;
    private static boolean reflectiveCyanogenChecked;
    private static boolean reflectiveCyanogenSupported;
    private static boolean cyanogenChecked;
    private static boolean cyanogenSupported;
    private static boolean lineageChecked;
    private static boolean lineageSupported;

    private ProfileSupportUtil()
    {
    }

    public static boolean isSupported(Context context)
    {
        try
        {
            // The || short-circuits, so later back ends are probed only when every earlier one
            // returned false. The outer catch turns anything that still escapes into false.
            return isAndroidProfileSupported(context) || isReflectiveCyanogenSupported(context) || isCyanogenProfileSupported(context) || isLineageProfileSupported(context);
        }
        catch (Throwable e)
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "Problem checking cyanogenmod support", e);
            }
            return false;
        }
    }

    public static boolean isAndroidProfileSupported(Context context)
    {
        if (androidProfilesChecked)
        {
            return androidProfilesSupported;
        }

        try
        {
            // "profile" is the service name the platform manager is looked up by. If the service
            // is absent, invoking an instance method on a null receiver throws, and the catch
            // below records the back end as unsupported.
            Object profileManager = context.getSystemService("profile");
            Class<?> clazz = Class.forName("android.app.ProfileManager");

            // The probe needs getProfileNames() to run and setActiveProfile(String) to exist;
            // their results are discarded, and only the absence of an exception counts.
            Method getProfileNames = ReflectionUtils.findPublicMethod(clazz, "getProfileNames");
            String[] profileNames = (String[]) getProfileNames.invoke(profileManager);

            Method setActiveProfile = ReflectionUtils.findPublicMethod(clazz, "setActiveProfile", String.class);

            androidProfilesSupported = true;
            androidProfilesChecked = true;
            return true;
        }
        catch (Throwable e)
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "CyanogenMod profiles are not supported on this ROM", e);
            }

            androidProfilesSupported = false;
            androidProfilesChecked = true;
            return false;
        }
    }

    @SuppressWarnings("JavaReflectionInvocation")
    public static boolean isReflectiveCyanogenSupported(Context context)
    {
        if (reflectiveCyanogenChecked)
        {
            return reflectiveCyanogenSupported;
        }

        try
        {
            // The class is looked up by name rather than by compiled reference, so a missing class
            // becomes an exception caught here.
            Class<?> profileManagerClass = Class.forName("cyanogenmod.app.ProfileManager");

            Method getInstance = ReflectionUtils.findPublicMethod(profileManagerClass, "getInstance", Context.class);
            Object profileManager = getInstance.invoke(null, context);
            // A null manager from getInstance counts as unsupported and is cached the same way as
            // a failure.
            if (profileManager == null)
            {
                reflectiveCyanogenSupported = false;
                reflectiveCyanogenChecked = true;
                return false;
            }

            // Checks that getProfiles() and setActiveProfile(UUID) exist, the two methods the
            // switching path relies on.
            ReflectionUtils.findPublicMethod(profileManagerClass, "getProfiles");

            ReflectionUtils.findPublicMethod(profileManagerClass, "setActiveProfile", UUID.class);

            // Runs the full name listing once, so a manager whose getProfiles or per-profile
            // getName fails at call time is rejected here rather than later in getProfileNames.
            getReflectiveCyanogenProfileNames(context);

            reflectiveCyanogenSupported = true;
            reflectiveCyanogenChecked = true;
            return true;
        }
        catch (Throwable e)
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "CyanogenMod profiles are not supported on this ROM", e);
            }

            reflectiveCyanogenSupported = false;
            reflectiveCyanogenChecked = true;
            return false;
        }
    }

    public static boolean isCyanogenProfileSupported(Context context)
    {
        if (cyanogenChecked)
        {
            return cyanogenSupported;
        }

        try
        {
            // Compiled-SDK path: on ROMs without the CyanogenMod classes or service, the failure
            // surfaces as a Throwable caught below. Calling getActiveProfile proves the manager
            // actually answers.
            ProfileManager profileManager = ProfileManager.getInstance(context);
            profileManager.getActiveProfile();

            cyanogenSupported = true;
            cyanogenChecked = true;
            return true;
        }
        catch (Throwable e)
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "CyanogenMod profiles are not supported on this ROM", e);
            }

            cyanogenSupported = false;
            cyanogenChecked = true;
            return false;
        }
    }

    public static boolean isLineageProfileSupported(Context context)
    {
        if (lineageChecked)
        {
            return lineageSupported;
        }

        try
        {
            // Same probe as the CyanogenMod SDK one, against the LineageOS SDK classes.
            lineageos.app.ProfileManager profileManager = lineageos.app.ProfileManager.getInstance(context);
            profileManager.getActiveProfile();

            lineageSupported = true;
            lineageChecked = true;
            return true;
        }
        catch (Throwable e)
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "LineageOS profiles are not supported on this ROM", e);
            }

            lineageSupported = false;
            lineageChecked = true;
            return false;
        }
    }

    /**
     * Returns an empty array when no back end is supported. Reflection exceptions from the chosen
     * helper propagate to the caller unchanged.
     */
    public static String[] getProfileNames(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        if (isAndroidProfileSupported(context))
        {
            return getAndroidProfileNames(context);
        }
        else if (isReflectiveCyanogenSupported(context))
        {
            return getReflectiveCyanogenProfileNames(context);
        }
        else if (isCyanogenProfileSupported(context))
        {
            return getCyanogenProfileNames(context);
        }
        else if (isLineageProfileSupported(context))
        {
            return getLineageProfileNames(context);
        }
        else
        {
            return new String[0];
        }
    }

    private static String[] getAndroidProfileNames(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Object profileManager = context.getSystemService("profile");
        Class<?> clazz = Class.forName("android.app.ProfileManager");

        Method getProfileNames = ReflectionUtils.findPublicMethod(clazz, "getProfileNames");
        String[] profileNames = (String[]) getProfileNames.invoke(profileManager);

        // A null result from the platform method becomes an empty array, so callers can always
        // iterate.
        return (profileNames == null ? new String[0] : profileNames);
    }

    @SuppressWarnings("JavaReflectionInvocation")
    private static String[] getReflectiveCyanogenProfileNames(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Class<?> profileManagerClass = Class.forName("cyanogenmod.app.ProfileManager");

        Method getInstance = ReflectionUtils.findPublicMethod(profileManagerClass, "getInstance", Context.class);
        Object profileManager = getInstance.invoke(null, context);
        Method getProfiles = ReflectionUtils.findPublicMethod(profileManagerClass, "getProfiles");
        Object[] profiles = (Object[]) getProfiles.invoke(profileManager);
        // Names keep the order getProfiles() returned. getName is looked up on each element's
        // runtime class, because the profile type is only known through reflection.
        String[] result = new String[profiles.length];
        for (int i = 0; i < profiles.length; i++)
        {
            Method getName = ReflectionUtils.findPublicMethod(profiles[i].getClass(), "getName");
            result[i] = (String) getName.invoke(profiles[i]);
        }
        return result;
    }

    private static String[] getCyanogenProfileNames(Context context)
    {
        return ProfileManager.getInstance(context).getProfileNames();
    }

    private static String[] getLineageProfileNames(Context context)
    {
        lineageos.app.ProfileManager profileManager = lineageos.app.ProfileManager.getInstance(context);
        return profileManager.getProfileNames();
    }

    /**
     * Returns null in three cases: no back end is supported, no profile is active, or the name is
     * not a String.
     */
    public static String getActiveProfileName(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        if (isAndroidProfileSupported(context))
        {
            return getAndroidActiveProfileName(context);
        }
        else if (isReflectiveCyanogenSupported(context))
        {
            return getReflectiveCyanogenActiveProfileName(context);
        }
        else if (isCyanogenProfileSupported(context))
        {
            return getCyanogenActiveProfileName(context);
        }
        else if (isLineageProfileSupported(context))
        {
            return getLineageActiveProfileName(context);
        }
        else
        {
            return null;
        }
    }

    private static String getAndroidActiveProfileName(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Object profileManager = context.getSystemService("profile");
        Class<?> clazz = Class.forName("android.app.ProfileManager");

        Method getActiveProfile = ReflectionUtils.findPublicMethod(clazz, "getActiveProfile");
        Object activeProfile = getActiveProfile.invoke(profileManager);

        if (activeProfile != null)
        {
            Method getName = ReflectionUtils.findPublicMethod(activeProfile.getClass(), "getName");
            Object name = getName.invoke(activeProfile);
            // A non-String name yields null instead of a ClassCastException.
            return (name instanceof String ? ((String) name) : null);
        }
        else
        {
            return null;
        }
    }

    @SuppressWarnings("JavaReflectionInvocation")
    private static String getReflectiveCyanogenActiveProfileName(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Class<?> profileManagerClass = Class.forName("cyanogenmod.app.ProfileManager");

        Method getInstance = ReflectionUtils.findPublicMethod(profileManagerClass, "getInstance", Context.class);
        Object profileManager = getInstance.invoke(null, context);
        Method getActiveProfile = ReflectionUtils.findPublicMethod(profileManagerClass, "getActiveProfile");
        Object activeProfile = getActiveProfile.invoke(profileManager);
        if (activeProfile != null)
        {
            Method getName = ReflectionUtils.findPublicMethod(activeProfile.getClass(), "getName");
            Object name = getName.invoke(activeProfile);
            return (name instanceof String ? ((String) name) : null);
        }
        else
        {
            return null;
        }
    }

    private static String getCyanogenActiveProfileName(Context context)
    {
        ProfileManager profileManager = ProfileManager.getInstance(context);
        Profile activeProfile = profileManager.getActiveProfile();

        if (activeProfile != null)
        {
            return activeProfile.getName();
        }
        else
        {
            return null;
        }
    }

    private static String getLineageActiveProfileName(Context context)
    {
        lineageos.app.ProfileManager profileManager = lineageos.app.ProfileManager.getInstance(context);
        lineageos.app.Profile activeProfile = profileManager.getActiveProfile();

        if (activeProfile != null)
        {
            return activeProfile.getName();
        }
        else
        {
            return null;
        }
    }

    /**
     * Does nothing when no back end is supported. On the CyanogenMod and LineageOS paths, a name
     * matching no profile also leaves the active profile unchanged. activeProfileName must not be
     * null on those paths, because equals is called on it.
     */
    public static void setActiveProfile(Context context, String activeProfileName) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        if (isAndroidProfileSupported(context))
        {
            setAndroidActiveProfile(context, activeProfileName);
        }
        else if (isReflectiveCyanogenSupported(context))
        {
            setReflectiveCyanogenActiveProfile(context, activeProfileName);
        }
        else if (isCyanogenProfileSupported(context))
        {
            setCyanogenActiveProfile(context, activeProfileName);
        }
        else if (isLineageProfileSupported(context))
        {
            setLineageActiveProfile(context, activeProfileName);
        }
    }

    /**
     * The name is passed unchanged to the platform, which alone decides how an unknown name is
     * handled.
     */
    private static void setAndroidActiveProfile(Context context, String activeProfileName) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Object profileManager = context.getSystemService("profile");
        Class<?> clazz = Class.forName("android.app.ProfileManager");

        Method setActiveProfileByName = ReflectionUtils.findPublicMethod(clazz, "setActiveProfile", String.class);
        setActiveProfileByName.invoke(profileManager, activeProfileName);
    }

    @SuppressWarnings("JavaReflectionInvocation")
    private static void setReflectiveCyanogenActiveProfile(Context context, String activeProfileName) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Class<?> profileManagerClass = Class.forName("cyanogenmod.app.ProfileManager");

        Method getInstance = ReflectionUtils.findPublicMethod(profileManagerClass, "getInstance", Context.class);
        Object profileManager = getInstance.invoke(null, context);

        Method getProfiles = ReflectionUtils.findPublicMethod(profileManagerClass, "getProfiles");
        Object[] profiles = (Object[]) getProfiles.invoke(profileManager);

        // There is no break, so every profile whose name matches is activated in turn by its UUID.
        // For example, two profiles both named "Home" lead to two setActiveProfile calls, in the
        // order getProfiles returned them.
        for (Object profile : profiles)
        {
            Method getName = ReflectionUtils.findPublicMethod(profile.getClass(), "getName");
            Object name = getName.invoke(profile);
            if (activeProfileName.equals(name))
            {
                // The profile's UUID is read by reflection, since setActiveProfile takes a UUID
                // rather than a name.
                Method getUuid = ReflectionUtils.findPublicMethod(profile.getClass(), "getUuid");
                UUID uuid = (UUID) getUuid.invoke(profile);

                Method setActiveProfile = ReflectionUtils.findPublicMethod(profileManagerClass, "setActiveProfile", UUID.class);
                setActiveProfile.invoke(profileManager, uuid);
            }
        }
    }

    private static void setCyanogenActiveProfile(Context context, String activeProfileName)
    {
        ProfileManager profileManager = ProfileManager.getInstance(context);
        // Stops at the first profile whose name matches and activates it by UUID.
        for (Profile profile : profileManager.getProfiles())
        {
            if (activeProfileName.equals(profile.getName()))
            {
                profileManager.setActiveProfile(profile.getUuid());
                break;
            }
        }
    }

    private static void setLineageActiveProfile(Context context, String activeProfileName)
    {
        lineageos.app.ProfileManager profileManager = lineageos.app.ProfileManager.getInstance(context);
        // Same name-to-UUID lookup as the CyanogenMod SDK path, using the LineageOS profile types.
        for (lineageos.app.Profile profile : profileManager.getProfiles())
        {
            if (activeProfileName.equals(profile.getName()))
            {
                profileManager.setActiveProfile(profile.getUuid());
                break;
            }
        }
    }

}
