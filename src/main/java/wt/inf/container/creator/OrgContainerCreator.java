/*
 * Creates and wires up an organization context (an OrgContainer) by overriding the hook methods of
 * AbstractWTContainerCreator, and each override also calls the superclass version of the same
 * hook. The pre-persist hooks bind the container to its organization and move it into the
 * organization's administrative domain. The system-domain hook hands an application-generated
 * organization domain over to the container, then adds a private domain and any missing public
 * domains. The system-user hook creates the organization's standard groups and maps each one to a
 * role. The system-access hook adds access rules, but only when the organization lives in its own
 * domain under the global user domain. The hooks share state only through the container held by
 * the request, which some of them replace with a newer instance.
 */
package wt.inf.container.creator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministeredHelper;
import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.fc.IdentityHelper;
import wt.fc.PersistenceHelper;
import wt.fc.dynamicenum.DynamicEnumerationHelper;
import wt.fc.dynamicenum.FilteredDynamicEnumSet;
import wt.folder.Cabinet;
import wt.folder.SubFolder;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.OrgContainer;
import wt.inf.container.StandardWTContainerService;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerCreateRequest;
import wt.inf.container.WTContainerException;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerIdentity;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServerHelper;
import wt.inf.template.creator.AbstractWTContainerCreator;
import wt.inf.template.creator.CreatorConstants;
import wt.lifecycle.LifeCycleTemplate;
import wt.org.DirectoryInfrastructureNode;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.part.WTPart;
import wt.project.Role;
import wt.query.template.ReportTemplate;
import wt.rule.Rule;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.type.TypedUtility;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.notebook.NotebookTemplate;
import wt.xml.XMLLob;

/**
 * Every hook casts the request's container to OrgContainer, so a request holding any other
 * container type fails with a ClassCastException.
 */
public final class OrgContainerCreator extends AbstractWTContainerCreator {
    /**
     * Resource bundle holding all the localized group and domain descriptions that this class
     * builds through WTMessage.getLocalizedMessage.
     */
    private static final String RESOURCE = "wt.inf.container.creator.creatorResource";
    private static final String CLASSNAME = OrgContainerCreator.class.getName();

    /**
     * Read once when the class loads, so changing the debug setting afterwards has no effect on
     * this class.
     */
    private static final boolean DEBUG =
            DebugProperties.isDebugOn(CLASSNAME);

    /**
     * Null whenever DEBUG is false, so every use has to be guarded by DEBUG, as the report in
     * initializeSystemDomains is.
     */
    private static final DebugWriter LOG =
            DEBUG ? DebugProperties.getWriter(CLASSNAME) : null;

    // Permission object types
    protected static final String ORG_CONTAINER_TYPE = OrgContainer.class.getName();

    /**
     * Object type of the rule that lets all participating members read the organization itself.
     */
    protected static final String WTORG_TYPE = WTOrganization.class.getName();

    // Role enumeration type names
    protected static final String ENUMTYPE_ROLE = Role.class.getName();

    // Data Types that the Organization Members role can access.
    protected static final String[] ORG_MEMBERS_READ_TYPES = {
            NotebookTemplate.class.getName()
    };

    // Data Types that All Participants role can access.
    protected static final String[] ALL_PARTICIPANTS_READ_TYPES = {
            WTDocument.class.getName(),
            EPMDocument.class.getName(),
            FilteredDynamicEnumSet.class.getName(), // enumeration sets
            Cabinet.class.getName(),
            SubFolder.class.getName(),
            LifeCycleTemplate.class.getName(),
            WTPart.class.getName(),
            ReportTemplate.class.getName(),
            Rule.class.getName(),
            TeamTemplate.class.getName(),
            WfTemplateObject.class.getName(),
            NotebookTemplate.class.getName()
    };

    private static final int[] ZERO = {0};

    /**
     * Evaluates to the dotted attribute path domainRef.key.id.
     */
    private static final String DOMAIN_ID =
    		new StringBuffer().append("domainRef").append(".").append("key.id").toString();

    /**
     * Validate the create request using the superclass's logic.
     */
    protected void checkCreate(WTContainerCreateRequest request)
            throws WTException {
        super.checkCreate(request);
    }

