package wt.workflow.work;

import java.util.HashMap;
import java.util.Vector;

import wt.method.RemoteInterface;
import wt.project.Role;
import wt.util.WTException;

@RemoteInterface()
public interface WorkflowService
{
	Vector getPoolMembers(WorkItem workItem, Role role) throws WTException;

	Vector getPoolGroupObjects(WorkItem workItem, Role role) throws WTException;

	HashMap<Role, Boolean[]> getPermissionMap(WorkItem workItem) throws WTException;

	WorkItem workComplete(WorkItem workItem) throws WTException;
}
