/*
 * Routes EPM operations to pluggable EPMOperationDelegate implementations chosen per object
 * through the application context services. Every public method first calls getDelegates, which
 * groups the input objects under the array of delegates that serve them, then calls the matching
 * delegate method once per delegate per group, passing only that group's objects. Check methods
 * return nothing and depend on a delegate throwing WTException to stop the operation, while query
 * methods merge the results of all delegates into one collection or map. The two static fields are
 * built once at class load and shared by every call.
 */
package wt.epm.delegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMObject;
import wt.epm.annotation.EPMStructureAnnotatable;
import wt.epm.annotation.EPMStructureAnnotationType;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.services.applicationcontext.ServiceNotFoundException;
import wt.util.WTException;

/**
 * Use this Wrapper to find EPMOperation delegates.
 */
public class EPMOperationWrapper {
	/**
	 * The factory is both the source of the application context below and the requester passed to
	 * getServicesMap in getDelegates.
	 */
	private static EPMOperationDelegateFactory appContextChild = new EPMOperationDelegateFactory();

	/**
	 * Built from the factory's context at class load, so every lookup in this class goes through
	 * this one context.
	 */
	private static ApplicationContextServices services = (ApplicationContextServices) appContextChild
			.getApplicationContext();

	/**
	 * This function collects from the delegates the contents that contain
	 * a dependent CAD name.
	 * 
	 * @param nodesToCheckin
	 * @return - Collection of the contents found
	 * @throws WTException
	 */
	public static WTCollection getContentsContainingDependentCADName(
			WTCollection nodesToCheckin) throws WTException {

		// A WTHashSet, so content returned by several delegates or several groups is kept once.
		WTSet result = new WTHashSet();

		// Each entry's key is the array of delegates and its value the WTCollection of objects
		// those delegates handle, as built by getDelegates.
		Map serviceToKeysMap = getDelegates(nodesToCheckin);
		Set keys = serviceToKeysMap.entrySet();
		for (Object key1 : keys) {
			Map.Entry entry = (Map.Entry) key1;
			Object[] services = (Object[]) entry.getKey();
			WTCollection itemsList = (WTCollection) entry.getValue();
			Object keysOrValues = null;
			// Every delegate in the group sees the same item list; a null or empty result adds
			// nothing.
			for (int index = 0; index < services.length; index++) {
				EPMOperationDelegate service = (EPMOperationDelegate) services[index];
				WTCollection r = service
						.getContentsContainingDependentCADName(itemsList);
				if (r != null && r.size() > 0)
					result.addAll(r);
			}
		}
		return result;

	}

	/**
	 * This function validates whether the delete operation to be
	 * performed in the workspace
	 * 
	 * @param objects
	 * @throws WTException
	 */
	public static void checkDeleteInWorkspaceAllowed(WTCollection objects)
			throws WTException {
		// Nothing is returned: a delegate vetoes the delete by throwing WTException, which ends
		// the loops so later delegates and groups are not asked.
		Map serviceToKeysMap = getDelegates(objects);
		Set keys = serviceToKeysMap.entrySet();
		for (Object key1 : keys) {
			Map.Entry entry = (Map.Entry) key1;
			Object[] services = (Object[]) entry.getKey();
			WTCollection itemsList = (WTCollection) entry.getValue();

			for (int index = 0; index < services.length; index++) {
				EPMOperationDelegate service = (EPMOperationDelegate) services[index];
				service.checkDeleteInWorkspaceAllowed(itemsList);
			}
		}
	}

	/**
	 * This function validates whether a partial family table copy is
	 * allowed
	 * 
	 * @param objects
	 * @throws WTException
	 */
	public static void checkPartialFamilyTableCopyAllowed(WTCollection objects)
			throws WTException {
		// Same veto pattern as the delete check: the first delegate that throws stops the whole
		// validation.
		Map serviceToKeysMap = getDelegates(objects);
		Set keys = serviceToKeysMap.entrySet();
		for (Object key1 : keys) {
			Map.Entry entry = (Map.Entry) key1;
			Object[] services = (Object[]) entry.getKey();
			WTCollection itemsList = (WTCollection) entry.getValue();

			for (int index = 0; index < services.length; index++) {
				EPMOperationDelegate service = (EPMOperationDelegate) services[index];
				service.checkPartialFamilyTableCopyAllowed(itemsList);
			}
		}
	}

