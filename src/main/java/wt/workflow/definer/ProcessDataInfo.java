package wt.workflow.definer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

import wt.project.Role;

public class ProcessDataInfo implements Serializable {

    static final long serialVersionUID = 1;

    private final Vector<WfVariableInfo> variables = new Vector<WfVariableInfo>();
    private HashMap<Role, Vector<String>> resourcePool;
    private HashMap<Role, Boolean> roleResetMap;
    private int renderer;
    private String taskTemplateName;
    private final HashMap<String, HashMap<Role, Boolean[]>> routeSetup = new HashMap<String, HashMap<Role, Boolean[]>>();

    public WfVariableInfo getVariableInfo(String name) {
        for (WfVariableInfo variable : variables) {
            if (name == null ? variable.getName() == null : name.equals(variable.getName()))
                return variable;
        }
        return null;
    }

    public void addVariableInfo(WfVariableInfo variable) {
        WfVariableInfo existing = getVariableInfo(variable.getName());
        if (existing != null)
            variables.remove(existing);
        variables.addElement(variable);
    }

    public void removeVariableInfo(String name) {
        WfVariableInfo existing = getVariableInfo(name);
        if (existing != null)
            variables.remove(existing);
    }

    public WfVariableInfo[] getVariableList() {
        return variables.toArray(new WfVariableInfo[variables.size()]);
    }

    public HashMap<Role, Vector<String>> getResourcePool() {
        return resourcePool;
    }

    public void setResourcePool(HashMap<Role, Vector<String>> resourcePool) {
        this.resourcePool = resourcePool;
    }

    public HashMap<Role, Boolean> getRoleResetMap() {
        return roleResetMap;
    }

    public void setRoleResetMap(HashMap<Role, Boolean> roleResetMap) {
        this.roleResetMap = roleResetMap;
    }

    public int getRenderer() {
        return renderer;
    }

    public void setRenderer(int renderer) {
        this.renderer = renderer;
    }

    public String getTaskTemplateName() {
        return taskTemplateName;
    }

    public void setTaskTemplateName(String taskTemplateName) {
        this.taskTemplateName = taskTemplateName;
    }

    public HashMap<Role, Boolean[]> getRouteSetupInfoForAssignee(String assignee) {
        return routeSetup.get(assignee);
    }

    public void setRouteSetupInfoForAssignee(String assignee, HashMap<Role, Boolean[]> info) {
        routeSetup.put(assignee, info);
    }

    public void removeRolesFromRouteSetup(Vector<Role> roles) {
        for (HashMap<Role, Boolean[]> info : routeSetup.values())
            info.keySet().removeAll(roles);
    }

    public void removeRouteSetupInfoForAssignee(String assignee) {
        routeSetup.remove(assignee);
    }
}
