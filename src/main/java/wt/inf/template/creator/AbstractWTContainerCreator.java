package wt.inf.template.creator;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.SharedTeamConversionUtility;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public abstract class AbstractWTContainerCreator implements wt.inf.container.WTContainerCreator, wt.inf.template.creator.ContainerCreatorOrgOperations {
   // Flags controlling whether business XML is imported on container creation
    private static final boolean SKIP_ALL_XML;
    private static final boolean SKIP_ORG_XML;
    private static final boolean SKIP_PROJ_XML;

    static {
        try {
        WTProperties props = WTProperties.getLocalProperties();
        final boolean executeImportOnOrgCreate =
            props.getProperty("wt.projmgmt.admin.executeImportXMLOnOrgCreate", true);
        final boolean executeImportOnProjCreate =
            props.getProperty("wt.projmgmt.admin.executeImportXMLOnProjCreate", true);
        final boolean importContainerXML =
            props.getProperty("wt.inf.template.importContainerXML", true);
        // This is false unless configured. When true, setPrePersistAttributes picks the domain
        // with getNewDomainRefIfNeeded instead of the parent organization's system domain.
        PRE_X10_APP_CONTEXT_DOMAIN =
            props.getProperty("wt.inf.container.preX10AppContextDomain", false);

        // Worked example: importContainerXML=true and executeImportXMLOnOrgCreate=false give
        // SKIP_ALL_XML=false, SKIP_ORG_XML=true and SKIP_PROJ_XML=false. Setting
        // importContainerXML=false turns all three on, whatever the other two properties say.
        SKIP_ALL_XML = !importContainerXML;
        SKIP_ORG_XML = !importContainerXML || !executeImportOnOrgCreate;
        SKIP_PROJ_XML = !importContainerXML || !executeImportOnProjCreate;
    } catch (Throwable t) {
        // If the properties cannot be read, the class fails to initialize. Every later use of it
        // then raises NoClassDefFoundError.
        throw new ExceptionInInitializerError(t);
        }
    }

    private static final String RESOURCE = "wt.inf.template.creator.creatorResource";
    private static final String CLASSNAME = AbstractWTContainerCreator.class.getName();
    protected static final String WTOBJECT_TYPE = wt.fc.WTObject.class.getName();

    /**
     * A constant array of WTPrincipalReference of size 0.
     */
    protected static final wt.org.WTPrincipalReference[] EMPTY_USER_ARRAY=new wt.org.WTPrincipalReference[0];

    /** 'true' if debug output is enabled */
    private static final boolean DEBUG =
        wt.util.DebugProperties.isDebugOn( CLASSNAME );

    /** A class-specific logger, if 'DEBUG' output is enabled. */
    private static final wt.util.DebugWriter LOG =
        DEBUG ? wt.util.DebugProperties.getWriter( CLASSNAME ) : null ;

    private static final String ACCESS_RESOURCE = wt.access.accessResource.class.getName();
    private static final String ADMIN_RESOURCE = wt.admin.adminResource.class.getName();

    private static final Boolean PRE_X10_APP_CONTEXT_DOMAIN;

    /** Creates the Windchill container of the request using the including container information.
    * This is the primary public API for the default container creator and container
    * creator.  This method is responsible for creating a valid Container for the including
    * object information.
    * @param request The request that contains all the information or references
    * required for this operation.
    * @return the newly created container ready for use.
    */
    public wt.inf.container.WTContainer create(wt.inf.container.WTContainerCreateRequest request) throws wt.util.WTException {
        // The create permission is checked before access enforcement is switched off, so the check
        // runs as the session user.
        checkCreate(request);
        // The previous enforcement state is returned here and restored in finally, so a caller
        // that had enforcement off keeps it off, even after an exception.
        boolean privilege = wt.session.SessionServerHelper.manager.setAccessEnforced(false);
        try {
            try {
                // Domain, organization and template defaults must be set before insert so they are
                // stored with the new row.
                request.setContainer(setPrePersistAttributes(request));
            }
            catch (wt.util.WTPropertyVetoException e) {
                throw new wt.inf.template.WTContainerTemplateException(e);
            }
            wt.inf.container.WTContainer container = request.getContainer();
            // insert, not save, because checkCreate has ensured the container is not yet
            // persistent.
            wt.fc.PersistenceServerHelper.manager.insert(request.getContainer());
            if (container instanceof wt.notify.Notifiable && !(container instanceof wt.vc.Iterated)) {
                wt.events.summary.CreateSummaryEvent.getSummaryEvent().contribute((wt.notify.Notifiable) container);
            }
            // runScript needs the persisted container, since it builds a container reference from
            // it and issues updates.
            return runScript(request);
        }
        finally {
            wt.session.SessionServerHelper.manager.setAccessEnforced(privilege);
        }
    }


    /** Migrates the already persisted Windchill container of the request by marking the
    * request as a migration, updating its pre-persist attributes and running the
    * container creation script on it.
    * @param request The request that contains all the information or references
    * required for this operation.
    * @return the migrated container ready for use.
    */
    public wt.inf.container.WTContainer migrate(wt.inf.container.WTContainerCreateRequest request) throws wt.util.WTException {
        boolean privilege = wt.session.SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // The migrate flag must be set before runScript. Because of it,
            // createAccessControlRule updates a conflicting existing rule instead of throwing
            // PolicyRuleAlreadyExistsException.
            request.setMigrateRequest(true);
            // No checkCreate is done here, because the container is already persistent and would
            // fail its isPersistent check.
            request.setContainer(migratePrePersistAttributes(request));
            return runScript(request);
        }
        catch (wt.util.WTPropertyVetoException e) {
            throw new wt.inf.template.WTContainerTemplateException(e);
        }
        finally {
            wt.session.SessionServerHelper.manager.setAccessEnforced(privilege);
        }
    }

    /** Runs the script for creating all the necessary artifacts for a container.
     * @param request The request that contains all the information or references
     * required for this operation.
     * @return the newly created container ready for use.
     */


    protected final wt.inf.container.WTContainer runScript(wt.inf.container.WTContainerCreateRequest request) throws wt.util.WTException {
        try {
            // System and default domains come first. The cabinets and the system access rules
            // below rely on these domain references. The update stores the new references before
            // the directory subtree is saved.
            request.setContainer(initializeSystemDomains(request));
            wt.fc.PersistenceServerHelper.manager.update(request.getContainer());
            request.setContainer(initializeContextProvider(request));
            request.setContainer(initializeRequiredSystemUsers(request));
            // The template reference is kept only when it has a key. Without one, no business XML
            // is loaded below.
            wt.inf.container.WTContainerTemplateRef key_ref = null;
            if (request.getContainer().getContainerTemplateReference() != null && request.getContainer().getContainerTemplateReference().getKey() != null) {
                key_ref = request.getContainer().getContainerTemplateReference();
            }
            request.setContainer(initializeSystemAccess(request));
            request.setContainer(initializeSystemFolders(request));
            // No XML is passed, so an override must fetch the template XML itself if it needs it.
            request.setContainer(finalizeInitialization(request, null));
            wt.fc.PersistenceServerHelper.manager.update(request.getContainer());

            // If the container has a shared team but no local team and the current user is not
            // a shared team administrator, grant temporary full access on the system and default
            // domains through a temporary group.
            wt.inf.container.WTContainer container = request.getContainer();
            // Temporary access is built only for a team-managed container that has a shared team
            // but no local team, when the session principal is not in the shared team's admin role
            // group. The rules and the group stay in place through the business template load, the
            // extendable handling and validateLocalTeam below.
            wt.org.WTGroup tempGroup = null;
            wt.admin.AdminDomainRef systemDomainRef = null;
            wt.admin.AdminDomainRef defaultDomainRef = null;
            wt.org.WTPrincipal principal = wt.session.SessionHelper.getPrincipal();
            wt.org.WTPrincipalReference tempGroupRef = null;
            String containerObjectType = wt.fc.WTObject.class.getName();

            if ( container instanceof wt.inf.team.ContainerTeamManaged ) {
                wt.inf.team.ContainerTeam sharedTeam = wt.inf.team.ContainerTeamHelper.service.getContainerTeam((wt.inf.team.ContainerTeamManaged)container, true);
                wt.inf.team.ContainerTeam localTeam = wt.inf.team.ContainerTeamHelper.service.getContainerTeam((wt.inf.team.ContainerTeamManaged)container, false);

                if (localTeam == null) {
                    if ( sharedTeam != null ) {
                        wt.project.Role role = wt.inf.container.WTContainerHelper.getAdminRole(wt.inf.team.ContainerTeam.class);
                        wt.org.WTGroup adminGroup = wt.inf.team.ContainerTeamHelper.service.findContainerTeamGroup(sharedTeam, "roleGroups", role.toString());
                        if (!adminGroup.isMember(principal)) {
                            systemDomainRef = container.getSystemDomainReference();
                            defaultDomainRef = container.getDefaultDomainReference();
                            wt.access.AccessPermissionSet all = new wt.access.AccessPermissionSet();
                            all.add(wt.access.AccessPermission.ALL);
                            // The current time in milliseconds is appended to the name to keep it
                            // apart from other temporary groups. The group is created as an
                            // internal group of the exchange container, not of this container.
                            tempGroup = wt.org.WTGroup.newWTGroup("tempGroup" + System.currentTimeMillis());
                            wt.inf.container.DirectoryHelperSvr.createInternalGroup(tempGroup, wt.inf.container.WTContainerHelper.service.getExchangeContainer());
                            tempGroup.addMember(principal);
                            tempGroupRef = wt.org.WTPrincipalReference.newWTPrincipalReference(tempGroup);
                            // The rules cover WTObject with every permission and no lifecycle
                            // state, on both the system and the default domain. Deny and
                            // absolute-deny sets are left null.
                            wt.access.AccessControlHelper.manager.createAccessControlRule(systemDomainRef, containerObjectType, (wt.lifecycle.State)null, tempGroupRef, false, all, (wt.access.AccessPermissionSet)null, (wt.access.AccessPermissionSet)null);
                            wt.access.AccessControlHelper.manager.createAccessControlRule(defaultDomainRef, containerObjectType, (wt.lifecycle.State)null, tempGroupRef, false, all, (wt.access.AccessPermissionSet)null, (wt.access.AccessPermissionSet)null);
                        }
                    }
                }
            }

            try {
            // Both branches load the template's business XML. Containers that are neither
            // team-managed nor organizations get no business XML at this step.
            if (key_ref != null && request.getContainer() instanceof wt.inf.team.ContainerTeamManaged) {
                wt.xml.XMLLob importXML = wt.inf.template.ContainerTemplateHelper.service.getBusinessXML(key_ref);
                request.setContainer(loadBusinessTemplate(request, importXML));
            } else if (key_ref != null && request.getContainer() instanceof wt.inf.container.OrgContainer) {
                wt.xml.XMLLob importXML = wt.inf.template.ContainerTemplateHelper.service.getBusinessXML(key_ref);
                request.setContainer(loadBusinessTemplate(request, importXML));
            }

            // Apply the extendable flag from the method context and link the shared and local teams
            if (container instanceof wt.inf.team.ContainerTeamManaged) {
                // The extendable flag comes from the method context. When it is absent, the flag
                // is not changed and the shared and local teams are not associated.
                Boolean isExtendable = (Boolean) wt.method.MethodContext.getContext().get(wt.inf.container.WTContainerHelper.EXTENDABLE_CONTAINER);
                wt.inf.team.ContainerTeamManagedInfo teamManagedInfo = ((wt.inf.team.ContainerTeamManaged)request.getContainer()).getContainerTeamManagedInfo();

                if (isExtendable != null) {
                    teamManagedInfo.setExtendable(isExtendable.booleanValue());
                    Vector childVector = new Vector();
                    childVector.add(request.getContainer());
                    wt.inf.team.ContainerTeamHelper.service.associateSharedAndLocalTeam(childVector);
                }
            }
            // This must follow the extendable update, because validateLocalTeam reads isExtendable
            // on both the container and the shared team.
            validateLocalTeam(request.getContainer());
            }
            finally {
            // tempGroup is non-null only when the block above granted temporary access, so cleanup
            // runs only in that case. The delete calls use the same domain, type, null state,
            // principal and flag as the create calls, so each one removes exactly the rule added
            // for tempGroup.
            if (tempGroup != null) {
                wt.pom.Transaction trx = new wt.pom.Transaction();
                try {
                    trx.start();
                    wt.access.AccessControlHelper.manager.deleteAccessControlRule(systemDomainRef, containerObjectType, (wt.lifecycle.State)null, tempGroupRef, false);
                    wt.access.AccessControlHelper.manager.deleteAccessControlRule(defaultDomainRef, containerObjectType, (wt.lifecycle.State)null, tempGroupRef, false);
                    wt.inf.container.DirectoryHelperSvr.delete(tempGroup);
                    trx.commit();
                    // Clearing trx after commit makes the finally block roll back only when a rule
                    // or group deletion failed. The rules and the group are therefore removed
                    // together or not at all.
                    trx = null;
                }
                finally {
                    if (trx != null) {
                        trx.rollback();
                    }
                }
            }
            }
            // finalizeCreation runs after the temporary access has been removed.
            request.setContainer(finalizeCreation(request));
            // If the container has a shared team, move its default domain under the shared domain.
            wt.inf.container.WTContainer currentContainer = request.getContainer();
        	// The default domain is moved only when a shared team exists, and only after
        	// finalizeCreation.
        	if ( currentContainer instanceof wt.inf.team.ContainerTeamManaged && wt.inf.team.ContainerTeamHelper.service.getContainerTeam((wt.inf.team.ContainerTeamManaged)currentContainer, true) != null ) {
            	resetDefaultDomainForSharedTeam( (wt.inf.team.ContainerTeamManaged) currentContainer );
        	}
        }
        catch (wt.util.WTPropertyVetoException e) {
            throw new wt.inf.template.WTContainerTemplateException(e);
        }
        // The result of the final save is returned, so callers must use it rather than the
        // request's container.
        return (wt.inf.container.WTContainer) wt.fc.PersistenceHelper.manager.save(request.getContainer());
    }

    /**
     * Re-parents the container's default domain under the shared team's domain. If either domain
     * is null, nothing changes. The shared team reference must be set, which runScript has checked
     * before calling this.
     */
    private void resetDefaultDomainForSharedTeam(wt.inf.team.ContainerTeamManaged container) throws wt.util.WTException {
        wt.inf.team.ContainerTeamReference teamRef = container.getSharedTeamReference();
        wt.inf.team.ContainerTeam sharedTeam = (wt.inf.team.ContainerTeam) teamRef.getObject();
        wt.admin.AdministrativeDomain sharedDomain = wt.inf.team.ContainerTeamHelper.service.getSharedDomain( sharedTeam );
        wt.admin.AdministrativeDomain defaultDomain = container.getDefaultDomain();
        if ( sharedDomain != null && defaultDomain != null ) {
            wt.admin.AdminDomainRef adminDomainRef = wt.admin.AdminDomainRef.newAdminDomainRef( sharedDomain );
            wt.admin.AdministrativeDomainHelper.manager.changeAdministrativeDomain( defaultDomain, adminDomainRef );
            wt.fc.PersistenceServerHelper.manager.update( defaultDomain );
        }
    }

    /** Just throws a WTException if the request can't be used for creating a container.
    * @param request The request that contains all the information or references
    * required for this operation.
    * @exception WTException The included container in the request is null, has no
    * container template, has no parent container, is already persistent or may not
    * be created by the current user.
    */
    protected void checkCreate(wt.inf.container.WTContainerCreateRequest request) throws wt.util.WTException {
        wt.inf.container.WTContainer container = request.getContainer();

        // The checks run in this order: container present, template set, parent container
        // resolvable, not yet persistent, and finally the user's create permission.
        if (container == null) {
            throw new wt.inf.container.WTContainerException(RESOURCE, creatorResource.NO_CONTAINER, null);
        }
        if (container.getContainerTemplate() == null) {
            throw new wt.inf.container.WTContainerException(RESOURCE, creatorResource.NO_CONTAINER_TEMPLATE, new Object[]{wt.identity.IdentityFactory.getDisplayIdentity(container) });
        }
        wt.inf.container.WTContainerRef key_cref = container.getContainerReference();
        if (key_cref == null || key_cref.getReferencedContainer() == null) {
            throw new wt.inf.container.WTContainerException(RESOURCE, creatorResource.NO_PARENT_CONTAINER, new Object[]{wt.identity.IdentityFactory.getDisplayIdentity(container) });
        }
        if (wt.fc.PersistenceHelper.isPersistent(container)) {
            throw new wt.inf.container.WTContainerException(RESOURCE, creatorResource.CONTAINER_PERSISTENT, new Object[]{wt.identity.IdentityFactory.getDisplayIdentity(container) });
        }
        // The session principal is cast to WTUser, so the principal must be a user.
        wt.inf.container.WTContainerHelper.service.checkCreate(container.getClass(), (wt.org.WTUser) wt.session.SessionHelper.getPrincipal(), key_cref);
    }

    /** Sets up all of the container attributes so the container information for the request's
     * Windchill container can be persisted into the database.
     * @param request The request that contains all the information or references
     * required for this operation.
     * @return the container with its pre-persist attributes set.
     */

    protected wt.inf.container.WTContainer setPrePersistAttributes(wt.inf.container.WTContainerCreateRequest request) throws wt.util.WTException {
        wt.inf.container.WTContainer container = request.getContainer();
        try {
            if (container.getPublicParentDomain() == null) {
                wt.inf.container.WTContainerHelper.setPublicParentDomain(container, getPublicParentDomainRef(container));
            }
            wt.admin.AdminDomainRef admin;
            admin = null;
            wt.inf.container.WTContainer parent = container.getContainer();

            // This Boolean is unboxed here. Without it, only a container whose parent is an
            // organization gets a new domain, that organization's system domain; other containers
            // keep their current domain.
            if(PRE_X10_APP_CONTEXT_DOMAIN) {
                admin = getNewDomainRefIfNeeded(container);
            }
            else if ( (parent != null) && (parent instanceof wt.inf.container.OrgContainer) )
            {
                admin = ((wt.inf.container.OrgContainer)parent).getSystemDomainReference();
            }
            if ( admin != null )
            {
                container = (wt.inf.container.WTContainer)wt.admin.DomainAdministeredHelper.setAdminDomain(container, admin);
            }
            // An unset organization is inherited from the parent container. checkCreate has
            // already ensured that the parent reference resolves.
            if (container.getOrganization() == null) {
                wt.org.WTOrganization org = container.getContainer().getOrganization();
                if (org != null) {
                    container.setOrganization(org);
                }
            }
            if(container.getContainerTemplateReference()!=null)
            {
                if(wt.inf.template.TmplProps.VERBOSE)
                    System.out.println("Getting default values");
                wt.inf.container.WTContainerTemplateRef key_ref = container.getContainerTemplateReference();
                // Template defaults are applied after the domain and organization are set, and the
                // returned container replaces the local one.
                container = wt.inf.template.ContainerTemplateHelper.service.getDefaultContainerValues(key_ref, container);
                if(wt.inf.template.TmplProps.VERBOSE)
                    System.out.println("Default values set");
            }

            // Set the extendable flag from the method context.
            if (container instanceof wt.inf.team.ContainerTeamManaged) {
                // The extendable flag is set here so it is stored on insert. runScript sets it
                // again later and links the teams.
                Boolean isExtendable = (Boolean) wt.method.MethodContext.getContext().get(wt.inf.container.WTContainerHelper.EXTENDABLE_CONTAINER);
                wt.inf.team.ContainerTeamManagedInfo teamManagedInfo = ((wt.inf.team.ContainerTeamManaged)container).getContainerTeamManagedInfo();

                if ((isExtendable != null) && (teamManagedInfo != null)) {
                    teamManagedInfo.setExtendable(isExtendable.booleanValue());
                }
            }

            return container;
        }
        catch (wt.util.WTPropertyVetoException e) {
            throw new wt.util.WTException(e);
        }
    }

    /** Basically a slimmed down setPrePersistAttributes for when we are migrating containers that have already been created
     * in the database.
     * @param request The request that contains all the information or references
     * required for this operation.
     * @return the migrated container.
     */
    protected wt.inf.container.WTContainer migratePrePersistAttributes(wt.inf.container.WTContainerCreateRequest request) throws wt.util.WTException {
        wt.inf.container.WTContainer container = request.getContainer();

        if (container.getPublicParentDomain() == null) {
            wt.admin.AdminDomainRef ref = getPublicParentDomainRef(container);
            // The container is already persistent, so the change goes through the container
            // service instead of a plain setter.
            container = wt.inf.container.WTContainerHelper.service.changePublicParentDomain(container, ref);
        }

        // Migration always uses getNewDomainRefIfNeeded, whatever the value of
        // PRE_X10_APP_CONTEXT_DOMAIN.
        wt.admin.AdminDomainRef refToUse = getNewDomainRefIfNeeded(container);
        if(refToUse != null)
        {
            container = (wt.inf.container.WTContainer) wt.admin.AdministrativeDomainHelper.manager.changeAdministrativeDomain(container, refToUse);
        }

        if (container.getOrganization() == null) {
            wt.org.WTOrganization org = container.getContainer().getOrganization();
            if (org != null) {
                try {
                    // On a persistent container the organization is part of the identity, so it is
                    // changed through the identity service. The request is updated at once.
                    wt.inf.container.WTContainerIdentity id = (wt.inf.container.WTContainerIdentity) container.getIdentificationObject();
                    id.setOrganizationReference(wt.org.WTPrincipalReference.newWTPrincipalReference(org));
                    container = (wt.inf.container.WTContainer) wt.fc.IdentityHelper.service.changeIdentity(container, id);
                    request.setContainer(container);
                }
                catch (wt.util.WTPropertyVetoException e) {
                    throw new wt.util.WTException(e , "Unable to assign organizational ownership: "+org.getName());
                }
            }
        }
        return container;
    }

    /** Initialization for system domains.  Creates the default and system domains
     * for all containers.
     * @param request The request that contains all the information or references
     * required for this operation.
     * @return the newly created container with the system domains set.
     */
    protected wt.inf.container.WTContainer initializeSystemDomains(wt.inf.container.WTContainerCreateRequest request) throws wt.util.WTException {
        wt.inf.container.WTContainer container = getContainer(request);
        try {
            // parent is null when no organization lies above this container.
            wt.inf.container.OrgContainer parent = wt.inf.container.WTContainerHelper.service.getOrgContainer(container);
            wt.inf.container.WTContainerRef key_ref = wt.inf.container.WTContainerRef.newWTContainerRef(container);
            if (container.getSystemDomain() == null) {
                wt.admin.AdminDomainRef parent_ref = null;
                // The system domain goes under the root domain for a child of the exchange, under
                // the parent container's system domain without an organization, and otherwise
                // under the organization's private domain.
                if (parent == null) {
                    if(wt.inf.container.WTContainerHelper.isExchangeRef(
                        container.getContainerReference()))
                    {
                        parent_ref = wt.admin.AdministrativeDomainHelper.getGlobalDomainRef(
                            wt.admin.AdministrativeDomainHelper.ROOT_DOMAIN);
                    }
                    else
                    {
                        wt.inf.container.WTContainer org =
                            container.getContainer();
                        parent_ref = org.getSystemDomainReference();
                    }
                }
                else {
                    parent_ref = parent.getPrivateDomainReference();
                }
                String description = wt.util.WTMessage.getLocalizedMessage(RESOURCE, creatorResource.SYSTEM_DOMAIN_DESCRIPTION, null).toString();
                description = wt.inf.container.WTContainerServerHelper.getValidDomainDescription(description);
                // createRootDomain may rename the domain when the name is already taken in this
                // container.
                wt.admin.AdminDomainRef domain_ref = createRootDomain(parent_ref, wt.admin.AdministrativeDomainHelper.SYSTEM_DOMAIN,
                    description,key_ref);
                container.setSystemDomainReference(domain_ref);
            }

            if (container.getDefaultDomain() == null) {
                wt.admin.AdminDomainRef parent_ref = null;
                // A public container's default domain goes under its public parent domain. A
                // private one follows the same rules as the system domain, except that without an
                // organization it falls back to the parent container's default domain.
                if (! container.isPrivateAccess()) {
                    parent_ref = container.getPublicParentDomainReference();
                }
                else if (parent == null) {
                    if(wt.inf.container.WTContainerHelper.isExchangeRef(container.getContainerReference())) {
                        parent_ref = wt.admin.AdministrativeDomainHelper.getGlobalDomainRef(wt.admin.AdministrativeDomainHelper.ROOT_DOMAIN);
                    }
                    else {
                        parent_ref = container.getContainer().getDefaultDomainReference();
                    }
                }
                else {
                parent_ref = parent.getPrivateDomainReference();
                }
                String description = wt.util.WTMessage.getLocalizedMessage(RESOURCE, creatorResource.DEFAULT_DOMAIN_DESCRIPTION, null).toString();
                description = wt.inf.container.WTContainerServerHelper.getValidDomainDescription(description);
                wt.admin.AdminDomainRef domain_ref = createRootDomain(parent_ref, wt.admin.AdministrativeDomainHelper.DEFAULT_DOMAIN, description,
                    key_ref);
                container.setDefaultDomainReference(domain_ref);
            }
            return container;
        }
        catch (wt.util.WTPropertyVetoException e) {
            throw new wt.inf.template.WTContainerTemplateException(e);
        }
    }

    /** Initialization for the default and system cabinets.
     * @param request The request that contains all the information or references
     * required for this operation.
     * @return the newly created container with the default and system cabinets set.
     */
    protected wt.inf.container.WTContainer initializeSystemFolders(wt.inf.container.WTContainerCreateRequest request) throws wt.util.WTException {
        wt.inf.container.WTContainer container = getContainer(request);
        // Existing cabinets are kept, so repeating this step during migration creates no
        // duplicates. The default cabinet goes in the default domain and the system cabinet in the
        // system domain.
        if (container.getDefaultCabinet() == null) {
            String description = null;
            try {
                description = wt.util.WTMessage.getLocalizedMessage(RESOURCE, creatorResource.DEFAULT_CABINET_DESCRIPTION, null).toString();
                container.setDefaultCabinet(wt.folder.FolderHelper.service.createCabinet(wt.inf.container.WTContainerHelper.DEFAULT_CABINET_NAME,
                    container.getDefaultDomainReference(), description, wt.inf.container.WTContainerRef.newWTContainerRef(container)));
            }
            catch (wt.util.WTPropertyVetoException e) {
                throw new wt.inf.container.WTContainerException(e, "Unable to initialize default cabinet.");
            }
        }
        if (container.getSystemCabinet() == null) {
            String description = null;
            try {
                description = wt.util.WTMessage.getLocalizedMessage(RESOURCE, creatorResource.SYSTEM_CABINET_DESCRIPTION, null).toString();
                container.setSystemCabinet(wt.folder.FolderHelper.service.createCabinet(wt.inf.container.WTContainerHelper.SYSTEM_CABINET_NAME,
                    container.getSystemDomainReference(), description, wt.inf.container.WTContainerRef.newWTContainerRef(container)));
            }
            catch (wt.util.WTPropertyVetoException e) {
                throw new wt.inf.container.WTContainerException(e, "Unable to initialize system cabinet.");
            }
        }
        return container;
    }

    /** Saves the directory subtree of the Windchill container with the container
     * as its context provider.
     * @param request The request that contains all the information or references
     * required for this operation.
     * @return the newly created container with the directory server initialized.
     *
     */
    protected wt.inf.container.WTContainer initializeContextProvider(wt.inf.container.WTContainerCreateRequest request) throws wt.util.WTException {
        wt.inf.container.WTContainer container = request.getContainer();
        // This must run before initializeRequiredSystemUsers, which saves the admin group under
        // this container's context.
        wt.inf.container.DirectoryHelperSvr.save(wt.inf.container.WTContainerHelper.service.getSubtree(container), container);
        return container;
    }

    /** Initialize and creates the default groups and users for a new container.
     * Sets the administrators, creator and owner attributes.
     * @param request The request that contains all the information or references
     * required for this operation.
     * @return the newly created container with the required users and groups initialized.
     */
    protected wt.inf.container.WTContainer initializeRequiredSystemUsers(wt.inf.container.WTContainerCreateRequest request) throws wt.util.WTException {
        wt.inf.container.WTContainer container = getContainer(request);
        String locMsg = null;
        try {
            wt.inf.team.ContainerTeamReference sharedTeamRef = null;
            wt.inf.team.ContainerTeamReference localTeamRef = null;

            if (container instanceof wt.inf.team.ContainerTeamManaged) {
                sharedTeamRef = ((wt.inf.team.ContainerTeamManaged)container).getSharedTeamReference();
                localTeamRef = ((wt.inf.team.ContainerTeamManaged)container).getContainerTeamReference();
            }

            // Create the admin group for containers with only a local team, organizations and the exchange.
            if (container.getAdministrators() == null &&
               ((localTeamRef != null && sharedTeamRef == null) || container instanceof wt.inf.container.OrgContainer ||
               container instanceof wt.inf.container.ExchangeContainer)) {
                // This branch is reached for a container with only a local team, for an
                // organization and for the exchange. Team-managed containers get a group with no
                // directory context; other containers use getAdminGroupContext.
                wt.project.Role role = wt.inf.container.WTContainerHelper.getAdminRole(container.getClass());
                wt.org.DirectoryContextProvider dcProvider =
                    this.getAdminGroupContext(container);
                wt.org.WTGroup adminGroup = null;
                wt.org.WTGroup adminGroupSaved = null;
                if (container instanceof wt.inf.team.ContainerTeamManaged) {
                    adminGroup = wt.org.WTGroup.newWTGroup(role.toString());
                } else {
                    adminGroup = wt.org.WTGroup.newWTGroup(role.toString(), dcProvider);
                }

                locMsg = wt.util.WTMessage.getLocalizedMessage(RESOURCE, creatorResource.ADMIN_GROUP_DESCRIPTION, new Object[]{role.getDisplay() });
                adminGroup.setDescription(locMsg);
                // Containers with a local team get an internal admin group
                if (localTeamRef != null) {
                    // With a local team the admin group is saved as an internal group.
                    adminGroupSaved = wt.inf.container.DirectoryHelperSvr.saveInternalGroup(adminGroup, container);
                }
                else {
                    adminGroupSaved = wt.inf.container.DirectoryHelperSvr.save(adminGroup, container);
                }
                container.setAdministrators(adminGroupSaved);
            }
            // With only a shared team, point to the shared team's admin group.
            else if ( container.getAdministrators() == null && sharedTeamRef != null) {
                // With a shared team only, the shared team's admin role group is used. When both
                // teams exist and the container is neither an organization nor the exchange, no
                // administrators group is set here.
                wt.inf.team.ContainerTeam team = (wt.inf.team.ContainerTeam) sharedTeamRef.getObject();
                wt.project.Role role = wt.inf.container.WTContainerHelper.getAdminRole(wt.inf.team.ContainerTeam.class);
                wt.org.WTGroup adminGroup = wt.inf.team.ContainerTeamHelper.service.findContainerTeamGroup(team, "roleGroups", role.toString());
                if (localTeamRef == null)
                    container.setAdministrators(adminGroup);
            }

            if (container.getCreator() == null) {
                // The creator defaults to the session principal, and the owner defaults to the
                // creator.
                container.setCreatorReference(wt.session.SessionHelper.manager.getPrincipalReference());
            }
            if (container.getOwner() == null) {
                container.setOwnerReference(container.getCreatorReference());
            }

            return container;
        }
        catch (wt.util.WTPropertyVetoException e) {
            throw new wt.util.WTException(e);
        }
    }

    /** Initialize the system access rules for the container.
     * @param request The request that contains all the information or references
     * required for this operation.
     * @return the newly created container with the required system access rules set.
     */
    protected wt.inf.container.WTContainer initializeSystemAccess(wt.inf.container.WTContainerCreateRequest request) throws wt.util.WTException {
        wt.inf.container.WTContainer container = getContainer(request);
        wt.org.WTPrincipalReference principal_ref = container.getAdministratorsReference();
        // The administrators get every permission as ad hoc access under the container key. The
        // saved instance replaces the one in the request.
        wt.access.AccessControlServerHelper.manager.addPermissions(container, principal_ref, new wt.access.AccessPermissionSet(wt.access.AccessPermission.ALL), wt.access.AdHocAccessKey.WNC_CONTAINER);
        return (wt.inf.container.WTContainer) wt.fc.PersistenceHelper.manager.save(container);
    }

    /** Finalization of the creation of a container.  This method completes the process of container initialization.
     * @param request The request that contains all the information or references
     * required for this operation.
     * @param dom_xmllob the template XMLLob that should be used for data import.  This value
     * can be null if the template is linked to the request, but this can be slow on large
     * templates.
     * @return the newly created container ready for use.
     */

    protected wt.inf.container.WTContainer finalizeInitialization(wt.inf.container.WTContainerCreateRequest request, wt.xml.XMLLob dom_xmllob) throws wt.util.WTException {
        // This hook returns the container unchanged by default.
        return getContainer(request);
    }

    /** Completes the creation of the business objects for the container.  This method
     * attempts to use the passed XML for the business objects.  If the passed XML is null
     * or XML import is skipped, the default access rule file is imported instead.
     * @param request The request that contains all the information or references
     * required for this operation.
     * @param dom_xmllob the template XMLLob that should be used for data import.  This value
     * can be null if the template is linked to the request, but this can be slow on large
     * templates.
     * @return the newly created container ready for use.
     */
    protected wt.inf.container.WTContainer loadBusinessTemplate(wt.inf.container.WTContainerCreateRequest request, wt.xml.XMLLob dom_xmllob) throws wt.util.WTException {
        wt.inf.container.WTContainerRef key_ref = this.getContainerRef(request);
        // With no XML, or with all XML import switched off, the default access rule file is
        // imported instead. Programs use a fixed rule file. Other containers use the rule file
        // registered for their class, resolved under the import load path.
        if (dom_xmllob == null || skipXML()) {
            if (!(getContainer(request) instanceof wt.inf.container.ExchangeContainer))
            {
                File defaultXML = null;
                try {
                    String defaultACLFile = null;
                    if (wt.projmgmt.admin.Project2.isProgram(key_ref)) {
                        defaultACLFile = "accessrules/requiredProgramRules.xml";
                    }
                    else {
                        defaultACLFile = wt.inf.container.WTContainerHelper.getDefaultACLRuleFile(getContainer(request).getClass());
                    }
                    defaultXML = new File(wt.facade.ixb.ImportProperties.DEFAULT_LOAD_PATH, defaultACLFile);
                    wt.facade.ixb.IxbDocument dom_doc = wt.facade.ixb.IxbCommonHelper.newIxbDocument(new java.io.FileInputStream(defaultXML),true);
                    try {
                        // The document is serialized against the standard DTD and stored as UTF-8,
                        // so it can be passed to importBusinessXML like template XML.
                        String strValue = dom_doc.store(wt.facade.ixb.IxbCommonHelper.STANDARD_DTD);
                        dom_xmllob = wt.xml.XMLLob.newXMLLob();
                        dom_xmllob.setEncoding("UTF-8");
                        dom_xmllob.setContents(strValue);
                    }
                    catch (wt.util.WTPropertyVetoException e) {
                        throw new wt.util.WTException(e);
                    }
                }
                catch (java.io.IOException e) {
                    throw new wt.util.WTException(e);
                }
            }
            // dom_xmllob can only still be null here for an exchange container, which therefore
            // comes back unchanged with no import.
            if (dom_xmllob == null) {
                return getContainer(request);
            }
        }
        // The container is taken from the import result, not from the request, so the caller must
        // use the returned instance.
        return wt.inf.template.ContainerTemplateServerHelper.service.importBusinessXML(key_ref, dom_xmllob).getReferencedContainer();
    }

    /** The last step of the container creation process this is a post business object
     * creation step that is ran to makes final adjustments. This method should be overriden
     * if further initialization is required for all types of containers.
     * @param request The request that contains all the information or references
     * required for this operation.
     * @return the newly created container ready for use.
     */
    protected wt.inf.container.WTContainer finalizeCreation(wt.inf.container.WTContainerCreateRequest request) throws wt.util.WTException {
        // This hook returns the container unchanged by default and is meant for subclasses.
        wt.inf.container.WTContainer container = getContainer(request);
        return container;
    }

    /**
     * Get the DirectoryContextProvider for the specified container that should
     * be used as the context for the creation of groups and roles.
     *
     * @param container Container that will be the owner of the group or role.
     * @return Context provider that should be for group or role creation.
     */
    public wt.org.DirectoryContextProvider getAdminGroupContext(wt.inf.container.WTContainer container) throws wt.util.WTException {
        return container.getContextProvider();
    }

    /** Internal method returning the container of the request, with its template
     * reference deflated.
     * @param request The request that contains all the information or references
     * required for this operation.
     * @return the container for the request
     */
    protected wt.inf.container.WTContainer getContainer(wt.inf.container.WTContainerCreateRequest request) {
        wt.inf.container.WTContainer container = request.getContainer();
        try {
            // The template reference is deflated only when it has a key. Any failure is printed,
            // and the container is returned anyway.
            if (container.getContainerTemplateReference() != null && container.getContainerTemplateReference().getKey() != null) {
                container.getContainerTemplateReference().deflate();
            }
        }
        catch (wt.util.WTException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return container;
    }

    /** Internal method for getting the container ref for the container of the request.
     * @param request The request that contains all the information or references
     * required for this operation.
     * @return the container ref for the request
     */
    protected wt.inf.container.WTContainerRef getContainerRef(wt.inf.container.WTContainerCreateRequest request) throws wt.util.WTException {
        wt.inf.container.WTContainer container = request.getContainer();
        // A new reference is built on every call, which needs a persisted container.
        return wt.inf.container.WTContainerRef.newWTContainerRef(container);
    }

    /**
     * These values are fixed when the class loads. Subclasses may override the methods to decide
     * per container.
     */
    protected boolean  skipProjectXML()
    {
        return SKIP_PROJ_XML;
    }


    protected boolean skipOrgXML()
    {
        return SKIP_ORG_XML;
    }

    protected boolean skipXML()
    {
        return SKIP_ALL_XML;
    }


    private wt.admin.AdminDomainRef getPublicParentDomainRef(wt.inf.container.WTContainer container)  throws  wt.util.WTException
    {
    // Without an organization the parent domain is the root domain for the exchange or the
        // parent container's default domain; otherwise the organization's base public domain
        wt.inf.container.OrgContainer parent = wt.inf.container.WTContainerHelper.service.getOrgContainer(container);
        // Worked case: for a child of the exchange the result is the root domain, while under an
        // organization it is the base public domain for the container's class.
        wt.admin.AdminDomainRef ref = null;
        if (parent == null) {
            if(wt.inf.container.WTContainerHelper.isExchangeRef(container.getContainerReference()))
            {
                ref = wt.admin.AdministrativeDomainHelper.getGlobalDomainRef(wt.admin.AdministrativeDomainHelper.ROOT_DOMAIN);
            }
            else
            {
                wt.inf.container.WTContainer org = container.getContainer();
                ref = org.getDefaultDomainReference();
            }
        }
        else
        {
           ref = wt.inf.container.WTContainerHelper.service.getBasePublicDomain(parent, container.getClass());
        }

        return ref;
    }


    /**
     * Returns the domain the container should be assigned to, or null if the container
     * already has a domain other than the global default domain.
     */
    private wt.admin.AdminDomainRef getNewDomainRefIfNeeded(wt.inf.container.WTContainer container) throws wt.util.WTException
    {
        // A container already assigned a domain other than the global default domain gets null, so
        // its domain is kept. A private container gets the organization's private domain, or the
        // parent container's system domain when there is no organization. A public container gets
        // its public parent domain.
        wt.admin.AdminDomainRef curDom =  wt.admin.DomainAdministeredHelper.getAdminDomainRef(container);
        wt.admin.AdminDomainRef admin;
        if ((curDom != null) && !curDom.equals(wt.admin.AdministrativeDomainHelper.getGlobalDomainRef(wt.admin.AdministrativeDomainHelper.DEFAULT_DOMAIN)))
        {
            admin = null; // keep an explicitly assigned domain
        }
        else if (container.isPrivateAccess())
        {
            wt.inf.container.OrgContainer parent = wt.inf.container.WTContainerHelper.service.getOrgContainer(container);
            if(parent == null)
            {
                admin = container.getContainer().getSystemDomainReference();
            }
            else
            {
                admin = parent.getPrivateDomainReference();
            }
        }
        else
        {
            admin = container.getPublicParentDomainReference();
        }
        return admin;
    }

    /** Handles the creation of the system domain information children domains of the
     * parent domain will get created if that domain initialization step is desired.
     * @param parent_ref The parent domain of the new domain.
     * @param name The name of the new domain.
     * @param description The description for the domain.
     * @param ref The container for the new domain.
     * @return The newly persisted domain  for the newly created container.
     */
    protected wt.admin.AdminDomainRef createRootDomain(wt.admin.AdminDomainRef parent_ref, String name,
        String description,  wt.inf.container.WTContainerRef ref) throws wt.util.WTException, wt.util.WTPropertyVetoException {
        // Only one lookup is made for "/" + name in this container's context. On a clash the
        // container id is appended: name "N" for container id 12345 becomes "N~12345". The
        // suffixed name is not checked again before createDomain.
        if (wt.admin.AdministrativeDomainHelper.manager.getDomain("/" + name, ref) != null) {
            // a domain with this name already exists; make the name unique with the container id
            name = new StringBuffer().append(name).append('~').
                append(((wt.fc.ObjectIdentifier)ref.getKey()).idAsString()).toString();
        }

        return wt.admin.AdministrativeDomainHelper.manager.createDomain(parent_ref, name, description, ref);
    }


    /**
     * Creates an access control rule.  If a rule already exists, it is kept when it
     * already covers the requested permissions, updated for migration requests and
     * otherwise reported as a conflict.
     */
    protected void createAccessControlRule(
        wt.inf.container.WTContainerCreateRequest request,
        wt.admin.AdminDomainRef parent_ref,
        String logicalType, String state,
        wt.org.WTPrincipalReference principal_ref,
        boolean is_allow,
        java.util.Vector permissionVector) throws wt.util.WTException {
        wt.lifecycle.State acl_state = wt.lifecycle.State.toState(state);
        // The lookup uses the same domain, type, state and principal key that the create call
        // below uses.
        wt.access.AccessControlRule writePolicy = wt.access.AccessControlHelper.manager.getAccessControlRule(parent_ref, logicalType, acl_state, principal_ref, false);
        wt.access.AccessPermissionSet new_set = new wt.access.AccessPermissionSet();
        Iterator iter = permissionVector.iterator();
        while (iter.hasNext()) {
            new_set.add((wt.access.AccessPermission) iter.next());
        }
        // The requested permissions go into exactly one of the two sets, never both.
        wt.access.AccessPermissionSet allow_set = (is_allow ? new_set : null);
        wt.access.AccessPermissionSet deny_set = (is_allow ? null : new_set);
        // An existing rule that already holds all the requested permissions on the matching side,
        // grant or deny, is left unchanged. Otherwise a non-migration request throws, and a
        // migration request rewrites the rule.
        if (writePolicy == null) {
            wt.access.AccessControlHelper.manager.createAccessControlRule(parent_ref, logicalType, acl_state, principal_ref, false, allow_set, deny_set, (wt.access.AccessPermissionSet) null
            );
        }
        else {
                        // allow_set not NULL, then it's a grant
            if(is_allow && (writePolicy.getGrantPermissions() != null) &&
                writePolicy.getGrantPermissions().includesAll(allow_set))
            {
                //all the permissions in the grant list are in the existing set of permission
                    // that's our request so we're done here
            }
                        // deny_set not null or empty, it's deny
            else if((! is_allow) && (writePolicy.getDenyPermissions() != null) &&
                    writePolicy.getDenyPermissions().includesAll(deny_set))
            {
                //all the permissions in the deny list are in the existing set of permission
                    // that's our request so we're done here
            }
            else if(! request.isMigrateRequest())
            {
                throw new wt.admin.PolicyRuleAlreadyExistsException(ACCESS_RESOURCE, wt.access.accessResource.ACCESS_RULE_ALREADY_EXISTS, new Object[] {
                        wt.admin.AdministrativeDomainServerHelper.manager.getLogDomainPath(parent_ref), wt.type.TypedUtility.getExternalTypeIdentifier(logicalType), (state == null) ? new WTMessage(ADMIN_RESOURCE, wt.admin.adminResource.ALL_STATES, null) : acl_state, principal_ref.getName(), new wt.util.LocalizableMessageCollection(writePolicy.getGrantPermissions()), new wt.util.LocalizableMessageCollection(writePolicy.getDenyPermissions()) }
                );
            }
            else    // migrate request
            {
                // On migration the rule keeps its absolute deny permissions. The requested set
                // goes to the side given by is_allow, and null is passed for the other side.
                wt.access.AccessControlHelper.manager.updateAccessControlRule(parent_ref, logicalType, acl_state, principal_ref,
                    false,
                    allow_set,
                    deny_set,
                    writePolicy.getAbsoluteDenyPermissions()
                    );
            }
        }
    }



    private void validateLocalTeam(wt.inf.container.WTContainer newContainer) throws WTException {
        if (newContainer instanceof wt.inf.team.ContainerTeamManaged) {

        // If the container has both a shared and a local team, make sure they are connected properly:
        //  - if either the shared team or the container is not extendable, drop the local team
        //    and use the shared team
        //  - if they are not linked, recreate the extended teams

            wt.inf.team.ContainerTeamReference localTeamRef = ((wt.inf.team.ContainerTeamManaged)newContainer).getContainerTeamReference();
            // Only a container with both a local and a shared team is changed. With no local team
            // this returns at once.
            wt.inf.team.ContainerTeamReference sharedTeamRef = ((wt.inf.team.ContainerTeamManaged)newContainer).getSharedTeamReference();
            wt.inf.team.ContainerTeam sharedTeam = null;
            wt.inf.team.ContainerTeam local = null;

            if (localTeamRef == null)
                return;
            // There are local and shared teams associated with this Program
            else {
                local = (wt.inf.team.ContainerTeam) localTeamRef.getObject();
                if ( sharedTeamRef != null ) {
                    sharedTeam = (wt.inf.team.ContainerTeam) sharedTeamRef.getObject();
                    boolean isExtendableSharedProgram = sharedTeam.isExtendable();
                    boolean isExtendableCurrProgram = ((wt.inf.team.ContainerTeamManaged)newContainer).isExtendable();

                    //If current program is shared and not extendable, do the following.
                    if ( !isExtendableSharedProgram || !isExtendableCurrProgram) {
                        // Delete Local Team of newContainer and associate shared team to newContainer
                        wt.inf.team.SharedTeamConversionUtility.deleteLocalTeam((wt.inf.team.ContainerTeamManaged)newContainer);
                        // After the local team is deleted, system access is initialized from the
                        // shared team instead.
                        wt.inf.team.ContainerTeamHelper.service.initializeSystemAccess((wt.inf.team.ContainerTeamManaged)newContainer, sharedTeamRef);
                    }
                    //If current program is shared and extendable, do the following.
                    else {
                        boolean isLinked = wt.inf.team.ContainerTeamHelper.service.isSharedAndLocalTeamLinked(sharedTeam, local);
                        if (!isLinked) {
                        // Linkage was broken, do fix.
                        SharedTeamConversionUtility.deleteLocalTeam((ContainerTeamManaged)newContainer);
                        // When the shared and local teams are not linked, the local team is
                        // deleted and the extended teams are created again for this container.
                        Vector containers = new Vector();
                        containers.add(newContainer);
                        wt.inf.team.ContainerTeamHelper.service.createExtendedTeams(containers);
                        }
                    }
                }
            }

        }
    }
}
