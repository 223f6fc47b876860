/*
 * Finds the objects tied to CAD documents, parts and WT documents through build rules, build
 * history, describe links and part reference links, and keeps the results per input for later
 * calls. Each public lookup first finds which inputs have no cached entry for the requested
 * association kind. It queries links only for those inputs and records one Association per
 * surviving link in an AssociationCache. It then gathers the cached associations of all inputs and
 * loads the linked objects through a shared object cache. The instance filter is applied while
 * links are resolved, so cached results reflect whichever filter was active when they were first
 * computed.
 */
package wt.epm.structure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.build.BuildHistory;
import wt.build.BuildRule;
import wt.doc.WTDocument;
import wt.doc.WTDocumentStandardConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.epm.util.EPMCache;
import wt.epm.util.EPMConfigSpecFilter;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMFilter;
import wt.epm.util.EPMFilters;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.part.WTPart;
import wt.part.WTPartDescribeLink;
import wt.part.WTPartReferenceLink;
import wt.sandbox.SandboxConfigSpec;
import wt.sandbox.SandboxHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.Workable;

/**
 * Helper class for determining the associated objects for EPMDocuments and WTParts.  This class
 * caches all built and described by objects for all iterations.  The caller should keep an 
 * instance of this class open as long as possible and re-use it.  This class also optionally 
 * filters out objects not matching  a filter.
 *
 */
public class AssociatedObjects
{
	/**
	 * Two maps, one per association kind, from an input's object identifier to its associations;
	 * an empty entry marks an input already searched with nothing found.
	 */
	private   AssociationCache cache;
	/**
	 * Shared by the role-based link filtering and by the final loading of associated objects, so
	 * objects fetched once are reused across calls.
	 */
	private   EPMCache.ObjectCache objectCache;
	/**
	 * Applied when links are resolved; with the default filter it is rebuilt from the inputs at
	 * the start of every public lookup.
	 */
	private   EPMFilter filter;
	private   boolean useDefaultFilter;

	/**
	 * Create an instance.  A default filter will only return objects fulfilling the following
	 * criteria:
	 * <ul>
	 * <li>the latest iteration; and</li>
	 * <li>in the preferred solution of the container of the input objects</li>
	 * </ul>
	 */
	public AssociatedObjects() { this(null); }


	/**
	 * Create an instance with a custom filter. The filter is used when 
	 * determining associated objects and objects are only kept if they match 
	 * the filter.
	 */
	public AssociatedObjects(EPMFilter filter)
	{
		cache = new AssociationCache();
		objectCache = new EPMCache.ObjectCache();
		this.filter = filter;
		// A null filter means the default filter, which depends on the container of each call's
		// inputs and so cannot be built here.
		useDefaultFilter = (this.filter == null);
	}

	
	/**
	 * Get objects related through EPM build and description associations. 
	 * PREREQ: objects have been checked for access.
	 */
	public List findEPMRelated(Collection inputs, boolean buildOnly) throws WTException
	{
		// Returning early also keeps setDefaultFilter from reading a first element that does not
		// exist.
		if (inputs.size() == 0) return new ArrayList();
		if (useDefaultFilter) setDefaultFilter(inputs);

		List notCached = new ArrayList();
		Iterator objs = EPMHelper.getIterator(inputs);
		while (objs.hasNext())
		{
			Persistable obj = (Persistable) objs.next();
			// Only inputs with no entry of this kind are queried, so repeated lookups on the same
			// objects do no database work.
			if (!cache.contains(getObjectId(obj), Association.EPM_TYPE))
				notCached.add(obj);
		}

		if (notCached.size() > 0) findEPMRelatedObjects(notCached);

		List assos = getAssociations(inputs, Association.EPM_TYPE);
		// Build-only drops describe associations and keeps those made from build rules or build
		// history.
		if (buildOnly) assos = Association.getBuild(assos);
		return getAssociatedObjects(assos);
	}


	/**
	 * Get WTParts or WTDocuments related to the given input objects.  This includes
     * Parts and Documents described by the objects and WTParts or WTDocuments linked to
	 * the objects through part references.
     * PREREQ: objects have been checked for access.
	 */
	public List findWTRelated(Collection inputs) throws WTException
	{
		// Same flow as findEPMRelated, but for the WT association kind, and with no build-only
		// narrowing.
		if (inputs.size() == 0) return new ArrayList();
		if (useDefaultFilter) setDefaultFilter(inputs);

		List notCached = new ArrayList();
		Iterator objs = EPMHelper.getIterator(inputs);
		while (objs.hasNext())
		{
			Persistable obj = (Persistable)objs.next();
			if (!cache.contains(getObjectId(obj), Association.WT_TYPE))
				notCached.add(obj);
		}

		if (notCached.size() > 0) findWTRelatedObjects(notCached);
		return getAssociatedObjects(getAssociations(inputs, Association.WT_TYPE));
	}


