/*
 * Declares role and profile access operations: rendering checks for a user in a WTContainer,
 * building role or profile access maps, clearing a group's profile accesses, and applying role
 * permission mappings to a container.
 */
package wt.facade.netmarkets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import wt.inf.container.WTContainer;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.util.WTException;

public interface RoleFacade {
    public boolean shouldRender(WTUser wtuser, WTContainer wtcontainer, String param) throws WTException;
    public Map getRoleAccessMap(ArrayList inputrole, WTContainer wtcontainer, String username, boolean group) throws WTException;
    public Map getProfileAccessMap(WTGroup wtgroup) throws WTException;
    public void removeAllProfileAccesses(WTGroup wtgroup) throws WTException;
    public void persistAndRun(String s, String target, WTPrincipal wtprincipal, WTContainer wtcontainer) throws WTException;
    /**
     * Overload of persistAndRun that takes a role, an oid and a permission in place of a single
     * string and target.
     */
    public void persistAndRun(String role, String oid, String permission, WTPrincipal wtprincipal, WTContainer wtcontainer) throws WTException;
    public void processRoleUIMap(HashMap<String, HashMap<String, String>> rolePermissionMappings, WTContainer wtcontainer) throws WTException;


}
