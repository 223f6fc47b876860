package wt.epm.structure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import wt.epm.util.EPMCache;
import wt.epm.util.EPMHelper;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.config.ConfigSpec;

/** This class exists only to keep all the result processor together in a single file. 
 * 
 */
public class NavigateCollectors {

    /** Base class of result processors.
     * 
     */
    public static abstract class AbstractCollector implements NavigateResultProcessor {
        
        /** default size of collections and maps.  */
        protected static final int INITIAL_SIZE = 10;
        
        /** constant for collection result types. */
        protected static final int COLLECTION = 0;
        
        /** constant for map result types. */
        protected static final int MAP = 1;

        /** The type of result.  */
        protected int resultType;
        
        /** The collection or map holding the results. */
        protected Object results;

        /** The role of the start object in the result.  */
        protected Relationship.Role role;
        
        /** The role of the result objects in the result.  */
        protected Relationship.Role otherSideRole;
        
        /** the reverse flag.  */
        protected boolean reverse;

        
        /** Constructor for collection result types.
         * 
         * @param results collection to hold the results.
         */
        protected AbstractCollector(Collection results) {
            // Collection mode: results take rows as they come, and reverse stays false.
            super();
            this.resultType = COLLECTION;
            this.results = results;
        }

        /** Constructor for map result types.
         * 
         * @param results a keyed map to report results in.
         * @param reverse true we should map results per result objects.
         */
        protected AbstractCollector(WTKeyedMap results, boolean reverse) {
            // Map mode: keys are start-side objects, or result-side objects when reverse is true.
            super();
            this.resultType = MAP;
            this.results = results;
            this.reverse = reverse;
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#addElement(java.lang.Object)
         */
        public abstract void addElement(Object object) throws WTException;

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#size()
         */
        public int size() {
            // Counts map keys, not mapped values, in map mode.
            return resultType == COLLECTION ? ((Collection)results).size() : ((WTKeyedMap)results).size(); 
        }

        /** Recorde roles of search relationship and all relationship we may run into. 
         * 
         * @param relationship the "parent" relationship.
         * @param query the query in charge of the search.
         */
        public void selectWhatToReturn(Relationship relationship, QuerySpec query) throws WTException {
            // Runs before any addElement; subclasses call it first so role and otherSideRole are
            // set before they change the query.
            role = relationship.getRole();
            otherSideRole = relationship.getOtherSideRole();
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#clearPreviousResults()
         */
        public void clearPreviousResults() {
            // Keeps the caller's container object and only empties it.
            switch (resultType) {
            case COLLECTION:
                ((Collection)results).clear();
                break;
            case MAP:
                ((WTKeyedMap)results).clear();
                break;
            }
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#processResults(wt.fc.collections.WTCollection)
         */
        public void processResults(WTCollection ids) throws WTException {
            // The default processor doesn't have to do anything here.
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#getResults()
         */
        public Object getResults() {
            return results;
        }

        /** Create query keys from two objects. The class id must be a number.
         * 
         * @param role the role for creating the query key.
         * @param className the name of the class.
         * @param classId the identifier within a class.
         * @return the query key for the given class.
         */
        protected QueryKey createQueryKey(Relationship.Role role, Object className, Object classId) {
            // Row cells hold the class name and a numeric id; the WTException is wrapped because
            // the callers' row paths throw only unchecked here.
            try {
                return role.createQueryKey((String)className, ((Number)classId).longValue());
            } catch (WTException e) {
                throw new WTRuntimeException(e);
            }
        }
    }


    // ========================================================================
    // Collects links and/or map per roles
    // ========================================================================
    /** Collects the links of the relationshop and, if requested, maps them per specified role.
     * This means the objects in the search roles are one of the keys for the resulting map. 
     */
    public static class Links extends AbstractCollector {

        /** Constructor for links collector */
        public Links(Collection results) {
            super(results);
        }

        /** Constructor for links collector.
         * 
         * @param results a keyed map to report results in.
         * @param reverse true we should map results per result objects.
         */
        public Links(WTKeyedMap results, boolean reverse) {
            super(results, reverse);
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#selectWhatToReturn(wt.epm.structure.Relationship, wt.query.QuerySpec)
         */
        public void selectWhatToReturn(Relationship relationship, QuerySpec query) throws WTException {
            super.selectWhatToReturn(relationship, query);
            // Marks the link class as selected; the link then arrives as cell 0 of each row.
            int idx = query.getFromClause().getPosition(relationship.getLinkClass());
            query.setSelect(idx, true);
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#addElement(java.lang.Object)
         */
        public void addElement(Object results_row) throws WTException {
            BinaryLink link = (BinaryLink) ((Object[])results_row)[0];
            switch (resultType) {
            case COLLECTION:
                ((Collection)results).add(link);
            break;
            case MAP:
                // Without reverse, links are grouped by the start object's key; with reverse, by
                // the other side's key.
                QueryKey role_id = (reverse ? otherSideRole: role).getReference(link).getKey();
                WTSet links = (WTSet) ((WTKeyedMap) results).get(role_id);
                if (links == null) {
                    links = new WTHashSet();
                    ((WTKeyedMap) results).put(role_id, links);
                }
                links.add(link);
                break;
            }
        }
    }

    
    // ========================================================================
    // Collect other side objects and/or map them per roles
    // ========================================================================

    /** Collects the other side objects of the relationshop and, if requested, maps them per specified role.
     * This means the objects in the search roles are one of the keys for the resulting map. 
     */

    public static class OtherSideObjects extends AbstractCollector {

        /** the flag indicating we may need to check for duplicates.  */
        private boolean checkForDuplicates;

        /** used when checkForDuplicates is true to check for duplicates.  */
        private WTSet visited;

        /** Constructor for other side objects collector
         * @param results the collection to return the results in.
         */
        public OtherSideObjects(Collection results) {
            super(results);
            // Only lists can hold repeats, so only lists get the visited set. The set is seeded
            // with what the list already holds.
            checkForDuplicates = results instanceof List;
            if(checkForDuplicates) {
                // Uses the list's own key mask when it has one, so "seen" matches how the list
                // compares objects.
                int mask = (results instanceof WTCollection) ? ((WTCollection)results).getKeyMask() : 1;
                visited = new WTHashSet(results, mask);
            }
        }

        /** Constructor for other side objects collector.
         * 
         * @param results a keyed map to report results in.
         * @param reverse true we should map results per result objects.
         */
        public OtherSideObjects(WTKeyedMap results, boolean reverse) {
            super(results, reverse);
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#clearPreviousResults()
         */
        public void clearPreviousResults() {
            super.clearPreviousResults();
            if(checkForDuplicates)
                visited.clear();
        }

        // see if we need to return extra objects.
        // when return results we need from which object we came. 
        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#selectWhatToReturn(wt.epm.structure.Relationship, wt.query.QuerySpec)
         */
        public void selectWhatToReturn(Relationship relationship, QuerySpec query) throws WTException {
            super.selectWhatToReturn(relationship, query);
            Class otherSide = relationship.getOtherSideClass();
            int idx = query.getFromClause().getPosition(otherSide);
            // An index of -1 means the other side is not in the query yet, so it is added,
            // selected and joined to the link. An AND is appended only when conditions already
            // exist, so the join never starts the where clause.
            if (-1 == idx) { // not in from clause
                query.addClassList(otherSide, true);
                if (query.getConditionCount() > 0) {
                    query.appendAnd();
                }
                relationship.getOtherSideRole().appendJoinCriteria(query, relationship.getLinkClass());
            } else { // class already in from clause
                query.setSelect(idx, true);
            }
            if (MAP == resultType) {
                // In map mode the start role's class name and id follow the object, as cells 1 and
                // 2.
                role.selectQueryKey(query, relationship.getLinkClass());
            }
        }


        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#addElement(java.lang.Object)
         */
        public void addElement(Object results_row) throws WTException {
            switch (resultType) {
            case COLLECTION:
                Persistable other_obj = (Persistable) ((Object[])results_row)[0];
                if(checkForDuplicates) {
                    if(!visited.contains(other_obj)) {
                        ((Collection)results).add(other_obj);
                        visited.add(other_obj);
                    }
                } else {
                    ((Collection)results).add(other_obj);
                }
            break;
            case MAP:
                Object[] row = (Object[]) results_row;
                // Rows are [other object, start class name, start id].
                QueryKey start_role = createQueryKey(role, row[1], row[2]);
                Persistable end_role = (Persistable) row[0];
                Object end_obj = reverse ? end_role : start_role; 
                WTSet others = (WTSet) ((WTKeyedMap) results).get(end_obj);
                if (others == null) {
                    // Each value set is keyed the same way as the role whose values it holds.
                    int keymask = reverse ? role.getKeyMask() :  otherSideRole.getKeyMask();
                    others = new WTHashSet(10, keymask);
                    ((WTKeyedMap) results).put(end_obj, others);
                }
                others.add(reverse ? (Object)start_role : (Object)end_role);
                break;
            }
        }
    }

    public static class Endpoints extends AbstractCollector {

        /** Constructor for endpoints collector.
         * @param results the list to report results in.
         */
        public Endpoints(Collection results) {
            super(results);
        }

        /** Constructor for endpoints collector.
         * 
         * @param results a keyed map to report results in.
         * @param reverse true we should map results per result objects.
         */
        public Endpoints(WTKeyedMap results, boolean reverse) {
            super(results, reverse);
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#selectWhatToReturn(wt.epm.structure.Relationship, wt.query.QuerySpec)
         */
        public void selectWhatToReturn(Relationship relationship, QuerySpec query) throws WTException {
            super.selectWhatToReturn(relationship, query);
            // Rows become [start class, start id, other class, other id]; the call order fixes
            // those positions.
            role.selectQueryKey(query, relationship.getLinkClass());
            otherSideRole.selectQueryKey(query, relationship.getLinkClass());
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#addElement(java.lang.Object)
         */
        public void addElement(Object results_row) throws WTException {
            Object[] row = (Object[]) results_row;
            QueryKey start_role = createQueryKey(role, row[0], row[1]);
            QueryKey end_role = createQueryKey(otherSideRole, row[2], row[3]);
            switch (resultType) {
            case COLLECTION:
                ((Collection)results).add(new Object[]{start_role, end_role});
            break;
            case MAP:
                QueryKey end_obj = reverse ? end_role : start_role; 
                WTSet others = (WTSet) ((WTKeyedMap) results).get(end_obj);
                if (others == null) {
                    int keymask = reverse ? role.getKeyMask() :  otherSideRole.getKeyMask();
                    others = new WTHashSet(10, keymask);
                    ((WTKeyedMap) results).put(end_obj, others);
                }
                others.add(reverse ? start_role : end_role);
                break;
            }
        }
    }
    
    // ========================================================================
    // Collect both links and other side objects of the links.
    // ========================================================================

    public static class LinksObjects extends AbstractCollector {

        /** Constructor for links collector.
         * 
         * @param results the collection to collect the results in.
         */
        public LinksObjects(Collection results) {
            super(results);
        }

        /** Constructor for links collector.
         * 
         * @param results a keyed map to report results in.
         * @param reverse true we should map results per result objects.
         */
        public LinksObjects(WTKeyedMap results, boolean reverse) {
            super(results, reverse);
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#selectWhatToReturn(wt.epm.structure.Relationship, wt.query.QuerySpec)
         */
        public void selectWhatToReturn(Relationship relationship, QuerySpec query) throws WTException {
            super.selectWhatToReturn(relationship, query);
            // Link is cell 0; the other-side object is cell 1, so the link must be selected before
            // the other side is added.
            int idx = query.getFromClause().getPosition(relationship.getLinkClass());
            query.setSelect(idx, true);
            Class otherSide = relationship.getOtherSideClass();
            idx = query.getFromClause().getPosition(otherSide);
            if (-1 == idx) {
                query.addClassList(otherSide, true);
                if(query.getConditionCount() > 0)
                    query.appendAnd();
                relationship.getOtherSideRole().appendJoinCriteria(query, relationship.getLinkClass());
            } else { 
                query.setSelect(idx, true);
            }
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#addElement(java.lang.Object)
         */
        public void addElement(Object results_row) throws WTException {
            BinaryLink link = (BinaryLink) ((Object[])results_row)[0];
            // Attaches the fetched object to the link, so callers need no second query for it.
            otherSideRole.setObject(link, (Persistable)((Object[])results_row)[1]);
            switch (resultType) {
            case COLLECTION:
                ((Collection)results).add(link);
            break;
            case MAP:
                QueryKey role_id = (reverse ? otherSideRole: role).getReference(link).getKey();
                WTSet links = (WTSet) ((WTKeyedMap) results).get(role_id);
                if (links == null) {
                    links = new WTHashSet();
                    ((WTKeyedMap) results).put(role_id, links);
                }
                links.add(link);
                break;
            }
        }
    }
    

    // ========================================================================
    // Collect other side iterations and/or map them per self side roles.
    // ========================================================================

    public static class Iterations extends AbstractCollector {

        /** utility used to select and map the results.  */ 
        private EPMCache.IterationCache iterationSelector;

        /** temporary storage for query key of the object identifiers of the other side objects.  */
        private Set queryKeys;

        /** flag indicating we may have to check for duplicates.  */
        private boolean checkForDuplicates;

        /** Iterations added to the results before. */
        private WTSet visited;


        /** Constructor for version objects collector.
         * 
         * @param iterationSelector the config spec used to select iterations.
         * @param results the list to report results in.
         */
        public Iterations(ConfigSpec iterationSelector, Collection results) {
            super(results);
            // Rows give only keys; iterations are resolved in bulk in processResults, after all
            // rows are in.
            this.iterationSelector = new EPMCache.IterationCache(iterationSelector);
            checkForDuplicates = results instanceof List;
            if(checkForDuplicates)
                visited = new WTHashSet(results);
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#clearPreviousResults()
         */
        public void clearPreviousResults() {
            super.clearPreviousResults();
            if(checkForDuplicates)
                visited.clear();
        }

        /** Constructor for Iterations collector.
         * 
         * @param iterationSelector the config spec used to select iterations.
         * @param results a keyed map to report results in.
         * @param reverse true we should map results per result objects.
         */
        public Iterations(ConfigSpec iterationSelector, WTKeyedMap results, boolean reverse) {
            super(results, reverse);
            this.iterationSelector = new EPMCache.IterationCache(iterationSelector);
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#selectWhatToReturn(wt.epm.structure.Relationship, wt.query.QuerySpec)
         */
        public void selectWhatToReturn(Relationship relationship, QuerySpec query) throws WTException {
            super.selectWhatToReturn(relationship, query);
            // Other-side key comes first (cells 0 and 1), then the start key in map mode (cells 2
            // and 3).
            otherSideRole.selectQueryKey(query, relationship.getLinkClass());
            if(MAP == resultType)
                role.selectQueryKey(query, relationship.getLinkClass());
            // Reset per search, so keys from an earlier relationship are not carried over.
            queryKeys = new HashSet();
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#addElement(java.lang.Object)
         */
        public void addElement(Object results_row) throws WTException {
            Object[] row = (Object[]) results_row;
            switch (resultType) {
            case COLLECTION:
                // The set drops repeated keys. processResults later treats each entry as an
                // ObjectIdentifier.
                queryKeys.add(createQueryKey(otherSideRole, row[0], row[1]));
                break;
            case MAP:
                // A new array is never equal to another, so repeated pairs are kept here. They are
                // deduplicated by the WTHashSet values in processResults.
                queryKeys.add(new QueryKey[]{ 
                        createQueryKey(this.role, row[2], row[3]),
                        createQueryKey(this.otherSideRole, row[0], row[1])});
            break;
            }
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#processResults(wt.fc.collections.WTCollection)
         */
        public void processResults(WTCollection ids) throws WTException {
            switch(resultType){
            case COLLECTION:
                // One bulk lookup first, so getIteration below reads from the cache.
                iterationSelector.find(queryKeys, true);
                for (Iterator iter = queryKeys.iterator(); iter.hasNext();) {
                    ObjectIdentifier id = (ObjectIdentifier) iter.next();
                    Persistable obj = iterationSelector.getIteration(id);
                    if(checkForDuplicates) {
                        if(!visited.contains(obj)) {
                            ((Collection) results).add(obj);
                            visited.add(obj);
                        }
                    } else {
                        ((Collection) results).add(obj);
                    }
                }
                break;
            case MAP:
                // Takes the other-side key (index 1) of each pair for a single bulk find.
                List objects = EPMHelper.extractObjects(queryKeys, 1);
                objects = EPMHelper.removeDuplicates(objects);
                iterationSelector.find(objects, true);
                for (Iterator iter = queryKeys.iterator(); iter.hasNext();) {
                    QueryKey[] row = (QueryKey[]) iter.next();
                    Persistable end_obj = iterationSelector.getIteration((ObjectIdentifier) row[1]);
                    // With reverse, iterations become keys and start keys the values.
                    Object start_key = reverse ? end_obj : row[0];
                    WTSet others =  (WTSet)((WTKeyedMap)results).get(start_key);
                    if(others == null) {
                        others =  new WTHashSet(10);
                        ((WTKeyedMap)results).put(start_key, others);
                    }
                    others.add(reverse ? (Object)row[0] : (Object)end_obj);
                }
            }
        }
    }



    public static class LinksIterations extends AbstractCollector {

        /** utility used to select and map the results.  */ 
        private EPMCache.IterationCache iterationSelector;

        /** Temporary storage for links we encountered before. */
        private List links;


        /** Constructor for links collector.
         * 
         * @param results the list to report results in.
         */
        public LinksIterations(ConfigSpec iterationSelector, Collection results) {
            super(results);
            this.iterationSelector = new EPMCache.IterationCache(iterationSelector);
        }

        /** Constructor for links collector.
         * 
         * @param iterationSelector a configured iteration selector.
         * @param results a keyed map to report results in.
         */
        public LinksIterations(ConfigSpec iterationSelector, WTKeyedMap results) {
            super(results, false);
            this.iterationSelector = new EPMCache.IterationCache(iterationSelector);
        }

        public void selectWhatToReturn(Relationship relationship, QuerySpec query) throws WTException {
            super.selectWhatToReturn(relationship, query);
            int idx = query.getFromClause().getPosition(relationship.getLinkClass());
            query.setSelect(idx, true);
            // Reset per search; links are buffered because iterations are resolved in one batch.
            links = new ArrayList();
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#addElement(java.lang.Object)
         */
        public void addElement(Object results_row) throws WTException {
            links.add(((Object[])results_row)[0]);
        }

        /* (non-Javadoc)
         * @see wt.epm.structure.NavigateResultProcessor#processResults(wt.fc.collections.WTCollection)
         */
        public void processResults(WTCollection ids) throws WTException {
            // The set collapses links that share an other-side key, so each one is queried once.
            Set object_keys_other_side = new HashSet(links.size());
            for (Iterator iter = links.iterator(); iter.hasNext();) {
                BinaryLink link = (BinaryLink) iter.next();
                object_keys_other_side.add(otherSideRole.getReference(link).getKey());
            }
            iterationSelector.find(object_keys_other_side, true);
            
            for (Iterator iter = links.iterator(); iter.hasNext();) {
                BinaryLink link = (BinaryLink) iter.next();
                ObjectIdentifier iteration_id = (ObjectIdentifier) otherSideRole.getReference(link).getKey();
                // Each entry is [link, selected iteration]; the iteration may be null if the
                // config spec picks none.
                Persistable[] result = new Persistable[]{ link, iterationSelector.getIteration(iteration_id)};
                switch (resultType) {
                case COLLECTION:
                    ((Collection)results).add(result);
                break;
                case MAP:
                    // Lists, not sets, are used here, so every link is kept, grouped by the start
                    // object's key.
                    QueryKey master_iteration_id = role.getReference(link).getKey();
                    List links = (List) ((WTKeyedMap) results).get(master_iteration_id);
                    if (links == null) {
                        links = new ArrayList(10);
                        ((WTKeyedMap) results).put(master_iteration_id, links);
                    }
                    links.add(result);
                    break;
                }
            }
        }
    }

}