	/**
	 * Collects the cached associations of every input for one kind; each input has an entry by now
	 * because the find step adds an empty marker for inputs with no links.
	 */
	private List getAssociations(Collection inputs, int type)
	{
		List assos = new ArrayList();
		for (Iterator iter = EPMHelper.getIterator(inputs);
			iter.hasNext(); )
		{
			Persistable obj = (Persistable)iter.next();
			List cached = cache.get(getObjectId(obj), type);
			for (int j = 0; j < cached.size(); j++)
			{
				Association assoc = (Association)cached.get(j);
				if (assoc.getType() == type) assos.add(assoc);
			}
		}
		return assos;
	}


	/**
	 * Latest iterations get their build associations from build rules and older iterations from
	 * build history; describe links are followed for every iteration.
	 */
	private void findEPMRelatedObjects(List objects) throws WTException
	{
		final List parts = EPMHelper.filterObjects(objects, WTPart.class);
		final List docs = EPMHelper.filterObjects(objects, EPMDocument.class);

		findBuildRuleRelatedObjects(filterOnLatest(parts, true), LinkProxy.RoleA); 
		findBuildRuleRelatedObjects(filterOnLatest(docs, true), LinkProxy.RoleB); 

		findRelatedObjects(filterOnLatest(parts, false), 
			EPMBuildHistory.class, LinkProxy.RoleA);
		findRelatedObjects(filterOnLatest(docs, false), 
			EPMBuildHistory.class, LinkProxy.RoleB);

		findRelatedObjects(parts, EPMDescribeLink.class, LinkProxy.RoleB);
		findRelatedObjects(docs, EPMDescribeLink.class, LinkProxy.RoleA);

		// Marks inputs that produced no EPM association, including inputs that are neither parts
		// nor CAD documents, so they are not queried again.
		int size = objects.size();
		for (int i = 0; i < size; i++)
		{
			Persistable inObj = (Persistable) objects.get(i);
			ObjectIdentifier objectId = getObjectId(inObj);
			if (!cache.contains(objectId, Association.EPM_TYPE))
				cache.add(objectId, Association.EPM_TYPE, Collections.EMPTY_LIST);
		}
	}


	/**
	 * Describe links are followed for parts and documents, and reference links from parts to WT
	 * documents are followed per container kind.
	 */
	private void findWTRelatedObjects(List objects) throws WTException
	{
		final List parts = EPMHelper.filterObjects(objects, WTPart.class);
		final List docs = EPMHelper.filterObjects(objects, WTDocument.class);

		findRelatedObjects(parts, WTPartDescribeLink.class, LinkProxy.RoleB);
		findRelatedObjects(docs, WTPartDescribeLink.class, LinkProxy.RoleA);

		findRelatedWTDocuments(parts);

		// Same empty-entry marking as in findEPMRelatedObjects, for the WT kind.
		int size = objects.size();
		for (int i = 0; i < size; i++)
		{
			Persistable inObj = (Persistable) objects.get(i);
			ObjectIdentifier objectId = getObjectId(inObj);
			if (!cache.contains(objectId, Association.WT_TYPE))
				cache.add(objectId, Association.WT_TYPE, Collections.EMPTY_LIST);
		}
	}


	private void findBuildRuleRelatedObjects(List inputs, LinkProxy.Role role) 
		throws WTException
	{
		// already filtered on latest, just make sure DB query uses this
		inputs = filterOnLatest(inputs, true);
		if (inputs.size() == 0) return;

		// Build rule links are navigated by branch ids, not iteration ids; the version cache built
		// from the inputs maps the link ends back to the input iterations.
		long[] ids = EPMQueryHelper.extractBranchIds(inputs);
		NavigateQuery nq = new NavigateQuery(ids, EPMBuildRule.class, role);
		List tempLinks = PLSQLNavigator.navigate(nq);
		if (tempLinks.size() > 0)
		{
			EPMCache.VersionCache verCache = new EPMCache.VersionCache(inputs);
			List links = PLSQLNavigator.filter(tempLinks, role, verCache, filter);
			// The role argument names the associated side of the link, so its other side is the
			// input side passed on here.
			addAssociations(role.getOtherSideRole(), links, verCache);
		}
	}


