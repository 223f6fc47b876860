package com.ptc.core.meta.common;

public class CreateOperationIdentifier extends OperationIdentifier
{
	static final long serialVersionUID = 1;

	public CreateOperationIdentifier()
	{
		super(CREATE);
	}
}
