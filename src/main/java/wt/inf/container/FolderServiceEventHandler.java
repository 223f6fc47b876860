/*
 * Keeps the container of folder contents in step with folder moves, on the manager service's
 * folder events. The handler registers three listeners: before a folder change it checks
 * CHANGE_CONTEXT access, after the change it moves objects to new containers, and on the
 * pre-container-move event it marks the current transaction. Each folder event gets its own
 * ContainerChange, whose prepare step fills four object/container maps with only those targets
 * whose container really changes. doTheChange then freezes the maps, dispatches PRE_MOVE, updates
 * containers directly or through identity changes, batch-updates non-latest iterations and
 * possibly masters, and dispatches POST_MOVE.
 */
package wt.inf.container;

import java.util.Iterator;
import java.util.Map;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.IdentificationObject;
import wt.fc.IdentityHelper;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Cabinet;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderServiceEvent;
import wt.folder.SubFolder;
import wt.folder.SubFolderReference;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.LifeCycleTemplateMaster;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.SearchCondition;
import wt.services.ServiceEventListenerAdapter;
import wt.session.SessionServerHelper;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTAppServerPropertyHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.Mastered;

/**
 * Internal helper class for <code>wt.folder.FolderServiceEvent</code> handling.
 */
final class FolderServiceEventHandler {