	/**
	 * Each link gives a BuildRule-type association, so it is stored as EPM kind with the build
	 * flag set, keyed by the input iteration found in the version cache.
	 */
	private void addAssociations(LinkProxy.Role inputRole, List links, 
		EPMCache.VersionCache verCache) throws WTException
	{
		for (Iterator iter = links.iterator(); iter.hasNext(); )
		{
			LinkProxy link = (LinkProxy) iter.next();
			Iterated input = verCache.get( 
				(VersionForeignKey) link.getRole(inputRole));
			Iterated assoc = verCache.get(
				(VersionForeignKey) link.getRole(inputRole.getOtherSideRole()));

			cache.add(getObjectId(input),
				new Association(getObjectId(input), getObjectId(assoc), 
					BuildRule.class));
		}
	}


	/* Navigates the links from the given objects and keeps only the links
	 * whose associated objects pass the instance filter.
	 */
	private void findRelatedObjects(List objects, Class linkClass, 
		LinkProxy.Role role) throws WTException
	{
		// As in findBuildRuleRelatedObjects, role names the associated end: the other end of each
		// kept link is the input and this end is the associated object.
		if (objects.size() == 0) return;
		long[] ids = EPMQueryHelper.extractIds(objects);
		NavigateQuery nq = new NavigateQuery(ids, linkClass, role);
		List tempLinks = PLSQLNavigator.navigate(nq);

		List links = PLSQLNavigator.filter(tempLinks, role, objectCache, filter);
		for (int i = 0, n = links.size(); i < n; i++)
		{			
			LinkProxy link = (LinkProxy) links.get(i);
			ObjectIdentifier objId = (ObjectIdentifier) 
				link.getRole(role.getOtherSideRole());
			ObjectIdentifier assoId = (ObjectIdentifier) link.getRole(role);

			Association assoc = new Association(objId, assoId, linkClass);
			cache.add(objId, assoc);
		}
	}


	/**
	 * Each part is routed by its container: PDMLink and project containers each have their own
	 * lookup, and classic containers have a third.
	 */
	private void findRelatedWTDocuments(List inputs) throws WTException
	{
		if (inputs.size() == 0) return;
		findWTDocumentsInPDMLink(inputs);
		findWTDocumentsInProject(inputs);
		findWTDocumentsInClassic(inputs);
	}


	/* Navigates the links from the given objects and resolves the
	 * associated iterations through the given config spec.
	 */
	private void findRelatedObjects(List objects, Class linkClass, ConfigSpec cSpec) 
		throws WTException
	{
		// Unlike the role-based overload, the link end found here is turned into an iteration by a
		// config spec, so the cached id is that iteration's and not the raw link end.
		if (objects.size() == 0) return;

		LinkProxy.Role role = LinkProxy.RoleB;  // WTDocument side of the link!
		long[] ids = EPMQueryHelper.extractIds(objects);
		NavigateQuery nq = new NavigateQuery(ids, linkClass, role);

		List tempLinks = PLSQLNavigator.navigate(nq);

		// combine the config spec with the filter unless the filter is just LATEST
		cSpec = (filter == EPMFilters.LATEST) ? cSpec :
			new EPMConfigSpecFilter(cSpec, filter);
		EPMCache.IterationCache itrCache = new EPMCache.IterationCache(cSpec);
		// Resolves all link ends in one batch before the loop, so the per-link lookups below only
		// read the cache.
		itrCache.find(LinkProxy.getRole(tempLinks, role), true);

		for (Iterator iter = tempLinks.iterator(); iter.hasNext(); )
		{
			LinkProxy link = (LinkProxy) iter.next();
			Persistable assoc = itrCache.getIteration((ObjectIdentifier)
				link.getRole(role));

			if (!(assoc instanceof Iterated)) continue;  // no iteration matched

			ObjectIdentifier objId = (ObjectIdentifier) 
				link.getRole(role.getOtherSideRole());
			Association a = new Association(objId, getObjectId(assoc), linkClass);
			cache.add(objId, a);
		}
	}


	/**
	 * PDMLink parts take their reference documents through a standard config spec built with the
	 * RELEASED state.
	 */
	private void findWTDocumentsInPDMLink(List inputs) throws WTException
	{
		List pdmLinks = new ArrayList();
		for (int i = 0, n = inputs.size(); i < n; i++)
		{
			WTContained obj = (WTContained) inputs.get(i);
			if (EPMContainerHelper.inPDMLinkContainer(obj)) pdmLinks.add(obj);
		}
		WTDocumentStandardConfigSpec cSpec = WTDocumentStandardConfigSpec
			.newWTDocumentStandardConfigSpec(State.RELEASED, true);

		findRelatedObjects(pdmLinks, WTPartReferenceLink.class, cSpec);
	}


