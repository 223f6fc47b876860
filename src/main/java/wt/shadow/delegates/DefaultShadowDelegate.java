/*
 * Builds freshness snapshots of persisted objects, each holding an object id and its current
 * update count. It also sorts previously recorded shadow objects into changed, unchanged and new
 * by comparing them with fresh ones. computeFreshnessNumber for a collection reads update counts
 * straight from the objects when the collection is inflated. Otherwise it groups the ids by class
 * and runs a two-column query for the first class only. compareFreshness does the matching and
 * checksum comparison. The string argument to both computeFreshnessNumber overloads is used as the
 * class name.
 */
package wt.shadow.delegates;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.delta.DeltaType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.shadow.DeltaHelper;
import wt.shadow.ShadowHelper;
import wt.shadow.ShadowObject;
import wt.shadow.StandardShadowObject;
import wt.util.WTException;

/**
 * DefaultShadowDelegate is the default implementation of ShadowDelegate interface.
 */
public class DefaultShadowDelegate implements ShadowDelegate {
	/**
	 * Logging is debug-only and also times the query and the processing of its result.
	 */
	private static final Logger logger = LogR.getLogger(DefaultShadowDelegate.class.getName());

	public DefaultShadowDelegate() {
	}

	
	/**
	 * The string argument must be a fully qualified class name, because computeFreshObjects passes
	 * it to Class.forName.
	 */
	public HashMap<Long,ShadowObject> computeFreshnessNumber(HashSet<Long> oidsFromInRefs, String parameter2)throws WTException {
		return computeFreshObjects(oidsFromInRefs,parameter2);
	}
	
	/**
	 * Compares freshnessnumber of objects between two sets and returns a hashmap with 
	 * those fresh,stale and others with their series of DeltaTypes as keys and hashsets 
	 * of corresponding keys
	 */

	public HashMap<DeltaType, WTHashSet> compareFreshness(Set freshObjects, Set objectsToCheck) throws WTException {
		// Returns a map that always has the CHANGED, UNCHANGED and NEW keys, though any of their
		// values may be null.
		return computeDiff(freshObjects,objectsToCheck);
	}
	
	/**
	 * returns ShadowObject with fresh values
	 *  */
	private HashMap<Long, ShadowObject> computeFreshObjects(HashSet<Long> idsFromOids, String className) throws WTException {

		Object queryResultObject;
		try {
			if (logger.isDebugEnabled())
				logger.debug("IN [ShadowHelper.computeFreshObjects]");

			// Keyed by object id; a given id appears at most once, and a later row with the same
			// id replaces the earlier one.
			HashMap<Long, ShadowObject> freshObjectsMap = new HashMap<Long, ShadowObject>();
			// if id list is empty, return empty list
			if (idsFromOids.isEmpty()) {
				if (logger.isDebugEnabled())
					logger.debug("OUT [ShadowHelper.computeFreshObjects]");
				// An empty id set returns an empty map without loading the class or touching the
				// database.
				return freshObjectsMap;
			}

			Class classType = Class.forName(className);
			QuerySpec querySpec = new QuerySpec();
			querySpec.setAdvancedQueryEnabled(true);
			// The class is added with selection off, so each result row holds only the id and
			// update count columns appended below, not whole objects.
			int classIndex = querySpec.appendClassList(classType, false);

			ColumnExpression idCol = new ClassAttribute(classType, "thePersistInfo.theObjectIdentifier.id");
			idCol.setColumnAlias("objectId");
			ColumnExpression updateCountCol = new ClassAttribute(classType, "thePersistInfo.updateCount");
			updateCountCol.setColumnAlias("updateCount");

			// Append select columns.
			querySpec.appendSelect(idCol, new int[] { classIndex }, false);
			// Select order fixes the row layout read later: index 0 is the object id and index 1
			// is the update count.
			querySpec.appendSelect(updateCountCol, new int[] { classIndex }, false);
			long[] ids = ShadowHelper.getObjectIdList(idsFromOids);
			querySpec.appendWhere(new SearchCondition(classType, "thePersistInfo.theObjectIdentifier.id", ids), new int[] { classIndex });
			queryResultObject = null;
			QueryResult queryResult = null;
			long timebeforequery = System.currentTimeMillis();
			// Ids with no matching row, such as deleted objects, are simply absent from the
			// returned map.
			queryResult = PersistenceHelper.manager.find((StatementSpec) querySpec);
			long timeafterquery = System.currentTimeMillis();
			if (logger.isDebugEnabled())
				logger.debug("computeFreshObjects query  time::" + (timeafterquery - timebeforequery));
			long timebeforeQryPrcrs = System.currentTimeMillis();
			if (queryResult != null) {
				StandardShadowObject standardShadowObject = null;
				if (logger.isDebugEnabled()) {
					logger.debug("IN [ShadowHelper.computeFreshObjects]query execution end with result size" + queryResult.size());
				}
				for (Enumeration e = queryResult.getEnumeration(); e.hasMoreElements();) {
					Object[] datas = (Object[]) (Object[]) e.nextElement();
					// Values are parsed through toString, so any numeric column type the database
					// driver returns is accepted.
					long iid = new Long(datas[0].toString());
					long updateCount = new Long(datas[1].toString());
					// The update count fills both numeric slots of the shadow object, so a fresh
					// snapshot carries the same value twice.
					standardShadowObject = new StandardShadowObject(className, iid, updateCount, updateCount);
						freshObjectsMap.put(iid, standardShadowObject);
				}

			}
			long timeafterQryPrcrs = System.currentTimeMillis();
			if (logger.isDebugEnabled())
				logger.debug("computeFreshObjects -processing query result, time::" + (timeafterQryPrcrs - timebeforeQryPrcrs));
			if (logger.isDebugEnabled())
				logger.debug("OUT [ShadowHelper.computeFreshObjects]");
			return freshObjectsMap;
		} catch (Exception e) {
			// Every failure, including an unknown class name or a bad cast, reaches the caller as
			// a WTException.
			throw new WTException(e);
		}

	}
	
