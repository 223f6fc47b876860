package wt.access;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class AccessPermissionSet extends HashSet<AccessPermission> {

    private static final long serialVersionUID = 1L;

    public AccessPermissionSet() {
    }

    public AccessPermissionSet(long permissionMask) {
        addAll(AccessPermission.getPermissions(permissionMask));
    }

    public long getPermissionMask() {
        return AccessPermission.getPermissionMask(this);
    }

    public boolean includesAll(AccessPermissionSet other) {
        if (contains(AccessPermission.ALL)) {
            return true;
        }
        long otherMask = other.getPermissionMask();
        return (getPermissionMask() & otherMask) == otherMask;
    }

    public String getDisplay() {
        return getDisplay(null);
    }

    public String getDisplay(Locale locale) {
        StringBuilder sb = new StringBuilder("[");
        for (Iterator<AccessPermission> it = iterator(); it.hasNext();) {
            AccessPermission permission = it.next();
            sb.append(locale == null ? permission.getDisplay() : permission.getDisplay(locale));
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append(']').toString();
    }
}
