package wt.team;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import wt.admin.AdministrativeDomain;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.project.ActorRole;
import wt.project.Role;
import wt.util.WTException;

@RemoteInterface
public interface TeamService {

    public TeamTemplate getTeamTemplate(String name) throws WTException;

    public TeamTemplate getTeamTemplate(AdministrativeDomain domain, String name) throws WTException;

    public TeamTemplate getTeamTemplate(WTContainerRef containerRef, String name) throws WTException;

    public Vector findCandidateTeamTemplates() throws TeamException;

    public Vector findCandidateTeamTemplates(WTContainerRef containerRef) throws TeamException;

    public Vector findTeamTemplates(WTContainerRef containerRef, boolean includeDisabled) throws WTException;

    public QueryResult findRolePrincipalMap(Role role, WTPrincipal principal, WTRoleHolder2 roleHolder) throws WTException;

    public void addRolePrincipalMap(Role role, WTPrincipal principal, WTRoleHolder2 roleHolder) throws WTException;

    public void deleteRolePrincipalMap(Role role, WTPrincipal principal, WTRoleHolder2 roleHolder) throws WTException;

    public HashMap findAllParticipantsByRole(WTRoleHolder2 roleHolder) throws WTException;

    public QueryResult findRoleActorRoleMap(Role role, ActorRole actorRole, WTRoleHolder2 roleHolder) throws WTException;

    public void addRoleActorRoleMap(Role role, ActorRole actorRole, WTRoleHolder2 roleHolder) throws WTException;

    public void deleteRoleActorRoleMap(Role role, ActorRole actorRole, WTRoleHolder2 roleHolder) throws WTException;

    public void deleteRole(Role role, WTRoleHolder2 roleHolder) throws WTException;

    public Team updateAugmentTaskTeam(Team team, Hashtable currentPlayers, Hashtable newPlayers, TeamManaged parentObject, boolean remove)
            throws WTException;

    public TeamTemplateReference createTeamTemplate(WTContainerRef containerRef, String name, String location, String description, TeamCategory category,
            boolean enabled) throws WTException;

    public TeamTemplate copyTeamTemplate(TeamTemplate template, String name, String location, boolean enabled) throws WTException;

    public Vector whereUsed(TeamReference team) throws WTException;
}
