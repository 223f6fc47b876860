package wt.fc;

import wt.introspection.LinkInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface BinaryLink extends Link
{
	Persistable getRoleAObject();

	Persistable getRoleBObject();

	void setRoleAObject(Persistable roleAObject);

	void setRoleBObject(Persistable roleBObject);

	WTReference getRoleAObjectRef();

	WTReference getRoleBObjectRef();

	default QueryKey getRoleAObjectId()
	{
		WTReference ref = getRoleAObjectRef();
		return (ref == null) ? null : ref.getKey();
	}

	default QueryKey getRoleBObjectId()
	{
		WTReference ref = getRoleBObjectRef();
		return (ref == null) ? null : ref.getKey();
	}

	default Persistable getRoleObject(String role) throws WTException
	{
		return ("roleAObject".equals(role) || getLinkInfo().isRoleA(role)) ? getRoleAObject() : getRoleBObject();
	}

	default Persistable getOtherObject(Persistable roleObject)
	{
		Persistable roleA = getRoleAObject();
		return (roleObject == roleA || PersistenceHelper.isEquivalent(roleObject, roleA)) ? getRoleBObject() : roleA;
	}

	default String getRole(Persistable roleObject) throws WTException
	{
		Persistable roleA = getRoleAObject();
		LinkInfo info = getLinkInfo();
		return (roleObject == roleA || PersistenceHelper.isEquivalent(roleObject, roleA)) ? info.getRoleA().getName() : info.getRoleB().getName();
	}

	default void setRoleAObjectRef(WTReference reference)
	{
		setRoleAObject(reference == null ? null : reference.getObject());
	}

	default void setRoleBObjectRef(WTReference reference)
	{
		setRoleBObject(reference == null ? null : reference.getObject());
	}

	default void setRoleObject(Persistable roleObject, String role) throws WTException
	{
		if (getLinkInfo().isRoleA(role))
			setRoleAObject(roleObject);
		else
			setRoleBObject(roleObject);
	}
}
