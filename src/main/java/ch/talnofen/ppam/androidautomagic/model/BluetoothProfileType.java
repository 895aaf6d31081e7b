/*
 * Ties each Bluetooth profile name to a fixed integer id returned by getProfileId; the ids start
 * at 1 and skip 10, so they differ from ordinal().
 */
package ch.talnofen.ppam.androidautomagic.model;

public enum BluetoothProfileType {

    HEADSET(1),
    A2DP(2),
    HEALTH(3),
    INPUT_DEVICE(4),
    PAN(5),
    PBAP(6),
    GATT(7),
    GATT_SERVER(8),
    MAP(9),
    A2DP_SINK(11),
    AVRCP_CONTROLLER(12);

    private int profileId;

    BluetoothProfileType(int profileId) {
        this.profileId = profileId;
    }

    public int getProfileId() {
        return profileId;
    }

}
