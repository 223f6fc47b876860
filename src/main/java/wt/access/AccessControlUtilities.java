package wt.access;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;

public class AccessControlUtilities {

    public static String getObjectString(Object object) {
        if (object == null) {
            return "null";
        }
        if (object instanceof ObjectReference) {
            return object.getClass().getName() + " " + ((ObjectReference) object).getKey();
        }
        if (object instanceof Persistable && PersistenceHelper.isPersistent(object)) {
            return object.getClass().getName() + " " + PersistenceHelper.getObjectIdentifier((Persistable) object);
        }
        return object.getClass().getName() + " " + object;
    }
}
