package wt.org;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.project.Role;
import wt.query.QueryException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@RemoteInterface
public interface OrganizationServicesManager {

    public Set<WTRolePrincipal> findRolePrincipalsRepresentingGroupInContext(WTContainerRef containerRef, WTGroup group) throws WTException;

    public Enumeration findLikeOrganizations(String name, String wildcardedKey, DirectoryContextProvider context, boolean allServices) throws WTException;

    public Enumeration findLikeUsers(String attrName, String value, DirectoryContextProvider dcp) throws WTException;

    public Enumeration members(WTGroup group) throws WTException;

    public Enumeration members(WTGroup group, boolean deep) throws WTException;

    public Enumeration members(WTGroup group, boolean recursive, boolean activesOnly) throws WTException;

    public WTOrganization getOrganization(WTPrincipal principal) throws WTException;

    public WTOrganization getOrganization(String name, DirectoryContextProvider context) throws WTException;

    public WTOrganization getSuperior(WTOrganization org) throws WTException;

    public WTPrincipal move(WTPrincipal principal, DirectoryContextProvider domain) throws WTException;

    public WTCollection deleteGroups(WTCollection groups) throws WTException;

    public boolean isMember(WTGroup group, WTPrincipal member) throws WTException;

    public boolean isMember(LicenseGroups licenseGroups, WTPrincipal user) throws WTException;

    public boolean isMember(WTPrincipalReference reference, WTPrincipal principalToCheck) throws WTException;

    public boolean isMember(ObjectIdentifier groupOID, WTPrincipal member) throws WTException;

    public WTPrincipal getPrincipalByDN(String dn) throws WTException;

    public WTPrincipal getPrincipalByDN(String dn, String serviceName) throws WTException;

    public WTPrincipal getPrincipalByDN(String principalDn, String repository, boolean findOrCreate) throws WTException;

    public WTPrincipal getPrincipal(String authName) throws WTException;

    public WTPrincipal getPrincipal(ObjectIdentifier ufid) throws WTException;

    public WTPrincipal getPrincipal(String name, String serviceName) throws WTException;

    public String getDefaultDirectoryService() throws WTException;

    public DirectoryService getDirectoryService(String name) throws WTException;

    public Enumeration queryPrincipals(Class objectType, String name, DirectoryContextProvider provider) throws WTException;

    public Enumeration queryPrincipals(Class objectType, String name, DirectoryContextProvider[] providers) throws WTException;

    public Map parentGroupMap(WTPrincipal subject) throws WTException;

    public Enumeration parentGroups(WTPrincipal subject) throws WTException;

    public Enumeration parentGroups(WTPrincipal p, boolean transitive) throws WTException;

    public WTPrincipal inflate(WTPrincipal principal) throws WTException;

    public WTPrincipal inflate(WTPrincipalReference principalRef) throws WTException;

    public WTUser delete(WTUser user) throws WTException;

    public WTGroup delete(WTGroup group) throws WTException;

    public boolean addMember(WTGroup group, WTPrincipal member) throws WTException;

    public WTPrincipal[] addMembers(WTGroup group, WTPrincipal[] members) throws WTException;

    public boolean removeMember(WTGroup group, WTPrincipal member) throws WTException;

    public boolean removeMember(WTGroup group, WTPrincipal p, boolean logicalDelete) throws WTException;

    public boolean removeMembers(WTGroup group, WTPrincipal[] principals) throws WTException;

    public boolean removeMembers(WTKeyedMap oldPrincipals) throws WTException;

    public String[] getDirectoryServiceNames() throws WTException;

    public String getDirectoryServiceName(String id) throws WTException;

    public String getDirectoryServiceOfDn(String dn) throws WTException;

    public WTPrincipal createPrincipal(WTPrincipal principal) throws WTException;

    public WTPrincipal updatePrincipal(WTPrincipal p) throws WTException;

    public WTPrincipal rename(WTPrincipal princ, String newName) throws WTException;

    public WTUser getUser(String name) throws WTException;

    public WTUser getUser(String name, String service) throws WTException;

    public WTUser getUser(String name, DirectoryContextProvider context) throws WTException;

    public DirectoryContextProvider newDirectoryContextProvider(String[] services, String[] options) throws WTException;

    public DirectoryContextProvider newDirectoryContextProvider(DirectorySubtree subtree) throws WTException;

    public WTUser getAuthenticatedUser(String name) throws WTException;

    public WTGroup getGroup(String name) throws WTException;

    public WTGroup getGroup(String name, String service) throws WTException;

    public WTGroup getGroup(String name, DirectoryContextProvider context) throws WTException;

    public String getUfid(WTPrincipal p) throws WTException;

    public String[] translateAttributeNames(String service, String[] srcName, String[] dstName) throws WTException;

    public WTPrincipalReference resolveRolePrincipal(WTPrincipalReference rolePrincRef, WTContainerRef containerRef) throws WTException;

    public WTPrincipalReference getPrincipalReference(String name) throws WTException;

    public WTPrincipalReference getPrincipalReference(String name, String serviceName) throws WTException;

    public AttributeHolder createAttributeHolder() throws WTException;

    public String getDnForName(String name, Class type, String service) throws WTException;

    public List getPrincipals(List<ObjectIdentifier> objectIdentifiers) throws WTException;

    public Enumeration getPrincipal(String name, DirectoryContextProvider provider) throws WTException;

    public WTPrincipal getPrincipal(String name, Class objectType, DirectoryContextProvider provider) throws WTException;

    public Enumeration getPrincipalReference(String name, DirectoryContextProvider provider) throws WTException;

