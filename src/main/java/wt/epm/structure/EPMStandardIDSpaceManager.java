/*
 * Keeps ID space records in step with EPMMemberLink objects by listening to persistence events.
 * Before a link with a dirty ID space container is stored or modified, it gets a newly saved
 * EPMIDGroup. After the store or modify, one EPMIDSpaceRecord is saved per remaining ID space
 * entry and the IDs are loaded back onto the link. When links are deleted or cleaned up, records
 * and groups that no surviving link references are removed. Flags in the MethodContext open short
 * windows in which the veto listeners let this manager store or delete records, while any
 * modification of a record is always refused.
 */
package wt.epm.structure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.epm.query.Query;
import wt.epm.util.log.EPMLogger;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.method.MethodContext;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.ufid.FederatableServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMStandardIDSpaceManager extends StandardManager implements EPMIDSpaceManager, Serializable {

    private static final String CLASSNAME = EPMStandardIDSpaceManager.class.getName();
    /**
     * Cached result of getLocalServerSpaceName, static and so shared by every instance; it stays
     * null until a local repository GUID is found.
     */
    private static String localServerSpaceName = null;

    private static final EPMLogger logger = EPMLogger.getLogger(EPMStandardIDSpaceManager.class);

    /**
     * MethodContext keys that mark this manager's own record saves and deletes, so the veto
     * listeners below can tell them apart from any other store or delete of a record.
     */
    private static final String IDSPACERECORD_STORE_IN_PROGRESS = "wt.epm.structure.EPMStandardIDSpaceManager.IDSPACERECORD_STORE_IN_PROGRESS";
    private static final String IDSPACERECORD_DELETE_IN_PROGRESS = "wt.epm.structure.EPMStandardIDSpaceManager.IDSPACERECORD_DELETE_IN_PROGRESS";

    protected void initialize() throws WTException {
        super.initialize();
    }

    /**
     * Registers all listeners at startup; registerEvents is left empty, so this is the only place
     * they are added.
     */
    protected void performStartupProcess() throws ManagerException {

        // Each link listener receives the whole batch of persisted objects and handles only its
        // EPMMemberLink subset; batches without links are ignored.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event) throws WTException, WTPropertyVetoException {
                WTCollection events = (WTCollection) ((PersistenceManagerEvent)event).getEventTarget();
                if(events.containsInstance(EPMMemberLink.class)){
                    WTCollection linkEvents = events.subCollection(EPMMemberLink.class);
                    processPreStoreAndModifyLinkEvent(linkEvents);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_STORE"));


        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event) throws WTException, WTPropertyVetoException {
                WTCollection events = (WTCollection) ((PersistenceManagerEvent)event).getEventTarget();
                if(events.containsInstance(EPMMemberLink.class)){
                    WTCollection linkEvents = events.subCollection(EPMMemberLink.class);
                    processPreStoreAndModifyLinkEvent(linkEvents);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));


        // The post-store and post-modify listeners share one handler, which creates records using
        // the groups assigned in the matching pre-event.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event) throws WTException, WTPropertyVetoException {
                WTCollection events = (WTCollection) ((PersistenceManagerEvent)event).getEventTarget();
                if(events.containsInstance(EPMMemberLink.class)){
                    WTCollection linkEvents = events.subCollection(EPMMemberLink.class);
                    processPostStoreAndModifyLinkEvent(linkEvents);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("POST_STORE"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event) throws WTException, WTPropertyVetoException {
                WTCollection events = (WTCollection) ((PersistenceManagerEvent)event).getEventTarget();
                if(events.containsInstance(EPMMemberLink.class)){
                    WTCollection linkEvents = events.subCollection(EPMMemberLink.class);
                    processPostStoreAndModifyLinkEvent(linkEvents);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("POST_MODIFY"));

        // After links are deleted, records whose group is no longer referenced by any remaining
        // link are removed.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event) throws WTException, WTPropertyVetoException {
                WTCollection events = (WTCollection) ((PersistenceManagerEvent)event).getEventTarget();
                if(events.containsInstance(EPMMemberLink.class)){
                    WTCollection linkEvents = events.subCollection(EPMMemberLink.class);
                    deleteIDSpaceRecords(linkEvents);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("POST_DELETE"));

        // The event target here is a keyed map rather than a collection; links are gathered from
        // every value that is a collection, and values of other types are skipped.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event) throws WTException{
                WTKeyedMap bulkPurgeEntries = (WTKeyedMap)((PersistenceManagerEvent)event).getEventTarget();
                Collection values = bulkPurgeEntries.values();
                WTCollection linkList = new WTHashSet();
                for(Object value : values){
                    if(value instanceof WTCollection){
                        WTCollection coll = (WTCollection)value;
                        linkList.addAll(coll.subCollection(EPMMemberLink.class));
                    }
                }
                // Deletion runs only when at least one link was found, so a purge without links
                // issues no query.
                if(!linkList.isEmpty()){
                    deleteIDSpaceRecords(linkList);
                }

            }
        }, PersistenceManagerEvent.generateEventKey("CLEANUP_LINK"));


        // ID space records may only be stored and deleted by this manager, and never modified
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            // The store flag is set only inside processPostStoreAndModifyLinkEvent, so any record
            // stored outside that call is vetoed.
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                WTCollection events = (WTCollection) ((PersistenceManagerEvent)event).getEventTarget();
                if(events.containsInstance(EPMIDSpaceRecord.class) &&  !isRecordStoreInProgress() ){
                    throw new WTException("Creation of EPMIDSpaceRecords is not allowed.");
                }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_STORE"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                WTCollection events = (WTCollection) ((PersistenceManagerEvent)event).getEventTarget();
                // No flag is checked here, so every modification of a record is refused, including
                // one made by this manager.
                if(events.containsInstance(EPMIDSpaceRecord.class)){
                    throw new WTException("Modification of EPMIDSpaceRecords is not allowed.");
                }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                WTCollection events = (WTCollection) ((PersistenceManagerEvent)event).getEventTarget();
                // Passes only while deleteIDSpaceRecords holds the delete flag; the whole batch,
                // including the EPMIDGroup objects deleted with the records, is checked together.
                if(events.containsInstance(EPMIDSpaceRecord.class) && !isRecordDeleteInProgress()){
                    throw new WTException("Deletion of EPMIDSpaceRecords is not allowed.");
                }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

    }

    public void registerEvents(ManagerService managerservice) {
    }

    /**
     * Factory that runs initialize before handing out the instance.
     */
    public static EPMStandardIDSpaceManager newEPMStandardIDSpaceManager() throws WTException {
        EPMStandardIDSpaceManager epmstandardidspacemanager = new EPMStandardIDSpaceManager();
        epmstandardidspacemanager.initialize();
        return epmstandardidspacemanager;
    }

    /**
     * Builds the name as "WINDCHILL:" followed by the local repository GUID; for a GUID of abc it
     * returns "WINDCHILL:abc". A null GUID returns null without caching, so the next call tries
     * again.
     */
    public String getLocalServerSpaceName() throws WTException{
        if (localServerSpaceName == null ){
            String localServerId =  FederatableServerHelper.getLocalRepository().getGuid();
            if (localServerId == null){
                return null;
            }
            localServerSpaceName =
                    "WINDCHILL:" + localServerId;
        }


        return localServerSpaceName;

    }

    /**
     * Null or empty input returns at once; otherwise only containers that report isRefreshRequired
     * are read from the database, all in one query.
     */
    public void refreshIDSpaceContainers(Collection<EPMIDSpaceContainer> containers)  throws WTException{
       if(containers == null || containers.isEmpty()){
             return ;
       }

        // Copied into a WTArrayList so persistableIterator can yield the containers as persistable
        // objects.
        WTCollection receptacle = new WTArrayList();
        receptacle.addAll(containers);

        WTCollection colls = new  WTHashSet();

        EPMIDSpaceContainer container = null;
        Iterator iter = receptacle.persistableIterator();
        while ( iter.hasNext() ){
            container = (EPMIDSpaceContainer)iter.next();
            if(container.isRefreshRequired()){
                colls.add(container);
            }
        }

        // Containers with no records in the database get no map entry, so populateIDsOnContainer
        // leaves them unchanged.
        if(!colls.isEmpty()){

            Map<EPMIDSpaceContainer, Collection<EPMIDSpaceRecord>> recordsMap = getIDSpaceRecords(colls);

            populateIDsOnContainer(recordsMap);
        }

    }


    /**
     * Adds each record's space name and ID to its container. The refresh key is held in the
     * MethodContext for the duration of the addID calls and removed afterwards.
     */
    private void populateIDsOnContainer(Map<EPMIDSpaceContainer, Collection<EPMIDSpaceRecord>> recordsMap) throws WTException {

        setKey("wt.epm.structure.EPMIDSpaceHelper.IDSPACECONTAINER_REFRESH_IN_PROGRESS", true);
        EPMIDSpaceRecord record = null;

        Collection<EPMIDSpaceRecord> receptacle = null;
        for (Map.Entry<EPMIDSpaceContainer, Collection<EPMIDSpaceRecord>> entry : recordsMap.entrySet()) {
            EPMIDSpaceContainer container = entry.getKey();

            receptacle = entry.getValue();
            // Containers whose record list is null or empty are skipped.
            if (receptacle == null || receptacle.isEmpty()) {
                continue;
            }
            WTCollection subList = new WTArrayList();
            subList.addAll(receptacle);

            Iterator iter = subList.persistableIterator();
            while (iter.hasNext()) {
                record = (EPMIDSpaceRecord) iter.next();
                container.addID(record.getSpaceName(), record.getID());
            }

        }

        setKey("wt.epm.structure.EPMIDSpaceHelper.IDSPACECONTAINER_REFRESH_IN_PROGRESS", false);

    }

    /**
     * Returns null for null input and an empty map when no container has a group. Otherwise one
     * query fetches all records of the collected groups, and each container is mapped to the
     * records of its own group. Containers without a matching record are left out of the map.
     */
    private Map<EPMIDSpaceContainer, Collection<EPMIDSpaceRecord>> getIDSpaceRecords(WTCollection receptacle) throws WTException{

        if(receptacle == null){
            return null;
        }

        Map<EPMIDSpaceContainer, Collection<EPMIDSpaceRecord>> recordMap = new HashMap<EPMIDSpaceContainer, Collection<EPMIDSpaceRecord>>();

        final Collection keys = collectGroupKeys(receptacle);
        if(keys.isEmpty()){
            return recordMap;
        }

        // The query selects each record together with its group reference, so the result can be
        // keyed by group.
        final StringBuilder hql = new StringBuilder("select ")
                .append("r.").append("groupReference").append(", ")
                .append("r ")
                .append(" from ").append(EPMIDSpaceRecord.class.getName()).append(" r ")
                .append(" where r.").append("groupReference").append(" in ")
                .append("(:idgroup) ");

        final Query query = new Query(hql.toString());
        query.setParam("idgroup", keys, "r."+"groupReference");

        // The result is keyed by EPMIDGroup, and each value is read back below as the collection
        // of records for that group.
        Map records = query.executeNoDistinct(EPMIDGroup.class, EPMIDSpaceRecord.class, "r."+"groupReference", "r");

        Collection<EPMIDSpaceRecord> recordList = null;
        EPMIDSpaceContainer container = null;

        Iterator iter = receptacle.persistableIterator();
        while(iter.hasNext()){
            container = (EPMIDSpaceContainer)iter.next();
            recordList = (Collection)records.get(container.getIDGroup());
            if(recordList != null){
                recordMap.put(container, recordList);
            }
        }

        return recordMap;

    }

    /**
     * Collects the group of each container and skips containers that have none. Containers sharing
     * a group add it once each, since a list is used; returns null for null input.
     */
    private Collection<EPMIDGroup> collectGroupKeys(WTCollection receptacle) throws WTException{
         if(receptacle == null ){
              return null;
         }
        Collection<EPMIDGroup> keys = new ArrayList<EPMIDGroup>();
        EPMIDSpaceContainer container = null;
        EPMIDGroup key = null;
        Iterator iter = receptacle.persistableIterator();
        while (iter.hasNext() ){
            container = (EPMIDSpaceContainer)iter.next();
            key = (EPMIDGroup)container.getIDGroup();
            if(key != null){
                 keys.add(key);
            }
        }

        return keys;
    }


    /**
     * Saves a new, empty EPMIDGroup and sets it on the container, so every call creates a separate
     * group. A property veto from the setter is rethrown as WTException.
     */
    private void assignIdGroupKey(EPMIDSpaceContainer container)throws WTException{
          try{
               container.setIDGroup((EPMIDGroup)PersistenceHelper.manager.save(new EPMIDGroup()));
          }catch(WTPropertyVetoException e){
               throw new WTException(e);
          }
    }




    /**
     * Runs before links are stored or modified. It handles only links whose ID space container is
     * dirty, prepares them for modification, and then gives each one a new group.
     */
    private void processPreStoreAndModifyLinkEvent(WTCollection receptacle) throws WTException {

        EPMMemberLink link = null;

        Iterator iter = null;
        WTCollection members = null;

        members = new WTHashSet();

        iter = receptacle.persistableIterator();
        while (iter.hasNext()) {
            link = (EPMMemberLink) iter.next();
            if (link.isIdSpaceContainerDirty() ){
                members.add(link);
            }
        }

        if(!members.isEmpty()){


               // Called on the whole set before any setIDGroup call changes these links inside the
               // pre-event.
               PersistenceHelper.manager.prepareForModification(members);

               iter = members.persistableIterator();
               while(iter.hasNext()){
                   assignIdGroupKey((EPMIDSpaceContainer)iter.next());
               }
        }

    }




    /**
     * Runs after links are stored or modified. Each dirty link's ID space map becomes one record
     * per entry, all records are saved in one batch, and the same records are then added back onto
     * their links.
     */
    private void processPostStoreAndModifyLinkEvent(WTCollection receptacle) throws WTException {

        EPMMemberLink link = null;
        Map idMap = null;
        Collection<EPMIDSpaceRecord> linkRecords = null;
        EPMIDSpaceRecord record = null;

        Iterator iter = null;
        WTCollection records = new WTArrayList();
        Map<EPMIDSpaceContainer, Collection<EPMIDSpaceRecord>> containerMap = new HashMap<EPMIDSpaceContainer, Collection<EPMIDSpaceRecord>>();

        iter = receptacle.persistableIterator();
        while (iter.hasNext()) {
            link = (EPMMemberLink) iter.next();

            if (link.isIdSpaceContainerDirty()) {
                // the local server space and the link's own identifier space get no record
                idMap = new HashMap();
                // Works on a copy, so removing the two excluded spaces leaves the link's own map
                // unchanged. For example, entries for the local server space, the link's own
                // identifier space and one other space produce one record.
                idMap.putAll(link.getIDSpaceInfo());
                idMap.remove(getLocalServerSpaceName());
                idMap.remove(link.getIdentifierSpaceName());

                linkRecords = new ArrayList<EPMIDSpaceRecord>();
                for (Object spaceKey : idMap.entrySet()) {
                    // Uses the group set in the pre-event, so records and link share the same
                    // EPMIDGroup.
                    record = EPMIDSpaceRecord.newEPMIDSpaceRecord(link.getIDGroup(), (String) ((Map.Entry)spaceKey).getKey(), ((Map.Entry)spaceKey).getValue());
                    linkRecords.add(record);
                    records.add(record);
                }

                // A link whose entries were all excluded gets no map entry.
                if(!linkRecords.isEmpty()){
                    containerMap.put(link, linkRecords);
                }


            }
        }

        if(!records.isEmpty() ){

        	// The flag must be set before the save, or the PRE_STORE veto listener would reject
        	// these records. It is removed only after populateIDsOnContainer has run.
        	setKey(IDSPACERECORD_STORE_IN_PROGRESS, true);
            PersistenceHelper.manager.save(records);
            populateIDsOnContainer(containerMap);
            setKey(IDSPACERECORD_STORE_IN_PROGRESS, false);

        }

    }

    /**
     * Finds records whose group belongs to one of the given links and is no longer referenced by
     * any member link. A group still used by another link keeps its records. The records and their
     * groups are then deleted in one call.
     */
    private void deleteIDSpaceRecords(WTCollection receptacle) throws WTException {

        Collection keys = collectGroupKeys(receptacle);
        // Also covers null input: collectGroupKeys returns null for a null collection.
        if (keys == null || keys.isEmpty()) {
            return;
        }

        // records whose group is no longer referenced by any member link
        final StringBuilder hql = new StringBuilder("select ")
                .append("r ")
                .append(" from ").append(EPMIDSpaceRecord.class.getName()).append(" r ")
                .append(" where r.").append("groupReference").append(" in ")
                .append("(:keys) ")
                .append(" and not exists ").append("(select 'x' ")
                .append(" from ").append(EPMMemberLink.class.getName()).append(" link ")
                .append(" where r.").append("groupReference").append(" = ")
                .append("link.").append("IDGroupReference")
                .append(")");
        final Query query = new Query(hql.toString());

        query.setParam("keys", keys);

        WTSet recordSet = new WTHashSet();
        // The hash set keeps each record only once.
        recordSet.addAll(query.executeList("r"));

        WTSet keySet = new WTHashSet();

        EPMIDSpaceRecord record = null;
        Iterator iter = recordSet.persistableIterator();
        while (iter.hasNext()) {
            record = (EPMIDSpaceRecord) iter.next();

            // Gathers the distinct groups of the orphaned records so they are deleted along with
            // them.
            keySet.add(record.getGroup());
        }

        // the orphaned groups are deleted together with their records
        recordSet.addAll(keySet);
        if(!recordSet.isEmpty()){
            // The delete flag lets this batch pass the PRE_DELETE veto listener.
            setKey(IDSPACERECORD_DELETE_IN_PROGRESS, true);
            PersistenceHelper.manager.delete(recordSet);
            setKey(IDSPACERECORD_DELETE_IN_PROGRESS, false);
        }

    }

    /**
     * True stores Boolean.TRUE, and false removes the key instead of storing FALSE, so readers
     * find it absent.
     */
    private void setKey(String key, boolean b) {
        if(b){
            MethodContext.getContext().put(key, Boolean.TRUE);
        }else{
           MethodContext.getContext().remove(key);
        }

    }

    /**
     * An absent key counts as false, so outside this manager's save the flag is off.
     */
    private boolean isRecordStoreInProgress(){
        Boolean record = (Boolean)MethodContext.getContext().get(IDSPACERECORD_STORE_IN_PROGRESS);
        return (record != null)? record.booleanValue() : false;
    }

    /**
     * Same rule for the delete flag: absent means no delete is in progress.
     */
    private boolean isRecordDeleteInProgress(){
        Boolean record = (Boolean)MethodContext.getContext().get(IDSPACERECORD_DELETE_IN_PROGRESS);
        return (record != null)? record.booleanValue() : false;
    }


}