	/**
	 * This function has the delegates validate the CAD names given in the
	 * map
	 * 
	 * @param map
	 * @throws WTException
	 */
	public static void validateCADName(WTKeyedMap map) throws WTException {
		Map serviceToKeysMap = null;
		Set keys = null;
		Object[] services = null;
		WTCollection itemsList = null;

		// Grouping uses only the map's keys; each group's names are reattached from the original
		// map below.
		serviceToKeysMap = getDelegates(map.wtKeySet());
		keys = serviceToKeysMap.entrySet();
		for (Object key1 : keys) {
			Map.Entry entry = (Map.Entry) key1;
			services = (Object[]) entry.getKey();
			itemsList = (WTCollection) entry.getValue();

			// Each group gets its own map with only its masters and their names, e.g. keys A and B
			// grouped under delegate X and key C under Y give X a map of A and B and Y a map of C.
			WTKeyedMap finalMap = new WTKeyedHashMap();
			Iterator itemsListIterator = itemsList.persistableIterator();
			EPMDocumentMaster master;
			while (itemsListIterator.hasNext()) {
				// Keys must be EPMDocumentMaster and values String, otherwise these casts throw
				// ClassCastException.
				master = (EPMDocumentMaster) itemsListIterator.next();
				finalMap.put(master, (String) map.get(master));
			}

			for (int index = 0; index < services.length; index++) {
				EPMOperationDelegate service = (EPMOperationDelegate) services[index];
				service.validateCADName(finalMap);
			}
		}

	}

	public static WTKeyedMap getStaleContents(Collection<StaleDocumentInfo> nodesToCheckin)
			throws WTException {
		WTKeyedMap result = new WTKeyedHashMap();
		WTCollection nodes = new WTArrayList();
		// Lets each group's documents be turned back into their StaleDocumentInfo later; if two
		// infos carry the same document, the later one replaces the earlier here.
		Map<EPMDocument, StaleDocumentInfo> lookupMap = new HashMap<EPMDocument, StaleDocumentInfo>();
		for (Iterator iter = nodesToCheckin.iterator(); iter.hasNext();) {
			StaleDocumentInfo nextInfo = (StaleDocumentInfo) iter.next();
			EPMDocument nextDoc = nextInfo.document;
			nodes.add(nextDoc);
			lookupMap.put(nextDoc, nextInfo);
		}
		Map serviceToKeysMap = getDelegates(nodes);
		Set keys = serviceToKeysMap.entrySet();
		for (Object key1 : keys) {
			Map.Entry entry = (Map.Entry) key1;
			Object[] services = (Object[]) entry.getKey();
			WTCollection itemsList = (WTCollection) entry.getValue();
			// Rebuilt per group so each delegate receives the full info objects rather than the
			// bare documents used for grouping.
			Collection newNodesToCheckin = new ArrayList();
			for (Iterator iter = itemsList.persistableIterator(); iter
					.hasNext();) {
				EPMDocument nextDoc = (EPMDocument) iter.next();
				StaleDocumentInfo nextInfo = lookupMap.get(nextDoc);
				newNodesToCheckin.add(nextInfo);
			}
			for (int index = 0; index < services.length; index++) {
				EPMOperationDelegate service = (EPMOperationDelegate) services[index];
				WTKeyedMap delegateResult = service
						.getStaleContents(newNodesToCheckin);
				// putAll means a key returned by a later delegate replaces the value an earlier
				// delegate gave for it.
				result.putAll(delegateResult);
			}
		}
		return result;
	}

	public static void checkCopyInWorkspaceAllowed(WTCollection objects)
			throws WTException {
		// Same veto pattern as the other checks: a delegate signals refusal by throwing
		// WTException.
		Map serviceToKeysMap = getDelegates(objects);
		Set keys = serviceToKeysMap.entrySet();
		for (Object key1 : keys) {
			Map.Entry entry = (Map.Entry) key1;
			Object[] services = (Object[]) entry.getKey();
			WTCollection itemsList = (WTCollection) entry.getValue();

			for (int index = 0; index < services.length; index++) {
				EPMOperationDelegate service = (EPMOperationDelegate) services[index];
				service.checkCopyInWorkspaceAllowed(itemsList);
			}
		}
	}

	/**
	 * This function has the delegates check whether the structure
	 * annotation type is allowed for the annotatable.
	 * 
	 * @param annotatable
	 * @param type
	 * @throws WTException
	 */
	public static void checkStructureAnnotationTypeAllowed(
			EPMStructureAnnotatable annotatable, EPMStructureAnnotationType type)
			throws WTException {
		WTSet epms = new WTHashSet();
		// The single object is wrapped in a set only to reuse getDelegates; the group's item list
		// is not read and the annotatable itself is passed to each delegate.
		epms.add(annotatable);
		Map serviceToKeysMap = getDelegates(epms);
		Set keys = serviceToKeysMap.entrySet();
		for (Object key1 : keys) {
			Map.Entry entry = (Map.Entry) key1;
			Object[] services = (Object[]) entry.getKey();

			for (int index = 0; index < services.length; index++) {
				EPMOperationDelegate service = (EPMOperationDelegate) services[index];
				service.checkStructureAnnotationTypeAllowed(annotatable, type);
			}
		}
	}

