/*
 * Gathers the package's shared helpers for reference collections, class filters, access-control
 * toggling, folders and domains, and ad hoc sharing ACLs. Most of the collection helpers split or
 * size their results by key mask, with version references kept apart from other references.
 * Methods that take a noEnforce flag, and the sharing path, turn off session access enforcement
 * around their calls and restore the earlier setting in a finally block. Sharing runs
 * shareVersionsNoAcl, then adjustAdHocAcl, which queries the ACL entries owned by the sharing key
 * through getObjEntryMap and trims them with getAclMap and adjustAcl.
 */
package wt.sandbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.access.WTAclEntry;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.ShareKind;
import wt.org.OrganizationOwned;
import wt.org.WTPrincipalReference;
import wt.pds.StandardACProcessor;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;

/**
 * This class is intended to group Java code and constants into a single file
 * that is accessible to multiple classes in the same package.
 */
class Utilities {

	/**
	 * Resource properties file name.
	 */
	static final String RESOURCE = "wt.sandbox.sandboxResource";

	/**
	 * Attribute of WTAclEntry that getObjEntryMap compares against the key string when it selects
	 * entries owned by an ad hoc key.
	 */
	private static final String WTACLENTRY_OWNER = "owner";
	/**
	 * Starting capacity for each per-class collection built in getClassToReferencesMap.
	 */
	static final int DEFAULT_COLL_SIZE = 16;

	/**
	 * Shared refresh specs set up once in the static block below. They differ only in lock,
	 * disable-access and delete-action settings, so callers pick a spec rather than build one per
	 * call.
	 */
	static final RefreshSpec REFRESH_LOCK_AND_ASSERT_NOT_DELETED_SPEC = new RefreshSpec();
	static final RefreshSpec RERESH_AND_ASSERT_NOT_DELETED_SPEC = new RefreshSpec();
	static final RefreshSpec REFRESH_LOCK_AND_REMOVE_DELETED_SPEC = new RefreshSpec();
	static final RefreshSpec REFRESH_LOCK_REMOVE_DELETED_NO_ACL_SPEC = new RefreshSpec();
	static final RefreshSpec REFRESH_LOCK_ASSERT_NOT_DELETED_NO_ACL_SPEC = new RefreshSpec();
	static final RefreshSpec REFRESH_AND_REMOVE_DELETED_SPEC = new RefreshSpec();

	static {
		// Any veto from a setter is rethrown unchecked, so a failure here makes class
		// initialization fail rather than leave a spec half set.
		try {
			REFRESH_LOCK_AND_ASSERT_NOT_DELETED_SPEC.setLock(true);
			REFRESH_LOCK_AND_ASSERT_NOT_DELETED_SPEC
					.setDeleteAction(4);
			RERESH_AND_ASSERT_NOT_DELETED_SPEC
					.setDeleteAction(4);
			REFRESH_LOCK_AND_REMOVE_DELETED_SPEC.setLock(true);
			REFRESH_LOCK_AND_REMOVE_DELETED_SPEC
					.setDeleteAction(1);
			REFRESH_LOCK_REMOVE_DELETED_NO_ACL_SPEC.setLock(true);
			REFRESH_LOCK_REMOVE_DELETED_NO_ACL_SPEC.setDisableAccess(true);
			REFRESH_LOCK_REMOVE_DELETED_NO_ACL_SPEC
					.setDeleteAction(1);
			REFRESH_LOCK_ASSERT_NOT_DELETED_NO_ACL_SPEC.setLock(true);
			REFRESH_LOCK_ASSERT_NOT_DELETED_NO_ACL_SPEC
					.setDisableAccess(true);
			REFRESH_LOCK_ASSERT_NOT_DELETED_NO_ACL_SPEC
					.setDeleteAction(4);
			REFRESH_AND_REMOVE_DELETED_SPEC
					.setDeleteAction(1);
		} catch (WTPropertyVetoException e) {
			throw new WTRuntimeException(e); // Should not occur.
		}
	}

