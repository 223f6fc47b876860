package wt.fc;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public class IdOidObject implements Serializable
{
	static final long serialVersionUID = 1;

	private long id;
	private ObjectIdentifier oid;

	public static IdOidObject newIdOidObject(long id, ObjectIdentifier oid) throws WTPropertyVetoException
	{
		IdOidObject instance = new IdOidObject();
		instance.setId(id);
		instance.setOid(oid);
		return instance;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id) throws WTPropertyVetoException
	{
		this.id = id;
	}

	public ObjectIdentifier getOid()
	{
		return oid;
	}

	public void setOid(ObjectIdentifier oid) throws WTPropertyVetoException
	{
		this.oid = oid;
	}
}
