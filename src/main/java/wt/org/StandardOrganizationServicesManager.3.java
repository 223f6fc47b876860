package wt.org;
import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AdHocAccessKey;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainerHelper;
import wt.pom.Transaction;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The standard Organization Services Manager implementation.
 *
 * @see OrganizationServicesHelper for details on invoking these methods.
 */
public class StandardOrganizationServicesManager extends StandardManager implements OrganizationServicesManager,
        Serializable {

    /**
     * Retrieves the principal with the given object identifier. A principal found in the principal cache is returned
     * only if the caller has read access to it. Otherwise the principal is refreshed from the database and, unless it
     * is disabled, inflated from LDAP or the database.
     *
     * @param ufid The object identifier of the principal.
     * @return The WTPrincipal, or null if it is not found or not readable from the cache.
     * @throws WTException
     */
    @Override
    public WTPrincipal getPrincipal(ObjectIdentifier ufid) throws WTException {
        WTPrincipal principal = PrincipalCacheUtil.getPrincipal(ufid);
        if (principal != null) {
            if (logger.isDebugEnabled()) logger.debug("getPrincipal [" + ufid + "] " + principal.getName() +
                                                      " from cache");
            // A cached principal the caller cannot read gives null. It is not reloaded from the
            // database.
            if (_hasAccess(principal, AccessPermission.READ))
                return principal;
            return null;
        }
        principal = (WTPrincipal) PersistenceHelper.manager.refresh(ufid);
        // Disabled principals are returned as refreshed, without inflating or caching.
        if (principal != null && !principal.isDisabled()) {
            if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
                // LDAP principals are inflated by object identifier, with ignoreSubs set so the
                // cache entry is replaced.
                principal = _inflateByUfid(principal, true);
            } else {
                principal = _inflate(principal, true);
            }
        }
        if (logger.isDebugEnabled())
            if (principal != null && principal.isDisabled()) {
                logger.debug("getPrincipal [" + ufid + "] " + principal.getName() + " (disabled)");
            } else {
                logger.debug("getPrincipal [" + ufid + "] " + (principal == null ? "" : principal.getName()));
            }
        return principal;
    }

    /**
     * Looks up a single principal by name in the named service, or in all services when no service name is given,
     * searching the whole subtree.
     *
     * @param name        A list of characters representing a identifier.
     * @param serviceName Name of the service that this request is destined.
     * @return The principal object matching the specified criteria or null.
     * @throws WTException
     * @deprecated
     *
     * @see getPrincipal(java.lang.String, wt.org.DirectoryContextProvider)
     */
    @Override
    @Deprecated
    public WTPrincipal getPrincipal(String name, String serviceName)
            throws WTException {
        if (TRACE_DEPRECATION) _dumpStack();
        DirectoryContextProvider contextProvider;
        // A null or empty service name passes a null array, which searches every service.
        if (serviceName == null || serviceName.equals("")) {
            contextProvider = OrganizationServicesHelper.ldapManager.getDirectoryContextProvider((String[]) null);
        } else contextProvider = OrganizationServicesHelper.ldapManager.getDirectoryContextProvider(
                new String[]{serviceName});
        GenericDirectoryContextProvider gdcp = new GenericDirectoryContextProvider(contextProvider,
                new String[]{"subtree"});
        return _queryPrincipal(WTPrincipal.class, "name", name, gdcp, false);
    }

    /**
     * Queries all directory services associated with the specified provider for principals with the given name.
     * Returns the principals the caller may read, which may be an empty collection if no match is made.
     *
     * @param name     A list of characters representing a principal name.
     * @param provider A Custom Directory Context Service provider
     * @return A set of WTPrincipal objects
     * @throws WTException
     */
    @Override
    public Enumeration getPrincipal(String name, DirectoryContextProvider provider)
            throws WTException {
        WTPrincipal[] principals = _queryPrincipals(WTPrincipal.class, "name", name, provider, false);

        ObjectVector gov = new ObjectVector();
        for (int i = 0; i < principals.length; i++) {
            gov.addElement(principals[i]);
        }
        // The results are limited to principals the caller may read, so the enumeration may be
        // empty even when names matched.
        return getDomainsForPrincipals(gov, AccessPermission.READ);
    }

    /**
     * Retrieves a single principal (e.g., Group, Organization, or User) of the given type. If more than one generic
     * principal is found, an exception is thrown. Returns null if nothing is found or the caller lacks read access.
     *
     * @param name       A list of characters representing a principal name.
     * @param objectType The type of principal object to return.
     * @param provider   A Custom Directory Context Service provider.
     * @return A WTPrincipal object or null.
     * @throws WTException Thrown when more than one principal is found.
     */
    @Override
    public WTPrincipal getPrincipal(String name, Class objectType,
                                    DirectoryContextProvider provider)
            throws WTException {
        WTPrincipal principal = null;
        // The order of these checks matters. Type WTPrincipal or any of its supertypes takes the
        // generic search, which must be unambiguous. Any type not matched here gives null.
        if (objectType.isAssignableFrom(WTPrincipal.class)) {
            Enumeration genericList = getPrincipal(name, provider);
            if (genericList.hasMoreElements()) {
                principal = (WTPrincipal) genericList.nextElement();
                if (genericList.hasMoreElements()) {
                    throw new AmbiguousPrincipalException(null,
                            "wt.org.orgResource",
                            "18",
                            new Object[]{name});
                }
            }
        } else if (objectType.isAssignableFrom(WTGroup.class)) {
            principal = getGroup(name, provider);
        } else if (objectType.isAssignableFrom(WTOrganization.class)) {
            principal = getOrganization(name, provider);
        } else if (objectType.isAssignableFrom(WTUser.class)) {
            principal = getUser(name, provider);
        }
        // Read access is checked here for every branch, so a principal that exists but cannot be
        // read gives null.
        if (principal != null)
            if (_hasAccess(principal, AccessPermission.READ))
                return principal;
        return null;
    }

    /**
     * Retrieves a principal by distinguished name (DN) from the service that holds the DN.
     *
     * @param dn name of the principal to return
     * @return Returns the principal object, or null if the DN is null or empty.
     * @throws WTException
     */
    @Override
    public WTPrincipal getPrincipalByDN(String dn) throws WTException {
        logger.debug("getPrincipalByDN " + dn);
        // A null or empty DN returns null before any service is resolved.
        if (dn == null || dn.isEmpty())
            return null;
        String serviceName = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
        return getPrincipalByDN(dn, serviceName);
    }

    /**
     * Constructs a WTPrincipalReference object from a WTPrincipal object having the specified name. Also supports the
     * reserved principal names (OWNER or ALL). If the name argument has neither of these values, then the method looks
     * up a principal with that name and, if one is found, a principal reference to it is returned.
     *
     * @param name A list of characters representing a principal name.
     * @return A WTPrincipalReference object or null.
     * @deprecated
     */
    @Override
    @Deprecated
    public WTPrincipalReference getPrincipalReference(String name)
            throws WTException {
        // Reserved names are matched exactly and case-sensitively before any lookup. A null name
        // throws.
        if (name.equals("OWNER")) return WTPrincipalReference.OWNER;
        if (name.equals("ALL")) return WTPrincipalReference.ALL;
        WTPrincipal principal = getPrincipal(name);
        if (principal != null) {
            return WTPrincipalReference.newWTPrincipalReference(principal);
        }
        return null;
    }

    /**
     * Queries the directory service identified by the specified service name and returns a WTPrincipalReference for
     * the WTPrincipal with a matching name, if the caller may read it. Also supports the reserved principal names
     * (OWNER or ALL).
     *
     * @param name        A list of characters representing a principal name.
     * @param serviceName Name of the service that this request is destined.
     * @return A WTPrincipalReference object or null.
     * @deprecated
     *
     * @see getPrincipalReference(java.lang.String, wt.org.DirectoryContextProvider)
     */
    @Override
    @Deprecated
    public WTPrincipalReference getPrincipalReference(String name, String serviceName)
            throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("Get principal reference to " + name + " from service " + serviceName);
        }
        if (name.equals("OWNER")) return WTPrincipalReference.OWNER;
        if (name.equals("ALL")) return WTPrincipalReference.ALL;

        WTPrincipalReference principalReference = null;
        WTPrincipal principal = getPrincipal(name, serviceName);
        // Read access is checked here, so a principal that exists but cannot be read gives null.
        if (principal != null && _hasAccess(principal, AccessPermission.READ))
            principalReference = WTPrincipalReference.newWTPrincipalReference(principal);
        return principalReference;
    }

    /**
     * Queries all directory services associated with the specified provider and constructs a WTPrincipalReference for
     * each matching WTPrincipal object, caching principals that are not cached yet. Also supports the reserved
     * principal names (OWNER or ALL).
     *
     * @param name     A list of characters representing a principal name.
     * @param provider A Custom Directory Context Service provider.
     * @return An enumeration of WTPrincipalReference objects.
     */
    @Override
    public Enumeration getPrincipalReference(String name, DirectoryContextProvider provider)
            throws WTException {
        // A reserved name is answered with its constant alone, without querying any service.
        if (name.equals("OWNER")) {
            EnumeratorVector ev = new EnumeratorVector();
            ev.addElement(WTPrincipalReference.OWNER);
            return ev;
        } else if (name.equals("ALL")) {
            EnumeratorVector ev = new EnumeratorVector();
            ev.addElement(WTPrincipalReference.ALL);
            return ev;
        }

        Enumeration principals = getPrincipal(name, provider);
        EnumeratorVector principalReferences = new EnumeratorVector();
        while (principals.hasMoreElements()) {
            WTPrincipal principal = (WTPrincipal) principals.nextElement();
            ObjectIdentifier ufid = PersistenceHelper.getObjectIdentifier(principal);
            // Principals are cached only if they have an object identifier and no entry exists. An
            // existing entry is never replaced.
            if (ufid != null && PrincipalCacheUtil.getPrincipal(ufid) == null)
                PrincipalCacheUtil.cachePrincipal(ufid, principal);
            principalReferences.addElement(WTPrincipalReference.newWTPrincipalReference(principal));
        }
        return principalReferences;
    }

    /**
     * Queries all directory services associated with the specified provider and will either return a reference to a
     * single principal of the given type or throw an exception, if more than one generic principal is found.
     *
     * @param name       A list of characters representing a principal name.
     * @param objectType The type of principal object to return.
     * @param provider   A Custom Directory Context Service provider
     * @return A WTPrincipalReference object or null.
     * @throws WTException Thrown when more than one principal is found.
     */
    @Override
    public WTPrincipalReference getPrincipalReference(String name, Class objectType,
                                                      DirectoryContextProvider provider)
            throws WTException {
        WTPrincipal principal = null;
        WTPrincipalReference principalReference = null;

        // Reserved names are matched exactly and case-sensitively, before the type is looked at. A
        // null name throws.
        if (name.equals("OWNER")) return WTPrincipalReference.OWNER;
        if (name.equals("ALL")) return WTPrincipalReference.ALL;

        // The generic branch returns the first reference directly, without the read check applied
        // to the typed branches below.
        if (objectType.isAssignableFrom(WTPrincipal.class)) {
            Enumeration genericList = getPrincipalReference(name, provider);
            if (genericList.hasMoreElements()) {
                principalReference = (WTPrincipalReference) genericList.nextElement();
                if (genericList.hasMoreElements()) {
                    throw new AmbiguousPrincipalException(null,
                            "wt.org.orgResource",
                            "18",
                            new Object[]{name});
                }
            }
        } else if (objectType.isAssignableFrom(WTGroup.class)) {
            principal = getGroup(name, provider);
        } else if (objectType.isAssignableFrom(WTOrganization.class)) {
            principal = getOrganization(name, provider);
        } else if (objectType.isAssignableFrom(WTUser.class)) {
            principal = getUser(name, provider);
        }
        if (principal != null)
            if (_hasAccess(principal, AccessPermission.READ))
                principalReference = WTPrincipalReference.newWTPrincipalReference(principal);
        return principalReference;
    }

    /**
     * Retrieves the attributes of the principal, reading principals stored in LDAP from the directory, and returns the
     * persistent principal. Disabled principals are returned unchanged.
     *
     * @param principal The principal whose attributes will be retrieved. The principal passed in must have at least
     *                  (ufid) or (dn, repository).
     * @return The updated principal cast as a persistent.
     * @throws WTException
     */
    @Override
    public WTPrincipal inflate(WTPrincipal principal)
            throws WTException {
        return _inflate(principal, false);
    }

    private WTPrincipal _inflate(WTPrincipal principal, boolean ignoreSubs)
            throws WTException {
        WTPrincipal rfprincipal = null;
        String dn = null;
        String rfrepository = null;
        if (principal.isDisabled()) return principal;

        if (logger.isDebugEnabled()) logger.debug("inflate " + principal.getName());
        WTPrincipal inflatedPrincipal;
        if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
            dn = principal.getDn(false);
            rfrepository = principal.getRepository(false);
            // An LDAP principal without a dn or repository cannot be read from the directory, so
            // it is returned as given, neither inflated nor cached.
            if (dn == null || rfrepository == null) return principal;
            inflatedPrincipal = _readPrincipal(dn, rfrepository, false, ignoreSubs);
        } else {
            inflatedPrincipal = principal;
        }

        if (inflatedPrincipal == null)
            return inflatedPrincipal;

        if (!PersistenceHelper.isPersistent(inflatedPrincipal)) {
            // The persistable lookup may find nothing, and in that case null is returned.
            rfprincipal = _getPersistable(inflatedPrincipal, true);
            if (rfprincipal == null) return rfprincipal;
        } else {
            rfprincipal = inflatedPrincipal;
        }
        ObjectIdentifier ufid = PersistenceHelper.getObjectIdentifier(rfprincipal);
        if (ufid != null) {
            // With ignoreSubs set, the cache entry is overwritten. Otherwise a principal is cached
            // only when no entry exists yet.
            if (ignoreSubs || PrincipalCacheUtil.getPrincipal(ufid) == null) {
                PrincipalCacheUtil.cachePrincipal(ufid, rfprincipal);
            }
            // The directory key is cached only for LDAP principals. Here dn and rfrepository are
            // known to be non-null, because the earlier check returned for that case.
            if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
                PrincipalCacheUtil.cacheDirectoryKey(new DirectoryKey(dn, rfrepository), ufid);
            }
        }
        return rfprincipal;
    }

    /**
     * Retrieves the attributes of the given principals, reading principals stored in LDAP from the directory.
     * Principals that cannot be inflated are appended to the result unchanged.
     *
     * @param principals A list of WTPrincipal references. The principal passed in must have at least (ufid) or (dn,
     *                   repository).
     * @return A List of WTPrincipal objects cast as persistables.
     * @throws WTException
     */
    @Override
    public List inflateList(List<WTPrincipal> principals)
            throws WTException {
        return _inflateList(principals, false);
    }

    private List _inflateList(List<WTPrincipal> principals, boolean ignoreSubs)
            throws WTException {
        List out = new ArrayList();
        WTArrayList toGet = new WTArrayList();
        List toRemove = new ArrayList();
        WTPrincipal principal;
        String dn = null;
        String rfrepository = null;
        ListIterator principalItr = principals.listIterator();
        while (principalItr.hasNext()) {
            principal = (WTPrincipal) principalItr.next();
            WTPrincipal inflatedPrincipal;
            if (principal.isDisabled()) {
                toRemove.add(principal);
                continue;
            }
            if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
                dn = principal.getDn(false);
                rfrepository = principal.getRepository(false);
                if (dn == null || rfrepository == null) {
                    toRemove.add(principal);
                    continue;
                }
                inflatedPrincipal = _readPrincipal(dn, rfrepository, false, ignoreSubs);
            } else {
                inflatedPrincipal = principal;
            }

            if (inflatedPrincipal != null) {
                if (!PersistenceHelper.isPersistent(inflatedPrincipal)) {
                    // Non-persistent principals are collected and resolved in one batch after the
                    // loop, instead of one call each.
                    toGet.add(inflatedPrincipal);
                } else {
                    out.add(inflatedPrincipal);
                }
            }
        }
        if (!toGet.isEmpty()) {
            out.addAll(_getPersistables(toGet, true));
        }

        ListIterator outItr = out.listIterator();
        while (outItr.hasNext()) {
            principal = (WTPrincipal) outItr.next();
            ObjectIdentifier ufid = PersistenceHelper.getObjectIdentifier(principal);
            if (ufid != null) {
                if (ignoreSubs || PrincipalCacheUtil.getPrincipal(ufid) == null)
                    PrincipalCacheUtil.cachePrincipal(ufid, principal);
                if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
                    // The directory key uses the dn and repository left over from the first loop,
                    // not values read from this principal.
                    PrincipalCacheUtil.cacheDirectoryKey(new DirectoryKey(dn, rfrepository), ufid);
                }
            }
        }
        // append the disabled principals and those lacking dn or repository as they are
        out.addAll(toRemove);
        return out;
    }

    /**
     * Retrieves the attributes of the referenced principal, reading principals stored in LDAP by their object
     * identifier. Disabled principals are returned unchanged.
     *
     * @param principalRef A principal to be updated.
     * @return The updated principal cast as a persistent.
     * @throws WTException
     */
    @Override
    public WTPrincipal inflate(WTPrincipalReference principalRef)
            throws WTException {
        WTPrincipal principal = (WTPrincipal) principalRef.getObject();
        if (principal.isDisabled()) return principal;
        if (logger.isDebugEnabled()) logger.debug("inflate " + principal.getName() + " by reference");
        // LDAP principals are inflated by object identifier. Others go through
        // inflate(WTPrincipal) without ignoreSubs, so an existing cache entry is kept.
        if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal))
            return _inflateByUfid(principal, false);

        return inflate(principal);
    }

    /**
     * Queries the directory services of the provider for all principals of the given type that match the specified
     * principal name. Organizations are skipped when the user defined search criteria exclude them. Returns an
     * enumeration of principal objects.
     *
     * @param objectType The type of principal to return.
     * @param name       A list of characters representing a principal name.
     * @param provider   A Custom Directory Context Service provider.
     * @return An Enumeration of WTPrincipal objects.
     * @throws WTException
     * @see PrincipalSpec#setIncludeOrganizations(boolean)
     */
    @Override
    public Enumeration queryPrincipals(Class objectType, String name,
                                       DirectoryContextProvider provider)
            throws WTException {
        // Organizations are skipped only when user defined criteria exist and exclude them.
        // Without criteria, organizations are included.
        if (provider.getUserDefinedPrincipalsSearchCriteria() != null &&
                !provider.getUserDefinedPrincipalsSearchCriteria().isIncludeOrganizations())
            return queryPrincipals(objectType, name, provider, true);
        else return queryPrincipals(objectType, name, provider, false);
    }

    private Enumeration queryPrincipals(Class objectType, String name,
                                        DirectoryContextProvider provider,
                                        boolean skipOrg)
            throws WTException {
        ObjectVector gov = new ObjectVector();
        PrincipalSpec internalGroupsSearchCriteria = null;
        // Check for internal group.
        if (objectType.isAssignableFrom(WTGroup.class)) {
            internalGroupsSearchCriteria = provider.getInternalGroupsSearchCriteria();
            if (internalGroupsSearchCriteria != null) {
                WTPrincipal[] groups = null;
                // Look up the internal groups without access enforcement
                boolean isAdminOnServer = false;
                // Internal groups are read with access enforcement off. setAccessEnforced returns
                // the previous setting, and the finally block restores it even if the lookup
                // throws.
                boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(isAdminOnServer);
                try {
                    groups = WTContainerHelper.service.getInternalGroups(internalGroupsSearchCriteria, name);
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
                }
                if (groups != null)
                    for (int gi = 0; gi < groups.length; gi++)
                        gov.addElement(groups[gi]);
                // Clear the internal group criteria while the services are queried
                provider.setInternalGroupsSearchCriteria(null);
            }
        }

        // Process remainder.
        try {
            String[] services = provider.getSupportingServices();
            int resultLimit = provider.getUserDefinedPrincipalsSearchCriteria() == null ? 0 :
                    provider.getUserDefinedPrincipalsSearchCriteria().getSizeLimit();
            for (int i = 0; i < services.length; i++) {
                WTPrincipal[] principals = _queryPrincipals(services[i], objectType, name, provider, skipOrg);
                for (int c = 0; c < principals.length; c++)
                    gov.addElement(principals[c]);
                if (provider.getUserDefinedPrincipalsSearchCriteria() != null) {
                    if (provider.getUserDefinedPrincipalsSearchCriteria().getSizeLimit() > 0) {
                        // The shared criteria's size limit is lowered by each service's hit count,
                        // so the next service is asked only for the remainder. For example, a
                        // limit of 50 with 20 hits from the first service leaves 30 for the
                        // second, and 30 hits there ends the loop. A limit of zero or less is
                        // never tracked.
                        if (principals.length == provider.getUserDefinedPrincipalsSearchCriteria().getSizeLimit())
                            break;
                        else provider.getUserDefinedPrincipalsSearchCriteria().setSizeLimit(
                                provider.getUserDefinedPrincipalsSearchCriteria().getSizeLimit() - principals.length);
                    }
                }
            }
            // Restore internal group search criteria
            if (internalGroupsSearchCriteria != null)
                provider.setInternalGroupsSearchCriteria(internalGroupsSearchCriteria);
            // Restore result limit
            if (provider.getUserDefinedPrincipalsSearchCriteria() != null)
                provider.getUserDefinedPrincipalsSearchCriteria().setSizeLimit(resultLimit);
        } catch (WTPropertyVetoException wpve) {
            throw new WTException(wpve);
        }
        // Principals from every service and any internal groups are filtered together for read
        // access.
        return getDomainsForPrincipals(gov, AccessPermission.READ);
    }

    /**
     * Queries multiple directory service providers for all principals that match the specified principal name and
     * returns them without duplicates. Stops as soon as the size limit of a provider's user defined search criteria
     * is reached.
     *
     * @param objectType A Class specifies what type of object to search for
     * @param name       A list of characters representing a principal name.
     * @param providers  An array of Custom Directory Context Service provider instances of an organization service.
     * @return A set of WTPrincipal objects.
     * @throws WTException
     */
    @Override
    public Enumeration queryPrincipals(Class objectType, String name,
                                       DirectoryContextProvider[] providers)
            throws WTException {
        ObjectVector set = new ObjectVector();
        providerLoop:
        for (int i = 0; i < providers.length; i++) {
            Enumeration principals = queryPrincipals(objectType, name, providers[i]);
            PrincipalSpec principalSpec = null;
            // -1 means no limit applies, so with no user defined criteria every provider is read
            // to the end.
            int resultLimit = -1;
            if ((principalSpec = providers[i].getUserDefinedPrincipalsSearchCriteria()) != null)
                resultLimit = principalSpec.getSizeLimit();
            while (principals.hasMoreElements()) {
                WTPrincipal value = (WTPrincipal) principals.nextElement();
                if (!set.contains(value)) {
                    set.addElement(value);
                    // The limit is counted against the combined, de-duplicated set and not against
                    // this provider's own hits. For example, with a limit of 10 and 8 principals
                    // already gathered from earlier providers, two new ones end the search across
                    // all providers.
                    if (resultLimit > 0 && set.size() >= resultLimit) break providerLoop;
                }
            }
        }
        return set.elements();
    }

    /**
     * Creates a new principal in the system. This creates a principal (Group, Organization, or WTUser) from its
     * attributes.
     *
     * @param principal WTPrincipal object to be returned as persistent.
     * @return A persistent WTPrincipal object.
     * @throws WTException
     */
    @Override
    public WTPrincipal createPrincipal(WTPrincipal principal)
            throws WTException {
        // The caller needs create permission on the principal.
        AccessControlHelper.manager.checkAccess(principal, AccessPermission.CREATE);

        boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            return _createNewPrincipal(principal);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
        }
    }

    /**
     * Disables the specified input principal.
     *
     * @param p A persistable principal to be disabled.
     * @return p disabled principal, or null if p is null
     * @throws WTException
     * @see #disablePrincipals(WTCollection)
     */
    @Override
    public WTPrincipal disablePrincipal(WTPrincipal p)
            throws WTException {
        if (p == null) return null;
        WTCollection c = new WTArrayList(1);
        c.add(p);
        // The result holds the single disabled principal, possibly replaced by its persistent
        // counterpart.
        return (WTPrincipal) disablePrincipals(c).persistableIterator().next();
    }

    /**
     * Disables the specified input principals. Principals that are not persistent are replaced by their persistent
     * counterparts. Ad hoc permissions held by users are removed before the principals are disabled.
     *
     * @param c a collection of principals to be disabled.
     * @return a collection of disabled principals or an empty collection
     * @throws WTException
     */
    @Override
    public WTCollection disablePrincipals(WTCollection c)
            throws WTException {
        // A null or empty input gets the shared empty collection back, so callers must not add to
        // the result.
        if (c == null || c.isEmpty()) return CollectionsHelper.EMPTY_COLLECTION;
        if (logger.isDebugEnabled()) {
            Iterator itr = c.persistableIterator();
            while (itr.hasNext()) {
                WTPrincipal principal = (WTPrincipal) itr.next();
                logger.debug("disable " + principal.getPrincipalIdentifier());
            }
        }
        WTArrayList indirect = new WTArrayList();
        Iterator itr = c.persistableIterator();
        while (itr.hasNext()) {
            Persistable p = (Persistable) itr.next();
            // Non-persistent principals in the caller's collection are replaced in place by their
            // persistent counterparts, so c is modified.
            if (!PersistenceHelper.isPersistent(p)) {
                indirect.add(p);
                itr.remove();
            }
        }
        if (!indirect.isEmpty()) {
            c.addAll(_getPersistables(indirect, true));
        }

        // This check runs while access enforcement is still on. The steps after it run with
        // enforcement off.
        _checkDisablePrincipals(c);

        boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // Ad hoc permissions are removed before PRE_DISABLE is dispatched, and they are not
            // restored if the disable is vetoed later.
            removeAdHocsFromUsers(c);
            dispatchVetoableEvent("PRE_DISABLE", c);
            c = _disablePrincipals(c);
            dispatchVetoableEvent("POST_DISABLE", c);
        } catch (WTException we) {
            throw we;
        } catch (Exception e) {
            throw new WTException(e);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
        }
        return c;
    }

    private static void removeAdHocsFromUsers(WTCollection c) throws WTException {
        final WTCollection usersWithPermissions = new WTHashSet();
        final boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        Transaction transaction = null;
        try {
            // Only WTUser members are examined. Other principal types keep their permissions.
            final Iterator itr = c.subCollection(WTUser.class).persistableIterator();
            while (itr.hasNext()) {
                final WTUser user = (WTUser) itr.next();
                if (AccessControlHelper.hasPermissions(user)) {
                    usersWithPermissions.add(user);
                }
            }
            // A transaction is started only when at least one user holds permissions.
            if (!usersWithPermissions.isEmpty()) {
                transaction = new Transaction();
                transaction.start();
                AccessControlServerHelper.manager.removePermissions(usersWithPermissions, AdHocAccessKey.WNC_CONTAINER, 0L);
                PersistenceServerHelper.manager.update(usersWithPermissions);
                transaction.commit();
                // Setting the reference to null after commit limits the rollback in finally to
                // failures.
                transaction = null;
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
            if (transaction != null) {
                transaction.rollback();
            }
        }
    }

    /**
     * Enables the specified input principal if it is disabled. This restores the original name, clears the disabled
     * flag and saves the principal.
     *
     * @param p A persistable principal to be enabled.
     * @return p enabled principal
     * @throws WTException
     * @see #enablePrincipals(WTCollection)
     */
    @Override
    public WTPrincipal enablePrincipal(WTPrincipal p)
            throws WTException {
        // Null and already enabled principals are returned without firing any events.
        if (p == null || !p.isDisabled())
            return p;
        WTCollection c = new WTHashSet(1);
        c.add(p);
        WTCollection cPrincipals = enablePrincipals(c);
        // An empty result gives the argument back unchanged.
        if (cPrincipals.isEmpty())
            return p;
        return (WTPrincipal) cPrincipals.persistableIterator().next();
    }

    /**
     * Enables the specified input principals. Principals that are already enabled are returned as they are. For each
     * disabled principal this restores the original name, clears the disabled flag and saves the principal.
     *
     * @param c a collection of principals
     * @return a collection of principals which had been enabled
     * @throws WTException
     */
    @Override
    public WTCollection enablePrincipals(WTCollection c)
            throws WTException {
        if (c == null || c.isEmpty()) return new WTHashSet();
        WTCollection cPrincipals = new WTHashSet();

        Iterator itr = c.persistableIterator();
        while (itr.hasNext()) {
            WTPrincipal p = (WTPrincipal) itr.next();
            // Principals that are already enabled are taken out of the caller's collection and
            // returned unchanged. If none are disabled, no events fire and no transaction starts.
            if (!p.isDisabled()) {
                cPrincipals.add(p);
                itr.remove();
            }
        }

        if (c.isEmpty()) return cPrincipals;

        Transaction transaction = null;

        try {
            // PRE_ENABLE is dispatched before the transaction starts, so a veto leaves nothing
            // changed. POST_ENABLE runs inside it, so a veto there rolls back the save.
            dispatchVetoableMultiObjectEvent("PRE_ENABLE", c);
            transaction = new Transaction();
            transaction.start();

            itr = c.persistableIterator();
            while (itr.hasNext()) {
                WTPrincipal p = (WTPrincipal) itr.next();
                p.setName(p._unmangleName());
                p._setDisabled(false);
                if (p instanceof WTUser) {
                    ((WTUser) p).setLastSyncTime(new Date(System.currentTimeMillis()));
                }
                // Each principal is put into the transaction's global map under IGNORE_MISSING_DN
                // before the save.
                Transaction.getGlobalMap().put(IGNORE_MISSING_DN, p);
            }
            // The saved collection replaces c, so the events and the result refer to the saved
            // principals.
            c = PersistenceHelper.manager.save(c);

            dispatchVetoableMultiObjectEvent("POST_ENABLE", c);
            transaction.commit();
            // Clearing the reference after commit keeps the finally block from rolling back a
            // committed transaction.
            transaction = null;
            cPrincipals.addAll(c);
        } catch (Exception e) {
            if (e instanceof WTException) throw (WTException) e;
            throw new WTException(e);
        } finally {
            if (transaction != null) transaction.rollback();
        }
        return cPrincipals;
    }

    /**
     * Updates the specified principal after checking that the caller has modify permission on it.
     *
     * @param p Updates a specified persistable principal. Each type of principal has a specific method to update it:
     *          wt.org.OrganizationServicesManager.updatePrincipal(WTPrincipal p) wt.org.WTGroup
     *          updateGroup(WTGroup theGroup) wt.org.WTOrganization updateOrganization(WTOrganization theOrganization)
     *          wt.org.WTUser updateUser(WTUser theUser)
     * @return A persistable principal.
     * @throws WTException may occur
     */
    @Override
    public WTPrincipal updatePrincipal(WTPrincipal p)
            throws WTException {
        // MODIFY is checked with enforcement in force, before the update runs with enforcement
        // off.
        AccessControlHelper.manager.checkAccess(p, AccessPermission.MODIFY);

        boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            return _updatePrincipal(p);
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
        }
    }

    private static final Logger logger;

    private static boolean TRACE_DEPRECATION;


    private static Object IGNORE_MISSING_DN;

}
