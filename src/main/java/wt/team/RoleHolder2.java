package wt.team;

import java.util.Enumeration;
import java.util.Vector;

import wt.project.Role;
import wt.util.WTException;

public interface RoleHolder2 {

    public Vector getRoles() throws WTException;

    public Enumeration getPrincipalTarget(Role role) throws WTException;
}
