package wt.pds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.query.ClassTableExpression;
import wt.query.NavigateSpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.MappedRegistry;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public final class NavigateUtil
{
	private static final String ASSOCIATION_REGISTRY = "associationRegistry.properties";

	private NavigateUtil()
	{
	}

	public static QuerySpec createQuerySpec(Persistable source, String role, Class destinationClass, boolean resolve) throws WTException
	{
		Class linkClass = findLinkClass(source, role);
		NavigateSpec spec = PersistenceHelper.buildNavigateSpec(source, role, linkClass, true);
		RoleDescriptor target = WTIntrospector.getLinkInfo(linkClass).getRole(role);
		if (!resolve && destinationClass != null && !destinationClass.equals(target.getValidClass()))
		{
			List<String> classnames = new ArrayList<String>();
			for (Class each : SQLDatabasePds.concreteClasses(new ClassTableExpression(destinationClass), true))
				classnames.add(each.getName());
			String key = WTIntrospector.getLinkInfo(linkClass).isRoleA(role) ? "roleAObjectRef.key.classname" : "roleBObjectRef.key.classname";
			spec.appendWhere(new SearchCondition(linkClass, key, classnames.toArray(new String[classnames.size()]), true), new int[] { 1 });
		}
		return spec;
	}

	public static QuerySpec createQuerySpec(Persistable source, String linkClassname, QuerySpec filter, boolean resolve) throws WTException
	{
		Class linkClass = linkClass(linkClassname);
		LinkInfo info = WTIntrospector.getLinkInfo(linkClass);
		String role = info.getRoleA().getValidClass().isInstance(source) ? info.getRoleB().getName() : info.getRoleA().getName();
		NavigateSpec spec = PersistenceHelper.buildNavigateSpec(source, role, linkClass, true);
		try
		{
			spec.setDescendantsIncluded(resolve, 0);
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
		if (filter != null)
		{
			spec.appendWhereClause(filter);
		}
		return spec;
	}

	private static Class findLinkClass(Persistable source, String role) throws WTException
	{
		MappedRegistry registry = MappedRegistry.get(ASSOCIATION_REGISTRY);
		Set<Class> types = new LinkedHashSet<Class>();
		for (Class type = source.getClass(); type != null; type = type.getSuperclass())
			addTypes(type, types);
		for (Class type : types)
		{
			for (Iterator<String> links = registry.values(type.getName()); links.hasNext();)
			{
				String linkClassname = links.next();
				LinkInfo info = WTIntrospector.getLinkInfo(linkClassname);
				RoleDescriptor target = info.getRole(role);
				if (target != null && info.getOtherRole(target).getValidClass().isInstance(source))
					return linkClass(linkClassname);
			}
		}
		throw new QueryException("No association of " + source.getClass().getName() + " has the role \"" + role + "\"");
	}

	private static Class linkClass(String linkClassname) throws QueryException
	{
		try
		{
			return Class.forName(linkClassname);
		}
		catch (ClassNotFoundException e)
		{
			throw new QueryException(e);
		}
	}

	private static void addTypes(Class type, Set<Class> types)
	{
		if (types.add(type))
		{
			for (Class each : type.getInterfaces())
				addTypes(each, types);
		}
	}
}
