package wt.inf.container;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import wt.admin.AdminDomainRef;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.inf.library.WTLibrary;
import wt.method.RemoteInterface;
import wt.org.DirectoryContextProvider;
import wt.org.DirectorySubtree;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Remotely callable container service. The server helper instead obtains WTContainerServiceSvr
 * from the manager service.
 */
@RemoteInterface
public interface WTContainerService {

    /**
     * Whether the given user may create objects of the given class.
     */
    boolean canCreate(Class contained, WTUser creator)
        throws WTException;

    /**
     * Whether the given user may create objects of the given class
     * in the given container.
     */
    boolean canCreate(Class contained, WTUser creator,
        WTContainerRef containerRef)
        throws WTException;
    
    /**
     * Change the parent domain of the container.
     * Will create the public home domain and public subdomains and any necessary ancestors.
     *
     * @param container the container
     * @param parentDomain the parent domain. if null, the container will become top-level.
     * @return the updated container
     */
    WTContainer changePublicParentDomain(WTContainer container, AdminDomainRef parentDomain)
        throws WTException;

    /**
     * Sets the isRestrictedDirectorySearchScope property for the given
     * container. If the value is different from the current value, this
     * method persists the value to the database and updates the local
     * OrgContainer instance.
     * Remotely callable version of engine's method.
     *
     * @param container the container to change the property
     * @param restrictedDirectorySearchScope the desired property value
     */
    OrgContainer changeRestrictedDirectorySearchScope(OrgContainer container,
        boolean restrictedDirectorySearchScope)
        throws WTException;

    /**
     * Enable a disabled profile group.
     * This should only be used to re-enable groups that were disabled when a user entered PC mode.
     * @param pgroup The group.
     */
    void enableProfileGroup (WTGroup pgroup) throws WTException;

    /**
     * Retrieves the ProfileCommunity's AllParticipatingMembers group.
     * @param profileCommunity
     * @return group
     */
    WTGroup getAllParticipatingMembersGroup(OrgContainer profileCommunity)
        throws WTException;

    /**
     * Is object filtered from showing in default filtered search results
     * in non-Searchable context?
     * @param filterable The object.
     * @param container The container.
     */
    @Deprecated
    boolean isFiltered(WTContainedFilterable filterable, WTContainer container)
        throws WTException;

    /**
     * Checks whether the given user may create objects of the given class
     * in the given container.
     */
    void checkCreate(Class contained, WTUser creator,
        WTContainerRef containerRef)
        throws WTException;

    /**
     * Creates a WTContainer.
     * 
     * @param containerSpec
     *            container creation specification
     * 
     * @return the container
     */
    WTContainer create(WTContainer containerSpec)
        throws WTException;

    /**
     * Overload of create(WTContainer) that also takes a library name as a string.
     */
    WTContainer create(WTContainer containerSpec, String wtcLibraryName)
        throws WTException;
    
    /**
     * Finds a suitable public domain of the given organization container
     * for containers of the given class.
     */
    AdminDomainRef getBasePublicDomain(OrgContainer container, Class containerClass)
        throws WTException;

    /**
     * Find a WTContainer by internet domain. Only supplier organizations
     * are checked. This may be used to find Exchange supplier containers by 
     * supplier domain name. To find Exchange or Profile containers, use
     * getByPath.
     *
     * @param domainName
     * @return a reference to WTContainer
     */
    WTContainerRef getByInternetDomain(String domainName)
        throws WTException;

    /**
     * Find a WTContainer by path. Accepts paths starting with "/Profile",
     * "/Exchange" or an Oid form. For Exchange containers, either
     * a supplier or procurement community may be specified.
     * To get a reference to the context's container, use a null or empty string;
     *
     * @param path the container path
     * @return A reference to WTContainer
     */
    WTContainerRef getByPath(String path)
        throws WTException;

    /**
     * Returns the classic container.
     */
    WTLibrary getClassicContainer()
        throws WTException;
    
    /**
     * Returns a reference to the classic container.
     */
    WTContainerRef getClassicRef()
        throws WTException;
    
