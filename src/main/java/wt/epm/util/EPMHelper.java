/*
 * Static helpers for Windchill persistable objects. They build readable labels (a name plus a
 * version string), turn WTCollections into lists, vectors, query results and iterators, index
 * objects by object id, master or version branch, and work out set differences, predecessors and
 * inverted maps. Most collection helpers go through getIterator, so a WTCollection is walked as
 * persistable objects rather than references. The only shared state is the two static fields that
 * cache the reflectively found container-move service and its moveAllVersions method; the first
 * call fills them and later calls reuse them.
 */
package wt.epm.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.familytable.EPMSepFamilyTableMaster;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.CabinetBased;
import wt.folder.FolderHelper;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.occurrence.UsesOccurrence;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.sandbox.SandboxHelper;
import wt.series.HarvardSeries;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;
import wt.vc.Iterated;
import wt.vc.IterationIdentifier;
import wt.vc.OneOffVersionIdentifier;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;
import wt.vc.VersionIdentifier;
import wt.vc.VersionReference;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
  * 常用变量及方法集合
  */
public class EPMHelper {

    /**
     * moveToAnotherContainer loads this class by reflection and reads its public static field
     * named below to get the service instance.
     */
    private static final String CONTAINERMOVEHELPER_CLASSNAME = "wt.dataops.containermove.ContainerMoveHelper";
    private static final String CONTAINERMOVEHELPER_SERVICE_FIELDNAME = "service";

    /**
     * 列出一个集合对象的所有元素
     * @param objects
     * @param message
     * @return
     */
    public static String listObjects(Collection objects, String message) {
        // Result is the message, a colon, then one line per element. RevisionControlled elements
        // show getName (which already appends the version), their toString and any one-off value;
        // other elements show toString followed by ", ". An empty collection gives "msg: \n" for
        // message "msg".
        message = message + ": ";
        for (Iterator<Object> iterator = getIterator(objects); iterator.hasNext();) {
            message = message + "\n";
            Object obj = iterator.next();
            if (obj instanceof RevisionControlled) {
                RevisionControlled revisionControlled = (RevisionControlled) obj;
                message = message + getName(revisionControlled);
                String oneOffVersion = "";
                if (obj instanceof OneOffVersioned) {
                    OneOffVersionIdentifier oneOffIdentifier = ((OneOffVersioned) obj).getOneOffVersionIdentifier();
                    // A one-off versioned object without an identifier leaves the one-off part
                    // empty.
                    if (oneOffIdentifier != null) oneOffVersion = oneOffIdentifier.getValue();
                }
                message = message + ": " + revisionControlled + " " + "  " + oneOffVersion;
            } else {
                message = message + obj + ", ";
            }
        }
        message = message + "\n";
        return message;
    }

    /**
     * 返回传入对象的名称
     * @param object 例如：name_ver
     * @return
     */
    public static String getName(Object object) {
        // Specific types are tested before the Persistable fallback, so known types show their own
        // name. Collections and arrays recurse through getNames, and other persistables show the
        // class-name tail from WTStringUtilities.tail plus their OID.
        String result;
        if (object instanceof EPMDocument) {
            result = ((EPMDocument) object).getName();
        } else if (object instanceof EPMDocumentMaster) {
            result = ((EPMDocumentMaster) object).getName();
        } else if (object instanceof WTPart) {
            result = ((WTPart) object).getName();
        } else if (object instanceof WTPartMaster) {
            result = ((WTPartMaster) object).getName();
        } else if (object instanceof WTDocument) {
            result = ((WTDocument) object).getName();
        } else if (object instanceof WTDocumentMaster) {
            result = ((WTDocumentMaster) object).getName();
        } else if (object instanceof AttributeDefDefaultView) {
            result = ((AttributeDefDefaultView) object).getDisplayName();
        } else if (object instanceof UsesOccurrence) {
            result = ((UsesOccurrence) object).getName();
        } else if (object instanceof EPMWorkspace) {
            result = ((EPMWorkspace) object).getName();
        } else if (object instanceof EPMSepFamilyTable) {
            result = ((EPMSepFamilyTable) object).getName();
        } else if (object instanceof EPMSepFamilyTableMaster) {
            result = ((EPMSepFamilyTableMaster) object).getName();
        } else if (object instanceof Collection) {
            result = getNames((Collection) object);
        } else if (object instanceof Object[]) {
            result = getNames(Arrays.asList((Object[]) object));
        } else if (object instanceof Persistable) {
            result = WTStringUtilities.tail(object.getClass().getName(), '.') + " (" + getOID((Persistable) object) + ")";
        } else if (object != null) {
            result = object.toString();
        } else {
            result = "**null**";
        }
        // Any Versioned result gets a space and getVersion appended, e.g. name BOLT at version A,
        // iteration 3 gives "BOLT A.3".
        if (object instanceof Versioned) result = result + " " + getVersion((Versioned) object);
        return result;
    }