	private void findWTDocumentsInProject(List inputs) throws WTException
	{
		// Inputs are grouped by project container because the sandbox config spec is built from a
		// single container reference.
		Map projMap = new HashMap();  Iterator keys;
		for (int i = 0, n = inputs.size(); i < n; i++)
		{
			WTContained obj = (WTContained) inputs.get(i);
			if (EPMContainerHelper.inProject(obj))
			{
				WTContainerRef ref = WTContainerHelper.getContainerRef(obj);
				List projObjs = (List) projMap.get(ref);
				if (projObjs == null)
				{
					projObjs = new ArrayList();
					projMap.put(ref, projObjs);
				}
				projObjs.add(obj);
			}
		}

		try
		{
			for (keys = projMap.keySet().iterator(); keys.hasNext(); )
			{
				WTContainerRef ref = (WTContainerRef) keys.next();
				List projObjs = (List) projMap.get(ref);
				
				// create the config spec from project and find WTDocuments
				SandboxConfigSpec cSpec = SandboxConfigSpec.newSandboxConfigSpec(ref);
				// Personal checkouts are included, so a user's own checked-out document iterations
				// can also match.
				cSpec.setIncludePersonalCheckouts(true);
				findRelatedObjects(projObjs, WTPartReferenceLink.class, cSpec);
			}
		}
		catch (WTPropertyVetoException e) { throw new WTException(e); }
	}


	/**
	 * Classic-container parts use a standard config spec, built without a lifecycle state.
	 */
	private void findWTDocumentsInClassic(List inputs) throws WTException
	{
		List classicLinks = new ArrayList();
		for (int i = 0, n = inputs.size(); i < n; i++)
		{
			WTContained obj = (WTContained) inputs.get(i);
			if (WTContainerHelper.isClassicRef(WTContainerHelper.getContainerRef(obj)))
				classicLinks.add(obj);	
		}
		WTDocumentStandardConfigSpec cSpec = WTDocumentStandardConfigSpec
			.newWTDocumentStandardConfigSpec(true);

		findRelatedObjects(classicLinks, WTPartReferenceLink.class, cSpec);
	}


	// Returns an appropriately filtered list, the latests or the older iterations.
	private List filterOnLatest(List objects, boolean getLatests) throws WTException
	{
		// Splits the inputs into two groups. With getLatests true it returns the latest
		// iterations, with false all the others. A latest iteration that the sandbox hides counts
		// as not latest. For example, a hidden latest part goes into the false group and is
		// resolved through build history instead of build rules.
		List filtered = new ArrayList();
		// latest is latest and not hidden from SandboxHelper
		WTSet hidden = SandboxHelper.getHiddenObjects(new WTArrayList(objects));

		Iterator itr = EPMHelper.getIterator(objects);
		while (itr.hasNext())
		{
			Workable obj = (Workable) itr.next();
			boolean isLatest = VersionControlHelper.isLatestIteration(obj);
			if (isLatest && hidden.contains(obj)) isLatest = false;  // not latest
			if (isLatest == getLatests) filtered.add(obj);  // return latests or non-latests
		}
		return filtered;
	}


	private List getAssociatedObjects(List assoList) throws WTException
	{
		// Collecting ids in a set removes duplicates when several inputs point at the same object.
		if (assoList.size() == 0) return new ArrayList();
		Set linkIds = new HashSet();
		for (int i = 0; i < assoList.size(); i++)
		{                          
			Association assoc = (Association) assoList.get(i);
			linkIds.add(assoc.getAssociatedObjectId());
		}
		List foundObjs = objectCache.find(linkIds);
		// Only the latest iteration of each loaded object is returned, even if a link pointed at
		// an older one.
		Collection latests = EPMQueryHelper.selectLatestIteration(foundObjs);
		return new ArrayList(latests);  // be sure to return a new array
	}


	private ObjectIdentifier getObjectId(Persistable obj)
	{
		return PersistenceHelper.getObjectIdentifier(obj);
	}


	/**
	 * Uses the container of the first project input, or else the first input, so one mixed call is
	 * filtered by a single container. The preferred-solution stage runs before LATEST. Callers
	 * rule out empty inputs.
	 */
	private void setDefaultFilter(Collection inputs) throws WTException
	{
		List projObjects = filterProject(inputs);	
		Iterator objs = EPMHelper.getIterator(inputs);
		WTContainerRef ref = WTContainerHelper.getContainerRef(projObjects.size() > 0 ?
			(WTContained) projObjects.get(0) : (WTContained) objs.next());
		EPMFilter[] filters = new EPMFilter[] {
			new EPMFilters.PreferredSolution(ref, true),
			EPMFilters.LATEST
		};
		filter = new EPMFilters.MultiStageFilter(filters);
	}


