/*
 * Five priority levels numbered 1 to 5; fromValue maps a number back to its level.
 */
package ch.talnofen.ppam.androidautomagic.model;

public enum PriorityLevel {

    MIN(1),
    LOW(2),
    DEFAULT(3),
    HIGH(4),
    MAX(5);

    private int value;

    PriorityLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static PriorityLevel fromValue(int value) {
        for (PriorityLevel priorityLevel : values()) {
            if (priorityLevel.getValue() == value) {
                return priorityLevel;
            }
        }
        // Any number outside 1 to 5, for example 0, falls back to DEFAULT.
        return DEFAULT;
    }

}
