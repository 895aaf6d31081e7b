/*
 * Declares the descriptors for rounded-corner settings: a boolean switch and two double radii.
 * Each is keyed by its lower-cased constant name, e.g. "cornerradiusx". No constant carries
 * options, so getOptions and getOptionNames return null, and isHidden is always false.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

public enum ListProperty implements Property {
    // Properties
    ROUNDEDCORNERS(PropertyType.BOOLEAN),
    CORNERRADIUSX(PropertyType.DOUBLE),
    CORNERRADIUSY(PropertyType.DOUBLE);

    private String key;
    private PropertyType type;
    private LabeledEnumValue[] options;

    private ListProperty(PropertyType type) {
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
