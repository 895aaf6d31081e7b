/*
 * Three visibility levels numbered -1, 0 and 1, from SECRET to PUBLIC.
 */
package ch.talnofen.ppam.androidautomagic.model;

public enum Visibility {

    SECRET(-1),
    PRIVATE(0),
    PUBLIC(1);

    private int value;

    Visibility(int val) {
        this.value = val;
    }

    public int getValue() {
        return value;
    }

}
