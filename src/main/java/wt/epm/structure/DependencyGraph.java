package wt.epm.structure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.ObjectVector;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;

public class DependencyGraph
{
	private static final Class[] LINK_CLASSES = { EPMMemberLink.class, EPMReferenceLink.class, EPMVariantLink.class };

	private final ConfigSpec configSpec;
	private final Map<Object, List<Dependency>> dependencies = new HashMap<Object, List<Dependency>>();

	public DependencyGraph(ConfigSpec configSpec)
	{
		this.configSpec = configSpec;
	}

	public List traceDependencies(Collection seeds, boolean requiredOnly) throws WTException
	{
		Set result = new LinkedHashSet(seeds);
		List frontier = new ArrayList(seeds);
		while (!frontier.isEmpty())
		{
			load(frontier);
			List next = new ArrayList();
			for (Object seed : frontier)
			{
				for (Dependency dependency : dependencies.get(seed))
				{
					if ((dependency.required || !requiredOnly) && result.add(dependency.child))
						next.add(dependency.child);
				}
			}
			frontier = next;
		}
		return new ArrayList(result);
	}

	private void load(Collection objects) throws WTException
	{
		Map<QueryKey, Object> parents = new HashMap<QueryKey, Object>();
		for (Object object : objects)
		{
			if (dependencies.containsKey(object))
				continue;
			dependencies.put(object, new ArrayList<Dependency>());
			if (object instanceof EPMDocument && PersistenceHelper.isPersistent((Persistable) object))
				parents.put(PersistenceHelper.getObjectIdentifier((Persistable) object), object);
		}
		if (parents.isEmpty())
			return;

		long[] ids = new long[parents.size()];
		int index = 0;
		for (QueryKey key : parents.keySet())
			ids[index++] = key.getId();

		List<EPMDependencyLink> links = new ArrayList<EPMDependencyLink>();
		ObjectVector masters = new ObjectVector();
		Set<Object> seenMasters = new LinkedHashSet<Object>();
		for (Class linkClass : LINK_CLASSES)
		{
			QuerySpec spec = new QuerySpec(linkClass);
			spec.appendWhere(new SearchCondition(linkClass, "roleAObjectRef.key.id", ids), new int[] { 0 });
			QueryResult qr = PersistenceHelper.manager.find(spec);
			while (qr.hasMoreElements())
			{
				EPMDependencyLink link = (EPMDependencyLink) qr.nextElement();
				links.add(link);
				Persistable master = link.getRoleBObject();
				if (seenMasters.add(master))
					masters.addElement(master);
			}
		}
		if (links.isEmpty())
			return;

		Map<Object, Object> iterationOfMaster = new HashMap<Object, Object>();
		QueryResult iterations = ConfigHelper.service.filteredIterationsOf(new QueryResult(masters), configSpec);
		while (iterations.hasMoreElements())
		{
			Object element = iterations.nextElement();
			if (element instanceof Persistable[])
				element = ((Persistable[]) element)[0];
			if (element instanceof Iterated)
				iterationOfMaster.put(((Iterated) element).getMaster(), element);
		}

		for (EPMDependencyLink link : links)
		{
			Object parent = parents.get(link.getRoleAObjectId());
			Object child = iterationOfMaster.get((Mastered) link.getRoleBObject());
			if (parent != null && child != null)
				dependencies.get(parent).add(new Dependency(child, link.isRequired()));
		}
	}

	private static class Dependency
	{
		final Object child;
		final boolean required;

		Dependency(Object child, boolean required)
		{
			this.child = child;
			this.required = required;
		}
	}
}
