package wt.team;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.admin.AdministrativeDomain;
import wt.fc.IdentityServiceEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.folder.FolderHelper;
import wt.inf.container.ContainerIterator;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.project.ActorRole;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardTeamService extends StandardManager implements TeamService, Serializable {

    private static final String CLASSNAME = StandardTeamService.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardTeamService newStandardTeamService() throws WTException {
        StandardTeamService instance = new StandardTeamService();
        instance.initialize();
        return instance;
    }

    protected void performStartupProcess() throws ManagerException {
        super.performStartupProcess();
        ServiceEventListenerAdapter listener = new ServiceEventListenerAdapter(CLASSNAME) {
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                PersistenceManagerEvent pmEvent = (PersistenceManagerEvent) event;
                if (!(pmEvent.getEventTarget() instanceof WTCollection))
                    return;
                Iterator templates = ((WTCollection) pmEvent.getEventTarget()).persistableIterator(TeamTemplate.class, true);
                while (templates.hasNext()) {
                    TeamTemplate template = (TeamTemplate) templates.next();
                    updateCache(template, pmEvent.getEventType());
                    if (PersistenceManagerEvent.PRE_DELETE.equals(pmEvent.getEventType()))
                        deleteRole(null, template);
                }
            }
        };
        getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_STORE));
        getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_MODIFY));
        getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_DELETE));
        getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                Iterator templates = ((WTKeyedMap) ((IdentityServiceEvent) event).getEventTarget()).wtKeySet().persistableIterator(TeamTemplate.class, true);
                while (templates.hasNext())
                    updateCache((TeamTemplate) templates.next(), IdentityServiceEvent.PRE_CHANGE_IDENTITY);
            }
        }, IdentityServiceEvent.generateEventKey(IdentityServiceEvent.PRE_CHANGE_IDENTITY));
    }

    private static void updateCache(TeamTemplate template, String eventType) {
        TeamTemplateCache cache = TeamTemplateCache.getTeamTemplateCache();
        if (cache != null)
            cache.update(template, eventType);
    }

    public TeamTemplate getTeamTemplate(String name) throws WTException {
        QueryResult qr = findTeamTemplates(name);
        return qr.hasMoreElements() ? (TeamTemplate) qr.nextElement() : null;
    }

    public TeamTemplate getTeamTemplate(AdministrativeDomain domain, String name) throws WTException {
        return getTeamTemplate(domain.getContainerReference(), name);
    }

    public TeamTemplate getTeamTemplate(WTContainerRef containerRef, String name) throws WTException {
        if (containerRef == null)
            return getTeamTemplate(name);
        TeamTemplateCache cache = TeamTemplateCache.getTeamTemplateCache();
        ContainerIterator iter = WTContainerHelper.getAncestors(containerRef);
        while (iter.hasNext()) {
            WTContainerRef ref = iter.nextContainerRef();
            if (cache != null) {
                TeamTemplateReference tref = cache.getTeamTemplateReference(ref, name);
                if (tref != null)
                    return (TeamTemplate) tref.getObject();
                continue;
            }
            QueryResult qr = findTeamTemplates(name);
            while (qr.hasMoreElements()) {
                TeamTemplate template = (TeamTemplate) qr.nextElement();
                if (ref.equals(template.getContainerReference()))
                    return template;
            }
        }
        return null;
    }

    public Vector findCandidateTeamTemplates() throws TeamException {
        return findCandidateTeamTemplates(null);
    }

    public Vector findCandidateTeamTemplates(WTContainerRef containerRef) throws TeamException {
        try {
            TeamTemplateCache cache = TeamTemplateCache.getTeamTemplateCache();
            Enumeration templates = (cache == null) ? null : cache.getEntries(containerRef);
            if (templates == null)
                templates = findTeamTemplates(containerRef).elements();
            Vector candidates = new Vector();
            while (templates.hasMoreElements()) {
                TeamTemplate template = (TeamTemplate) templates.nextElement();
                if (template.isEnabled())
                    candidates.addElement(TeamTemplateReference.newTeamTemplateReference(template));
            }
            return candidates;
        }
        catch (WTException e) {
            throw new TeamException(e);
        }
    }

    public Vector findTeamTemplates(WTContainerRef containerRef, boolean includeDisabled) throws WTException {
        Vector references = new Vector();
        Enumeration templates = findTeamTemplates(containerRef).elements();
        while (templates.hasMoreElements()) {
            TeamTemplate template = (TeamTemplate) templates.nextElement();
            if (includeDisabled || template.isEnabled())
                references.addElement(TeamTemplateReference.newTeamTemplateReference(template));
        }
        return references;
    }

    private Vector findTeamTemplates(WTContainerRef containerRef) throws WTException {
        Vector contexts = new Vector();
        if (containerRef != null) {
            ContainerIterator iter = WTContainerHelper.getAncestors(containerRef);
            while (iter.hasNext())
                contexts.addElement(iter.nextContainerRef());
        }
        Vector templates = new Vector();
        QueryResult qr = PersistenceHelper.manager.find(new QuerySpec(TeamTemplate.class));
        while (qr.hasMoreElements()) {
            TeamTemplate template = (TeamTemplate) qr.nextElement();
            if (containerRef == null || contexts.contains(template.getContainerReference()))
                templates.addElement(template);
        }
        return templates;
    }

    private QueryResult findTeamTemplates(String name) throws WTException {
        QuerySpec qs = new QuerySpec(TeamTemplate.class);
        qs.appendWhere(new SearchCondition(TeamTemplate.class, TeamTemplate.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
        return PersistenceHelper.manager.find(qs);
    }

    public QueryResult findRolePrincipalMap(Role role, WTPrincipal principal, WTRoleHolder2 roleHolder) throws WTException {
        QuerySpec qs = new QuerySpec(RolePrincipalMap.class);
        qs.appendWhere(new SearchCondition(RolePrincipalMap.class, RolePrincipalMap.WTROLE_HOLDER2_REFERENCE + ".key", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(roleHolder)), new int[] { 0 });
        if (role != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(RolePrincipalMap.class, RolePrincipalMap.ROLE, SearchCondition.EQUAL, role.toString()), new int[] { 0 });
        }
        if (principal != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(RolePrincipalMap.class, RolePrincipalMap.PRINCIPAL_PARTICIPANT + ".key", SearchCondition.EQUAL,
                    PersistenceHelper.getObjectIdentifier(principal)), new int[] { 0 });
        }
        QueryResult qr = PersistenceHelper.manager.find(qs);
        if (logger.isDebugEnabled())
            logger.debug("findRolePrincipalMap " + role + ", " + principal + ", " + roleHolder + ": " + qr.size());
        return qr;
    }

    public void addRolePrincipalMap(Role role, WTPrincipal principal, WTRoleHolder2 roleHolder) throws WTException {
        if (findRolePrincipalMap(role, principal, roleHolder).size() > 0)
            return;
        try {
            RolePrincipalMap map = RolePrincipalMap.newRolePrincipalMap();
            map.setRole(role);
            if (principal != null)
                map.setPrincipalParticipant(WTPrincipalReference.newWTPrincipalReference(principal));
            map.setWTRoleHolder2(roleHolder);
            PersistenceHelper.manager.store(map);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    public void deleteRolePrincipalMap(Role role, WTPrincipal principal, WTRoleHolder2 roleHolder) throws WTException {
        QueryResult qr = findRolePrincipalMap(role, principal, roleHolder);
        Transaction trx = new Transaction();
        try {
            trx.start();
            while (qr.hasMoreElements())
                PersistenceHelper.manager.delete((RolePrincipalMap) qr.nextElement());
            trx.commit();
            trx = null;
        }
        finally {
            if (trx != null)
                trx.rollback();
        }
    }

    public HashMap findAllParticipantsByRole(WTRoleHolder2 roleHolder) throws WTException {
        HashMap participants = new HashMap();
        QueryResult qr = findRolePrincipalMap(null, null, roleHolder);
        while (qr.hasMoreElements()) {
            RolePrincipalMap map = (RolePrincipalMap) qr.nextElement();
            ArrayList principals = (ArrayList) participants.get(map.getRole());
            if (principals == null) {
                principals = new ArrayList();
                participants.put(map.getRole(), principals);
            }
            principals.add(map.getPrincipalParticipant());
        }
        return participants;
    }

    public QueryResult findRoleActorRoleMap(Role role, ActorRole actorRole, WTRoleHolder2 roleHolder) throws WTException {
        QuerySpec qs = new QuerySpec(RoleActorRoleMap.class);
        qs.appendWhere(new SearchCondition(RoleActorRoleMap.class, RoleActorRoleMap.WTROLE_HOLDER2_REFERENCE + ".key", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(roleHolder)), new int[] { 0 });
        if (role != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(RoleActorRoleMap.class, RoleActorRoleMap.ROLE, SearchCondition.EQUAL, role.toString()), new int[] { 0 });
        }
        if (actorRole != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(RoleActorRoleMap.class, RoleActorRoleMap.ACTOR_ROLE, SearchCondition.EQUAL, actorRole.toString()), new int[] { 0 });
        }
        return PersistenceHelper.manager.find(qs);
    }

    public void addRoleActorRoleMap(Role role, ActorRole actorRole, WTRoleHolder2 roleHolder) throws WTException {
        if (findRoleActorRoleMap(role, actorRole, roleHolder).size() > 0)
            return;
        try {
            RoleActorRoleMap map = RoleActorRoleMap.newRoleActorRoleMap();
            map.setRole(role);
            map.setActorRole(actorRole);
            map.setWTRoleHolder2(roleHolder);
            PersistenceHelper.manager.store(map);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    public void deleteRoleActorRoleMap(Role role, ActorRole actorRole, WTRoleHolder2 roleHolder) throws WTException {
        QueryResult qr = findRoleActorRoleMap(role, actorRole, roleHolder);
        Transaction trx = new Transaction();
        try {
            trx.start();
            while (qr.hasMoreElements())
                PersistenceHelper.manager.delete((RoleActorRoleMap) qr.nextElement());
            trx.commit();
            trx = null;
        }
        finally {
            if (trx != null)
                trx.rollback();
        }
    }

    public Team updateAugmentTaskTeam(Team team, Hashtable currentPlayers, Hashtable newPlayers, TeamManaged parentObject, boolean remove)
            throws WTException {
        Transaction trx = new Transaction();
        try {
            trx.start();
            for (Object key : newPlayers.keySet()) {
                Role role = (Role) key;
                Vector wanted = (Vector) newPlayers.get(role);
                Vector had = (Vector) currentPlayers.get(role);
                if (had != null)
                    for (Object principal : had)
                        if (!containsPrincipal(wanted, (WTPrincipal) principal))
                            deleteRolePrincipalMap(role, (WTPrincipal) principal, team);
                for (Object principal : wanted)
                    if (had == null || !containsPrincipal(had, (WTPrincipal) principal))
                        addRolePrincipalMap(role, (WTPrincipal) principal, team);
                if (remove && wanted.isEmpty())
                    deleteRole(role, team);
            }
            trx.commit();
            trx = null;
        }
        finally {
            if (trx != null)
                trx.rollback();
        }
        return (Team) PersistenceHelper.manager.refresh(team);
    }

    public Vector whereUsed(TeamReference team) throws WTException {
        QuerySpec qs = new QuerySpec(TeamManaged.class);
        qs.appendWhere(new SearchCondition(TeamManaged.class, TeamManaged.TEAM_ID + ".key", SearchCondition.EQUAL, team.getKey()), new int[] { 0 });
        Vector refs = new Vector();
        for (QueryResult qr = PersistenceHelper.manager.find(qs); qr.hasMoreElements();)
            refs.addElement(ObjectReference.newObjectReference((Persistable) qr.nextElement()));
        return refs;
    }

    private static boolean containsPrincipal(Vector principals, WTPrincipal principal) {
        for (Object other : principals)
            if (PersistenceHelper.isEquivalent((WTPrincipal) other, principal))
                return true;
        return false;
    }

    public void deleteRole(Role role, WTRoleHolder2 roleHolder) throws WTException {
        Transaction trx = new Transaction();
        try {
            trx.start();
            deleteRolePrincipalMap(role, null, roleHolder);
            deleteRoleActorRoleMap(role, null, roleHolder);
            trx.commit();
            trx = null;
        }
        finally {
            if (trx != null)
                trx.rollback();
        }
    }

    public TeamTemplateReference createTeamTemplate(WTContainerRef containerRef, String name, String location, String description, TeamCategory category,
            boolean enabled) throws WTException {
        TeamTemplate template = TeamTemplate.newTeamTemplate();
        try {
            template.setName(name);
            template.setDescription(description);
            template.setCategory(category);
            template.setEnabled(enabled);
            template.setContainerReference(containerRef);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        template.getIdentificationObject().checkIdentity(template);
        FolderHelper.assignLocation(template, location, containerRef);
        return TeamTemplateReference.newTeamTemplateReference((TeamTemplate) PersistenceHelper.manager.save(template));
    }

    public TeamTemplate copyTeamTemplate(TeamTemplate template, String name, String location, boolean enabled) throws WTException {
        Transaction trx = new Transaction();
        try {
            trx.start();
            TeamTemplate copy = (TeamTemplate) createTeamTemplate(template.getContainerReference(), name, location, template.getDescription(),
                    template.getCategory(), enabled).getObject();
            QueryResult qr = findRolePrincipalMap(null, null, template);
            while (qr.hasMoreElements()) {
                RolePrincipalMap map = (RolePrincipalMap) qr.nextElement();
                WTPrincipalReference participant = map.getPrincipalParticipant();
                addRolePrincipalMap(map.getRole(), (participant == null) ? null : participant.getPrincipal(), copy);
            }
            qr = findRoleActorRoleMap(null, null, template);
            while (qr.hasMoreElements()) {
                RoleActorRoleMap map = (RoleActorRoleMap) qr.nextElement();
                addRoleActorRoleMap(map.getRole(), map.getActorRole(), copy);
            }
            trx.commit();
            trx = null;
            return copy;
        }
        finally {
            if (trx != null)
                trx.rollback();
        }
    }
}
