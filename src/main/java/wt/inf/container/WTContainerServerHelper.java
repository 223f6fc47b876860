/*
 * Static server-side helpers for containers: they fetch a container's principals and cabinets as
 * read-only objects, build log-friendly names, cap domain descriptions, and create or update
 * access control rules. The static block does its work only when RemoteMethodServer.ServerFlag is
 * set. There it looks up the container service from the default manager service and reads the RMI
 * hostname and the maximum number of domain creation attempts; off the server these stay null or
 * zero. Many methods switch access enforcement off around a lookup and restore the caller's
 * previous flag in a finally block, so the caller's enforcement state survives exceptions.
 */
package wt.inf.container;

import java.beans.PropertyDescriptor;
import java.util.Enumeration;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessControlRule;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.NotAuthorizedException;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.PersistenceHelper;
import wt.folder.Cabinet;
import wt.folder.CabinetReference;
import wt.introspection.WTIntrospector;
import wt.lifecycle.State;
import wt.method.RemoteMethodServer;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.services.ManagerService;
import wt.services.ManagerServiceFactory;
import wt.session.SessionServerHelper;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

public final class WTContainerServerHelper {

    private static final String RESOURCE = "wt.inf.container.containerResource";
    private static final String CLASSNAME = WTContainerServerHelper.class.getName();
    /**
     * Set only by the static block below: the manager's WTContainerServiceSvr on the method
     * server, otherwise null, including when no default ManagerService exists.
     */
    public static WTContainerServiceSvr service = null;

