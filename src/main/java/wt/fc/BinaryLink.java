package wt.fc;

import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface BinaryLink extends Persistable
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

	default LinkInfo getLinkInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getLinkInfo(getClass());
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

	default void setRoleObject(Persistable roleObject, String role) throws WTException
	{
		if (getLinkInfo().isRoleA(role))
			setRoleAObject(roleObject);
		else
			setRoleBObject(roleObject);
	}
}
