package wt.build;

import com.ptc.windchill.option.model.ChoiceMappableChoiceLink;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import wt.epm.workspaces.BaselineServiceUtility;
import wt.epm.workspaces.EPMWorkspaceManagerEvent;
import wt.events.KeyedEvent;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.iba.value.IBAHolder;
import wt.identity.IdentityFactory;
import wt.method.MethodContext;
import wt.occurrence.OccurrenceEvent;
import wt.occurrence.UsesOccurrence;
import wt.occurrence.UsesOccurrenceUserIBAs;
import wt.part.PartUsesOccurrence;
import wt.part.WTPartUsageLink;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlServiceEvent;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.wip.WorkInProgressServiceEvent;

/**
 * Build service manager. At startup it registers listeners for persistence, version control,
 * work-in-progress, workspace and occurrence events. It vetoes direct changes to build history and
 * hands other build objects to the process and validate methods.
 */
public class StandardBuildService extends StandardManager implements BuildService, Serializable {

    /**
     * Register listeners.
     **/
    @Override
    protected void performStartupProcess() throws ManagerException {
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        PersistenceManagerEvent persistenceManagerEvent = (PersistenceManagerEvent) objectEvent;
                        Object eventObject = persistenceManagerEvent.getEventTarget();
                        // Only collection targets are handled; any other target passes this
                        // listener without effect.
                        if (eventObject instanceof WTCollection) {
                            // Build history is looked up first but vetoed only after occurrences
                            // and buildable objects are processed. An exception from those steps
                            // takes precedence over the history veto.
                            WTCollection buildHistoryCollection = ((WTCollection) eventObject).subCollection(BuildHistory.class);
                            WTCollection occurrences = ((WTCollection) eventObject).subCollection(
                                    BuildableOccurrence.class);
                            if (occurrences.size() > 0) {
                                processPreModifyOccurrences(occurrences, persistenceManagerEvent);
                            }
                            WTCollection buildableObjects = ((WTCollection) eventObject).subCollection(
                                    BuildableObject.class);
                            if (buildableObjects.size() > 0) {
                                // Buildable objects are first narrowed by
                                // getObjectsParticipatingInBuild. The PRE_STORE listener passes
                                // them unfiltered to a different method.
                                processBuildableObjects(getObjectsParticipatingInBuild(buildableObjects),
                                        persistenceManagerEvent);
                            }
                            if (buildHistoryCollection.size() > 0) {
                                vetoBuildHistoryAction(buildHistoryCollection);
                            }
                            final WTCollection ibaHolders = ((WTCollection) eventObject).subCollection(
                                    IBAHolder.class, true);
                            if (ibaHolders.size() > 0) {
                                processIBAHolders(ibaHolders, persistenceManagerEvent);
                            }
                            final WTCollection choiceLinks = ((WTCollection) eventObject).subCollection(ChoiceMappableChoiceLink.class);
                            // Choice links are the last step, so this return only skips their
                            // processing.
                            if (choiceLinks.isEmpty()) {
                                return;
                            }
                            processChoiceMappableChoiceLink(choiceLinks, persistenceManagerEvent);
                        }
                    }
                },
                PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

        // Delete handling: buildable objects, then the history veto, then build sources, then
        // build targets, then choice links. Unlike modify and store, IBA holders are not processed
        // here.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        PersistenceManagerEvent persistenceManagerEvent = (PersistenceManagerEvent) objectEvent;
                        Object eventObject = persistenceManagerEvent.getEventTarget();
                        if (eventObject instanceof WTCollection) {
                            WTCollection buildHistoryCollection = ((WTCollection) eventObject).subCollection(BuildHistory.class);
                            WTCollection buildSourceCollection = ((WTCollection) eventObject).subCollection(
                                    BuildSource.class);
                            WTCollection buildTargetCollection = ((WTCollection) eventObject).subCollection(
                                    BuildTarget.class);
                            WTCollection buildableObjects = ((WTCollection) eventObject).subCollection(
                                    BuildableObject.class);
                            if (buildableObjects.size() > 0) {
                                processBuildableObjects(getObjectsParticipatingInBuild(buildableObjects),
                                        persistenceManagerEvent);
                            }
                            if (buildHistoryCollection.size() > 0) {
                                vetoBuildHistoryAction(buildHistoryCollection);
                            }
                            if (buildSourceCollection.size() > 0) {
                                processBuildSourceEvent(buildSourceCollection, persistenceManagerEvent);
                            }
                            if (buildTargetCollection.size() > 0) {
                                processBuildTargetEvent(buildTargetCollection, persistenceManagerEvent);
                            }
                            WTCollection collection = ((WTCollection) eventObject).subCollection(ChoiceMappableChoiceLink.class);
                            if (collection.isEmpty()) {
                                return;
                            }
                            processChoiceMappableChoiceLink(collection, persistenceManagerEvent);
                        }
                    }
                },
                PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        PersistenceManagerEvent persistenceManagerEvent = (PersistenceManagerEvent) objectEvent;
                        Object eventObject = persistenceManagerEvent.getEventTarget();
                        if (eventObject instanceof WTCollection) {
                            // Store handling starts with IBA holders, taken as
                            // UsesOccurrenceUserIBAs rather than IBAHolder, before the history
                            // veto. An IBA error is therefore reported before a history veto.
                            WTCollection buildRuleCollection = ((WTCollection) eventObject).subCollection(BuildRule.class);
                            WTCollection buildHistoryCollection = ((WTCollection) eventObject).subCollection(BuildHistory.class);
                            WTCollection ibaHolders = ((WTCollection) eventObject).subCollection(
                                    UsesOccurrenceUserIBAs.class, true);
                            if (ibaHolders.size() > 0) {
                                processIBAHolders(ibaHolders, persistenceManagerEvent);
                            }
                            if (buildHistoryCollection.size() > 0) {
                                vetoBuildHistoryAction(buildHistoryCollection);
                            }
                            if (buildRuleCollection.size() > 0) {
                                processBuildRuleEvents(buildRuleCollection, persistenceManagerEvent);
                            }
                            WTCollection buildableObjects = ((WTCollection) eventObject).subCollection(
                                    BuildableObject.class);
                            if (buildableObjects.size() > 0) {
                                // New buildable objects go to processPreSaveBuildableObjects
                                // without the participation filter used on modify and delete.
                                processPreSaveBuildableObjects(buildableObjects, persistenceManagerEvent);
                            }
                            final WTCollection collection = ((WTCollection) eventObject).subCollection(ChoiceMappableChoiceLink.class);
                            if (collection.isEmpty()) {
                                return;
                            }
                            processChoiceMappableChoiceLink(collection, persistenceManagerEvent);
                        }
                    }
                },
                PersistenceManagerEvent.generateEventKey("PRE_STORE"));

        // Build rules on PRE_MODIFY are handled by this separate listener, registered on the same
        // key as the first PRE_MODIFY listener.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        PersistenceManagerEvent persistenceManagerEvent = (PersistenceManagerEvent) objectEvent;
                        Object eventObject = persistenceManagerEvent.getEventTarget();
                        if (eventObject instanceof WTCollection) {
                            WTCollection buildRuleCollection = ((WTCollection) eventObject).subCollection(BuildRule.class);
                            if (buildRuleCollection.size() > 0) {
                                processBuildRuleEvents(buildRuleCollection, persistenceManagerEvent);
                            }
                        }
                    }
                },
                PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

        // Build histories in a batch reaching INSERT go to processBuildHistories instead of the
        // veto used by the PRE_MODIFY, PRE_DELETE and PRE_STORE listeners.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        Object eventObject = ((PersistenceManagerEvent) objectEvent).getEventTarget();
                        if (eventObject instanceof WTCollection) {
                            WTCollection buildHistoryCollection = ((WTCollection) eventObject).subCollection(BuildHistory.class);
                            if (buildHistoryCollection.size() > 0) {
                                processBuildHistories(buildHistoryCollection);
                            }
                        }
                    }
                },
                PersistenceManagerEvent.generateEventKey("INSERT"));

        // Build rules are processed on both PRE_DELETE and POST_DELETE. The event is passed along,
        // so processBuildRuleEvents receives the phase through it.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        PersistenceManagerEvent persistenceManagerEvent = (PersistenceManagerEvent) objectEvent;
                        Object eventObject = persistenceManagerEvent.getEventTarget();
                        if (eventObject instanceof WTCollection) {
                            WTCollection buildRuleCollection = ((WTCollection) eventObject).subCollection(BuildRule.class);
                            if (buildRuleCollection.size() > 0) {
                                processBuildRuleEvents(buildRuleCollection, persistenceManagerEvent);
                            }
                        }
                    }
                },
                PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        PersistenceManagerEvent persistenceManagerEvent = (PersistenceManagerEvent) objectEvent;
                        Object eventObject = persistenceManagerEvent.getEventTarget();
                        if (eventObject instanceof WTCollection) {
                            WTCollection buildRuleCollection = ((WTCollection) eventObject).subCollection(BuildRule.class);
                            if (buildRuleCollection.size() > 0) {
                                processBuildRuleEvents(buildRuleCollection, persistenceManagerEvent);
                            }
                        }
                    }
                },
                PersistenceManagerEvent.generateEventKey("POST_DELETE"));


        // A new iteration of a build target gets its build history copied forward.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        Object eventObject = ((VersionControlServiceEvent) objectEvent).getEventTarget();
                        if (eventObject instanceof WTCollection) {
                            WTCollection buildTargetCollection = ((WTCollection) eventObject).subCollection(BuildTarget.class);
                            if (buildTargetCollection.size() > 0) {
                                copyHistoryForward(buildTargetCollection);
                            }
                        }
                    }
                },
                VersionControlServiceEvent.generateEventKey("NEW_ITERATION"));

        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        WorkInProgressServiceEvent workInProgressServiceEvent = (WorkInProgressServiceEvent) objectEvent;
                        processWorkInProgressEvent((WorkInProgressServiceEvent) objectEvent);
                    }
                },
                WorkInProgressServiceEvent.generateEventKey("POST_CHECKOUT"));

        // Targets of other event types are ignored here rather than failing the cast.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        if (objectEvent instanceof WorkInProgressServiceEvent) {
                            deleteBuildRulesForPreConvert((WorkInProgressServiceEvent) objectEvent);
                        }
                    }
                },
                WorkInProgressServiceEvent.generateEventKey("PRE_CONVERT_CHECKOUT"));

        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        processWorkInProgressEvent((WorkInProgressServiceEvent) objectEvent);
                    }
                },
                WorkInProgressServiceEvent.generateEventKey("POST_CONVERT_CHECKOUT"));

        // Build targets being checked out are passed with the event to
        // processBuildTargetForNonLatestCheckout before the checkout happens.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        WorkInProgressServiceEvent workInProgressServiceEvent = (WorkInProgressServiceEvent) objectEvent;
                        Object eventObject = workInProgressServiceEvent.getEventTarget();
                        if (eventObject instanceof WTCollection) {
                            WTCollection buildTargets = ((WTCollection) eventObject).subCollection(BuildTarget.class);
                            if (buildTargets.size() > 0) {
                                processBuildTargetForNonLatestCheckout(buildTargets, workInProgressServiceEvent);
                            }
                        }
                    }
                },
                WorkInProgressServiceEvent.generateEventKey("PRE_CHECKOUT"));

        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        WorkInProgressServiceEvent workInProgressServiceEvent = (WorkInProgressServiceEvent) objectEvent;
                        processWorkInProgressEvent((WorkInProgressServiceEvent) objectEvent);
                    }
                },
                WorkInProgressServiceEvent.generateEventKey("PRE_UNDO_CHECKOUT"));

        // Build rules are validated before the workspace checkin is processed, so a validation
        // exception stops the checkin before any processing.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        EPMWorkspaceManagerEvent managerEvent = (EPMWorkspaceManagerEvent) objectEvent;
                        validateBuildRules(managerEvent);
                        processWorkspaceManagerEvent(managerEvent);
                    }
                },
                EPMWorkspaceManagerEvent.generateEventKey("PRE_WORKSPACE_CHECKIN"));

        // Rule validation is skipped while BaselineServiceUtility reports a checkin or move in
        // progress. processWorkInProgressEvent runs in every case.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        WorkInProgressServiceEvent workInProgressServiceEvent = (WorkInProgressServiceEvent) objectEvent;
                        if (!BaselineServiceUtility.isCheckinOrMoveInProgress()) {
                            validateBuildRules(workInProgressServiceEvent);
                        }
                        processWorkInProgressEvent(workInProgressServiceEvent);
                    }
                },
                WorkInProgressServiceEvent.generateEventKey("PRE_CHECKIN"));

        // Buildability is checked only after checkin completes.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        WorkInProgressServiceEvent workInProgressServiceEvent = (WorkInProgressServiceEvent) objectEvent;
                        validateBuildability(workInProgressServiceEvent);
                    }
                },
                WorkInProgressServiceEvent.generateEventKey("POST_CHECKIN"));

        // When uses occurrences are copied, the event target is a map from each occurrence to its
        // copy. A built marker on a buildable occurrence is reset if the copy's context lies in a
        // different view.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname()

                ) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object eventObject) throws WTException {
                        final OccurrenceEvent event = (OccurrenceEvent) eventObject;
                        final WTValuedHashMap usageMap = (WTValuedHashMap) event.getEventTarget();
                        Iterator itr;
                        // First pass: collect the context references of both sides of every
                        // buildable pair. They are inflated in one call, so the getContext calls
                        // in the second pass need not load them one at a time.
                        final WTArrayList list = new WTArrayList();
                        itr = usageMap.wtKeySet().persistableIterator();
                        UsesOccurrence occurrence;
                        UsesOccurrence copy;
                        while (itr.hasNext()) {
                            occurrence = (UsesOccurrence) itr.next();
                            copy = (UsesOccurrence) usageMap.getPersistable(occurrence);
                            if (occurrence instanceof BuildableOccurrence) {
                                list.add(occurrence.getContextReference());
                                list.add(copy.getContextReference());
                            }
                        }
                        list.inflate();

                        final WTHashSet occurrencesToUpdate = new WTHashSet();
                        itr = usageMap.wtKeySet().persistableIterator();
                        while (itr.hasNext()) {
                            occurrence = (UsesOccurrence) itr.next();
                            copy = (UsesOccurrence) usageMap.getPersistable(occurrence);

                            if (occurrence instanceof BuildableOccurrence) {
                                ViewManageable specificContext = (ViewManageable) occurrence.getContext();
                                ViewManageable copyContext = (ViewManageable) copy.getContext();
                                // Only a context with a view is considered. If the map key's
                                // context has no view, its marker is never reset. Views are
                                // compared with isEquivalent, not by identity.
                                if (specificContext.getView() != null
                                        && !PersistenceHelper.isEquivalent(ViewHelper.getView(specificContext),
                                        ViewHelper.getView(copyContext))) {
                                    // Only the map key is changed and saved; the value is only
                                    // read for its context.
                                    BuildHelper.markAsBuilt((BuildableOccurrence) occurrence, null);
                                    occurrencesToUpdate.add(occurrence);
                                }
                            }
                        }
                        // All changed occurrences go to the database in one update call. Nothing
                        // is written when no view differed.
                        if (occurrencesToUpdate.size() > 0) {
                            PersistenceServerHelper.manager.update(occurrencesToUpdate);
                        }
                    }
                },
                OccurrenceEvent.generateEventKey("COPY_USES_OCCURRENCE"));
    }

    /**
     * In this class this always throws, with message 20 of wt.build.buildResource, whatever the
     * collection holds. Every listener that calls it therefore rejects any batch containing build
     * history.
     */
    protected void vetoBuildHistoryAction(WTCollection objects) throws WTException {
        // Build history objects may not be changed directly
        throw new WTException("wt.build.buildResource", "20", null);
    }

    /**
     * A build counts as running in the current method context only while that context holds the
     * "BuildableObjectKey" entry.
     */
    private boolean isBuildInProgress() {
        final MethodContext mcontext = MethodContext.getContext();
        return mcontext.containsKey("BuildableObjectKey");
    }

    /**
     * Keeps only the objects BuildHelper reports as marked as built, in the collection's iteration
     * order. An empty result means there is nothing to check.
     */
    private WTList getBuiltObjects(WTCollection objects) throws WTException {
        final WTList buildables = new WTArrayList();
        Iterator itr = objects.persistableIterator();
        BuildableObject buildable;
        while (itr.hasNext()) {
            buildable = (BuildableObject) itr.next();
            if (BuildHelper.isMarkedAsBuilt(buildable)) {
                buildables.connect((Persistable) buildable, objects);
            }
        }
        return buildables;
    }

    /**
     * Maps each in-memory object to its own ObjectIdentifier. The values are then inflated
     * together, so each value holds the stored version of its key. Every object must already be
     * persistent. The map is presized from the collection size.
     */
    private WTValuedMap getDatabaseCopies(WTCollection objects) throws WTException {
        final WTValuedMap map = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(objects.size()));
        Iterator itr = objects.persistableIterator();
        while (itr.hasNext()) {
            Persistable persistable = (Persistable) itr.next();
            map.put(persistable, persistable.getPersistInfo().getObjectIdentifier());
        }
        map.wtValues().inflate();
        return map;
    }

    /**
     * A built occurrence may not be moved to a different usage link. The check is skipped while a
     * build is running, so the build itself can change occurrences.
     */
    protected void processPreModifyOccurrences(WTCollection occurrences, KeyedEvent persistenceManagerEvent)
            throws WTException {
        if (isBuildInProgress()) {
            return;
        }
        final WTList built = getBuiltObjects(occurrences);
        if (built.isEmpty()) {
            // None of the occurrences is marked as built.
            return;
        }
        // Each built occurrence is compared against the row currently stored under the same
        // identifier.
        final WTValuedMap databaseCopies = getDatabaseCopies(built);

        // A built occurrence must keep its usage link; an exception is thrown
        // if the link differs from the database copy.
        Iterator iter = built.persistableIterator();
        while (iter.hasNext()) {
            final BuildableOccurrence bo = (BuildableOccurrence) iter.next();
            final BuildableOccurrence copy = (BuildableOccurrence) databaseCopies.getPersistable(bo);
            // Every occurrence marked as built must be a PartUsesOccurrence, or this cast throws
            // ClassCastException.
            final QueryKey uses = ((PartUsesOccurrence) bo).getLinkReference().getKey();

            final QueryKey databaseUses = ((PartUsesOccurrence) copy).getLinkReference().getKey();
            if (!databaseUses.equals(uses)) {
                final PartUsesOccurrence occurrence = (PartUsesOccurrence) bo;
                final WTPartUsageLink usesLink = (WTPartUsageLink) occurrence.getLink();
                // The message names the occurrence and the parent of its new, in-memory link, not
                // of the stored one.
                final Object[] params = {IdentityFactory.getDisplayIdentity(bo),
                        IdentityFactory.getDisplayIdentity(usesLink.getUsedBy())};
                throw new WTException("wt.build.buildResource", "38", params);
            }
        }
    }

    /**
     * Only Iterated build sources are used. They are expanded along the "buildTarget" role to
     * BuildRule objects. With no rules found, no delegate factory is created.
     */
    protected void processBuildSourceEvent(final WTCollection buildSources, final KeyedEvent event)
            throws WTException {
        WTCollection contexts = buildSources.subCollection(Iterated.class, true);
        contexts = BuildServiceUtility.expand(contexts, BuildRule.class, "buildTarget", null, false, true);
        if (contexts.size() == 0) {
            return;
        }
        BuildRule[] br = (BuildRule[]) contexts.toArray(new BuildRule[contexts.size()]);
        // The factory returns each delegate mapped to an Object[] of the rules it handles, so
        // every delegate receives only its own subset.
        Map delegateMap = new BuildDelegateFactory().getBuildSourceEventDelegateMap(br, event);
        for (Iterator iter = delegateMap.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            BuildSourceEventDelegate bsed = (BuildSourceEventDelegate) entry.getKey();
            Object[] objs = (Object[]) entry.getValue();
            // The Object[] is copied element by element. Casting the array itself to BuildRule[]
            // would throw ClassCastException unless its runtime type were BuildRule[].
            br = new BuildRule[objs.length];
            for (int i = 0; i < objs.length; i++) {
                br[i] = (BuildRule) objs[i];
            }
            bsed.processEvent(br, event);
        }
    }

    /**
     * Build targets are expanded along the "buildSource" role without the Iterated filter used for
     * sources. The delegates are then dispatched the same way as for sources.
     */
    protected void processBuildTargetEvent(final WTCollection buildTargets, final KeyedEvent event) throws WTException {
        WTCollection contexts = BuildServiceUtility.expand(buildTargets, BuildRule.class, "buildSource", null,
                false, true);
        if (contexts.size() == 0) {
            return;
        }
        BuildRule[] br = (BuildRule[]) contexts.toArray(new BuildRule[contexts.size()]);
        Map delegateMap = new BuildDelegateFactory().getBuildTargetEventDelegateMap(br, event);
        for (Iterator iter = delegateMap.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            BuildTargetEventDelegate btd = (BuildTargetEventDelegate) entry.getKey();
            Object[] objs = (Object[]) entry.getValue();
            br = new BuildRule[objs.length];
            for (int i = 0; i < objs.length; i++) {
                br[i] = (BuildRule) objs[i];
            }
            btd.processEvent(br, event);
        }
    }

}
