package wt.effectivity;

import wt.fc.ObjectReference;
import wt.util.WTException;

public class ConfigurationItemReference extends ObjectReference {

    static final long serialVersionUID = 1;

    public static ConfigurationItemReference newConfigurationItemReference(ConfigurationItem item) throws WTException {
        ConfigurationItemReference reference = new ConfigurationItemReference();
        reference.setObject(item);
        return reference;
    }
}
