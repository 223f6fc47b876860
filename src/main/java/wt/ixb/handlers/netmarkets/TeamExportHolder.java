/*
 * Holds team data for export as a map from each Role to a list of WTPrincipalReference members,
 * plus a flat member list. Members added through the role methods go into both structures, while
 * addMember feeds only the flat list; removing a member or a role touches only the role map, so
 * the flat list keeps earlier members. equals compares two holders role by role, ignoring member
 * order, and includeMembers is a flag kept alongside for callers.
 */
package wt.ixb.handlers.netmarkets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.project.Role;
import wt.team.RolePrincipalMap;
import wt.util.WTException;

/**
 * Class for holding team members and relations to roles.
 * <p>
 * This class wraps the classes wt.team.RolePrincipalMap and wt.org.WTPrincipal.
 */
public class TeamExportHolder {

  // The first key is the role, the value is list of PrincipalReferences.

  private Map roleMembersMap = new HashMap();

  // List of PrincipalReference, entries must be unique

  private List memberList = new ArrayList();

  private boolean includeMembers = true;

  /**
   * Add a containerTeamRole to this team with no members.
   */
  public void addRole(Role role) {
    // Maps the role to null, which getMembers turns into an empty list; calling it on a role that
    // already has members drops them from the role but not from memberList.
    roleMembersMap.put(role, null);

  }
  /**
   * Add an RolePrincipalMap to this team
   */
  public void addRoleMemberMap(RolePrincipalMap map) {
    addMemberToRole(map.getRole(), map.getPrincipalParticipant());

  }
  /**
   * Add a member to a role
   */
  public void addMemberToRole(Role role, WTPrincipalReference ref) {
    // A null reference is kept out of memberList but is still appended to the role's list, and the
    // role's list is not checked for duplicates.
    if (ref != null && !memberList.contains(ref)) {
      memberList.add(ref);
    }
    List members = (List)roleMembersMap.get(role);

    if (members == null) {
      members = new ArrayList(1);
    }
    else {
      roleMembersMap.remove(role);
    }

    members.add(ref);
    roleMembersMap.put(role, members);
  }

  /**
   * Unlike addMemberToRole, skips references already in the role's list: adding [a, b] to a role
   * holding [a] yields [a, b].
   */
  public void addMembersToRole(Role role, List members)
      throws WTException {
    List tMembers = (List)roleMembersMap.get(role);
    if (tMembers == null) {
      tMembers = new ArrayList(1);
    }
    else {
      roleMembersMap.remove(role);
    }

    for (int i = 0; i < members.size(); i++) {
      WTPrincipalReference ref = (WTPrincipalReference)members.get(i);
      if (ref != null && !memberList.contains(ref)) {
        memberList.add(ref);
      }

      if (!tMembers.contains(ref)) {
        tMembers.add(ref);
      }
    }
    roleMembersMap.put(role, tMembers);
  }

  public void removeRole(Role role) {
    roleMembersMap.remove(role);
  }

  /**
   * Does nothing when the role is absent or the member is null; a removed member stays in
   * memberList.
   */
  public void removeMember(Role role, WTPrincipalReference member) {
    List members = (List)roleMembersMap.get(role);
    if (members == null) {
      return;
    }
    if (member == null) {
      return;
    }
    if (members.contains(member)) {
      members.remove(member);
    }

    roleMembersMap.remove(role);
    roleMembersMap.put(role, members);

  }

  public void addMember(WTPrincipal member)
      throws WTException {
    WTPrincipalReference ref =
        WTPrincipalReference.newWTPrincipalReference((WTPrincipal) member);
    // Appends without the duplicate check that the role methods make.
    memberList.add(ref);
  }

  public boolean roleHasMember(Role role, WTPrincipalReference member) {
    if (member == null) {
      return false;
    }
    List members = (List)roleMembersMap.get(role);
    if (members == null) {
      return false;
    }
    return members.contains(member);
  }

  public boolean hasRole(Role role) {
    Set keys = roleMembersMap.keySet();
    if (keys == null) {
      return false;
    }
    return keys.contains(role);
  }

  public Role[] getRoles() {
    Role[] tRoles = new Role[roleMembersMap.keySet().size()];
    tRoles = (Role[])roleMembersMap.keySet().toArray(tRoles);
    return tRoles;
  }

  /**
   * Returns the live list, so changes affect this holder; a role without a list yields a new empty
   * list.
   */
  public List getMembers(Role role) {
    List v = (List)roleMembersMap.get(role);
    if (v == null) {
      return new ArrayList(0);
    }

    return v;
  }

  public boolean isMember(WTPrincipal prin)
      throws WTException {
    // Builds a fresh reference and relies on WTPrincipalReference equality to find it in
    // memberList.
    WTPrincipalReference ref =
        WTPrincipalReference.newWTPrincipalReference((WTPrincipal) prin);
    return memberList.contains(ref);
  }

  public boolean equals(Object obj) {
    // Any exception, such as a ClassCastException for an object of another type or a
    // NullPointerException for null, makes the result false.
    try {
      TeamExportHolder team = (TeamExportHolder)obj;
      Role[] roles = team.getRoles();
      Set myRoles = roleMembersMap.keySet();

      // Role sets must match in size and each role of the other holder must be present here.
      if (myRoles.size() != roles.length) {
        return false;
      }

      for (int i = 0; i < roles.length; i++) {
        if (!myRoles.contains(roles[i])) {
          return false;
        }

        List iMembers = team.getMembers(roles[i]);
        List tMembers = getMembers(roles[i]);
        if (iMembers == null && tMembers != null) {
          return false;
        }

        // Per role, the lists must match in size and in null count, then every non-null member of
        // the other list must appear in this one, so order does not matter: [a, null] and [null,
        // a] compare equal.
        if (iMembers.size() != tMembers.size()) {
          return false;
        }
        int sizeIMembers = iMembers.size();
        int nullIMembers = 0;
        int nullMembers = 0;
        for (int j = 0; j < sizeIMembers; j++) {
          if (iMembers.get(j) == null) {
            nullIMembers++;
          }
          if (tMembers.get(j) == null) {
            nullMembers++;
          }
        }

        if (nullIMembers != nullMembers) {
          return false;
        }

        for (int j = 0; j < sizeIMembers; j++) {
          Object tmp = iMembers.get(j);
          if (tmp != null) {
            if (!tMembers.contains(tmp)) {
              return false;
            }
          }
        }
      }
    }
    catch (Exception e) {

      return false;
    }

    return true;
  }

  public void setIncludeMembers(boolean includeMembers)
      throws WTException {
    this.includeMembers = includeMembers;
  }

  public boolean isIncludeMembers()
      throws WTException {
    return includeMembers;
  }
}
