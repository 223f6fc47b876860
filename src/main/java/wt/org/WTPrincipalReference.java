package wt.org;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.CachedObjectReference;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class WTPrincipalReference extends CachedObjectReference {

    static final long serialVersionUID = 1;

    public static final WTPrincipalReference OWNER = pseudoReference(-1L);
    public static final WTPrincipalReference ALL = pseudoReference(-2L);

    private String dn;
    private String repository;

    public static WTPrincipalReference newWTPrincipalReference(WTPrincipal principal) throws WTException {
        WTPrincipalReference ref = new WTPrincipalReference();
        ref.setObject(principal);
        return ref;
    }

    public static WTPrincipalReference newWTPrincipalReference(ObjectIdentifier oid) throws WTException {
        WTPrincipalReference ref = new WTPrincipalReference();
        ref.setKey(oid);
        return ref;
    }

    public static WTPrincipalReference newWTPrincipalReference(WTPrincipalReference other) throws WTException {
        return newWTPrincipalReference(other.getKey());
    }

    private static WTPrincipalReference pseudoReference(long id) {
        try {
            return newWTPrincipalReference(ObjectIdentifier.newObjectIdentifier(WTPrincipal.class, id));
        } catch (WTException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private boolean isPseudo() {
        return this == OWNER || this == ALL || OWNER.getKey().equals(getKey()) || ALL.getKey().equals(getKey());
    }

    public WTPrincipal getPrincipal() throws WTException {
        return principal();
    }

    private WTPrincipal principal() {
        return isPseudo() ? null : (WTPrincipal) getObject();
    }

    public void refresh() throws WTException {
        if (!isPseudo()) {
            inflate();
        }
    }

    public String getName() {
        if (isPseudo()) {
            return OWNER.getKey().equals(getKey()) ? "OWNER" : "ALL";
        }
        return principal().getName();
    }

    public String getFullName() {
        WTPrincipal principal = principal();
        if (principal instanceof WTUser && ((WTUser) principal).getFullName() != null) {
            return ((WTUser) principal).getFullName();
        }
        return getName();
    }

    public String getDisplayName() throws WTException {
        return getFullName();
    }

    public boolean isInflated() {
        if (isPseudo()) {
            return true;
        }
        return isObjectInflated() && principal().isInflated();
    }

    public void initialize(String dn, String repository) {
        this.dn = dn;
        this.repository = repository;
    }

    public String getDn() {
        if (dn != null) {
            return dn;
        }
        WTPrincipal principal = principal();
        return principal == null ? null : principal.getDn();
    }

    public String getEMail() {
        WTPrincipal principal = principal();
        try {
            return principal instanceof WTUser ? ((WTUser) principal).getEMail() : null;
        }
        catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public boolean isAccessible() throws WTException {
        return isPseudo() || AccessControlHelper.manager.hasAccess(principal(), AccessPermission.READ);
    }

    public boolean isDisabled() throws ObjectNoLongerExistsException {
        WTPrincipal principal = principal();
        return principal != null && principal.isDisabled();
    }

    public String getUniqueDisplayIdentifier() throws WTException {
        WTPrincipal principal = principal();
        if (principal == null) {
            return getName();
        }
        return principal.getUniqueDisplayIdentifier();
    }
}
