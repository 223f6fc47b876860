package wt.ownership;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.util.WTException;

public class OwnershipHelper {

    public static final OwnershipService service = ServiceFactory.getService(OwnershipService.class);

    private static final String OWNER_ID = Ownable.OWNERSHIP + "." + Ownership.OWNER + ".key.id";

    public static void setOwner(Ownable ownable, WTPrincipal principal) throws WTException {
        ownable.setOwnership(Ownership.newOwnership(principal));
    }

    public static WTPrincipalReference getOwnerReference(Ownable ownable) {
        Ownership ownership = ownable.getOwnership();
        return ownership == null ? null : ownership.getOwner();
    }

    public static WTPrincipal getOwner(Ownable ownable) {
        WTPrincipalReference owner = getOwnerReference(ownable);
        return owner == null ? null : (WTPrincipal) owner.getObject();
    }

    public static boolean isOwned(Ownable ownable) {
        return getOwnerReference(ownable) != null;
    }

    public static boolean isOwnedBy(Ownable ownable, WTPrincipal principal) {
        WTPrincipalReference owner = getOwnerReference(ownable);
        if (owner == null || principal == null) {
            return false;
        }
        return owner.getKey().equals(PersistenceHelper.getObjectIdentifier(principal));
    }

    public static void copyOwnership(Ownable source, Ownable target) {
        Ownership ownership = source.getOwnership();
        target.setOwnership(ownership == null ? null : Ownership.newOwnership(ownership.getOwner()));
    }

    public static boolean sameOwnership(Ownable first, Ownable second) {
        WTPrincipalReference a = getOwnerReference(first);
        WTPrincipalReference b = getOwnerReference(second);
        return a == null ? b == null : b != null && a.getKey().equals(b.getKey());
    }

    public static SearchCondition getSearchCondition(Class targetClass, WTPrincipal principal, boolean direct) throws WTException {
        ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(principal);
        if (direct) {
            return new SearchCondition(targetClass, OWNER_ID, SearchCondition.EQUAL, Long.valueOf(oid.getId()));
        }
        List<Long> ids = new ArrayList<Long>();
        ids.add(Long.valueOf(oid.getId()));
        for (Enumeration groups = OrganizationServicesHelper.manager.parentGroups(principal, true); groups.hasMoreElements();) {
            ids.add(Long.valueOf(PersistenceHelper.getObjectIdentifier((WTPrincipal) groups.nextElement()).getId()));
        }
        long[] values = new long[ids.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ids.get(i).longValue();
        }
        return new SearchCondition(targetClass, OWNER_ID, values);
    }
}