	public static void checkMultipleStructureAnnotationsAllowed(
			EPMStructureAnnotatable annotatable) throws WTException {
		WTSet epms = new WTHashSet();
		// Same single-object grouping as above; each delegate found throws WTException to refuse
		// more than one annotation.
		epms.add(annotatable);
		Map serviceToKeysMap = getDelegates(epms);
		Set keys = serviceToKeysMap.entrySet();
		for (Object key1 : keys) {
			Map.Entry entry = (Map.Entry) key1;
			Object[] services = (Object[]) entry.getKey();

			for (int index = 0; index < services.length; index++) {
				EPMOperationDelegate service = (EPMOperationDelegate) services[index];
				service.checkMultipleStructureAnnotationsAllowed(annotatable);
			}
		}
	}

	public static boolean isFamilyTableMergeAllowed(EPMObject object)
			throws WTException {
		WTSet epms = new WTHashSet();
		// Starts true, so when no delegate is found the merge is allowed.
		boolean result = true;
		epms.add(object);
		Map serviceToKeysMap = getDelegates(epms);
		Set keys = serviceToKeysMap.entrySet();
		for (Object key1 : keys) {
			Map.Entry entry = (Map.Entry) key1;
			Object[] services = (Object[]) entry.getKey();

			for (int index = 0; index < services.length; index++) {
				EPMOperationDelegate service = (EPMOperationDelegate) services[index];
				// The && short-circuits: once a delegate returns false, later delegates are not
				// called and the answer stays false.
				result = result && service.isFamilyTableMergeAllowed(object);
			}
		}
		return result;
	}

	/**
	 * This function validates whether the rename operation to be
	 * performed
	 * 
	 * @param objects
	 * @throws WTException
	 */
	public static void checkRenameAllowed(WTCollection objects)
			throws WTException {
		// Rename follows the same veto pattern: a throwing delegate stops the rename check.
		Map serviceToKeysMap = getDelegates(objects);
		Set keys = serviceToKeysMap.entrySet();
		for (Object key1 : keys) {
			Map.Entry entry = (Map.Entry) key1;
			Object[] services = (Object[]) entry.getKey();
			WTCollection itemsList = (WTCollection) entry.getValue();

			for (int index = 0; index < services.length; index++) {
				EPMOperationDelegate service = (EPMOperationDelegate) services[index];
				service.checkRenameAllowed(itemsList);
			}
		}
	}

	public WTCollection getBOMItems(WTCollection nodesToCheckin)
			throws WTException {
		// Union of the BOM items every delegate returns for its group; duplicates collapse in the
		// set.
		WTHashSet result = new WTHashSet();
		Map serviceToKeysMap = getDelegates(nodesToCheckin);
		Set keys = serviceToKeysMap.entrySet();
		for (Object key1 : keys) {
			Map.Entry entry = (Map.Entry) key1;
			Object[] services = (Object[]) entry.getKey();
			WTCollection itemsList = (WTCollection) entry.getValue();
			for (int index = 0; index < services.length; index++) {
				EPMOperationDelegate service = (EPMOperationDelegate) services[index];
				WTCollection r = service.getBOMItems(itemsList);
				if (r != null && r.size() > 0)
					result.addAll(r);
			}
		}
		return result;
	}

	public static WTKeyedMap getSoftTypeInfos(WTCollection masters)
			throws WTException {
		// Merged across delegates; for a master returned by more than one delegate, the last one
		// put wins.
		WTKeyedMap result = new WTKeyedHashMap();
		Map serviceToKeysMap = getDelegates(masters);
		Set keys = serviceToKeysMap.entrySet();
		for (Object key1 : keys) {
			Map.Entry entry = (Map.Entry) key1;
			Object[] services = (Object[]) entry.getKey();
			WTCollection itemsList = (WTCollection) entry.getValue();
			for (int index = 0; index < services.length; index++) {
				EPMOperationDelegate service = (EPMOperationDelegate) services[index];
				WTKeyedMap r = service.getSoftTypeInfos(itemsList);
				if (!r.isEmpty()) {
					result.putAll(r);
				}
			}
		}
		return result;
	}

