package wt.pds.oracle81;

import wt.pds.StatementParameter;

/**
 * A statement parameter holding an array of a database collection type whose elements are of an
 * object type (e.g. a list of object ids and class names).
 */
public class ArrayStatementParameter extends StatementParameter
{
	private final String arrayType;
	private final String elementType;

	public ArrayStatementParameter(String arrayType, Object values, String elementType)
	{
		super(values, null);
		this.arrayType = arrayType;
		this.elementType = elementType;
	}

	@Override
	public String getArrayType()
	{
		return arrayType;
	}

	public String getElementType()
	{
		return elementType;
	}
}
