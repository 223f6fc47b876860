package wt.epm.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.introspection.WTIntrospector;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;

public class LinkUtilities {

    private static final String ROLE_A_OBJECT = "roleAObject";
    private static final String ROLE_B_OBJECT = "roleBObject";

    public static void inflateRoleObjects(WTCollection links, Class linkClass, String role, WTCollection roleObjects) throws WTException {
        boolean roleA = isRoleA(linkClass, role);
        Map<QueryKey, Persistable> byKey = new HashMap<QueryKey, Persistable>();
        for (Iterator it = roleObjects.persistableIterator(); it.hasNext();) {
            Persistable object = (Persistable) it.next();
            byKey.put(PersistenceHelper.getObjectIdentifier(object), object);
            if (object instanceof Iterated) {
                byKey.put(VersionForeignKey.newVersionForeignKey(object.getClass(), VersionControlHelper.getBranchIdentifier((Iterated) object)), object);
            }
        }
        for (Iterator it = links.persistableIterator(linkClass, true); it.hasNext();) {
            BinaryLink link = (BinaryLink) it.next();
            WTReference ref = roleA ? link.getRoleAObjectRef() : link.getRoleBObjectRef();
            Persistable object = (ref == null) ? null : byKey.get(ref.getKey());
            if (object == null) {
                continue;
            }
            if (roleA) {
                link.setRoleAObject(object);
            } else {
                link.setRoleBObject(object);
            }
        }
    }

    public static WTSet getRoleObjects(WTCollection links, Class linkClass, String role) throws WTException {
        boolean roleA = isRoleA(linkClass, role);
        WTSet objects = new WTHashSet();
        for (Iterator it = links.persistableIterator(linkClass, true); it.hasNext();) {
            BinaryLink link = (BinaryLink) it.next();
            objects.add(roleA ? link.getRoleAObject() : link.getRoleBObject());
        }
        return objects;
    }

    private static boolean isRoleA(Class linkClass, String role) throws WTException {
        if (ROLE_A_OBJECT.equals(role)) {
            return true;
        }
        if (ROLE_B_OBJECT.equals(role)) {
            return false;
        }
        return WTIntrospector.getLinkInfo(linkClass).isRoleA(role);
    }
}
