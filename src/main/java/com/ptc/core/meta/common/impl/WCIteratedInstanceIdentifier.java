package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.InstanceIdentifier;

public class WCIteratedInstanceIdentifier implements InstanceIdentifier
{
	static final long serialVersionUID = 1;

	private final long branchIdentifier;

	public WCIteratedInstanceIdentifier(long branchIdentifier)
	{
		this.branchIdentifier = branchIdentifier;
	}

	public long getBranchIdentifier()
	{
		return branchIdentifier;
	}
}