	/**
	 * Assumes the reference's key is an ObjectIdentifier; any other key type throws
	 * ClassCastException from the cast.
	 */
	static long getId(ObjectReference ref) {
		return ((ObjectIdentifier) ref.getKey()).getId();
	}

	static ObjectIdentifier getObjectId(ObjectReference ref) {
		return (ObjectIdentifier) ref.getKey();
	}

	/**
	 * Processes version references and other references as separate collections from
	 * getConstrainedRefColls. With refresh set, each is refreshed through the assert-not-deleted
	 * specs, locked when includeLock is true; otherwise each is only inflated. A null collection
	 * does nothing.
	 */
	static void inflateOrRefreshRefColl(Collection collection, boolean refresh,
			boolean includeLock) throws WTException {
		if (collection == null) {
			return;
		}
		WTCollection[] refCollections = getConstrainedRefColls(collection);
		int refCollectionCount = refCollections.length;
		for (int collIndex = 0; collIndex < refCollectionCount; collIndex++) {
			WTCollection refColl = refCollections[collIndex];
			if (refresh) {
				CollectionsHelper.manager
						.refresh(
								refColl,
								includeLock ? REFRESH_LOCK_AND_ASSERT_NOT_DELETED_SPEC
										: RERESH_AND_ASSERT_NOT_DELETED_SPEC);
			} else {
				refColl.inflate();
			}
		}
	}

	/**
	 * Always returns two collections, non-version references first and version references second.
	 * A WTCollection with mask 1 is returned as the first entry with an empty mask-2 list second,
	 * and one with mask 2 is returned second after an empty mask-1 list. Any other input is split
	 * element by element on instanceof VersionReference, and every element must be a WTReference
	 * or the cast throws.
	 */
	static WTCollection[] getConstrainedRefColls(Collection inColl) {
		if (inColl instanceof WTCollection) {
			WTCollection inRefColl = (WTCollection) inColl;
			int keyMask = inRefColl.getKeyMask();
			if (keyMask == 1) {
				return new WTCollection[] { inRefColl,
						new WTArrayList(0, 2) };
			} else if (keyMask == 2) {
				return new WTCollection[] {
						new WTArrayList(0, 1),
						inRefColl };
			}
		}
		// Need to constrain mixed set of references - version & non-versioned.
		WTCollection nonVersionRefColl = new WTArrayList(inColl.size());
		WTCollection versionRefColl = new WTArrayList(inColl.size(),
				2);
		Iterator refIter = inColl.iterator();
		while (refIter.hasNext()) {
			WTReference ref = (WTReference) refIter.next();
			if (ref instanceof VersionReference) {
				versionRefColl.add(ref);
			} else {
				nonVersionRefColl.add(ref);
			}
		}
		return new WTCollection[] { nonVersionRefColl, versionRefColl };
	}

	/**
	 * If any of the objects are Iterated, inflate their master reference.
	 */
	static void inflateMasterRefs(Collection inColl) throws WTException {
		// Walks the references, and for each whose referenced class is Iterated it loads the
		// object to get its master reference. All masters are then inflated in one call.
		// References with an unknown (null) class are skipped.
		WTCollection masters = new WTArrayList(inColl.size());
		Iterator refIter = inColl.iterator();
		while (refIter.hasNext()) {
			WTReference ref = (WTReference) refIter.next();
			Class cls = ref.getReferencedClass();
			if (cls != null && Iterated.class.isAssignableFrom(cls)) {
				ref = ((Iterated) ref.getObject()).getMasterReference();
				masters.add(ref);
			}
		}
		masters.inflate();
	}

	/**
	 * A WTCollection input gets a WTHashSet with the same key mask, so the set accepts the same
	 * reference kind; any other collection gets a plain HashSet.
	 */
	static Set createAppropriateSet(Collection refCollection, int defaultSize) {
		if (!(refCollection instanceof WTCollection)) {
			return new HashSet(defaultSize);
		}
		WTCollection refColl = (WTCollection) refCollection;
		return new WTHashSet(defaultSize, refColl.getKeyMask());
	}

