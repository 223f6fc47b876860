package wt.inf.team;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.project.Role;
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
}
