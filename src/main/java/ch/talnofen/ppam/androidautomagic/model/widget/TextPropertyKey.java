/*
 * Declares the descriptors for text settings: the text itself, size, scale and skew, horizontal
 * and vertical alignment, font family and style, four paddings, and style flags. Each key is the
 * lower-cased constant name. The four choice properties carry the values() of their enums as
 * options. ExtendedElement reads these keys to build its typeface, paints and layouts.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

public enum TextPropertyKey implements Property {
    // Properties
    TEXT(PropertyType.STRING),
    TEXTSIZE(PropertyType.DOUBLE),
    TEXTSCALEX(PropertyType.DOUBLE),
    TEXTSKEWX(PropertyType.DOUBLE),
    /**
     * Only these four constants get an options array, taken from the constants of the matching
     * enum.
     */
    TEXTALIGN(PropertyType.STRING, Alignment.values()),
    VERTICALTEXTALIGN(PropertyType.STRING, VerticalAlignment.values()),
    TYPEFACE(PropertyType.STRING, FontFamily.values()),
    TEXTSTYLE(PropertyType.STRING, TextStyle.values()),

    TEXTPADDINGLEFT(PropertyType.DOUBLE),
    TEXTPADDINGRIGHT(PropertyType.DOUBLE),
    TEXTPADDINGTOP(PropertyType.DOUBLE),
    TEXTPADDINGBOTTOM(PropertyType.DOUBLE),

    MULTILINE(PropertyType.BOOLEAN),
    UNDERLINE(PropertyType.BOOLEAN),
    STRIKETHROUGH(PropertyType.BOOLEAN),
    FAKEBOLD(PropertyType.BOOLEAN),
    CLIP(PropertyType.BOOLEAN);


    private String key;
    private PropertyType type;
    private LabeledEnumValue[] options;

    private TextPropertyKey(PropertyType type) {
        this.key = name().toLowerCase();
        this.type = type;
    }

    /**
     * Used only by the four option-bearing constants; all other constants leave options null.
     */
    private TextPropertyKey(PropertyType type, LabeledEnumValue[] options) {
        this.key = name().toLowerCase();
        this.type = type;
        this.options = options;
    }


    @Override
    public String getKey() {
        return key;
    }

    @Override
    public PropertyType getType() {
        return type;
    }

    @Override
    public LabeledEnumValue[] getOptions() {
        return options;
    }

    @Override
    public String[] getOptionNames() {
        if (options == null) {
            return null;
        }

        String[] names = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            names[i] = options[i].getValue();
        }
        return names;
    }

    @Override
    public boolean isHidden() {
        return false;
    }
}