    /**
     * Create the required users for a container. Such as the
     * administrators, contributors, etc.
     */
    protected WTContainer initializeRequiredSystemUsers(WTContainerCreateRequest request)
            throws WTException {

        // The superclass creates the standard system users first, and the cast requires the
        // request to hold an OrgContainer.
        OrgContainer container =
                (OrgContainer) super.initializeRequiredSystemUsers(request);

        // The type administrator group may not exist, and then this step is skipped. When it does
        // exist, the container's read-only administrators principal becomes a member of it.
        WTGroup typeAdmin = TypedUtility.getTypeAdministratorGroup();
        if (typeAdmin != null) {
            DirectoryHelperSvr.addMember(typeAdmin,
                    WTContainerServerHelper.getAdministratorsReadOnly(container));
        }

        // Persists the container's creators map before any of the groups below are created.
        WTContainerServerHelper.service.save(container.getCreatorsMap());

        // Copies the description in one direction only, from the side that has text to the side
        // that is null or empty. If both sides have text, or both are empty, nothing changes. For
        // example, an empty container with org text "R&D" ends with the container reading "R&D".
        // Only the organization change is written through updatePrincipal; the container change is
        // just set on the object.
        WTOrganization org = container.getOrganization();
        if ((container.getDescription() != null) &&
                (container.getDescription().length() > 0) &&
                ((org.getDescription() == null) || (org.getDescription().length() == 0))) {
            try {
                org.setDescription(container.getDescription());
            } catch (WTPropertyVetoException wpv) {
                // A property veto is rethrown as WTException, so callers only have to handle one
                // checked exception type.
                throw new WTException(wpv);
            }
            OrganizationServicesHelper.manager.updatePrincipal(org);
        } else if ((org.getDescription() != null) &&
                (org.getDescription().length() > 0) &&
                ((container.getDescription() == null) || (container.getDescription().length() == 0))) {
            try {
                container.setDescription(org.getDescription());
            } catch (WTPropertyVetoException wpv) {
                throw new WTException(wpv);
            }
        }

        // The groups are only built in memory here. They are described, saved and mapped to roles
        // inside the try block below.
        WTGroup thisOrgGroup =
                WTGroup.newWTGroup(WTContainerHelper.THIS_ORG_NAME);

        // Each description message takes the container's display path as its single argument.
        String localizedMessage = (String) WTMessage.getLocalizedMessage(
                RESOURCE, creatorResource.THIS_ORG_DESCRIPTION,
                new Object[]{WTContainerHelper.getDisplayPath(WTContainerRef.newWTContainerRef(container))});

        WTGroup profileGroups = WTGroup.newWTGroup(WTContainerHelper.PROFILE_GROUPS);
        String profileGroupDescriptionMessage = (String) WTMessage.getLocalizedMessage(
                RESOURCE, creatorResource.PROFILE_GROUPS_DESCRIPTION,
                new Object[]{WTContainerHelper.getDisplayPath(WTContainerRef.newWTContainerRef(container))});

        WTGroup disabledProfileGroups = WTGroup.newWTGroup(WTContainerHelper.DISABLED_PROFILE_GROUPS);
        String disabledProfileGroupDescriptionMessage = (String) WTMessage.getLocalizedMessage(
                RESOURCE, creatorResource.DISABLED_PROFILE_GROUPS_DESCRIPTION,
                new Object[]{WTContainerHelper.getDisplayPath(WTContainerRef.newWTContainerRef(container))});

        // This literal group name is also the key used to look up the role at the role lookup
        // below, so the two strings must stay identical.
        WTGroup sharedTeamCreators = WTGroup.newWTGroup("Shared Team Creator");
        String sharedTeamCreatorsDescriptionMessage = (String) WTMessage.getLocalizedMessage(
                RESOURCE, creatorResource.SHARED_TEAM_CREATORS_DESCRIPTION,
                new Object[]{WTContainerHelper.getDisplayPath(WTContainerRef.newWTContainerRef(container))});

        // Each group follows the same steps: set its description, save it in the container, look
        // up the Role in the container's Role enumeration by the group's name, fall back to
        // Role.toRole when the lookup gives null, and then map that role to the group.
        try {
            thisOrgGroup.setDescription(localizedMessage);
            // The group is reassigned to the instance that save returns, so addMember and the role
            // mapping work on the persisted group and not on the in-memory one.
            thisOrgGroup = DirectoryHelperSvr.save(thisOrgGroup, container);
            // Makes the organization principal a member of its own this-org group.
            thisOrgGroup.addMember(org);
            Role role = null;
            if ((role = (Role) DynamicEnumerationHelper.getEnumeratedType(
                    container, ENUMTYPE_ROLE, WTContainerHelper.THIS_ORG_NAME)) == null) {
                role = Role.toRole(WTContainerHelper.THIS_ORG_NAME);
            }
            TeamHelper.service.addRolePrincipalMap(role, thisOrgGroup, container);

            profileGroups.setDescription(profileGroupDescriptionMessage);
            profileGroups = DirectoryHelperSvr.save(profileGroups, container);
            if ((role = (Role) DynamicEnumerationHelper.getEnumeratedType(
                    container, ENUMTYPE_ROLE, WTContainerHelper.PROFILE_GROUPS)) == null) {
                role = Role.toRole(WTContainerHelper.PROFILE_GROUPS);
            }
            TeamHelper.service.addRolePrincipalMap(role, profileGroups, container);

            disabledProfileGroups.setDescription(disabledProfileGroupDescriptionMessage);
            disabledProfileGroups = DirectoryHelperSvr.save(disabledProfileGroups, container);
            if ((role = (Role) DynamicEnumerationHelper.getEnumeratedType(
                    container, ENUMTYPE_ROLE, WTContainerHelper.DISABLED_PROFILE_GROUPS)) == null) {
                role = Role.toRole(WTContainerHelper.DISABLED_PROFILE_GROUPS);
            }
            TeamHelper.service.addRolePrincipalMap(role, disabledProfileGroups, container);

            sharedTeamCreators.setDescription(sharedTeamCreatorsDescriptionMessage);
            // Unlike the first three groups, this group and the filter template group are stored
            // through saveInternalGroup.
            sharedTeamCreators = (WTGroup)DirectoryHelperSvr.saveInternalGroup(sharedTeamCreators, container);
            if ((role = (Role) DynamicEnumerationHelper.getEnumeratedType(
                    container, ENUMTYPE_ROLE, "Shared Team Creator")) == null) {
                role = Role.toRole("Shared Team Creator");
            }
            TeamHelper.service.addRolePrincipalMap(role, sharedTeamCreators, container);

            WTGroup filterTemplateCreators = WTGroup.newWTGroup("Filter Template Creator");
            String filterTemplateCreatorsDescriptionMessage = (String) WTMessage.getLocalizedMessage(
                    RESOURCE, creatorResource.FILTER_TEMPLATE_CREATORS_DESCRIPTION, null);
            filterTemplateCreators.setDescription(filterTemplateCreatorsDescriptionMessage);
            filterTemplateCreators = (WTGroup)DirectoryHelperSvr.saveInternalGroup(filterTemplateCreators, container);
            if ((role = (Role) DynamicEnumerationHelper.getEnumeratedType(
                    container, ENUMTYPE_ROLE, "Filter Template Creator")) == null) {
                role = Role.toRole("Filter Template Creator");
            }
            TeamHelper.service.addRolePrincipalMap(role, filterTemplateCreators, container);
            
            // The all-participating-members group is created only when the container has none yet,
            // so running this step again does not create a second one.
            if (WTContainerHelper.service.getAllParticipatingMembersGroup(container) == null) {
                WTGroup allParticipating  = WTGroup.newWTGroup(WTContainerHelper.ALL_PARTICIPATING_MEMBERS_NAME);
                String allParticipatingDescriptionMessage = (String) WTMessage.getLocalizedMessage(
                		RESOURCE, creatorResource.ALL_PARTICIPATING_MEMBERS_DESCRIPTION,
                        new Object[]{WTContainerHelper.getDisplayPath(WTContainerRef.newWTContainerRef(container))});
                allParticipating.setDescription(allParticipatingDescriptionMessage);
                // This group is stored through createInternalGroup rather than save, and the
                // returned instance is what gets mapped to the role.
                allParticipating  = (WTGroup)DirectoryHelperSvr.createInternalGroup(allParticipating , container);
                Role allParticipatingRole = null;
                if ((allParticipatingRole = (Role) DynamicEnumerationHelper.getEnumeratedType(
                        container, ENUMTYPE_ROLE, WTContainerHelper.ALL_PARTICIPATING_MEMBERS_NAME)) == null) {
                    allParticipatingRole = Role.toRole(WTContainerHelper.ALL_PARTICIPATING_MEMBERS_NAME);
                }
                TeamHelper.service.addRolePrincipalMap(allParticipatingRole, allParticipating, container);
            }
        } catch (WTPropertyVetoException e) {
            // A veto from any of the group descriptions above is rethrown as WTContainerException.
            throw new WTContainerException(e);
        }

        // Only an organization whose directory search scope is not restricted joins the
        // unrestricted organizations group. The join is also skipped when that group does not
        // exist.
        if (!container.isRestrictedDirectorySearchScope()) {
            // Add ourself to the unrestricted organizations group.
            WTGroup unrestrictedOrgs = DirectoryHelperSvr.getUnrestrictedOrganizationsGroup();
            if (unrestrictedOrgs != null) {
                DirectoryHelperSvr.addMember(unrestrictedOrgs,
                        WTContainerServerHelper.getOrganizationReadOnly(container));
            }
        }

        return (container);
    }

