package wt.clients.project;

import java.util.Enumeration;
import java.util.Vector;

import wt.clients.util.PersistableItem;
import wt.org.WTPrincipal;
import wt.project.Project;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class CProject extends PersistableItem implements CRoleHolder
{
    Project project;

    public CProject() throws WTException
    {
        this(Project.newProject());
        setCreated(true);
    }

    public CProject(Project project)
    {
        this.project = project;
    }

    public Object getProjectObject() throws WTException
    {
        return project;
    }

    public String getName() throws WTException
    {
        return project.getName();
    }

    public String getDescription()
    {
        return project.getDescription();
    }

    public boolean isEnabled()
    {
        return project.isEnabled();
    }

    public void setCProjectIdentity(String name) throws WTPropertyVetoException
    {
        project.setName(name);
        setModified(true);
    }

    public void setDescription(String description) throws WTPropertyVetoException
    {
        project.setDescription(description);
        setModified(true);
    }

    public void setEnabled(boolean enabled) throws WTPropertyVetoException
    {
        project.setEnabled(enabled);
        setModified(true);
    }

    public Vector getRoleList() throws WTException
    {
        Vector roles = new Vector();
        for (Enumeration e = project.getRoles(); e.hasMoreElements(); )
            roles.addElement(((Role) e.nextElement()).getDisplay());
        return roles;
    }

    public boolean containsRole(String role) throws WTException
    {
        return getRoleList().contains(role);
    }

    public void addPrincipal(String role, WTPrincipal principal) throws WTException
    {
        project.addPrincipal(toRole(role), principal);
        setModified(true);
    }

    public void deleteRole(String role) throws WTException
    {
        project.deleteRole(toRole(role));
        setModified(true);
    }

    public Enumeration getPrincipals(String role) throws WTException
    {
        return project.getPrincipals(toRole(role));
    }

    private static Role toRole(String display) throws WTException
    {
        Role[] roles = Role.getRoleSet();
        for (int i = 0; i < roles.length; i++)
        {
            if (roles[i].getDisplay().equals(display))
                return roles[i];
        }
        throw new WTException(display);
    }
}
