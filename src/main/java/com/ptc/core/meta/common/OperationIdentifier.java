package com.ptc.core.meta.common;

public class OperationIdentifier implements Identifier
{
	static final long serialVersionUID = 1;

	public static final String STANDARD_OPERATION_PREFIX = "STDOP|";
	public static final String CREATE = "com.ptc.windchill.create";
	public static final String UPDATE = "com.ptc.windchill.update";

	private final String operation;

	protected OperationIdentifier(String operation)
	{
		this.operation = operation;
	}

	public static OperationIdentifier newOperationIdentifier(String externalForm)
	{
		String operation = externalForm.startsWith(STANDARD_OPERATION_PREFIX) ? externalForm.substring(STANDARD_OPERATION_PREFIX.length()) : externalForm;
		if (CREATE.equals(operation))
			return new CreateOperationIdentifier();
		if (UPDATE.equals(operation))
			return new ChangeOperationIdentifier();
		return new OperationIdentifier(operation);
	}

	public String getOperation()
	{
		return operation;
	}

	public String toExternalForm()
	{
		return STANDARD_OPERATION_PREFIX + operation;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass() && operation.equals(((OperationIdentifier) obj).operation);
	}

	@Override
	public int hashCode()
	{
		return operation.hashCode();
	}

	@Override
	public String toString()
	{
		return toExternalForm();
	}
}