	/**
	 * Returns a map suited to keyMask and valueMask.
	 * 
	 * @param size
	 *            Starting size of map
	 * @param keyMask
	 *            WTCollection mask indicating which WTCollection for keys
	 * @param valueMask
	 *            WTCollection mask indicating which WTCollection for values
	 */
	static Map createAppropriateMap(int size, int keyMask, int valueMask) {
		// Mask 0 for keys gives a plain HashMap; mask 0 for values alone gives a map constrained
		// on keys only.
		if (keyMask == 0) { // No key constraint;
			// intermix of keyMasks
			return new HashMap(size);
		} else if (valueMask == 0) {
			return new WTKeyedHashMap(size, keyMask);
		}
		return new WTValuedHashMap(size, keyMask, valueMask);
	}

	/**
	 * Infers a key mask for a plain collection. Null or no version references gives 1, and all
	 * version references gives 2. Version references mixed only with references to non-Iterated
	 * classes give 3, and any non-WTReference element, or a mix of version references with
	 * Iterated ones, gives 0. For example, two version references plus one reference to a
	 * non-Iterated class count 2 and 0, so the result is 3. An empty plain collection gives 1.
	 */
	static int getClosestKeyMask(Collection inColl) {
		if (inColl instanceof WTCollection) {
			return ((WTCollection) inColl).getKeyMask();
		}
		if (inColl == null) {
			return 1;
		}
		int verKeyCount = 0;
		int iterKeyCount = 0;
		Iterator iter = inColl.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (!(obj instanceof WTReference)) {
				return 0;
			}
			if (obj instanceof VersionReference) {
				++verKeyCount;
			} else {
				Class cls = ((WTReference) obj).getReferencedClass();
				if (cls != null && Iterated.class.isAssignableFrom(cls)) {
					++iterKeyCount;
				}
			}
			// Once both counts are non-zero the answer is fixed at 0, so scanning stops early.
			if (verKeyCount != 0 && iterKeyCount != 0) {
				break;
			}
		}
		if (verKeyCount == 0) {
			return 1;
		}
		if (verKeyCount == inColl.size()) {
			return 2;
		}
		if (iterKeyCount == 0) {
			return 3;
		}
		return 0;
	}

	static ObjectReference createReference(Class cls, long id)
			throws WTException {
		return ObjectReference.newObjectReference(new ObjectIdentifier(cls, id));
	}

	/**
	 * Looks up a cached reference by id, boxed as Long, before building a new one from the class
	 * name. A newly built reference is not stored in refMap.
	 */
	static WTReference getOrCreateReference(String clsName, long id, Map refMap)
			throws WTException {
		WTReference ref = (WTReference) refMap.get(new Long(id));
		if (ref != null) {
			return ref;
		}
		return createReference(clsName, id);
	}

	static WTReference getOrCreateReference(Class cls, long id, Map refMap)
			throws WTException {
		WTReference ref = (WTReference) refMap.get(new Long(id));
		if (ref != null) {
			return ref;
		}
		return createReference(cls, id);
	}

	/**
	 * The class name must be loadable by Class.forName; ClassNotFoundException is wrapped in
	 * WTException.
	 */
	static ObjectReference createReference(String clsName, long id)
			throws WTException {
		Class cls = null;
		try {
			cls = Class.forName(clsName);
		} catch (ClassNotFoundException cnf) {
			throw new WTException(cnf);
		}
		return createReference(cls, id);
	}

	/**
	 * Builds a version reference from a version foreign key on the class and id, instead of the
	 * plain object identifier used by createReference.
	 */
	static VersionReference createVersionReference(String clsName, long id)
			throws WTException {
		Class cls = null;
		try {
			cls = Class.forName(clsName);
		} catch (ClassNotFoundException cnf) {
			throw new WTException(cnf);
		}
		VersionForeignKey verFK = VersionForeignKey.newVersionForeignKey(cls,
				id);
		return VersionReference.newVersionReference(verFK);
	}

	/**
	 * Only ObjectReference elements contribute ids, so the array can be shorter than the input;
	 * for example, three elements of which one is a VersionReference give two ids. Null input
	 * gives an empty array.
	 */
	static long[] getObjectReferenceIds(Collection inObjRefs) {
		if (inObjRefs == null) {
			return new long[0];
		}
		int inObjRefsCount = inObjRefs.size();
		// Need to look for how many object references. Returned collection
		// may have other objects than ObjectReference in it.
		ArrayList arrList = new ArrayList(inObjRefsCount);
		Iterator refIter = inObjRefs.iterator();
		while (refIter.hasNext()) {
			Object obj = refIter.next();
			if (obj instanceof ObjectReference) {
				long id = getId((ObjectReference) obj);
				arrList.add(new Long(id));
			}
		}
		int count = arrList.size();
		long[] ids = new long[count];
		for (int indx = 0; indx < count; indx++) {
			ids[indx] = ((Long) arrList.get(indx)).longValue();
		}
		return ids;
	}

	/**
	 * Test if superClsList/subClsList arguments match inCls. Returns true if
	 * inCls extends or implements all superclasses/superinterfaces in
	 * superClsList and inCls doesn't extend/implement all of the subClsList
	 * arguments. If superClsList/subClsList is null or empty, it automatically
	 * matches.
	 */
	static boolean classMatches(Class inCls, Class[] superClsList,
			Class[] subClsList) {
		// Fails when inCls does not extend or implement every class in superClsList. A null inCls
		// also fails here whenever that list is non-empty.
		if (superClsList != null && superClsList.length > 0
				&& !classIsAssignableFrom(inCls, superClsList)) {
			return false;
		}
		// Fails only when inCls is assignable to every class in subClsList; matching just some of
		// them still passes.
		if (subClsList != null && subClsList.length > 0
				&& classIsAssignableFrom(inCls, subClsList)) {
			return false;
		}
		return true;
	}

	/**
	 * Groups references by their exact referenced class, not by superclass, keeping only those
	 * that pass classMatches. Each group is a WTArrayList with the input's key mask when the input
	 * is a WTCollection, else an ArrayList. With no filters, references of unknown class are
	 * grouped under a null key.
	 */
	static Map<Class, Collection> getClassToReferencesMap(Collection objRefs,
			Class[] classes, Class[] excludeClasses) {
		Map map = new HashMap();
		// Need to allocate one Collection for each class in the object
		// references list.
		Iterator iter = objRefs.iterator();
		while (iter.hasNext()) {
			WTReference objRef = (WTReference) iter.next();
			Class objRefCls = objRef.getReferencedClass();
			if (classMatches(objRefCls, classes, excludeClasses)) {
				Collection objRefColl = (Collection) map.get(objRefCls);
				if (objRefColl == null) {
					if (objRefs instanceof WTCollection) {
						objRefColl = new WTArrayList(DEFAULT_COLL_SIZE,
								((WTCollection) objRefs).getKeyMask());
					} else {
						objRefColl = new ArrayList();
					}
					map.put(objRefCls, objRefColl);
				}
				objRefColl.add(objRef);
			}
		}
		return map;
	}

	/**
	 * Runs the query, applying the standard access control processor only
	 * when access is enforced.
	 */
	static QueryResult queryNoExcludeMarkedForDelete(StatementSpec queryStatement)
			throws WTException {
		// Access enforcement is only read here, not changed; it picks whether the standard
		// access-control processor joins the query.
		QueryResult qr = null;
		boolean wasEnforced = SessionServerHelper.manager.isAccessEnforced();
		if (wasEnforced) {
			// Using the standard AC processor include all conditions related
			// to the current user and his or her groups.
			qr = PersistenceServerHelper.manager.query(queryStatement,
					StandardACProcessor.STANDARD_AC_PROCESSOR);
		} else {
			// Do not include AC predicate contributors because access
			// is NOT enforced.
			qr = PersistenceServerHelper.manager.query(queryStatement);
		}
		return qr;
	}

	/**
	 * When noEnforce is true, enforcement is off only for the lookup. setAccessEnforced returns
	 * the prior state, which the finally block restores even if the lookup throws.
	 */
	static WTContainer getContainer(WTContainerRef containerRef,
			boolean noEnforce) {
		WTContainer cont = null;
		if (!noEnforce) {
			cont = containerRef.getReferencedContainer();
		} else {
			boolean wasEnforced = SessionServerHelper.manager
					.setAccessEnforced(false);
			try {
				cont = containerRef.getReferencedContainer();
			} finally {
				SessionServerHelper.manager.setAccessEnforced(wasEnforced);
			}
		}
		return cont;
	}

	/**
	 * Returns null for a null container reference. Otherwise it reads both the container and its
	 * default cabinet with enforcement off.
	 */
	static Folder getDefaultFolder(WTContainerRef containerRef) {
		if (containerRef == null) {
			return null;
		}
		WTContainer cont = getContainer(containerRef, true); // no enforce
		return getDefaultCabinet(cont, true);
	}

	private static Folder getDefaultCabinet(WTContainer cont, boolean noEnforce) {
		if (!noEnforce) {
			return cont.getDefaultCabinet();
		}
		boolean wasEnforced = SessionServerHelper.manager
				.setAccessEnforced(false);
		try {
			return cont.getDefaultCabinet();
		} finally {
			SessionServerHelper.manager.setAccessEnforced(wasEnforced);
		}
	}

	/**
	 * Uses the given folder, or the container's default cabinet when none is given. A folder that
	 * is DomainAdministered supplies its own domain. Otherwise the container's default domain is
	 * used, and the result is null when containerRef is null too.
	 */
	static AdminDomainRef getDomain(WTContainerRef containerRef, Folder folder) {
		Folder foRef = folder != null ? folder : getDefaultFolder(containerRef);
		AdminDomainRef domainRef = null;
		if (foRef instanceof DomainAdministered) {
			domainRef = ((DomainAdministered) foRef).getDomainRef();
		} else if (containerRef != null) {
			WTContainer cont = getContainer(containerRef, true);
			domainRef = cont.getDefaultDomainReference();
		}
		return domainRef;
	}

	/**
	 * Returns true if the container of pers is the same as the container
	 * reference.
	 * 
	 * @param pers
	 *            Object being tested for WTContained.
	 * @param oContRef
	 *            Container reference to use.
	 * @return True if pers is not WTContained or if oContRef is same as
	 *         WTContained.getContainerReference().
	 */
	static boolean hasContainerOf(Persistable pers, WTContainerRef oContRef) {
		if (!(pers instanceof WTContained)) {
			return true;
		}
		return wtRefsAreEqual(oContRef, ((WTContained) pers)
				.getContainerReference());
	}

	/**
	 * Objects that are not OrganizationOwned always pass; otherwise their organization reference
	 * must equal persRef under wtRefsAreEqual.
	 */
	static boolean hasOrgOf(Persistable pers, WTPrincipalReference persRef) {
		if (!(pers instanceof OrganizationOwned)) {
			return true;
		}
		return wtRefsAreEqual(persRef, ((OrganizationOwned) pers)
				.getOrganizationReference());
	}

	/**
	 * Two nulls are equal, and a null ref1 against a non-null ref2 is not; otherwise ref1.equals
	 * decides.
	 */
	static boolean wtRefsAreEqual(WTReference ref1, WTReference ref2) {
		if (ref1 == null && ref2 == null) {
			return true;
		}
		if (ref1 == null) {
			return false;
		}
		return ref1.equals(ref2);
	}

	/**
	 * Requires obj to be an instance of every listed class; a null or empty list accepts any
	 * non-null object.
	 */
	static boolean isInstanceOf(Object obj, Class[] clsList) {
		if (obj == null) {
			return false;
		}
		if (clsList == null) {
			return true;
		}
		for (int indx = 0; indx < clsList.length; indx++) {
			if (!clsList[indx].isInstance(obj)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Requires inClass to be assignable to every listed class; a null inClass never matches, and a
	 * null or empty list matches any other class.
	 */
	static boolean classIsAssignableFrom(Class inClass, Class[] ifClasses) {
		if (inClass == null) {
			return false;
		}
		if (ifClasses == null) {
			return true;
		}
		for (int indx = 0; indx < ifClasses.length; indx++) {
			if (!ifClasses[indx].isAssignableFrom(inClass)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a Map where foldered objects map to their folder.
	 */
	static Map getFolderedToFolderMap(Collection refColl, boolean noEnforce,
			boolean inflate) throws WTException {
		// If the incoming collection is only nonversioned references
		// or only version references, then a single map suffices.
		if (refColl instanceof WTCollection) {
			// A WTCollection is passed to the folder service as is, yielding one valued map whose
			// folder values can be inflated in a single call.
			WTValuedMap map = getFolderedToFolderMap((WTCollection) refColl,
					noEnforce);
			if (inflate) {
				map.wtValues().inflate();
			}
			return map;
		}
		// Other collections are split into the two constrained collections, and each half's folder
		// map is merged into one HashMap; the loop bound matches the two entries
		// getConstrainedRefColls always returns.
		WTCollection[] refColls = getConstrainedRefColls(refColl);
		Map map = new HashMap(refColl.size());
		for (int indx = 0; indx < 2; indx++) {
			WTCollection constrainedRefColl = refColls[indx];
			WTValuedMap tempMap = getFolderedToFolderMap(constrainedRefColl,
					noEnforce);
			if (inflate) {
				tempMap.wtValues().inflate();
			}
			map.putAll(tempMap);
		}
		return map;
	}

	/**
	 * Asks the folder service for the object-to-folder map, with enforcement off for the call when
	 * noEnforce is true and restored in finally.
	 */
	private static WTValuedMap getFolderedToFolderMap(WTCollection constColl,
			boolean noEnforce) throws WTException {
		WTValuedMap coll = null;
		if (!noEnforce) {
			coll = FolderHelper.service.getCabinetBasedToFolderMap(constColl);
		} else {
			boolean wasEnforced = SessionServerHelper.manager
					.setAccessEnforced(false);
			try {
				coll = FolderHelper.service
						.getCabinetBasedToFolderMap(constColl);
			} finally {
				SessionServerHelper.manager.setAccessEnforced(wasEnforced);
			}
		}
		return coll;
	}

	/**
	 * Returns a map of references to the lists of their ACL entries owned by
	 * the given AdHocAccessKey.
	 * 
	 * @param distributionId>0
	 *            means this is a distribution list
	 */
	static Map<ObjectReference, ArrayList<WTAclEntry>> getObjEntryMap(
			WTCollection inRefs, AdHocAccessKey key, long distributionId)
			throws WTException {
		// Returns an empty map without querying when there are no references.
		if (inRefs.isEmpty()) {
			return new HashMap<ObjectReference, ArrayList<WTAclEntry>>();
		}

		long[] ids = null;
		if (inRefs instanceof WTCollection) {
			ids = inRefs.toIdArray();
		} else {
			ids = getIdArray(inRefs);
		}

		// Selects ACL entries whose ACL reference id is one of the input ids and whose owner
		// equals the key string. Because the class was appended as selectable, each result row is
		// an Object[] with the entry at index 0.
		QuerySpec qSpec = new QuerySpec();
		int accessControlClassPos = qSpec.appendClassList(WTAclEntry.class,
				true);
		qSpec.appendWhere(new SearchCondition(WTAclEntry.class,
				"aclReference.key.id", ids),
				new int[] { accessControlClassPos });

		String keyToString = key.toString();
		// The owner string is the key's text, plus a dot and the id when distributionId is
		// positive; an id of 42 appends ".42", while 0 or below adds nothing.
		if (distributionId > 0) {
			keyToString += "." + Long.toString(distributionId);
		}
		qSpec.appendAnd();
		qSpec.appendWhere(new SearchCondition(WTAclEntry.class,
				WTACLENTRY_OWNER, "=", keyToString),
				new int[] { accessControlClassPos });
		QueryResult queryResult = PersistenceServerHelper.manager.query(qSpec);

		// Groups the entries by their ACL reference, so each object maps to all of its matching
		// entries; objects with no entry have no key.
		HashMap<ObjectReference, ArrayList<WTAclEntry>> objEntryMap = new HashMap<ObjectReference, ArrayList<WTAclEntry>>();
		while (queryResult.hasMoreElements()) {
			Object[] oa = (Object[]) queryResult.nextElement();
			WTAclEntry acl = (WTAclEntry) oa[0];
			ObjectReference aclRef = acl.getAclReference();

			ArrayList<WTAclEntry> list = objEntryMap.get(aclRef);
			if (list == null) {
				list = new ArrayList<WTAclEntry>();
				objEntryMap.put(aclRef, list);
			}

			list.add(acl);
		}

		return objEntryMap;
	}

	/**
	 * Sorts references into a mask-2 list for version references and a mask-1 list for the rest.
	 * When only one kind is present, that list's ids come back directly.
	 */
	private static long[] getIdArray(Collection inColl) throws WTException {
		WTArrayList verColl = new WTArrayList(inColl.size(),
				2);
		WTArrayList nonVerColl = new WTArrayList(inColl.size(),
				1);

		Iterator refIter = inColl.iterator();
		while (refIter.hasNext()) {
			Object wtRef = refIter.next();
			if (wtRef instanceof VersionReference) {
				verColl.add(wtRef);
			} else {
				nonVerColl.add(wtRef);
			}
		}
		// All one type or the other. Get id from appropriate reference.
		if (nonVerColl.isEmpty()) {
			return verColl.toIdArray();
		} else if (verColl.isEmpty()) {
			return nonVerColl.toIdArray();
		}

		// Mixed: versioned ids first, followed by nonversioned ids.
		long[] ids = new long[inColl.size()];

		int verOffset = verColl.size();
		verColl.inflate();
		long[] idVerArr = verColl.toIdArray();
		for (int indx = 0; indx < verOffset; indx++) {
			ids[indx] = idVerArr[indx];
		}

		nonVerColl.inflate();

		long[] idNonVerArr = nonVerColl.toIdArray();
		int nonVerSize = nonVerColl.size();
		for (int indx = 0; indx < nonVerSize; indx++) {
			ids[indx + verOffset] = idNonVerArr[indx];
		}

		return ids;
	}

	/**
	 * Shares the versions into the container without enforcing access
	 * control, then adjusts their ad hoc ACLs.
	 */
	static void shareVersionsNoAcl(WTCollection inPers,
			WTContainerRef oContRef, Folder defFolder, Map theValues,
			Map entryMap) throws WTException {
		// Enforcement stays off for both the share creation and the ACL adjustment. The finally
		// block restores the earlier setting even if either throws.
		boolean accessEnforced = SessionServerHelper.manager
				.setAccessEnforced(false);
		try {
			DataSharingHelper.service.createShares(inPers, oContRef,
					defFolder, ShareKind.VERSION, null, false, false);
			// Adjust access control on all these values based on their
			// shared set.
			adjustAdHocAcl(inPers, theValues, entryMap, ((ObjectIdentifier) oContRef
					.getKey()).getId());
		} finally {
			SessionServerHelper.manager.setAccessEnforced(accessEnforced);
		}
	}

	/**
	 * Removes the sharing permissions that the ACL of each object's mapped
	 * reference doesn't grant.
	 * 
	 * @param inRefs
	 *            List of references that need to be adjusted based on their
	 *            shared set.
	 * @param theValues
	 *            Map of reference to the reference whose ACL applies
	 * @param sharedWithObjectEntries
	 *            Map of reference to its list of ACL entries
	 */
	static void adjustAdHocAcl(WTCollection inRefs, Map theValues,
			Map sharedWithObjectEntries, long contextId) throws WTException {
		// Turns enforcement off without restoring it here; on the shareVersionsNoAcl path the
		// caller's finally block restores it.
		SessionServerHelper.manager.setAccessEnforced(false);

		WTCollection modColl = new WTArrayList();
		// Loads, per object, the ACL entries owned by the sharing key for this context; adjustAcl
		// trims these.
		Map objPermsMap = getObjEntryMap(inRefs, AdHocAccessKey.WNC_SHARING,
				contextId);

		// Objects whose mapped reference has no usable ACL entries are skipped and keep their
		// sharing permissions unchanged.
		Iterator persIter = inRefs.persistableIterator();
		while (persIter.hasNext()) {
			Persistable pers = (Persistable) persIter.next();
			ObjectReference ref = ObjectReference.newObjectReference(pers);
			// Get the permissions the ACL grants per principal.
			Map aclMap = getAclMap(ref, theValues, sharedWithObjectEntries);
			if (aclMap == null || aclMap.isEmpty()) {
				continue;
			}
			pers = adjustAcl(pers, aclMap, (ArrayList) objPermsMap.get(ref),
					contextId);
			if (pers != null) {
				modColl.add(pers);
			}
		}
		// Changed objects are written in one batch update, then the input references are refreshed
		// with a default spec.
		if (modColl.size() > 0) {
			PersistenceServerHelper.manager.update(modColl, false);
			RefreshSpec refreshSpec = new RefreshSpec();
			CollectionsHelper.manager.refresh(inRefs, refreshSpec);
		}
	}

	/**
	 * Builds principal to permission set from the ACL entries of the reference that theValues maps
	 * ref to. Entries without a permission set are skipped, and a later entry for the same
	 * principal replaces an earlier one. Returns null when the mapped reference has no entries.
	 */
	private static Map getAclMap(ObjectReference ref, Map theValues,
			Map sharedWithObjectEntries) throws WTException {
		HashMap aclMap = new HashMap();
		ObjectReference objRef = (ObjectReference) theValues.get(ref);
		ArrayList<WTAclEntry> accessControlEntries = (ArrayList<WTAclEntry>) sharedWithObjectEntries
				.get(objRef);
		if (accessControlEntries == null || accessControlEntries.isEmpty()) {
			return null;
		}
		int aclSize = accessControlEntries.size();
		for (int indx = 0; indx < aclSize; indx++) {
			WTAclEntry acl = accessControlEntries.get(indx);
			AccessPermissionSet aclPerSet = acl.getPermissionSet();
			if (aclPerSet == null) {
				continue;
			}
			aclMap.put(acl.getPrincipalReference(),
					aclPerSet);
		}
		return aclMap;
	}

	/**
	 * For each sharing entry, keeps the permissions that the principal's mapped set grants, or all
	 * of them when that set holds ALL, and removes the rest. A principal absent from aclMap loses
	 * every permission in its entry. For example, an entry with READ and MODIFY against a mapped
	 * set of READ removes MODIFY. Returns the object only when something was removed, so unchanged
	 * objects are left out of the update.
	 */
	private static Persistable adjustAcl(Persistable pers, Map aclMap,
			ArrayList<WTAclEntry> accessControlEntries,
			long contextId) throws WTException {
		boolean modified = false;
		AdHocControlled adHoc = (AdHocControlled) pers;
		int aclSize = accessControlEntries.size();
		for (int aclIndx = 0; aclIndx < aclSize; aclIndx++) {
			AccessPermissionSet toRemoves = new AccessPermissionSet();
			WTAclEntry acl = (WTAclEntry) accessControlEntries
					.get(aclIndx);
			AccessPermissionSet perSet = acl.getPermissionSet();
			WTPrincipalReference accessRef = acl.getPrincipalReference();
			AccessPermissionSet adjustablePerSet = (AccessPermissionSet) aclMap
					.get(accessRef);
			// Keep permissions the ACL grants; collect the rest for removal.
			Iterator permIter = perSet.iterator();
			while (permIter.hasNext()) {
				AccessPermission perm = (AccessPermission) permIter.next();
				if (adjustablePerSet != null
						&& (adjustablePerSet.contains(AccessPermission.ALL)
						|| adjustablePerSet.contains(perm))) {
					continue; // perm is in the adjustable permission set.
				}
				toRemoves.add(perm);
			}
			if (!toRemoves.isEmpty()) {
				modified = true;
				AccessControlServerHelper.manager.removePermissions(adHoc,
						accessRef, toRemoves, AdHocAccessKey.WNC_SHARING,
						contextId);
			}
		}
		if (!modified) {
			return null;
		}
		return adHoc;

	}
}
