package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.InstanceIdentifier;

public class WCPersistableInstanceIdentifier implements InstanceIdentifier
{
	static final long serialVersionUID = 1;

	private final long oid;

	public WCPersistableInstanceIdentifier(long oid)
	{
		this.oid = oid;
	}

	public long getOid()
	{
		return oid;
	}
}
