package wt.org;
import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import wt.access.AccessPermission;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.OrganizationSync;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainerHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.preference.PreferenceHelper;
import wt.services.StandardManager;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;

/**
 * This class provides the standard implementation for the methods in the
 * OrganizationServicesManager interface.
 *
 * @see wt.org.OrganizationServicesManager
 */
public class StandardOrganizationServicesManager
        extends StandardManager
        implements OrganizationServicesManager, java.io.Serializable {

    /**
     * This cache is shared by every instance. It tracks users whose organization is null.
     */
    private static WTPrincipalCache principalCache;

    /**
     * Query for Principals in the JNDI referenced data source.
     *
     * <BR><BR><B>Supported API: </B>false
     *
     * @param adapter Service name for the adapter to be used.
     * @param type Class of Principal to query for.
     * @param query Query to be executed.
     * @param provider DirectoryContextProvider to be used.
     * @param exactType - if true, disallow subtypes of specified type.
     *
     * @return Found Principals.
     *
     * @throws WTException Generic wrapper exception
     */
    private WTPrincipal[] _queryPrincipals(final String adapter, final Class type,
                                           String query,
                                           final DirectoryContextProvider provider,
                                           final boolean exactType) throws WTException {
        // This one buffer collects the clause for every applicable type. The attribute set merges
        // the attributes requested for all of them.
        StringBuffer searchFilter = new StringBuffer(64);
        HashSet<String> attrSet = new HashSet<String>(16);
        int numSearchSpecs = 0;
        String searchBase = null;
        ArrayList<WTPrincipal> matchingPrincipals = new ArrayList<WTPrincipal>(64);

        try {
            if (query != null) {
                // Only the first "uniqueMember" in the query is renamed, and only when the adapter
                // maps it to a different name.
                if (query.startsWith("uniqueMember=")) {
                    String uniqueMemberMapping = DirContext.getMapping(adapter, "group.uniqueMember");
                    if (!uniqueMemberMapping.equals("uniqueMember")) {
                        // replace attribute name in query with the appropriate mapped value
                        query = query.replaceFirst("uniqueMember", uniqueMemberMapping);
                    }
                }
            }

            DirectoryQueryTranslator translator = new DirectoryQueryTranslator();

            // An exact match always applies. Unless exactType is set, any supertype of WTUser also
            // applies, so a query for a common supertype covers users, groups and organizations in
            // one combined filter.
            if (type.equals(WTUser.class) || (!exactType && type.isAssignableFrom(WTUser.class))) {
                HashMap<String, String> attrMap = OrganizationServicesHelper.getAttributeMap(adapter,
                        WTUser.class);
                translator.setExpression(query);
                translator.setAttributeMap(attrMap);
                String xlatedQuery = translator.translate();
                String service = translator.getService();

                // A base search reads a single entry by its DN and ends the whole query. Any other
                // types still to be handled are not searched.
                if (translator.isBaseSearch()) {
                    WTPrincipal matchedPrincipal = performBaseLookup(adapter, translator);
                    return matchedPrincipal == null ? new WTPrincipal[0] :
                        new WTPrincipal[] {matchedPrincipal};
                }
                // A query aimed at another service yields nothing from this adapter.
                if (service != null && !service.equalsIgnoreCase(adapter)) {
                    return new WTPrincipal[0];
                }
                String objectClass = OrganizationServicesHelper.ldapManager.getLdapObjectClass(
                        adapter, WTUser.class);
                // An empty object class means the type is not mapped for this adapter, so it adds
                // no clause and is not counted.
                if (!objectClass.equals("")) {
                    searchFilter = applySearchCriteria(adapter, provider, xlatedQuery, objectClass,
                            WTUser.class, searchFilter, attrMap.get("name"));
                    String[] attrList = OrganizationServicesServerHelper.getAttributeList(adapter,
                            WTUser.class);
                    for (int i = 0; i < attrList.length; ++i) {
                        attrSet.add(attrList[i]);
                    }
                    ++numSearchSpecs;
                }
                // Remove the filter on the adapter's organization from the search criteria;
                // any other organization filter yields no users.
                String orgAdaptor = OrganizationServicesHelper.getOrgAdaptorForService(
                        adapter);
                String orgMapping = DirContext.getMapping(adapter, "user.o");
                if (orgAdaptor != null) {
                    // The adapter's own organization filter is removed from the user filter. For
                    // example, with mapping "o" and organization "Eng", the text "(o=Eng)" is cut
                    // out. If a filter names any other organization, this adapter returns no
                    // principals at all.
                    String availableOrgString = "(" + orgMapping + "=" + orgAdaptor + ")";
                    String searchString = searchFilter.toString();
                    int index = searchString.indexOf(availableOrgString);
                    if (index >= 0) {
                        searchString = searchString.substring(0, index) +
                                searchString.substring(index + availableOrgString.length());
                        searchFilter = new StringBuffer(searchString);
                    }
                    else {
                        index = searchString.indexOf("(" + orgMapping + "=");
                        if (index >= 0) {
                            return new WTPrincipal[0];
                        }

                    }
                }
            }

            if (type.equals(WTGroup.class) || (!exactType && type.isAssignableFrom(WTGroup.class))) {
              PrincipalSpec internalGroupsSearchCriteria = provider.
                  getInternalGroupsSearchCriteria();
                if(internalGroupsSearchCriteria != null){
                    getInternalGroups(internalGroupsSearchCriteria, query, matchingPrincipals);
                }

                HashMap<String, String> attrMap = OrganizationServicesHelper.getAttributeMap(adapter,
                        WTGroup.class);
                translator.setExpression(query);
                translator.setAttributeMap(attrMap);
                String xlatedQuery = translator.translate();
                String service = translator.getService();

                // Unlike the user and organization branches, this branch keeps the internal groups
                // that were already collected when it returns early.
                if (translator.isBaseSearch()) {
                    WTPrincipal matchedPrincipal = performBaseLookup(adapter, translator);
                    if (matchedPrincipal != null) {
                        matchingPrincipals.add(matchedPrincipal);
                    }
                    return matchingPrincipals.toArray(
                            new WTPrincipal[matchingPrincipals.size()]);
                }
                if (service != null && !service.equalsIgnoreCase(adapter)) {
                    return matchingPrincipals.toArray(new WTPrincipal[matchingPrincipals.size()]);
                }

                String objectClass = OrganizationServicesHelper.ldapManager.getLdapObjectClass(
                        adapter, WTGroup.class);
                if (!objectClass.equals("")) {
                    searchFilter = applySearchCriteria(adapter, provider, xlatedQuery, objectClass,
                            WTGroup.class, searchFilter, attrMap.get("name"));
                    String[] attrList = OrganizationServicesServerHelper.getAttributeList(adapter,
                            WTGroup.class);
                    for (int i = 0; i < attrList.length; ++i) {
                        attrSet.add(attrList[i]);
                    }
                    ++numSearchSpecs;
                }
            }

            if (type.equals(WTOrganization.class) ||
                (!exactType && type.isAssignableFrom(WTOrganization.class))) {
                HashMap<String, String> attrMap = OrganizationServicesHelper.getAttributeMap(adapter,
                        WTOrganization.class);
                translator.setExpression(query);
                translator.setAttributeMap(attrMap);
                String xlatedQuery = translator.translate();
                String service = translator.getService();

                if (translator.isBaseSearch()) {
                    WTPrincipal matchedPrincipal = performBaseLookup(adapter, translator);
                    return matchedPrincipal == null ? new WTPrincipal[0] :
                        new WTPrincipal[] {matchedPrincipal};
                }
                if (service != null && !service.equalsIgnoreCase(adapter)) {
                    return new WTPrincipal[0];
                }
                String objectClass = OrganizationServicesHelper.ldapManager.getLdapObjectClass(
                        adapter, WTOrganization.class);
                if (!objectClass.equals("")) {
                    searchFilter = applySearchCriteria(adapter, provider, xlatedQuery, objectClass,
                            WTOrganization.class, searchFilter, attrMap.get("name"));
                    String[] attrList = OrganizationServicesServerHelper.getAttributeList(adapter,
                            WTOrganization.class);
                    for (int i = 0; i < attrList.length; ++i) {
                        attrSet.add(attrList[i]);
                    }
                    ++numSearchSpecs;
                }
            }

            boolean isLdap = true;

            searchBase = provider.getSearchBase(adapter);
            if (searchBase == null) {
                searchBase = DirContext.getJNDIAdapterSearchBase(adapter);
            }

            if (type.equals(WTGroup.class)) {
                ClassInfo teamContainerInfo = WTIntrospector.getClassInfo(ContainerTeamManaged.class);
                ClassInfo[] teamContainerTypesInfo = teamContainerInfo.getDescendentInfos();
                for (int i=0; i < teamContainerTypesInfo.length; i++) {
                    ClassInfo teamContInfo = teamContainerTypesInfo[i];

                    if (teamContInfo.isConcrete() && teamContInfo.isPersistable()) {
                        Class curTeamContainerClass = teamContInfo.getConcreteClass();

                        // A search base that contains the class name of a concrete, persistable
                        // team container refers to container groups. Such groups are not looked up
                        // in the directory.
                        if (searchBase.indexOf(curTeamContainerClass.getName()) != -1) {
                            isLdap = false;

                            break;
                        }
                    }
                }
            }

            if (type.equals(WTGroup.class) && isLdap) {
                Enumeration filteredAdapters = DirContext.getFilteredJNDIAdapterNamesForGroups();
                ArrayList<Object> filteredAdaptersList = Collections.list(filteredAdapters);
                // Groups are searched in the directory only for adapters that are listed as
                // filtered for groups. Otherwise only the internal groups collected earlier are
                // returned.
                if (!filteredAdaptersList.contains(adapter)) {
                    isLdap = false;
                }
            }

            if (isLdap) {
                PrincipalSpec pSpec = provider.getUserDefinedPrincipalsSearchCriteria();
                // A size limit of 0 means no limit. A positive limit caps the combined result, and
                // that result includes any internal groups.
                int sizeLimit = 0;
                if (pSpec != null) {
                    sizeLimit = pSpec.getSizeLimit();
                }
                String searchScope = provider.getSearchScope(adapter);
                if (searchScope == null) {
                    searchScope = DirContext.getJNDIAdapterSearchScope(adapter);
                }
                query = searchFilter.toString();
                if (numSearchSpecs > 1) {
                    // Each applied type adds one "(&...)" clause to the shared filter, so two or
                    // three clauses are ORed together, as in
                    // "(|(&(objectClass=u)...)(&(objectClass=g)...))". With no clause the
                    // directory is not queried, and only the internal groups gathered earlier are
                    // returned.
                    query = "(|" + searchFilter + ")";
                }
                else if (numSearchSpecs != 1) {
                    return matchingPrincipals.toArray(
                            new WTPrincipal[matchingPrincipals.size()]);
                }
                Iterator<?> matchesFromLdap = OrganizationServicesHelper.ldapManager.
                        queryPrincipalsFromLdap(query, searchScope, searchBase, adapter,
                                                attrSet.toArray(new String[attrSet.size()]),
                                                sizeLimit);

                if (matchesFromLdap != null) {
                    // Each element is a batch of principals. Null entries are dropped, and only
                    // the principals the READ domain check returns are kept.
                    while (matchesFromLdap.hasNext()) {
                        // filter the LDAP principals post-search through the domain access layer
                        WTPrincipal[] ldapMatches = (WTPrincipal[]) matchesFromLdap.next();
                        // first extract out the valid WTPrincipals
                        ObjectVector validPrincipals = new ObjectVector();
                        for (int i = 0; i < ldapMatches.length; i++) {
                            if (ldapMatches[i] != null) {
                                validPrincipals.addElement(ldapMatches[i]);
                            }
                        }
                        // pass the valid WTPrincipals through the domain access layer
                        ArrayList<Object> accessResults = Collections.list(getDomainsForPrincipals(validPrincipals,
                                AccessPermission.READ));
                        // add the readable principals, stopping at the size limit
                        for (int i = 0; i < accessResults.size(); i++) {
                            matchingPrincipals.add((WTPrincipal) accessResults.get(i));
                            // The limit is checked both inside and after the batch loop, so
                            // reading stops as soon as the cap is reached.
                            if (sizeLimit > 0 && matchingPrincipals.size() >= sizeLimit) {
                                break;
                            }
                        }
                        if (sizeLimit > 0 && matchingPrincipals.size() >= sizeLimit) {
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // WTExceptions pass through unchanged. Any other exception is wrapped.
            if (e instanceof WTException) {
                throw (WTException) e;
            }
            else {
                throw new WTException(e);
            }
        }

        return matchingPrincipals.toArray(new WTPrincipal[matchingPrincipals.size()]);
    }

    /**
     * This appends to the caller's list. A null result adds nothing.
     */
    private void getInternalGroups(PrincipalSpec internalGroupsSearchCriteria, String query, ArrayList<WTPrincipal> matchingPrincipals) throws
            WTException {
        WTPrincipal[] principals = WTContainerHelper.service.getInternalGroups(
                internalGroupsSearchCriteria, query);
        if(principals != null){
            for(int i=0; i<principals.length; i++){
                matchingPrincipals.add(principals[i]);
            }
        }
    }

    /**
     * Append the search criteria to search filter.
     *
     * <BR><BR><B>Supported API: </B>false
     *
     * @param adapter Service name for the adapter to be used.
     * @param provider DirectoryContextProvider to be used.
     * @param query Query to be executed.
     * @param ldapClass ldap objectclass.
     * @param ooClass wt Class of Principal to query for.
     * @param searchFilter Search filter string
     * @param mappedNameAttr mapped attribute for the name field.
     *
     * @return Search filter StringBuffer
     *
     */
    private StringBuffer applySearchCriteria(final String adapter,
                                             final DirectoryContextProvider provider,
                                             String query,
                                             final String ldapClass,
                                             final Class ooClass,
                                             StringBuffer searchFilter,
                                             final String mappedNameAttr) {
        searchFilter.append("(&(objectClass=");
        searchFilter.append(ldapClass);
        searchFilter.append(')');

        // Don't insert these illegal character search checks if they are to be bypassed.
        if (!OrganizationServicesHelper.PRINCIPAL_NAME_ILLEGAL_CHAR_CHECK_BYPASS) {
            // Principal names may not use the illegal name characters, so exclude
            // names containing any of them from the search.
            searchFilter.append("(!(|");
            for (int i = 0; i < OrganizationServicesHelper.PRINCIPAL_NAME_INVALID_CHARS.length; i++) {
                String strIllegalChar;
                if (OrganizationServicesHelper.PRINCIPAL_NAME_INVALID_CHARS[i] == '\\') {
                    // In an LDAP filter a backslash must be written as the escape "\5c". The other
                    // illegal characters are appended unescaped.
                    strIllegalChar = "\\5c";
                }
                else {
                    strIllegalChar = Character.toString(OrganizationServicesHelper.
                            PRINCIPAL_NAME_INVALID_CHARS[i]);
                }
                // Each illegal character adds a term such as "(cn=*;*)". The enclosing "(!(|...))"
                // drops every entry whose name contains any of these characters.
                searchFilter.append("(" + mappedNameAttr + "=*" + strIllegalChar + "*)");
            }
            searchFilter.append("))");
        }

        String mySearchCriteria = provider.getSearchCriteria(adapter, ooClass);
        if (mySearchCriteria != null) {
            // Provider criteria are wrapped in parentheses unless they already start with one, so
            // they form a single term inside the AND clause.
            if (mySearchCriteria.startsWith("(")) {
                searchFilter.append(mySearchCriteria);
            }
            else {
                searchFilter.append('(');
                searchFilter.append(mySearchCriteria);
                searchFilter.append(')');
            }
        }

        // A query that already opens with "(&" loses those two characters, so its terms join the
        // AND clause opened above and its own closing parenthesis closes that clause. Any other
        // query is appended whole and a parenthesis is added. With class "person", the query
        // "(&(cn=a*)(mail=*))" gives "(&(objectClass=person)(cn=a*)(mail=*))", and the query
        // "(cn=a*)" gives "(&(objectClass=person)(cn=a*))".
        if (query.startsWith("(&")) {
            searchFilter.append(query.substring(2));
        }
        else {
            searchFilter.append(query);
            searchFilter.append(')');
        }

        return searchFilter;
    }

    /**
     * Perform the base lookup without a search.
     *
     * <BR><BR><B>Supported API: </B>false
     *
     * @param adapter Service name for the adapter to be used.
     * @param translator DirectoryQueryTranslator to be used.
     *
     * @return Principal
     *
     * @exception WTException Generic wrapper exception
     */
    private WTPrincipal performBaseLookup(final String adapter,
                                          final DirectoryQueryTranslator translator) throws
            WTException {
        // This returns null unless the DN belongs to the given adapter. Service names are compared
        // without regard to case.
        String dn = translator.getDn();
        String service = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
        WTPrincipal matchedPrincipal = null;
        if (adapter.equalsIgnoreCase(service)) {
            matchedPrincipal = _readPrincipal(dn, adapter);
        }
        return matchedPrincipal;
    }

    /**
     * Update Principal in backing store.  This can throw an exception if there is no Principal
     * which corresponds with the one passed in.
     *
     * <BR><BR><B>Supported API: </B>false
     *
     * @param principal Principal in backing store with which to resolve any ambiguities.
     *
     * @return Updated Principal.
     *
     * @exception WTException Generic wrapper exception
     */
    private WTPrincipal _updatePrincipal(final WTPrincipal principal) throws
            WTException {
        // The name is validated before the store or the directory is touched, so an invalid name
        // changes nothing.
        OrganizationServicesHelper.validatePrincipalName(principal.getName());

        String dn = null;

        try {
            WTPrincipal persistablePrincipal = null;
            WTPrincipal oldPrincipal = null;
            // A principal that is not persistent is resolved to its stored counterpart. Restore
            // then copies the persist info onto the passed object, so the later modify updates the
            // existing row instead of failing.
            if (!PersistenceHelper.isPersistent(principal)) {
                persistablePrincipal = _getPersistable(principal, true);
            }
            WTPrincipal restored;
            if (persistablePrincipal == null) {
                restored = (WTPrincipal) PersistenceServerHelper.manager.
                        restore(principal);
            }
            else {
                restored = (WTPrincipal) PersistenceServerHelper.manager.
                        restore(persistablePrincipal);
            }
            principal.setPersistInfo(restored.getPersistInfo());
            principal.setAllOtherPersistInfo(restored);

            // Save the modified attributes of the principals
            if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
                dn = principal.getDn();
                String service = principal.getRepository();
                oldPrincipal = _readPrincipal(dn, service, true);
                _updateExternalAndReplicatedGroups(principal, oldPrincipal, dn, service);
            }

            // For a user, update the last sync time instead of syncing here.
            if (principal instanceof WTUser) {
                WTUser ufsu = (WTUser) principal;
                // Users record a fresh sync time. The password is stripped from the attribute map
                // before the principal is stored.
                ufsu.setLastSyncTime(new Date(System.currentTimeMillis()));
                // Strip password from attribute map.
                ufsu.clearPasswordFromAttributesMap();
            }

            if (logger.isDebugEnabled()) {
                logger.debug(
                        "In _updatePrincipal, principal being stored <" +
                        principal + ">");
            }

            WTPrincipal persistedPrincipal = (WTPrincipal)
                    PersistenceHelper.manager.modify(principal);

            Boolean syncAfterChangingDomain = (Boolean) PreferenceHelper.service.getValue(
                    "CHANGE_DOMAIN", "Windchill");
            // An unset preference counts as true.
            if (syncAfterChangingDomain == null) {
                syncAfterChangingDomain = new Boolean(true);
            }

            // Sync the user only if the preference is set to true.
            if (syncAfterChangingDomain && oldPrincipal != null &&
                (oldPrincipal instanceof WTUser) && (persistedPrincipal instanceof WTUser)) {
                // get the old principal's organization
                WTOrganization oldPrincipalOrg = oldPrincipal.getOrganization();
                // If the user's organization changed, sync the user for the new organization details

                if (persistedPrincipal.getOrganization() != null) {
                    // The prior organization is stored in the transaction's local map, keyed by
                    // principal. The map is created on first use and shared by every update in the
                    // same transaction.
                    Transaction transaction = Transaction.getCurrentTransaction();
                    if (transaction != null) {
                        Map localMap = transaction.getLocalMap();

                        if (localMap.get(OLD_ORGANIZATION_OF_USER) == null) {
                            WTKeyedMap keyedMap = new WTKeyedHashMap();
                            keyedMap.put(persistedPrincipal, oldPrincipalOrg);
                            transaction.getLocalMap().put(OLD_ORGANIZATION_OF_USER, keyedMap);
                        }
                        else {
                            ((WTKeyedMap)localMap.get(OLD_ORGANIZATION_OF_USER)).
                            put(persistedPrincipal, oldPrincipalOrg);
                        }
                    }

                    // The user is synced when the organization name changed or the old user had
                    // none.
                    if (oldPrincipal instanceof WTUser) {
                        if (((WTUser)oldPrincipal).getOrganizationName() != null) {
                            if (!((WTUser)oldPrincipal).getOrganizationName().equals(((WTUser)persistedPrincipal).getOrganizationName())) {
                                OrganizationSync.syncUser(persistedPrincipal.getName());
                            }
                        }
                        else {
                            OrganizationSync.syncUser(persistedPrincipal.getName());
                        }
                    }
                    // A user who now has an organization is removed from the shared cache of users
                    // without one.
                    if (principalCache.hasUserWithoutOrg(
                        persistedPrincipal.getPersistInfo().getObjectIdentifier())) {
                        principalCache.removeUserWithoutOrg(
                            persistedPrincipal.getPersistInfo().getObjectIdentifier());
                    }
                } else {
                    // If the new organization is null, the user is synced only when the old user
                    // had one. The user is then recorded as having no organization.
                    if (oldPrincipal instanceof WTUser) {
                        if (((WTUser)oldPrincipal).getOrganizationName() != null) {
                            OrganizationSync.syncUser(persistedPrincipal.getName());
                        }
                    }
                    principalCache.addUserWithoutOrgs(
                        persistedPrincipal.getPersistInfo().getObjectIdentifier());
                }

            }
            // A null DN means the principal is stored only in the database. The persisted copy is
            // returned, or null if it cannot be resolved or lacks READ access.
            if (dn == null) { // AttributesMap not stored in LDAP
                WTPrincipal result = null;
                if (!PersistenceHelper.isPersistent(persistedPrincipal)) {
                    WTPrincipal principalFromCache = _getPersistable(
                            persistedPrincipal, true);
                    if (principalFromCache == null) {
                        return result;
                    }
                    else {
                        persistedPrincipal = principalFromCache;
                    }
                }
                ObjectIdentifier identity = PersistenceHelper.getObjectIdentifier(persistedPrincipal);
                WTPrincipal principalFromCache = PrincipalCacheUtil.getPrincipal(identity);
                if (principalFromCache == null) {
                    // The principal is cached only when the cache holds no entry for this
                    // identity.
                    PrincipalCacheUtil.cachePrincipal(identity, persistedPrincipal);
                }
                result = persistedPrincipal;
                if (result != null && !_hasAccess(result, AccessPermission.READ)) {
                    result = null;
                }
                return result;
            }
            else {
                // Directory principals are read again by DN, so the result reflects what the
                // directory now holds.
                return getPrincipalByDN(dn);
            }
        }
        catch (Exception e) {
            if (e instanceof WTException) {
                throw (WTException) e;
            }
            else {
                throw new WTException(e);
            }
        }
    }

    private void _updateExternalAndReplicatedGroups(final WTPrincipal modifiedPrincipal,
                                                    final WTPrincipal oldPrincipal, final String dn,
                                                    final String service) throws WTException {
        try {
            HashMap<String, String> attrMap = OrganizationServicesHelper.getAttributeMap(
                    service, modifiedPrincipal.getClass());
            // An absent directory entry cannot be updated. The DN is reported in the exception.
            if (oldPrincipal == null) {
                throw new OrganizationServicesException(null, "wt.org.orgResource", "16",
                                                        new Object[] {dn});
            }
            HashMap<String, Object> modifiedAttrValues = modifiedPrincipal.getFieldValueMap();
            HashMap<String, Object> oldAttrValues = oldPrincipal.getFieldValueMap();
            HashMap<String, String[]> updatedAttrValuesMap = new HashMap<String, String[]>(modifiedAttrValues.
                    size());
            // The helper fills both collections: changed values to replace and set-valued
            // attributes to delete.
            HashSet<String> deletedAttributes = new HashSet<String>(8); // keeps track of the set-valued attributes in the principal, whose values need to
            // be deleted, for rollback handling
            _updateAttributesForPrincipal(modifiedPrincipal, attrMap, modifiedAttrValues,
                                          oldAttrValues, updatedAttrValuesMap, deletedAttributes);

            if (updatedAttrValuesMap.size() > 0) {
                // The directory change is made at once in its own transaction. The listener pushed
                // here puts the old values back if that transaction rolls back.
                Transaction trans = new Transaction();
                try {
                    trans.start();
                    List<String> operands = new ArrayList<String>();
                    Iterator<String> attributeNames = updatedAttrValuesMap.keySet().iterator();
                    while (attributeNames.hasNext()) {
                        String attributeName = (String) attributeNames.next();
                        String[] attributeValues = (String[]) updatedAttrValuesMap.get(attributeName);
                        for (int i = 0; i < attributeValues.length; i++) {
                            if (attributeValues[i] != null) {
                                // Every non-null value becomes its own "name=value" operand, so a
                                // multi-valued attribute gives several operands.
                                operands.add(attributeName + "=" + attributeValues[i]);
                            }
                        }
                    }
                    String[] replacedAttributeValues = (String[]) operands.toArray(new String[operands.size()]);
                    OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(service, dn,
                            "replace",
                            replacedAttributeValues);

                    // register a rollback handler
                    final Iterator<String> existingAttributes = oldAttrValues.keySet().iterator();
                    OrganizationServicesHelper.push(
                        new TransactionListener() {

                        public void notifyCommit() {
                        }

                        // restores the principal's previous attribute values
                        public void notifyRollback() {
                            // Rollback failures are only logged, and only in debug mode. They are
                            // never rethrown.
                            if (DEBUG && DebugProperties.isReport(DirectoryHelperSvr.class)) {
                                LOG.report(
                                        "Handling rollback of updating the principal's modified attribute values dn: " +
                                        dn);
                            }
                            try {
                                List operands = new ArrayList();
                                while (existingAttributes.hasNext()) {
                                    String attributeName = (String) existingAttributes.next();
                                    String[] attributeValues = (String[]) oldAttrValues.get(attributeName);
                                    for (int j = 0; j < attributeValues.length; j++) {
                                        if (attributeValues[j] != null) {
                                            operands.add(attributeName + "=" + attributeValues[j]);
                                        }
                                    }
                                }
                                String[] undoReplacedAttributeValues =
                                        (String[]) operands.toArray(new String[operands.size()]);
                                OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(service, dn,
                                        "replace",
                                        undoReplacedAttributeValues);
                                if (logger.isDebugEnabled()) {
                                    logger.debug("update principal " + dn + " in " + service);
                                }
                            }
                            catch (Exception e) {
                                if (DEBUG) {
                                    if (DebugProperties.isReport(DirectoryHelperSvr.class)) {
                                        LOG.report(
                                                "Unable to rollback the updation of the principal's modified attribute values for dn: " +
                                                dn);
                                    }
                                    if (DebugProperties.isException(DirectoryHelperSvr.class)) {
                                        LOG.exception(e, true);
                                    }
                                }
                            }
                        }});
                    trans.commit();
                    // Clearing the reference marks the commit, so the finally block rolls back
                    // only when an exception left the transaction open.
                    trans = null;
                }
                catch (Exception e) {
                    if (e instanceof WTException) {
                        throw (WTException) e;
                    }
                    else {
                        throw new WTException(e);
                    }
                }
                finally {
                    if (trans != null) {
                        trans.rollback();
                    }
                }
            }

            // The delete sends attribute names only. A rollback sends the same names back with
            // "add".
            if (deletedAttributes.size() > 0) {
                Transaction trans = new Transaction();
                try {
                    trans.start();
                    List<String> operands = new ArrayList<String>();
                    Iterator<String> deletedAttributesIterator = deletedAttributes.iterator();
                    // This buffer is used only for the debug message.
                    StringBuffer sb = new StringBuffer(32);
                    while (deletedAttributesIterator.hasNext()) {
                        String deletedAttribute = (String) deletedAttributesIterator.next();
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(deletedAttribute);
                        operands.add(deletedAttribute);
                    }
                    String[] deletedAttributeValues = (String[]) operands.toArray(new String[operands.size()]);
                    OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(service, dn,
                            "delete",
                            deletedAttributeValues);
                    if (logger.isDebugEnabled()) {
                        logger.debug("remove { " + sb + " } from principal '" + dn + "'");
                    }
                    // register a rollback handler
                    final Iterator<String> deletedAttributesForRollback = deletedAttributes.iterator();

                    OrganizationServicesHelper.push(
                        new TransactionListener() {

                        public void notifyCommit() {
                        }

                        // adds the deleted attribute values back
                        public void notifyRollback() {
                            if (DEBUG && DebugProperties.isReport(DirectoryHelperSvr.class)) {
                                LOG.report(
                                        "Handling rollback of deleting the principal's deleted attribute values for dn: " +
                                        dn);
                            }
                            try {
                                List operands = new ArrayList();
                                StringBuffer sb = new StringBuffer(32);
                                while (deletedAttributesForRollback.hasNext()) {
                                    String deletedAttribute = (String) deletedAttributesForRollback.next();
                                    if (sb.length() > 0) {
                                        sb.append(", ");
                                    }
                                    sb.append(deletedAttribute);
                                    operands.add(deletedAttribute);
                                }
                                String[] deletedAttributeValues = (String[]) operands.toArray(new String[operands.size()]);
                                OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(service, dn,
                                        "add",
                                        deletedAttributeValues);
                                if (logger.isDebugEnabled()) {
                                    logger.debug("added back { " + sb + " } to principal '" + dn + "'");
                                }
                            }
                            catch (Exception e) {
                                if (DEBUG) {
                                    if (DebugProperties.isReport(DirectoryHelperSvr.class)) {
                                        LOG.report(
                                                "Unable to rollback the deletion of the principal's deleted attribute values for dn: " +
                                                dn);
                                    }
                                    if (DebugProperties.isException(DirectoryHelperSvr.class)) {
                                        LOG.exception(e, true);
                                    }
                                }
                            }
                        }});
                    trans.commit();
                    trans = null;
                }
                catch (Exception e) {
                    if (e instanceof WTException) {
                        throw (WTException) e;
                    }
                    else {
                        throw new WTException(e);
                    }
                }
                finally {
                    if (trans != null) {
                        trans.rollback();
                    }
                }
            }
        }
        catch (Exception e) {
            if (e instanceof WTException) {
                throw (WTException) e;
            }
            else {
                throw new WTException(e);
            }
        }
    }

    private static final boolean DEBUG;
    private static final DebugWriter LOG;
    private static final Logger logger;
    /**
     * This is the transaction local map key for the principal-to-old-organization map built in
     * _updatePrincipal.
     */
    public static final Object OLD_ORGANIZATION_OF_USER;
}