    /**
     * Returns 0 when the persist info carries no object identifier.
     */
    public static long getOID(Persistable persisable) {
        ObjectIdentifier oid = (ObjectIdentifier) persisable.getPersistInfo().getObjectIdentifier();
        return oid == null ? 0 : oid.getId();
    }

    /**
     * Formats as "[ a, b ]"; an empty collection gives "[  ]". Each element goes through getName,
     * so nested collections nest brackets.
     */
    private static String getNames(Collection names) {
        StringBuffer result = new StringBuffer("[ ");
        Iterator iter = getIterator(names);
        while (iter.hasNext()) {
            result.append(getName(iter.next()));
            if (iter.hasNext()) result.append(", ");
        }
        result.append(" ]");
        return result.toString();
    }

    /**
     * 返回对象的版本（即：小版本与迭代次数）
     * @param object
     * @return
     */
    public static String getVersion(Versioned object) {
        // Missing version or iteration identifiers are replaced by new empty ones so getValue
        // cannot fail on null. Any WTException makes the whole result the empty string.
        String result = "";
        try {
            // 获得ver
            VersionIdentifier versionId = VersionControlHelper.getVersionIdentifier(object);
            if (versionId == null) versionId = VersionIdentifier.newVersionIdentifier();
            // 获得小版本内迭代
            IterationIdentifier iterationId = VersionControlHelper.getIterationIdentifier(object);
            if (iterationId == null) iterationId = IterationIdentifier.newIterationIdentifier();
            // Built as version, then "-" and the one-off series value for one-offs, then "." and
            // the iteration, then "W" for a working copy and "T" for a sandbox-hidden object. E.g.
            // version B, iteration 2, working copy gives "B.2W".
            StringBuffer sb = new StringBuffer(versionId.getValue());
            // 是否为OneOff
            if (object instanceof OneOffVersioned && VersionControlHelper.isAOneOff((OneOffVersioned) object)) {
                sb.append('-');
                sb.append(((OneOffVersioned) object).getOneOffVersionInfo().getIdentifier().getSeries().getValue());
            }
            sb.append('.');
            sb.append(iterationId.getValue());
            if (object instanceof Workable) {
                if (WorkInProgressHelper.isWorkingCopy((Workable) object)) sb.append('W');
            }
            if (SandboxHelper.isObjectHidden(object)) sb.append('T');
            result = sb.toString();
        } catch (WTException ex) {
            //不用抛异常，返回空字符串
        }
        return result;
    }

    /**
     * Takes element n of every array, skipping null entries. With pairs [a, b] and [c, null] and n
     * = 1 the result is [b]. An array shorter than n + 1 throws ArrayIndexOutOfBoundsException.
     */
    public static List extractObjects(Collection objectPairs, int n) {
        return extractObjects(objectPairs, n, (List) new ArrayList());
    }

    public static List filterObjects(Collection col, Class filterClass) {
        return filterObjects(col, filterClass, new ArrayList());
    }

    /**
     * Keeps the first occurrence of each object id in the original order; see the protected
     * overload.
     */
    public static List removeDuplicates(List wtObjectIds) {
        return removeDuplicates(wtObjectIds, new ArrayList<Object>());
    }

    public static Map<String, List<Object>> sortByClass(Collection<?> objects) {
        // Groups elements by class name in encounter order. A QueryKey is grouped under the class
        // it names rather than under QueryKey itself. A null element fails at getClass.
        Map<String, List<Object>> table = new HashMap();
        for (Iterator<Object> iterator = getIterator(objects); iterator.hasNext();) {
            Object obj = iterator.next();
            String key = obj instanceof QueryKey ? ((QueryKey) obj).getClassname() : obj.getClass().getName();
            List<Object> set = (List) table.get(key);
            if (set == null) {
                set = new ArrayList<>();
                table.put(key, set);
            }
            set.add(obj);
        }
        return table;
    }

    public static Map<ObjectIdentifier, Persistable> indexById(Collection<?> values) {
        // Later objects with the same object identifier replace earlier ones in the index.
        Map index = new HashMap();
        for (Iterator iterator = getIterator(values); iterator.hasNext();) {
            Persistable obj = (Persistable) iterator.next();
            ObjectIdentifier key = PersistenceHelper.getObjectIdentifier(obj);
            index.put(key, obj);
        }
        return index;
    }