    /** 
     * Finds containers.
     *
     * @see wt.inf.container.ContainerSpec
     * @see wt.inf.container.OrgContainer
     */
    QueryResult getContainers(ContainerSpec containerSpec)
        throws WTException;
    
    /**
     * Returns a directory service context provider for the specified WT container object.
     * The context provider is initialized for the WT container.
     *
     * @param container the WT container locating the context.
     **/
    DirectoryContextProvider getContextProvider(WTContainer container)
        throws WTException;
        
    /**
     * Reference-based form of getContextProvider(WTContainer).
     */
    DirectoryContextProvider getContextProvider(WTContainerRef containerRef)
        throws WTException;

    CreatorsMap getCreatorsMap(OrgContainer container)
        throws WTException;

    
    /**
     * Returns the exchange container.
     */
    ExchangeContainer getExchangeContainer()
        throws WTException;

    /**
     * Returns a reference to the exchange container.
     */
    WTContainerRef getExchangeRef()
        throws WTException;

    /** 
     * Finds the Internet domain of the given container.
     *
     * @param containerRef the reference to the container
     *
     * @return the internet domain name 
     */ 
    String getInternetDomain(WTContainerRef containerRef)
        throws WTException;
    
    /**
     * Object-based form of getInternetDomain(WTContainerRef).
     */
    String getInternetDomain(WTContainer container)
        throws WTException;
    
    /**
     * Gets the namespace for the given content.
     * Uses recursion to find the first namespace found when
     * working its way up the tree.
     *
     * @param wtcontained The wtcontained.
     * @return wtcontainer The container where the root of the tree of the wtcontained is.
     */
    @Deprecated
    WTContainer getNamespace(WTContained wtcontained)
        throws WTException;

    /**
     * Gets the namespace for the given content.
     * Uses recursion to find the first namespace found when
     * working it's way up the tree, or stops when it gets to given stopcontainer.
     *
     * @param wtcontained The wtcontained.
     * @param stopcontainer The container to stop the search on. Can be null.
     * @return wtcontainer The container.
     */
    @Deprecated
    WTContainer getNamespace(WTContained wtcontained, WTContainer stopcontainer)
        throws WTException;

    /**
     * Gets the namespace for the given content type and context.
     *
     * @param wtcontainedClass The type of the wtcontained.
     * @param stopContainer The container to stop the search on. Can be null.
     * @return wtcontainer The container or null if abstract.
     */
    WTContainer getNamespace(Class wtcontainedClass, WTContainer stopContainer)
    	throws WTException;

    /**
     * Gets the OrgContainer for a given WTContained object. OrgContainers may be either
     * supplier or procurement containers.
     *
     * @param contained the given object
     * @return an OrgContainer, or null if the container is not a supplier or procurement container.
     */
    OrgContainer getOrgContainer(WTContained contained)
        throws WTException;

    /**
     * Gets the OrgContainer with this organization as its
     * owner.
     *
     * @param owner the given organization.
     * @return an OrgContainer, or null if the organization does not own an OrgContainer.
     */
    OrgContainer getOrgContainer(WTOrganization owner)
        throws WTException;

    /**
     * Gets the container reference for a given WTContained object. OrgContainers
     * may be either supplier or procurement containers.
     *
     * @param contained the given object
     * @return a WTContainerRef, or null if the container is not a supplier or procurement container.
     */
    WTContainerRef getOrgContainerRef(WTContained contained)
        throws WTException;

    
    /**
     * Gets a reference to the OrgContainer with this organization as its
     * owner.
     *
     * @param owner the given organization.
     * @return a WTContainerRef, or null if the organization is not the owner of a WTContainer 
     */
    WTContainerRef getOrgContainerRef(WTOrganization owner)
        throws WTException;
    
    /**
     * Gets the OrgContainer that this user participates in.
     *
     * @param member the given user.
     *
     * @return an OrgContainer
     */
    OrgContainer getOrgContainer(WTUser member)
        throws WTException;

    /**
     * Fetch Princpals and internal groups accessible (visible) to a given participant within a
     * given container set. All attributes are returned. If multiple containers are specified,
     * the principal list is not unique.
     *
     * @param pspec principal fetch specification
     *
     * @return a query result of the principals
     */
    @Deprecated
    PrincipalQueryResult getPrincipals(PrincipalSpec pspec)
        throws WTException;

