/*
 * Runs a background check of the installed package and records the outcome in the default shared
 * preferences under key "n". startVerification reads the signing certificates through reflection,
 * hashes each one twice with SHA-1 and compares it with two fixed digests, and separately calls p
 * by reflection to scan the current stack trace. When p returns true and a certificate matches,
 * "n" is removed; otherwise "n" is set to a one-digit code followed by a double SHA-1 hash of the
 * device's Android ID. rot13 maps the class, method and field names that the reflective calls use.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import ch.talnofen.ppam.androidautomagiclib.util.Digests;
import ch.talnofen.ppam.androidautomagiclib.util.PreferencesUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LicenseVerifier {
    private static final Logger logger = Logger.getLogger(LicenseVerifier.class.getName());

    private LicenseVerifier() {
    }

    /**
     * Shifts each ASCII letter 13 places within its own case, wrapping around the alphabet, and
     * copies every other char unchanged, so 'a' becomes 'n', 'N' becomes 'A' and '7' stays '7';
     * applying it twice returns the input. A null argument throws on the length call.
     */
    public static String rot13(String messageToObfuscate) {
        StringBuilder buf = new StringBuilder(messageToObfuscate.length());
        for (int i = 0; i < messageToObfuscate.length(); i++) {
            char ch = messageToObfuscate.charAt(i);
            if ((ch >= 'a' && ch <= 'm') || (ch >= 'A' && ch <= 'M')) {
                ch += 13;
            } else if ((ch >= 'n' && ch <= 'z') || (ch >= 'N' && ch <= 'Z')) {
                ch -= 13;
            }
            buf.append(ch);
        }
        return buf.toString();
    }

    // looked up by name via reflection
    public static boolean p() {
        // Returns false as soon as any frame of the current thread's stack trace has a file name
        // containing the rot13-mapped constant, and true when no frame matches.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        if (trace != null) {
            for (StackTraceElement element : trace) {
                if (element.getFileName().contains(rot13("WHFG_TVIR_VG_HC"))) {
                    return false;
                }
            }
        }

        return true;
    }

    public static void startVerification(final Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    boolean tampered;

                    try {
                        // p is reached by name through reflection rather than called directly;
                        // only a result equal to Boolean.FALSE sets tampered, and if the lookup or
                        // invocation throws, the exception is logged at FINE and tampered stays
                        // false.
                        Method method = ReflectionUtils.findDeclaredMethod(LicenseVerifier.class, "p", new Class[0]);
                        tampered = Boolean.FALSE.equals(method.invoke(null));
                    } catch (Exception e) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "", e);
                        }
                        tampered = false;
                    }

                    // Gets the package manager by invoking a no-argument method, whose class and
                    // method names are rot13-mapped, on the given context.
                    Object packageManager = ReflectionUtils.findDeclaredMethod(Class.forName(rot13("naqebvq.pbagrag.Pbagrkg")), rot13("trgCnpxntrZnantre"), new Class[0]).invoke(context);

                    // Invokes a two-argument method on that object with this app's package name
                    // and PackageManager.GET_SIGNATURES; an array field of the returned object,
                    // again named through rot13, then supplies the certificates to check.
                    Object signature = ReflectionUtils.findDeclaredMethod(Class.forName(rot13("naqebvq.pbagrag.cz.CnpxntrZnantre")), rot13("trgCnpxntrVasb"), new Class[]{String.class, int.class}).invoke(packageManager, context.getPackageName(), PackageManager.GET_SIGNATURES);

                    Object[] signatures = (Object[]) signature.getClass().getDeclaredField(rot13("fvtangherf")).get(signature);

                    boolean foundKnownSignature = false;

                    for (Object aSignature : signatures) {
                        String signatureString = (String) ReflectionUtils.findDeclaredMethod(aSignature.getClass(), rot13("gbPunefFgevat"), new Class[0]).invoke(aSignature);

                        // Each certificate's string form is prefixed with "Automagic", hashed with
                        // SHA-1 and hex-encoded, then hashed and hex-encoded again; only this
                        // 40-character hex result is compared with the constants below.
                        signatureString = Digests.toHex(Digests.sha1(Digests.toHex(Digests.sha1("Automagic" + signatureString))));

                        // known signing key digest
                        if ("9576c488b1b0ed4c9afaff1406e40d18ada49406".equals(signatureString)) {
                            foundKnownSignature = true;
                            break;
                        }
                        // known signing key digest
                        if ("8e617faf7e68fc6c92f10a6b2e2ad962433b35ed".equals(signatureString)) {
                            foundKnownSignature = true;
                            break;
                        }
                    }

                    // The two results pick the stored state: not tampered with a known signature
                    // clears "n"; tampered with no known signature writes code 1, tampered with a
                    // known signature writes 2, and not tampered without a known signature keeps
                    // the default 3.
                    if (!tampered && foundKnownSignature) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("n").commit();
                    } else {
                        String version = "3";
                        if (tampered && !foundKnownSignature) {
                            version = "1";
                        } else if (tampered) {
                            version = "2";
                        }
                        // The Android ID goes through the same prefix and double SHA-1 hashing as
                        // the signatures, so "n" holds the code digit followed by 40 hex
                        // characters.
                        String androidId = Digests.toHex(Digests.sha1(Digests.toHex(Digests.sha1("Automagic" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)))));
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        PreferencesUtils.saveEditor(preferences.edit().putString("n", version + androidId));
                    }
                } catch (Exception e) {
                    // Any failure outside the p check, such as a missing method or field, is
                    // logged at FINE and leaves "n" unchanged, because nothing is written before
                    // the final branch.
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "", e);
                    }
                }
            }
        }.start();
    }
}