    public static Map<ObjectIdentifier, Iterated> indexByMaster(Collection<?> values) {
        // Keyed by the master reference's key, so several iterations of one master leave only the
        // last one iterated.
        Map index = new HashMap();
        for (Iterator iterator = getIterator(values); iterator.hasNext();) {
            Iterated obj = (Iterated) iterator.next();
            ObjectIdentifier key = (ObjectIdentifier) obj.getMasterReference().getKey();
            index.put(key, obj);
        }
        return index;
    }

    public static Map<VersionForeignKey, Iterated> indexByVersion(Collection<?> values) throws WTException {
        // The key combines the object's class with its branch identifier, so iterations on the
        // same branch collapse to the last one seen.
        Map index = new HashMap();
        for (Iterator iterator = getIterator(values); iterator.hasNext();) {
            Iterated obj = (Iterated) iterator.next();
            VersionForeignKey key = VersionForeignKey.newVersionForeignKey(obj.getClass(), VersionControlHelper.getBranchIdentifier(obj));
            index.put(key, obj);
        }
        return index;
    }

    public static WTSet addAll(Collection<WTCollection> objects) throws WTException {
        // Union of all given WTCollections; the hash set drops objects that appear in more than
        // one.
        WTSet result = new WTHashSet();
        for (Iterator<WTCollection> iterator = objects.iterator(); iterator.hasNext(); ) {
            WTCollection collection = (WTCollection) iterator.next();
            result.addAll(collection);
        }
        return result;
    }

    public static WTSet extractMasters(WTCollection objects) throws WTException {
        // Only Iterated elements are visited, and their master references are added, so iterations
        // of one master produce a single entry.
        WTSet result = new WTHashSet(objects.size());
        for (Iterator iterator = objects.persistableIterator(Iterated.class, true); iterator.hasNext();) {
            Iterated obj = (Iterated) iterator.next();
            result.add(obj.getMasterReference());
        }
        return result;
    }

    public static List difference(Collection<?> mainSet, Collection<?> subSet) {
        // Returns mainSet elements whose object identifier is absent from subSet, in mainSet
        // order; an empty mainSet returns early without indexing subSet.
        if (mainSet.size() == 0) return new ArrayList();
        Map index = indexById(subSet);
        List result = new ArrayList();
        for (Iterator iterator = getIterator(mainSet); iterator.hasNext();) {
            Persistable obj = (Persistable) iterator.next();
            if (!index.containsKey(PersistenceHelper.getObjectIdentifier(obj))) result.add(obj);
        }
        return result;
    }

    public static Iterator getIterator(Collection<?> collection) {
        try {
            // WTCollection hands out persistable objects here; its checked WTException is rethrown
            // as WTRuntimeException so loop callers need no throws clause. A null collection
            // fails, unlike persistableIterator below.
            if (collection instanceof WTCollection) return ((WTCollection) collection).persistableIterator();
            return collection.iterator();
        } catch (WTException ex) {
            throw new WTRuntimeException(ex);
        }
    }

    public static boolean containsInstance(WTCollection collection, Class<?>[] classes) {
        // True as soon as any listed class has an instance in the collection; an empty class array
        // gives false.
        for (int i = 0; i < classes.length; i++) {
            if (collection.containsInstance(classes[i])) return true;
        }
        return false;
    }

    public static WTSet getPredecessors(WTCollection series) throws WTException {
        WTSet result = new WTHashSet();
        for (Iterator iterator = series.persistableIterator(Iterated.class, true); iterator.hasNext();) {
            Iterated iterated = (Iterated) iterator.next();
            // Objects without iteration info or without a predecessor key are skipped.
            ObjectReference prede = iterated.getIterationInfo() != null ? iterated.getIterationInfo().getPredecessor() : null;
            if ((prede == null) || (prede.getKey() == null)) continue;
            // A reference that already holds its object contributes that object; otherwise only
            // its key is added, so the result can mix both.
            if (prede.hasPersistence())
                result.add(prede.getObject());
            else {
                result.add(prede.getKey());
            }
        }
        return result;
    }

