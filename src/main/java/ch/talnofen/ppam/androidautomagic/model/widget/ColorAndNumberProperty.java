/*
 * Enumerates four property descriptors, two boolean and two double, each keyed by its lower-cased
 * constant name. No constant is given options, so getOptions and getOptionNames return null, and
 * isHidden is false for all four.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

public enum ColorAndNumberProperty implements Property {
    // Properties
    ARC(PropertyType.BOOLEAN),
    USECENTER(PropertyType.BOOLEAN),
    STARTANGLE(PropertyType.DOUBLE),
    SWEEPANGLE(PropertyType.DOUBLE);


    private String key;
    private PropertyType type;
    private LabeledEnumValue[] options;

    private ColorAndNumberProperty(PropertyType type) {
        // The key is derived from the constant name using the default-locale toLowerCase, so
        // STARTANGLE is keyed as "startangle".
        this.key = name().toLowerCase();
        this.type = type;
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
        // Only option-bearing properties yield names; here options is never assigned, so this null
        // branch is the one taken.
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
