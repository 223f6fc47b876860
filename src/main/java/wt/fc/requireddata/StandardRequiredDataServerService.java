package wt.fc.requireddata;

import java.io.Serializable;

import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.VersionReference;

public class StandardRequiredDataServerService extends StandardManager implements RequiredDataServerService, Serializable
{
	static final long serialVersionUID = 1;

	private static final String CLASSNAME = StandardRequiredDataServerService.class.getName();

	public static StandardRequiredDataServerService newStandardRequiredDataServerService() throws WTException
	{
		StandardRequiredDataServerService service = new StandardRequiredDataServerService();
		service.initialize();
		return service;
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	@Override
	public WTCollection queryLinks(LinkQueryData[] queryData) throws WTException
	{
		WTCollection links = new WTHashSet();
		for (LinkQueryData data : queryData)
		{
			for (QueryResult result = query(data); result != null && result.hasMoreElements();)
				links.add((Persistable) result.nextElement());
		}
		return links;
	}

	@Override
	public WTKeyedMap queryLinks(LinkQueryData[] queryData, boolean roleA) throws WTException
	{
		WTKeyedMap found = new WTKeyedHashMap();
		for (LinkQueryData data : queryData)
		{
			for (QueryResult result = query(data); result != null && result.hasMoreElements();)
			{
				BinaryLink link = (BinaryLink) result.nextElement();
				found.put((roleA ? link.getRoleAObjectRef() : link.getRoleBObjectRef()).getKey(),
						(roleA ? link.getRoleBObjectRef() : link.getRoleAObjectRef()).getKey());
			}
		}
		return found;
	}

	private static QueryResult query(LinkQueryData data) throws WTException
	{
		long[] roleAIds = data.getRoleAIds();
		long[] roleBIds = data.getRoleBIds();
		if ((roleAIds == null && roleBIds == null) || (roleAIds != null && roleAIds.length == 0) || (roleBIds != null && roleBIds.length == 0))
			return null;
		Class linkClass = data.getLinkClass();
		QuerySpec spec = new QuerySpec(linkClass);
		if (roleAIds != null)
			spec.appendWhere(new SearchCondition(linkClass, keyAttribute(linkClass, "roleAObjectRef"), roleAIds), new int[] { 0 });
		if (roleAIds != null && roleBIds != null)
			spec.appendAnd();
		if (roleBIds != null)
			spec.appendWhere(new SearchCondition(linkClass, keyAttribute(linkClass, "roleBObjectRef"), roleBIds), new int[] { 0 });
		return PersistenceServerHelper.manager.query(spec);
	}

	private static String keyAttribute(Class linkClass, String reference) throws WTException
	{
		try
		{
			boolean version = VersionReference.class.isAssignableFrom(linkClass.getMethod("get" + Character.toUpperCase(reference.charAt(0))
					+ reference.substring(1)).getReturnType());
			return reference + (version ? ".key.branchId" : ".key.id");
		}
		catch (NoSuchMethodException e)
		{
			throw new WTException(e);
		}
	}
}