    public static WTKeyedMap invert(WTKeyedMap map, boolean oneToMany) throws WTException {
        // With oneToMany true, each value maps to a single key and a later key for the same value
        // replaces the earlier one. With false, each value maps to a WTSet of every key that had
        // it, e.g. {a→x, b→x} becomes {x→{a, b}}.
        WTKeyedMap newMap = oneToMany ? new WTValuedHashMap(map.size()) : new WTKeyedHashMap(map.size());
        for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>) map.entrySet()) {
            if (oneToMany) {
                newMap.put(entry.getValueAsReference(), entry.getKeyAsReference());
            } else {
                WTSet keys = (WTSet) newMap.get(entry.getValueAsReference());
                if (keys == null) {
                    keys = new WTHashSet();
                    newMap.put(entry.getValueAsReference(), keys);
                }
                keys.add(entry.getKeyAsReference());
            }
        }
        return newMap;
    }

    public static <T extends Persistable> List<T> toList(WTCollection collection) throws WTException {
        // Copies persistable objects in iteration order into a list presized to the collection.
        List list = new ArrayList(collection.size());
        for (Iterator iterator = collection.persistableIterator(); iterator.hasNext();) {
            list.add((Persistable) iterator.next());
        }
        return list;
    }

    public static <T extends Persistable> Vector<T> toVector(WTCollection collection) throws WTException {
        Vector vector = new Vector(collection.size());
        for (Iterator iterator = collection.persistableIterator(); iterator.hasNext();) {
            vector.add((Persistable) iterator.next());
        }
        return vector;
    }

    public static QueryResult toQueryResult(WTCollection collection) throws WTException {
        // Wraps the vector copy in an ObjectVector so the collection can be returned as a
        // QueryResult.
        return new QueryResult(new ObjectVector(toVector(collection)));
    }

    public static Iterator persistableIterator(Collection<?> collection) throws WTException {
        // A WTCollection yields its persistable view, a null collection an empty iterator, and any
        // other collection its own iterator unchanged; the two methods below follow the same
        // pattern.
        if (collection instanceof WTCollection) {
            return ((WTCollection) collection).persistableIterator();
        }
        return collection == null ? Collections.EMPTY_LIST.iterator() : collection.iterator();
    }

    public static Iterator referenceIterator(Collection<?> collection) throws WTException {
        if (collection instanceof WTCollection) {
            return ((WTCollection) collection).referenceIterator();
        }
        return collection == null ? Collections.EMPTY_LIST.iterator() : collection.iterator();
    }

    public static Iterator queryKeyIterator(Collection<?> collection) throws WTException {
        if (collection instanceof WTCollection) {
            return ((WTCollection) collection).queryKeyIterator();
        }
        return collection == null ? Collections.EMPTY_LIST.iterator() : collection.iterator();
    }

    public static Collection wrapWithPersistableIterator(WTCollection collection) {
        // The three wrap methods differ only in the mode number handed to WTCollectionWraper: 1
        // here, 0 for references, 2 for query keys.
        return new WTCollectionWraper(collection, 1);
    }

    public static Collection wrapWithReferenceIterator(WTCollection collection) {
        return new WTCollectionWraper(collection, 0);
    }

    public static Collection wrapWithQueryKeyIterator(WTCollection collection) {
        return new WTCollectionWraper(collection, 2);
    }

    public static boolean inPersonalCabinet(CabinetBased cabinetBased) throws WTException {
        boolean inPC = false;
        // The single object is wrapped in a WTArrayList for the folder service; a non-empty answer
        // means it sits in a personal cabinet.
        if (FolderHelper.service.getObjsInPersonalCabinets(new WTArrayList(Arrays.asList(new Object[]{cabinetBased}))).size() > 0) inPC = true;
        return inPC;
    }

    @SuppressWarnings("unchecked")
    protected static List<Object> extractObjects(Collection<Object[]> objectPairs, int n, List<Object> result) {
        for (Iterator<Object[]> iterator = objectPairs.iterator(); iterator.hasNext();) {
            Object[] objectPair = (Object[]) iterator.next();
            if (objectPair[n] != null) result.add(objectPair[n]);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    protected static <T> List<T> filterObjects(Collection<?> col, Class<T> filterClass, List<T> filteredObjs) {
        // Uses getIterator, so a WTCollection is filtered by the real classes of its persistables
        // rather than by reference type.
        for (Iterator<Object> iterator = getIterator(col); iterator.hasNext();) {
            Object obj = iterator.next();
            if (filterClass.isInstance(obj)) {
                filteredObjs.add((T) obj);
            }
        }
        return filteredObjs;
    }

    protected static List<Object> removeDuplicates(List<?> objs, List<Object> result) {
        Set<ObjectIdentifier> set = new HashSet();
        for (Iterator<?> iterator = getIterator(objs); iterator.hasNext();) {
            Object obj = iterator.next();
            // Elements may be ObjectIdentifiers themselves or Persistables whose identifier is
            // looked up; anything else fails the cast.
            ObjectIdentifier key = (ObjectIdentifier) (obj instanceof ObjectIdentifier ? obj : PersistenceHelper.getObjectIdentifier((Persistable) obj));
            if (set.contains(key)) {
                continue;
            }
            set.add(key);
            result.add(obj);
        }
        return result;
    }

    public static boolean isInflated(WTCollection collection) {
        // Key mask 1 needs every ObjectReference to hold its object, and mask 2 needs every
        // VersionReference inflated; any other mask gives false. An empty collection with mask 1
        // or 2 counts as inflated.
        boolean inflated = true;
        int type = collection.getKeyMask();
        if (1 == type) {
            for (Iterator iterator = collection.referenceIterator(); iterator.hasNext();) {
                ObjectReference reference = (ObjectReference) iterator.next();
                if (!reference.hasPersistence()) {
                    inflated = false;
                    break;
                }
            }
        } else if (2 == type) {
            for (Iterator iterator = collection.referenceIterator(); iterator.hasNext();) {
                VersionReference reference = (VersionReference) iterator.next();
                if (!reference.isInflated()) {
                    inflated = false;
                    break;
                }
            }
        } else {
            inflated = false;
        }
        return inflated;
    }

    public static String getVersionDisplay(Iterated eo) throws VersionControlException {
        String display = null;
        if (eo instanceof RevisionControlled) {
            // Revision-controlled objects show version, an optional "-" plus one-off value, the
            // HarvardSeries delimiter and the iteration; other objects show only the iteration.
            String ver = VersionControlHelper.getVersionIdentifier((Versioned) eo).getValue();
            if ((eo instanceof OneOffVersioned) &&
                    (VersionControlHelper.isAOneOff((OneOffVersioned) eo))) {
                ver = ver + "-" + ((OneOffVersioned) eo).getOneOffVersionIdentifier().getValue();
            }
            if (ver != null) {
                ver = ver + HarvardSeries.getDelimiter();
            }
            display = ver + VersionControlHelper.getIterationIdentifier(eo).getValue();
        } else {
            display = VersionControlHelper.getIterationIdentifier(eo).getValue();
        }
        return display;
    }

    /**
     * Both stay null until the first successful lookup in moveToAnotherContainer and are then
     * reused by later calls.
     */
    private static Object instanceContainerMoveService = null;
    private static Method methodMoveAllVersions = null;

    /**
     * Moves all versions of the objects in the given map by calling moveAllVersions on the
     * ContainerMoveHelper service, which is looked up by reflection and cached.
     *
     * @param map the objects to move and their targets
     * @throws WTException if the service cannot be found or the move fails
     * @return the result of moveAllVersions
     */
    public static WTCollection moveToAnotherContainer(WTValuedMap map) throws WTException {
        WTCollection wtcollection = null;
        try {
            // The lookup runs again while either cache field is empty. It finds
            // moveAllVersions(WTValuedMap, boolean) on the declared type of the static service
            // field and reads that field with a null target.
            if (methodMoveAllVersions == null || instanceContainerMoveService == null) {
                Class containerMoveHelperClass = Class.forName(CONTAINERMOVEHELPER_CLASSNAME);
                Field serviceField = containerMoveHelperClass.getField(CONTAINERMOVEHELPER_SERVICE_FIELDNAME);
                Class standardContainerMoveServiceClass = serviceField.getType();
                methodMoveAllVersions = standardContainerMoveServiceClass.getMethod("moveAllVersions",
                        new Class[]{WTValuedMap.class, boolean.class});
                instanceContainerMoveService = serviceField.get(null);
            }
            // The boolean argument is always passed as true.
            wtcollection = (WTCollection) methodMoveAllVersions.invoke(instanceContainerMoveService, map, Boolean.TRUE);
        } catch (InvocationTargetException targetexception) {
            // The service's own WTException is rethrown unchanged; any other cause is wrapped in a
            // new WTException.
            Throwable targetexception1 = targetexception.getCause();
            if (targetexception1 instanceof WTException)
                throw (WTException) targetexception1;
            else
                throw new WTException(targetexception1);
        } catch (ClassNotFoundException classnotfoundexception) {
            // Reflection failures such as a missing class, field or method are each wrapped in a
            // WTException.
            throw new WTException(classnotfoundexception);
        } catch (NoSuchFieldException nosuchfieldexception) {
            throw new WTException(nosuchfieldexception);
        } catch (NoSuchMethodException nosuchmethodexception) {
            throw new WTException(nosuchmethodexception);
        } catch (IllegalAccessException illegalaccessexception) {
            throw new WTException(illegalaccessexception);
        }

        return wtcollection;
    }
}
