package com.ptc.core.meta.common;

public class ChangeOperationIdentifier extends OperationIdentifier
{
	static final long serialVersionUID = 1;

	public ChangeOperationIdentifier()
	{
		super(UPDATE);
	}
}
