package wt.inf.sharing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.conflict.ConflictServerHelper;
import wt.doc.WTDocument;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.pom.EmptyTableManager;
import wt.pom.Transaction;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassViewExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.Interoperable;
import wt.sandbox.SandboxCheckoutLink;
import wt.sandbox.SandboxHelper;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigSpec;

public class StandardDataSharingService extends StandardManager
		implements DataSharingService, DataSharingServiceSvr, Serializable
{
	private final DataSharingDelegateFactory delegateFactory = new DataSharingDelegateFactory();
	private final static String SHARE_TABLE_NAME = SharedContainerMap.class.getName();
	private static final Logger logger = LogR.getLogger(StandardDataSharingService.CLASSNAME);

	////////////////////////
	// Helper Methods
	////////////////////////

	// Add container entries to the given container ref list to the given object.
	private void addContainerEntries(AdHocControlled target,
			AdHocControlled container, List<WTContainerRef> containerRefs)
			throws WTException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("=> addContainerEntries: " + getOid(target));
		}

		List<AdHocControlled> targets = null;

		// For an iterated object, every iteration gets the entries, not just the one passed in.
		if (target instanceof Iterated)
		{
			// Add ACL entry for each container on each iteration.
			targets = VersionControlHelper.service.iterationsOf(
					(Iterated) target).getObjectVectorIfc().getVector();
		}
		else
		{
			// Add ACL entry for each container on the object.
			targets = new ArrayList<AdHocControlled>(1);
			targets.add(target);
		}

		// Hold the modified objects for update
		WTCollection persistables = new WTHashSet();

		for (AdHocControlled iteration : targets)
		{
			for (WTContainerRef containerRef : containerRefs)
			{
				// Entries are keyed by WNC_SHARING plus the container id. removeContainerEntries
				// must be given the same container refs to take them off again.
				long containerId = getId(containerRef);

				// The returned object replaces the loop variable, so entries for later containers
				// stack on the copy that already holds the earlier ones.
				iteration = AccessControlHelper.manager.copyPermissions(
						container, iteration, AdHocAccessKey.WNC_SHARING,
						containerId);
			}

			// Add each iteration to the set to update.
			persistables.add(iteration);
		}

		// Update the iterations in the database all at once.
		PersistenceServerHelper.manager.update(persistables, false);

		if (logger.isDebugEnabled())
		{
			logger.debug("   addContainerEntries - OUT: num of updated objs = "
					+ persistables.size());
		}
		if (logger.isTraceEnabled())
		{
			for (Iterator it = persistables.persistableIterator(); it.hasNext();)
			{
				AdHocControlled newTarget = (AdHocControlled) it.next();
				logger.trace("   " + getOid(newTarget)
						+ ": after adding entries: "
						+ DataSharingHelper.showAdHocAcl(newTarget));
			}
		}
	}

	// Remove the container entries for the given container ref list from the
	// given object.
	private void removeContainerEntries(AdHocControlled target,
			List<WTContainerRef> containerRefs) throws WTException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("=> removeContainerEntries: " + getOid(target));
		}

		List<AdHocControlled> targets = null;

		if (target instanceof Iterated)
		{
			// Remove the entries from every iteration.
			targets = VersionControlHelper.service.iterationsOf(
					(Iterated) target).getObjectVectorIfc().getVector();
		}
		else
		{
			targets = new ArrayList<AdHocControlled>(1);
			targets.add(target);
		}

		WTCollection persistables = new WTHashSet();
		for (AdHocControlled iteration : targets)
		{
			for (WTContainerRef containerRef : containerRefs)
			{
				long containerId = getId(containerRef);

				iteration = AccessControlHelper.manager.removePermissions(
						iteration, AdHocAccessKey.WNC_SHARING, containerId);
			}

			persistables.add(iteration);
		}

		PersistenceServerHelper.manager.update(persistables, false);

		if (logger.isDebugEnabled())
		{
			logger.debug("   removeContainerEntries - OUT: num of updated objs = "
					+ persistables.size());
		}
		if (logger.isTraceEnabled())
		{
			for (Iterator it = persistables.persistableIterator(); it.hasNext();)
			{
				AdHocControlled newTarget = (AdHocControlled) it.next();
				logger.trace("   " + getOid(newTarget)
						+ ": after removing entries: "
						+ DataSharingHelper.showAdHocAcl(newTarget));
			}
		}
	}

	// Enable the given folder map in a transaction.
	private Persistable enableMap(SharedContainerMap map) throws WTException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("=> enableMap: " + map);
		}

		Transaction trx = new Transaction();

		try
		{
			trx.start();

			Persistable shared = map.getShared();
			map.setEnabled(true);

			if (shared instanceof AdHocControlled)
			{
			}

			map = (SharedContainerMap) PersistenceHelper.manager.save(map);
			trx.commit();
			// Clearing trx after commit means the finally block rolls back only when something
			// before the commit threw.
			trx = null;

			if (logger.isDebugEnabled())
			{
				logger.debug("   enableMap - OUT: " + map.isEnabled());
			}

			// The shared object is returned, not the saved map.
			return shared;
		}
		finally
		{
			if (trx != null)
			{
				trx.rollback();
			}
		}
	}

	// Return the ObjectIdentifier of a persistable, OID or object reference;
	// null for null, other types throw.
	private ObjectIdentifier getOid(Object obj)
	{
		if (obj == null)
			return null;
		if (obj instanceof Persistable)
		{
			return PersistenceHelper.getObjectIdentifier((Persistable) obj);
		}
		if (obj instanceof ObjectIdentifier)
		{
			return (ObjectIdentifier) obj;
		}
		if (obj instanceof ObjectReference)
		{
			// The reference key is cast directly, so a reference whose key is not an
			// ObjectIdentifier throws ClassCastException.
			return (ObjectIdentifier) ((ObjectReference) obj).getKey();
		}
		throw new WTRuntimeException("Class not handled: "
				+ obj.getClass().getName());
	}

	// Return the id of a persistable, OID or object reference; throws for
	// null.
	private long getId(Object obj)
	{
		// Checked here because getOid returns null for null, and getId would otherwise fail with a
		// NullPointerException.
		if (obj == null)
			throw new WTRuntimeException("Null object");
		return getOid(obj).getId();
	}

	// Return a string form of the obj's oid with just the class name and
	// no package prefix.
	public String getOidString(Object obj)
	{
		if (obj == null)
		{
			return "null";
		}

		String sp = null;

		if (obj instanceof ObjectReference || obj instanceof ObjectIdentifier)
		{
			sp = obj.toString();
		}
		else if (obj instanceof Persistable)
		{
			sp = getOid(obj).toString();
		}
		else if (obj instanceof Object[])
		{
			// Only the first element of an array is shown. An empty array throws
			// ArrayIndexOutOfBoundsException.
			sp = getOidString(((Object[]) obj)[0]);
		}
		else
		{
			sp = obj.getClass().getName();
		}

		// Keeps only the part after the last dot. For example, "a.b.C:7" becomes "C:7".
		return (sp != null ? sp.substring(sp.lastIndexOf('.') + 1) : "null");
	}

	// return a showable id string for an array of ids.
	private static String showIds(long[] ids)
	{
		if (ids == null)
		{
			return "null";
		}

		StringBuffer idstr = new StringBuffer();
		idstr.append("[");
		int len = ids.length;
		// Example: {3, 7} gives "[3, 7]". An empty array gives "[]".
		for (int i = 0; i < len; ++i)
		{
			long id = ids[i];
			idstr.append(Long.toString(id));
			if (i < len - 1)
			{
				idstr.append(", ");
			}
		}
		idstr.append("]");
		return idstr.toString();
	}

	// Return a showable string for a collection of persistables.
	private String showCollection(Collection objects) throws WTException
	{
		if (objects == null)
		{
			return "null";
		}

		StringBuffer buf = new StringBuffer();
		buf.append("[");
		for (Iterator i = objects.iterator(); i.hasNext();)
		{
			String oidstr = getOidString(i.next());
			buf.append(oidstr);
			if (i.hasNext())
			{
				buf.append(", ");
			}
		}
		buf.append("]");
		return buf.toString();
	}

	// Return a showable string for the given folder map.
	private String showMap(SharedContainerMap map) throws WTException
	{
		logger.trace("entering showMap...");
		// Access enforcement is off so the names of the shared object, containers and folder can
		// be read whatever the current user's rights. The old setting is restored in finally.
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
			StringBuffer buf = new StringBuffer();
			buf.append(Long.toString(getId(map)));
			// Example result: "42 e Plans Source Target Docs". The folder name is added only when
			// the map has a target folder with a key.
			buf.append(map.isEnabled() ? " e" : " d");

			String shareName = getObjectName(map.getShared());
			buf.append(" " + shareName);

			String srcContainerName = ((WTContainer) map.getSourceContainerRef()
					.getObject()).getName();
			buf.append(" " + srcContainerName);

			String tgtContainerName = ((WTContainer) map.getTargetContainerRef()
					.getObject()).getName();
			buf.append(" " + tgtContainerName);

			ObjectReference folderRef = map.getTargetFolderRef();
			if (folderRef != null && folderRef.getKey() != null)
			{
				String folderName = ((Folder) folderRef.getObject()).getName();
				buf.append(" " + folderName);
			}

			return buf.toString();

		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
	}

	// An "and" is only needed if there have been a where clause or other
	// appends set.
	private void appendAnd(QuerySpec qs)
	{
		if (qs.getConditionCount() > 0)
		{
			qs.appendAnd();
		}
	}

	private String getObjectName(Object shareObj)
	{
		String name = null;
		if (shareObj instanceof Folder)
		{
			name = ((Folder) shareObj).getName();
		}
		else if (shareObj instanceof WTDocument)
		{
			name = ((WTDocument) shareObj).getName();
		}
		else
		{
			name = getOidString(shareObj);
		}

		// Folder and document names come from getName. Every other object falls back to its short
		// oid string.
		return name.trim();
	}

	private QuerySpec getFolderContentQS(Folder folder, ConfigSpec cs,
			Class clzz) throws WTException
	{
		// query for enabled shared objects of type clzz in a target folder
		QuerySpec qs = new QuerySpec();
		int clzzPosn = qs.appendClassList(clzz, false);
		int smPosn = qs.appendClassList(SharedContainerMap.class, false);

		// just want object identifier id, classname
		qs.appendSelect(new ClassAttribute(clzz,
				"thePersistInfo.theObjectIdentifier.classname"),
				new int[]
				{ clzzPosn }, false);
		qs.appendSelect(new ClassAttribute(clzz,
				"thePersistInfo.theObjectIdentifier.id"), new int[]
		{ clzzPosn }, false);

		// maps targeting the folder
		SearchCondition folderClause = new SearchCondition(
				SharedContainerMap.class, "targetFolderRef.key", "=",
				getOid(folder));
		qs.appendWhere(folderClause, new int[]
		{ smPosn });

		// enabled
		addEnabledClause(qs, 1, smPosn);

		// The folder and enabled clauses always come first, so this "and" is never dangling.
		qs.appendAnd();

		// Non iterated classes return here, before the config spec is applied, so cs never narrows
		// their results.
		if (!Iterated.class.isAssignableFrom(clzz))
		{
			// not iterated: join on the shared object id
			SearchCondition smClause = new SearchCondition(
					SharedContainerMap.class, "sharedObjectRef.key.id", clzz,
					"thePersistInfo.theObjectIdentifier.id");
			qs.appendWhere(smClause, new int[]
			{ smPosn, clzzPosn });
			return qs;
		}
		else
		{
			// iterated: match either the shared object id or the branch id
			qs.appendOpenParen();

			SearchCondition smIdClause = new SearchCondition(
					SharedContainerMap.class, "sharedObjectRef.key.id", clzz,
					"thePersistInfo.theObjectIdentifier.id");
			qs.appendWhere(smIdClause, new int[]
			{ smPosn, clzzPosn });

			qs.appendOr();
			SearchCondition smBranchClause = new SearchCondition(
					SharedContainerMap.class, "sharedVersionRef.key.branchId",
					clzz, "iterationInfo.branchId");
			qs.appendWhere(smBranchClause, new int[]
			{ smPosn, clzzPosn });

			qs.appendCloseParen();
		}

		// With no config spec, all matching iterations are returned. With one, the spec narrows
		// them.
		if (cs == null)
		{
			return qs;
		}

		// add the config spec criteria
		return cs.appendSearchCriteria(qs);
	}

	private boolean noShares() throws WTException
	{
		EmptyTableManager etm = EmptyTableManager.getEmptyTableManager();
		// An empty share table lets callers skip share queries altogether.
		boolean result = etm.isTableEmpty(SHARE_TABLE_NAME);
		return result;
	}

	// In place sort of the list by folder path depth, so that parent folders
	// come before their child folders. Folders at the same depth may be in any
	// order relative to each other.
	private void sortFolders(List folders) throws WTException
	{

		if (logger.isDebugEnabled())
		{
			logger.debug("=> sortFolders: " + showCollection(folders));
		}

		// Keyed by oid, because the comparator looks each folder up by its oid.
		final HashMap folderPathSize = new HashMap();

		// a folder with "/" in its name is counted as more than one level.
		String delim = asString('/');

		// get path len of every folder
		for (int i = 0, len = folders.size(); i < len; ++i)
		{
			Folder folder = (Folder) folders.get(i);
			String folderPath = FolderHelper.getLocation(folder);

			if (logger.isDebugEnabled())
			{
				logger.debug("   folder = " + folder.getName()
						+ ", location = " + folderPath);
			}

			// StringTokenizer drops empty tokens, so a leading "/" adds no level. For example,
			// "/Default/A/B" counts as 3.
			StringTokenizer stoke = new StringTokenizer(folderPath, delim);
			int tokCount = stoke.countTokens();
			Object fkey = getOid(folder);
			folderPathSize.put(fkey, tokCount);
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("   folder path size map = "
					+ folderPathSize.toString());
		}

		// Collections.sort is stable, so folders at the same depth keep their order from the input
		// list.
		Collections.sort(folders, new Comparator()
		{
			public int compare(Object folder1, Object folder2)
			{
				Object fkey1 = getOid(folder1);
				Object fkey2 = getOid(folder2);

				Integer folderSize1 = (Integer) folderPathSize.get(fkey1);
				Integer folderSize2 = (Integer) folderPathSize.get(fkey2);

				if (equals(folder1, folder2))
				{
					return 0;
				}
				else
				{
					// The counts are small and non-negative, so the difference cannot overflow.
					// Shallower folders sort first.
					int ret = folderSize1.intValue() - folderSize2.intValue();
					return ret;
				}
			}

			// true only when the first folder is null
			public boolean equals(Object folder1, Object folder2)
			{
				return ((this != null && folder1 != null) ? false : true);
			}

		});

		if (logger.isDebugEnabled())
		{
			logger.debug("   sortFolders - OUT: " + showCollection(folders));
		}

	}

	// create a queryresult from a wt collection.
	private static QueryResult toQueryResult(WTCollection col)
			throws WTException
	{
		// Sized to the collection so the vector does not grow while copying.
		Vector vect = new Vector(col.size());
		for (Iterator i = col.persistableIterator(); i.hasNext();)
		{
			vect.add((Persistable) i.next());
		}
		return new QueryResult(new ObjectVector(vect));
	}

	// Return a wt array list holding only the given object.
	private static WTArrayList toWTArrayList(Persistable obj)
	{
		WTArrayList col = new WTArrayList(1);
		col.add(obj);
		return col;
	}

	// For the given set of objects, classify them as follows:
	//
	// process - shareable objects
	// processDocs - other mastered objects
	// returned - objects that have been deprecated
	private WTCollection getMapsToProcess(WTCollection mapsColl,
			WTCollection process, WTCollection processDocs,
			boolean checkWorkingCopies) throws WTException
	{
		logger.trace("entering getMapsToProcess...");
		WTCollection deprecatedMaps = new WTArrayList();
		for (Iterator it = mapsColl.persistableIterator(); it.hasNext();)
		{
			Object shareObj = it.next();

			if (shareObj instanceof Persistable)
			{
				int state = getShareableState((Persistable) shareObj,
						checkWorkingCopies);
				// State 0 marks a shareable object. Other states are kept only for Mastered
				// objects; anything else is dropped.
				if (state == 0)
				{
					process.add(shareObj);
				}
				else if (shareObj instanceof Mastered)
				{
					processDocs.add(shareObj);
				}

				// The deprecation check is independent of the classification, so an object can be
				// both processed and returned. Non persistable entries are ignored.
				if (SandboxHelper.isObjectDeprecated((Persistable) shareObj))
				{
					deprecatedMaps.add(shareObj);
				}
			}
		}

		return deprecatedMaps;
	}

	// Find the shares of the superseded originals of the given checked out
	// objects.
	private WTSet findSharesForSuperseded(WTCollection checkoutObjects)
			throws WTException
	{
		logger.trace("findSharesForSuperseded...");
		QuerySpec qs = new QuerySpec();

		ClassViewExpression supersededIter = new ClassViewExpression(
				Interoperable.class);

		SearchCondition sc = new SearchCondition(new ClassAttribute(
				Interoperable.class, "thePersistInfo.theObjectIdentifier.id"),
				"IN", new ArrayExpression(checkoutObjects.toIdArray()));

		try
		{
			supersededIter.setWhere(sc);
		}
		catch (WTPropertyVetoException ex)
		{
			throw new WTException(ex);
		}

		// The view limits this Interoperable position to the given checked out objects. The map's
		// target container is then matched against their container.
		int superId = qs.appendFrom(supersededIter);
		int shareId = qs.appendClassList(SharedContainerMap.class, false);
		int interopId = qs.appendClassList(SandboxCheckoutLink.class, false);
		int interopId2 = qs.appendClassList(Interoperable.class, false);

		ClassAttribute shareIdAttr = new ClassAttribute(
				SharedContainerMap.class,
				"thePersistInfo.theObjectIdentifier.classname");
		ClassAttribute shareClassNameAttr = new ClassAttribute(
				SharedContainerMap.class,
				"thePersistInfo.theObjectIdentifier.id");

		// Define select list
		qs.appendSelect(shareIdAttr, false);
		qs.appendSelect(shareClassNameAttr, false);

		// The checkout link ties each checked out branch to its original at interopId2. The map
		// must share that original's branch.
		appendFindOrigClause(checkoutObjects, qs, interopId2, interopId);
		qs.appendAnd();

		// share join shared obj
		ClassAttribute shareBranchId2Attr = new ClassAttribute(
				Interoperable.class, "iterationInfo.branchId");

		ClassAttribute branchIdAttr = new ClassAttribute(
				SharedContainerMap.class, "sharedVersionRef.key.branchId");

		qs.appendWhere(new SearchCondition(shareBranchId2Attr, "=",
				branchIdAttr), new int[]
		{ interopId2, shareId });

		qs.appendAnd();
		ClassAttribute superObjRefAttr = new ClassAttribute(
				Interoperable.class, "containerReference.key.id");

		ClassAttribute shareObjRefAttr = new ClassAttribute(
				SharedContainerMap.class, "targetContainerRef.key.id");

		qs.appendWhere(new SearchCondition(shareObjRefAttr, "=",
				superObjRefAttr), new int[]
		{ shareId, superId });

		if (logger.isDebugEnabled())
		{
			logger.debug("findSharesForSuperseded -> queryspec is \n"
					+ qs.toString());
		}

		WTSet sharesToDisable = new WTHashSet(checkoutObjects.size());
		PersistenceHelper.manager.find(qs, sharesToDisable);

		if (logger.isDebugEnabled())
		{
			logger.debug("findSharesForSuperseded -> found number of shares "
					+ sharesToDisable.size() + " \n"
					+ sharesToDisable.toString());
		}

		return sharesToDisable;
	}

	// Append the where and binary join for finding the original objects
	// of the given checked out versions.
	private void appendFindOrigClause(WTCollection versions, QuerySpec qs,
			int superId, int interopId) throws QueryException
	{
		// Match checkout links by the branch ids of the given versions.
		WTCollection branchCol = new WTArrayList(versions, 2);

		ClassAttribute roleAId = new ClassAttribute(SandboxCheckoutLink.class,
				"roleAObjectRef.key.id");
		ClassAttribute roleBBranchId = new ClassAttribute(
				SandboxCheckoutLink.class, "roleBObjectRef.key.branchId");
		SearchCondition origBranchSc = new SearchCondition(roleBBranchId, "IN",
				new ArrayExpression(branchCol.toIdArray()));
		// roleA of the checkout link is the original. roleB carries the branch of the checked out
		// copy.
		SearchCondition origIdSc = new SearchCondition(roleAId, "=",
				new ClassAttribute(Interoperable.class,
						"thePersistInfo.theObjectIdentifier.id"));
		qs.appendWhere(origBranchSc, new int[]
		{ interopId });
		qs.appendAnd();
		qs.appendWhere(origIdSc, new int[]
		{ interopId, superId });

	}

	private String asString(char c)
	{
		StringBuffer fsb = new StringBuffer();
		fsb.append(c);
		return (new String(fsb));
	}

	// Return the maps whose target container is a project.
	private WTCollection getAllProjectShares(WTCollection maps)
			throws WTException
	{
		logger.trace("entering getAllProjectShares...");
		WTArrayList projectShares = new WTArrayList();
		for (Iterator i = maps.persistableIterator(); i.hasNext();)
		{
			SharedContainerMap map = (SharedContainerMap) i.next();

			WTContainerRef containerRef = map.getTargetContainerRef();

			// A target ref with no referenced class is treated as not a project.
			if (containerRef != null
					&& containerRef.getReferencedClass() != null
					&& Project2.class.isAssignableFrom(containerRef
							.getReferencedClass()))
			{
				projectShares.add(map);
			}
		}
		return projectShares;
	}

	// True only when every iteration of the given object is in the allowed
	// collection.
	private boolean shouldDeleteShare(Iterated iterated, WTCollection allowed)
			throws WTException
	{
		QueryResult qr = VersionControlHelper.service.iterationsOf(iterated);
		boolean checkVersions = true;
		// Stops at the first iteration not in allowed. An object with no iterations counts as
		// fully allowed.
		while (checkVersions && qr.hasMoreElements())
		{
			if (!allowed.contains(qr.nextElement()))
			{
				checkVersions = false;
			}
		}
		return checkVersions;
	}

	private WTCollection getConflictResolution(WTCollection projectShares,
			SharingConflictType conflictType, WTCollection needToRemoveFolders,
			WTCollection deleted) throws WTException
	{
		logger.trace("entering getConflictResolution...");
		WTArrayList someProjectShares = new WTArrayList();
		for (Iterator i = projectShares.persistableIterator(); i.hasNext();)
		{
			SharedContainerMap map = (SharedContainerMap) i.next();

			try
			{
				Persistable share = map.getShared();

				if (logger.isTraceEnabled())
				{
					logger.trace("   getConflictResolution(): share.getShared() = "
							+ share);
				}

				// Skip iterated shares that still have iterations outside the
				// given collection.
				if (share instanceof Iterated
						&& !shouldDeleteShare((Iterated) share, needToRemoveFolders))
				{
					continue;
				}

				SharingResolutionType rType = (SharingResolutionType) ConflictServerHelper
						.getResolution(share,
								SharingConflictType.PROJECT_SHARE_DELETE);

				if (logger.isTraceEnabled())
				{
					logger.trace("   rType = " + rType);
				}

				// unless the resolution allows the share delete, keep the map
				if (rType == null || !(rType
						.equals(SharingResolutionType.ALLOW_PROJECT_SHARE_DELETE)))
				{
					someProjectShares.add(map);
				}
			}
			catch (WTRuntimeException ex)
			{
				Throwable ex1 = ex.getNestedThrowable();
				// Only a vanished shared object is tolerated. Any other nested failure is rethrown
				// as a checked WTException.
				if (!(ex1 instanceof ObjectNoLongerExistsException))
				{
					throw new WTException(ex1);
				}
				// the shared object no longer exists; go on
			}

			// Every map that is not skipped is recorded as deleted. That includes maps kept in the
			// returned collection and maps whose shared object no longer exists.
			deleted.add(map);
		}

		return someProjectShares;
	}

	// Return the objects of the iterations collection that are in the source
	// collection; iterated objects match by branch id.
	private WTCollection getOriginalObjects(WTCollection source,
			WTCollection iterations) throws WTException
	{
		logger.trace("entering getOriginalObjects...");
		WTArrayList originalObjects = new WTArrayList();
		for (Iterator i = iterations.persistableIterator(); i.hasNext();)
		{
			Persistable newVersion = (Persistable) i.next();

			// Non versioned objects are compared by the objects themselves
			if (newVersion instanceof Iterated)
			{
				long branchId = ((Iterated) newVersion).getBranchIdentifier();

				// The source's iterated subset is rebuilt for every element, so cost grows with
				// both collection sizes. The result holds members of iterations, not of source.
				if (containsVersion(source.subCollection(Iterated.class),
						branchId))
				{
					originalObjects.add(newVersion);
				}
			}
			else
			{
				if (source.contains(newVersion))
				{
					originalObjects.add(newVersion);
				}
			}
		}

		return originalObjects;
	}

	private boolean containsVersion(WTCollection col, long versionBranchId)
			throws WTException
	{
		boolean tempRet = false;
		for (Iterator i = col.persistableIterator(); i.hasNext();)
		{
			if (versionBranchId == ((Iterated) i.next()).getBranchIdentifier())
			{
				tempRet = true;
				break;
			}
		}

		return tempRet;
	}

	// Return the shared objects of the given maps.
	private WTCollection getRefs(WTCollection shareCol) throws WTException
	{
		WTArrayList refs = new WTArrayList();
		for (Iterator i = shareCol.persistableIterator(); i.hasNext();)
		{
			SharedContainerMap map = (SharedContainerMap) i.next();
			refs.add(map.getShared());
		}

		return refs;
	}

	/**
	 * Return a wt collection for a single persistable, never null.
	 */
	private WTCollection toWTCollection(Persistable persistable)
			throws WTException
	{
		WTArrayList result = new WTArrayList();
		result.add(persistable);
		return result;
	}

	private SharedContainerMap setAccessControl(SharedContainerMap map,
			WTContainer container, Persistable target, Folder targetfolder,
			int folderSharingRule) throws WTException
	{
		logger.trace("entering setAccessControl...");
		DataSharingDelegate sharingRules = delegateFactory.get(container);
		sharingRules.setMapAccess(toWTCollection(map));
		// Map access is always set. Access on the shared object is set only for real shares, never
		// for shortcuts.
		if (!map.isShortcut())
		{
			sharingRules.setObjectAccess(toWTCollection(target), container,
					map.isVersionShare(), targetfolder, folderSharingRule);
		}

		// The map is re-read so the caller gets its stored state after the delegate calls, not the
		// instance passed in.
		return (SharedContainerMap) PersistenceHelper.manager.refresh(map);
	}

}