	/**
	 * comparesFreshness related objects to each other
	 * 
	 */
	private HashMap<DeltaType, WTHashSet> computeDiff(Set freshObjects, Set objectsToCheck) throws WTException {
		// For each previously recorded shadow it does a linear search of the fresh set, so the
		// cost grows with the product of the two set sizes.
		HashMap<DeltaType, WTHashSet> map = new HashMap<DeltaType, WTHashSet>();
		// Each result set is created only when its first entry arrives, so a category with no
		// members maps to null rather than to an empty set.
		WTHashSet unchanged = null, changed = null, newObjects = null;
		Iterator<ShadowObject> libObjIter = objectsToCheck.iterator();

		while (libObjIter.hasNext()) {
			ShadowObject prevShadow = libObjIter.next();
			Long cs = prevShadow.getCheckSum();
			boolean libInCol = false;
			// Result sets hold references built from the old shadow's class type and id, not the
			// fresh objects themselves.
			ObjectReference obRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(prevShadow.getClassType(), prevShadow.getID()));

			for (Iterator toIter = freshObjects.iterator(); toIter.hasNext();) {
				ShadowObject actualShadowObject = (ShadowObject) toIter.next();

				// ShadowObject.equals decides which fresh entry belongs to this old shadow;
				// checksums are compared only after that match.
				if (!prevShadow.equals(actualShadowObject))
					continue;

				Long csInCol = actualShadowObject.getCheckSum();
				libInCol = true;
				// Equal checksums, for example 7 and 7, mean unchanged. A fresh checksum of -1
				// marks the object as new. Any other difference, for example 7 against 9, means
				// changed.
				if (csInCol.equals(cs)) {
					if (unchanged == null) {
						unchanged = new WTHashSet();
						unchanged.add(obRef);
					} else
						unchanged.add(obRef);
				} else if (csInCol.longValue() == -1L) {
					if (newObjects == null) {
						newObjects = new WTHashSet();
						newObjects.add(obRef);
					} else
						newObjects.add(obRef);
				}

				else if (changed == null) {
					changed = new WTHashSet();
					changed.add(obRef);
				} else
					changed.add(obRef);
				// Stops at the first match, so each old shadow lands in exactly one category.
				break;
			}

			// An old shadow with no fresh counterpart is also reported as new.
			if (!libInCol)
				if (newObjects == null) {
					newObjects = new WTHashSet();
					newObjects.add(obRef);
				} else
					newObjects.add(obRef);

		}

		map.put(DeltaType.CHANGED, changed);
		map.put(DeltaType.UNCHANGED, unchanged);
		map.put(DeltaType.NEW, newObjects);

		if (logger.isDebugEnabled())
			logger.debug("OUT [ShadowHelper.computeShadowDiff]");

		return map;
	}

	@Override
	public HashMap<Long, ShadowObject> computeFreshnessNumber(
			WTCollection collection,String isSecondaryShadow) throws WTException {
			// An inflated collection already holds the objects, so their ids and update counts are
			// read directly and no query runs.
			if(CollectionsHelper.isInflated(collection))
			{
				if(logger.isDebugEnabled()){
					logger.debug("Collection of type +"+isSecondaryShadow +" is inflated");
				}
				HashMap<Long,ShadowObject> refsAndForeignShadowObjMap = new HashMap<Long,ShadowObject>();
				for(Iterator<ObjectReference> itr=collection.iterator();itr.hasNext();){
					ObjectReference ref = itr.next();
					Persistable refObject = ref.getObject();
					// As in the query path, the update count fills both numeric slots, and the
					// string argument becomes the class name.
					StandardShadowObject shObj = new StandardShadowObject(isSecondaryShadow, refObject.getPersistInfo().getObjectIdentifier().getId(), refObject.getPersistInfo().getUpdateCount(), refObject.getPersistInfo().getUpdateCount());
					refsAndForeignShadowObjMap.put(refObject.getPersistInfo().getObjectIdentifier().getId(),shObj);
				}
				return refsAndForeignShadowObjMap;
			}else{
				// This cast needs the collection to be a WTHashSet; any other WTCollection type
				// throws ClassCastException.
				HashMap<String, HashSet<Long>> linkToidsFromOids = DeltaHelper.convertToClassNameToIdListMap((WTHashSet) collection);
				Iterator<String> itr =  linkToidsFromOids.keySet().iterator();
				// Only the first class name group is computed; ids of any other class in a mixed
				// collection are not included in the result.
				if(itr.hasNext())
				{
					String refClassName = itr.next();
					return computeFreshnessNumber(linkToidsFromOids.get(refClassName),isSecondaryShadow);
				}
				// Reached when the grouping yields no class, for example with an empty collection,
				// so callers must handle a null map.
				return null;
			}
		
	}

}
