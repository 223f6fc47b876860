/*
 * Base class for processors that expand groups of objects into groups of related objects
 * (dependents, drawings, associated objects, family members) while keeping each group's lineage
 * string. Each gathering method first calls its finder once on the union of all groups, discarding
 * the result, then again per group, so each output group matches one input group and inherits its
 * lineage. ObjectGroup holds a list plus a lineage built by encoding an include type onto the
 * parent lineage, and can reconcile masters with iterations across group lists. ObjectInfoCache
 * merges groups into one RelatedObjectInfo per object identifier, appending every lineage seen,
 * and getFolders fills in missing folders for cached entries.
 */
package wt.epm.clients.relateditems;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.structure.AssociatedObjects;
import wt.epm.structure.DependencyGraph;
import wt.epm.structure.LinkProxy;
import wt.epm.structure.NavigateQuery;
import wt.epm.structure.PLSQLNavigator;
import wt.epm.structure.RelatedDrawings;
import wt.epm.util.EPMFilter;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.IteratedFolderMemberLink;
import wt.folder.IteratedFoldered;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;

/**
 * Handles the heavy-duty work of finding and selecting related objects.
 */

public abstract class RelatedItemsProcessor
{
protected static final RelatedItemsOption GET_NONE = RelatedItemsOption.toRelatedItemsOption("NONE");
protected static final RelatedItemsOption GET_ALL = RelatedItemsOption.toRelatedItemsOption("ALL");
protected static final DependencyOption GET_REQUIRED = DependencyOption.toDependencyOption("REQUIRED");

/**
 * Constructor.
 */
public RelatedItemsProcessor()
	{
	}

/**
 * Yields a REQUIRED group per input group, followed by an OPTIONAL group unless requiredOnly; e.g.
 * a group tracing to all {a,b,c} with required {a} gives REQUIRED [a] then OPTIONAL [b,c].
 */
protected List getDependents( List info, DependencyGraph deps, boolean requiredOnly ) throws WTException
	{
	// Called on the whole union first with the return value ignored; per-group traces then run on
	// the same graph.
	deps.traceDependencies(ObjectGroup.getAllObjects(info), requiredOnly);
	List results = new ArrayList();
	for ( int i = 0; i < info.size(); i++ )
		{
		ObjectGroup group = (ObjectGroup)info.get(i);
		// Required dependents are traced even when requiredOnly is false, since OPTIONAL is
		// derived as all minus required.
		List required = deps.traceDependencies(group.getObjects(), true);		// always get required objects
		results.add(new ObjectGroup(required, RelatedItemsSelector.REQUIRED, group.getLineage()));
		if ( !requiredOnly )
			{
			List all = deps.traceDependencies(group.getObjects(), false);
			results.add(new ObjectGroup(EPMHelper.difference(all, required), RelatedItemsSelector.OPTIONAL, group.getLineage()));
			}
		}
	return results;
	}

/**
 * One group per input group, all tagged with the given include type.
 */
protected List getDependents( List info, DependencyGraph deps, RelatedItemsSelector.IncludeType includedAs, boolean requiredOnly ) throws WTException
	{
	deps.traceDependencies(ObjectGroup.getAllObjects(info), requiredOnly);	// filler up
	List results = new ArrayList();
	for ( int i = 0; i < info.size(); i++ )
		{
		ObjectGroup group = (ObjectGroup)info.get(i);
		results.add(new ObjectGroup(deps.traceDependencies(group.getObjects(), requiredOnly), includedAs, group.getLineage()));
		}
	return results;
	}

/**
 * One DRAWING group per input group, after one find over the union.
 */
protected List getDrawings( List info, RelatedDrawings drawings ) throws WTException
	{
	drawings.find(ObjectGroup.getAllObjects(info));		// filler up
	List results = new ArrayList();
	for ( int i = 0; i < info.size(); i++ )
		{
		ObjectGroup group = (ObjectGroup)info.get(i);
		results.add(new ObjectGroup(drawings.find(group.getObjects()), RelatedItemsSelector.DRAWING, group.getLineage()));
		}
	return results;
	}

/**
 * One ASSOCIATED group per input group, after one lookup over the union.
 */
protected List getAssociated( List info, AssociatedObjects assoc, boolean requiredOnly ) throws WTException
	{
	assoc.findEPMRelated(ObjectGroup.getAllObjects(info), requiredOnly);	// filler up
	List results = new ArrayList();
	for ( int i = 0; i < info.size(); i++ )
		{
		ObjectGroup group = (ObjectGroup)info.get(i);
		results.add(new ObjectGroup(assoc.findEPMRelated(group.getObjects(), requiredOnly), RelatedItemsSelector.ASSOCIATED, group.getLineage()));
		}
	return results;
	}

protected List getFamilyMembers( List info, FamilyTableFinder finder ) throws WTException
	{
	WTValuedMap familyTables = finder.findFamilyTables(ObjectGroup.getAllObjects(info));
	// With no family tables an empty list returns, not one empty group per input group.
	if ( familyTables.isEmpty() )
		return new ArrayList();
	// Members of every selected table are fetched in a single call, keyed by table reference.
	WTKeyedMap allFamilyMembers = finder.findFamilyMembers(familyTables.wtValues());
	List results = new ArrayList();
	for ( int i = 0; i < info.size(); i++ )
		results.add(getFamilyMembers((ObjectGroup)info.get(i), familyTables, allFamilyMembers));
	return results;
	}

/**
 * Fills the folder of each cached entry that has none and whose object is IteratedFoldered;
 * entries with a folder are left unchanged.
 */
protected void getFolders( ObjectInfoCache cache ) throws WTException
	{
	List nullFolderIteds = new ArrayList();
	List allIted = cache.getAll();
	for ( Iterator iter = allIted.iterator(); iter.hasNext(); )
		{
		RelatedObjectInfo next = (RelatedObjectInfo)iter.next();
		Persistable object = next.getObject();
		if ( next.getFolder() != null || !(object instanceof IteratedFoldered) )
			continue;
		nullFolderIteds.add(object);
		}
	// Folder member links are navigated from the branch ids of those objects; role A is the folder
	// side.
	List links = PLSQLNavigator.navigate(new NavigateQuery(EPMQueryHelper.extractBranchIds(nullFolderIteds), IteratedFolderMemberLink.class, LinkProxy.RoleA));
	Set roleA = LinkProxy.getRole(links, LinkProxy.RoleA);
	// All folders are loaded in one query by their identifiers, then indexed by id to match links.
	List folders = EPMQueryHelper.findObjects((ObjectIdentifier[])roleA.toArray(new ObjectIdentifier[roleA.size()])).getObjectVectorIfc().getVector();
	Map idx_folders = EPMHelper.indexById(folders);
	Map idx_iterateds = EPMHelper.indexByVersion(nullFolderIteds);
	for ( Iterator iter=links.iterator(); iter.hasNext(); )
		{
		LinkProxy link = (LinkProxy)iter.next();
		// Each link's role B is looked up in the version index to recover the iteration, then its
		// cache entry.
		RelatedObjectInfo iteradEntry = cache.get((IteratedFoldered)idx_iterateds.get(link.getRoleB()));
		iteradEntry.setFolder((Folder)idx_folders.get(link.getRoleA()));
		}
	}

/**
 * Unions the members of each object's selected table; objects with no table add nothing, and the
 * set removes duplicates when objects share a table.
 */
private ObjectGroup getFamilyMembers( ObjectGroup info, WTValuedMap familyTables, WTKeyedMap allFamilyMembers ) throws WTException
	{
	WTSet results = new WTHashSet();
	for ( Iterator iter = info.getObjects().iterator(); iter.hasNext(); )
		{
		Persistable object = (Persistable)iter.next();
		ObjectReference familyTableRef = (ObjectReference)familyTables.getReference(object);
		if ( familyTableRef != null )
			results.addAll((WTCollection)allFamilyMembers.get(familyTableRef));
		}
	return new ObjectGroup(EPMHelper.toList(results), RelatedItemsSelector.INSTANCE, info.getLineage());
	}

/**
 * Cache key is the object identifier, so distinct iterations of one master get separate cache
 * entries.
 */
private static ObjectIdentifier getKey( Persistable persistable )
	{
	return PersistenceHelper.getObjectIdentifier(persistable);
	}

protected static class ObjectGroup
{
@Override
public String toString()
	{
	return EPMHelper.listObjects(objects, lineage);
	}

protected ObjectGroup( List objects, RelatedItemsSelector.IncludeType includedAs )
	{
	this(objects, includedAs, null);
	}

protected ObjectGroup( List objects, RelatedItemsSelector.IncludeType includedAs, String parentLineage )
	{
	this.objects = objects;
	// Top-level groups pass a null parent lineage through the two-argument constructor.
	this.lineage = includedAs.encode(parentLineage);
	}

/**
 * Private constructor that performs no lineage encoding.  Used for filtering.
 */
private ObjectGroup( List objects, String lineage )
	{
	this.objects = objects;
	this.lineage = lineage;
	}

public Collection getObjects()
	{
	return objects;
	}

public String getLineage()
	{
	return lineage;
	}

public boolean isEmpty()
	{
	return objects.size() <= 0;
	}

/**
 * The private constructor keeps the lineage as is instead of encoding it a second time.
 */
public ObjectGroup filter( EPMFilter filter ) throws WTException
	{
	return new ObjectGroup((List)filter.filter(objects), lineage);
	}

public static List filter( Collection info, EPMFilter filter ) throws WTException
	{
	List results = new ArrayList(info.size());
	for ( Iterator iter = info.iterator(); iter.hasNext(); )
		results.add(((ObjectGroup)iter.next()).filter(filter));
	return results;
	}

/**
 * Replaces objects in the lookup groups by the iterations of the same master found in the master groups,
 * then replaces masters in the master groups by the matching iterations found in the lookup groups.
 */
public static void reconcile( Collection masters, Collection lookups )
	{
	// With either side empty there is nothing to match, so neither list changes.
	if ( masters.size() == 0 || lookups.size() == 0 )
		return;
	// Keys are master keys, so a lookup object that is itself a master matches an iteration of
	// that master.
	Map mastersIdx = indexByMaster(masters);
	for ( Iterator iter = lookups.iterator(); iter.hasNext(); )
		{
		ObjectGroup group = (ObjectGroup)iter.next();
		for ( int i=0, len=group.objects.size(); i < len; i++ )
			{
			Persistable object = (Persistable)group.objects.get(i);
			Iterated master = (Iterated)mastersIdx.get(ObjectGroup.getKey(object));
			// Replaces only when the iterations differ, leaving already-equivalent entries in
			// place.
			if ( master != null && !PersistenceHelper.isEquivalent(object, master) )
				group.objects.set(i, master);
			}
		}
	// Built after the first pass, so this index already reflects those replacements.
	Map lookupsIdx = indexByMaster(lookups);
	for ( Iterator iter = masters.iterator(); iter.hasNext(); )
		{
		ObjectGroup group = (ObjectGroup)iter.next();
		for ( int i=0, len=group.objects.size(); i < len; i++ )
			{
			Persistable object = (Persistable)group.objects.get(i);
			// Only master entries in the master groups are swapped; iterations there stay.
			if ( !(object instanceof Mastered) )
				continue;
			Iterated lookup = (Iterated)lookupsIdx.get(ObjectGroup.getKey(object));
			if ( lookup != null )
				group.objects.set(i, lookup);
			}
		}
	}

/**
 * Flattens every group in order, then removes duplicates.
 */
public static List getAllObjects( Collection info )
	{
	List objects = new ArrayList();
	for ( Iterator iter = info.iterator(); iter.hasNext(); )
		objects.addAll(((ObjectGroup)iter.next()).getObjects());
	return EPMHelper.removeDuplicates(objects);
	}

private static Map indexByMaster( Collection info )
	{
	Map index = new HashMap(info.size());
	for ( Iterator iter=info.iterator(); iter.hasNext(); )
		{
		ObjectGroup objects = (ObjectGroup)iter.next();
		for ( Iterator objIter = objects.getObjects().iterator(); objIter.hasNext(); )
			{
			Persistable object = (Persistable)objIter.next();
			if ( !(object instanceof Iterated) )
				continue;
			// When several iterations share a master, the last one iterated overwrites the earlier
			// ones.
			index.put(ObjectGroup.getKey(object), object);
			}
		}
	return index;
	}

/**
 * Unlike RelatedItemsProcessor.getKey(), this returns the master's key for iterateds and the object id
 * otherwise.
 */
private static QueryKey getKey( Persistable object )
	{
	return (object instanceof Iterated) ? ((Iterated)object).getMasterReference().getKey() : PersistenceHelper.getObjectIdentifier(object);
	}

private List objects;
private String lineage;
}

/**
 * Map from object identifier to RelatedObjectInfo, merging every group an object appears in.
 */
protected static class ObjectInfoCache
{
/**
 * Constructor.
 */
public ObjectInfoCache()
	{
	cache = new HashMap();
	}

public void add( Collection objects, RelatedItemsSelector.IncludeType includedAs )
	{
	// Encoding without a parent lineage makes these top-level entries.
	add(objects, includedAs.encode());
	}

public void add( ObjectGroup info )
	{
	add(info.getObjects(), info.getLineage());
	}

public void addAll( List info )
	{
	for ( Iterator iter = info.iterator(); iter.hasNext(); )
		add((ObjectGroup)iter.next());
	}

public RelatedObjectInfo get( Persistable object )
	{
	return (RelatedObjectInfo)cache.get(RelatedItemsProcessor.getKey(object));
	}

public List getAll()
	{
	// Returns a new list, so callers may change it without altering the cache.
	return new ArrayList(cache.values());
	}

private void add( Collection objects, String lineage )
	{
	for ( Iterator iter = objects.iterator(); iter.hasNext(); )
		add((Persistable)iter.next(), lineage);
	}

private void add( Persistable object, String lineage )
	{
	// The first sighting creates the entry; later ones only append their lineage, so an object
	// reached by several paths keeps all of them.
	RelatedObjectInfo info = get(object);
	if ( info == null )
		{
		info = new RelatedObjectInfo(object);
		ObjectIdentifier key = RelatedItemsProcessor.getKey(object);
		cache.put(key, info);
		}
	info.appendIncludedAs(lineage);
	}

private Map cache;
}
}
