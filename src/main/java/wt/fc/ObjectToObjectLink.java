package wt.fc;

import wt.federation.Federated;

public abstract class ObjectToObjectLink extends _ObjectToObjectLink
{
	static final long serialVersionUID = 1;

	protected void initialize(Persistable roleAObject, Persistable roleBObject) throws wt.util.WTException
	{
		initialize();
		setRoleAObject(roleAObject);
		setRoleBObject(roleBObject);
	}

	public Object[] getAllObjects()
	{
		return new Object[] { getRoleAObject(), getRoleBObject() };
	}

	public String getRemoteRoleAObjectId()
	{
		Persistable roleA = getRoleAObject();
		return (roleA instanceof Federated) ? ((Federated) roleA).getSourceObjectId() : null;
	}

	public String getRemoteRoleBObjectId()
	{
		Persistable roleB = getRoleBObject();
		return (roleB instanceof Federated) ? ((Federated) roleB).getSourceObjectId() : null;
	}

	public boolean isRoleANonpersistentProxy()
	{
		return isNonpersistentProxy(getRoleAObject());
	}

	public boolean isRoleBNonpersistentProxy()
	{
		return isNonpersistentProxy(getRoleBObject());
	}

	private static boolean isNonpersistentProxy(Persistable obj)
	{
		return (obj instanceof Federated) && !PersistenceHelper.isPersistent(obj);
	}
}
