package wt.inf.team;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.access.AdHocControlled;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.QueryResult;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.inf.container.ContainerSpec;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.project.Role;
import wt.team.TeamCategory;
import wt.util.WTException;

@RemoteInterface
public interface ContainerTeamService {

    public void addMember(ContainerTeam containerTeam, Role role, WTPrincipal principal) throws WTException;

    public boolean addMembers(ContainerTeam containerTeam, Role role, List<WTPrincipal> principals) throws WTException;

    public void removeMember(ContainerTeam containerTeam, Role role, WTPrincipal principal) throws WTException;

    public void removeMembers(ContainerTeam containerTeam, Role role, List<WTPrincipal> principals) throws WTException;

    public void removeRole(ContainerTeam team, Role role) throws WTException;

    public Vector createExtendedTeams(Vector containers) throws WTException;

    public WTGroup findContainerTeamGroup(ContainerTeam containerTeam, String groupType, String name) throws WTException;

    public WTGroup findContainerTeamGroup(ContainerTeamManaged container, String groupType, String name) throws WTException;

    public ContainerTeam getSharedTeamByName(OrgContainer container, String teamName) throws WTException;

    public WTGroup findNFTCreatorGroup(OrgContainer container) throws WTException;

    public Enumeration findContainerTeamGroups(ContainerTeam containerTeam, String groupType) throws WTException;

    public Enumeration findContainerTeamGroups(ContainerTeamManaged container, String groupType) throws WTException;

    public List findContainersForTeam(ContainerTeam team) throws WTException;

    public ContainerTeam findSharedContainerTeamForGroup(WTGroup group, OrgContainer container) throws WTException;

    public WTGroup findSharedTeamCreatorGroup(OrgContainer container) throws WTException;

    public ContainerTeam getContainerTeam(ContainerTeamManaged container) throws WTException;

    public ContainerTeam getContainerTeam(ContainerTeamManaged container, boolean shared) throws WTException;

    public Map<WTGroup, Set<WTPrincipalReference>> getMembersMap(ContainerTeam team) throws WTException;

    public void sendSharedTeamInvite(WTContainerRef containerRef, ContainerTeamReference teamRef, boolean firstContainer) throws WTException;

    public Enumeration findRoles(ContainerTeamReference teamRef, WTPrincipal principal) throws WTException;

    public Enumeration findUsers(ContainerTeamManaged manageObj) throws WTException;

    public WTContained setDefaultAdHocAcl(ContainerTeamManaged containerTeamManged, WTContained ctm) throws WTException, ClassNotFoundException;

    public ContainerTeamManaged setExtendable(ContainerTeamManaged containerTeamManaged, boolean isNew) throws WTException;

    public void associateSharedAndLocalTeam(Vector vector) throws WTException;

    public Boolean isSharedTeamManager() throws WTException;

    public QueryResult getMembersOf(ContainerSpec spec, int recursionFlag) throws WTException;

    public WTKeyedMap getContextTeamRoleMembers(WTUser user, Collection<Class> contextClasses, Collection<String> roleNames) throws WTException;

    public boolean addGuestMember(ContainerTeam team, WTPrincipal pWTPrincipal) throws WTException;

    public boolean addGuestMembers(ContainerTeam team, List<WTPrincipal> pWTPrincipalList) throws WTException;

    public void removeGuestMember(ContainerTeam team, WTPrincipal pWTPrincipal) throws WTException;

    public void removeGuestMembers(ContainerTeam team, List<WTPrincipal> pWTPrincipalList) throws WTException;

    public void recomputeMembership(WTList objs) throws WTException;

    public void recomputeMembership(WTGroup group) throws WTException;

    public void recomputeMembership(WTUser pUser) throws WTException;

    public void replaceUser(ContainerTeamReference ref, WTUser pReplacedUser, WTUser pWTUser, boolean pResetOwner, boolean pLeaveMember) throws WTException;

    public AdHocControlled setRoleAdHocAcl(ContainerTeamManaged obj, AdHocControlled aac, Vector newAcl, String roleName) throws WTException;

    public AdHocControlled setPrincipalAdHocAcl(ContainerTeamManaged obj, AdHocControlled aac, Vector newAcl, WTPrincipal principal) throws WTException;

    public boolean isSharedTeamCreator(OrgContainer container) throws WTException;

    public void setRoleDescription(Role role, String desc, ContainerTeam team) throws WTException;

    public void setSharedDomain(ContainerTeam team, AdministrativeDomain domain) throws WTException;

    public String getRoleDescription(Role role, ContainerTeam team) throws WTException;

    public AdministrativeDomain getSharedDomain(ContainerTeam team) throws WTException;

    public AdminDomainRef getSharedDomainRef(ContainerTeam team) throws WTException;

    public void updateContainerTeam(ContainerTeam m) throws WTException;

    public boolean isNFTCreator(OrgContainer container) throws WTException;

    public Enumeration findSharedTeams(OrgContainer container, boolean enableOnly, String containerTeamName) throws WTException;

    public ContainerTeamReference createContainerTeam(String identity, OrgContainer container, String description, TeamCategory category) throws WTException;

    public ContainerTeamReference createContainerTeam(String identity, OrgContainer container, String description, TeamCategory category,
            boolean isShared, boolean isSelfConfirm, boolean isAllowUserAsGroup, String invitationMsg, WTPrincipalReference ownerRef) throws WTException;

    public QueryResult findRolePrincipalMap(Role role, WTPrincipal user, ContainerTeam team) throws WTException;

    public WTContainer initializeSystemAccess(ContainerTeamManaged container, ContainerTeamReference teamRef) throws WTException;

    public boolean isSharedAndLocalTeamLinked(ContainerTeam team, ContainerTeam localTeam) throws IllegalArgumentException, WTException;
}
