package wt.inf.team;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.admin.AdministrativeDomain;
import wt.fc.IdentityHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.delete.DeleteHelper;
import wt.folder.Cabinet;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.folder.SubFolder;
import wt.identity.IdentityFactory;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.library.WTLibrary;
import wt.org.DirectoryContextProvider;
import wt.org.DirectoryInfrastructureNode;
import wt.org.DirectorySubtree;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pdmlink.PDMLinkProduct;
import wt.pom.Transaction;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ProcessingQueue;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.RolePrincipalMap;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfTransition;

/**
 * ContainerTeamService implementation used to manage ContainerTeams and their
 * underlying groups.
 */
public class StandardContainerTeamService extends StandardManager implements ContainerTeamServiceSvr,
        ContainerTeamService, Serializable {

    private static final String CLASSNAME = StandardContainerTeamService.class.getName();
    public static StandardContainerTeamService service;

    // Recompute queue parameters
    private static boolean USE_RECOMPUTE_QUEUE;
    private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);
    /**
     * LOG is null unless debugging is on for this class, so every use must be guarded by DEBUG.
     */
    private static final DebugWriter LOG = DEBUG ? DebugProperties.getWriter(CLASSNAME) : null;

    // Time to live for a recompute queue entry
    private static Long RECOMPUTE_QUEUE_ENTRY_TTL;
    /**
     * Used to indicate whether the "All" collaborator is enabled.
     **/
    private static final boolean USE_ALL_GROUP;
    private static final boolean CREATE_DEFAULT_CREATOR_FULL_ACCESS;
    private static final boolean SEND_EMAIL_TO_OWNER;
    private static final Logger LOGGER;

    /**
     * Updates the container team name to match a renamed container
     * @param container
     * @throws WTException 
     */
    private void updateContainerTeamName(WTContainer container) throws WTException {
        if (!(container instanceof ContainerTeamManaged))
            return;
        boolean oldEnforce = false;
        // Enforcement is switched off so the session user's rights do not block reading or
        // renaming the team; the finally block restores the previous value rather than true, so
        // callers that had it off keep it off.
        oldEnforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            ContainerTeamManaged obj = (ContainerTeamManaged) container;
            ContainerTeam ct = getContainerTeam(obj, false);
            if (ct == null)
                return;

            String containerName = IdentityFactory.getDisplayIdentity(container).toString();
            String teamName = ct.getName();
            // A team marked for delete carries its object id after its name, so the id is appended
            // to both sides before comparing; a team named "Alpha" with id 4711 is then expected
            // to be "Alpha4711".
            if (DeleteHelper.isMarkedForDelete(ct)) {
                containerName += PersistenceHelper.getObjectIdentifier(ct).idAsString();
                teamName += PersistenceHelper.getObjectIdentifier(ct).idAsString();
            }

            if (containerName != null && containerName.equals(teamName))
                return;

            Transaction t = new Transaction();
            try {
                t.start();
                ContainerTeamIdentity id = (ContainerTeamIdentity) ct.getIdentificationObject();
                id.setName(containerName);
                ct = (ContainerTeam) IdentityHelper.service.changeIdentity(ct, id);
                t.commit();
                // Clearing t marks the commit as done; any exception before this leaves t set and
                // the finally block rolls back.
                t = null;
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            } finally {
                if (t != null) {
                    t.rollback();
                }
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(oldEnforce);
        }
    }

    /**
     * renames the container team node within the container's New ldap subtree
     * @param oid
     * @throws WTException 
     */
    public static final void renameLDAPnode(ObjectIdentifier oid) throws WTException {
        ContainerTeamManaged ctm = null;
        try {
            // A container deleted before this runs is skipped silently; the exception is only
            // logged when debugging.
            ctm = (ContainerTeamManaged) PersistenceServerHelper.manager.restore(oid);
        } catch (ObjectNoLongerExistsException e) {
            if (DEBUG) {
                if (DebugProperties.isException(StandardContainerTeamService.class)) {
                    LOG.exception(e, true);
                }
            }

            return;
        }
        // The registered manager is cast to this class to reach the private instance method.
        StandardContainerTeamService svc = (StandardContainerTeamService) ManagerServiceFactory.getDefault()
                .getManager(ContainerTeamService.class);
        svc.renameLDAPnode(ctm);
    }

    /**
     * renames the container team node within the container's New ldap subtree
     * @param ctm
     * @throws WTException 
     */
    private void renameLDAPnode(ContainerTeamManaged ctm) throws WTException {
        ContainerTeam ct = getContainerTeam(ctm);
        boolean enforceEnabled = false;
        enforceEnabled = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            String newName = null;
            String oldName = null;
            // The direction of the rename follows the delete mark: a marked team moves from its
            // plain name to the id-suffixed name, an unmarked one moves back from the suffixed
            // name to the plain name.
            if (DeleteHelper.isMarkedForDelete(ct)) {
                newName = getDeletedTeamName(ct);
                oldName = ct.getName();
            } else {
                oldName = getDeletedTeamName(ct);
                newName = ct.getName();
            }

            // If a node already has the target name, nothing is renamed, so repeating the call
            // after a successful rename is harmless.
            DirectoryInfrastructureNode newnode = getNode(ct, newName);
            if (newnode != null) {
                if (DEBUG && DebugProperties.isReport(this))
                    LOG.report("StandardContainerTeamService --> New node named \"" + newName
                            + "\" already existed for team: " + ct);
                return;
            }
            DirectoryInfrastructureNode oldnode = getNode(ct, oldName);
            // A missing node under the old name is only reported when debugging; the method
            // returns without error.
            if (oldnode == null) {
                if (DEBUG && DebugProperties.isReport(this))
                    LOG.report("StandardContainerTeamService --> Could not find team node for old name: " + oldName);
                return;
            }
            OrganizationServicesHelper.manager.rename(oldnode, newName);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforceEnabled);
        }
    }

    /**
     * Must build the same suffix as updateContainerTeamName so the directory node and the team
     * name agree, e.g. "Alpha" with id 4711 gives "Alpha4711".
     */
    private String getDeletedTeamName(ContainerTeam ct) {
        return ct.getName() + PersistenceHelper.getObjectIdentifier(ct).idAsString();
    }

    private DirectoryInfrastructureNode getNode(ContainerTeam ct, String name) throws WTException {
        // The lookup is scoped to the container's subtree and to a node keyed by the team's class
        // name, so two containers with equally named teams resolve to different nodes.
        DirectorySubtree ds = WTContainerHelper.service.getSubtree(ct.getContainer());
        ds.addNode(ct.getClass().getName(), DirectoryInfrastructureNode.class);
        DirectoryContextProvider dcp = OrganizationServicesHelper.manager.newDirectoryContextProvider(ds);
        return OrganizationServicesHelper.manager.getNode(name, dcp);
    }

    /**
     * Terminates an enumeration (typically from a query) of WfProcess objects
     * @param enumProcesses
     * @throws WTException 
     */
    private void terminateProcesses(Enumeration enumProcesses) throws WTException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Enter terminateWorkflows");
        }

        while (enumProcesses.hasMoreElements()) {
            WfProcess process = (WfProcess) enumProcesses.nextElement();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Terminating " + process.getName() + " workflow.  Workflow state was "
                        + process.getState().toString());
            }

            // Each process gets the TERMINATE transition in turn; an exception stops the loop and
            // leaves the remaining processes untouched.
            WfEngineHelper.service.changeState(process, WfTransition.TERMINATE);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("End terminateWorkflows");
        }
    }

    public static boolean getUseAllGroup() {
        return USE_ALL_GROUP;
    }

    /* Method sets the default add hoc acl for each contained object */
    private WTCollection setDefaultAdHocAcl(WTCollection contentSet) throws WTException, ClassNotFoundException {
        // Ok because keyed on Folder
        WTKeyedHashMap folderMap = new WTKeyedHashMap(WTValuedHashMap.getInitialCapacity(contentSet.size()));
        // Contents are grouped by their folder so each folder's ACL is copied once for all of its
        // objects; every element must be both WTContained and Foldered.
        Iterator contents = contentSet.persistableIterator();
        while (contents.hasNext()) {
            WTContained content = (WTContained) contents.next();
            Folder folder = FolderHelper.getFolder((Foldered) content);
            if (folderMap.containsKey(folder)) {
                WTCollection folderSet = (WTCollection) folderMap.get(folder);
                folderSet.add(content);
                folderMap.put(folder, folderSet);
            } else {
                WTCollection folderSet = new WTArrayList();
                folderSet.add(content);
                folderMap.put(folder, folderSet);
            }
        }

        WTSet folderSet = folderMap.wtKeySet();

        // An empty input yields no folders and no updates; the same collection is returned either
        // way.
        if (!(folderSet.isEmpty())) {
            Iterator folders = folderSet.persistableIterator();
            while (folders.hasNext()) {
                Folder iterFolder = (Folder) folders.next();
                setDefaultAdHocAcl(iterFolder, (WTCollection) folderMap.get(iterFolder));
            }
        }

        return contentSet;
    }

    /**
     * Sets the default add hoc acl for each contained object. Uses the ACL from
     * the folder parameter.
     * @param folder
     * @param contentSet
     * @throws WTException 
     */
    private WTCollection setDefaultAdHocAcl(Folder folder, WTCollection contentSet)
            throws WTException, ClassNotFoundException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Enter setDefaultAdHocAcl -- " + folder.toString() + " -- " + contentSet.toString());
        }
        Transaction t = new Transaction();
        boolean oldEnforce = false;
        // suspend access enforcement
        oldEnforce = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            t.start();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("before permission 'copy': location access ="
                        + ((AdHocControlled) folder).getEntrySet());
                Iterator contents = contentSet.persistableIterator();
                while (contents.hasNext()) {
                    WTContained content = (WTContained) contents.next();
                    LOGGER.debug("before permission 'copy': contained " + content.toString() + " access: "
                            + ((AdHocControlled) content).getEntrySet());
                }
            }

            // Copy the permissions to the objects from the Folder
            AccessControlServerHelper.manager.copyPermissions((AdHocControlled) folder, contentSet,
                    AdHocAccessKey.WNC_ACCESS_CONTROL);

            // Remove the folder creator's access from the contained object
            // acl set.
            AccessControlServerHelper.manager.removePermission(contentSet,
                    folder instanceof SubFolder ? ((SubFolder) folder).getCreatorReference()
                            : ((Cabinet) folder).getCreatorReference(),
                    AccessPermission.ALL, AdHocAccessKey.WNC_ACCESS_CONTROL);

            // This grant comes after the removal above, so a current user who is also the folder
            // creator still ends up with full access.
            if (StandardContainerTeamService.CREATE_DEFAULT_CREATOR_FULL_ACCESS) {

                // Obtain the reference of the current user
                WTPrincipalReference wpr = SessionHelper.manager.getPrincipalReference();

                // Add the full access to this user for the contained objects
                AccessControlServerHelper.manager.addPermission(contentSet, wpr, AccessPermission.ALL,
                        AdHocAccessKey.WNC_ACCESS_CONTROL);
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("after permission 'copy': location access ="
                        + ((AdHocControlled) folder).getEntrySet());
                Iterator contents = contentSet.persistableIterator();
                while (contents.hasNext()) {
                    WTContained content = (WTContained) contents.next();
                    LOGGER.debug("after permission 'copy': contained " + content.toString() + " access: "
                            + ((AdHocControlled) content).getEntrySet());
                }
            }

            PersistenceServerHelper.manager.update(contentSet, false);

            t.commit();
            t = null;
        } finally {
            // restore ACE
            SessionServerHelper.manager.setAccessEnforced(oldEnforce);
            if (t != null) {
                t.rollback();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Error in setDefaultAdHocAcl: roll back the transaction.");
                }
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exit setDefaultAdHocAcl");
        }

        return contentSet;
    }

    /**
     * Performs a recompute of membership within a container team using a
     * processing queue. Will initiate one if not already on the queue.
     * 
     * @param containerID
     * @param operation
     * @param teamRoleCollection
     * @throws WTException 
     */
    private void recomputeMembership(ObjectIdentifier containerID, String operation, WTCollection teamRoleCollection)
            throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> recomputeMembership: " + containerID);
        }
        if (USE_RECOMPUTE_QUEUE) {
            ProcessingQueue queue = getRecomputeQueue();
            boolean alreadyOnQueue = false;
            // The cache maps a container id to the time its last recompute was queued; no entry is
            // treated as time zero, so the difference is the current time and a new entry is
            // always queued.
            Long putTime = (Long) getRecomputeQueueCache().get(containerID);
            if (putTime == null) {
                putTime = (long) 0;
            }

            // currentTime - putTime from key value
            long differenceLong = System.currentTimeMillis() - putTime.longValue();
            // Requests within the time to live are coalesced into the pending entry; with a 60000
            // ms TTL, a request 29000 ms after the last put is dropped, one 61000 ms after is
            // queued.
            if (differenceLong < RECOMPUTE_QUEUE_ENTRY_TTL) {
                alreadyOnQueue = true;
            }
            if (!alreadyOnQueue) {
                // Notify the processing queue that a request has been made to
                // the team to recompute membership. Doing this asynchronously
                // allows us to coalesce requests that come through within a
                // short time to reduce processing.
                getRecomputeQueueCache().put(containerID, System.currentTimeMillis()); // key=containerID value=putTime

                // These classes must match the parameter list of recompute, since the queue
                // invokes that method by name on CLASSNAME.
                Class[] paramclasses = { ObjectIdentifier.class, String.class, WTCollection.class };
                Object[] paramvalues = { containerID, operation, teamRoleCollection };
                WTPrincipal administrator = SessionHelper.manager.getAdministrator();
                // The entry is queued as the administrator; the previous effective principal is
                // restored in the finally block even if addEntry fails.
                WTPrincipal save = SessionContext.setEffectivePrincipal(administrator);
                try {
                    queue.addEntry(administrator, "recompute", CLASSNAME, paramclasses, paramvalues);
                } finally {
                    SessionContext.setEffectivePrincipal(save);
                }
            }
        } else {
            // Without the queue the recompute runs synchronously in the caller's thread and
            // transaction.
            recompute(containerID, operation, teamRoleCollection);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   recomputeMembership - OUT " + containerID);
        }
    }

    /**
     * Obtains the administrative domains for a container.
     * @param containerID
     * @param root
     * @return
     * @throws WTException 
     */
    public static Enumeration getContainerRootDomains(ObjectIdentifier containerID, boolean root) throws WTException {
        QuerySpec qs = new QuerySpec(AdministrativeDomain.class);
        qs.appendWhere(new SearchCondition(AdministrativeDomain.class, "containerReference.key.id", "=",
                containerID.getId()));
        // Uses the static service field, so this only works after the service instance has been
        // assigned.
        QueryResult qr = service.query(qs); // Manager service call.

        // Filter the resulting top level Administrative Domains so we only return
        // the org root domains.
        Vector results = new Vector();
        while (qr.hasMoreElements()) {
            AdministrativeDomain domain = (AdministrativeDomain) qr.nextElement();
            AdministrativeDomain dref = (AdministrativeDomain) domain.getDomainRef().getObject();
            // get domain's container and skip if it isn't an org container
            Class contClass = null;
            // A domain is kept only when its parent domain belongs to an OrgContainer, not when
            // the domain itself does.
            contClass = dref.getContainerReference().getReferencedClass();

            // only want domains underneath containers
            if (OrgContainer.class.isAssignableFrom(contClass)) {

                // With root false the domain named "System" is left out; with root true every
                // matching domain is returned.
                if (root) {
                    results.addElement(domain);
                } else if (!domain.getName().equals("System")) {
                    results.addElement(domain);
                }
            }
        }

        return results.elements();
    }

    private void findContainerTeamPrincipals(Map rolePrincipalCount, String groupName, ObjectVector defaultAdHocEntries,
            boolean expand) throws WTException {
        try {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("--------------------------------------------");
                LOGGER.debug("IN findContainerTeamPrincipals group=" + groupName);
            }
            // Only the first principal mapped to the role is used; any further principals for the
            // role are ignored.
            List rolePrincipalRef = (List) rolePrincipalCount.get(Role.toRole(groupName));

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Entry found in map? " + rolePrincipalRef);
            }

            if ((rolePrincipalRef != null) && (rolePrincipalRef.size() > 0)) {

                WTPrincipal principal = null;

                if (rolePrincipalRef != null) {

                    WTPrincipalReference pr = (WTPrincipalReference) rolePrincipalRef.get(0);

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Found principal: " + pr.getName());
                    }

                    // With expand set the principal must be a WTGroup and its members are added in
                    // its place; otherwise the principal itself is added.
                    if (expand) {
                        principal = pr.getPrincipal();
                        Enumeration iterator = OrganizationServicesHelper.manager
                                .members((WTGroup) principal, false);
                        while (iterator.hasMoreElements()) {
                            // Entries are appended to the caller's vector, which is never cleared
                            // here.
                            defaultAdHocEntries.addElement(iterator.nextElement());
                        }
                    } else {
                        defaultAdHocEntries.addElement(pr.getPrincipal());
                    }
                }

            }

        } catch (WTException e) {
            // A WTException is printed and swallowed, so the vector keeps whatever was added
            // before the failure.
            e.printStackTrace();
        }

        if (LOGGER.isDebugEnabled()) {
            Vector retlist = defaultAdHocEntries.getVector();
            for (int i = 0; i < defaultAdHocEntries.size(); i++) {
                LOGGER.debug("Returning: " + retlist.get(i));
            }
            LOGGER.debug("--------------------------------------------");
        }
    }

    /**
     * Checks to see if a principal is a member of the container team.
     * @param team
     * @param pc
     * @throws WTException 
     */
    public boolean isMember(ContainerTeam team, WTPrincipal pc) throws WTException {
        return isMemberOfGroup(team, pc, null);
    }

    /**
     * Checks to see if a principal is a member of the container team's
     * teamMembers group
     * @param team
     * @param pc
     * @param role
     * @throws WTException
     */
    protected boolean isMemberOfGroup(ContainerTeam team, WTPrincipal pc, String role) throws WTException {
        boolean flag = false;

        boolean oldEnforce = false;

        // suspend access enforcement
        oldEnforce = setAccessEnforced(false);
        try {

            // Determine which group of the team is requested
            WTGroup grp = null;
            // A null role or "teamMembers" checks the teamMembers group, "roleGroups" checks the
            // parent group of all role groups, "GUEST" its own group, and any other role is looked
            // up under roleGroups.
            if ((role != null) && !("teamMembers".equals(role))) {

                if ("roleGroups".equals(role)) {
                    grp = findGroup(team, null, "roleGroups");
                } else if ("GUEST".equals(role)) {
                    grp = findGroup(team, "GUEST", "GUEST");
                } else {
                    grp = findGroup(team, "roleGroups", role);
                }

            } else {
                grp = findGroup(team, "teamMembers", "teamMembers");
            }

            // If the requested group does not exist the principal is reported as not a member.
            if (grp != null) {
                flag = isMember(grp, pc);
            }
        } finally {
            // restore ACE
            setAccessEnforced(oldEnforce);
        }

        return flag;
    }

    protected boolean setAccessEnforced(boolean enforce) {
        return SessionServerHelper.manager.setAccessEnforced(enforce);
    }

    protected boolean isMember(WTGroup group, WTPrincipal members) throws WTException {
        return OrganizationServicesHelper.manager.isMember(group, members);
    }

    // Consider refactoring this to a common location
    public void populateInvitationsToSend(Vector vtSend, Enumeration enumer, WTPrincipal creator) throws WTException {
        while (enumer.hasMoreElements()) {
            Object element = enumer.nextElement();
            WTPrincipal principal = null;

            // Group member enumerations yield references, which are resolved to principals before
            // checking their type.
            if (element instanceof WTPrincipalReference) {
                // if created from group, need to unwrap
                principal = ((WTPrincipalReference) element).getPrincipal();
            } else {
                principal = (WTPrincipal) element;
            }

            boolean isOwner = principal.equals(creator);

            // Users are added once each, in the order met; the creator is left out unless
            // SEND_EMAIL_TO_OWNER is set.
            if ((principal instanceof WTUser) && !(isOwner && !StandardContainerTeamService.SEND_EMAIL_TO_OWNER)) {
                if (!vtSend.contains(principal)) {
                    vtSend.add(principal);
                }
            } else if (principal instanceof WTGroup) {
                // Groups are expanded recursively so that only users end up in the send list.
                populateInvitationsToSend(vtSend, ((WTGroup) principal).members(), creator);
            }
        }
    }

    private String getGroupDescription(String roleName, WTContainer target) {
        // Program
        if (target instanceof Project2) {
            boolean isProgram = false;
            try {
                // If the program check fails the container is described as a plain project.
                isProgram = ((Project2) target).isProgram();
            } catch (WTException e) {
                // do nothing
            }

            if (isProgram) {
                if (roleName.equals("INVITED")) {
                    return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "89", null);
                } else if (roleName.equals("teamMembers")) {
                    return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "87", null);
                } else if (roleName.equals("GUEST")) {
                    return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "88", null);
                }
            } else {
                if (roleName.equals("INVITED")) {
                    return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "73", null);
                } else if (roleName.equals("teamMembers")) {
                    return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "65", null);
                } else if (roleName.equals("GUEST")) {
                    return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "60", null);

                }
            }
        }
        // Product
        else if (target instanceof PDMLinkProduct) {
            if (roleName.equals("INVITED")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "74", null);
            } else if (roleName.equals("teamMembers")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "66", null);
            } else if (roleName.equals("GUEST")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "61", null);
            }
        }
        // Library
        else if (target instanceof WTLibrary) {
            if (roleName.equals("INVITED")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "75", null);
            } else if (roleName.equals("teamMembers")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "67", null);
            } else if (roleName.equals("GUEST")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "62", null);
            }
        }
        // Base case: Everything else
        else {
            if (roleName.equals("INVITED")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "72", null);
            } else if (roleName.equals("teamMembers")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "64", null);
            } else if (roleName.equals("GUEST")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "59", null);
            }
        }
        // Roles other than INVITED, teamMembers and GUEST have no description and get null.
        return null;
    } // end of getGroupDescription()

    /**
     * Sends invites to all members of the shared team of the given container.
     * 
     * @param pi
     * @throws WTException 
     */
    private void sendSharedTeamInvite(ContainerTeamManaged pi) throws WTException {
        try {
            // Get the shared team upon which this container's team is to be
            // based
            ContainerTeam teamToAdd = (ContainerTeam) pi.getSharedTeamReference().getObject();

            // Get all the members of the shared team
            WTGroup members = findContainerTeamGroup(teamToAdd, "teamMembers", "teamMembers");
            WTList principals = new WTArrayList(Collections.list(members.members()));
            // An empty shared team sends no invites.
            if (0 == principals.size())
                return;

            boolean oldEnforce = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                sendInvite(pi, teamToAdd, principals, null, true, true);
            } finally {
                SessionServerHelper.manager.setAccessEnforced(oldEnforce);
            }
        } catch (WTPropertyVetoException e) {
            // A veto while sending is printed and swallowed, so the caller sees no error.
            e.printStackTrace();
        }
    }

    private RolePrincipalMap createTempMap(Role role, WTPrincipal principal, ContainerTeam ct) throws WTException {
        try {
            RolePrincipalMap map = RolePrincipalMap.newRolePrincipalMap();
            // A null principal leaves the participant unset and only the role and team are filled
            // in.
            if (principal != null)
                map.setPrincipalParticipant(WTPrincipalReference.newWTPrincipalReference(principal));
            map.setRole(role);
            map.setWTRoleHolder2(ct);
            return map;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    private List<RolePrincipalMap> createTempMapList(Role role, List<WTPrincipal> principals, ContainerTeam ct)
            throws WTException {
        List<RolePrincipalMap> maps = new ArrayList<>();
        // A null list gives an empty list, and null entries are skipped rather than mapped.
        if (principals == null)
            return maps;
        for (WTPrincipal p : principals) {
            if (p == null)
                continue;
            maps.add(createTempMap(role, p, ct));
        }
        return maps;
    }

}