    public WTPrincipalReference getPrincipalReference(String name, Class objectType, DirectoryContextProvider provider) throws WTException;

    public List inflateList(List<WTPrincipal> principals) throws WTException;

    public WTPrincipal disablePrincipal(WTPrincipal p) throws WTException;

    public WTCollection disablePrincipals(WTCollection c) throws WTException;

    public WTPrincipal enablePrincipal(WTPrincipal p) throws WTException;

    public WTCollection enablePrincipals(WTCollection c) throws WTException;

    public WTGroup getGroupStrict(String groupName, DirectoryContextProvider contextProvider) throws WTException;

    public Enumeration getGroups(String groupName, String[] container) throws WTException;

    public Enumeration getGroups(String groupName, DirectoryContextProvider contextProvider) throws WTException;

    public Enumeration findLikeGroups(String groupNamePattern, DirectoryContextProvider contextProvider) throws WTException;

    public Enumeration allGroups() throws WTException;

    public WTUser createReplicatedUser(String name, String fullName, String desc, String email) throws WTException;

    public WTUser createDisabledReplicatedUser(String name, String fullName, String desc, String email) throws WTException;

    public WTUser findReplicatedUser(String[] name, String email) throws WTException;

    public WTUser findPersistedUser(String[] userNames, String email, String fullName, String description, PrincipalStatus status, Boolean returnInternal, Boolean withOrgAttr) throws WTException;

    public Enumeration findPersistedUsers(String[] userNames, String email, String fullName, String description, PrincipalStatus status, Boolean returnInternal, Boolean withOrgAttr) throws WTException;

    public WTPrincipal repairPrincipal(String displayName, String newDN, String dnKey) throws WTException;

    public boolean validateDn(String dn, String providerName) throws WTException;

    public WTPrincipal fixUfid(String newDn, WTPrincipal princ, String oldDN) throws WTException;

    public WTPrincipal fixUfid(String newDn, WTPrincipal princ, String oldDN, String autoReconnect) throws WTException;

    public Vector listOfInvalidPrincipals() throws WTException;

    public Vector listofInvalidPrincipals(Class principalClass, String searchBase) throws WTException, QueryException;

    public boolean validDirectoryEntry(WTPrincipal p) throws WTException;

    public WTPrincipal validateForRepairNeeded(WTPrincipalReference pRef) throws WTException;

    public WTCollection validDirectoryEntries(WTCollection localEntries) throws WTException;

    public void createNode(DirectoryInfrastructureNode node) throws WTException;

    public void deleteNode(DirectoryInfrastructureNode node) throws WTException;

    public DirectoryInfrastructureNode getNode(String distinguishedName, DirectoryContextProvider context) throws WTException;

    public void removeNodeFromCache(DirectoryInfrastructureNode node);

    public Enumeration findLikeNodes(String ldapFilter, DirectoryContextProvider context) throws WTException;

    public DirectoryInfrastructureNode rename(DirectoryInfrastructureNode node, String newName) throws WTException;

    public DirectoryInfrastructureNode move(DirectoryInfrastructureNode node, DirectoryContextProvider newLocation) throws WTException;

    public void createSubtree(DirectorySubtree subtree) throws WTException;

    public void deleteSubtree(DirectorySubtree subtree) throws WTException;

    public DirectoryContextProvider newDirectoryContextProvider(DirectoryContextProvider previousProvider, String[] services) throws WTException;

    public DirectoryContextProvider newDirectoryContextProvider(DirectoryInfrastructureNode ldapContainer) throws WTException;

    public String getOrganizationUniqueIdentifier(OrganizationOwned orgOwnedObj) throws WTException;

    public WTPrincipalReference isReferenceAccessible(WTPrincipalReference usrRef) throws WTException;

    public void dispatchPasswordChangeEvent(WTPrincipal p) throws WTException, WTPropertyVetoException;

    public Enumeration findLikeActiveAndDisabledUsers(Class type, String criteria, DirectoryContextProvider[] providers) throws WTException;

    public Enumeration findActiveAndDisabledUsersByName(Class<?> type, String name, DirectoryContextProvider[] providers) throws WTException;

    public Enumeration findLikeDisabledUsers(String criteria) throws WTException;

    public boolean removeMembers(WTGroup group, WTPrincipal[] principals, boolean logicalDelete) throws WTException;

    public WTRolePrincipal getRolePrincipal(String name, WTContainerRef context, boolean throwIfAbsent, Locale locale) throws WTException;

    public HashMap getRolePrincipalsForContext(WTContainerRef context, Locale locale) throws WTException;

    public WTUser findDisabledUser(long id) throws WTException;

    public void updateUserPhoto(WTUser wtUser, String photoName, File photoFile) throws WTException;

    public void updateUserPhoto(String userName, String photoName, File photoFile) throws WTException;

    public void deleteUserPhoto(WTUser wtUser) throws WTException;

    public wt.content.ContentItem getUserPhoto(WTUser wtUser) throws WTException;

    public Map<WTGroup, Set<WTPrincipalReference>> membersOfInternalGroups(Set<WTGroup> internalParents) throws WTException;

    public WTUser findPendingUser(final String email) throws WTException;

    public Role getRoleForName(String s, WTContainerRef wtcontainerref) throws WTException;

    public WTArrayList performUserSynchronizationFromLdapToDatabase(WTArrayList wtArrayList) throws WTException;

    public boolean isOrganizationDisplayEnabled();

    public boolean isUserNameAvailable(String name) throws WTException;
}