    /**
     * Takes a library class and returns a single provider, while getPublicContextProviders works
     * from a principal spec.
     */
    @Deprecated
    DirectoryContextProvider getPublicContextProvider(WTContainer container, Class wtclibraryClass)
        throws WTException;

    /**
     * @return an array of DirectoryContextProviders of length 1.
     */
    DirectoryContextProvider[] getPublicContextProviders(PrincipalSpec principalSpec)
        throws WTException;
    
    /**
     * Gets the public domain of the given organization container for the given
     * container class and Internet domain name.
     */
    AdminDomainRef getPublicDomainRef(OrgContainer orgContainer,
        Class containerClass, String internetDomainName)
        throws WTException;

    /**
     * Finds public domains the given Organization owns for containers of the given
     * container type. Does not consider Internet domain name or lragest sub-domain
     * issues.
     * @param container
     */
    PublicDomainSet getPublicDomains(OrgContainer container, Class containerClass)
        throws WTException;

    /**
     * Form of getPublicDomains with an added filter flag.
     */
    PublicDomainSet getPublicDomains(OrgContainer container, Class containerClass, boolean filter)
        throws WTException;

    /**
     * Returns the directory subtree of the given container.
     */
    DirectorySubtree getSubtree(WTContainer container)
        throws WTException;

    /**
     * Detemines whether a given participant has administrative rights to a given container or
     * to the container's ancestors.
     *
     * @param ref the given container.
     * @param principal the given user.
     *
     * @return true if the participant has administrative rights
     */
    boolean isAdministrator(WTContainerRef ref, WTPrincipal principal)
        throws WTException;

    /**
     * Detemines whether a given participant has administrative rights to a given container.
     *
     * @param ref the given container.
     * @param principal the given user.
     * @param lookUp the given direction. If it is set to true, will return true if
     * the user is an administrator to the container or any of its ancestors.
     *
     * @return true if the participant has administrative rights
     */
    boolean isAdministrator(WTContainerRef ref, WTPrincipal principal, boolean lookUp)
        throws WTException;
    
    /**
     * For internal use only.
     *
     * @param ref, the given container
     * @param principal, the given principal
     * @return boolean
     */
    boolean isOrgAdministrator(WTContainerRef ref, WTPrincipal principal)
    	throws WTException;

    /**
     * For internal use only.
     *
     * @param container, the given container
     * @param ancestor, the given container
     * @return boolean
     */
    boolean isDescendedFrom(WTContainerRef container, WTContainerRef ancestor)
    	throws WTException;

    /**
     * Whether the given domain is a root domain.
     */
    boolean isRootDomain(AdminDomainRef domainRef)
        throws WTException;

    /**
     * Look up directory objects.
     */
    QueryResult lookup(LookupSpec lookupspec)
        throws WTException;

    /**
     * Make a given Container private if it is currently public.
     * @param container the given container.
     * @return the made private container.
     * This function makes a given WTContainer private & updates the necessary data
     * if it is currently public.
     */
    WTContainer makePrivate(WTContainer container)
        throws WTException;

    /**
     * Make a given Container public if it is currently private.
     * @param container the given container.
     * @return the made public container.
     * This function makes a given WTContainer public & updates and creates the necessary data
     * if it is currently private.
     */
    WTContainer makePublic(WTContainer container)
        throws WTException;
    
    /**
     * Takes the container reference as a string and returns an array. The same-named helper method
     * on WTContainerServerHelper has a different signature.
     */
    WTPrincipal[] getInternalGroups(PrincipalSpec pspec, String containerRef) throws WTException;

    /**
     * Creates a Profile Community.
     * If a group exists locally, use that group.
     * Otherwise, create a group from an LDAP object with name and description
     * and populate the group with members from the LDAP object.
     * 
     * @param name the name of the profile
     * @param description the description of the profile
     * @param pc the profile community
     */
    boolean createProfileGroup(String name, String description, WTContainer pc) throws WTException;

