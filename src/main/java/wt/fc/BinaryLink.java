package wt.fc;

import wt.util.WTPropertyVetoException;

public interface BinaryLink extends Persistable
{
	Persistable getRoleAObject();

	Persistable getRoleBObject();

	void setRoleAObject(Persistable roleAObject) throws WTPropertyVetoException;

	void setRoleBObject(Persistable roleBObject) throws WTPropertyVetoException;

	ObjectReference getRoleAObjectRef();

	ObjectReference getRoleBObjectRef();
}
