package wt.fc;

import wt.util.WTException;

public class ReferenceFactory
{
	private static final String RESOURCE = "wt.fc.fcResource";
	private static final String OBJECT_REFERENCE_PREFIX = "OR:";

	public ReferenceFactory()
	{
	}

	public WTReference getReference(Persistable obj) throws WTException
	{
		return ObjectReference.newObjectReference(obj);
	}

	public WTReference getReference(String referenceString) throws WTException
	{
		String oid = (referenceString != null && referenceString.startsWith(OBJECT_REFERENCE_PREFIX))
			? referenceString.substring(OBJECT_REFERENCE_PREFIX.length())
			: referenceString;
		return ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(oid));
	}

	public String getReferenceString(Persistable obj) throws WTException
	{
		return getReferenceString(getReference(obj));
	}

	public String getReferenceString(WTReference ref) throws WTException
	{
		QueryKey key = ref.getKey();
		if (key == null)
			throw new WTException(RESOURCE, fcResource.INVALID_OBJECT_IDENTIFIER, new Object[] { ref });
		return OBJECT_REFERENCE_PREFIX + key.getClassname() + ":" + key.getId();
	}
}