	public static WTKeyedMap getRemoveAnnotation(WTCollection objects)
			throws WTException {
		// Merged the same way as the soft type infos: the last delegate to return a key decides
		// its value.
		WTKeyedMap result = new WTKeyedHashMap();
		Map serviceToKeysMap = getDelegates(objects);
		Set keys = serviceToKeysMap.entrySet();
		for (Object key1 : keys) {
			Map.Entry entry = (Map.Entry) key1;
			Object[] services = (Object[]) entry.getKey();
			WTCollection itemsList = (WTCollection) entry.getValue();
			for (int index = 0; index < services.length; index++) {
				EPMOperationDelegate service = (EPMOperationDelegate) services[index];
				WTKeyedMap r = service.getRemoveAnnotation(itemsList);
				if (!r.isEmpty()) {
					result.putAll(r);
				}
			}
		}
		return result;
	}

	/**
	 * Maps each group of delegates to the collection of objects they
	 * handle.
	 */
	private static Map getDelegates(WTCollection nodesToCheckin)
			throws WTException {
		// Sized to the collection so toArray fills this array instead of allocating a new one.
		Persistable[] persistable = new Persistable[nodesToCheckin.size()];
		Map mappedValues = null;

		try {
			mappedValues = services.getServicesMap(appContextChild,
					nodesToCheckin.toArray(persistable),
					"wt.epm.delegate.EPMOperationDelegate", null);
		} catch (ServiceNotFoundException se) {
			// Wrapped so callers only need to handle the checked WTException.
			throw new WTException(se);
		}

		Map eventToObjectsMap = new HashMap();
		Set keys = mappedValues.entrySet();
		for (Object key : keys) {
			Map.Entry entry = (Map.Entry) key;

			// The object array is copied into a WTArrayList because the delegate methods take a
			// WTCollection.
			WTArrayList ObjectsList = new WTArrayList();
			Object[] services = (Object[]) entry.getValue();

			for (int i = 0; i < services.length; i++) {
				ObjectsList.add(services[i]);

			}
			// The key is stored as returned; callers cast it to Object[] and each element to
			// EPMOperationDelegate.
			eventToObjectsMap.put(entry.getKey(), ObjectsList);
		}

		return eventToObjectsMap;

	}

	public Map<EPMOperationDelegate.GeneratedCompIdType, WTCollection> generateComponentIDs(
			WTCollection nodesToCheckin) throws WTException {
		// Unions each delegate's output per GeneratedCompIdType, e.g. delegate 1 giving type T {a}
		// and delegate 2 giving T {a, b} yields T {a, b}.
		Map result = new HashMap();
		Map serviceToKeysMap = getDelegates(nodesToCheckin);
		Set keys = serviceToKeysMap.entrySet();
		for (Object key1 : keys) {
			Map.Entry entry = (Map.Entry) key1;
			Object[] services = (Object[]) entry.getKey();
			WTCollection itemsList = (WTCollection) entry.getValue();
			for (int index = 0; index < services.length; index++) {
				EPMOperationDelegate service = (EPMOperationDelegate) services[index];
				Map r = service.generateComponentIDs(itemsList);
				if (r != null && r.size() > 0) {
					Set generatedCompsKeys = r.keySet();

					for (Object generatedCompsKey1 : generatedCompsKeys) {

						EPMOperationDelegate.GeneratedCompIdType generatedCompsKey = (EPMOperationDelegate.GeneratedCompIdType) generatedCompsKey1;
						WTCollection values = (WTCollection) result
								.get(generatedCompsKey);
						// The set for a type is created on first sight, so every type any delegate
						// returns gets exactly one entry, even if its own value was null.
						if (values == null) {
							values = new WTHashSet();
							result.put(generatedCompsKey, values);
						}
						if (r.get(generatedCompsKey) != null) {
							values.addAll((Collection) r.get(generatedCompsKey));
						}

					}

				}
			}
		}
		return result;

	}

	public static WTCollection getEditingAttributeAllowedInstances(
			WTCollection objList) throws WTException {
		// Union of the instances any delegate allows editing for; an object allowed by one
		// delegate is included even if another delegate omits it.
		WTHashSet result = new WTHashSet();
		Map serviceToKeysMap = getDelegates(objList);
		Set keys = serviceToKeysMap.entrySet();

		for (Object key1 : keys) {
			Map.Entry entry = (Map.Entry) key1;
			Object[] services = (Object[]) entry.getKey();
			WTCollection objListCollection = (WTCollection) entry.getValue();

			for (int index = 0; index < services.length; index++) {
				EPMOperationDelegate service = (EPMOperationDelegate) services[index];
				WTCollection r = service
						.getEditingAttributeAllowedInstances(objListCollection);
				if (r != null && r.size() > 0) {
					result.addAll(r);
				}
			}
		}
		return result;
	}

}
