package wt.fc.cache;

import java.util.Collections;

import wt.fc.CachedObjectReference;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.util.WTException;

public final class ObjectReferenceCache
{
	private final ReferenceCache references;

	public ObjectReferenceCache(ReferenceCache references)
	{
		this.references = references;
	}

	public Persistable getObject(CachedObjectReference reference) throws WTException
	{
		ObjectIdentifier oid = reference.getKey();
		if (oid == null)
			return reference.getObject();
		Persistable object = references.getLocal(oid);
		if (object == null)
		{
			Object mark = references.newLocalMark();
			object = PersistenceHelper.manager.refresh(oid);
			if (object != null)
				references.update(new WTArrayList(Collections.singletonList(object)), mark, false);
		}
		return object;
	}
}
