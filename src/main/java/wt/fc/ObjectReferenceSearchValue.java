package wt.fc;

import java.io.Serializable;

import wt.util.WTException;

public class ObjectReferenceSearchValue implements Serializable
{
	static final long serialVersionUID = 1;

	private final ObjectReference value;

	public ObjectReferenceSearchValue(ObjectReference value)
	{
		this.value = value;
	}

	public ObjectReferenceSearchValue(String referenceString) throws WTException
	{
		WTReference reference = new ReferenceFactory().getReference(referenceString);
		if (!(reference instanceof ObjectReference))
			throw new WTException(referenceString + " is not an object reference");
		this.value = (ObjectReference) reference;
	}

	public ObjectReference getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return String.valueOf(value.getKey());
	}
}
