package wt.project;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class Project implements Serializable {

    static final long serialVersionUID = 1;

    private String name;
    private String description;
    private boolean enabled = true;
    private Map<Role, Vector> principals = new LinkedHashMap<Role, Vector>();
    private Map<Role, Vector> actorRoles = new LinkedHashMap<Role, Vector>();

    public static Project newProject() throws WTException {
        return new Project();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) throws WTPropertyVetoException {
        this.enabled = enabled;
    }

    public Enumeration getRoles() {
        return new EnumeratorVector(principals.keySet());
    }

    public Enumeration getPrincipals(Role role) {
        Vector list = principals.get(role);
        return (list == null) ? new Vector().elements() : list.elements();
    }

    public Enumeration getActorRoleTarget(Role role) {
        Vector list = actorRoles.get(role);
        return (list == null) ? new Vector().elements() : list.elements();
    }

    public void addPrincipal(Role role, WTPrincipal principal) throws WTException {
        Vector list = principals.computeIfAbsent(role, r -> new Vector());
        WTPrincipalReference reference = (principal == null) ? null : WTPrincipalReference.newWTPrincipalReference(principal);
        if (reference != null && !list.contains(reference))
            list.addElement(reference);
    }

    public void addActorRole(Role role, ActorRole actorRole) {
        principals.computeIfAbsent(role, r -> new Vector());
        Vector list = actorRoles.computeIfAbsent(role, r -> new Vector());
        if (actorRole != null && !list.contains(actorRole))
            list.addElement(actorRole);
    }

    public void deleteRole(Role role) {
        principals.remove(role);
        actorRoles.remove(role);
    }

    public Object duplicate() {
        Project copy = new Project();
        copy.name = name;
        copy.description = description;
        copy.enabled = enabled;
        for (Map.Entry<Role, Vector> entry : principals.entrySet())
            copy.principals.put(entry.getKey(), new Vector(entry.getValue()));
        for (Map.Entry<Role, Vector> entry : actorRoles.entrySet())
            copy.actorRoles.put(entry.getKey(), new Vector(entry.getValue()));
        return copy;
    }
}
