/*
 * Enumerates the descriptors for an image element's settings: a string PATH and three boolean
 * flags. Each is keyed by its lower-cased constant name, e.g. "keepaspectratio". None has options,
 * so the option accessors return null, and none is hidden.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

public enum ImageProperty implements Property {
    // Properties
    PATH(PropertyType.STRING),
    KEEPASPECTRATIO(PropertyType.BOOLEAN),
    EXTRACTCROPCENTER(PropertyType.BOOLEAN),
    ELLIPSE(PropertyType.BOOLEAN);


    private String key;
    private PropertyType type;
    private LabeledEnumValue[] options;

    private ImageProperty(PropertyType type) {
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