    /**
     * Finds a profile group with the given name in a Profile Community.
     * If more than one group matches, the first encountered will be returned, but it is
     * not defined which group that will be. Could be either the most recent, or the oldest.
     * More strictly, we do not define whether the profile group is the oldest version or the newest version.
     * 
     * @param name the name of the profile
     * @return a Profile group
     */
    WTGroup getProfileGroup(String name, WTContainer pc) throws WTException;

    /**
     * Finds all profile groups for the given profile community.
     * 
     * @param pc
     * @return a Map of WTCollections of profile groups. They key is the name of the profile.
     * EXCLUDING the Profile/{Administrative domain} part.
     */
    Map getProfileGroups(WTContainer pc) throws WTException;

    /**
     * Finds all the profile groups for which a user is a direct member.
     * @param user the user
     * @return a Map of WTCollections of profile groups.
     * The key is the name of the profile community and the collection is the profile groups.
     */
    Map getProfileGroupsForUser(WTUser user) throws WTException;
    
    /**
     * Finds all the profile groups of which a given user is a member. The membership includes nested memberships.
     * For each configured profile community, this also returns the profile community context group.
     * This is intended to be used for role-based access checks.
     * @param user
     * @throws WTException
     * @return  a Map of WTCollections of profile groups. They key is the name of the profile community.
     * Each wtcollection contains multiple profile groups.
     */
    Map getProfileGroupsForRoleAccessCheck(WTUser user) throws WTException;
    
    /**
     * Updates a given Profile group's "suppressMembershipChanges" and "isProjectedIn" properties and persists the update.
     * If the suppressMembershipChanges property is changed from false to true, this method assigns the authenticated user
     * as the Owner of the first present Administrators member in the given group. If the suppressMembershipChanges property
     * is changed from true to false, the original Owner is removed.
     * @param pgroup the Profile Group to be updated
     */
    void updateProfileGroup(WTGroup pgroup) throws WTException;

    /**
     * Deletes a given Profile Group without disturbing the PrincipalToMemberLinks which exist between it and any
     * of its former members. This method handles the process of properly adjusting the role information in the
     * participant context and setting trackChanges on the group to false before deletion. This method is intended 
     * to be used when a Profile Community is removing a role.
     * @param pgroup the Profile Group to be deleted
     */
    void deleteProfileGroup(WTGroup pgroup) throws WTException;

    /**
     * Disables a particular Profile Group. This method handles the process of properly adjusting the role information
     * in the participant context and automatically calls for the disconnection of all PrincipalToMemberLinks. This 
     * method is intended to be used when a user is entering PC mode.
     * @param pgroup The Profile Group to be disabled
     */
    void disableProfileGroup(WTGroup pgroup) throws WTException;
    
    /**
     * Is object filtered from showing in default filtered search results
     * in non-Searchable?
     * @param containedImpl The object.
     * @param container The container.
     * @param filtered If true, will filter the object, if false, will not.
     */
    void setFiltered(WTContainedFilterable containedImpl, WTContainer container, boolean filtered)
        throws WTPropertyVetoException, WTException;
    
    /**
     * @param group 
     * @return true if the passed group is a Profile Group
     */
    boolean isProfileGroup (WTGroup group) throws WTException;
    
    /**
     * Returns the group's internal group type as a string.
     */
    String getInternalGroupType (WTGroup group) throws WTException;

    /**
     * Returns the group's profile group type as a string; see isProfileGroup for the yes/no check.
     */
    String getProfileGroupType (WTGroup group) throws WTException;
 
    /**
     * Returns a human-readable description of the specified container ref.
     **/
    String getDisplayPath (WTContainerRef ref, Locale locale) throws WTException;
    
    /**
     * The result has one entry per input object, keyed by that object, with a Boolean for the
     * single given container.
     */
    HashMap<WTContainedFilterable, Boolean> filterObjects(HashSet<WTContainedFilterable> hashsetContainedFilterable, WTContainer container) throws WTException;
    
    /**
     * Collection form of deleteProfileGroup.
     */
    void deleteProfileGroups(WTCollection groups) throws WTException;
        
    /**
     * Takes the profile community name and the group name together with a container.
     */
    WTGroup createOrGetProfileGroup(String pcName, String groupName, WTContainer container) throws WTException;

}
