package wt.org;

import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public interface OrganizationServicesManager {

    public Set<WTRolePrincipal> findRolePrincipalsRepresentingGroupInContext(WTContainerRef containerRef, WTGroup group) throws WTException;

    public Enumeration findLikeOrganizations(String name, String wildcardedKey, DirectoryContextProvider context, boolean allServices) throws WTException;

    public Enumeration findLikeUsers(String attrName, String value, DirectoryContextProvider dcp) throws WTException;

    public Enumeration members(WTGroup group) throws WTException;

    public Enumeration members(WTGroup group, boolean deep) throws WTException;

    public Enumeration members(WTGroup group, boolean recursive, boolean activesOnly) throws WTException;

    public WTOrganization getOrganization(WTPrincipal principal) throws WTException;

    public WTOrganization getOrganization(String name, DirectoryContextProvider context) throws WTException;

    public WTPrincipal move(WTPrincipal principal, DirectoryContextProvider domain) throws WTException;

    public WTCollection deleteGroups(WTCollection groups) throws WTException;

    public boolean isMember(WTGroup group, WTPrincipal member) throws WTException;

    public boolean isMember(WTPrincipalReference reference, WTPrincipal principalToCheck) throws WTException;

    public boolean isMember(ObjectIdentifier groupOID, WTPrincipal member) throws WTException;

    public WTPrincipal getPrincipalByDN(String dn) throws WTException;

    public WTPrincipal getPrincipalByDN(String dn, String serviceName) throws WTException;

    public WTPrincipal getPrincipalByDN(String principalDn, String repository, boolean findOrCreate) throws WTException;

    public WTPrincipal getPrincipal(String authName) throws WTException;

    public WTPrincipal getPrincipal(ObjectIdentifier ufid) throws WTException;

    public WTPrincipal getPrincipal(String name, String serviceName) throws WTException;

    public String getDefaultDirectoryService() throws WTException;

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
}
