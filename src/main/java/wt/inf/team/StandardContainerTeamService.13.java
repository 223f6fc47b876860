package wt.inf.team;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import org.apache.log4j.Logger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.delete.MarkForDeleteAccessController;
import wt.htmlutil.TemplateName;
import wt.identity.IdentityFactory;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.notify.NotificationHelper;
import wt.notify.TemplateEmailNotification;
import wt.notify.WTDistributionList;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pds.StandardACProcessor;
import wt.pom.Transaction;
import wt.project.Role;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.RolePrincipalLink;
import wt.team.RolePrincipalMap;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class StandardContainerTeamService
        extends StandardManager
        implements ContainerTeamServiceSvr, ContainerTeamService, Serializable {
    private static final String DEFAULT_SENDER_EMAIL;
    public static final Object SEND_SHARED_INVITATIONS;
    private static final boolean SEND_INVITATION_EMAIL;
    private static final Logger LOGGER;

    /**
     * Mails an invitation to users and keeps the team's INVITED group in step. When member is
     * given, each user replaces the member at the same index.
     */
    private void sendInvite(final ContainerTeamManaged containerTeamManaged, final ContainerTeam team,
            final WTList users, final Vector member, final boolean isContainerTeamInvitation,
            final boolean isSharedInvites)
            throws WTException, WTPropertyVetoException {
        // When invitation e-mail is switched off, nothing is sent and the INVITED group is left
        // unchanged.
        if (!SEND_INVITATION_EMAIL) {
            return;
        }
        boolean removeMember = true;
        if (member == null) {
            removeMember = false;
        }
        // Shared invitations are sent whatever the container's state. Otherwise the container must
        // be RUNNING with invitations switched on.
        if ((isSharedInvites) || (((containerTeamManaged.getCtmState()).equals(ContainerTeamManagedState.RUNNING))
                && (containerTeamManaged.isSendInvitations()))) {
            final WTUser inviter = (WTUser) SessionHelper.manager.getPrincipal();
            WTUser teamOwner = null;
            // A shared team's owner comes from the team's ownership; otherwise the container's
            // owner is used.
            if (team.isShared()) {
                teamOwner = (WTUser) team.getOwnership().getOwner().getObject();
            } else if (containerTeamManaged != null) {
                teamOwner = ((WTUser) containerTeamManaged.getOwner());
            }

            CollectionsHelper.inflate(users);

            final WTGroup inviteeGroup = findGroup(team, "membershipGroups", "INVITED");
            Set allInvitees = null;
            // With more than one user, the group's members are read once into a set rather than
            // calling isMember for each user; a single user is checked directly.
            if (users.size() > 1) {
                allInvitees = new HashSet();
                for (final Enumeration en = inviteeGroup.members(); en.hasMoreElements();) {
                    allInvitees.add((WTUser) en.nextElement());
                }
            }

            final WTDistributionList distributionList = new WTDistributionList();
            boolean isEmailTarget = true;
            WTPrincipalReference leadWTUserRef = null;
            WTPrincipalReference prodMemberRef = null;
            WTUser prodMember = null;

            final Set<WTUser> inviteesToAddSet = new HashSet<>();
            final Set<WTUser> inviteesToRemoveSet = new HashSet<>();

            for (int i = 0; i < users.size(); i++) {
                final WTUser invitedUser = (WTUser) ((ObjectReference) users.get(i)).getObject();
                boolean alreadyInGroup = false;

                if (allInvitees == null) {
                    alreadyInGroup = inviteeGroup.isMember(invitedUser);
                } else {
                    alreadyInGroup = allInvitees.contains(invitedUser);
                }
                // The inviter is never mailed. A user already in the INVITED group is skipped
                // unless this is a replacement or a shared invitation.
                if ((invitedUser.equals(inviter))
                        || ((alreadyInGroup) && (!(removeMember)) && (!(isSharedInvites)))) {
                    continue;
                }

                distributionList.addPrincipal(invitedUser);
                if (!(alreadyInGroup)) {
                    inviteesToAddSet.add(invitedUser);
                }

                // member is read by the same index as users, so it must hold at least as many
                // entries as users, with each replaced member at the position of its replacement.
                if (removeMember) {
                    prodMember = (WTUser) member.get(i);
                    if (inviteeGroup.isMember(prodMember)) {
                        inviteesToRemoveSet.add(prodMember);
                    }
                }

                // Only the first user that gets past the skip test becomes the lead invitee named
                // in the mail, and only that user's replaced member goes into prodMemberRef; later
                // users are just added to the distribution list.
                if (!(isEmailTarget)) {
                    continue;
                }
                isEmailTarget = false;
                leadWTUserRef = WTPrincipalReference.newWTPrincipalReference(invitedUser);
                if (!(removeMember)) {
                    continue;
                }
                prodMemberRef = WTPrincipalReference.newWTPrincipalReference(prodMember);
            }

            // Invited-group additions and removals are gathered during the loop and applied in one
            // call each.
            if (inviteesToAddSet.size() > 0) {
                final WTPrincipal allInviteesArray[] = new WTPrincipal[inviteesToAddSet.size()];
                int idx = 0;
                for (final WTUser u : inviteesToAddSet) {
                    allInviteesArray[idx] = u;
                    idx++;
                }
                OrganizationServicesHelper.manager.addMembers(inviteeGroup, allInviteesArray);
            }

            if (inviteesToRemoveSet.size() > 0) {
                final WTPrincipal removeMembersArray[] = new WTPrincipal[inviteesToRemoveSet.size()];
                int idx = 0;
                for (final WTUser u : inviteesToRemoveSet) {
                    removeMembersArray[idx] = u;
                    idx++;
                }
                OrganizationServicesHelper.manager.removeMembers(inviteeGroup, removeMembersArray);
            }

            // isEmailTarget is still true only when every user was skipped; then no mail is sent,
            // and the group changes above are empty.
            if (isEmailTarget) {
                return;
            }

            final TemplateEmailNotification te = new TemplateEmailNotification(distributionList);

            final Object args[] = new Object[1];
            // Subject key 37 is used for replacement invitations and 36 for plain ones; both
            // insert the container name.
            if (removeMember) {

                args[0] = containerTeamManaged.getName();
                te.setSubjectResource("wt.inf.team.teamResource");
                te.setSubjectMessageKey("37");
                te.setSubjectInserts(args);
            } else {

                args[0] = containerTeamManaged.getName();
                te.setSubjectResource("wt.inf.team.teamResource");
                te.setSubjectMessageKey("36");
                te.setSubjectInserts(args);
            }

            final InvitationTemplateProcessor itp = new InvitationTemplateProcessor();
            itp.setContainerTeam(team.getName());
            itp.setContainerOwner(teamOwner.getFullName());
            itp.setContainerOwnersEmail(teamOwner.getEMail());
            itp.setContainerName((String) args[0]);
            itp.setContainerRef(WTContainerRef.newWTContainerRef(containerTeamManaged));
            itp.setContainerOrg(WTContainerHelper.service.getOrgContainer(containerTeamManaged).getName());

            itp.setInvitersOrg(inviter.getOrganizationName());
            itp.setInviteeRef(WTPrincipalReference.newWTPrincipalReference(leadWTUserRef));
            if (removeMember) {
                itp.setReplacedUserRef(WTPrincipalReference.newWTPrincipalReference(prodMemberRef));
            }
            WTUser aUser = (WTUser) leadWTUserRef.getObject();
            itp.setInvitedEmail(aUser.getEMail());
            // A shared team's own invitation message is used only when this is not a container
            // team invitation.
            if ((isContainerTeamInvitation) || (!(team.isShared()))) {
                itp.setInvitationMessage(containerTeamManaged.getInvitationMsg());
            } else {
                itp.setInvitationMessage(team.getSharedTeamInvitationMsg());
            }

            itp.setContainerInviter(inviter.getFullName());
            itp.setContainerInvitersEmail(inviter.getEMail());
            itp.setContainerStartDate(containerTeamManaged.getActualStart());

            te.setTemplateProcessor(itp);

            // Replacement and plain invitations each have a shared-team form, which is used only
            // when the team is shared and this is not a container team invitation.
            if ((!(isContainerTeamInvitation)) && (team.isShared())
                    && (!(removeMember))) {
                te.setTemplate(TemplateName.getContainerTeam("SharedTeamInvitation"));
            } else if ((!(isContainerTeamInvitation)) && (team.isShared())
                    && (removeMember)) {
                te.setTemplate(TemplateName.getContainerTeam("SharedTeamReplacementInvitation"));
            } else if (removeMember) {
                te.setTemplate(TemplateName.getContainerTeam("ContainerReplacementInvitation"));
            } else {
                te.setTemplate(TemplateName.getContainerTeam("ContainerInvitation"));
            }
            String sender = DEFAULT_SENDER_EMAIL;
            String inviterEmail = null;

            try {
                inviterEmail = inviter.getEMail();
                if (inviterEmail != null) {
                    InternetAddress inviterAddress = new InternetAddress(inviterEmail);
                    sender = inviterAddress.getAddress();
                }
            } catch (AddressException e) {
                e.printStackTrace();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }

            // The default sender stays when the inviter's address fails to parse. No sender is set
            // when the inviter has no e-mail at all.
            if (inviterEmail != null) {
                te.setSender(sender);
            }
            NotificationHelper.manager.send(te);
            // The shared-invitation key is removed from the method context only after a mail is
            // sent; the early returns leave it in place.
            if (isSharedInvites) {
                MethodContext.getContext().remove(SEND_SHARED_INVITATIONS);
            }
        }
    }

    /**
     * Builds one-element parallel lists so that sendInvite treats the replacement as index 0.
     * Errors are printed and not passed on.
     */
    private void sendReplaceInvitation(final ContainerTeam contextTeam, final WTUser replacementWTUser,
            final WTUser replacedWTUser) {
        try {
            final WTList newMembers = new WTArrayList();
            newMembers.add(replacementWTUser);
            final Vector oldMembers = new Vector();
            oldMembers.add(replacedWTUser);
            final List teamManagedObjs = findContainersForTeam(contextTeam);
            final int numberOfTeamManagedOjbs = teamManagedObjs.size();
            // The replaced user is removed from the invited group even when no mail is sent.
            for (int ii = 0; ii < numberOfTeamManagedOjbs; ii++) {
                final ContainerTeamManaged ctm = (ContainerTeamManaged) teamManagedObjs.get(ii);
                WTGroup inviteeGroup = findGroup(contextTeam, "membershipGroups", "INVITED");
                if (inviteeGroup.isMember(replacedWTUser)) {
                    DirectoryHelperSvr.removeMember(inviteeGroup, replacedWTUser);
                }
                // A shared team is used by several containers, so its replacement mail goes out
                // once, for the first running container that sends invitations, and the loop then
                // stops.
                if (((ctm.getCtmState()).equals(ContainerTeamManagedState.RUNNING)) && (ctm.isSendInvitations())) {
                    sendInvite(ctm, contextTeam, newMembers, oldMembers, !(contextTeam.isShared()), false);

                    if (contextTeam.isShared()) {
                        break;
                    }
                }
            }
        } catch (WTPropertyVetoException e) {
            e.printStackTrace();
        } catch (WTException e2) { e2.printStackTrace(System.err); }
    }

    /**
     * Finds the ContainerTeamManaged objects whose container team maps one of the user's parent
     * groups under roleGroups.
     */
    private QueryResult findContainerTeamManagedObjects(final WTUser user)
            throws WTException {
        Map<ObjectIdentifier, WTGroup> allGroups = null;

        // Access enforcement is switched off only while the parent groups are read and is restored
        // in finally, even on failure.
        boolean relax = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            allGroups = OrganizationServicesHelper.manager.parentGroupMap(user);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(relax);
        }

        Object[] ids = allGroups.keySet().toArray();

        // Returns an empty result when the user is in no group, so the query never gets an empty
        // id list.
        if (ids.length == 0) {
            return new QueryResult();
        }

        final long oids[] = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            oids[i] = ((ObjectIdentifier) ids[i]).getId();
        }

        final QuerySpec query = new QuerySpec();
        final int ctmMemberIdx = query.appendClassList(ContainerTeamManaged.class, true);

        // The subquery selects the team ids of role-principal mappings whose principal is one of
        // the user's parent groups and whose role is roleGroups. The user's own id is not in the
        // list, so only membership through a group counts.
        QuerySpec rolePrincipalMapEntries = new QuerySpec();
        final int rpmIdx = rolePrincipalMapEntries.appendClassList(RolePrincipalMap.class, false);
        final String[] rolePrincipalMapAttr = {
                "theWTRoleHolder2Reference.key.id"
        };

        rolePrincipalMapEntries.appendSelectAttribute(rolePrincipalMapAttr[0], rpmIdx, false);

        rolePrincipalMapEntries
                .appendWhere(
                        new SearchCondition(RolePrincipalMap.class, "principalParticipant.key.id", oids),
                        new int[] { rpmIdx });
        rolePrincipalMapEntries.appendAnd();
        rolePrincipalMapEntries.appendWhere(
                new SearchCondition(RolePrincipalMap.class, "role", "=", "roleGroups", true), new int[] { rpmIdx });

        query.appendWhere(new SearchCondition(
                new ClassAttribute(ContainerTeamManaged.class, "containerTeamManagedInfo.containerTeamId.key.id"),
                "IN", new SubSelectExpression(rolePrincipalMapEntries)), ctmMemberIdx);
        // Advanced query mode is turned on because the where clause uses a subselect.
        query.setAdvancedQueryEnabled(true);
        QueryResult qr = PersistenceServerHelper.manager.query(query);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Found " + qr.size() + " ContainerTeamManaged objects that use " + user.getName());
        }
        return qr;
    }

    /**
     * Returns the principals from principalList to act on for the role's group. It is empty when
     * an argument is null or empty, or when the team has no group for the role.
     */
    private List<WTPrincipal> trimExplicitMembers(ContainerTeam team, List<WTPrincipal> principalList, Role role,
            addOrRemove cmd) throws WTException {
        if ((team == null) || (role == null) || (principalList == null) || (principalList.isEmpty())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("=> trimExplicitMembers: principalList null or empty, or team or role null.");
            }
            return new ArrayList();
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> trimExplicitMembers: team =" + team.getName() + " role = " + role.toString());
        }

        WTGroup roleGroup = findGroup(team, "roleGroups", role.toString());

        if (roleGroup == null) {
            return new ArrayList();
        }

        // Going through a HashSet drops duplicates and does not keep the order of principalList.
        Set currentPrincipals = new HashSet(principalList);

        Enumeration explicitMembers = OrganizationServicesHelper.manager.members(roleGroup, false);

        Set explicitMembersSet = new HashSet(Collections.list(explicitMembers));

        currentPrincipals.removeAll(explicitMembersSet);

        // For REMOVE the result is the principals that are already explicit members. For example,
        // list {A, B, C} and explicit members {B, D} give {A, C} for ADD and {B} for REMOVE.
        if (cmd == addOrRemove.REMOVE) {
            explicitMembersSet = currentPrincipals;
            currentPrincipals = new HashSet(principalList);
            currentPrincipals.removeAll(explicitMembersSet);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   trimExplicitMembers - " + currentPrincipals.size() + " principals in trimmed list.");
        }

        return new ArrayList(currentPrincipals);
    }

    private enum addOrRemove {
        ADD(), REMOVE();
    }

    /**
     * Returns only the principals mapped into the container's team that are groups; mappings with
     * no principal and user principals are skipped.
     */
    private Enumeration findExternalGroups(ContainerTeamManaged ctm) throws WTException {
        Vector result = new Vector();
        QuerySpec qs = new QuerySpec(RolePrincipalMap.class, RolePrincipalLink.class);

        QueryResult qr = PersistenceHelper.manager.navigate(getContainerTeam(ctm), "theRolePrincipalMap", qs, true);

        while (qr.hasMoreElements()) {
            RolePrincipalMap rolePrincipalMap = (RolePrincipalMap) qr.nextElement();
            WTPrincipalReference principalRef = rolePrincipalMap.getPrincipalParticipant();
            if (principalRef != null) {

                WTPrincipal principal = (WTPrincipal) principalRef.getObject();
                if (principal instanceof WTGroup) {
                    result.addElement(principal);
                }
            }
        }
        return result.elements();
    }

    /**
     * Returns the team's group of this name under nodeName, creating it and linking it into the
     * team and container groups when it does not exist yet.
     */
    private WTGroup createAndOrGetGroup(ContainerTeam team, String nodeName, String groupName) throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> createAndOrGetGroup: " + team.getName() + ", node name = " + nodeName + ", group name = "
                    + groupName);
        }
        WTGroup group = null;

        WTGroup foundGroup = findGroup(team, nodeName, groupName);
        if (foundGroup == null) {
            Transaction trx = new Transaction();

            try {
                trx.start();
                group = WTGroup.newWTGroup(groupName);

                if (nodeName.equals("roleGroups")) {
                    try {
                        group.setDescription(Role.toRole(groupName).getShortDescription());
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                }

                List ctms = findContainersForTeam(team);
                // A shared team's group lives in its organization container and is added to the
                // same-named group of each container's own team.
                if (team.isShared()) {

                    DirectoryHelperSvr.createInternalGroup(group, (OrgContainer) team.getContainer());
                    int count = ctms.size();
                    for (int i = 0; i < count; i++) {
                        ContainerTeamManaged ctm = (ContainerTeamManaged) ctms.get(i);
                        if (ctm.getContainerTeamReference() != null) {
                            ContainerTeam ct = (ContainerTeam) ctm.getContainerTeamReference().getReadOnlyObject();
                            WTGroup mappedGroup = findGroup(ct, nodeName, groupName);
                            if (mappedGroup != null) {
                                OrganizationServicesHelper.manager.addMember(mappedGroup, group);
                            }
                        }
                    }
                } else {

                    // A team that is not shared takes its first container as the group's home, so
                    // the list must not be empty here. The shared team's group of the same name is
                    // nested inside the new group.
                    ContainerTeamManaged ctm = (ContainerTeamManaged) ctms.get(0);

                    DirectoryHelperSvr.create(group, ctm);
                    if (ctm.getSharedTeamReference() != null) {
                        WTGroup mappedGroup = findGroup((ContainerTeam) ctm.getSharedTeamReference().getObject(),
                                nodeName, groupName);
                        if (mappedGroup != null) {
                            OrganizationServicesHelper.manager.addMember(group, mappedGroup);
                        }
                    }
                }

                // The new group is nested in the team's top-level roleGroups group, or in its orgs
                // group when org groups are in use.
                if (nodeName.equals("roleGroups")) {
                    WTGroup parentGroup = findContainerTeamGroup(team, null, "roleGroups");
                    OrganizationServicesHelper.manager.addMember(parentGroup, group);
                } else if ((nodeName.equals("orgs")) && (ContainerTeamHelper.useOrgGroups())) {
                    WTGroup parentGroup = findContainerTeamGroup(team, null, "orgs");
                    OrganizationServicesHelper.manager.addMember(parentGroup, group);
                    if (team.isShared()) {
                        createAdHocsForSharedOrgGroup(group, team);
                    }
                }

                try {
                    dispatchVetoableMultiObjectEvent(ctms, "CREATE_CONTEXT_TEAM_GROUP", team, group);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }

                // Clearing trx after commit stops the finally block from rolling back; any earlier
                // exit leaves trx set, and the transaction is rolled back.
                trx.commit();
                trx = null;
            } catch (WTException e) {
                e.printStackTrace();
            } finally {
                if (trx != null)
                    trx.rollback();
            }
        } else {
            group = foundGroup;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   createAndOrGetGroup - OUT: " + groupName + ", oid = " + getOid(group));
        }

        return group;
    }

    /**
     * With a null nodeName, groupName picks the team's top-level roleGroups or orgs group.
     * Otherwise it searches the groups under nodeName. Names match case-insensitively, the first
     * match wins, and null means none was found.
     */
    protected WTGroup findGroup(ContainerTeam team, String nodeName, String groupName) throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    "=> findGroup: " + team.getName() + ", node name = " + nodeName + ", group name = " + groupName);
        }
        WTGroup returnedValue = null;
        Enumeration groups = null;
        if (nodeName == null) {

            ObjectVector principals = new ObjectVector();
            Map rolePrincipalMap = team.getRolePrincipalMap();

            if ("roleGroups".equalsIgnoreCase(groupName)) {
                findContainerTeamPrincipals(rolePrincipalMap, "roleGroups", principals, false);
                groups = principals.elements();
            } else if (("orgs".equalsIgnoreCase(groupName)) && (ContainerTeamHelper.useOrgGroups())) {
                findContainerTeamPrincipals(rolePrincipalMap, "orgs", principals, false);
                groups = principals.elements();
            }
        } else {

            groups = findContainerTeamGroups(team, nodeName);
        }
        if (groups != null) {
            while (groups.hasMoreElements()) {
                WTGroup group = (WTGroup) groups.nextElement();
                if (groupName.equalsIgnoreCase(group.getName())) {
                    returnedValue = group;
                    break;
                }
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   findGroup - OUT: " + groupName + ", oid = " + getOid(returnedValue));
        }
        return returnedValue;
    }

    private String getRoleGroupName(Role role) throws WTException {
        return role.toString();
    }

    /**
     * Example: an organization whose object id is 12345 gives 12345_ORG.
     */
    private String getOrgGroupName(WTOrganization organization) throws WTException {
        return getOid(organization).getId() + "_ORG";
    }

    /**
     * Returns the ContainerTeam identifiers whose role-principal mappings name the group or any of
     * its parent groups.
     */
    private Set findContainerTeams(WTGroup group) throws WTException {
        Map map = null;
        boolean restriction = SessionServerHelper.manager.setAccessEnforced(false);
        long ids[] = null;
        try {
            map = OrganizationServicesHelper.manager.parentGroupMap(group);
            // One extra slot holds the group's own id, so teams that map the group directly are
            // found as well as teams that map one of its parent groups.
            ids = new long[map.size() + 1];
            Object keys[] = map.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                ids[i] = ((ObjectIdentifier) keys[i]).getId();
            }
            ids[map.size()] = PersistenceHelper.getObjectIdentifier((Persistable) group).getId();
        } finally {
            SessionServerHelper.manager.setAccessEnforced(restriction);
        }
        String objIdentifierKey = ".key.id";
        String selectAttr = "theWTRoleHolder2Reference" + objIdentifierKey;
        String whereAttr = "principalParticipant" + objIdentifierKey;
        String classnameAttr = "theWTRoleHolder2Reference.key.classname";

        QuerySpec qs = new QuerySpec();
        int rpmIdx = qs.appendClassList(RolePrincipalMap.class, false);
        qs.appendSelectAttribute(selectAttr, rpmIdx, false);

        SearchCondition sc1 = new SearchCondition(RolePrincipalMap.class, whereAttr, ids);
        qs.appendSearchCondition(sc1);
        qs.appendAnd();

        // The class name is written into the statement as a literal rather than a bind parameter.
        ConstantExpression ce = new ConstantExpression(ContainerTeam.class.getName());
        ce.setUseBind(false);
        SearchCondition sc2 = new SearchCondition(new ClassAttribute(RolePrincipalMap.class, classnameAttr),
                "=", ce);
        qs.appendSearchCondition(sc2);

        // Query results are filtered by the mark-for-delete access controller.
        StandardACProcessor processor = new StandardACProcessor(
                MarkForDeleteAccessController.MARK_FOR_DELETE_ACCESS_CONTROLLER);
        QueryResult queryResult = PersistenceServerHelper.manager.query(qs, processor);

        // Presizes the set for the default 0.75 load factor so it does not rehash; for example, 30
        // rows give a capacity of 41.
        int size = (int) (queryResult.size() / 0.75D + 1.0D);

        WTSet returnValue = new WTHashSet(size);
        ObjectIdentifier oid = null;
        while (queryResult.hasMoreElements()) {
            Object tuple[] = (Object[]) (Object[]) queryResult.nextElement();
            if (tuple[0] != null) {
                long id = ((BigDecimal) tuple[0]).longValue();
                oid = ObjectIdentifier.newObjectIdentifier(ContainerTeam.class, id);
            }
            returnValue.add(oid);
        }

        return returnValue;
    }

    private WTOrganization getOrganization(WTUser user)
            throws WTException {
        boolean restriction = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            return OrganizationServicesHelper.manager.getOrganization(user);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(restriction);
        }
    }

    /**
     * Returns null for null, the key of a reference, or the identifier of a persistable. A
     * principal with no identifier yet is inflated first.
     */
    protected ObjectIdentifier getOid(Object obj)
            throws WTException {
        if (obj == null) {
            return null;
        }

        if (obj instanceof ObjectReference) {
            return (ObjectIdentifier) ((ObjectReference) obj).getKey();
        }
        if ((obj instanceof WTPrincipal)
                && (PersistenceHelper.getObjectIdentifier((Persistable) obj) == null)) {
            obj = OrganizationServicesHelper.manager.inflate((WTPrincipal) obj);
        }

        return PersistenceHelper.getObjectIdentifier((Persistable) obj);
    }

    /**
     * Joins the display identities with the resource 50 separator, preceded by a single leading
     * space, and consumes the query result.
     */
    private String getStringOfObjectIdentities(QueryResult result)
            throws WTException {
        String identities = " ";
        Persistable persistable = null;
        int count = 0;
        while (result.hasMoreElements()) {
            persistable = (Persistable) result.nextElement();
            if (++count > 1) {
                identities = identities + WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "50", null);
            }
            identities = identities + IdentityFactory.getDisplayIdentity(persistable);
        }
        return identities;
    }

    private String showList(List theList)
            throws WTException {
        int size = theList.size();
        StringBuffer listbuf = new StringBuffer();
        listbuf.append("[");
        for (int i = 0; i < size; i++) {
            listbuf.append(getName(theList.get(i)));
            if (i < size - 1) {
                listbuf.append(", ");
            }
        }
        listbuf.append("]");
        return listbuf.toString();
    }

    /**
     * Containers are shown by name, other persistables by object id, null as "null" and anything
     * else by toString.
     */
    private String getName(Object obj)
            throws WTException {
        String toReturn = null;
        if (obj == null) {
            toReturn = "null";
        } else if (obj instanceof WTContainer) {
            toReturn = ((WTContainer) obj).getName();
        } else if (obj instanceof Persistable) {
            toReturn = getOid(obj).toString();
        } else {
            toReturn = obj.toString();
        }
        return toReturn;
    }
}
