/*
 * Looks up folders and cabinets by querying the persistence layer on every call. The class keeps
 * no per-call data in fields. Most public methods follow the same pattern: take a batch of
 * references or names, seed a result map or list with null slots in input order, build one
 * QuerySpec from the whole batch, and fill the slots from the returned rows. The two name lookups
 * record each requested (parent, name) key in a "needs" map from key to result index. They remove
 * each entry as its row arrives, so any entries left over become a FolderNotFoundException.
 * Cabinet name lookups and getParentToSubFoldersMap pass results through clone unless read_only is
 * set.
 */
package wt.folder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.inf.container.ClassicContainerNotFoundException;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipalReference;
import wt.ownership.OwnershipHelper;
import wt.pds.PersistenceCloner;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;

/**
 * Final, and its constructor is private, so the only instance is the one built inside Singleton.
 */
final class PassThruFolderCache implements FolderCache{
    private static final String RESOURCE = "wt.folder.folderResource" ;
    private static final String CLASSNAME = PassThruFolderCache.class.getName() ;
    private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME) ;
    private static final DebugWriter LOG = DEBUG ? DebugProperties.getWriter(CLASSNAME) : null ;
    /**
     * Attribute path of the cabinet owner's id, matched against the user ids in
     * getUserToCabinetMap.
     */
    private static final String OWNER_ID = "ownership.owner.key.id" ;

    /**
     * Holder idiom: the JVM runs this static initializer on the first getInstance call, lazily and
     * once, even under concurrent access. A constructor failure surfaces as
     * ExceptionInInitializerError, and later accesses then fail with NoClassDefFoundError.
     */
    static final class Singleton {
        static final PassThruFolderCache instance;
        static {
            try {
                instance = new PassThruFolderCache();
            } catch (Exception e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    /**
     * The singleton instance of the PassThruFolderCache class.
     */
    static PassThruFolderCache getInstance() {
        return Singleton.instance;
    }

    private PassThruFolderCache() {
        super();
    }

    /**
     * Returns what PersistenceCloner produces for the folder. Callers use it only for results
     * requested with read_only false.
     */
    private static Folder clone(Folder original){
        return (Folder)new PersistenceCloner(original).getClone() ;
    }

    /**
     * Maps each child reference to its parent. Every child is seeded with null, so children
     * without a SubFolderLink still appear as keys. The finished map is then handed to the query
     * as its target.
     */
    public WTValuedMap getChildToParentMap(WTCollection children,
                                           boolean read_only) throws WTException{
        if (DEBUG && DebugProperties.isTrace(this)) {
            LOG.enter(CLASSNAME, "getChildToParentMap", new Object[] {children});
        }

        // Sizes the map for exactly children.size() entries.
        WTValuedHashMap result = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(children.size())) ;

        QuerySpec qs = new QuerySpec() ;

        //SELECT SUB_FOLDER.CLASSNAME, SUB_FOLDER.IDA2A2
        int sub_folder_index = qs.appendClassList(SubFolder.class, false) ;
        // Only the subfolder's class name and id are selected (the false flag), not the whole
        // object.
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", sub_folder_index, false) ;
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", sub_folder_index, false) ;

        //FROM SUB_FOLDER,SUB_FOLDER_LINK,FOLDER
        int sub_folder_link_index = qs.appendClassList(SubFolderLink.class, false);
        // Folder is the only class added as selectable, so each row also carries the full parent
        // folder.
        int folder_index = qs.appendClassList(Folder.class, true);

        // The link's member role joins to the child and its folder role joins to the parent.
        // Together these tie each child row to its parent.
        qs.appendJoin(sub_folder_link_index, "member", sub_folder_index) ;
        qs.appendJoin(sub_folder_link_index, "folder", folder_index);

        //WHERE
        long[] children_ids = new long[children.size()] ;
        // i walks children_ids in the same order as the reference iterator, so the array holds one
        // id per child.
        int i = 0 ;
        for (Iterator it = children.referenceIterator(); it.hasNext();) {
            WTReference ref = (WTReference)it.next();
            children_ids[i] = ((ObjectIdentifier)ref.getKey()).getId() ;
            result.put(ref, null) ;
            ++i ;
        }

        // An IN condition over every child id, applied to the SubFolder entry of the class list.
        SearchCondition where = new SearchCondition(SubFolder.class, "thePersistInfo.theObjectIdentifier.id", children_ids) ;

        qs.appendWhere(where, new int[] {sub_folder_index}) ;

        PersistenceServerHelper.manager.query(qs,result) ;

        if (DEBUG && DebugProperties.isTrace(this)) {
            LOG.exit(CLASSNAME, "getChildToParentMap", result);
        }
        return result;
    }

    /**
     * Rebuilds an ObjectIdentifier from a row whose first two columns are class name and numeric
     * id. Failures are rethrown unchecked because the caller is ResultProcessor.addElement, which
     * cannot throw checked exceptions.
     */
    private ObjectIdentifier getOid(Object[] row){
        String classname = (String)row[0] ;
        Class clazz ;

        try{
            clazz = Class.forName(classname) ;
        }catch (Exception e) {
            throw new WTRuntimeException(e, "Couldn't find class during folder cache query") ;
        }

        long id = ((Number)row[1]).longValue() ;

        try {
            return ObjectIdentifier.newObjectIdentifier(clazz, id);
        } catch (WTException e) {
            throw new WTRuntimeException(e, "Couldn't construct an ObjectIdentifier with class: " + clazz + " and id: " + id) ;
        }
    }

    /**
     * Copies ids in the collection's iteration order; the array length equals oids.size().
     */
    private long[] getIdsFromOids(Collection oids){
        long[] ids = new long[oids.size()] ;
        int i = 0 ;
        for (Iterator it = oids.iterator(); it.hasNext();) {
            ObjectIdentifier oid = (ObjectIdentifier)it.next();
            ids[i] = oid.getId() ;
            ++i ;
        }
        return ids ;
    }

    /**
     * Positional lookup: slot k of the result is the subfolder named childNames[k] under
     * parentNames[k]. The result keeps input order, and the method throws FolderNotFoundException
     * if any pair is not found.
     */
    public WTList getSubFoldersByName(WTList parentNames,
                                    List childNames,
									boolean read_only)
    throws WTException {

        if (DEBUG && DebugProperties.isTrace(this)) {
            LOG.enter(CLASSNAME, "getSubFoldersByName", new Object[] {parentNames, childNames});
        }

        if(parentNames.size() != childNames.size())
            throw new IllegalArgumentException("Parent and child name parameters must have the same length.") ;

        QuerySpec qs = new QuerySpec() ;

        //SELECT FOLDER.CLASSNAME, FOLDER.IDA2A2, SUB_FOLDER.*
        //FROM FOLDER,SUB_FOLDER,SUB_FOLDER_LINK
        //WHERE
        int folder_index = qs.appendClassList(Folder.class, false) ;
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", folder_index, false) ;
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", folder_index, false) ;

        int sub_folder_link_index = qs.appendClassList(SubFolderLink.class, false);
        int sub_folder_index = qs.appendClassList(SubFolder.class, true);

        qs.appendJoin(sub_folder_link_index, "folder", folder_index) ;
        qs.appendJoin(sub_folder_link_index, "member", sub_folder_index) ;

        //Keep track of what's missing.  These will be filled in with the values upon querying,
        //causing this map to be cleared as well.
        Map needs = new HashMap(parentNames.size()) ;

        //Buffers the results that are returned from the query.
        List buffer = new ArrayList(needs.size()) ;

        //Build up the search conditions, and while we're at it, update the buffer and the need map.
        for(ListIterator it = childNames.listIterator(); it.hasNext();){
            String childName = (String)it.next() ;
            // With a single parent, index 0 is reused for every name; otherwise the parent at the
            // same position as the name is used.
            ObjectIdentifier parentId = (ObjectIdentifier)parentNames.getQueryKey(parentNames.size() == 1 ? 0 : it.previousIndex()) ;
            buffer.add(null) ;

            NamesToFoldersKey key = new NamesToFoldersKey(parentId, childName) ;

            Integer index = new Integer(it.previousIndex()) ;
            Object resultindex = needs.get(key);

            if(resultindex == null)
                needs.put(key, index) ;
            else if(resultindex instanceof Integer){
                List indexes = new ArrayList() ;
                indexes.add(resultindex) ;
                indexes.add(index) ;
                needs.put(key, indexes) ;
            }
            else {
                ((List)resultindex).add(index) ;
            }

            // Each name adds a clause of the form (link parent id = p AND subfolder name = n).
            // Repeated pairs add repeated clauses but share one needs entry.
            qs.appendOpenParen() ;

            qs.appendWhere(new SearchCondition(SubFolderLink.class, "roleAObjectRef.key.id", "=", parentId.getId()), new int[] {sub_folder_link_index}) ;
            qs.appendAnd() ;

            qs.appendWhere(new SearchCondition(SubFolder.class, "name", "=", childName), new int[] {sub_folder_index}) ;
            qs.appendCloseParen() ;

            // OR is only placed between clauses, so the last clause has no trailing operator.
            if(it.hasNext())
                qs.appendOr() ;
        }

        //And now for the query...
        for(QueryResult results = PersistenceHelper.manager.find(qs); results.hasMoreElements();){
            // Row layout follows the select order: [0] parent class name, [1] parent id, [2] the
            // subfolder.
            Object[] row = (Object[])results.nextElement() ;

            Class parent_clazz ;
            String classname = (String)row[0] ;
            // An exact match on the Cabinet class name picks Cabinet; every other parent class
            // name is treated as SubFolder.
            if (classname.equals("wt.folder.Cabinet")) {
                parent_clazz = Cabinet.class;
            } else {
                parent_clazz = SubFolder.class;
            }
            ObjectIdentifier parentId = ObjectIdentifier.newObjectIdentifier(parent_clazz, ((BigDecimal)row[1]).longValue()) ;

            SubFolder child = (SubFolder)row[2] ;

            NamesToFoldersKey key = new NamesToFoldersKey(parentId, child.getName()) ;

            // Removing the key means a pair is filled at most once. A second row for the same pair
            // finds nothing and throws. For example, needs {(p,a)->[0,2]} sets buffer[0] and
            // buffer[2] to the same child.
            Object put = needs.remove(key) ;

            if(put == null)
                throw new WTRuntimeException("Unexpected result folder: " + key) ;
            else if(put instanceof List) {
                for(Iterator it = ((List)put).iterator(); it.hasNext();)
                    if((put = buffer.set(((Integer)it.next()).intValue(), child)) != null)
                        throw new WTRuntimeException("Unexpectedly tried to map more than one result to the same result index. Previous: " + put + " New: " + key) ;
            }
            else if((put = buffer.set(((Integer)put).intValue(), child)) != null)
                throw new WTRuntimeException("Unexpectedly tried to map more than one result to the same result index. Previous: " + put + " New: " + key) ;
        }

        //If we missed anything, throw a FolderNotFoundException. Note that we need to construct a WTCollection
        //and a string array to pass along to display the problematic folders.
        if(!needs.isEmpty()){
            WTCollection parents = new WTArrayList(needs.size()) ;
            String[] childNames2 = new String[needs.size()] ;
            int i = 0 ;

            for(Iterator it = needs.keySet().iterator(); it.hasNext(); ++i){
                NamesToFoldersKey key = (NamesToFoldersKey)it.next() ;
                parents.add(key.parentOid) ;
                childNames2[i] = key.childName ;
            }

            Object[] params = new Object[] {IdentityFactory.getDisplayIdentities(parents), childNames2} ;
            WTMessage[] msgs = WTMessage.getMessages(RESOURCE, "62", params) ;
            throw new FolderNotFoundException((WTMessage) null, msgs) ;
        }

        // Copies the buffer in input order; after the check above every slot holds a subfolder.
        WTArrayList result = new WTArrayList(buffer) ;

        if (DEBUG && DebugProperties.isTrace(this)) {
            LOG.exit(CLASSNAME, "getSubFoldersByName", result);
        }
        return result;
    }

    /**
     * Delegates with throwerror true, so any missing cabinet raises FolderNotFoundException, and
     * wraps the plain list in a WTArrayList.
     */
    public WTList getCabinetsByName(WTList parentNames,
                                  List childNames,
                                  boolean read_only)
    throws WTException{

        if (DEBUG && DebugProperties.isTrace(this)) {
            LOG.enter(CLASSNAME, "getCabinetsByName", new Object[] {parentNames, childNames});
        }

        List result = getCabinetsByName(parentNames, childNames, read_only, true) ;

        WTArrayList tmp = new WTArrayList(result) ;
        if (DEBUG && DebugProperties.isTrace(this)) {
            LOG.exit(CLASSNAME, "getCabinetsByName", tmp);
        }
        return tmp ;
    }

    /**
     * Unlike getSubFoldersByName, this accepts a single parent shared by every name. It works in
     * three phases: record the needed keys, resolve personal cabinets asked for under the classic
     * container by looking them up in the exchange container, then query the rest directly. With
     * throwerror false, unmatched slots stay null instead of raising an error.
     */
    List getCabinetsByName(WTList parentNames, List childNames, boolean read_only, boolean throwerror)throws WTException{
        if(parentNames.size() != childNames.size() && parentNames.size() != 1)
            throw new IllegalArgumentException("Parent and child name parameters must have either the same number of elements, or there must be only 1 parent") ;

        // One null slot per requested name, filled by addCabinetToResultBuffer.
        int buffsize = childNames.size() ;
        List result = new ArrayList(buffsize) ;

        //Keep track of what's missing.  These will be filled in with the values upon querying,
        //causing this map to be cleared as well.
        Map needs = null ;

        for(ListIterator it = childNames.listIterator(); it.hasNext();){
            String childName = (String)it.next();
            ObjectIdentifier parentId = (ObjectIdentifier)parentNames.getQueryKey(parentNames.size() == 1 ? 0 : it.previousIndex()) ;
            NamesToFoldersKey key = new NamesToFoldersKey(parentId, childName) ;
            result.add(null) ;

            //Deal with record keeping for duplicate keys.
            Integer index = new Integer(it.previousIndex()) ;
            // Created on the first iteration, when previousIndex is 0, so its capacity is
            // buffsize. For an empty childNames it stays null and the method returns an empty
            // list.
            if(needs == null)
                needs = new HashMap(buffsize - it.previousIndex()) ;

            Object resultindex = needs.get(key);
            if(resultindex == null)
                needs.put(key, index) ;
            else if(resultindex instanceof Integer){
                List indexes = new LinkedList() ;
                indexes.add(resultindex) ;
                indexes.add(index) ;
                needs.put(key, indexes) ;
            }
            else {
                ((List)resultindex).add(index) ;
            }
        }

        ObjectIdentifier classicKey = null ;
        // A classic key is only looked for when this install property is set. If the classic
        // container is absent, the exception is ignored and classicKey stays null, which skips the
        // next phase.
        if( InstalledProperties.isInstalled("Windchill.WindchillPDM") ){
            try {
                classicKey = (ObjectIdentifier)WTContainerHelper.getClassicRef().getKey() ;
            } catch (ClassicContainerNotFoundException e) {
            }
        }

        // Runs only when some still-needed pair has the classic container among the requested
        // parents.
        if( needs != null && !needs.isEmpty() && classicKey != null && parentNames.contains(classicKey) ) {
            Map classicMap = null ;

            //Collect the cabinets requested under the classic container, so they can
            //also be looked up in the exchange container.
            for(Iterator it = needs.keySet().iterator(); it.hasNext();){
                NamesToFoldersKey key = (NamesToFoldersKey)it.next();

                if( !classicKey.equals(key.parentOid) )
                    continue ;

                if(classicMap == null)
                    classicMap = new HashMap() ;

                // Every key kept here has the classic parent, so the name alone identifies it and
                // serves as the map key.
                classicMap.put(key.childName, key) ;
            }

            if(classicMap != null){
                WTList parents = new WTArrayList(1) ;
                parents.add(WTContainerHelper.getExchangeRef()) ;

                //A recursive call...with read_only set to true.
                List classicCabinets = getCabinetsByName(parents, new ArrayList(classicMap.keySet()), true, false) ;

                //Filter out the cabinets that weren't found.
                WTList temp = null ;
                // Drops the null slots; temp is created on the first hit, sized for the slots
                // still remaining.
                for(ListIterator it = classicCabinets.listIterator(); it.hasNext();){
                    Object next = it.next();
                    if(next == null)
                        continue ;
                    if(temp == null)
                        temp = new WTArrayList(classicCabinets.size() - it.previousIndex()) ;
                    temp.add(next) ;
                }

                //Now, from the filtered list, find those which are personal cabinets.  Clear that key out of
                //the needs map, and then set the result into the appropriate positions.
                if(temp != null){
                    // Only personal cabinets from the exchange container fill the classic request.
                    // Any other match is ignored, so that name stays in needs for the direct query
                    // below. The caller's read_only decides whether the result is cloned.
                    for(Iterator it = temp.persistableIterator(); it.hasNext();){
                        Cabinet cab = (Cabinet)it.next() ;
                        if(cab != null && cab.isPersonalCabinet()) {
                            NamesToFoldersKey key = (NamesToFoldersKey)classicMap.get(cab.getName()) ;
                            if(key == null)
                                throw new WTRuntimeException("Could not find classic key for personal cabinet: " + cab) ;
                            addCabinetToResultBuffer(key, needs, result, cab, read_only) ;
                        }
                    }
                }
            }
        }

        //Handle the simple unique key. direct query.
        if(needs != null && !needs.isEmpty()){
            QuerySpec qs = new QuerySpec() ;
            qs.appendClassList(Cabinet.class, true) ;

            //First, get the two part unique key on cabinets.  This builds a query like:
            //  (CONTAINER_ID = currentParent AND PDCABINET_NAME = currentChild) OR
            //  (CONTAINER_ID = 1st? parent or currentParent AND PDCABINET_NAME = 1st? child or currentChild) ...
            //this goes for however many parent - child group combinations there are.
            for(Iterator it = needs.keySet().iterator(); it.hasNext();){
                NamesToFoldersKey key = (NamesToFoldersKey)it.next();
                qs.appendOpenParen() ;

                // Class index 0 is Cabinet, the only class in this query.
                qs.appendWhere(new SearchCondition(Cabinet.class, Cabinet.CONTAINER_ID, "=", key.parentOid.getId()), new int[] {0}) ;
                qs.appendAnd() ;
                qs.appendWhere(new SearchCondition(Cabinet.class, "name", "=", key.childName), new int[] {0}) ;
                qs.appendCloseParen() ;

                if(it.hasNext())
                    qs.appendOr() ;
            }

            WTArrayList cabs = new WTArrayList(needs.size()) ;

            PersistenceServerHelper.manager.query(qs, cabs) ;
            for(Iterator it = cabs.persistableIterator(); it.hasNext();){
                Cabinet cab = (Cabinet)it.next();
                // The key is rebuilt from the cabinet's own container and name, so it must equal a
                // requested key. A cabinet whose rebuilt key was never requested makes
                // addCabinetToResultBuffer throw.
                ObjectIdentifier key = (ObjectIdentifier)cab.getContainerReference().getKey() ;
                addCabinetToResultBuffer(new NamesToFoldersKey(key, cab.getName()), needs, result, cab, read_only) ;
            }

            // Callers passing false, such as the recursive lookup above, accept null slots for
            // missing cabinets instead of an exception.
            if(throwerror && !needs.isEmpty()){
                //If we missed anything, throw a FolderNotFoundException. Note that we need to construct a WTCollection
                //and a string array to pass along to display the problematic folders.
                WTCollection parents = new WTArrayList(needs.size()) ;
                String[] childNames2 = new String[needs.size()] ;
                int i = 0 ;

                for(Iterator it = needs.keySet().iterator(); it.hasNext(); ++i){
                    NamesToFoldersKey key = (NamesToFoldersKey)it.next() ;
                    parents.add(key.parentOid) ;
                    childNames2[i] = key.childName ;
                }

                Object[] params = new Object[] {IdentityFactory.getDisplayIdentities(parents), childNames2} ;
                WTMessage[] msgs = WTMessage.getMessages(RESOURCE, "63", params) ;
                throw new FolderNotFoundException((WTMessage) null, msgs) ;
            }
        }

        return result ;
    }

    /**
     * Moves one found cabinet into every result slot recorded for its key and removes the key from
     * needs. It throws if the key was not needed or a target slot is already filled. For example,
     * needs {(c,"Design")->[1,3]} sets slots 1 and 3 and leaves needs without that key.
     */
    private static void addCabinetToResultBuffer(NamesToFoldersKey key, Map needs, List result, Cabinet cab, boolean read_only)throws WTException{
        Object put = needs.remove(key) ;
        if(put == null)
            throw new WTRuntimeException("Unexpected result cabinet: " + key) ;
        else if(put instanceof List) {
            for(Iterator it = ((List)put).iterator(); it.hasNext();)
                if((put = result.set(((Integer)it.next()).intValue(), read_only ? cab : clone(cab))) != null)
                    throw new WTRuntimeException("Unexpectedly tried to map more than one result to the same result index. Previous: " + put + " New: " + key) ;
        }
        else if((put = result.set(((Integer)put).intValue(), read_only ? cab : clone(cab))) != null)
            throw new WTRuntimeException("Unexpectedly tried to map more than one result to the same result index. Previous: " + put + " New: " + key) ;
    }

    /**
     * Maps each user to their personal cabinet. Every user is seeded with null, so users without a
     * personal cabinet keep a null value.
     */
    public WTValuedMap getUserToCabinetMap(WTCollection users,boolean read_only)throws WTException{
        if (DEBUG && DebugProperties.isTrace(this)) {
            LOG.enter(CLASSNAME, "getUserToCabinetMap", new Object[] {users});
        }

        WTValuedHashMap result = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(users.size())) ;

        QuerySpec qs = new QuerySpec(Cabinet.class) ;

        long[] user_ids = new long[users.size()] ;
        int j = 0 ;
        for (Iterator it = users.referenceIterator(); it.hasNext();) {
            WTReference ref = (WTReference)it.next();
            user_ids[j] = ((ObjectIdentifier)ref.getKey()).getId() ;
            result.put(ref, null) ;
            ++j ;
        }

        // An IN condition over every user id, combined below with personalCabinet = TRUE.
        SearchCondition query = new SearchCondition(Cabinet.class, OWNER_ID, user_ids) ;

        qs.appendWhere(query, new int[] {0}) ;
        qs.appendAnd() ;
        qs.appendWhere(new SearchCondition(Cabinet.class, "personalCabinet", "TRUE"), new int[] {0}) ;

        Enumeration cabinets = PersistenceServerHelper.manager.query(qs) ;

        while (cabinets.hasMoreElements()) {
            Cabinet cab = (Cabinet)cabinets.nextElement() ;
            WTPrincipalReference owner = OwnershipHelper.getOwnerReference(cab) ;

            // The owner must be one of the seeded keys, and a non-null previous value means a
            // second personal cabinet was found for that user; both cases throw.
            if(!result.containsKey(owner))
                throw new WTRuntimeException("Unexpected result cabinet: " + cab) ;
            else if(result.put(owner, cab) != null)
                throw new WTRuntimeException("Unexpectedly found more than one personal cabinet for user : " + owner) ;
        }

        if (DEBUG && DebugProperties.isTrace(this)) {
            LOG.exit(CLASSNAME, "getUserToCabinetMap", result);
        }
        return result;
    }

    /**
     * Maps containers to sets of cabinets. A classic container gets a single set holding its own
     * cabinets, plus the exchange container's personal cabinets unless they are excluded, plus the
     * exchange default and system cabinets. All other containers share one IN query whose rows are
     * grouped by each cabinet's container reference.
     */
    public WTKeyedMap getContainerToCabinetMap(WTCollection containers,
                                               boolean excludePersonal,
											   boolean read_only
											   )
    throws WTException{
        if (DEBUG && DebugProperties.isTrace(this)) {
            LOG.enter(CLASSNAME, "getContainerToCabinetMap", new Object[] {containers, new Boolean(excludePersonal)});
        }

        WTKeyedHashMap result = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(containers.size())) ;

        long[] ids = new long[containers.size()] ;
        int count = 0 ;
        WTHashSet exchangeCabinets = null ;
        for (Iterator it = containers.referenceIterator(); it.hasNext();) {
            WTReference ref = (WTReference)it.next();
            ObjectIdentifier key = (ObjectIdentifier)ref.getKey() ;
            // Converts a plain reference to a container reference so isClassicRef can test it.
            WTContainerRef containerRef = (ref instanceof WTContainerRef) ? (WTContainerRef) ref : WTContainerRef.newWTContainerRef(key);
            if( WTContainerHelper.isClassicRef(containerRef) ) {
                //Collect the classic and exchange cabinets into one set, keyed by the classic container.
                exchangeCabinets = new WTHashSet() ;
                // The set is stored under the classic container's reference.
                result.put(ref, exchangeCabinets) ;

                QuerySpec qs = new QuerySpec(Cabinet.class) ;

                // Without excludePersonal the condition becomes: container is classic OR
                // (container is exchange AND personal). The parentheses keep the personal filter
                // bound to the exchange branch only.
                qs.appendWhere(WTContainerHelper.getWhereContainerIs(WTContainerHelper.getClassicRef()), new int[] {0}) ;
                if(excludePersonal){
                    qs.appendAnd() ;
                    qs.appendWhere(new SearchCondition(Cabinet.class, "personalCabinet", "FALSE"), new int[] {0}) ;
                }
                else {
                    qs.appendOr() ;
                    qs.appendOpenParen() ;
                    qs.appendWhere(WTContainerHelper.getWhereContainerIs(WTContainerHelper.getExchangeRef()), new int[] {0}) ;
                    qs.appendAnd() ;
                    qs.appendWhere(new SearchCondition(Cabinet.class, "personalCabinet", "TRUE"), new int[] {0}) ;
                    qs.appendCloseParen() ;
                }

                Enumeration results = PersistenceServerHelper.manager.query(qs) ;

                while(results.hasMoreElements())
                    exchangeCabinets.add((Cabinet)results.nextElement()) ;

                // Access enforcement is turned off to read the exchange container and its
                // cabinets, and the finally block restores the previous setting even when a call
                // throws.
                boolean accesscheck = SessionServerHelper.manager.setAccessEnforced(false) ;
                try {
                    WTContainer cont = WTContainerHelper.service.getExchangeContainer() ;
                    exchangeCabinets.add(cont.getDefaultCabinet()) ;
                    exchangeCabinets.add(cont.getSystemCabinet()) ;
                }
                finally{
                    SessionServerHelper.manager.setAccessEnforced(accesscheck) ;
                }
            }
            else {
                // count tracks how many non-classic containers were seen; their entries start as
                // null until cabinets are found.
                ids[count++] = key.getId() ;
                result.put(ref, null) ;
            }
        }

        // When no classic container was given, an empty set is stored under the first element of
        // containers, replacing any null seeded for it; the query below may add to that set.
        if(exchangeCabinets == null){
            exchangeCabinets = new WTHashSet() ;
            result.put((WTContainerRef) containers.toArray()[0], exchangeCabinets) ;
        }

        if(count > 0){
            QuerySpec qs = new QuerySpec() ;
            // Cabinet is the selectable class here, so each row is an Object[] with the cabinet at
            // row[0].
            qs.appendClassList(Cabinet.class, true) ;

            qs.appendWhere(new SearchCondition(Cabinet.class, Cabinet.CONTAINER_ID, ids), new int[] {0}) ;
            if(excludePersonal){
                qs.appendAnd() ;
                qs.appendWhere(new SearchCondition(Cabinet.class, "personalCabinet", "FALSE"), new int[] {0}) ;
            }

            Enumeration results = PersistenceServerHelper.manager.query(qs) ;

            while(results.hasMoreElements()){
                Object[] row = (Object[])results.nextElement() ;
                Cabinet cab = (Cabinet)row[0] ;
                WTContainerRef containerRef = cab.getContainerReference();

                // Groups by the cabinet's own container reference. A null from get, whether a
                // seeded value or an absent key, starts a new set.
                WTHashSet set = (WTHashSet)result.get(containerRef) ;
                if(set == null){
                    set = new WTHashSet() ;
                    result.put(containerRef, set) ;
                }

                set.add(cab) ;
            }
        }

        if (DEBUG && DebugProperties.isTrace(this)) {
            LOG.exit(CLASSNAME, "getContainerToCabinetMap", result);
        }
        return result;
    }

    /**
     * Maps each parent folder to the set of its direct subfolders. Every parent is seeded with
     * null, so parents without subfolders keep a null value. Rows are grouped by a ResultProcessor
     * as they stream in rather than collected first.
     */
    public WTKeyedMap getParentToSubFoldersMap(WTCollection parents, boolean read_only) throws WTException {

        if (DEBUG && DebugProperties.isTrace(this)) {
            LOG.enter(CLASSNAME, "getParentToSubFoldersMap", new Object[] {parents});
        }

        final int size = WTKeyedHashMap.getInitialCapacity(parents.size());
        final WTKeyedMap result = new WTKeyedHashMap(size) ;

        QuerySpec qs = new QuerySpec() ;

        //SELECT FOLDER.CLASSNAME, FOLDER.IDA2A2, SUB_FOLDER.*
        //FROM FOLDER,SUB_FOLDER_LINK,SUB_FOLDER
        //WHERE the link's parent id IN (x,y,z,...)
        int folder_index = qs.appendClassList(Folder.class, false) ;
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", folder_index, false) ;
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", folder_index, false) ;

        int sub_folder_link_index = qs.appendClassList(SubFolderLink.class, false) ;
        int sub_folder_index = qs.appendClassList(SubFolder.class, true) ;

        qs.appendJoin(sub_folder_link_index, "folder", folder_index) ;
        qs.appendJoin(sub_folder_link_index, "member", sub_folder_index) ;

        // Created on the first parent; it collects the parents' identifiers for the IN condition
        // below.
        List tmpids = null ;
		for (Iterator it = parents.referenceIterator(); it.hasNext();) {
			WTReference ref = (WTReference)it.next();
			ObjectIdentifier oid = (ObjectIdentifier)ref.getKey() ;
            result.put(ref, null) ;
            
            if(tmpids == null)
                tmpids = new LinkedList() ;

            tmpids.add(oid) ;
        }

        // Filters on the link's parent id, the same link column getSubFoldersByName compares
        // against a parent id.
        qs.appendWhere(new SearchCondition(SubFolderLink.class, "roleAObjectRef.key.id", getIdsFromOids(tmpids)), new int[] {sub_folder_link_index}) ;

        // Anonymous processor writing into the final result map; it also reads read_only to decide
        // whether to clone each subfolder.
        ResultProcessor processor = new ResultProcessor(){
            public void addElement(Object o){
                Object[] row = (Object[])o ;

                // The parent key is rebuilt from the row's class name and id columns through
                // getOid.
                ObjectIdentifier parent_oid = getOid(row) ;

                // The first subfolder for a parent creates its set, and later rows for that parent
                // add to it.
                WTSet set = (WTSet) result.get(parent_oid);
                if (set == null){
                    set = new WTHashSet();
                    result.put(parent_oid, set);
                }

                SubFolder sub_folder = (SubFolder)row[2] ;
                set.add(read_only ? sub_folder : PassThruFolderCache.clone(sub_folder)) ;
            }

            // Reports the number of entries currently in the result map.
            public int size() {
                return result.size() ;
            }
        } ;

        PersistenceServerHelper.manager.query(qs, processor) ;

        if (DEBUG && DebugProperties.isTrace(this)) {
            LOG.exit(CLASSNAME, "getParentToSubFoldersMap", result);
        }
        return result;
    }
}
