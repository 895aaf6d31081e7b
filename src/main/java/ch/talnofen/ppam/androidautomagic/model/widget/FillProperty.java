/*
 * Declares the property descriptors for fill and outline drawing: an on/off flag, colour, and
 * shadow settings (colour, radius, x and y offset) for each. Each key is the lower-cased constant
 * name, e.g. "fillshadowoffsetx". ExtendedElement reads these keys when it builds its fill and
 * stroke paints. options is never set, so the option accessors return null.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

public enum FillProperty implements Property {
    // Properties
    FILL(PropertyType.BOOLEAN),
    FILLCOLOR(PropertyType.COLOR),
    FILLSHADOW(PropertyType.BOOLEAN),
    FILLSHADOWCOLOR(PropertyType.COLOR),
    FILLSHADOWRADIUS(PropertyType.DOUBLE),
    FILLSHADOWOFFSETX(PropertyType.DOUBLE),
    FILLSHADOWOFFSETY(PropertyType.DOUBLE),

    OUTLINE(PropertyType.BOOLEAN),
    OUTLINEWIDTH(PropertyType.DOUBLE),
    OUTLINECOLOR(PropertyType.COLOR),
    OUTLINESHADOW(PropertyType.BOOLEAN),
    OUTLINESHADOWCOLOR(PropertyType.COLOR),
    OUTLINESHADOWRADIUS(PropertyType.DOUBLE),
    OUTLINESHADOWOFFSETX(PropertyType.DOUBLE),
    OUTLINESHADOWOFFSETY(PropertyType.DOUBLE);


    private String key;
    private PropertyType type;
    private LabeledEnumValue[] options;
    private boolean hidden;

    private FillProperty(PropertyType type) {
        this(type, false);
    }

    /**
     * Every constant goes through the one-argument constructor, so hidden is false for all of
     * them.
     */
    private FillProperty(PropertyType type, boolean hidden) {
        this.hidden = hidden;
        this.key = name().toLowerCase();
        this.type = type;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean isHidden() {
        return hidden;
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
}