    /**
     * Set up needed rule based access to the Container object and its type objects
     * separate from the API.
     *
     * @param request The create request.
     */
    protected WTContainer initializeSystemAccess(WTContainerCreateRequest request)
            throws WTException {

        // The superclass access setup runs first, and the rules below are added on top of it.
        OrgContainer container =
                (OrgContainer) super.initializeSystemAccess(request);

        // Set the domain ref to the container's domain and not the domain that
        // THIS container belongs to. It may be the same domain but not always.
        AdminDomainRef domainRef =
                DomainAdministeredHelper.getAdminDomain(container).getDomainRef();
        // Reference to the global user domain, which is compared with the container's own domain
        // in the guard below.
        AdminDomainRef globalDomainRef =
                AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.USER_DOMAIN);

        // Initialize the system permissions ONLY if our org was created
        // in the global user domain.
        AdminDomainRef orgDomainRef =
                DomainAdministeredHelper.getAdminDomainRef(container.getOrganization());
        // Both conditions must hold. The organization's domain must be named exactly like the
        // container (for example "Org1" and "Org1"), and the container's domain must equal the
        // global user domain. Otherwise no rule is created and the container is returned as the
        // superclass left it.
        if (orgDomainRef.getName().equals(container.getName()) &&
                domainRef.equals(globalDomainRef)) {

            // Administrators can change the container (status), its rules, and read it.
            WTPrincipalReference principalRef = container.getAdministratorsReference();
            // Administrators get all permissions on every WTObject type in the organization's
            // domain.
            createAccessControlRule(request, orgDomainRef,
                                    WTOBJECT_TYPE, null, principalRef, true, CreatorConstants.ALL_PERM);

            // The principalRef variable is reused for the remaining rules. It stays null when the
            // container has no all-participating-members group.
            WTGroup participatingMembers = WTContainerHelper.service.getAllParticipatingMembersGroup(container);
            principalRef = null;
            if (participatingMembers != null) {
                principalRef = WTPrincipalReference.newWTPrincipalReference(participatingMembers);
            }

            // The organization can read the container
            createAccessControlRule(request, orgDomainRef,
                                    ORG_CONTAINER_TYPE, null, container.getOrganizationReference(), true, CreatorConstants.READ_PERM);

            // All participating members can read the container
            createAccessControlRule(request, orgDomainRef,
                                    ORG_CONTAINER_TYPE, null, principalRef, true, CreatorConstants.READ_PERM);

            // All participating members can read the organization.
            createAccessControlRule(request, orgDomainRef,
                                    WTORG_TYPE, null, principalRef, true, CreatorConstants.READ_PERM);

            // Save the template type rules for all participating members
            // in the system domain.
            StandardWTContainerService.TemplateTypes.saveRules(container.getSystemDomainReference(), principalRef);
        }
  
