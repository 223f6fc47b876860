package wt.preference;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class PreferenceDefinition extends _PreferenceDefinition {
    static final long serialVersionUID = 1;

    public static PreferenceDefinition newPreferenceDefinition(String name, String defaultValue, Class valueType) throws WTException {
        PreferenceDefinition instance = new PreferenceDefinition();
        try {
            instance.setName(name);
            instance.setDefaultValue(defaultValue);
            instance.setValueType(valueType.getName());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return instance;
    }

    public Object toValue(String text) {
        if (text == null)
            return null;
        if (Boolean.class.getName().equals(valueType))
            return Boolean.valueOf(text);
        if (Integer.class.getName().equals(valueType))
            return Integer.valueOf(text.trim());
        return text;
    }
}
