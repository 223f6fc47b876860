package wt.workflow.forum;

import java.util.ArrayList;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.WTObject;
import wt.util.WTException;

public class DefaultFlexPlaceHolder implements FlexProxyIntf
{
	@Override
	public boolean isUserExternal() throws WTException
	{
		return false;
	}

	@Override
	public Vector getExternalUsersFromList(Vector users) throws WTException
	{
		return new Vector();
	}

	@Override
	public boolean hasViewAccess(WTObject object) throws WTException
	{
		return AccessControlHelper.manager.hasAccess(object, AccessPermission.READ);
	}

	@Override
	public Vector listAssociatedObjects(WTObject object) throws WTException
	{
		return new Vector();
	}

	@Override
	public Vector filterObjectsWithViewPermission(Vector objects) throws WTException
	{
		Vector permitted = new Vector();
		for (Object object : objects) {
			if (AccessControlHelper.manager.hasAccess(object, AccessPermission.READ))
				permitted.add(object);
		}
		return permitted;
	}

	@Override
	public Vector filterObjectsByNameAndAccessPermisison(Vector subjects, ArrayList filterCriteria) throws WTException
	{
		return filterObjectsWithViewPermission(subjects);
	}
}
