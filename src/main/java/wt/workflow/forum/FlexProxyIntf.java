package wt.workflow.forum;

import java.util.ArrayList;
import java.util.Vector;

import wt.fc.WTObject;
import wt.util.WTException;

public interface FlexProxyIntf
{
	public boolean isUserExternal() throws WTException;

	public Vector getExternalUsersFromList(Vector users) throws WTException;

	public boolean hasViewAccess(WTObject object) throws WTException;

	public Vector listAssociatedObjects(WTObject object) throws WTException;

	public Vector filterObjectsWithViewPermission(Vector objects) throws WTException;

	public Vector filterObjectsByNameAndAccessPermisison(Vector subjects, ArrayList filterCriteria) throws WTException;
}
