/*
 * Theme choices flagged as modern, classic or both, each with a bit code that getStyleCode
 * returns.
 */
package ch.talnofen.ppam.androidautomagic.model;

public enum ThemeStyle {

    CLASSIC(false, true, 0x00010),
    MODERN(true, false, 0x00500),
    /**
     * BOTH ORs the other two codes, 0x10 | 0x500 = 0x510; it can read them because they are
     * declared before it.
     */
    BOTH(true, true, MODERN.styleCode | CLASSIC.styleCode);

    private boolean modern;
    private boolean classic;
    int styleCode;

    ThemeStyle(boolean modern, boolean classic, int styleCode) {
        this.modern = modern;
        this.classic = classic;
        this.styleCode = styleCode;
    }

    public boolean isClassic() {
        return classic;
    }

    public boolean isModern() {
        return modern;
    }

    public int getStyleCode() {
        return styleCode;
    }
}