	private List filterProject(Collection objs) throws WTException
	{
		List filtered = new ArrayList();
		for (Iterator itr = EPMHelper.getIterator(objs); itr.hasNext(); ) {
			WTContained obj = (WTContained) itr.next();
			if (EPMContainerHelper.inProject(obj)) filtered.add(obj);
		}
		return filtered;
	}


	/**
	 * One link found from an input: its object, the linked object, and a kind and build flag
	 * derived from the link class.
	 */
	static protected class Association
	{
		/**
		 * Keys for the two maps of AssociationCache.
		 */
		public static final int EPM_TYPE = 0;
		public static final int WT_TYPE = 1;

		private ObjectIdentifier objectId, associatedObjectId;
		private int type;
		private boolean build;

		public Association(ObjectIdentifier objectId, 
			ObjectIdentifier associatedObjectId, Class linkClass)
		{
			this.objectId = objectId;
			this.associatedObjectId = associatedObjectId;
			type = getType(linkClass);
			build = isBuildAssociation(linkClass);
		}

		public ObjectIdentifier getObjectId() { return objectId; }
		public ObjectIdentifier getAssociatedObjectId() { return associatedObjectId; }
		public boolean isBuild() { return build; }
		public int getType() { return type; }

		/**
		 * Returns a new list holding the associations of the given kind, in their original order.
		 */
		public static List filterOnType(Collection associations, int type)
		{
			List filtered = new ArrayList();
			for (Iterator iter = associations.iterator(); iter.hasNext(); )
			{
				Association assoc = (Association) iter.next();
				if (assoc.getType() == type) filtered.add(assoc);
			}
			return filtered;
		}

		public static List getBuild(Collection associations)
		{
			List build = new ArrayList();
			for (Iterator iter = associations.iterator(); iter.hasNext(); )
			{
				Association assoc = (Association) iter.next();
				if (assoc.isBuild()) build.add(assoc);
			}
			return build;
		}

		private static boolean isBuildAssociation(Class linkClass)
		{
			return (BuildRule.class.isAssignableFrom(linkClass) ||
					BuildHistory.class.isAssignableFrom(linkClass));
		}

		/**
		 * Build rules, build history and EPM describe links are EPM kind, and every other class is
		 * WT kind. For example, WTPartDescribeLink and WTPartReferenceLink give WT_TYPE with build
		 * false, and EPMBuildHistory gives EPM_TYPE with build true.
		 */
		private static int getType(Class linkClass)
		{
			int type = WT_TYPE;
			if (BuildRule.class.isAssignableFrom(linkClass) ||
				BuildHistory.class.isAssignableFrom(linkClass) ||
				EPMDescribeLink.class.isAssignableFrom(linkClass)) 
			{
				type = EPM_TYPE;
			}
			return type;
		}
	}


	static protected class AssociationCache
	{
		private Map epmCache;  // cache EPM associations, e.g., EPM described By
		private Map wtCache;

		public AssociationCache()
		{
			epmCache = new HashMap();
			wtCache = new HashMap();
		}

		public boolean contains(ObjectIdentifier objectId, int type)
		{
			return getCache(type).containsKey(objectId);
		}

		public List get(ObjectIdentifier objectId,  int type)
		{
			return (List) getCache(type).get(objectId);
		}

		/**
		 * A null list is ignored and any other list replaces the entry outright; the find methods
		 * use this to store the shared empty list as a marker.
		 */
		public void add(ObjectIdentifier objectId, int type, List assoList)
		{
			if (assoList != null) getCache(type).put(objectId, assoList);
		}

		public void add(ObjectIdentifier objectId, Association assoc)
		{
			Map theCache = getCache(assoc.getType());
			List assoList = (List) theCache.get(objectId);
			// The shared empty list cannot be changed, so a marked entry is replaced with a new
			// list before the first association is added.
			if ((assoList == null) || (assoList == Collections.EMPTY_LIST))
			{
				assoList = new ArrayList();
				theCache.put(objectId, assoList);
			}
			assoList.add(assoc);
		}

		/**
		 * Only the two kind constants map to a cache; any other value gives null.
		 */
		private Map getCache(int type)
		{
			Map cache = null;
			if (Association.EPM_TYPE == type) cache = epmCache;
			else if (Association.WT_TYPE == type) cache = wtCache;
			return cache;
		}
	}
}
