/*
 * Helpers for camera and camcorder settings that reach APIs added after Android 2.2 through
 * reflection, with fixed fallbacks. On API level 9 and above, each method looks up the newer
 * method or field by name. On older levels, or when a reflective step throws, it falls back: front
 * camera guessed as id 1, one camera, or only the LOW and HIGH quality levels. The two camcorder
 * methods filter the same public QUALITY* constants, so their maps use the same integer keys and
 * can be matched up.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;
import android.view.Surface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CameraUtils
{
    private static final Logger logger = Logger.getLogger(CameraUtils.class.getName());

    private CameraUtils()
    {
    }

    /**
     * Computes the preview rotation that `Camera.setDisplayOrientation` needs. It combines the
     * current screen rotation with the sensor mounting angle, and mirrors the result for a front
     * camera.
     */
    @SuppressWarnings("deprecation")
    public static void setCameraDisplayOrientation(final Activity pActivity, final int pCameraId, final Camera pCamera)
    {
        int rotation = pActivity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        boolean isFront = false;
        int cameraOrientation = 0;

        // FROYO is API level 8, so only level 9 and above try `CameraInfo`. On the fallback path
        // `cameraOrientation` stays 0.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
            try
            {
                // `newInstance` needs the public no-argument constructor of `Camera.CameraInfo`.
                // `getCameraInfo` is static, hence the null target, and it fills this object in
                // place.
                Class cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
                Object cameraInfo = cameraInfoClass.newInstance();

                Method method = ReflectionUtils.findPublicMethod(Camera.class, "getCameraInfo", int.class, cameraInfoClass);
                method.invoke(null, pCameraId, cameraInfo);

                // 1 is the value of `CameraInfo.CAMERA_FACING_FRONT`.
                isFront = cameraInfoClass.getField("facing").getInt(cameraInfo) == 1;
                cameraOrientation = cameraInfoClass.getField("orientation").getInt(cameraInfo);
            }
            catch (Exception e)
            {
                if (logger.isLoggable(Level.SEVERE))
                {
                    logger.log(Level.SEVERE, "Could not determine camera properties", e);
                }
                
                // Any failure keeps `cameraOrientation` at 0 and guesses front-facing from the id
                // alone.
                isFront = pCameraId == 1;
            }
        }
        else
        {
            // Replacement for Android 2.2
            isFront = pCameraId == 1;
        }

        // A rotation outside the four constants leaves `degrees` at 0.
        switch (rotation)
        {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        }

        int result;

        if (isFront)
        {
            // Front camera, for example with sensor angle 270 and screen rotation 90: (270+90)%360
            // = 0. The second step then gives (360-0)%360 = 0, and the outer %360 keeps the range
            // 0..359.
            result = (cameraOrientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        }
        else
        {
            // Back camera: adding 360 keeps the operand non-negative, because Java `%` keeps the
            // dividend's sign. For example, sensor 90 and rotation 270 give (90-270+360)%360 =
            // 180.
            result = (cameraOrientation - degrees + 360) % 360;
        }

        pCamera.setDisplayOrientation(result);
    }

    /**
     * Calls the static `getNumberOfCameras` reflectively. It returns 1 when the API level is too
     * low, when the call throws, or when the result is not an Integer.
     */
    public static int getNumberOfCameras()
    {
        // On Android 2.2 returns always 1
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
            try
            {
                Method method = ReflectionUtils.findPublicMethod(Camera.class, "getNumberOfCameras");

                Object result = method.invoke(null);

                if (result instanceof Integer)
                {
                    return ((Integer) result).intValue();
                }
            }
            catch (Exception e)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    logger.log(Level.FINE, "Could not get available cameras.", e);
                }
            }
        }

        return 1;
    }

    /**
     * Maps each supported quality constant to its profile for `pCameraId`. Only constants for
     * which `hasProfile` returns Boolean.TRUE and `get` returns non-null are kept, in the order
     * reflection lists the fields.
     */
    public static LinkedHashMap<Integer, CamcorderProfile> getCamcorderProfiles(final int pCameraId)
    {
        LinkedHashMap<Integer, CamcorderProfile> result = new LinkedHashMap<Integer, CamcorderProfile>();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
            try
            {
                Method getMethod = ReflectionUtils.findPublicMethod(CamcorderProfile.class, "get", int.class, int.class);
                Method hasProfileMethod = ReflectionUtils.findPublicMethod(CamcorderProfile.class, "hasProfile", int.class, int.class);

                for (Field field : CamcorderProfile.class.getDeclaredFields())
                {
                    if (!Modifier.isPublic(field.getModifiers()))
                    {
                        continue;
                    }

                    // Accepts names starting with QUALITY and skips the time-lapse variants.
                    // Public instance fields of the profile do not start with QUALITY, so they
                    // fall out here too.
                    if (!field.getName().startsWith("QUALITY") || field.getName().startsWith("QUALITY_TIME_LAPSE"))
                    {
                        continue;
                    }

                    Object qualityObject = field.get(null);
                    final Object hasProfileObject = hasProfileMethod.invoke(null, pCameraId, qualityObject);

                    if (Boolean.TRUE.equals(hasProfileObject))
                    {
                        CamcorderProfile profile = (CamcorderProfile) getMethod.invoke(null, pCameraId, qualityObject);
                        if (profile != null)
                        {
                            result.put((Integer) qualityObject, profile);
                        }
                    }
                }

                return result;
            }
            catch (Exception e)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    logger.log(Level.FINE, "Could not get available camcorder profiles, using default profiles.", e);
                }
            }
        }
        
        // Reached on low API levels or after any exception; a partly filled map is dropped. The
        // single-argument `get` takes no camera id, so `pCameraId` plays no part here.
        LinkedHashMap<Integer, CamcorderProfile> defaultResult = new LinkedHashMap<Integer, CamcorderProfile>();
        defaultResult.put(CamcorderProfile.QUALITY_LOW, CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
        defaultResult.put(CamcorderProfile.QUALITY_HIGH, CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
        
        return defaultResult;
    }

    /**
     * Builds display names for the same QUALITY* keys, whether or not a given camera supports
     * them.
     */
    public static LinkedHashMap<Integer, String> getCamcorderQualityNames()
    {
        LinkedHashMap<Integer, String> result = new LinkedHashMap<Integer, String>();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
            try
            {
                for (Field field : CamcorderProfile.class.getDeclaredFields())
                {
                    if (!Modifier.isPublic(field.getModifiers()))
                    {
                        continue;
                    }

                    if (!field.getName().startsWith("QUALITY") || field.getName().startsWith("QUALITY_TIME_LAPSE"))
                    {
                        continue;
                    }

                    // Eight characters is the length of "QUALITY_", so QUALITY_HIGH_SPEED_480P
                    // becomes "HIGH SPEED 480P".
                    String name = field.getName().substring(8).replace('_', ' ');

                    result.put((Integer)field.get(null), name);
                }

                return result;
            }
            catch (Exception e)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    logger.log(Level.FINE, "Could not get available camcorder profiles, using default profile names.", e);
                }
            }
        }

        LinkedHashMap<Integer, String> defaultResult = new LinkedHashMap<Integer, String>();
        defaultResult.put(CamcorderProfile.QUALITY_LOW, "LOW");
        defaultResult.put(CamcorderProfile.QUALITY_HIGH, "HIGH");
        
        return defaultResult;
    }
}
