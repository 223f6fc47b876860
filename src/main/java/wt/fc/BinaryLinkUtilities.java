package wt.fc;

import wt.util.WTException;

public class BinaryLinkUtilities
{
	public static Object getRoleObject(BinaryLink link, String role) throws WTException
	{
		return link.getRoleObject(role);
	}

	public static boolean isRoleAObject(BinaryLink link, Persistable object)
	{
		QueryKey roleA = link.getRoleAObjectId();
		if (roleA instanceof ObjectIdentifier && PersistenceHelper.isPersistent(object))
			return roleA.equals(PersistenceHelper.getObjectIdentifier(object));
		return PersistenceHelper.isEquivalent(object, link.getRoleAObject());
	}

	public static QueryKey getRoleAObjectId(BinaryLink link)
	{
		return link.getRoleAObjectId();
	}

	public static QueryKey getRoleBObjectId(BinaryLink link)
	{
		return link.getRoleBObjectId();
	}
}
