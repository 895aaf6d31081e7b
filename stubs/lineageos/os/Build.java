package lineageos.os;

/**
 * Stand-in for the LineageOS platform SDK's build information: the platform SDK level that a
 * Lineage ROM publishes as a system property, 0 elsewhere.
 */
public class Build {
    public static class LINEAGE_VERSION {
        public static final int SDK_INT = readSdkLevel();

        private static int readSdkLevel() {
            try {
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                return (Integer) systemProperties.getMethod("getInt", String.class, int.class)
                        .invoke(null, "ro.lineage.build.version.plat.sdk", 0);
            } catch (ReflectiveOperationException e) {
                return 0;
            }
        }
    }
}
