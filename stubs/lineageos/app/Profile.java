package lineageos.app;

import java.util.UUID;

/**
 * Stand-in for the LineageOS platform SDK's profile: a named system profile with its id.
 */
public class Profile {

    private final String name;
    private final UUID uuid;

    public Profile(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }
}
