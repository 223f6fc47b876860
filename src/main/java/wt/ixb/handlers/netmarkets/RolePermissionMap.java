/*
 * Captures, for one team group and one ad hoc controlled object, the permissions the group holds
 * under the project management ad hoc key, read once in the constructor through
 * AccessControlHelper. The result sits in a map from ad hoc key to permission vector that
 * getPermissions and toString read; the constructor stores only that single key.
 */
package wt.ixb.handlers.netmarkets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamManaged;
import wt.org.WTGroup;
import wt.org.WTPrincipalReference;
import wt.util.EnumeratorVector;
import wt.util.WTException;

public class RolePermissionMap {

  private WTGroup group;
  /**
   * Ad hoc access key to the vector of permissions read for it.
   */
  private Map appRoleMap = new HashMap();

  public RolePermissionMap(WTGroup group, AdHocControlled controlled,
                           WTContainerRef ref)
      throws WTException {
    super();

    if (NMImportProperties.VERBOSE) {
      System.out.println("=> RolePermissionMap: group = " + group.getName() + "\n"
          + "      object = " + getOid(controlled) + ", container = " + ref);
    }

    this.group = group;
    ref.getReferencedContainer();
    // The referenced container must be ContainerTeamManaged, otherwise this cast throws
    // ClassCastException.
    ContainerTeamManaged container = (ContainerTeamManaged) ref.getReferencedContainer();
    WTPrincipalReference ref2 = WTPrincipalReference.newWTPrincipalReference(
        group);
    // Permissions are read for a principal reference built from the group under the project
    // management key only.
    EnumeratorVector ev =
        AccessControlHelper.manager.getPermissions(controlled, ref2,
        NMImportProperties.PROJ_MGMT_KEY);
    appRoleMap.put(NMImportProperties.PROJ_MGMT_KEY, ev);

    if (NMImportProperties.VERBOSE) {
      System.out.println("   RolePermissionMap - OUT: " + showPermissions(ev));
    }
  }

  /**
   * Returns null for any key the constructor did not store.
   */
  public Vector getPermissions(AdHocAccessKey key) {
    return (Vector) appRoleMap.get(key);
  }

  public String getRoleName() {
    return group.getName();
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(group.getName());
    Set keys = appRoleMap.keySet();
    if (keys.size() == 0) {
      buf.append(": empty");
    }
    else {
      buf.append(":\n");
      Iterator list = keys.iterator();
      while (list.hasNext()) {
        AdHocAccessKey key = (AdHocAccessKey) list.next();
        Vector perms = (Vector) appRoleMap.get(key);
        buf.append(
            "      ad hoc key = " + key.getDisplay() + ": permissions = " +
            showPermissions(perms));
      }
    }
    return buf.toString();
  }

  /**
   * Returns null for null input, otherwise casts to Persistable to get its identifier.
   */
  private ObjectIdentifier getOid(Object object) {
    if (object == null) {
      return null;
    }
    else {
      return PersistenceHelper.getObjectIdentifier((Persistable) object);
    }
  }

  /**
   * Joins the permission displays with commas inside brackets: two permissions X and Y give [X,
   * Y], and an empty list gives [].
   */
  private String showPermissions(List permissionList) {
    StringBuffer buffer = new StringBuffer("[");
    int size = permissionList.size();
    AccessPermission permission;
    for (int i = 0; i < size; i++) {
      permission = (AccessPermission) permissionList.get(i);
      buffer.append(permission.getDisplay());
      if (i < size - 1) {
        buffer.append(", ");
      }
    }
    buffer.append("]");
    return buffer.toString();
  }

}
