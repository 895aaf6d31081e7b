package lineageos.app;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the LineageOS platform SDK's profile manager. No LineageOS profile service runs
 * behind it, so every call to the service fails, as the SDK's calls do on other ROMs.
 */
public class ProfileManager {

    private static ProfileManager instance;

    private ProfileManager() {
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public Profile getActiveProfile() {
        throw noService();
    }

    public Profile[] getProfiles() {
        throw noService();
    }

    public String[] getProfileNames() {
        throw noService();
    }

    public void setActiveProfile(UUID profileUuid) {
        throw noService();
    }

    private static IllegalStateException noService() {
        return new IllegalStateException("No LineageOS profile service on this device");
    }
}
