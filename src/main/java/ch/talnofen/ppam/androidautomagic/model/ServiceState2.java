/*
 * Four service states, each built with a code from 0 to 3.
 */
package ch.talnofen.ppam.androidautomagic.model;

public enum ServiceState2 {

    IN_SERVICE(0),
    OUT_OF_SERVICE(1),
    EMERGENCY_ONLY(2),
    POWER_OFF(3);

    private int code;

    ServiceState2(int code) {
        this.code = code;
    }

}
