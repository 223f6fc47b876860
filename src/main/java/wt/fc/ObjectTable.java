package wt.fc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.pds.RawOidHolderArray;

public class ObjectTable implements Serializable
{
	static final long serialVersionUID = 1;

	private final Map<ObjectIdentifier, List<ObjectReference>> references = new LinkedHashMap<ObjectIdentifier, List<ObjectReference>>();

	public void record(List<Object> rows)
	{
		for (Object row : rows)
		{
			if (row instanceof Object[])
			{
				for (Object item : (Object[]) row)
					record(item);
			}
			else
				record(row);
		}
	}

	private void record(Object item)
	{
		if (item instanceof ObjectReference)
		{
			ObjectReference ref = (ObjectReference) item;
			if (ref.getObjectId() != null && !ref.isObjectInflated())
				references.computeIfAbsent(ref.getObjectId(), k -> new ArrayList<ObjectReference>()).add(ref);
		}
		else if (item instanceof Persistable)
		{
			List<ObjectReference> refs = references.remove(PersistenceHelper.getObjectIdentifier((Persistable) item));
			if (refs != null)
				for (ObjectReference ref : refs)
					ref.setObject((Persistable) item);
		}
	}

	public void clear()
	{
		references.clear();
	}

	public RawOidHolderArray getOidArray()
	{
		Object[] rawOids = new Object[references.size()];
		int i = 0;
		for (ObjectIdentifier oid : references.keySet())
			rawOids[i++] = new Object[] { oid.getClassname(), Long.valueOf(oid.getId()) };
		return new RawOidHolderArray(rawOids);
	}
}
