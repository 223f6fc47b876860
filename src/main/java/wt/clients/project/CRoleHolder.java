package wt.clients.project;

import java.util.Enumeration;
import java.util.Vector;

import wt.org.WTPrincipal;
import wt.util.WTException;

public interface CRoleHolder
{
    public Vector getRoleList() throws WTException;

    public boolean containsRole(String role) throws WTException;

    public void addPrincipal(String role, WTPrincipal principal) throws WTException;

    public void deleteRole(String role) throws WTException;

    public Enumeration getPrincipals(String role) throws WTException;
}