    private static final String RESOURCE = "wt.inf.container.containerResource";
    private static final String CLASSNAME = FolderServiceEventHandler.class.getName();
    private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);
    /**
     * LOG is null unless debugging is on for this class, so any use of it has to be guarded by
     * DEBUG.
     */
    private static final DebugWriter LOG = DEBUG ? DebugProperties.getWriter(CLASSNAME) : null;

    /** The Iterated field holding the branch identifier */
    private static final String BRANCH_ID = "iterationInfo.branchId";

    /**
     * Key in the local transaction map that records that the pre-container-move event
     * was received in the current transaction.
     */
    private static final Object PRE_MOVE_EVENT_TRACKER = new Object();

    /**
     * Supplies the manager service that the listeners are registered on and that the move events
     * are dispatched through.
     */
    private final StandardWTContainerService service;

    /**
     * Registering happens during construction, so every handler built adds its own three
     * listeners, and a failed registration makes the constructor throw.
     */
    FolderServiceEventHandler(final StandardWTContainerService newService) throws WTException {
        service = newService;
        addEventListeners();
    }

    private void addEventListeners() throws WTException {

        // Runs after the folder change, so the targets already sit in their new folders. A new
        // ContainerChange per event means no map state carries over from one event to the next.
        service.getManagerService().addEventListener
                (
                        new ServiceEventListenerAdapter(service.getConceptualClassname()) {
                            @Override
                            public void notifyVetoableMultiObjectEvent(final Object anEventDescriptor) throws WTException {
                                FolderServiceEvent event = (FolderServiceEvent) anEventDescriptor;
                                ContainerChange perform = new ContainerChange();
                                try {
                                    perform.changeContainers(event);
                                } catch (WTException wte) {
                                    throw wte;
                                } catch (Throwable throwable) {
                                    throw throwable;
                                }
                            }
                        },
                        FolderServiceEvent.generateEventKey("POST_CHANGE_FOLDER")
                );
        // Runs before the folder change, so a missing CHANGE_CONTEXT permission vetoes the whole
        // move before any folder or container is changed.
        service.getManagerService().addEventListener
                (
                        new ServiceEventListenerAdapter(service.getConceptualClassname()) {
                            public void notifyVetoableMultiObjectEvent(final Object anEventDescriptor) throws WTException {
                                FolderServiceEvent event = (FolderServiceEvent) anEventDescriptor;
                                ContainerChange perform = new ContainerChange();
                                try {
                                    perform.checkAccess(event);
                                } catch (WTException wte) {
                                    throw wte;
                                } catch (Throwable throwable) {
                                    throw throwable;
                                }
                            }
                        },
                        FolderServiceEvent.generateEventKey("PRE_CHANGE_FOLDER")
                );

        // Resolve PRE_CONTAINER_MOVE from ContainerMoveEvent via reflection. Outside an
        // app server deployment a missing DataOps module is fatal.
        String preContainerMove = "PRE_CONTAINER_MOVE";
        try {
            // Reads the event name from the static PRE_CONTAINER_MOVE constant. Because the field
            // is static, the argument passed to get is ignored.
            Class c = Class.forName("wt.dataops.containermove.ContainerMoveEvent");
            preContainerMove = (String) c.getDeclaredField("PRE_CONTAINER_MOVE").get(c);
        } catch (Exception e) {
            // Inside an app server deployment a failed lookup leaves the literal
            // "PRE_CONTAINER_MOVE" in place. Elsewhere the RuntimeException leaves the
            // constructor, so the handler is never created.
            if (WTAppServerPropertyHelper.isAppServerDeployment()) {
                // keep the default event name
            } else {
                throw new RuntimeException("Module dependency failure from Foundation on DataOps!");
            }
        }

        // Its only effect is the Boolean.TRUE flag in the transaction's local map, which
        // changeContainers reads later in the same transaction to skip the master updates.
        service.getManagerService().addEventListener
                (
                        new ServiceEventListenerAdapter(service.getConceptualClassname()) {
                            @Override
                            public void notifyVetoableMultiObjectEvent(final Object theEvent) throws WTException {
                                try {

                                    // Record that the pre-container-move event was received in this transaction.
                                    Transaction.getCurrentTransaction().getLocalMap().put(PRE_MOVE_EVENT_TRACKER, Boolean.TRUE);

                                } catch (Throwable throwable) {
                                    throw throwable;
                                }
                            }
                        },
                        FolderServiceEvent.generateEventKey(preContainerMove)
                );

    }

    /**
     * Holds the four move maps for a single event. All four stay null until prepare finds the
     * first target whose container changes, so a null containedToDestinations means there is
     * nothing to move.
     */
    final class ContainerChange {

        WTValuedMap containedToDestinations;
        WTValuedMap containedToSources;
        WTKeyedMap destinationsToContained;
        WTKeyedMap sourcesToContained;

        /**
         * Runs the same filtering as the real move. Access is checked on the keys of
         * containedToSources, so a LifeCycleTemplate is checked through its master. If nothing
         * would change container, no check is made.
         */
        void checkAccess(final FolderServiceEvent anEvent) throws WTException {

            prepare(anEvent.getTargetsToDestinations());

            if (containedToSources == null) {
                return;
            }
            AccessControlHelper.manager.checkAccess(containedToSources.wtKeySet(), AccessPermission.CHANGE_CONTEXT);

            // Clearing this map makes any later prepare on this instance allocate fresh maps
            // instead of adding to these ones.
            containedToDestinations = null;

        }

        /**
         * Splits the event targets into folders and everything else while keeping each target's
         * destination folder. Every key is cast to FolderEntry.
         */
        void splitFolderEventTargets(final FolderServiceEvent anEvent, final WTValuedMap folderTargets, final WTValuedMap otherTargets) throws WTException {
            for (Iterator i = anEvent.getTargetsToDestinations().entrySet().iterator(); i.hasNext();) {
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry)i.next();
                FolderEntry entryC = (FolderEntry) entry.getKeyAsPersistable();
                if (entryC instanceof Folder) {
                    folderTargets.put(entryC, entry.getValue());
                } else {
                    otherTargets.put(entryC, entry.getValue());
                }
            }
        }

        /**
         * Each call works only on the given map, but it adds into this instance's maps, so the
         * caller has to reset containedToDestinations between groups.
         */
        void prepareAndChangeContainer(final WTValuedMap sourcesToDests, boolean alreadyPreMoveFired) throws WTException {
            prepare(sourcesToDests);
            doTheChange(alreadyPreMoveFired);
        }

        /**
         * The order matters: maps are frozen before PRE_MOVE, so listeners get read-only views,
         * and a listener that vetoes PRE_MOVE stops the move before anything is written.
         */
        void doTheChange(boolean alreadyPreMoveFired) throws WTException {
            if (containedToDestinations == null) {
                return;
            }

            freeze();

            dispatch("PRE_MOVE");

            // Put all objects that need to be updated into a collection so that updating of their
            // persistent state can be done with one update at the end.
            WTCollection up = new WTArrayList();

            // Objects identified within their container get their identification object pointed
            // at the destination container and are changed through IdentityHelper.
            WTKeyedMap identityUp = new WTKeyedHashMap();

            // Each key here has already passed the prepare filters, and its value is the
            // referenced destination container, not a folder.
            for (Iterator iter = containedToDestinations.entrySet().iterator(); iter.hasNext(); ) {

                // For each object/destination container pair, update the object.
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry)iter.next();
                WTContained contained = (WTContained) entry.getKeyAsPersistable();
                WTContainer container = (WTContainer) entry.getValueAsPersistable();

                try {

                    // Identified objects do not get setContainer. Their identification object's
                    // container reference is changed instead, and the change is made by
                    // IdentityHelper together with the others below.
                    if (contained instanceof WTContainedIdentified) {

                        WTContainedIdentified cid = (WTContainedIdentified) contained;
                        IdentificationObject newId = cid.getIdentificationObject();
                        ((WTContainerNamespace) newId).setContainerReference(
                                WTContainerRef.newWTContainerRef(container)
                        );
                        identityUp.connect(cid, newId, containedToDestinations);

                    } else {

                        contained.setContainer(container);
                        up.connect(contained, containedToDestinations.wtKeySet());
                    }
                } catch (WTPropertyVetoException wpve) {
                    // A vetoed property change becomes an unchecked WTRuntimeException, so it
                    // leaves without the POST_MOVE dispatch.
                    throw new WTRuntimeException(wpve);
                }
            }

            // The plain contained objects are written in one update call instead of one call per
            // object.
            if (!up.isEmpty()) {
                PersistenceServerHelper.manager.update(up, false);
            }

            if (!identityUp.isEmpty()) {
                // Access enforcement is turned off while the identities are changed.
                boolean original = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    IdentityHelper.service.changeIdentities(identityUp);

                } finally {
                    // Restored in finally, so access enforcement comes back to its prior state
                    // even when changeIdentities throws.
                    SessionServerHelper.manager.setAccessEnforced(original);
                }
            }

            // Point the non-latest iterations, and unless a pre-container-move event was received
            // their masters, at the destination container with batch updates.
            for (Iterator iter = destinationsToContained.entrySet().iterator(); iter.hasNext(); ) {

                WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iter.next();
                WTSet sources = (WTSet) entry.getValue();
                // Only Iterated objects get the row-level batch updates. A destination whose moved
                // objects include no Iterated ones is skipped.
                sources = (WTSet) sources.subCollection(Iterated.class);

                // If no objects in the set are iterated objects, then don't bother with the update.
                if (sources.isEmpty()) {
                    continue;
                }

                WTContainer destination = (WTContainer) entry.getKeyAsPersistable();
                // The destination's object id becomes the new containerID column value. For
                // example, a destination with id 42 of class X gets containerID 42 and a key
                // classname column holding X's class name.
                Long containerOid = new Long(PersistenceHelper.getObjectIdentifier(destination).getId());
                String containerClassname = destination.getClass().getName();

                // One batch spec per concrete class, because each spec targets a single class
                // table.
                Iterator classes = sources.classIterator();
                while (classes.hasNext()) {
                    Class iteratedClass = (Class)classes.next();
                    UpdateBatchSpec spec = new UpdateBatchSpec();
                    try {
                        spec.setTarget(new ClassTableExpression(iteratedClass));
                        spec.setUpdateColumns(
                                new UpdateColumnExpression[] { new UpdateColumnExpression(new ClassAttribute
                                        (WTContained.class, WTContained.CONTAINER_ID), new ConstantExpression(containerOid)),
                                        new UpdateColumnExpression(new ClassAttribute(WTContained.class,
                                                "containerReference" + "." + "key.classname"),
                                                ConstantExpression.newExpression(containerClassname))});
                        // The branchId column is matched against the id array built from this
                        // class's moved objects only.
                        spec.appendWhere
                                (
                                        new SearchCondition
                                                (Iterated.class, BRANCH_ID,
                                                        (new WTArrayList(sources.subCollection(iteratedClass, false), 2))
                                                                .toIdArray()
                                                ),
                                        LogicalOperator.AND
                                );
                        // Restrict to the non-latest iterations.
                        spec.appendWhere
                                (
                                        new SearchCondition(Iterated.class, "iterationInfo.latest", "FALSE"),
                                        LogicalOperator.AND
                                );
                    } catch (WTPropertyVetoException wtpve) {
                        throw new WTRuntimeException(wtpve);
                    }
                    // Runs once per destination and class pair, so n destinations with m classes
                    // each give n times m updates, plus the same number again for masters when
                    // those are updated.
                    PersistenceServerHelper.manager.execute(spec);

                    // Unless a pre-container-move event was received, also point the masters
                    // at the new container.
                    if (!alreadyPreMoveFired) {
                        // The masters are collected from this class's moved iterations, and the
                        // set drops duplicates, so several iterations sharing a master add it
                        // once.
                        WTSet masters = new WTHashSet();
                        ClassTableExpression c = null;
                        for (Iterator i = sources.subCollection(iteratedClass, false).persistableCollection().iterator(); i.hasNext();) {
                            Iterated iterated = (Iterated) i.next();
                            masters.add(iterated.getMaster());
                            // Only the first master's class decides the target table. c is never
                            // null here, because classIterator yields only classes that have at
                            // least one member in sources.
                            if (c == null) {
                                c = new ClassTableExpression(iterated.getMaster().getClass());
                            }
                        }
                        try {
                            spec = new UpdateBatchSpec();
                            spec.setTarget(c);
                            spec.setUpdateColumns
                                    (new UpdateColumnExpression[]{
                                            new UpdateColumnExpression
                                                    (new ClassAttribute(WTContained.class, WTContained.CONTAINER_ID), new ConstantExpression(containerOid)),
                                            new UpdateColumnExpression(
                                                    new ClassAttribute(WTContained.class, "containerReference" + "." + "key.classname"),
                                                    ConstantExpression.newExpression(containerClassname))});
                            // Matches master rows by object id, unlike the iteration update above,
                            // which filters on branchId.
                            spec.setWhere(new SearchCondition(Mastered.class,
                                    "thePersistInfo.theObjectIdentifier.id",
                                    masters.toIdArray(),
                                    false));
                        } catch (WTPropertyVetoException wpve) {
                            throw new WTRuntimeException(wpve);
                        }
                        PersistenceServerHelper.manager.execute(spec);
                    }
                }
            }
            // Fires only after all updates above have succeeded. Any exception earlier means
            // POST_MOVE is not dispatched.
            dispatch("POST_MOVE");
        }

        /**
         * Folder targets are processed first and in a separate pass, so subfolder moves are
         * applied and announced before the moves of the objects they contain.
         */
        void changeContainers(final FolderServiceEvent anEvent) throws WTException {

            // true when a pre-container-move event was received in the current transaction
            boolean alreadyPreMoveFired =  Transaction.getInContext(PRE_MOVE_EVENT_TRACKER, false, false) == null ? false : ((Boolean)Transaction.getInContext(PRE_MOVE_EVENT_TRACKER, false, false)).booleanValue();
            WTValuedHashMap folderTargets = new WTValuedHashMap();
            WTValuedHashMap otherTargets = new WTValuedHashMap();
            splitFolderEventTargets(anEvent, folderTargets, otherTargets);
            prepareAndChangeContainer(folderTargets, alreadyPreMoveFired);
            // After the first pass the maps are frozen read-only. Clearing this one makes prepare
            // allocate four new maps for the second group. If the second group has no qualifying
            // targets, the null also makes doTheChange return without repeating the first group's
            // work.
            containedToDestinations = null;
            prepareAndChangeContainer(otherTargets, alreadyPreMoveFired);

        }

        /**
         * Every dispatch carries the four maps as they are now, so after freeze listeners see the
         * read-only views. dispatchVetoableMultiObjectEvent lets a listener stop the move by
         * throwing.
         */
        void dispatch(final String subEvent) throws WTException {
            WTContainerMoveEvent event = new WTContainerMoveEvent
                    (
                            subEvent,
                            containedToDestinations,
                            containedToSources,
                            destinationsToContained,
                            sourcesToContained
                    );

            service.getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
        }

        /**
         * A target is skipped when it is neither a LifeCycleTemplate nor WTContained, when its
         * source or destination is in a personal cabinet, or when its container does not change. A
         * target is also skipped when a classic-container object goes to the classic default or
         * system cabinet.
         */
        void prepare(final WTValuedMap targets) throws WTException {
            // Go through the entries
            for (Iterator i = targets.entrySet().iterator(); i.hasNext(); ) {
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) i.next();
                FolderEntry entryC = (FolderEntry) entry.getKeyAsPersistable();
                // If we're dealing with objects in personal cabinets then there's
                // no work to do for those objects
                LifeCycleTemplateMaster entryMaster = null;
                if (entryC instanceof LifeCycleTemplate) {
                    // A LifeCycleTemplate is tracked through its master, so the master, not the
                    // template, gets the new container.
                    entryMaster = (LifeCycleTemplateMaster) ((LifeCycleTemplate) entryC).getMasterReference().getObject();
                } else if (!(entryC instanceof WTContained)) {
                    continue;
                }
                if  (entryC.getCabinetReference().isPersonalCabinet()) {
                    continue;
                }
                // nor when the destination is in a personal cabinet
                final Folder destination = (Folder) entry.getValueAsPersistable();
                if (destination.getCabinetReference().isPersonalCabinet()) {
                    continue;
                }

                // Get the source container.
                WTContainerRef sourceCR;
                if (entryC instanceof  LifeCycleTemplate) {
                    sourceCR = WTContainerHelper.getContainerRef(entryMaster);
                } else {
                    sourceCR = WTContainerHelper.getContainerRef((WTContained)entryC);
                }
                // Container of the destination folder.
                WTContainerRef destCR = WTContainerHelper.getContainerRef(destination);
                if (sourceCR.equals(destCR)) {
                    if (entryC instanceof SubFolder) {
                        // A subfolder staying in its container still moves if one of its moved
                        // parent folders goes to another container.
                        SubFolder subFolder = (SubFolder) entryC;
                        SubFolderReference subfolderRef = null;
                        // Walks up while the parent folder reference is set, has a key, and is
                        // itself an event target. Each step takes the container of the folder that
                        // parent goes to.
                        while ((subfolderRef = subFolder.getParentFolder()) != null &&
                                subfolderRef.getKey() != null && targets.containsKey(subfolderRef) ) {
                            destCR =
                                    WTContainerHelper.getContainerRef((Folder) targets.getPersistable(subfolderRef));
                            // For example, a subfolder that stays in container A but whose parent
                            // goes to container B is treated as moving to B.
                            if (!sourceCR.equals(destCR)) {
                                break;
                            }
                            // Stop at a cabinet.
                            Folder f =  (Folder) targets.getPersistable(subfolderRef);
                            if (f instanceof Cabinet) {
                                break;
                            }
                            // The walk then continues from the parent's destination folder, whose
                            // own parent is checked against the targets.
                            subFolder = (SubFolder)f;
                        }
                        // Still in the source container: nothing to do.
                        if (sourceCR.equals(destCR)) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                // Targets from the classic container that go to its default or system cabinet keep
                // their container.
                if (WTContainerHelper.isClassicRef(sourceCR) &&
                        (WTContainerHelper.service.getClassicContainer().getDefaultCabinet().equals(destination) ||
                                WTContainerHelper.service.getClassicContainer().getSystemCabinet().equals(destination))) {
                    // Do nothing.
                    continue;
                }

                // All four maps are allocated together on the first qualifying target, so none of
                // them is null once containedToDestinations is set.
                if (containedToDestinations == null) {
                    containedToDestinations = new WTValuedHashMap();
                    containedToSources = new WTValuedHashMap();
                    destinationsToContained = new WTKeyedHashMap();
                    sourcesToContained = new WTKeyedHashMap();
                }
                if (entryC instanceof LifeCycleTemplate) {
                    // The master and the resolved source and destination containers are recorded,
                    // not the template and folders.
                    addTarget(entryMaster, sourceCR.getReferencedContainer(), destCR.getReferencedContainer());
                } else {
                    addTarget((WTContained) entryC, sourceCR.getReferencedContainer(), destCR.getReferencedContainer());
                }
            }
        }

        /**
         * Adds one object to all four maps: its destination, its source, and its membership in the
         * per-destination and per-source sets. A repeated object overwrites its destination entry
         * and is not added twice to the sets.
         */
        void addTarget(final WTContained anObject, final WTContainer fromWhere, final WTContainer toWhere) {
            containedToDestinations.put(anObject, toWhere);
            containedToSources.connect(anObject, fromWhere, containedToDestinations);

            WTSet containedSet = (WTSet) destinationsToContained.get(toWhere);
            // The set for a container is created the first time an object for that container is
            // added.
            if (containedSet == null) {
                containedSet = new WTHashSet();
                destinationsToContained.put(toWhere, containedSet);
            }
            containedSet.connect(anObject, containedToDestinations.wtKeySet());

            containedSet = (WTSet) sourcesToContained.get(fromWhere);
            if (containedSet == null) {
                containedSet = new WTHashSet();
                sourcesToContained.put(fromWhere, containedSet);
            }
            containedSet.connect(anObject, containedToDestinations.wtKeySet());

        }

        /**
         * Replaces each map, and each set inside the two keyed maps, with an unmodifiable view.
         * The maps should be frozen only once all addTarget calls are done, because later
         * additions to them are refused.
         */
        void freeze() throws WTException {
            containedToDestinations = CollectionsHelper.unmodifiableWTValuedMap(containedToDestinations);
            containedToSources = CollectionsHelper.unmodifiableWTValuedMap(containedToSources);
            destinationsToContained = CollectionsHelper.unmodifiableWTKeyedMap(destinationsToContained);
            // The keyed map is wrapped first and the set values are replaced through its entries,
            // so listeners cannot change the per-container sets either.
            for (Iterator i = destinationsToContained.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry)i.next();
                WTSet value = (WTSet)entry.getValue();
                entry.setValue(CollectionsHelper.unmodifiableWTSet(value));
            }
            sourcesToContained = CollectionsHelper.unmodifiableWTKeyedMap(sourcesToContained);
            for (Iterator i = sourcesToContained.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry)i.next();
                WTSet value = (WTSet)entry.getValue();
                entry.setValue(CollectionsHelper.unmodifiableWTSet(value));
            }
        }

    }

}
