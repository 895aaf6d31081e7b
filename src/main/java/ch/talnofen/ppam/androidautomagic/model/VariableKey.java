package ch.talnofen.ppam.androidautomagic.model;

/**
 * A named variable with its value type, as listed in Variables. It is a SettingKey, so the keys
 * go straight into the variable sets that actions, triggers and conditions report.
 */
public class VariableKey extends SettingKey {

    public VariableKey(String key, ValueType type) {
        // This class adds no state of its own. The key and its type are held by SettingKey.
        super(key, type);
    }
}
