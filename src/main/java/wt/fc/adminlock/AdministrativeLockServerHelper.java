package wt.fc.adminlock;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public final class AdministrativeLockServerHelper {

    public enum PropertyServiceKey {
        ACCESS("wt.fc.adminlock.access.");

        private final String propertyPrefix;

        PropertyServiceKey(String propertyPrefix) {
            this.propertyPrefix = propertyPrefix;
        }

        public String getPropertyPrefix() {
            return propertyPrefix;
        }
    }

    private AdministrativeLockServerHelper() {
    }

    public static void setAdministrativeLock(AdministrativelyLockable lockable, AdministrativeLockType lockType)
            throws WTPropertyVetoException {
        AdministrativeLock lock = new AdministrativeLock();
        lock.setLockType(lockType);
        lockable.setAdministrativeLock(lock);
    }

    public static Map<AdministrativeLockType, String> getMapping(PropertyServiceKey key, Map<AdministrativeLockType, String> defaults)
            throws WTException {
        WTProperties properties;
        try {
            properties = WTProperties.getLocalProperties();
        } catch (IOException e) {
            throw new WTException(e);
        }
        Map<AdministrativeLockType, String> mapping = new HashMap<AdministrativeLockType, String>();
        for (AdministrativeLockType type : AdministrativeLockType.getAdministrativeLockTypeSet()) {
            String value = properties.getProperty(key.getPropertyPrefix() + type.toString());
            if (value == null) {
                value = defaults.get(type);
            }
            if (value != null) {
                mapping.put(type, value);
            }
        }
        return mapping;
    }
}