        // Returns the instance produced by the superclass access step.
        return (container);
    }

    /**
     * Initialize the domains that are used to store context specific data
     * such as types, enumeration sets, etc...
     */
    protected WTContainer initializeSystemDomains(WTContainerCreateRequest request)
            throws WTException {

        // Takes the container from the request instead of calling the superclass first, so the
        // organization domain reassignment below happens before super.initializeSystemDomains
        // runs.
        OrgContainer container =
                (OrgContainer) request.getContainer();
        WTContainerRef containerRef =
                WTContainerRef.newWTContainerRef(container);
        WTOrganization org =
                container.getOrganization();
        // The reassignment happens only when the organization sits in an application-generated
        // domain. In that case the container becomes that domain's container.
        if (WTContainerServerHelper.service.isInApplicationGeneratedDomain(org)) {
            // Reassign the organization's domain to this container.
            if (DEBUG && DebugProperties.isReport(this)) {
                LOG.report("OrgContainerCreator --> Reassigning org domain to container");
            }
            // Re-reads the organization from the organization service by its object identifier, so
            // the domain is fetched from the persisted principal.
            org = (WTOrganization)OrganizationServicesHelper.manager.getPrincipal(PersistenceHelper.getObjectIdentifier(org));
            AdministrativeDomain domain =
                    DomainAdministeredHelper.getAdminDomain(org);
            try {
                domain.setContainerReference(containerRef);
                domain = (AdministrativeDomain)PersistenceHelper.manager.save(domain);
                // After the domain has been saved with its new container reference, the
                // organization's domain reference is deflated.
                DomainAdministeredHelper.getAdminDomainRef(org).deflate();
            } catch (WTPropertyVetoException e) {
                throw new WTContainerException(e);
            }
        }

        // Run the super method..
        container = (OrgContainer) super.initializeSystemDomains(request);
        // The reference is rebuilt from the instance the superclass returns, since the domains
        // created below must point at that instance.
        containerRef = WTContainerRef.newWTContainerRef(container);

        // Need to create domains unique to a container.
        if (container.getPrivateDomain() == null) {
            AdminDomainRef parentDomain = null;
            // For an exchange container the private domain hangs under the global root domain. For
            // any other container it hangs under the parent container's default domain.
            if (WTContainerHelper.isExchangeRef(container.getContainerReference())) {
                parentDomain =
                        AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.ROOT_DOMAIN);
            } else {
                parentDomain = container.getContainer().getDefaultDomainReference();
            }
            try {
                String domainDescription =
                        ((String) WTMessage.getLocalizedMessage(RESOURCE, creatorResource.PRIVATE_DOMAIN_DESCRIPTION, null)).toString();
                // Created only when the container has no private domain yet, so a repeated run
                // leaves an existing one in place.
                container.setPrivateDomainReference(
                        createRootDomain(parentDomain, WTContainerHelper.PRIVATE_DOMAIN_NAME,
                                         domainDescription, containerRef));
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }

        // Create the pre-defined public domains if they have yet to be created.
        String domainDescription =
                ((String) WTMessage.getLocalizedMessage(RESOURCE, creatorResource.PUBLIC_DOMAIN_DESCRIPTION, null)).toString();

        // Every missing public domain is created directly under the container's default domain.
        AdminDomainRef rootDomainRef = container.getDefaultDomainReference();
        // Uses the values of the default public domain mapping for the container's runtime class.
        // The default domain is skipped because it is rootDomainRef itself.
        Collection<String> defaultPublicDomains = (Collection<String>) WTContainerHelper.getDefaultPublicDomainMapping(container.getClass()).values();
        Iterator<String> iter = defaultPublicDomains.iterator();
        while (iter.hasNext()) {
            String domainName = iter.next();
            if (domainName.equals(AdministrativeDomainHelper.DEFAULT_DOMAIN)) {
                continue;
            }

            // Get all of the default domains structurally under the default context
            List<AdminDomainRef> childDomains = AdministrativeDomainHelper.manager.getChildDomains(rootDomainRef);
            // Counts the children examined before a name match. It reaches the list size only when
            // no child matches. For example, with children [A, B, C], looking for B breaks at 1
            // and nothing is created, while looking for D ends at 3, which equals 3, so D is
            // created. An empty list gives 0 equals 0, so the domain is created.
            int domainExists = 0;
            Iterator<AdminDomainRef> domainIter = childDomains.iterator();
            while (domainIter.hasNext()) {
                AdminDomainRef childDomainRef = domainIter.next();
                if (childDomainRef.getName().equals(domainName)) {
                    break;
                }
                domainExists++;
            }
            // If the domain doesn't exist, create it under the default domain.
            if (domainExists == childDomains.size()) {
                try {
                    AdministrativeDomainHelper.manager.createDomain(rootDomainRef, domainName,
                                                                    domainDescription, containerRef);
                } catch (WTPropertyVetoException wpve) {
                    throw new WTException(wpve);
                }
            }
        }

        return (container);
    }

    /**
     * Creates the container's public directory node on its context provider, saves it in the
     * container, and returns the container that getContainer resolves for the request.
     */
    protected WTContainer initializeContextProvider(WTContainerCreateRequest request)
            throws WTException {

        OrgContainer container = (OrgContainer) getContainer(request);

        // Create the public node for the current container...
        DirectoryInfrastructureNode node =
                new DirectoryInfrastructureNode(WTContainerHelper.PUBLIC_NODE_NAME,
                                                container.getContextProvider());
        DirectoryHelperSvr.save(node, container);

        return (container);
    }

    /**
     * Assigns the organization and its domain to the container when the
     * container has no organization yet or when this is a migrate request.
     */
 	protected WTContainer migratePrePersistAttributes(WTContainerCreateRequest request)
            throws WTException {


        // Runs when the container has no organization yet or when the request is a migration
        // request. The domain and identity changes happen before the superclass step runs.
        OrgContainer container =
                (OrgContainer) request.getContainer();

        // This initialization logic should only need to run during MMA container migration.
        if ((container.getOrganization() == null) || (request.isMigrateRequest())) {
            // Looks up the organization that the container service associates with this container.
            WTOrganization org =
                    WTContainerServerHelper.service.getOrganization(container);

            try {
                // The organization is set through the container's identification object and
                // IdentityHelper.changeIdentity, not through a plain setter, and the changed
                // container that comes back replaces the local one.
                WTContainerIdentity cid = (WTContainerIdentity)container.getIdentificationObject();
               WTPrincipalReference orgRef = WTPrincipalReference.newWTPrincipalReference(org);
               cid.setOrganizationReference(orgRef);
               container = (OrgContainer)IdentityHelper.service.changeIdentity((WTContainer)container,cid);

                // Since we will be using the directory/namespace based
                // domain as the container's domain go ahead and reassign
                // the domain reference and save again if need be.
                container = (OrgContainer)
                        AdministrativeDomainHelper.manager.changeAdministrativeDomain(container, DomainAdministeredHelper.getAdminDomainRef(org));
                // The request is updated with the newest instance, so the superclass step and
                // every later hook see the new organization and domain.
                request.setContainer(container);

            } catch (WTPropertyVetoException e) {
                // The veto is wrapped with the container's name to show which container failed.
                throw new WTException (e, "Unable to assign new LDAP org to org container: " + container.getName());
            }
        }

        // The superclass pre-persist handling always runs, whether or not the organization was
        // assigned above.
        return (super.migratePrePersistAttributes(request));
    }

    protected WTContainer setPrePersistAttributes(WTContainerCreateRequest request)
            throws WTException {

        // On the normal create path the organization is assigned only when it is missing. In that
        // case it is set directly on the container, and the domain is set in memory before the
        // superclass step runs.
        OrgContainer container =
                (OrgContainer) request.getContainer();

        // This initialization logic should only need to run during MMA container migration.
        if (container.getOrganization() == null) {
            WTOrganization org =
                    WTContainerServerHelper.service.getOrganization(container);

            try {
                container.setOrganization(org);

                // Since we will be using the directory/namespace based
                // domain as the container's domain go ahead and reassign
                // the domain reference and save again if need be.
                DomainAdministeredHelper.setAdminDomain(container, DomainAdministeredHelper.getAdminDomain(org));

                // A container flagged as a business namespace has that flag cleared before it is
                // persisted.
                if(container.getContainerInfo().isBusinessNamespace()) {
                    WTContainerHelper.setBusinessNamespace(container, false);
                }
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }

        // Returns whatever the superclass pre-persist step produces from the same request.
        return (super.setPrePersistAttributes(request));
    }

    /**
     * Finishes the initialization and returns the container of the request.
     */
    protected WTContainer finalizeInitialization(WTContainerCreateRequest request, XMLLob lob)
            throws WTException {
        // The superclass result is not used. The container is read back from the request through
        // getContainer instead.
        super.finalizeInitialization(request, lob);
        return (getContainer(request));
    }
}