    private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);
    private static final DebugWriter LOG = DEBUG ? DebugProperties.getWriter(CLASSNAME) : null;

    static {
        try {
            if(RemoteMethodServer.ServerFlag) {
                ManagerService manager = ManagerServiceFactory.getDefault();
                if (manager == null) {
                    service = null;
                } else {
                    service = (WTContainerServiceSvr) manager.getManager(WTContainerServiceSvr.class);
                }
                WTProperties props = WTProperties.getLocalProperties();
                HOSTNAME = props.getProperty("wt.rmi.server.hostname");
                // Falls back to 25 attempts when the property is not set.
                MAX_DOMAIN_CREATION_ATTEMPTS = props.getProperty(CLASSNAME + ".maxDomainCreationAttempts", 25);
            } else {
                service = null;
                HOSTNAME = null;
                MAX_DOMAIN_CREATION_ATTEMPTS = 0;
            }
        } catch(Exception exception) {
            // Any failure here stops the class from initializing, so every later use of the helper
            // in this JVM fails as well.
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Both fields are assigned by the static block above and have no initializer here, because a
     * field initializer would run after that block and overwrite the value it set.
     */
    protected static int MAX_DOMAIN_CREATION_ATTEMPTS;
    private static String HOSTNAME;

    /**
     * Holder class, so the introspection lookup runs only when a description is first validated,
     * not when the outer helper loads.
     */
    private static final class DomainDescription {

        private static final int upperLimit;
        static {
            try {
                // The limit is the UpperLimit attribute of AdministrativeDomain's description
                // property, as reported by introspection.
                PropertyDescriptor descriptor = WTIntrospector.getClassInfo(AdministrativeDomain.class).getPropertyDescriptor("description");
                Integer integer = (Integer)descriptor.getValue("UpperLimit");
                upperLimit = integer.intValue();
            } catch(WTException wtexception) {
                // A static initializer cannot throw a checked exception, so the WTException is
                // wrapped; the holder class then fails to initialize.
                throw new WTRuntimeException(wtexception);
            }
        }

        private static String getValidDomainDescription(String domainDescription) throws WTException {
            // The input must be non-null. Longer strings are cut to the limit with the last three
            // characters as "...". For example, with a limit of 200 a 250-character string becomes
            // its first 197 characters plus "...", 200 in all. A string exactly at the limit is
            // returned unchanged.
            return domainDescription.length() > upperLimit
                 ? domainDescription.substring(0, upperLimit - 3) + "..."
                 : domainDescription;
        }

    }

    public static String generateInternetDomainName(WTContainer container)
        throws WTException {
        return DirectoryHelperSvr.generateInternetDomainName(
                container.getOrganization());
    }
    
    /**
     * Returns null when the container has no administrators reference; otherwise the principal is
     * resolved read-only and cast to WTGroup.
     */
    public static WTGroup getAdministratorsReadOnly(WTContainer container)
            throws WTException {
        if (container.getAdministratorsReference() == null) {
            return null;
        }
        return (WTGroup)getPrincipalReadOnly(container.getAdministratorsReference());
    }
    
    public static WTContainer getContainer(WTContained contained, boolean suppressAccessCheck)
        throws WTException {

        WTContainer container;
        if (suppressAccessCheck) {
            // setAccessEnforced returns the previous flag, and the finally block puts it back, so
            // suppression lasts only for this one lookup.
            boolean en = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                container = WTContainerHelper.getContainer(contained);
            } finally {
                SessionServerHelper.manager.setAccessEnforced(en);
            }
        } else {
            container = WTContainerHelper.getContainer(contained);
        }
        return container;
    }

    public static WTPrincipal getCreatorReadOnly(WTContainer container)
            throws WTException {
        if (container.getCreatorReference() == null) {
            return null;
        }
        return getPrincipalReadOnly(container.getCreatorReference());
    }

    public static Cabinet getDefaultCabinetReadOnly(WTContainer container)
            throws WTException {
        // A null reference gives null; otherwise a new reference is built from it and its object
        // is read read-only.
        CabinetReference cabinetreference =
                container.getDefaultCabinetReference();
        try {
            return (cabinetreference == null ? null :
                    (Cabinet) CabinetReference.newCabinetReference(
                            cabinetreference).getReadOnlyObject());
        } catch (WTRuntimeException wtruntimeexception) {
            // An authorization failure that comes wrapped in a runtime exception is unwrapped and
            // rethrown as the checked NotAuthorizedException, so callers can catch it directly;
            // any other runtime exception propagates unchanged.
            if (wtruntimeexception.getNestedThrowable() instanceof
                    NotAuthorizedException) {
                throw (NotAuthorizedException)(wtruntimeexception.
                        getNestedThrowable());
            }
            throw wtruntimeexception;
        }
    }

    public static String getExchangeInternetDomain()
            throws WTException {
        // The exchange domain is read from OrganizationCache with enforcement off, so the caller's
        // own rights do not limit the lookup.
        boolean en = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            return OrganizationCache.getInstance().getExchangeDomain();
        } finally {
            SessionServerHelper.manager.setAccessEnforced(en);
        }
    }

    /**
     * Returns a human-readable description of the specified container ref.
     **/
    public static String getLogPath(WTContainerRef cref) {
        if (cref == null) {
            // The cast selects String.valueOf(Object), which gives the text "null"; an uncast null
            // would resolve to valueOf(char[]) and throw a NullPointerException.
            return String.valueOf((Object)null);
        } else {
            boolean pf = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                return WTContainerHelper.getDisplayPath(cref);
            } catch (WTException wte) {
                // If the display path cannot be resolved, the reference's own toString is logged
                // instead.
                return String.valueOf(cref);
            } finally {
                SessionServerHelper.manager.setAccessEnforced(pf);
            }
        }
    }

    /**
     * Returns a human-readable description of the specified container.
     **/
    public static String getLogPath(WTContainer container) {
        if (container == null) {
            // Unlike the reference overload, a null container gives null rather than the text
            // "null".
            return null;
        } else {
            boolean pf = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                // The container is wrapped in a reference and passed to the reference overload; if
                // building the reference fails, the container's toString is used.
                return getLogPath(WTContainerRef.newWTContainerRef(container));
            } catch (WTException wte) {
                return String.valueOf(container);
            } finally {
                SessionServerHelper.manager.setAccessEnforced(pf);
            }
        }
    }

    public static WTOrganization getOrganizationReadOnly(WTContainer container)
            throws WTException {
        if (container.getOrganizationReference() == null) {
            return null;
        }
        return (WTOrganization)getPrincipalReadOnly(container.getOrganizationReference());
    }

    public static WTPrincipal getOwnerReadOnly(WTContainer container)
            throws WTException {
        if (container.getOwnerReference() == null) {
            return null;
        }
        return getPrincipalReadOnly(container.getOwnerReference());
    }

    public static Cabinet getSystemCabinetReadOnly(WTContainer container)
            throws WTException {
        CabinetReference cabinetreference =
                container.getSystemCabinetReference();
        try {
            return (cabinetreference == null ? null :
                    (Cabinet) CabinetReference.newCabinetReference(
                            cabinetreference).getReadOnlyObject());
        } catch (WTRuntimeException wtruntimeexception) {
            if (wtruntimeexception.getNestedThrowable() instanceof
                    NotAuthorizedException) {
                throw (NotAuthorizedException)(wtruntimeexception.
                        getNestedThrowable());
            }
            throw wtruntimeexception;
        }
    }

    public Enumeration getInternalGroups(PrincipalSpec principalspec)
            throws WTException {
        return null;
    }

    /**
     * Returns a human-readable description of the specified principal reference.
     **/
    protected static String getLogName(WTPrincipalReference pref) {
        if (pref == null) {
            // Returns the literal text "null" so log messages always get a value.
            return "null";
        } else {
            boolean pf = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                // The principal is resolved read-only and passed to the principal overload; any
                // failure, including a failed lookup, falls back to the reference's toString.
                return getLogName((WTPrincipal) pref.getReadOnlyObject());
            } catch (Exception e) {
                return pref.toString();
            } finally {
                SessionServerHelper.manager.setAccessEnforced(pf);
            }
        }
    }

    /**
     * Returns a human-readable description of the specified principal.
     **/
    protected static String getLogName(WTPrincipal principal) {
        if (principal == null) {
            return null;
        } else {
            boolean pf = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                // A disabled principal is shown as its name, then "~", then its object id, for
                // example "eng~12345"; an enabled one is shown by its distinguished name.
                if (principal.isDisabled()) {
                    return principal.getName() + "~"
                        + PersistenceHelper.getObjectIdentifier(principal).
                        idAsString();
                }
                return principal.getDn();
            } catch (Exception e) {
                return principal.toString();
            } finally {
                SessionServerHelper.manager.setAccessEnforced(pf);
            }
        }
    }

    /**
     * The argument must be non-null; enforcement is off in case toString reads access-controlled
     * data.
     */
    protected static String toString(Object o) {
        boolean en = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            return o.toString();
        } finally {
            SessionServerHelper.manager.setAccessEnforced(en);
        }
    }

    protected static boolean isExchangeOrganization(WTOrganization organization)
            throws WTException {
        boolean en = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            return OrganizationCache.getInstance().isExchangeOrganization(organization);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(en);
        }
    }

    public static String getValidDomainDescription(String domainDescription)
        throws WTException {
        return DomainDescription.getValidDomainDescription(domainDescription);
    }

    /**
     * Builds a new reference from the given one before the read-only fetch.
     */
    private static WTPrincipal getPrincipalReadOnly(WTPrincipalReference principalreference) throws WTException {
        return (WTPrincipal)WTPrincipalReference.newWTPrincipalReference(principalreference).getReadOnlyObject();
    }

    /**
     * Sets the access permissions on an object retrieved from a given state
     * for a given principal.  This uses AccessControlHelper to update the 
     * rule if it already exists, or create it if it does not exist.
     *
     * @param domainRef The domain on which to update the rule.
     * @param typeName The type name of the object to set the rule on.
     * @param stateName The state under which the rule applies.
     * @param principalRef The principal for which to set the rule.
     * @param grant If true, set the specified permissions in the grant set.
     * Otherwise, set them in the deny set.
     * @param permissions A vector of permissions to set in the grant or deny
     * set.
     *
     * @see wt.access.AccessControlHelper#manager
     */
    protected static void saveAccessControlRule( AdminDomainRef domainRef,
                                                 String typeName,
                                                 String stateName,
                                                 WTPrincipalReference principalRef,
                                                 boolean grant,
                                                 Vector permissions )
    throws WTException {

	// Converts the state name to a lifecycle State; the rule is looked up, created or updated for
	// exactly this domain, type, state and principal.
	State state          = State.toState(stateName);
	AccessControlRule aac = AccessControlHelper.manager.getAccessControlRule(
		domainRef, typeName, state, principalRef, false);

	// Every element of the vector must be an AccessPermission, or the cast throws a
	// ClassCastException.
	AccessPermissionSet permissionSet = new AccessPermissionSet();
	AccessPermission perm = null;
	Enumeration enm = permissions.elements();
	while (enm.hasMoreElements()) {
	    perm = (AccessPermission)enm.nextElement();
	    permissionSet.add(perm);
	}

	AccessPermissionSet grantPerms    = null,
			    denyPerms     = null,
			    absDenyPerms  = null,
			    toGrant,
			    toDeny;
	if (aac != null) {
	    grantPerms   = aac.getGrantPermissions();
	    denyPerms    = aac.getDenyPermissions();
	    absDenyPerms = aac.getAbsoluteDenyPermissions();
	}
	// The requested set replaces only one side of the rule. When granting, it becomes the grant
	// set and the existing deny set is kept; when denying, the reverse. For example, with an
	// existing grant {READ} and deny {DELETE}, granting {READ, MODIFY} gives grant {READ, MODIFY}
	// and deny {DELETE}.
	toGrant = (grant ? permissionSet : grantPerms);
	toDeny  = (grant ? denyPerms     : permissionSet);

	// With no existing rule both existing sets are null, so the new rule holds only the requested
	// side and has no absolute deny set.
	if (aac == null) {
	    AccessControlHelper.manager.createAccessControlRule(domainRef, typeName, 
	      state, principalRef, false, toGrant, toDeny, (AccessPermissionSet) null);
	    return;
	}
	// No update is made when the existing side already holds every requested permission. So an
	// existing grant {READ, MODIFY} with a request for {READ} is left as it is, while a request
	// for {READ, DELETE} replaces it with {READ, DELETE}.
	if ((grant && grantPerms != null && grantPerms.includesAll(permissionSet)) ||
	    (!grant && denyPerms != null && denyPerms.includesAll(permissionSet))) {
	  return;
	}

	// The existing absolute deny permissions are passed back unchanged, so an update never alters
	// them.
	AccessControlHelper.manager.updateAccessControlRule(domainRef, typeName, 
	    state, principalRef, false, toGrant, toDeny, absDenyPerms);
    }
}
