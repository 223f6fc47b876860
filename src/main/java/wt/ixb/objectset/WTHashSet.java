/*
 * Keeps a duplicate-free set of persistable objects and object references for import or export,
 * grouped by a two-level list indexed first by the class's export priority and then by the
 * object's additional export priority. Each add, contains and remove first calls
 * getRelatedPriorityCollection to find, creating it if missing, the group for the object, and then
 * hands the call to a SamePriorityExpObjsGroup, which spreads its members over fixed-size
 * wt.fc.collections.WTHashSet sub-sets. Iteration walks export priority 0 upward and, inside each,
 * additional priority 0 upward, so lower numbers come out first. Class priorities are cached by
 * class name, and WTException from lookups is logged and turned into false or 0. State is mutable
 * and unsynchronized.
 */
package wt.ixb.objectset;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.ClassExporter;
import wt.ixb.publicforhandlers.IxbHandlersManager;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * <p>
 * 用于对象导入导出的对象集合（没有重复对象）。集合中的元素按导出优先级和附加导出优先级分组存放，迭代时按分组顺序送出。<BR>
 * 相关优先级的处理方法请参见{@link ClassExporter#getAdditionalExportPriority(Persistable)}。
 * </p>
 * 
 * <p>
 * 本类不保证多线程安全。
 * </p>
 */
public class WTHashSet extends AbstractSet {
    

    // 类名与导出优先级的缓存
    private Map<String, Integer> classNamePriorityMap = new HashMap<String, Integer>();

    /**
     * DTD passed with each class name when looking up a ClassExporter; it is fixed at
     * construction, so the cached class priorities all belong to one DTD.
     */
    private String dtd = null;
    /**
     * Resolves the ClassExporter for a class name and DTD; a null result means the class gets
     * priority 0 and additional priority 0.
     */
    public IxbHandlersManager ixbHandlersManager = new IxbHandlersManager();
    // 中间缓存对象集合的优先级。
    private List<List<SamePriorityExpObjsGroup>> sortedHash = new ArrayList<List<SamePriorityExpObjsGroup>>();


    /**
     * 使用标准DTD建造集合。
     */
    public WTHashSet() {
        super();
        dtd = IxbHelper.STANDARD_DTD;
    }


    /**
     * 使用指定DTD建造集合。
     * @param dtd the dtd
     */
    public WTHashSet(String dtd) {
        super();
        this.dtd = dtd;
    }


    /**
     * 检查是否已经存在这个对象，通过对象的优先级分组快速定位查找。
     * @param o 查询对象
     * @return true 说明已经存在
     */
    private boolean containsObject(Object o) {
        try {
            // The lookup pads sortedHash and creates an empty group for the object's priorities as
            // a side effect, so even checking for an absent object can grow the structure.
            SamePriorityExpObjsGroup priorityCollection = getRelatedPriorityCollection(o);
            if (priorityCollection == null) {
                return false;
            }
            return priorityCollection.contains(o);
        } catch (WTException e) {
            // Unsupported object types and handler failures both end here, so contains reports
            // false instead of throwing.
            logException(e);
            return false;
        }
    }


    /**
     * 检查查询的对象是否存在于集合中
     * @param obj 查询对象
     */
    public boolean contains(Persistable obj) {
        // Only the Persistable and WTReference overloads use the grouped lookup; a call typed as
        // Collection.contains(Object) reaches AbstractCollection.contains, which scans the
        // iterator snapshot instead.
        return containsObject(obj);
    }


    /**
     * 检查查询的对象是否存在于集合中
     * @param obj 查询对象的引用
     */
    public boolean contains(WTReference obj) {
        return containsObject(obj);
    }


    /**
     * 添加对象
     * @param o 添加对象
     */
    public boolean put(Persistable o) {
        return putObject(o);
    }


    /**
     * 添加对象
     * @param o 添加对象
     */
    public boolean put(WTReference o) {
        return putObject(o);
    }


    /**
     * Returns false when the object is already in its group, when the group cannot be found, or
     * when a WTException is logged.
     */
    private boolean putObject(Object o) {
        try {
            SamePriorityExpObjsGroup objSet = getRelatedPriorityCollection(o);
            if (objSet == null) {
                return false;
            }
            return objSet.add(o);
        } catch (WTException e) {
            logException(e);
            return false;
        }
    }


    /**
     * {@inheritDoc}
     */
    public boolean add(Persistable o) {
        // These overloads route into the grouped structure; AbstractCollection.add(Object) is not
        // overridden and throws UnsupportedOperationException if reached through a
        // Collection-typed call.
        return put(o);
    }


    /**
     * {@inheritDoc}
     */
    public boolean add(WTReference o) {
        return put(o);
    }


    /**
     * 获取对象队列
     */
    public Enumeration<Persistable> elements() {
        // Wraps the snapshot iterator, so the enumeration sees the objects present at this call
        // and ignores later changes.
        final Iterator iter = iterator();
        return new Enumeration<Persistable>() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean hasMoreElements() {
                    return iter.hasNext();
                }


                /**
                 * {@inheritDoc}
                 */
                @Override
                public Persistable nextElement() {
                    // The cast holds because iterator() only yields entries taken from
                    // persistableCollection().
                    return (Persistable)iter.next();
                }
            };
    }


    /**
     * Mirrors putObject: the object's group is recomputed from its priorities, and false is
     * returned when it is not in that group.
     */
    private boolean removeObject(Object o) {
        try {
            SamePriorityExpObjsGroup ojbSet = getRelatedPriorityCollection(o);
            if (ojbSet == null) {
                return false;
            }
            return ojbSet.remove(o);
        } catch (WTException e) {
            logException(e);
            return false;
        }
    }


    /**
     * 删除对象
     * @param obj obj
     * @return 如果有修改的操作使该集合发生修改则返回为真，其它状况皆为假。
     */
    public boolean remove(Persistable obj) {
        return removeObject(obj);
    }


    /**
     * 删除对象
     * @param wtRef obj
     * @return 如果有修改的操作使该集合发生修改则返回为真，其它状况皆为假。
     */
    public boolean remove(WTReference wtRef) {
        return removeObject(wtRef);
    }


    /**
     * 集合中所有对象的数量
     * @return 所有分组中对象数量之和
     */
    @Override
    public int size() {
        // Null slots are padding left by getRelatedPriorityCollection for priorities that were
        // never used; they hold nothing and are skipped.
        int size = 0;
        int sortedHashSize = sortedHash.size();
        for (int i = 0; i < sortedHashSize; i++) {
            List<SamePriorityExpObjsGroup> samePriorityHashSetList = sortedHash.get(i);
            if (samePriorityHashSetList == null) {
                continue;
            }
            int samePriorityHashSetListSize = samePriorityHashSetList.size();
            for (int j = 0; j < samePriorityHashSetListSize; j++) {
                SamePriorityExpObjsGroup samePriorityCollection = samePriorityHashSetList.get(j);
                if (samePriorityCollection == null) {
                    continue;
                }
                size += samePriorityCollection.size();
            }
        }
        return size;
    }


    /**
     * 二维堆栈队列是否为空
     * @return 如果二维堆栈都为空的话返回true，其它为false。
     * @see #iterator()
     * @see #samePriorityCollectionIterator()
     */
    public boolean isEmpty() {
        // Groups can exist yet be empty, because lookups create them and nothing removes them from
        // sortedHash, so each one is asked in turn.
        int sortedHashSize = sortedHash.size();
        for (int i = 0; i < sortedHashSize; i++) {
            List<SamePriorityExpObjsGroup> samePriorityHashSetList = sortedHash.get(i);
            if (samePriorityHashSetList == null) {
                continue;
            }
            int samePriorityHashSetListSize = samePriorityHashSetList.size();
            for (int j = 0; j < samePriorityHashSetListSize; j++) {
                SamePriorityExpObjsGroup samePriorityCollection = samePriorityHashSetList.get(j);
                if (samePriorityCollection == null) {
                    continue;
                }
                if (!samePriorityCollection.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * {@inheritDoc}
     */
    public boolean addAll(Collection collection) {
        boolean result = false;
        try {
            // Copying the input into a platform WTHashSet lets it be split by class and drops
            // duplicates inside the input before anything is added here.
            WTCollection newWtCollection = new wt.fc.collections.WTHashSet();
            newWtCollection.addAll(collection);
            
            List<Class> processedClass = new ArrayList<Class>();
            
            //遍历有附加导出优先级的所有Class
            Iterator classIter = newWtCollection.classIterator();
            while (classIter.hasNext()) {
                Class anyClass = (Class)classIter.next();
                // Classes without a handler or without additional priority are left for the
                // reference pass below.
                ClassExporter exportHandler = getExportHandler(anyClass.getName());
                if (exportHandler == null || !exportHandler.hasAdditionalExportPriority()) {
                    continue;
                }
            
                WTCollection subCollection = newWtCollection.subCollection(anyClass);
                Iterator subIter = subCollection.persistableCollection().iterator();
                //逐个put进本集合，并将该Class放入已处理的list
                while (subIter.hasNext()) {
                    // These objects are added as Persistable because their additional priority is
                    // computed from the object itself.
                    if (add((Persistable)subIter.next())) {
                        result = true;
                    }
                }
                processedClass.add(anyClass);
            }
            
            //剔除已处理的class对象
            for (Class clz : processedClass) {
                // Removing the processed classes keeps the reference pass from adding the same
                // objects a second time.
                newWtCollection.removeAll(clz, false);
            }
            
            //处理剩下的待导出对象
            Iterator refIter = newWtCollection.referenceIterator();
            while (refIter.hasNext()) {
                // The remaining objects are added as references; their group comes from the
                // referenced class and additional priority 0, so the objects are not loaded.
                if (add((WTReference)refIter.next())) {
                    result = true;
                }
            }

            // True if at least one element was newly added; elements already present do not count.
            return result;
        } catch (WTException e) {
            logException(e);
            // A WTException midway returns false even though earlier elements may already have
            // been added.
            return false;
        }
    }


    /**
     * 获取每个相同导出优先级对象队列的迭代器
     * @return SamePriorityCollection的迭代器
     */
    public Iterator<wt.fc.collections.WTHashSet>  samePriorityCollectionIterator() {
        // Collects the groups' own sub-set objects in export priority, then additional priority,
        // then sub-set order; modifying a returned sub-set modifies this set directly.
        List<wt.fc.collections.WTHashSet> containerList = new ArrayList<wt.fc.collections.WTHashSet>();
        int sortedHashSize = sortedHash.size();
        for (int i = 0; i < sortedHashSize; i++) {
            List<SamePriorityExpObjsGroup> innerSortedHash = sortedHash.get(i);
            if (innerSortedHash == null) {
                continue;
            }
            int innerSortedHashSize = innerSortedHash.size();
            for (int j = 0; j < innerSortedHashSize; j++) {
                SamePriorityExpObjsGroup extractedPriorityCollection = innerSortedHash.get(j);
                if (extractedPriorityCollection == null) {
                    continue;
                }
                // Each group's list is kept full except for its last sub-set, so sub-sets come out
                // in fill order.
                containerList.addAll(extractedPriorityCollection.getSamePriorityObjsGroupList());
            }
        }
        return containerList.iterator();
    }


    /**
     * 获取所有对象，与samePriorityCollectionIterator方法不同<br>
     * 此方法先做一次性的新建列表，把所有对象按序排好，迭代器从新列表从从头取到尾，no impact after remove or add
     * @return 所有对象的迭代器
     */
    public Iterator<Persistable> iterator() {
        // The snapshot is taken once, so later add or remove calls do not affect an iterator
        // already handed out. Removing through this iterator also removes the object from the set.
        List<Persistable> containerList = new ArrayList<Persistable>();
        // For example, objects with priorities (0,1), (2,0) and (0,0) are returned in the order
        // (0,0), (0,1), (2,0).
        Iterator<wt.fc.collections.WTHashSet> iterator = samePriorityCollectionIterator();
        while (iterator.hasNext()) {
            wt.fc.collections.WTHashSet wtCollection = iterator.next();
            // persistableCollection yields Persistable objects even for sub-sets that were filled
            // with references.
            containerList.addAll(wtCollection.persistableCollection());
        }
        final Iterator<Persistable> snapshotIter = containerList.iterator();
        return new Iterator<Persistable>() {
                // Remembers the element last returned by next so that remove can also delete it
                // from the set.
                private Persistable last;

                @Override
                public boolean hasNext() {
                    return snapshotIter.hasNext();
                }

                @Override
                public Persistable next() {
                    last = snapshotIter.next();
                    return last;
                }

                @Override
                public void remove() {
                    // The snapshot is changed first, so calling remove without a preceding next
                    // fails with the ArrayList iterator's IllegalStateException before the set is
                    // touched.
                    snapshotIter.remove();
                    removeObject(last);
                }
            };
    }


    /**
     * 获得该Class对应的导出处理，可能为空
     * @param className 类名
     * @return 类名对应的ClassExporter
     */
    private ClassExporter getExportHandler(String className) throws WTException {
        // May return null when no exporter is registered for the class; callers treat null as
        // priority 0.
        return ixbHandlersManager.getClassExporter(className, dtd, "default");
    }



    /**
     * 根据对象的导出优先级和附加导出优先级确定其在二维堆栈中的存放位置，必要时创建该位置的分组。
     * 根据object的实际类型取出对应的exportHandler，再根据exportHandler的方法获取优先级；没有exportHandler时优先级为0
     */
    private SamePriorityExpObjsGroup getRelatedPriorityCollection(Object obj)
            throws WTException {

        // A reference is classified by its referenced class, so the object does not have to be
        // loaded just to find its export priority.
        String objClass = "";
        if (obj instanceof WTReference) {
            objClass = ((WTReference)obj).getReferencedClass().getName();
        } else if (obj instanceof Persistable) {
            objClass = obj.getClass().getName();
        } else {
            // Reached for any type other than WTReference or Persistable; public callers catch
            // this and return false.
            throw new WTException("Object type not supported : "+ obj.getClass().getName());
        }

        ClassExporter handler = getExportHandler(objClass);
        int exportPriority = getExportPriority(objClass, handler);
        int additionalExportPriority =
            getAdditionalExportPriority(obj, handler);

        // Example: size 2 with export priority 4 gives gap 3, the list grows to size 5, and index
        // 4 becomes valid while slots 2 to 4 hold null.
        if (sortedHash.size() < exportPriority + 1) {
            int gap = (exportPriority + 1) - sortedHash.size();
            sortedHash.addAll(Collections.<List<SamePriorityExpObjsGroup>>nCopies(gap,
                                                                                  (ArrayList)null));
        }

        // Padding slots are null, so a slot is filled with a new list the first time its priority
        // is used.
        if (sortedHash.get(exportPriority) == null) {
            sortedHash.set(exportPriority,
                           new ArrayList<SamePriorityExpObjsGroup>());
        }
        List<SamePriorityExpObjsGroup> sameExportPriorityHashSetTemp =
            sortedHash.get(exportPriority);


        // The inner list is padded the same way, indexed by additional priority; priorities must
        // be non-negative, because a negative index makes get throw IndexOutOfBoundsException,
        // which is not caught as WTException.
        if (sameExportPriorityHashSetTemp.size() <
            additionalExportPriority + 1) {
            int gap2 =
                (additionalExportPriority + 1) - sameExportPriorityHashSetTemp.size();
            sameExportPriorityHashSetTemp.addAll(Collections.<SamePriorityExpObjsGroup>nCopies(gap2,
                                                                                               (SamePriorityExpObjsGroup)null));
        }

        if (sameExportPriorityHashSetTemp.get(additionalExportPriority) ==
            null) {
            sameExportPriorityHashSetTemp.set(additionalExportPriority,
                                              new SamePriorityExpObjsGroup());
        }

        // Always non-null here, since the slot was just filled if it was empty.
        return sameExportPriorityHashSetTemp.get(additionalExportPriority);
    }


    /**
     * A cached value wins; a null handler caches 0, but a failing handler returns 0 without
     * caching, so the next call tries again.
     */
    private int getExportPriority(String className, ClassExporter exportHandler) {
        Integer result = classNamePriorityMap.get(className);
        if (result != null) {
            return result;
        }

        int priority = 0;
        try {
            if (null != exportHandler) {
                priority = exportHandler.getExportPriority();
            }
        } catch (WTException e) {
            logException(e);
            return 0;
        }
        classNamePriorityMap.put(className, priority);
        return priority;
    }


    /**
     * Not cached, because it depends on each object; a reference is resolved with getObject before
     * the handler is asked.
     */
    private int getAdditionalExportPriority(Object obj,
                                            ClassExporter exportHandler) {
        int priority = 0;
        try {
            if (null == exportHandler) {
                return priority;
            }

            if (!exportHandler.hasAdditionalExportPriority())
                return priority;

            if (obj instanceof WTReference) {
                priority = exportHandler.getAdditionalExportPriority(((WTReference)obj).getObject());
            } else if (obj instanceof Persistable) {
                priority = exportHandler.getAdditionalExportPriority((Persistable)obj);
            } else {
                throw new WTException("Object type not supported : "+ obj.getClass().getName());
            }

        } catch (WTException e) {
            logException(e);
            return 0;
        }

        return priority;
    }


    // 同一优先级的对象按固定大小拆分成多个集合存放
    private static class SamePriorityExpObjsGroup {

        /**
         * Read once, when the class is initialized, from export.prioritySetSize with a default of
         * 10000; a value below 1 or a read failure throws and the class cannot be initialized.
         */
        private static int SAME_PRIORITY_OBJ_SET_SIZE;
        static {
            try {
                int size =
                    IxbHndHelper.getIxbProperty("export.prioritySetSize", 10000);
                if (size < 1) {
                    throw new WTRuntimeException("prioritySetSize property value cannot be less than 1.");
                }
                SAME_PRIORITY_OBJ_SET_SIZE = size;
            } catch (wt.util.WTException e) {
                throw new WTRuntimeException(e);
            }
        }

        /**
         * Every sub-set except the last holds exactly SAME_PRIORITY_OBJ_SET_SIZE objects, and the
         * list is either empty or ends with a non-empty sub-set.
         */
        private List<wt.fc.collections.WTHashSet> samePriorityObjsGroupList =
            new ArrayList<wt.fc.collections.WTHashSet>();


        /**
         * Duplicates are checked across all sub-sets before the object is added.
         */
        public boolean add(Object obj) {
            // Every sub-set is checked before adding, so one object never appears in two sub-sets.
            if (contains(obj)) {
                return false;
            }
            if (samePriorityObjsGroupList.isEmpty()) {
                samePriorityObjsGroupList.add(new wt.fc.collections.WTHashSet());
            }

            wt.fc.collections.WTHashSet collection =
                samePriorityObjsGroupList.get(samePriorityObjsGroupList.size() -
                                              1);

            // Example with limit 3: sub-sets [3][3][1] become [3][3][2]; a full last sub-set
            // starts a new one, giving [3][3][3][1].
            if (collection.size() < SAME_PRIORITY_OBJ_SET_SIZE) {
                return collection.add(obj);
            } else {
                wt.fc.collections.WTHashSet newCollection =
                    new wt.fc.collections.WTHashSet();
                samePriorityObjsGroupList.add(newCollection);
                return newCollection.add(obj);
            }
        }


        public boolean remove(Object obj) {
            for (int i = 0; i < samePriorityObjsGroupList.size(); i++) {
                wt.fc.collections.WTHashSet collection =
                    samePriorityObjsGroupList.get(i);
                if (collection.contains(obj)) {
                    boolean res = collection.remove(obj);
                    if (res) {
                        // Example with limit 3: removing from the first sub-set of [3][3][1] gives
                        // [2][3][1], the move gives [3][3][0], and the empty last sub-set is
                        // dropped, leaving [3][3].
                        moveObjFromLastGrpToCurrentGrp(i, collection);
                    }
                    return res;
                }
            }
            return false;
        }


        /**
         * 从最后一个集合移一个对象填补当前集合，最后一个集合为空时将其删除
         * @param index 当前集合的位置
         * @param collection 当前集合
         */
        private void moveObjFromLastGrpToCurrentGrp(int index,
                                                    wt.fc.collections.WTHashSet collection) {
            int lastIndex = samePriorityObjsGroupList.size() - 1;
            wt.fc.collections.WTHashSet lastCollection =
                samePriorityObjsGroupList.get(lastIndex);

            // When the object was removed from the last sub-set itself, nothing is moved; only the
            // empty check below applies.
            if (index != lastIndex) {
                // The last sub-set is non-empty here by the invariant, and it is not the current
                // sub-set, so next() has an element.
                Object obj = lastCollection.iterator().next();
                lastCollection.remove(obj);
                collection.add(obj);
            }

            if (lastCollection.isEmpty()) {
                samePriorityObjsGroupList.remove(lastIndex);
            }
        }


        public int size() {
            int size = 0;
            for (wt.fc.collections.WTHashSet collection : samePriorityObjsGroupList) {
                size += collection.size();
            }
            return size;
        }


        public boolean isEmpty() {
            if (samePriorityObjsGroupList.isEmpty()) {
                return true;
            }
            // Because only the last sub-set can be partly filled and empty sub-sets are dropped,
            // an empty first sub-set means the whole group is empty.
            return samePriorityObjsGroupList.get(0).isEmpty();
        }


        public boolean contains(Object obj) {
            for (wt.fc.collections.WTHashSet collection : samePriorityObjsGroupList) {
                if (collection.contains(obj)) {
                    return true;
                }
            }
            return false;
        }


        public List<wt.fc.collections.WTHashSet> getSamePriorityObjsGroupList() {
            // Returns the internal list itself, so changes made by callers alter this group.
            return samePriorityObjsGroupList;
        }
    }

    
    private void logException(Exception ex) {
        // Only the localized message is logged; the stack trace is dropped.
        LogHelper.devLog(ex.getLocalizedMessage());
    }

}
