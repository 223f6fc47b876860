package wt.fc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospector;
import wt.util.WTException;

public class SourceLinkMapResultProcessor implements ResultProcessor
{
	private final Map<ObjectIdentifier, Persistable> sources = new HashMap<ObjectIdentifier, Persistable>();
	private final boolean targetIsRoleA;
	private Map<ObjectReference, WTCollection> targetMap = null;
	private int count = 0;

	public SourceLinkMapResultProcessor(WTCollection source, String role, Class linkClass) throws WTException
	{
		LinkInfo info = WTIntrospector.getLinkInfo(linkClass);
		targetIsRoleA = info.isRoleA(role);
		for (Iterator it = source.persistableIterator(); it.hasNext();)
		{
			Persistable obj = (Persistable) it.next();
			sources.put(PersistenceHelper.getObjectIdentifier(obj), obj);
		}
	}

	public void addElement(Object row) throws WTException
	{
		Object[] columns = (row instanceof Object[]) ? (Object[]) row : new Object[] { null, row };
		BinaryLink link = (BinaryLink) columns[columns.length - 1];
		WTReference sourceRef = targetIsRoleA ? link.getRoleBObjectRef() : link.getRoleAObjectRef();
		Persistable sourceObj = sources.get(sourceRef.getKey());
		if (sourceObj == null)
			sourceObj = sourceRef.getObject();
		ObjectReference sourceKey = ObjectReference.newObjectReference(sourceObj);
		if (targetMap == null)
			targetMap = new HashMap<ObjectReference, WTCollection>();
		WTCollection links = targetMap.get(sourceKey);
		if (links == null)
		{
			links = new WTArrayList();
			targetMap.put(sourceKey, links);
		}
		links.add(link);
		count++;
	}

	public int size()
	{
		return count;
	}

	public Map getTargetMap()
	{
		return targetMap;
	}

	public void setTargetMap(Map targetMap) throws wt.util.WTPropertyVetoException
	{
		this.targetMap = targetMap;
	}
}
