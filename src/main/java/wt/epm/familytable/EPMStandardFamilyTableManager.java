/*
 * Keeps CAD family tables consistent with the documents they contain and offers batch operations
 * on them. The mutating entry points (adding instances, making members standalone, removing
 * members, adding an attribute column) each run in a Transaction that is rolled back in finally
 * unless commit is reached. The compatibility lookup instead calls a stored procedure.
 * performStartupProcess registers listeners for store, delete, sandbox, checkpoint and folder
 * events, and each listener forwards its target to a private process method. PRE and POST handlers
 * share data containers through per-class Stacks in the MethodContext. Leftover table iterations
 * are deleted by an FTTransactionListener when the transaction finishes.
 */
package wt.epm.familytable;

import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import wt.conflict.ConflictResolution;
import wt.content.ContentHelper;
import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.Oracle;
import wt.dataservice.SQLServer;
import wt.epm.CADNameNamespaceHelper;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.FamilyOptions;
import wt.epm.attributes.EPMAttributeHelper;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.listeners.EPMEventServiceHelper;
import wt.epm.query.Query;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMContainedObjectType;
import wt.epm.structure.EPMVariantLink;
import wt.epm.upload.EPMUploadConflictsRB;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMFilters;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.BaselineServiceUtility;
import wt.epm.workspaces.EPMCheckpoint;
import wt.epm.workspaces.EPMWorkspace;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.epm.workspaces.WorkspaceUndocheckoutManager;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.TableOfNumber;
import wt.fc.TableOfVarchar2;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.folder.FolderServiceEvent;
import wt.folder.FolderingInfo;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.SharingConflictType;
import wt.inf.sharing.SharingResolutionType;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.org.WTOrganization;
import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import wt.pom.DBProperties;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.pom.WTConnection;
import wt.sandbox.IOPState;
import wt.sandbox.SandboxServiceAbandonedEvent;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.sandbox.SandboxServiceCheckoutEvent;
import wt.sandbox.SandboxServiceUndoCheckoutEvent;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.VCBranchPointException;
import wt.vc.VersionControlConflictType;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlResolutionType;
import wt.vc.Versioned;
import wt.vc.baseline.Baseline;
import wt.vc.baseline.BaselineHelper;
import wt.vc.baseline.BaselineServiceEvent;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * Standard implementation of family table service.
 * @see EPMFamilyTableManager
 */
@SuppressWarnings("serial")
public class EPMStandardFamilyTableManager
    extends StandardManager
    implements EPMFamilyTableManager, Serializable
{
    private static final String RESOURCE = "wt.epm.familytable.familytableResource";

    private static final String CLASSNAME = EPMStandardFamilyTableManager.class.getName();

    /**
     * Bundle paired with EPMResource keys for the conflict and error messages raised here, such as
     * duplicate or cross-master family table members, non-top-generic documents and members that
     * are not all abandoned.
     */
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

    /**
     * General logger for this manager; it receives the timing around the compatibility lookup and
     * the debug dumps of inputs and results.
     */
    private static final EPMLogger logger = EPMLogger.getLogger(EPMStandardFamilyTableManager.class);
    /**
     * Delete-path messages go through a logger obtained for EPMDeleteDataContainer rather than for
     * this class. The PRE/POST delete handlers therefore report under that class's logger
     * settings.
     */
    private static final EPMLogger loggerDeleteFT = EPMLogger.getLogger(EPMDeleteDataContainer.class);

    /**
     * The returned name also labels every ServiceEventListenerAdapter registered in
     * performStartupProcess.
     */
    @Override
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /**
     * Only delegates to StandardManager; newEPMStandardFamilyTableManager calls it right after
     * construction.
     */
    @Override
    protected void initialize() throws WTException
    {
        super.initialize();
    }

    /**
     * Runs the base startup first and then registers the event listeners. Each anonymous listener
     * only narrows the event target to the relevant types and forwards it, so the family table
     * rules live in the private process methods further down and changes belong there.
     */
    @Override
    protected synchronized void performStartupProcess() throws ManagerException
    {
        super.performStartupProcess();

        getManagerService().addEventListener(
            new ServiceEventListenerAdapter(getConceptualClassname())
            {
                @Override
                public void notifyVetoableMultiObjectEvent(Object event)
                    throws WTException, WTPropertyVetoException
                {
                    // POST_STORE: the target is the batch of stored objects. Only EPMContainedIn
                    // links are checked, so storing other types costs one containsInstance test. A
                    // WTException from the checks propagates out of this vetoable callback.
                    PersistenceManagerEvent e = (PersistenceManagerEvent)event;
                    WTCollection objectList = (WTCollection)(e.getEventTarget());
                    if (objectList.containsInstance(EPMContainedIn.class))
                    {
                        WTCollection subList = objectList.subCollection(EPMContainedIn.class);
                        processPostStoreEPMContainedIn(subList);
                    }
                }
            },
            PersistenceManagerEvent.generateEventKey("POST_STORE"));

        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname())
                {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event)
                        throws WTException
                    {
                        // PRE_DELETE: targets that are not collections are ignored. The delete
                        // data container is built and pushed first, so a conflict stops the delete
                        // before any column is removed. The columns of EPMFamilyTable instances in
                        // the batch are then deleted while their tables still exist.
                        Object eventTarget = ((PersistenceManagerEvent)event).getEventTarget();

                        if(eventTarget instanceof WTCollection)
                        {
                            WTCollection objectList = (WTCollection)(eventTarget);
                            processPreDeleteFamilyTableEvent(objectList);

                            if (objectList.containsInstance(EPMFamilyTable.class))
                            {
                                // Selects each column's id and class through
                                // EPMColumnFamilyTableLink for the tables being deleted, so
                                // identifiers can be built without fetching the column objects.
                                Query query = new Query("SELECT " +
                                    "column.id, column.class " +
                                    "FROM "+
                                    " wt.epm.familytable.EPMFamilyTableColumn column, "+
                                    " wt.epm.familytable.EPMFamilyTable ft, "+
                                    " (ft, wt.epm.familytable.EPMColumnFamilyTableLink l, column) " +
                                    "WHERE "+
                                    "ft in (:ftIDs)");

                                query.setParam("ftIDs", EPMHelper.wrapWithPersistableIterator(objectList));

                                Collection resultFamilyTableColumn = query.executeList();
                                if (resultFamilyTableColumn.size()>0)
                                {
                                    WTSet idsToBeDeleted = new WTHashSet(resultFamilyTableColumn.size());
                                    // Each row is [id, classname], and Class.forName gives the
                                    // concrete column class so the ObjectIdentifier carries the
                                    // right type. For example, a row holding 4711 and the
                                    // EPMFamilyTableAttribute class name becomes an identifier of
                                    // that class with id 4711. An unknown class name aborts the
                                    // delete as a WTException.
                                    for(Iterator fTableColIterator = resultFamilyTableColumn.iterator();fTableColIterator.hasNext();)
                                    {
                                        Object[] lineArrayfacc = (Object[]) fTableColIterator.next();
                                        String classname = (String) lineArrayfacc[1];
                                        Number idAsNumber = (Number) lineArrayfacc[0];

                                        try {
                                            idsToBeDeleted.add(ObjectIdentifier.newObjectIdentifier(Class.forName(classname), idAsNumber.longValue()));
                                        } catch (ClassNotFoundException e) {
                                            throw new WTException(e);
                                        }
                                    }
                                    // All columns of all deleted tables go in one batch delete;
                                    // when the query returns no rows, the delete call is skipped.
                                    PersistenceHelper.manager.delete(idsToBeDeleted);
                                }
                            }
                        }
                    }
                }, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname())
                {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event)
                        throws WTException
                    {
                        // POST_DELETE: pops the data container that the PRE_DELETE handler pushed
                        // for the same batch. Family tables that must go but are not in this batch
                        // are queued for deletion when the transaction finishes.
                        Object eventTarget = ((PersistenceManagerEvent)event).getEventTarget();

                        if(eventTarget instanceof WTCollection)
                        {
                            WTCollection objectList = (WTCollection)(eventTarget);
                            processPostDeleteFamilyTableEvent(objectList);
                        }
                    }
                },
                PersistenceManagerEvent.generateEventKey("POST_DELETE"));

        // PRE_SANDBOX_CHECKOUT. Construct container and verify for conflicts.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname())
                {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event)
                        throws WTException
                    {
                        // PRE_SB_CHECKOUT: documents and separate family tables get separate data
                        // containers on separate stacks. The container reference of the first
                        // document working copy stands for the whole batch. When no document is
                        // checked out, the first family table working copy supplies it instead.
                        SandboxServiceCheckoutEvent event2 = (SandboxServiceCheckoutEvent)event;
                        WTCollection origCopies = event2.getOriginalCopies().subCollection(wt.epm.EPMDocument.class);
                        Iterator ip = ((event2.getWorkingCopies()).persistableIterator(wt.epm.EPMDocument.class, true));
                        WTContainerRef containerReference = null;
                        if(ip.hasNext()){
                            containerReference = (((WTContained)(ip.next())).getContainerReference());
                            // A working copy without a container reference throws before any data
                            // container is pushed, so nothing is left on the stack for this
                            // checkout.
                            if (containerReference==null) throw new WTException ("SB checkout require SB for all documents");
                            processPreSandboxCheckoutFamilyTableEvent(containerReference, origCopies);
                        }

                        // Family tables are handled after documents and reuse the documents'
                        // container reference when one was found.
                        WTCollection ftorigCopies = event2.getOriginalCopies().subCollection(wt.epm.familytable.EPMSepFamilyTable.class);
                        Iterator ftip = ((event2.getWorkingCopies()).persistableIterator(wt.epm.familytable.EPMSepFamilyTable.class, true));
                        if(ftip.hasNext()){
                            // The container of the documents is reused for the family tables
                            if (containerReference==null) {
                                containerReference = (((WTContained)(ftip.next())).getContainerReference());
                                if (containerReference==null) throw new WTException ("SB checkout require SB for all documents");
                            }
                            processPreFTSandboxCheckoutEvent(containerReference, ftorigCopies);
                        }
                    }
                },
                KeyedEvent.generateEventKey(SandboxServiceCheckoutEvent.class, "PRE_SB_CHECKOUT_EVENT"));

        // POST_SANDBOX_CHECKOUT. Copy family tables.
        getManagerService().addEventListener(
            new ServiceEventListenerAdapter(getConceptualClassname())
            {
                @Override
                public void notifyVetoableMultiObjectEvent(Object event)
                    throws WTException
                {
                    // POST_SB_CHECKOUT: the sandbox-checkout flag is raised while copies are made
                    // and then set back to its previous value. A checkout nested inside another
                    // therefore keeps the outer flag raised instead of clearing it.
                    boolean current_ft_SbFlagState = EPMEventServiceHelper.isSandboxCheckoutInProgress();
                    EPMEventServiceHelper.setSandboxCheckoutInProgress(true);
                    // Splits the original-to-working-copy map by the type of the original, and
                    // family tables are copied before documents. Each processor pops the stack its
                    // PRE step pushed and runs only when its part of the map is non-empty. This
                    // mirrors the PRE step, which pushes only for a non-empty subcollection.
                    WTValuedMap map = ((SandboxServiceCheckoutEvent)event).getOriginalToWorkingCopyMap();
                    WTValuedMap o2wFamiTabMap = new WTValuedHashMap(map.size());
                    WTValuedMap o2wDocMap = new WTValuedHashMap(map.size());
                    WTValuedMap.WTValuedEntry typedEntry = null;
                    Persistable origPersistable = null;
                    Iterator i = (map.entrySet()).iterator();
                    while(i.hasNext())
                    {
                        typedEntry = (WTValuedMap.WTValuedEntry)i.next();
                        origPersistable = typedEntry.getKeyAsPersistable();
                        if(origPersistable instanceof wt.epm.EPMDocument){
                            o2wDocMap.put(origPersistable,typedEntry.getValueAsPersistable());
                        }else if(origPersistable instanceof wt.epm.familytable.EPMSepFamilyTable){
                            o2wFamiTabMap.put(origPersistable,typedEntry.getValueAsPersistable());
                        }
                    }
                    if(!o2wFamiTabMap.isEmpty()) processPostFTSandboxCheckoutEvent(o2wFamiTabMap);
                    if(!o2wDocMap.isEmpty()) processPostSandboxCheckoutFamilyTableEvent(o2wDocMap);
                    EPMEventServiceHelper.setSandboxCheckoutInProgress(current_ft_SbFlagState);
                }
            },
            KeyedEvent.generateEventKey(SandboxServiceCheckoutEvent.class, "POST_SB_CHECKOUT_EVENT"));

        // PRE_SANDBOX_CHECKIN. Construct container and verify for conflicts.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname())
                {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event)
                            throws WTException
                    {
                        // PRE_SB_CHECKIN: the working copies are split into documents and separate
                        // family tables. Each part is checked for family table conflicts by its
                        // own data container.
                        SandboxServiceCheckinEvent event2 = (SandboxServiceCheckinEvent)event;
                        WTCollection origWorkingCopies = event2.getWorkingCopies().subCollection(wt.epm.EPMDocument.class);
                        processPreSandboxCheckinFamilyTableEvent(origWorkingCopies);

                        WTCollection origWorkingCopiesFTs = event2.getWorkingCopies().subCollection(wt.epm.familytable.EPMSepFamilyTable.class);
                        processPreFTSandboxCheckinEvent(origWorkingCopiesFTs);
                    }
                },
                SandboxServiceCheckinEvent.generateEventKey(SandboxServiceCheckinEvent.class, "PRE_SB_CHECKIN_EVENT"));

        // POST_SANDBOX_CHECKIN. Copy and remove family tables.
        getManagerService().addEventListener( new ServiceEventListenerAdapter(getConceptualClassname())
        {
                @Override
                public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                    // POST_SB_CHECKIN: keys are the sandbox working copies and values are the
                    // checked-in copies. fS2wMap_doc receives the family tables and ftS2wMap_doc
                    // receives the documents; family tables are again processed first.
                    WTValuedMap o2wMap_doc = ((SandboxServiceCheckinEvent)event).getWorkingCopyToCheckedInCopyMap();
                    WTValuedMap fS2wMap_doc = new WTValuedHashMap(o2wMap_doc.size());
                    WTValuedMap ftS2wMap_doc = new WTValuedHashMap(o2wMap_doc.size());
                    WTValuedMap.WTValuedEntry typedEntry = null;
                    Persistable origPersistable = null;
                    Iterator i = (o2wMap_doc.entrySet()).iterator();
                    while(i.hasNext())
                    {
                        typedEntry = (WTValuedMap.WTValuedEntry)i.next();
                        origPersistable = typedEntry.getKeyAsPersistable();
                        if(origPersistable instanceof wt.epm.EPMDocument){
                            ftS2wMap_doc.put(origPersistable,typedEntry.getValueAsPersistable());
                        }else if(origPersistable instanceof wt.epm.familytable.EPMSepFamilyTable){
                            fS2wMap_doc.put(origPersistable,typedEntry.getValueAsPersistable());
                        }
                    }
                    if(!fS2wMap_doc.isEmpty()) processPostFTSandboxCheckinEvent(fS2wMap_doc);
                    if(!ftS2wMap_doc.isEmpty()) processPostSandboxCheckinFamilyTableEvent(ftS2wMap_doc);
                }
            },
            SandboxServiceCheckinEvent.generateEventKey(SandboxServiceCheckinEvent.class, "POST_SB_CHECKIN_EVENT"));

        // PRE_SANDBOX_UNDOCHECKOUT. Construct container and check for conflicts.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname())
                {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event)
                        throws WTException, WTPropertyVetoException
                    {
                        // PRE_SB_UNDO_CHECKOUT: the whole working-to-original map is passed on, so
                        // documents and family tables share one undo data container.
                        SandboxServiceUndoCheckoutEvent event2 = (SandboxServiceUndoCheckoutEvent)event;
                        WTValuedMap workingCopyList = event2.getWorkingToOriginalCopyMap();
                        processPreSandboxUndoCheckoutFamilyTableEvent(workingCopyList);
                    }
                },
                KeyedEvent.generateEventKey(SandboxServiceUndoCheckoutEvent.class, "PRE_SB_UNDO_CHECKOUT_EVENT"));

        // POST_SANDBOX_UNDOCHECKOUT. Rollback.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname())
                {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event)
                        throws WTException, WTPropertyVetoException
                    {
                        // POST_SB_UNDO_CHECKOUT: the original copies are copied into a set. Only
                        // whether it is empty decides if the container pushed by the PRE step is
                        // popped and rolled back.
                        SandboxServiceUndoCheckoutEvent event2 = (SandboxServiceUndoCheckoutEvent)event;
                        WTHashSet origWorkingCopyList = new WTHashSet(event2.getOriginalCopies());
                        processPostSandboxUndoCheckoutFamilyTableEvent(origWorkingCopyList);
                    }
                },
                KeyedEvent.generateEventKey(SandboxServiceUndoCheckoutEvent.class, "POST_SB_UNDO_CHECKOUT_EVENT"));

        // POST_SANDBOX_ABANDONED. Abandon deprecated family tables of abandoned documents.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname())
                {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event)
                        throws WTException
                    {
                        // POST_SB_ABANDONED: a null target is skipped. The abandoned documents
                        // select which deprecated family tables are abandoned along with them.
                        Object eventTarget = ((SandboxServiceAbandonedEvent)event).getEventTarget();
                        if (eventTarget != null) {
                            WTCollection docColl = ((WTCollection)(eventTarget)).subCollection(wt.epm.EPMDocument.class);
                            processPostFTSandboxAbandonedEvent(docColl);
                        }
                    }
                },
                SandboxServiceAbandonedEvent.generateEventKey(SandboxServiceAbandonedEvent.class, "POST_SB_ABANDONED_EVENT"));

        // Document baseline remove, workspace only partitions
        getManagerService().addEventListener( new ServiceEventListenerAdapter( getConceptualClassname() )
                {
                    @Override
                    public void notifyVetoableMultiObjectEvent( Object event ) throws WTException
                    {
                        // POST_REMOVE_BASELINE: only workspace checkpoints matter here. Removing
                        // documents from a checkpoint can leave family tables in it with no
                        // member, and processFamilyTablesOnRemoveDocumentsFromWorkspace takes
                        // those out.
                        BaselineServiceEvent bsEvent = (BaselineServiceEvent) event;
                        Object obj = bsEvent.getEventTarget();
                        WTCollection collection = (WTCollection) obj;
                        Baseline baseline = bsEvent.getBaseline();
                        if ( baseline instanceof EPMCheckpoint && collection.containsInstance( EPMDocument.class ) ) {
                            WTCollection docs = collection.subCollection( EPMDocument.class );
                            processFamilyTablesOnRemoveDocumentsFromWorkspace( (EPMCheckpoint) baseline, docs );
                        }
                    }
                },
                BaselineServiceEvent.generateEventKey( "POST_REMOVE_BASELINE" ) );

        // Document baseline replace, workspace only partitions
        getManagerService().addEventListener( new ServiceEventListenerAdapter( getConceptualClassname() )
                {
                    @Override
                    public void notifyVetoableMultiObjectEvent( Object event ) throws WTException
                    {
                        BaselineServiceEvent bsEvent = (BaselineServiceEvent) event;
                        // POST_REPLACE_BASELINE: the target is a map and only its values are
                        // examined for documents. Baselines other than EPMCheckpoint are ignored.
                        WTValuedMap obj = (WTValuedMap) bsEvent.getEventTarget();
                        WTCollection collection = obj.wtValues();
                        Baseline baseline = bsEvent.getBaseline();
                        if ( baseline instanceof EPMCheckpoint && collection.containsInstance( EPMDocument.class ) ) {
                            WTCollection docs = collection.subCollection( EPMDocument.class );
                            processFamilyTablesOnRemoveDocumentsFromWorkspace( (EPMCheckpoint) baseline, docs );
                        }
                    }
                },
                BaselineServiceEvent.generateEventKey( "POST_REPLACE_BASELINE" ) );

        // Document or Family table folder change folder.
        getManagerService().addEventListener(
            new ServiceEventListenerAdapter(getConceptualClassname())
            {
                @Override
                public void notifyVetoableMultiObjectEvent(Object event) throws WTException
                {
                    // check instances against generics in personal cabinets and move family tables along with top generics
                    FolderServiceEvent fse = (FolderServiceEvent)event;
                    // POST_CHANGE_FOLDER: the keys of the target map are the moved objects. The
                    // personal-cabinet check runs when the destination is null or not a personal
                    // cabinet. Family tables follow their top generics in either case.
                    Object target = fse.getEventTarget();
                    if ( target instanceof WTKeyedMap ) {
                        WTKeyedMap wtKeyedMap = (WTKeyedMap)target;
                        WTSet wtSet = wtKeyedMap.wtKeySet();
                        if ( wtSet.containsInstance( EPMDocument.class ) ) {
                            WTCollection docs = wtSet.subCollection( EPMDocument.class );
                            Folder folder = fse.getDestinationFolder();
                            // A null destination is passed as a flag so that processPostMoveEvent
                            // can leave out documents that are themselves in personal cabinets.
                            if ( folder == null || !FolderHelper.inPersonalCabinet( folder ) ) {
                                processPostMoveEvent( docs, folder == null );
                            }
                            moveFTsToTheSameFolderAsTopGeneric( wtSet, folder, fse.getTargetsToDestinations() );
                        }
                    }
                }
            }, FolderServiceEvent.generateEventKey( "POST_CHANGE_FOLDER" ) );
    }

    /**
     * Factory that constructs and initializes the manager; construction alone leaves initialize
     * unrun.
     */
    public static EPMStandardFamilyTableManager newEPMStandardFamilyTableManager() throws WTException
    {
        EPMStandardFamilyTableManager instance = new EPMStandardFamilyTableManager();
        instance.initialize();
        return instance;
    }

    /**
     * @see EPMFamilyTableManager#getCompatibleFamilyTables
     */
    public WTKeyedMap getCompatibleFamilyTables(Collection docCollection, WTContainer container) throws WTException
    {
        // Returns a map from family table master identifiers to CompatibleFamilyTables. The debug
        // message in finally marks every exit, including the early returns for empty input.
        logger.starttiming("START ...");
        try {
            if(logger.isDebugEnabled()) {
                logger.debug("Input container: ", container);
                logger.debug("Input documents: ", EPMLogHelper.toString(docCollection));
            }

            // objects in docCollection may be EPMDocument-s or their ids wrapped in Numbers;
            // works for one or the other, should not be mixed-up however
            if (docCollection == null) return new WTKeyedHashMap();

            // Null input, or input with no family members, yields an empty map without calling the
            // stored procedure.
            Collection familyCollection;
            long[] ids;

            // The means to obtain the ids are different depending if docCollection contains EPMDocument-s or Number-s
            Object[] array = docCollection.toArray();
            // The element type is decided by the first element only. For input [101, 205] as
            // Numbers, each becomes an EPMDocument ObjectIdentifier, and non-Number elements in
            // such a collection are skipped. A collection that starts with a document goes to the
            // filter unchanged.
            if (docCollection.size() > 0 && array[0] instanceof Number) {
                // docCollection contains Number-s
                WTCollection familyCandidates = new WTArrayList(docCollection.size());
                for (int i = 0; i < array.length; i++) {
                    if (array[i] instanceof Number) {
                        Number id_num = (Number) array[i];
                        familyCandidates.add(new ObjectIdentifier(EPMDocument.class, id_num.longValue()));
                    }
                }
                // Only family members go on. An empty filtered result returns an empty map, so no
                // empty id array reaches the database.
                familyCollection = EPMFilters.ONLY_FAMILY_MEMBERS.filter(familyCandidates);
                if (familyCollection == null || familyCollection.size() == 0) return new WTKeyedHashMap();
                ids = EPMQueryHelper.extractIds(familyCollection);
            } else {
                // docCollection contains EPMDocument-s
                familyCollection = EPMFilters.ONLY_FAMILY_MEMBERS.filter(docCollection);
                if (familyCollection == null || familyCollection.size() == 0) return new WTKeyedHashMap();
                ids = EPMQueryHelper.extractIds(familyCollection);
            }

            if(logger.isDebugEnabled()) {
                logger.debug("Family table members: ", EPMLogHelper.toString(familyCollection));
            }

            // The stored procedure does the matching; the loop below only logs each entry when
            // debug logging is on.
            WTKeyedMap result = callPLSQL_getFTCompatible(ids, container);
            logger.debug("RESULT:");
            if (result != null) {
                for(Iterator i = result.entrySet().iterator(); i.hasNext(); ) {
                    WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) i.next();
                    EPMSepFamilyTableMaster master = (EPMSepFamilyTableMaster) entry.getKeyAsPersistable();
                    CompatibleFamilyTables fts = (CompatibleFamilyTables) entry.getValue();
                    if(logger.isDebugEnabled()) {
                        logger.debug("master:", master);
                        logger.debug("members: ", EPMLogHelper.toString(fts.getMembers()));
                        logger.debug("compatible: ", EPMLogHelper.toString(fts.getCompatibleFamilyTables()));
                        logger.debug("complete: ", EPMLogHelper.toString(fts.getCompleteFamilyTables()));
                    }
                }
            }
            return result;
        } finally {
            logger.debug("DONE.");
        }
    }

    /**
     * @param addMap Map of EPMDocument keys and FamilyOptions values. Each document is added to the family table
     *               of the top level generic given in its FamilyOptions value.
     * @return WTValuedMap key being the added non-generic documents, value being the family table.
     * @throws WTException
     * @see EPMFamilyTableManager#addToFamily(WTKeyedMap)
     */
    public WTValuedMap addToFamily(WTKeyedMap addMap) throws WTException
    {
        // Groups the new instances by workspace and then by top generic, finds or creates each
        // generic's family table in that workspace's checkpoint, and stores the contained-in and
        // variant links. A null addMap commits an empty transaction and returns an empty map.
        WTValuedMap result = new WTValuedHashMap();
        Transaction trx = null;
        try {
            trx = new Transaction();
            trx.start();
            if(addMap != null ) {
                // The instances here must be new or working copies. Later, any top generic that is
                // not yet generic must be too. A single non-modifiable object fails the whole
                // call.
                checkModifiability(addMap.keySet(), "Instance must be new or working copy.");
                // Maps each document id to the workspace whose checkpoint lists the document as a
                // baseline member. A document outside every workspace gets no entry and fails
                // further down with the no-workspace exception.
                Query query = new Query("select doc.id, ws " +
                                      "  from wt.epm.EPMDocument doc, " +
                                      "       wt.epm.workspaces.EPMWorkspace ws, " +
                                      "       wt.vc.baseline.Baseline ch, " +
                                      "       (ch, wt.vc.baseline.BaselineMember no descendants l1, doc), " +
                                      "       (ws, wt.epm.workspaces.WorkspaceCheckpoint l2, ch) " +
                                      " where doc in (:ids)");
                query.setParam("ids", EPMHelper.wrapWithPersistableIterator((WTSet) addMap.keySet()), "doc.id");
                Map results = query.execute("doc.id", "ws");
                // When CAD names must be unique per organization, every instance must belong to
                // its top generic's organization. All mismatches are collected as errors and
                // thrown together as non-overridable conflicts.
                if(CADNameNamespaceHelper.isUniqueInOrganization()) {
                    EPMNonoverridableConflicts conflicts = null;
                    for(Iterator entries = addMap.entrySet().iterator(); entries.hasNext(); ) {
                        WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) entries.next();
                        EPMDocument doc = (EPMDocument) entry.getKeyAsPersistable();
                        FamilyOptions options = (FamilyOptions) entry.getValue();
                        WTOrganization docOrg = doc.getOrganization();
                        WTOrganization genOrg = (WTOrganization) options.topLevelGeneric.getOrganization();
                        if(!docOrg.equals(genOrg)) {
                            if(conflicts == null) {
                                conflicts = new EPMNonoverridableConflicts(
                                    "wt.epm.upload.EPMUploadConflictsRB", null, EPMNonoverridableConflicts.class);
                            }
                            conflicts.addError(doc, new WTMessage("wt.epm.upload.EPMUploadConflictsRB", EPMUploadConflictsRB.ORGANIZATION_DIFFERS,
                              new String[] {docOrg.getName(), genOrg.getName()}));
                        }
                    }
                    if(conflicts != null && conflicts.isConflicts()) {
                        conflicts.throwException();
                    }
                }
                // ftWorkspaces nests workspace, then top generic, then a list of InstanceInfo. For
                // example, instances A and B of generic G in workspace W1 and instance C of G in
                // W2 give W1 to G to [A, B] and W2 to G to [C]. G's family table is then looked up
                // per workspace.
                Map ftWorkspaces = new HashMap();
                WTSet genericsToValidate = new WTHashSet();
                for(Iterator entries = addMap.entrySet().iterator(); entries.hasNext(); ) {
                    WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) entries.next();
                    EPMDocument doc = (EPMDocument) entry.getKeyAsPersistable();
                    FamilyOptions options = (FamilyOptions) entry.getValue();
                    // A top generic that is not yet flagged generic will have its flag set by the
                    // private addToFamily, so it must be modifiable.
                    if(!options.topLevelGeneric.isGeneric()) {
                        genericsToValidate.add(options.topLevelGeneric);
                    }
                    EPMWorkspace ws = (EPMWorkspace) results.get(doc);
                    if(ws == null) throw new WTException("No workspace associated with instance.");
                    Map genWorkspaces = (Map) ftWorkspaces.get(ws);
                    if(genWorkspaces == null) {
                        genWorkspaces = new HashMap();
                        ftWorkspaces.put(ws, genWorkspaces);
                    }
                    Collection instances = (Collection) genWorkspaces.get(options.topLevelGeneric);
                    if(instances == null) {
                        instances = new ArrayList();
                        genWorkspaces.put(options.topLevelGeneric, instances);
                    }
                    instances.add(new InstanceInfo(doc, options.asStoredName));
                }
                if(genericsToValidate.size() > 0) {
                    checkModifiability(genericsToValidate, "Generic must be new or working copy.");
                }
                for(Iterator entries = ftWorkspaces.entrySet().iterator(); entries.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) entries.next();
                    EPMWorkspace ws = (EPMWorkspace) entry.getKey();
                    Map genWorkspaces = (Map) entry.getValue();
                    // For each workspace, finds the family table that each top generic is
                    // contained in within that workspace's checkpoint, keyed by the generic.
                    query = new Query("select doc.id, ft " +
                                      "  from wt.epm.EPMDocument doc, " +
                                      "       wt.epm.familytable.EPMSepFamilyTable ft, " +
                                      "       wt.vc.baseline.Baseline ch, " +
                                      "       (doc, wt.epm.structure.EPMContainedIn l1, ft), " +
                                      "       (ch, wt.vc.baseline.BaselineMember no descendants l2, ft) " +
                                      " where doc in (:ids) and ch = :ch");
                    query.setParam("ids", genWorkspaces.keySet(), "doc.id");
                    query.setParam("ch", ws.getCheckpointReference());
                    Map docsAndFts = query.execute("doc.id", "ft");
                    Map checkInMap = null;
                    // isFamilyTableNew is asked only when tables were found. A missing table, or a
                    // table missing from the returned map, counts as not new.
                    if(docsAndFts != null && docsAndFts.size() > 0) {
                        checkInMap = EPMFamilyTableHelper.isFamilyTableNew(new WTHashSet(docsAndFts.values()));
                    }
                    for(Iterator entries2 = genWorkspaces.entrySet().iterator(); entries2.hasNext(); ) {
                        Map.Entry entry2 = (Map.Entry) entries2.next();
                        EPMDocument gen = (EPMDocument) entry2.getKey();
                        Collection instances = (Collection) entry2.getValue();
                        // Fresh lists per generic, so each generic's links are stored and its
                        // documents modified before the next generic is processed.
                        WTArrayList toModify = new WTArrayList(addMap.size() + 1);
                        WTArrayList toStore = new WTArrayList(addMap.size() * 2 + 1);
                        EPMSepFamilyTable ft = (EPMSepFamilyTable) docsAndFts.get(gen);
                        // A table that is found and reported new gives ftNew true and is reused as
                        // is. A found table that is neither new nor a working copy is checked out
                        // in the workspace. No table at all leads to a new master and table.
                        Boolean ftNewFlag = checkInMap != null && ft != null ? (Boolean) checkInMap.get(ft) : null;
                        boolean ftNew = ftNewFlag != null && ftNewFlag.booleanValue();
                        ft = addToFamily(ws, gen, ft, ftNew, instances, toModify, toStore);
                        // Links are stored before the flag changes are modified. The modified
                        // copies returned by modify are the ones put in the result, and the top
                        // generic is left out because it is generic.
                        PersistenceHelper.manager.store(toStore);
                        for(Iterator entries7 = PersistenceHelper.manager.modify(toModify).persistableIterator(); entries7.hasNext(); ) {
                            EPMDocument object = (EPMDocument) entries7.next();
                            if(!object.isGeneric()) {
                                result.put(object, ft);
                            }
                        }
                    }
                }
            }
            trx.commit();
            trx = null;
        } finally {
            if(trx != null) {
                trx.rollback();
            }
        }
        return result;
    }

    /**
     * @see EPMFamilyTableManager#makeStandalone
     */
    public WTCollection makeStandalone(WTCollection docCollection) throws WTException
    {
        // Detaches the given family members from their tables in one Transaction and deletes their
        // parameter and feature values along with their contained-in and variant links. Their
        // flags are cleared, generics left without other instances are demoted, and tables left
        // without instances are dissolved by checkLastInstance. Returns the refreshed input
        // documents that were modified plus refreshed top generics.
        WTCollection result = new WTArrayList();
        Transaction trx = null;
        try {
            trx = new Transaction();
            trx.start();
            if(docCollection != null ) {
                checkModifiability(docCollection, "Instance must be new or working copy.");
                // Divide into top generics, nested generics and the rest of family members to process separately
                WTCollection topGenerics = new WTArrayList();
                WTCollection nestedGenerics = new WTHashSet();
                WTCollection restOfFamilyMembers = new WTHashSet();
                WTSet parameterSet = new WTHashSet();
                WTSet featureSet = new WTHashSet();

                // Each input document is sorted by its flags into one of three groups. Its
                // parameter and feature values are gathered for deletion whatever its group.
                for(Iterator xxx = docCollection.persistableIterator(); xxx.hasNext(); ) {
                    EPMDocument doc = (EPMDocument) xxx.next();
                    if(doc.isTopGeneric()) {
                        topGenerics.add(doc);
                    } else if(doc.isGeneric()) {
                        nestedGenerics.add(doc);
                    } else {
                        restOfFamilyMembers.add(doc);
                    }
                    Map varValues = doc.getParameterValues();
                    if(null!=varValues && !varValues.isEmpty()) {
                        parameterSet.addAll(varValues.values());
                    }
                    varValues = doc.getFeatureValues();
                    if(null!=varValues && !varValues.isEmpty()) {
                        featureSet.addAll(varValues.values());
                    }
                }
                // These deletes happen before the conflict checks below. A later conflict
                // exception leaves the Transaction uncommitted, so finally rolls them back.
                if(!parameterSet.isEmpty()) {
                    PersistenceHelper.manager.delete(parameterSet);
                }
                if(!featureSet.isEmpty()) {
                    PersistenceHelper.manager.delete(featureSet);
                }
                // Each row for an input document d holds d.id, its family table, its contained-in
                // link, its variant link, its generic g, and the count of g's variant-linked
                // members in that table that are outside the input. The optional second count sits
                // at index 6 and exists only when nested generics were given.
                String queryString = "select d.id, ft, cl, vl, g, " +
                                     "(select count(1) " +
                                      " FROM wt.epm.structure.EPMVariantLink vll " +
                                      " , wt.epm.structure.EPMContainedIn cl1 " +
                                      " WHERE "+
                                      " vll.aid NOT IN (:ids)"+
                                      " AND vll.bid = g.mid"+
                                      " AND vll.aid = cl1.aid"+
                                      " AND cl1.bid = ft.id) ";

                // For a d whose familyTableStatus exceeds 1, counts d's own instances in the table
                // that are not in the input. A non-zero count blocks the call.
                if(!nestedGenerics.isEmpty()){
                    queryString = queryString+ " ,  (select count(1) " +
                             " FROM wt.epm.structure.EPMVariantLink vll " +
                             " , wt.epm.structure.EPMContainedIn cl1 " +
                             " WHERE "+
                             " d.familyTableStatus > 1"  +
                             " AND vll.aid NOT IN (:ids)"+
                             " AND vll.bid = d.mid"+
                             " AND vll.aid = cl1.aid"+
                             " AND cl1.bid = ft.id) ";
                }
                queryString = queryString + "  from wt.epm.EPMDocument d, " +
                          "       wt.epm.familytable.EPMSepFamilyTable ft, " +
                          "       wt.epm.EPMDocument g, " +
                          "       wt.epm.EPMDocumentMaster gm, " +
                          "       (d, wt.epm.structure.EPMContainedIn cl, ft), " +
                          "       (d, wt.epm.structure.EPMVariantLink vl, gm), " +
                          "       (gm, wt.epm.MasterIteration ml, g), " +
                          "       (g, wt.epm.structure.EPMContainedIn a0, ft) " +
                          " where d in (:ids)";
                Query query = new Query(queryString);
                query.setParam("ids", EPMHelper.wrapWithPersistableIterator(docCollection), "d.id");
                Map sourceResults = query.execute("d.id");
                WTSet ftsToCheck = new WTHashSet(sourceResults.size());
                WTSet genericsToModify = new WTHashSet(sourceResults.size());
                WTSet genericsToDelete = new WTHashSet(sourceResults.size());
                WTSet assocationsToDelete = new WTHashSet(sourceResults.size() * 2);
                List nonModifiableTopGenerics = new ArrayList();
                if(sourceResults != null ) {
                    for(Iterator entries = sourceResults.entrySet().iterator(); entries.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) entries.next();
                        EPMDocument doc = (EPMDocument) entry.getKey();
                        Object[] results = (Object[]) entry.getValue();
                        // Every table touched is collected for checkLastInstance. The member's
                        // contained-in link and, when present, its variant link are queued for
                        // deletion.
                        ftsToCheck.add(results[1]);
                        assocationsToDelete.add(results[2]);
                        if(results[3] != null) assocationsToDelete.add(results[3]);
                        if(results[4] != null) {
                            // Index 5 is read as text and parsed, and an empty or "null" string
                            // counts as zero. For example, if G has instances A and B, making only
                            // A standalone gives count 1, so G is just marked modified. Making A
                            // and B standalone gives 0, so G is demoted unless G is itself in the
                            // input.
                            if((null!=results[5])&&(!(results[5].toString()).equals(""))&&(!(results[5].toString()).equals("null"))&&(Integer.valueOf((results[5].toString())).intValue()!=0)){
                                genericsToModify.add(results[4]);
                            }else {
                                if(!docCollection.contains(results[4]))
                                genericsToDelete.add(results[4]);
                            }
                        }
                        // A nested generic that keeps instances outside the input is reported as a
                        // conflict rather than detached.
                        if((results.length>6)&&(null!=results[6])&&(!(results[6].toString()).equals(""))&&(!(results[6].toString()).equals("null"))&&(Integer.valueOf((results[6].toString())).intValue()!=0)){
                            nonModifiableTopGenerics.add(new EPMErrorElement(doc, new WTMessage(EPMRESOURCE, EPMResource.NESTED_GENERIC_HAS_INSTANCES, new Object[] {doc.getDisplayIdentity()})));
                        }
                    }
                }
                // Top generics get their own query because they have no variant link to a generic.
                // A top generic whose table still holds instances outside the input is reported as
                // a conflict.
                if(!topGenerics.isEmpty()) {
                    queryString = "select d.id, ft, " +
                                 "(select count(1) " +
                                  " FROM wt.epm.structure.EPMVariantLink vll " +
                                  " , wt.epm.structure.EPMContainedIn cl1 " +
                                  " WHERE "+
                                  " d.familyTableStatus > 1"+
                                  " AND vll.aid NOT IN (:all_ids)"+
                                  " AND vll.bid = d.mid"+
                                  " AND vll.aid = cl1.aid"+
                                  " AND cl1.bid = ft.id) " +
                                  "  from wt.epm.EPMDocument d, " +
                                  "       wt.epm.familytable.EPMSepFamilyTable ft, " +
                                  "       (d, wt.epm.structure.EPMContainedIn cl, ft) " +
                                  " where d in (:tg_ids)";
                    query = new Query(queryString);
                    query.setParam("all_ids", EPMHelper.wrapWithPersistableIterator(docCollection));
                    query.setParam("tg_ids", EPMHelper.wrapWithPersistableIterator(topGenerics), "d.id");
                    sourceResults = query.execute("d.id");
                    if(sourceResults != null ) {
                        for(Iterator entries = sourceResults.entrySet().iterator(); entries.hasNext(); ) {
                            Map.Entry entry = (Map.Entry) entries.next();
                            EPMDocument doc = (EPMDocument) entry.getKey();
                            Object[] results = (Object[]) entry.getValue();
                            ftsToCheck.add(results[1]);
                            if((null!=results[2])&&(!(results[2].toString()).equals(""))&&(!(results[2].toString()).equals("null"))&&(Integer.valueOf((results[2].toString())).intValue()!=0)){
                                nonModifiableTopGenerics.add(new EPMErrorElement(doc, new WTMessage(EPMRESOURCE, EPMResource.NESTED_GENERIC_HAS_INSTANCES, new Object[] {doc.getDisplayIdentity()})));
                            }
                        }
                    }
                }
                // All blocked generics are thrown together, before any link is deleted.
                if(!nonModifiableTopGenerics.isEmpty()) {
                    throw new EPMNonOverrideableConflictException(nonModifiableTopGenerics);
                }
                if(!assocationsToDelete.isEmpty()) {
                    PersistenceHelper.manager.delete(assocationsToDelete);
                }
                // Generics that keep other instances are marked modified in their workspaces
                // instead of being demoted.
                EPMWorkspaceHelper.manager.markAsModified(genericsToModify);
                WTCollection valueCollection = new WTHashSet(genericsToDelete.size() + docCollection.size());
                // Nested generics first lose the generic flag and are then cleared of the instance
                // flag together with the other members.
                if(nestedGenerics.size() >0){
                    restOfFamilyMembers.addAll(clearGenericFlag(nestedGenerics, false));
                }
                valueCollection.addAll(clearInstanceFlag(restOfFamilyMembers, false, false));
                // Clear generic flag of generics left without other instances.
                valueCollection.addAll(clearGenericFlag(genericsToDelete, true));
                // To syncronize persistables.
                WTCollection tmpCollection1 = PersistenceHelper.manager.modify(valueCollection);
                // checkLastInstance removes from ftsToCheck, and returns, the tables that still
                // have members whose status is not 2. Tables holding only status-2 documents are
                // dissolved inside it.
                WTSet ftsToDelete = checkLastInstance(ftsToCheck);
                // Incoming objects may be nested. remove those are not intersection items
                tmpCollection1.retainAll(docCollection);

                // Get new copies of top generic. They were modified in checkLastInstance
                if(!topGenerics.isEmpty()) {
                    // Top generics are refreshed because checkLastInstance modified them in the
                    // database.
                    tmpCollection1.addAll(CollectionsHelper.manager.refresh(topGenerics));
                }
                result.addAll(tmpCollection1);
                // Leave checked outs. remove dependent info
                checkCheckedOutFamilyTables(ftsToDelete);
            }
            trx.commit();
            trx = null;
        } finally {
            if(trx != null) {
                trx.rollback();
            }
        }
        return result;
    }

    /**
     * @see EPMFamilyTableManager#removeFromFamily(EPMWorkspace, EPMFamilyTable, WTCollection)
     */
    public void removeFromFamily(EPMWorkspace ws, EPMFamilyTable family, WTCollection sources) throws WTException
    {
        // Removes existing, unmodified members, identified through their masters, from one family
        // table in a Transaction. The table must be a working copy or be reported new by
        // isFamilyTableNew; a missing flag counts as not new.
        Transaction trx = null;
        try {
            trx = new Transaction();
            trx.start();
            if(!WorkInProgressHelper.isWorkingCopy(family)) {
                WTSet deps = new WTHashSet(1);
                deps.add(family);
                Boolean isNew = (Boolean) EPMFamilyTableHelper.isFamilyTableNew(deps).get(family);
                if(isNew == null || !isNew.booleanValue()) {
                    throw new WTException("Family Table must be new or checked out.");
                }
            }
            // Matches d.masterReference.key.id against the ids of the sources, so only members
            // whose master id equals a source id are found.
            Query query = new Query("select d " +
                                    "  from wt.epm.EPMDocument d, " +
                                    "       wt.epm.familytable.EPMSepFamilyTable ft, " +
                                    "       (d, wt.epm.structure.EPMContainedIn l, ft) " +
                                    " where d.masterReference.key.id in (:ids) and ft = :ft");
            query.setParam("ids", EPMHelper.wrapWithPersistableIterator(sources));
            query.setParam("ft", family);
            Collection instances = query.executeList("d");
            // New or checked-out members are refused here; they have to go through makeStandalone,
            // which also clears their flags.
            if(getModifiable(instances).size() > 0) throw new WTException("Can not remove new or checkedout instances from family table. Use makeStandalone API.");
            // Generic members are refused as well, so only plain instances can be removed this
            // way.
            checkInstanceIsNotGeneric(instances);
            // Get the contained-in links of the instances and their generics in this family table
            query = new Query("select d.id, cl, g " +
                              "  from wt.epm.EPMDocument d, " +
                              "       wt.epm.familytable.EPMSepFamilyTable ft, " +
                              "       wt.epm.EPMDocument g, " +
                              "       wt.epm.EPMDocumentMaster gm, " +
                              "       (d, wt.epm.structure.EPMContainedIn cl, ft), " +
                              "       (d, wt.epm.structure.EPMVariantLink vl, gm), " +
                              "       (gm, wt.epm.MasterIteration ml, g), " +
                              "       (g, wt.epm.structure.EPMContainedIn a0, ft) " +
                              " where d in (:ids) and ft in (:ft)");
            query.setParam("ids", instances);
            query.setParam("ft", family);
            Collection list3 = query.executeList();
            // Each row is [d.id, contained-in link, generic]. With no rows, nothing is deleted and
            // the table is not checked.
            if(list3.size() > 0) {
                WTSet assocsToDelete = new WTHashSet(list3.size());
                WTSet genericsToValidate = new WTHashSet(list3.size());
                for(Iterator ele = list3.iterator(); ele.hasNext(); ) {
                    Object results[] = (Object[]) ele.next();
                    assocsToDelete.add(results[1]);
                    if(results[2] != null) {
                        genericsToValidate.add(results[2]);
                    }
                }
                PersistenceHelper.manager.delete(assocsToDelete);
                // To syncronize persistables.
                WTCollection valueCollection = new WTArrayList(genericsToValidate.size() + instances.size());
                // Only generics that are also instances are demoted by clearGenericFlag, and they
                // must be modifiable. checkLastInstance then dissolves the table if only status-2
                // members remain.
                valueCollection.addAll(clearGenericFlag(genericsToValidate, true));
                PersistenceHelper.manager.modify(valueCollection);
                WTSet deps = new WTHashSet(1);
                deps.add(family);
                checkLastInstance(deps);
            }
            trx.commit();
            trx = null;
        } finally {
            if(trx != null) {
                trx.rollback();
            }
        }
    }

    /**
     * @see EPMFamilyTableManager#removeFromFamily(EPMWorkspace, EPMDocument, WTCollection)
     */
    public void removeFromFamily(EPMWorkspace ws, EPMDocument topGen, WTCollection sources) throws WTException
    {
        // Looks up topGen's family table among the members of the workspace's checkpoint and
        // delegates to the table-based overload. That overload starts its own Transaction inside
        // this one.
        Transaction trx = null;
        try {
            trx = new Transaction();
            trx.start();
            Query query = new Query("select ft " +
                    "  from wt.epm.EPMDocument d, " +
                    "       wt.epm.familytable.EPMSepFamilyTable ft, " +
                    "       wt.vc.baseline.Baseline bl, " +
                    "       (d, wt.epm.structure.EPMContainedIn l1, ft), " +
                    "       (bl, wt.vc.baseline.BaselineMember no descendants l2, ft) " +
                    " where d in (:doc) and bl in (:bl)");

            query.setParam("doc", topGen);
            query.setParam("bl", ws.getCheckpoint());
            EPMSepFamilyTable ft = (EPMSepFamilyTable) query.findFirstObject();
            // Without a table in the workspace, nothing is removed and the exception rolls this
            // transaction back.
            if(ft == null) throw new WTException("Top generic does not have family table in the given workspace.");
            removeFromFamily(ws, ft, sources);
            trx.commit();
            trx = null;
        } finally {
            if(trx != null) {
                trx.rollback();
            }
        }
    }

    /**
     * @see wt.epm.familytable.EPMFamilyTableManager#addFamilyTableAttributeColumn(wt.fc.collections.WTCollection, wt.iba.definition.litedefinition.AttributeDefDefaultView, wt.iba.value.litevalue.AbstractValueView, boolean)
     */
    public WTCollection addFamilyTableAttributeColumn(WTCollection topGeneric, AttributeDefDefaultView attrDef, AbstractValueView value, boolean markUnverified) throws WTException
    {
        // Null or empty input is returned unchanged. Otherwise every input must be a modifiable
        // top generic, or all problems are thrown together as one non-overridable conflict.
        if((topGeneric == null) || (topGeneric.isEmpty()))
            return topGeneric;

        if(logger.isDebugEnabled()) {
            logger.debug("Input collection: " + topGeneric);
            logger.debug("markUnverfied: " + markUnverified);
        }

        List nonTopGenerics = new ArrayList();
        for(Iterator iter = topGeneric.persistableIterator(); iter.hasNext(); ) {
            EPMDocument doc = (EPMDocument) iter.next();
            // The CAD name fills the NOT_TOP_GENERIC message.
            Object[] nla = { doc.getCADName() };
            if(!doc.isTopGeneric()) {
                nonTopGenerics.add(new EPMErrorElement(doc, new WTMessage(EPMRESOURCE, EPMResource.NOT_TOP_GENERIC, nla)));
            }
        }

        // All non-modifiable documents share a single error element.
        WTSet nonModifiable = getNonModifiable(topGeneric);
        if(nonModifiable != null && !nonModifiable.isEmpty()) {
            nonTopGenerics.add(new EPMErrorElement(nonModifiable, new WTMessage(EPMRESOURCE, EPMResource.TOP_GENERICS_NOT_MODIFIABLE, null)));
        }
        if(!nonTopGenerics.isEmpty()) {
            throw new EPMNonOverrideableConflictException(nonTopGenerics);
        }

        // For each input top generic, finds its family table that has no column with the
        // definition's name. Tables that already have the column are left alone, so repeating the
        // call adds nothing.
        Query query = new Query("select ft, ci.aid from " +
        "wt.epm.structure.EPMContainedIn ci, " +
        "wt.epm.familytable.EPMSepFamilyTable ft " +
        " where ci.aid in (:ids) " +
        " and ci.bid = ft.id " +
        " and not exists ( select 'x' from wt.epm.familytable.EPMFamilyTableColumn ftcol " +
        " where ftcol.familyTableReference.key.id = ft.id " +
        " and ftcol.name = :col_name )");

        query.setParam("ids", EPMHelper.wrapWithPersistableIterator(topGeneric), "ci.aid");
        // The query runs without authorization checks, so the caller's access rights do not narrow
        // the tables found.
        query.setUseAuthorization(false);
        query.setParam("col_name", attrDef.getName());

        Map ftCandidates = query.execute(wt.epm.familytable.EPMSepFamilyTable.class, wt.epm.EPMDocument.class, "ft", "ci.aid");

        // When every table already has the column, an empty list is returned rather than the
        // input.
        if(ftCandidates.isEmpty()) {
            if(logger.isDebugEnabled())
                logger.debug("All top generics have column " + attrDef.getName() + ". Nothing to process." );
            return new WTArrayList(1);
        }

        if(logger.isDebugEnabled()) {
            logger.debug("Top generics not having column " + attrDef.getName() + ": " + ftCandidates.values());
        }

        // The column, its cells and the values are added in one Transaction. Cells reference the
        // stored column, and values are set once the cells exist.
        Transaction trx = null;
        try {
            trx = new Transaction();
            trx.start();

            /* add cells */
            WTValuedMap cellOwnerMap = addFTAttributeColumn(ftCandidates.keySet(), attrDef);
            addFamilyTableCell(ftCandidates, cellOwnerMap);

            /* Set the value and verify */
            addFamilyTableAttributeValue(ftCandidates, attrDef, value, markUnverified);

            trx.commit();
            trx = null;
        }
        catch (Exception e)
        {
            // Failures that are not WTException are wrapped. The rollback in finally still runs,
            // because trx is only cleared after commit.
            if( e instanceof WTException) throw (WTException)e;
            throw new WTException(e);
        }
        finally
        {
            if(trx != null) {
                trx.rollback();
            }
        }
        // Returns the affected top generics, refreshed from the database after the attribute
        // values were set.
        return CollectionsHelper.manager.refresh(new WTArrayList(ftCandidates.values()));
    }

    /**
     * Creates one attribute column per table, named after the definition, and stores them in a
     * single batch. The returned table-to-column map tells addFamilyTableCell which column owns
     * each table's cells.
     */
    private WTValuedMap addFTAttributeColumn(Collection familyTables, AttributeDefDefaultView attrDef) throws WTException
    {
        WTCollection columns = new WTArrayList();
        WTValuedMap family2Column = new WTValuedHashMap();
        for(Iterator iter = familyTables.iterator(); iter.hasNext(); ) {
            EPMSepFamilyTable ft = (EPMSepFamilyTable) iter.next();
            EPMFamilyTableAttribute newCol = EPMFamilyTableAttribute.newEPMFamilyTableAttribute(attrDef.getName(), " ",
                                1, 3, attrDef, ft);
            columns.add(newCol);
            family2Column.put(ft, newCol);
        }

        WTCollection tmpcol = PersistenceHelper.manager.store(columns);
        if(logger.isDebugEnabled()) logger.debug("No. of columns added: " + tmpcol.size());
        return family2Column;
    }

    /**
     * Creates one cell per contained-in link of each table, owned by that table's new column, with
     * definedHere true only for the top generic's own link. For example, a table with links for
     * top generic G and instances A and B gets three cells. G's cell has definedHere true, and the
     * cells of A and B have the first flag true.
     */
    private WTCollection addFamilyTableCell(Map familyTables, WTValuedMap cellOwnerMap) throws WTException
    {
        WTCollection cellCollection = new WTArrayList();
        if((familyTables == null) || (familyTables.isEmpty())) {
            return cellCollection;
        }
        Map family2ContainedInLinks = getfamily2ContainedLinks(familyTables.keySet());
        // Inflate family table child links before the access.
        WTCollection children = new WTArrayList();
        for(Iterator iter = family2ContainedInLinks.values().iterator(); iter.hasNext(); ) {
            Collection cil = (Collection) iter.next();
            for(Iterator iter1 = cil.iterator(); iter1.hasNext(); ) {
                EPMContainedIn ci = (EPMContainedIn) iter1.next();
                children.add(ci.getRoleAObjectRef());
            }
        }
        children.inflate();

        // For each family table, create cell for each of its children
        for(Iterator fts = familyTables.keySet().iterator(); fts.hasNext(); ) {
            EPMSepFamilyTable ft = (EPMSepFamilyTable) fts.next();
            EPMDocument topGeneric = (EPMDocument) familyTables.get(ft);
            ObjectIdentifier topGenericId = PersistenceHelper.getObjectIdentifier(topGeneric);
            Collection companionCls = (Collection) family2ContainedInLinks.get(ft);
            EPMFamilyTableAttribute column = (EPMFamilyTableAttribute) cellOwnerMap.getPersistable(ft);
            for(Iterator comCls = companionCls.iterator(); comCls.hasNext(); ) {
                EPMContainedIn cl = (EPMContainedIn) comCls.next();
                // A member that is both generic and instance marks a nested family table, which
                // this API refuses. The exception rolls back the columns already stored through
                // the caller's transaction.
                if(cl.getContains().isGeneric() && cl.getContains().isInstance()) {
                    throw new WTException(topGeneric.getDisplayIdentity() + " is nested family table and cannot be processed by addFamilyTableAttributeColumn API.");
                }
                ObjectIdentifier roleAObjId = (ObjectIdentifier) cl.getRoleAObjectId();

                // Only the numeric ids are compared: the link's role A against the top generic.
                boolean definedHere = (topGenericId.getId() == roleAObjId.getId() ? true : false);

                EPMFamilyTableCell newCell = EPMFamilyTableCell.newEPMFamilyTableCell(!definedHere, definedHere, column, cl);
                cellCollection.add(newCell);
            }
        }
        WTCollection tmpCol = PersistenceHelper.manager.store(cellCollection);
        if(logger.isDebugEnabled()) logger.debug("No. of cells added: " + tmpCol.size());
        return tmpCol;
    }

    /**
     * Reads each top generic's current value for the definition and writes it back as a family
     * table attribute. All values go in one setAttributes call on the workspace of the first top
     * generic that has one.
     */
    private void addFamilyTableAttributeValue(Map familyTables, AttributeDefDefaultView attrDef, AbstractValueView value, boolean markUnverified) throws WTException {
        if((familyTables == null) || (familyTables.isEmpty())) {
            return;
        }

        try {
            // The attribute containers of the top generics are refreshed without constraints, so
            // getAttributeValues below sees their stored values.
            IBAValueHelper.service.refreshAttributeContainerWithoutConstraints(new WTArrayList(familyTables.values()));
        } catch(RemoteException re) {
            throw new WTException(re);
        }

        WTKeyedMap attrMap = new WTKeyedHashMap();
        AbstractValueView[] ibaValues = null;
        EPMWorkspace ws = null;
        for(Iterator iter = familyTables.keySet().iterator(); iter.hasNext(); ) {
            EPMSepFamilyTable ft = (EPMSepFamilyTable) iter.next();
            EPMDocument topgen = (EPMDocument) familyTables.get(ft);
            Map ibaValue = new HashMap();
            DefaultAttributeContainer container = (DefaultAttributeContainer)(topgen.getAttributeContainer());
            ibaValues = container.getAttributeValues(attrDef);
            // An existing value on the top generic wins, and the given value is used only when
            // there is none. For example, a top generic holding 10 keeps 10 even if 20 is passed.
            if(null==ibaValues || ibaValues.length<1){
                ibaValue.put(attrDef.getName(), EPMAttributeHelper.getValue(value));
            }else ibaValue.put(attrDef.getName(), EPMAttributeHelper.getValue(ibaValues[0]));
            // Take the workspace from the first top generic.
            if(ws == null) {
                ws = BaselineServiceUtility.getAssociatedWorkspace(topgen);
            }
            attrMap.put(topgen, ibaValue);
        }

        // When no top generic has an associated workspace, the values cannot be set.
        if(ws == null) throw new WTException("No workspace found for topGeneric working copies");
        // Save the values.
        if(logger.isDebugEnabled()) {
            logger.debug("Calling setAttribute with map = " + attrMap);
        }
        EPMWorkspaceHelper.manager.setAttributes(ws, attrMap, markUnverified);
    }

    /**
     * Returns a map from table id to the collection of its contained-in links. executeNoDistinct
     * is used so that every link row is kept.
     */
    private Map getfamily2ContainedLinks(Collection families) throws WTException {
        // Map each family table to its contained-in links.
        Query query = new Query("select ft.id, cli " +
        "from wt.epm.structure.EPMContainedIn cli, wt.epm.familytable.EPMSepFamilyTable ft " +
        " where ft.id in (:ft_ids) " +
        " and ft.id = cli.bid " );
        query.setParam("ft_ids", families, "ft.id");
        query.setUseAuthorization(false);
        Map companionClassMap = query.executeNoDistinct(wt.epm.familytable.EPMSepFamilyTable.class, wt.epm.structure.EPMContainedIn.class, "ft.id", "cli");
        return companionClassMap;
    }

    /**
     * Runs the stored procedure epm_family_table_utils.getFTCompatible on Oracle or SQL Server and
     * turns its output into entries from master id to CompatibleFamilyTables. Those entries hold
     * only ObjectIdentifiers. On any other datastore the map stays empty.
     */
    private static WTKeyedHashMap  callPLSQL_getFTCompatible(long[] ids, WTContainer container) throws WTException
    {
        long query_timer = logger.starttiming("Start callPLSQL_getFTCompatible....");
        WTKeyedHashMap result= new WTKeyedHashMap(ids.length);
        Connection dbConnection=null;

        MethodContext ctx = MethodContext.getContext();
        Datastore ds =null;
        Class masterClass;
        Class docClass;
        Class familyTableClass;
        try
        {
            // Uses the MethodContext's connection. Only the callable statement created here is
            // closed, and the connection is left to its owner.
            dbConnection = ((WTConnection)ctx.getConnection()).getConnection();
            if (null==dbConnection) throw new WTException("No DB connection");
        }
        catch (Exception e)
        {
            throw new WTException(e);
        }

        ds = DataServiceFactory.getDefault().getDatastore();
        try
        {
            // projectID stays 0 unless the container is a project. The procedure also receives the
            // list of project class names.
            long projectID = 0L;
            if(null!=container && EPMContainerHelper.isProject(WTContainerRef.newWTContainerRef(container))){
                projectID = PersistenceHelper.getObjectIdentifier(container).getId();
            }

            String projClassArray[] =EPMContainerHelper.getProjectClasses();
            if (ds instanceof Oracle)
            {
                // Eight parameters: the input document ids, the project id and the project class
                // names, followed by five outputs.
                OracleCallableStatement theCreateCall= (OracleCallableStatement)dbConnection.prepareCall
                ("begin epm_family_table_utils.getFTCompatible(?,?,?,?,?,?,?,?); end; ");
                try {

                // The array types are looked up in the schema of DBProperties.DB_SCHEMA_USER,
                // whose name is upper-cased as Oracle stores unquoted names.
                ArrayDescriptor  numArrayDesc = ArrayDescriptor.createDescriptor( (DBProperties.DB_SCHEMA_USER).toUpperCase()+"."+"TABLE_OF_NUMBER", dbConnection);
                theCreateCall.setARRAY(1,new ARRAY(numArrayDesc, dbConnection, ids));
                theCreateCall.setLong(2, projectID);
                ArrayDescriptor  strArrayDesc = ArrayDescriptor.createDescriptor( (DBProperties.DB_SCHEMA_USER).toUpperCase()+"."+"TABLE_OF_VARCHAR2", dbConnection);
                theCreateCall.setARRAY(3,new ARRAY(strArrayDesc, dbConnection, projClassArray));
                theCreateCall.registerOutParameter (4, Types.ARRAY,(DBProperties.DB_SCHEMA_USER).toUpperCase()+"."+"TABLE_OF_NUMBER");
                theCreateCall.registerOutParameter (5, Types.ARRAY,(DBProperties.DB_SCHEMA_USER).toUpperCase()+"."+"TABLE_OF_TABLE_OF_NUMBER");
                theCreateCall.registerOutParameter (6, Types.ARRAY,(DBProperties.DB_SCHEMA_USER).toUpperCase()+"."+"TABLE_OF_TABLE_OF_NUMBER");
                theCreateCall.registerOutParameter (7, Types.ARRAY,(DBProperties.DB_SCHEMA_USER).toUpperCase()+"."+"TABLE_OF_TABLE_OF_NUMBER");
                theCreateCall.registerOutParameter (8, Types.ARRAY,(DBProperties.DB_SCHEMA_USER).toUpperCase()+"."+"TABLE_OF_NUMBER");
                theCreateCall.execute();
                // Output 4 lists the master ids. Outputs 5 to 7 are arrays of arrays, with one
                // inner array per master at the same index.
                Object[] compMasters = (Object[])theCreateCall.getARRAY(4).getArray();
                Object[] compFts = (Object[])theCreateCall.getARRAY(5).getOracleArray();
                Object[] members = (Object[])theCreateCall.getARRAY(6).getOracleArray();
                Object[] inCompFts = (Object[])theCreateCall.getARRAY(7).getOracleArray();
                Object[] complFts = (Object[])theCreateCall.getARRAY(8).getOracleArray();

                familyTableClass = EPMSepFamilyTable.class;
                docClass = EPMDocument.class;
                masterClass = EPMSepFamilyTableMaster.class;
                // For master i, inner array i of output 5 gives the table ids for the second
                // constructor argument. Output 6 gives the document ids for the first argument,
                // and output 7 the table ids for the third.
                for(int i=0; i< compMasters.length; i++)
                {
                    WTCollection cFamilyTables = new WTArrayList();
                    WTCollection cDocs = new WTArrayList();
                    WTCollection iDocs = new WTArrayList();
                    ObjectIdentifier ftMstrID =
                        new ObjectIdentifier(masterClass, ((Number)compMasters[i]).longValue());
                    Object[] cfms = (Object[])((ARRAY)compFts[i]).getArray();
                    for(int k = 0; k< cfms.length; k++)
                        cFamilyTables.add(new ObjectIdentifier(familyTableClass, ((Number)cfms[k]).longValue()));
                    Object[] mems = (Object[])((ARRAY)members[i]).getArray();
                    for(int m = 0; m< mems.length; m++)
                        cDocs.add(new ObjectIdentifier(docClass, ((Number)mems[m]).longValue()));

                    Object[] icfms = (Object[])((ARRAY)inCompFts[i]).getArray();
                    for(int j = 0; j< icfms.length; j++)
                        iDocs.add(new ObjectIdentifier(familyTableClass, ((Number)icfms[j]).longValue()));
                    result.put(ftMstrID, new CompatibleFamilyTables(cDocs,cFamilyTables,iDocs));
                }
                } finally {
                    // Closed in finally, so the statement is released even when reading the
                    // outputs fails.
                    theCreateCall.close();
                }
            }
            else if (ds instanceof SQLServer)
            {
                // Stored procedure call on SQL Server
                StatementParameter[] inputParameters = new StatementParameter[3];
                StatementParameter outParam;
                StatementParameterFactory fact = StatementParameterFactory.getInstance();
                inputParameters[1] = fact.newStatementParameter(new Long(projectID));

                try
                {
                    inputParameters[0] = fact.newStatementParameter(ids,WTIntrospector.getClassInfo(TableOfNumber.class));
                    inputParameters[2] = fact.newStatementParameter(projClassArray,WTIntrospector.getClassInfo(TableOfVarchar2.class));
                    outParam = fact.newStatementParameter(null,WTIntrospector.getClassInfo(CompatibleMasterArray.class));
                }
                catch(WTIntrospectionException wte){
                    throw new WTException(wte);
                }
                PersistentObjectManager pom = PersistentObjectManager.getPom();
                Object[] outs1 = (Object[])pom.executeCall("epm_family_table_utils.getFTCompatible", inputParameters, outParam);

                familyTableClass = EPMSepFamilyTable.class;
                docClass = EPMDocument.class;
                masterClass = EPMSepFamilyTableMaster.class;

                if(logger.isDebugEnabled()){
                    logger.debug("projectid is "+projectID);
                    for(int i=0;i<projClassArray.length;i++)logger.debug("project class  is " + projClassArray[i]);
                    for(int i=0;i<ids.length;i++)logger.debug("doc id  is " + ids[i]);
                }

                if(null!=outs1)
                for(int i =0;i<outs1.length;i++){
                    Object[] resultStrct = (Object[])outs1[i];
                    // Rows are grouped by the master id at index 3. The first row of a master
                    // creates hash-set collections, so an id repeated across rows is stored once.
                    ObjectIdentifier ftMstrID = new ObjectIdentifier(masterClass, ((Number)resultStrct[3]).longValue());

                    if(!result.containsKey(ftMstrID))
                    {
                        WTCollection cFamilyTables = new WTHashSet();
                        WTCollection cDocs = new WTHashSet();
                        WTCollection iDocs = new WTHashSet();
                        result.put(ftMstrID, new CompatibleFamilyTables(cDocs,cFamilyTables,iDocs));
                    }

                    CompatibleFamilyTables tableDocs = (CompatibleFamilyTables)result.get(ftMstrID);

                    WTCollection cDocs = tableDocs.getMembers();
                    WTCollection cFamilyTables = tableDocs.getCompatibleFamilyTables();
                    WTCollection complFts = tableDocs.getCompleteFamilyTables();

                    // Index 0 is a table for getCompatibleFamilyTables, index 2 is a document for
                    // getMembers, and index 1 is a table for getCompleteFamilyTables. Any of them
                    // may be null and is then skipped.
                    if(null!=resultStrct[0])
                    {
                        if(logger.isDebugEnabled())logger.debug(" elemnt 0 is "+ resultStrct[0]);
                        ObjectIdentifier cftId  = new ObjectIdentifier(familyTableClass, ((Number)resultStrct[0]).longValue());
                        cFamilyTables.add(cftId);
                    }
                    if(null!=resultStrct[2])
                    {
                        if(logger.isDebugEnabled())logger.debug(" elemnt 2 is "+ resultStrct[2]);
                        ObjectIdentifier docId = new ObjectIdentifier(docClass, ((Number)resultStrct[2]).longValue());
                        cDocs.add(docId);
                    }

                    if(null!=resultStrct[1]){
                        // complete family table
                        ObjectIdentifier cmplFt =  new ObjectIdentifier(familyTableClass, ((Number)resultStrct[1]).longValue());
                        complFts.add(cmplFt);
                    }
                }
            }
        }
        catch (SQLException s)
        {
            // SQL failures are printed and rethrown as WTException; the elapsed time is logged
            // either way.
            s.printStackTrace();
            throw new WTException(s);
        }
        finally
        {
            logger.elapsedTime("Finished callPLSQL_getFTCompatible.", query_timer);
        }

        return result;
    }

    /**
     * Runs after contained-in links are stored and rejects the batch in two cases. A new link may
     * duplicate another link between the same document and table, or a document may belong to
     * tables of two different masters. Empty input returns at once.
     */
    private void processPostStoreEPMContainedIn(WTCollection links) throws WTPropertyVetoException, WTException{
        if (links.size()==0)return;
        Long linkAids[] = new Long[links.size()];
        Long linkBids[] = new Long[links.size()];
        Long linkIds[] = new Long[links.size()];
        int linkCtr = 0;
        // Collects the role A (member), role B (table) and link ids; only the link ids feed the
        // queries.
        for(Iterator iter=links.persistableIterator();iter.hasNext();linkCtr++){
            EPMContainedIn link = (EPMContainedIn)iter.next();
            linkAids[linkCtr] = new Long(((ObjectIdentifier)(link.getRoleAObjectId())).getId());
            linkBids[linkCtr] = new Long(((ObjectIdentifier)(link.getRoleBObjectId())).getId());
            linkIds[linkCtr] = new Long(((link.getPersistInfo()).getObjectIdentifier()).getId());
        }

        // Self-join of each new link with any other link that has the same member and table. If
        // two new links duplicate each other, each of them yields a row.
        Query q = new Query("SELECT link.aid,link.bid FROM wt.epm.structure.EPMContainedIn link," +
                "     wt.epm.structure.EPMContainedIn link1 WHERE link.id IN(:ids)" +
                " AND link.aid=link1.aid AND link.bid=link1.bid" +
                "       AND link.id!=link1.id");//Check for duplicate links
        q.setParam("ids", linkIds);
        QueryResult qr = q.execute();

        if(null!=qr && qr.size()>0){
            // One message per duplicate row, carrying the member and table ids; all of them are
            // thrown together with an empty main message.
            WTMessage wms[] = new WTMessage[qr.size()];
            int i=0;
            for(Iterator<Object[]> iter=qr.getObjectVectorIfc().getVector().iterator();iter.hasNext();i++){
                Object[] linkArray = (Object[])iter.next();
                Number linkAid = (Number) linkArray[0];
                Number linkBid = (Number) linkArray[1];
                Object[] inpara = {linkAid.toString(),linkBid.toString()};
                wms[i] = new WTMessage(EPMRESOURCE,  EPMResource.DUPLICATE_FAMILY_TABLE_MEMBER, inpara);
            }
            throw new WTException("",wms);
        }

        // Check that an object is not contained in family tables of different masters
        q = new Query("SELECT distinct link.aid,ft0.mid,ft.mid" +
            " FROM (,wt.epm.structure.EPMContainedIn link0, wt.epm.familytable.EPMSepFamilyTable ft0),"+
            "      (,wt.epm.structure.EPMContainedIn link, wt.epm.familytable.EPMSepFamilyTable ft) "+
            "WHERE(link0.id in (:ids)) and" +
            "      (link0.aid = link.aid and ft0.mid!=ft.mid) ");

        // Each row gives the member id and the two differing master ids. For example, a document
        // in a table of master 11 that gains a link to a table of master 12 yields a row with 11
        // and 12.
        q.setParam("ids", linkIds);
        qr = q.execute();
        if(null!=qr && qr.size()>0){
            WTMessage wms[] = new WTMessage[qr.size()];
            int i=0;
            for(Iterator<Object[]> iter=qr.getObjectVectorIfc().getVector().iterator();iter.hasNext();i++){
                Object[] linkArray = (Object[])iter.next();
                Number linkAidRes = (Number) linkArray[0];
                Number ftMasterBid0Res = (Number) linkArray[1];
                Number ftMaster1Bid2Res = (Number) linkArray[2];
                Object[] inpara = {linkAidRes.toString(),ftMasterBid0Res.toString(),ftMaster1Bid2Res.toString()};
                wms[i] = new WTMessage(EPMRESOURCE,  EPMResource.MEMBER_OF_TWO_FAMILY_TABLE_MASTERS, inpara);
            }
            throw new WTException("",wms);
        }
    }

    /**
     * Builds an EPMDeleteDataContainer for the documents and family tables being deleted, checks
     * it for conflicts, and pushes it for processPostDeleteFamilyTableEvent to pop. During undo
     * checkout both this method and its POST counterpart return early, so pushes and pops stay
     * matched.
     */
    private void processPreDeleteFamilyTableEvent(WTCollection objectList) throws WTException {

        // Bypassed while an undo checkout is in progress.
        if(WorkspaceUndocheckoutManager.isUndoCheckoutInProgress() || EPMEventServiceHelper.isSandboxUndoCheckoutInProgress()) return;

        boolean hasEPMDocumentsFTs = objectList.containsInstance(EPMDocument.class)||objectList.containsInstance(EPMSepFamilyTable.class);
        if(hasEPMDocumentsFTs)
        {
            List docs = objectList.containsInstance(EPMDocument.class) ? EPMHelper.toList(objectList.subCollection(EPMDocument.class)) : Collections.EMPTY_LIST ;
            List fts = objectList.containsInstance(EPMSepFamilyTable.class) ? EPMHelper.toList(objectList.subCollection(EPMSepFamilyTable.class)) : Collections.EMPTY_LIST;
            // A listener already in the transaction's global map carries the
            // table-to-source-document map of earlier deletes in this transaction. Conflicts are
            // therefore judged against everything deleted so far.
            FTTransactionListener listener = (FTTransactionListener)Transaction.getGlobalMap().get(FTTransactionListener.EPM_FT_TRANSACTION_LISTENER_KEY);
            Map<Long, Collection<Persistable>> fam2SrcDocMap = (listener==null ? Collections.EMPTY_MAP : listener.m_ftIdToSourceDocMap);
            EPMDeleteDataContainer dataContainer = new EPMDeleteDataContainer(docs, fts);
            // Reported conflicts are thrown as they are. If the container reports conflicts but
            // the conflict object holds none, a generic message from EPMNonoverridableConflictsRB
            // is thrown instead.
            if(dataContainer.isFamilyTableConflicts(fam2SrcDocMap)){
                loggerDeleteFT.debug("processPreDeleteFamilyTableEvent dataContainer.isFamilyTableConflicts");
                EPMNonoverridableConflicts conflictsException = dataContainer.getConflicts();
                if(conflictsException.isConflicts()) {
                    WTException wte = conflictsException.getException();
                    loggerDeleteFT.debug("", wte);
                    throw wte;
                }
                Object[] nla0 = {};
                throw new WTException("wt.epm.util.EPMNonoverridableConflictsRB", "90", nla0);
            }

            // A stack rather than a single value lets deletes nested inside this delete push and
            // pop their own containers.
            Stack dataContainers = (Stack) MethodContext.getContext().get(EPMDeleteDataContainer.class);
            if (dataContainers == null)
            {
                dataContainers = new Stack();
            }
            dataContainers.push(dataContainer);
            MethodContext.getContext().put(EPMDeleteDataContainer.class, dataContainers);
        }
    }

    /**
     * Pops the container for this batch and rechecks its conflicts. Family tables that must go but
     * are not part of this batch are handed to the transaction listener.
     */
    private void processPostDeleteFamilyTableEvent(WTCollection objectList) throws WTException {

        if(WorkspaceUndocheckoutManager.isUndoCheckoutInProgress() || EPMEventServiceHelper.isSandboxUndoCheckoutInProgress()) return;

        boolean hasEPMDocumentsFTs = objectList.containsInstance(EPMDocument.class)||objectList.containsInstance(EPMSepFamilyTable.class);
        if(hasEPMDocumentsFTs)
        {   EPMDeleteDataContainer dataContainer = null;

            WTCollection ftsThatAreCurrentlyDeleted;
            WTSet        fmyToDelete;
            Stack dataContainers = (Stack) MethodContext.getContext().get(EPMDeleteDataContainer.class);
            if (dataContainers == null) return;  //this should not happen
            dataContainer = (EPMDeleteDataContainer) dataContainers.pop();
            if (dataContainer == null)
            {
                throw new WTException("POST_DELETE EPMDeleteDataContainer not on top of stack");
            }
            MethodContext.getContext().put(EPMDeleteDataContainer.class, dataContainers);

            if(loggerDeleteFT.isDebugEnabled()){
                loggerDeleteFT.debug("processPostDeleteFamilyTableEvent DataContainer(docs)="+dataContainer.m_docs);
                loggerDeleteFT.debug("processPostDeleteFamilyTableEvent DataContainer(ft)="+dataContainer.m_familyTablesToCheck);
            }

            dataContainer.reverifyUncheckoutConflicts();

            // see if some of the FamilyTables are currently deleted
            ftsThatAreCurrentlyDeleted = objectList.subCollection(EPMSepFamilyTable.class);
            // Tables already in this batch are removed from the pending set. For example, with T1
            // and T2 to delete and T2 in the batch, only T1 is queued.
            fmyToDelete = dataContainer.getFamilyTablesToDelete();
            fmyToDelete.removeAll(ftsThatAreCurrentlyDeleted);
            if(loggerDeleteFT.isDebugEnabled()){
                loggerDeleteFT.debug("processPostDeleteFamilyTableEvent ftsThatAreCurrentlyDeleted="+EPMLogHelper.toString(ftsThatAreCurrentlyDeleted));
                loggerDeleteFT.debug("processPostDeleteFamilyTableEvent dataContainer.getFamilyTablesToDelete - ftsThatAreCurrentlyDeleted="+EPMLogHelper.toString(fmyToDelete));
            }
            // the remaining FamilyTables are deleted by the transaction commit listener

            Map transactionMap = Transaction.getGlobalMap();
            FTTransactionListener listener = (FTTransactionListener)transactionMap.get(FTTransactionListener.EPM_FT_TRANSACTION_LISTENER_KEY);

            // The listener is created and registered only when something is pending. It is kept in
            // the global map so later deletes in the same transaction add to it.
            if(listener==null) {
                if (fmyToDelete.size() > 0) {
                    listener = new FTTransactionListener();
                    transactionMap.put(FTTransactionListener.EPM_FT_TRANSACTION_LISTENER_KEY, listener);
                    Transaction.addTransactionListener(listener);
                    listener.setDeleteDataContainer(dataContainer);
                    listener.addIterationToDelete(fmyToDelete);
                }
            }
            else {
                // cummulate
                if (fmyToDelete.size() > 0) {
                    loggerDeleteFT.debug("processPostDeleteFamilyTableEvent new FTTransactionListener");
                    listener.setDeleteDataContainer(dataContainer);
                    listener.addIterationToDelete(fmyToDelete); // for deletion later on
                }
                // Tables deleted in this batch are also dropped from what earlier batches queued,
                // so finishTransaction does not try to delete them again.
                listener.removeIterationToDelete(ftsThatAreCurrentlyDeleted); // as not to delete deleted
            }
            if(loggerDeleteFT.isDebugEnabled()){
                if(listener!=null){
                    loggerDeleteFT.debug("processPostDeleteFamilyTableEvent FTTransactionListener.m_iterToDelete="+EPMLogHelper.toString(listener.m_iterToDelete));
                    loggerDeleteFT.debug("processPostDeleteFamilyTableEvent FTTransactionListener.m_ftIdToSourceDocMap="+EPMLogHelper.toString(listener.m_ftIdToSourceDocMap));
                }
            }
        }
    }

    /**
     * Deletes the family table masters of the given tables that no longer have any family table
     * joined to them. Empty input returns at once.
     */
    private void removeOrphanedFTMastersOnPostDeleteEvent(WTCollection objectList) throws WTException {
        if (objectList == null || objectList.isEmpty()) {
            return;
        }
        Long masterIds[] = new Long[objectList.size()];
        Long ftIds[] = new Long[objectList.size()];

        // Iterate through the list and collect the family table master ids and family table ids
        int masterCount = 0;
        for (Iterator iter = objectList.persistableIterator(); iter.hasNext(); masterCount++) {
            EPMSepFamilyTable ft = (EPMSepFamilyTable) iter.next();
            ObjectIdentifier ftMasterId = (ObjectIdentifier) ft.getFamilyTableMasterReference().getKey();
            masterIds[masterCount] = new Long(ftMasterId.getId());
            ObjectIdentifier ftId = PersistenceHelper.getObjectIdentifier(ft);
            ftIds[masterCount] = new Long(ftId.getId());
        }

        //if there is no family table records associated to the EPMFamilyTableMaster delete the EPMFamilyTableMaster records
        Query q = new Query("SELECT m FROM " +
        "(wt.epm.familytable.EPMFamilyTableMaster m, " +
        "wt.epm.familytable.EPMFamilyTableMasterFamilyTableLink l, " +
        "wt.epm.familytable.EPMSepFamilyTable f)+" +
        " WHERE m.id IN (:masterIds) AND (f.id IS NULL)");
        q.setParam("masterIds", masterIds);
        List result = q.executeList("m");
        if (result != null && !result.isEmpty()) {
            WTSet toBeDeleted = new WTHashSet();
            toBeDeleted.addAll(result);
            PersistenceHelper.manager.delete(toBeDeleted);
        }
    }

    // Data container modes: 1 = copy family tables (checkout), 2 = verify family tables (checkin).
    private void processPreSandboxCheckoutFamilyTableEvent(WTContainerRef containerRef, WTCollection docCollection) throws WTException {
        if((docCollection != null) && (docCollection.size() > 0 )) {
            EPMNewIterationDataContainer newVersionContainer = null;
            Stack dataContainers = (Stack) MethodContext.getContext().get(EPMNewIterationDataContainer.class);
            if(dataContainers != null) {
                if(dataContainers.size() > 0) {
                    newVersionContainer = (EPMNewIterationDataContainer) dataContainers.peek();
                }
            } else {
                dataContainers = new Stack();
            }
            if(newVersionContainer == null || newVersionContainer.getMode() != EPMNewIterationDataContainer.MODE_SANDBOX_CHECKOUT) {
                newVersionContainer = new EPMNewIterationDataContainer(containerRef, docCollection, null, EPMNewIterationDataContainer.MODE_SANDBOX_CHECKOUT);
                dataContainers.push(newVersionContainer);
            }
            MethodContext.getContext().put(EPMNewIterationDataContainer.class, dataContainers);
        }
    }

    /**
     * Pops the container pushed by the PRE step and fails unless it is in checkout mode. When
     * copies are needed and targets are not yet set, each original document is paired with its
     * working copy. Family tables are then copied together with their variant links.
     */
    private void processPostSandboxCheckoutFamilyTableEvent(WTValuedMap inputMap) throws WTException {
        if((inputMap != null) && (inputMap.size() > 0)) {
            EPMNewIterationDataContainer container = null;
            Stack dataContainers = (Stack) MethodContext.getContext().get(EPMNewIterationDataContainer.class);
            if (dataContainers == null || dataContainers.empty()) {
                return; //this should not happen
            }
            container = (EPMNewIterationDataContainer) dataContainers.pop();
            if (container == null || container.getMode() != EPMNewIterationDataContainer.MODE_SANDBOX_CHECKOUT)
            {
                throw new WTException("POST SANDBOX CHECKOUT EPMNewIterationDataContainer not on top of stack");
            }
            if(container.isNeedToCopyFamilyTablesOrVariantLinks()) {
                if(!container.isReadyToCopyFamilyTables()) {
                    for(Iterator iter = inputMap.entrySet().iterator(); iter.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        // Map keys and values are references here, resolved with getObject.
                        Versioned originalDoc = (Versioned)((WTReference)entry.getKey()).getObject();
                        Versioned workingCopyDoc =(Versioned)((WTReference)entry.getValue()).getObject();
                        // Fill in target.
                        if(workingCopyDoc instanceof EPMDocument && originalDoc instanceof EPMDocument)
                            container.setTargetDocument((EPMDocument)originalDoc, (EPMDocument) workingCopyDoc);
                    }
                }
                container.copyFamilyTablesWithVariantLinks();
            }
        }
    }

    /**
     * Same as the document variant, but with EPMNewFTIterationDataContainer on its own stack, for
     * separate family tables that are checked out directly.
     */
    private void processPreFTSandboxCheckoutEvent(WTContainerRef containerRef, WTCollection docCollection) throws WTException {
        if((docCollection != null) && (docCollection.size() > 0 )) {
            EPMNewFTIterationDataContainer newVersionContainer = null;
            Stack dataContainers = (Stack) MethodContext.getContext().get(EPMNewFTIterationDataContainer.class);
            if(dataContainers != null) {
                if(dataContainers.size() > 0) {
                    newVersionContainer = (EPMNewFTIterationDataContainer) dataContainers.peek();
                }
            } else {
                dataContainers = new Stack();
            }

            if(newVersionContainer == null || newVersionContainer.getMode() != EPMNewFTIterationDataContainer.MODE_SANDBOX_CHECKOUT) {
                newVersionContainer = new EPMNewFTIterationDataContainer(containerRef, docCollection, null, EPMNewFTIterationDataContainer.MODE_SANDBOX_CHECKOUT);
                dataContainers.push(newVersionContainer);
            }
            MethodContext.getContext().put(EPMNewFTIterationDataContainer.class, dataContainers);
        }
    }

    /**
     * Pops the family table checkout container. When copying is needed, it pairs original and
     * working family tables and then calls copyFamilyTables.
     */
    private void processPostFTSandboxCheckoutEvent(WTValuedMap inputMap) throws WTException {
        if((inputMap != null) && (inputMap.size() > 0)) {
            EPMNewFTIterationDataContainer container = null;
            Stack dataContainers = (Stack) MethodContext.getContext().get(EPMNewFTIterationDataContainer.class);
            if (dataContainers == null || dataContainers.empty()) {
                return; //this should not happen
            }
            container = (EPMNewFTIterationDataContainer) dataContainers.pop();

            if (container == null || container.getMode() != EPMNewFTIterationDataContainer.MODE_SANDBOX_CHECKOUT)
            {
                throw new WTException("POST SANDBOX CHECKOUT EPMNewFTIterationDataContainer not on top of stack");
            }
            if(container.isNeedToCopyFamilyTables()) {
                if(!container.isReadyToCopyFamilyTables()) {
                    for(Iterator iter = inputMap.entrySet().iterator(); iter.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        Versioned originalDoc = (Versioned)((WTReference)entry.getKey()).getObject();
                        Versioned workingCopyDoc =(Versioned)((WTReference)entry.getValue()).getObject();
                        // Fill in target.
                        if(workingCopyDoc instanceof EPMSepFamilyTable && originalDoc instanceof EPMSepFamilyTable)
                            container.setTargetFamilyTable((EPMSepFamilyTable)originalDoc, (EPMSepFamilyTable) workingCopyDoc);
                    }
                }

                container.copyFamilyTables();
            }
        }
    }

    /**
     * Pushes a checkin-mode container unless one is on top, then throws any family table conflicts
     * before the stack is stored back. The first document supplies the container reference.
     */
    private void processPreSandboxCheckinFamilyTableEvent(WTCollection documents) throws WTException {
        if((documents != null) && (documents.size() > 0 )) {
            Iterator ip = documents.persistableIterator(wt.epm.EPMDocument.class, true);
            if(ip.hasNext()) {
                WTContained firstDocument = (WTContained)(ip.next());
                WTContainerRef containerReference = firstDocument.getContainerReference();
                if (containerReference==null) throw new WTException ("SB checkout require SB for all documents");
                EPMNewIterationDataContainer newVersionContainer = null;
                Stack dataContainers = (Stack) MethodContext.getContext().get(EPMNewIterationDataContainer.class);
                if(dataContainers != null) {
                    if(dataContainers.size() > 0) {
                        newVersionContainer = (EPMNewIterationDataContainer) dataContainers.peek();
                    }
                } else {
                    dataContainers = new Stack();
                }
                if(newVersionContainer == null || newVersionContainer.getMode() != EPMNewIterationDataContainer.MODE_SANDBOX_CHECKIN) {
                    newVersionContainer = new EPMNewIterationDataContainer(containerReference, documents, null, EPMNewIterationDataContainer.MODE_SANDBOX_CHECKIN);
                    dataContainers.push(newVersionContainer);
                }
                // Conflicts are checked on whichever container is used, whether it was just
                // created or reused.
                if(newVersionContainer.isFamilyTableConflicts()) newVersionContainer.getConflicts().throwException();
                MethodContext.getContext().put(EPMNewIterationDataContainer.class, dataContainers);
            }
        }
    }

    /**
     * Pops the checkin container and, when needed, copies family tables and variant links to the
     * checked-in documents. It then always runs processStandaloned.
     */
    private void processPostSandboxCheckinFamilyTableEvent(WTValuedMap inputMap) throws WTException {
        if((inputMap != null) && (inputMap.size() > 0)) {
            EPMNewIterationDataContainer container = null;
            Stack dataContainers = (Stack) MethodContext.getContext().get(EPMNewIterationDataContainer.class);
            if (dataContainers == null) {
                return; //this should not happen
            }
            container = (EPMNewIterationDataContainer) dataContainers.pop();
            if (container == null || container.getMode() != EPMNewIterationDataContainer.MODE_SANDBOX_CHECKIN)
            {
                throw new WTException("POST SANDBOX CHECKIN EPMNewIterationDataContainer not on top of stack");
            }
            if(container.isNeedToCopyFamilyTablesOrVariantLinks()) {
                if(!container.isReadyToCopyFamilyTables()) {
                    for(Iterator iter = inputMap.entrySet().iterator(); iter.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        Versioned originalDoc = (Versioned)((WTReference)entry.getKey()).getObject();
                        Versioned workingCopyDoc =(Versioned)((WTReference)entry.getValue()).getObject();
                        // Fill in target.
                        if(workingCopyDoc instanceof EPMDocument && originalDoc instanceof EPMDocument)
                            container.setTargetDocument((EPMDocument)originalDoc, (EPMDocument) workingCopyDoc);
                    }
                }
                container.copyFamilyTablesWithVariantLinks();
            }
            container.processStandaloned();
        }
    }

    /**
     * The documents collection holds only EPMSepFamilyTable working copies, because the caller
     * passes that subcollection.
     */
    private void processPreFTSandboxCheckinEvent(WTCollection documents) throws WTException {
        // Pushes a family table checkin container unless one is on top and throws its conflicts.
        // The first family table supplies the container reference.
        if((documents != null) && (documents.size() > 0 )) {
            Iterator ip = documents.persistableIterator(wt.epm.familytable.EPMSepFamilyTable.class, true);
            if(ip.hasNext()) {
                WTContained firstDocument = (WTContained)(ip.next());
                WTContainerRef containerReference = firstDocument.getContainerReference();
                if (containerReference==null) throw new WTException ("SB checkout require SB for all documents");
                EPMNewFTIterationDataContainer newVersionContainer = null;
                Stack dataContainers = (Stack) MethodContext.getContext().get(EPMNewFTIterationDataContainer.class);
                if(dataContainers != null) {
                    if(dataContainers.size() > 0) {
                        newVersionContainer = (EPMNewFTIterationDataContainer) dataContainers.peek();
                    }
                } else {
                    dataContainers = new Stack();
                }
                if(newVersionContainer == null || newVersionContainer.getMode() != EPMNewFTIterationDataContainer.MODE_SANDBOX_CHECKIN) {
                    newVersionContainer = new EPMNewFTIterationDataContainer(containerReference, documents, null, EPMNewFTIterationDataContainer.MODE_SANDBOX_CHECKIN);
                    dataContainers.push(newVersionContainer);
                }
                if(newVersionContainer.isFamilyTableConflicts()) newVersionContainer.getConflicts().throwException();
                MethodContext.getContext().put(EPMNewFTIterationDataContainer.class, dataContainers);
            }
        }
    }

    /**
     * Pops the family table checkin container and, when needed, copies family tables onto the
     * checked-in copies.
     */
    private void processPostFTSandboxCheckinEvent(WTValuedMap inputMap) throws WTException {
        if((inputMap != null) && (inputMap.size() > 0)) {
            EPMNewFTIterationDataContainer container = null;
            Stack dataContainers = (Stack) MethodContext.getContext().get(EPMNewFTIterationDataContainer.class);
            if (dataContainers == null) {
                return; //this should not happen
            }
            container = (EPMNewFTIterationDataContainer) dataContainers.pop();
            if (container == null || container.getMode() != EPMNewFTIterationDataContainer.MODE_SANDBOX_CHECKIN)
            {
                throw new WTException("POST SANDBOX CHECKIN EPMNewIterationDataContainer not on top of stack");
            }
            if(container.isNeedToCopyFamilyTables()) {
                if(!container.isReadyToCopyFamilyTables()) {
                    for(Iterator iter = inputMap.entrySet().iterator(); iter.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        Versioned originalDoc = (Versioned)((WTReference)entry.getKey()).getObject();
                        Versioned workingCopyDoc =(Versioned)((WTReference)entry.getValue()).getObject();
                        // Fill in target.
                        if(workingCopyDoc instanceof EPMSepFamilyTable && originalDoc instanceof EPMSepFamilyTable)
                            container.setTargetFamilyTable((EPMSepFamilyTable)originalDoc, (EPMSepFamilyTable) workingCopyDoc);
                    }
                }
                container.copyFamilyTables();
            }
        }
    }

    /**
     * Creates one undo container for documents and family tables, but only when the stack holds no
     * container at all; a container already on top is reused. Conflicts throw before the stack is
     * stored back.
     */
    private void processPreSandboxUndoCheckoutFamilyTableEvent(WTValuedMap inputMap) throws WTException {
        WTCollection origins = inputMap.wtKeySet();
        // Runs only when the originals include documents or separate family tables. The first
        // original, of any type, supplies the container reference.
        if((origins != null) && (origins.size() > 0 ) && (origins.containsInstance(wt.epm.EPMDocument.class) || origins.containsInstance(wt.epm.familytable.EPMSepFamilyTable.class))) {
            Iterator ip = origins.persistableIterator();
            if(ip.hasNext()) {
                WTContained firstDocument = (WTContained)(ip.next());
                WTContainerRef containerReference = firstDocument.getContainerReference();
                if (containerReference==null) {
                    throw new WTException ("SB checkout require SB for all documents");
                }
                EPMSandboxUndoCheckoutDataContainer newVersionContainer = null;
                Stack dataContainers = (Stack) MethodContext.getContext().get(EPMSandboxUndoCheckoutDataContainer.class);
                if(dataContainers != null) {
                    if(dataContainers.size() > 0) {
                        newVersionContainer = (EPMSandboxUndoCheckoutDataContainer) dataContainers.peek();
                    }
                } else {
                    dataContainers = new Stack();
                }
                if(newVersionContainer == null) {
                    WTValuedMap docMap = new WTValuedHashMap();
                    // The family table originals are passed separately, next to the full map.
                    Collection families = new ArrayList();
                    for(Iterator iter = inputMap.entrySet().iterator(); iter.hasNext(); ) {
                        WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry)iter.next();
                        Persistable pOrig = entry.getKeyAsPersistable();
                        if (pOrig instanceof wt.epm.EPMDocument) {
                            docMap.put(pOrig, entry.getValueAsPersistable());
                        }else if (pOrig instanceof wt.epm.familytable.EPMSepFamilyTable){
                            families.add(pOrig);
                        }
                    }
                    newVersionContainer = new EPMSandboxUndoCheckoutDataContainer(containerReference, inputMap, families);
                    dataContainers.push(newVersionContainer);
                }
                if(newVersionContainer.isFamilyTableConflicts()) newVersionContainer.getConflicts().throwException();
                MethodContext.getContext().put(EPMSandboxUndoCheckoutDataContainer.class, dataContainers);
            }
        }
    }

    /**
     * Pops the undo container and rolls back family tables with the sandbox-undo flag raised.
     * While the flag is up, the delete handlers above skip their family table checks. The flag is
     * then put back to its previous value.
     */
    private void processPostSandboxUndoCheckoutFamilyTableEvent(WTCollection inputCollection) throws WTException {
        if((null!=inputCollection)&&(inputCollection.size()>0)) {
            boolean current_sb_undo_flagState = EPMEventServiceHelper.isSandboxUndoCheckoutInProgress();
            if (!current_sb_undo_flagState)
                EPMEventServiceHelper.setSandboxUndoCheckoutInProgress(true);
            EPMSandboxUndoCheckoutDataContainer container = null;
            Stack dataContainers = (Stack) MethodContext.getContext().get(EPMSandboxUndoCheckoutDataContainer.class);
            if (null==dataContainers || dataContainers.empty()) return; //this should not happen
            container = (EPMSandboxUndoCheckoutDataContainer) dataContainers.pop();
            if (null==container || !(container instanceof EPMSandboxUndoCheckoutDataContainer))
            {
                throw new WTException("POST SANDBOX UNDO CHECKOUT EPMSandboxUndoCheckoutDataContainer not on top of stack");
            }
            container.rollbackFamilyTables();
            EPMEventServiceHelper.setSandboxUndoCheckoutInProgress(current_sb_undo_flagState);
        }
    }

    /**
     * When documents leave a workspace checkpoint, finds those documents' family tables that have
     * no member left in the checkpoint. Working-copy tables are undone, and the others are removed
     * from the checkpoint. A checkpoint without a workspace is ignored.
     */
    private void processFamilyTablesOnRemoveDocumentsFromWorkspace( EPMCheckpoint checkpoint, WTCollection docs ) throws WTException {
        EPMWorkspace ws = checkpoint.getAssociatedWorkspace();
        if (ws == null) {
            return;
        }

        WTArrayList list = new WTArrayList(docs);
        Collection familyTables = null;

        // Access enforcement is off only while filtering to family members, and it is restored in
        // finally even if filtering fails.
        boolean isOldState = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            familyTables = EPMFilters.ONLY_FAMILY_MEMBERS.filter(list);
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(isOldState);
        }
        if ( familyTables.size() > 0 ) {
            long chk_id = (PersistenceHelper.getObjectIdentifier( checkpoint )).getId();
            long[] ft_ids = EPMQueryHelper.extractIds(familyTables);

            // Family tables of the given documents that no member in the checkpoint belongs to any more
            final String NEW_GET_ALL_IDS = "SELECT distinct f.id "+
            "FROM " +
            "    (wt.epm.EPMDocument d0, " +
            "        wt.epm.structure.EPMContainedIn cl0, " +
            "          wt.epm.familytable.EPMSepFamilyTable f), " +
            "     (wt.epm.workspaces.EPMCheckpoint bl, " +
            "        wt.vc.baseline.BaselineMember no descendants blLink, " +
            "          f) "+
            "WHERE bl.id=:blId AND d0 IN(:ids) AND " +
            "      NOT EXISTS ( " +
            "       SELECT 'dummy' "+
            "        FROM wt.epm.workspaces.EPMCheckpoint bl1, wt.epm.familytable.EPMSepFamilyTable f1, "+
            "            (wt.epm.EPMDocument d1, "+
            "             wt.epm.structure.EPMContainedIn cl2, " +
            "             f1), " +
            "             (bl1,  "+
            "                wt.vc.baseline.BaselineMember no descendants blLink1, "+
            "                d1), " +
            "             (bl1, wt.vc.baseline.BaselineMember no descendants blFTLink, f1)" +
            "        WHERE bl = bl1 and f = f1 "+
            "            ) ";

            // Selects tables that are linked from the given documents and are in the checkpoint,
            // but that no document in the same checkpoint is still contained in. The subquery
            // requires the document, the table and their link together.
            Query getAllObjectIds = new Query(NEW_GET_ALL_IDS);
            getAllObjectIds.setParam("ids", new Object[] { ft_ids });
            getAllObjectIds.setParam("blId", Long.valueOf(chk_id));
            getAllObjectIds.setUseAuthorization(false);
            QueryResult qr = getAllObjectIds.execute();
            if(qr!=null && qr.size()>0){
                // Column 0 holds the table ids, and the tables are then fetched by those ids.
                Object[] mstIdsAsNumber = EPMQueryHelper.extractObjects(qr, 0).getObjectVectorIfc().getVector().toArray();
                Query getAllFtsToBeRemoved = new Query("SELECT f FROM wt.epm.familytable.EPMSepFamilyTable f WHERE f.id IN(:remIds) ");
                getAllFtsToBeRemoved.setParam("remIds", mstIdsAsNumber);
                Vector remIds = new Vector(getAllFtsToBeRemoved.executeList("f"));

                WTCollection undoCheckinMembers = new WTArrayList();
                WTArrayList removeMembers = new WTArrayList();
                // Working copies are split from the rest because they are dropped through
                // undoCheckout in the workspace, while the others are removed from the baseline.
                for(int i = 0; i<remIds.size() ;i++){
                    EPMSepFamilyTable ft = (EPMSepFamilyTable)remIds.get(i);
                    if (WorkInProgressHelper.isWorkingCopy(ft))
                        undoCheckinMembers.add(ft);
                    else
                        removeMembers.add(ft);
                }
                // undo checkout of the working copies
                if (!undoCheckinMembers.isEmpty())EPMWorkspaceHelper.manager.undoCheckout(ws, undoCheckinMembers);
                // remove the others from the checkpoint
                if (!removeMembers.isEmpty()) {
                    // The checkpoint is modified first. The persist info of the checkpoint
                    // returned by removeFromBaseline is then copied back so the caller's object
                    // stays current.
                    PersistenceHelper.manager.modify(checkpoint);
                    synchronizePersistables(checkpoint, (EPMCheckpoint)BaselineHelper.service.removeFromBaseline(removeMembers,checkpoint));
                }
            }
        }
    }

    /**
     * For abandoned sandbox documents, sets every deprecated family table they are contained in to
     * abandoned. The tables are updated only after VetoMessage confirms that all members of those
     * tables are abandoned too.
     */
    private void processPostFTSandboxAbandonedEvent(WTCollection sourceDocs) throws WTException{
        if ((null==sourceDocs)||(sourceDocs.isEmpty())) return;
        final String GET_ALL_FT = "SELECT distinct ft FROM wt.epm.EPMDocument abandoned_doc, "+
          "  wt.epm.structure.EPMContainedIn cl, wt.epm.familytable.EPMSepFamilyTable ft WHERE cl.aid IN (:abandonedDocs) "+
          "\tAND cl.bid = ft.id "+
          "\tAND ft.interopInfo.iopState=:deprecated";
        Query q = new Query(GET_ALL_FT);
        q.setUseAuthorization(false);
        q.setParam("abandonedDocs",sourceDocs);
        q.setParam("deprecated", IOPState.IOP_DEPRECATED);
        List fts = (List) q.executeList("ft");
        // The container of the first table stands for all of them in the membership check.
        WTContainerRef abandonedFamilyTablesContainerRef = null;

        if(!fts.isEmpty()) {
            WTArrayList changeSbVaultList = new WTArrayList();
            Iterator iter = fts.listIterator();
            try
            {
                while(iter.hasNext()) {
                    EPMSepFamilyTable ft = (EPMSepFamilyTable)iter.next();
                    ft.getInteropInfo().setIopState(IOPState.IOP_ABANDONED);

                    logger.debug("Abandoning family "+ft.getDisplayIdentity());
                    changeSbVaultList.add(ft);
                    if (null==abandonedFamilyTablesContainerRef) {
                        abandonedFamilyTablesContainerRef = ft.getContainerReference();
                    }
                }
                // VetoMessage either returns true or throws, so the update runs whenever no
                // exception is raised.
                if(VetoMessage(abandonedFamilyTablesContainerRef,changeSbVaultList,sourceDocs)){
                    PersistenceServerHelper.manager.update(changeSbVaultList);
                }
            }
            catch(WTPropertyVetoException p)
            {
                throw new WTException(p);
            }
        }
    }

    /**
     * Asks for members of the tables that are not among the abandoned documents. Any such row
     * throws FAMILY_MEMBERS_NOT_ABANDONED, and a null result counts as none.
     */
    private boolean VetoMessage(WTContainerRef containerReference, WTCollection abandonedFamilyMembers, WTCollection abandonedInstances) throws WTException{
        // If not all the family members have been abandoned.. Veto
        QueryResult qr = EPMQueryHelper.sandboxFamilyTablesDocListDifference(containerReference, abandonedFamilyMembers, abandonedInstances, null);
        if (null==qr)return true;
        if(qr.hasMoreElements()){
            logger.debug("Not all members are marked as abandoned");
            throw new WTException(EPMRESOURCE,  EPMResource.FAMILY_MEMBERS_NOT_ABANDONED, null);
        }
        return true;
    }

    /**
     * Copies the persist info from src onto dest so dest reflects the stored state. A src without
     * persist info leaves dest as it is.
     */
    private void synchronizePersistables(Persistable dest, Persistable src) {
        PersistInfo info = src.getPersistInfo();
        if(null!=info)
            dest.setPersistInfo(info);
    }

    /**
     * Pairs a document to be added with the as-stored name that its contained-in link receives.
     */
    private static class InstanceInfo {
        public EPMDocument instance = null;
        public String asStoredName = null;
        InstanceInfo(EPMDocument inst, String asStoredName) {
            this.instance = inst;
            this.asStoredName = asStoredName;
        }
    }

    /**
     * Holder of a family table and its instance infos.
     */
    private static class GenericInfo {
        public EPMSepFamilyTable familyTable = null;
        public Collection instanceInfos = new ArrayList();
    }

    /**
     * Handles three cases for the table. With none, a master and table are created in the top
     * generic's folder and container, added to the workspace and linked to the top generic. A new
     * or working-copy table is used as is. Otherwise the table is checked out and its working copy
     * used. Links go in toStore and changed documents in toModify, for the caller to persist.
     */
    private static EPMSepFamilyTable addToFamily(EPMWorkspace ws, EPMDocument topGen, EPMSepFamilyTable ft,
        boolean ftIsNew, Collection instances, WTCollection toModify, WTCollection toStore) throws WTException {
        try {
            if(ft == null) {
                EPMFamilyTableMaster nfm = EPMSepFamilyTableMaster.newEPMSepFamilyTableMaster(topGen.getCADName(), topGen.getAuthoringApplication());
                Folder topGenFolder = topGen.getFolderingInfo().getFolder();
                nfm.setContainerReference(topGen.getContainerReference());
                nfm = (EPMFamilyTableMaster) PersistenceHelper.manager.save(nfm);
                EPMSepFamilyTable newFT = EPMSepFamilyTable.newEPMSepFamilyTable(nfm, topGenFolder);
                // When the top generic has no folder, the table copies its foldering info instead
                // of being assigned a location.
                if(topGenFolder != null) {
                    FolderHelper.assignLocation((FolderEntry) newFT, topGenFolder);
                } else {
                    newFT.setFolderingInfo(FolderingInfo.newFolderingInfo(topGen.getFolderingInfo()));
                }
                newFT.setContainerReference(topGen.getContainerReference());
                newFT = (EPMSepFamilyTable)PersistenceHelper.manager.save(newFT);
                WTCollection wsColl =  new WTArrayList(1);
                wsColl.add(newFT);
                EPMWorkspaceHelper.manager.addToWorkspace(ws, wsColl);
                // The top generic's own link is named with its CAD name, while instance links use
                // their as-stored names.
                toStore.add(EPMContainedIn.newEPMContainedIn(topGen, newFT, topGen.getCADName(), EPMContainedObjectType.toEPMContainedObjectType("FAMILYINSTANCE")));
                ft = newFT;
            } else if(ftIsNew || WorkInProgressHelper.isWorkingCopy(ft)) {
                // Do nothing.
            } else {
                WTCollection depColl =  new WTArrayList(1);
                depColl.add(ft);
                // checkout returns a map from original to working copy, and the links below point
                // to the working copy.
                Map checkedOutMap = EPMWorkspaceHelper.manager.checkout(ws, depColl);
                ft = (EPMSepFamilyTable) checkedOutMap.get(ft);
            }
            // The top generic is flagged generic and queued only when it was not already generic.
            if(!topGen.isGeneric()) {
                topGen.setGeneric(true);
                toModify.add(topGen);
            }
            for(Iterator iter = instances.iterator(); iter.hasNext(); ) {
                InstanceInfo inst = (InstanceInfo) iter.next();
                toStore.add(EPMContainedIn.newEPMContainedIn(inst.instance, ft, inst.asStoredName, EPMContainedObjectType.toEPMContainedObjectType("FAMILYINSTANCE")));
                // Create variant links
                EPMVariantLink varLink = EPMVariantLink.newEPMVariantLink(inst.instance, (EPMDocumentMaster) topGen.getMaster());
                // Each instance gets a required variant link to the top generic's master and has
                // its instance flag set.
                varLink.setRequired(true);
                toStore.add(varLink);
                inst.instance.setInstance(true);
                toModify.add(inst.instance);
            }
            return ft;
        } catch(WTPropertyVetoException pve) {
            throw new WTException(pve);
        }
    }

    /**
     * Throws errorMessage if any object is neither a working copy nor new in its workspace. Null
     * or empty input passes.
     */
    public static void checkModifiability(Collection objects, String errorMessage) throws WTException {
        if(objects != null && objects.size() > 0) {
            WTSet nonModifiable = getNonModifiable(objects);
            if(nonModifiable.size() > 0) {
                throw new WTException(errorMessage);
            }
        }
    }

    /**
     * Returns the working copies plus the documents the workspace reports as new. Every element is
     * cast to EPMDocument, so the input must hold documents only.
     */
    public static WTSet getModifiable(Collection objects) throws WTException {
        WTSet result = new WTHashSet();
        if(objects != null && objects.size() > 0) {
            WTSet workingCopies = new WTHashSet();
            for(Iterator iter = EPMHelper.persistableIterator(objects); iter.hasNext(); ) {
                EPMDocument doc = (EPMDocument) iter.next();
                if(!WorkInProgressHelper.isWorkingCopy(doc)) {
                    workingCopies.add(doc);
                } else {
                    result.add(doc);
                }
            }
            if(workingCopies.size() > 0) {
                workingCopies = EPMWorkspaceHelper.manager.getNewObjects(workingCopies);
                result.addAll(workingCopies);
            }
        }
        return result;
    }

    /**
     * Returns the documents that are neither working copies nor new. For example, for working copy
     * W, new N and checked-in C, only C is returned. When all non-working copies are new, the size
     * check skips the loop.
     */
    public static WTSet getNonModifiable(Collection objects) throws WTException {
        WTSet result = new WTHashSet();
        if(objects != null && objects.size() > 0) {
            WTSet workingCopies = new WTHashSet();
            for(Iterator iter = EPMHelper.persistableIterator(objects); iter.hasNext(); ) {
                EPMDocument doc = (EPMDocument) iter.next();
                if(!WorkInProgressHelper.isWorkingCopy(doc)) {
                    workingCopies.add(doc);
                }
            }
            if(workingCopies.size() > 0) {
                WTSet newDocs = EPMWorkspaceHelper.manager.getNewObjects(workingCopies);
                // If all new get nothing.
                if(workingCopies.size() != newDocs.size()) {
                    for(Iterator iter = workingCopies.iterator(); iter.hasNext(); ) {
                        Object aWorkingCopy = iter.next();
                        if(!newDocs.contains(aWorkingCopy)) {
                            result.add(aWorkingCopy);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Throws when any document is a generic; null input passes.
     */
    public static void checkInstanceIsNotGeneric(Collection docs) throws WTException {
        if(docs != null) {
            Collection generics = new ArrayList();
            for(Iterator iter = EPMHelper.persistableIterator(docs); iter.hasNext(); ) {
                EPMDocument aDoc = (EPMDocument) iter.next();
                if(aDoc.isGeneric()) {
                    generics.add(aDoc);
                }
            }
            if(generics.size() > 0) {
                throw new WTException("Can not make standalone a generic");
            }
        }
    }

    /**
     * Only documents that are both generic and instance are demoted, so plain top generics are
     * untouched, and they must be modifiable when checkModifiable is set. After the flag is
     * cleared in memory, their definedHere cells are deleted; the caller persists the flag change.
     * Returns the demoted documents.
     */
    public static Collection<EPMDocument> clearGenericFlag(Collection docs, boolean checkModifiable) throws WTException {
        Collection workingGenerics = new ArrayList(docs.size());
        for(Iterator iter = EPMHelper.persistableIterator(docs); iter.hasNext(); ) {
            EPMDocument aDoc = (EPMDocument) iter.next();
            if(aDoc.isGeneric() && aDoc.isInstance()) {
                workingGenerics.add(aDoc);
            }
        }
        if(workingGenerics.size() > 0) {
            if(checkModifiable) {
                checkModifiability(workingGenerics, "Generic must be new or working copy.");
            }
            try {
                for(Iterator iter = EPMHelper.persistableIterator(workingGenerics); iter.hasNext(); ) {
                    ((EPMDocument) iter.next()).setGeneric(false);
                }
            } catch(WTPropertyVetoException pve) {
                throw new WTException(pve);
            }
            // Now remove definedHere cells for instances.
            Query query = new Query("select cell " +
                                    "  from wt.epm.EPMDocument d, " +
                                    "       wt.epm.familytable.EPMFamilyTableCell cell, " +
                                    "       (d, wt.epm.structure.EPMContainedIn l,), " +
                                    "       (l, wt.epm.familytable.EPMFamilyTableCellContainedInLink a0, cell)" +
                                    " where d in (:ids) and cell.definedHere = true");
            query.setParam("ids", workingGenerics);
            List cells = query.executeList("cell");
            PersistenceHelper.manager.delete(new WTHashSet(cells));
        }
        return workingGenerics;
    }

    /**
     * Clears the instance flag in memory on every input document that has it, and returns those
     * documents for the caller to modify.
     */
    public static Collection clearInstanceFlag(Collection docs, boolean checkModifiable, boolean ignoreUnmodifiable) throws WTException {
        Collection workingInstances = new ArrayList(docs.size());
        for(Iterator iter = EPMHelper.persistableIterator(docs); iter.hasNext(); ) {
            EPMDocument aDoc = (EPMDocument) iter.next();
            if(aDoc.isInstance()) {
                workingInstances.add(aDoc);
            }
        }
        try {
            for(Iterator iter = EPMHelper.persistableIterator(workingInstances); iter.hasNext(); ) {
                EPMDocument doc = (EPMDocument) iter.next();
                doc.setInstance(false);
            }
        }  catch(WTPropertyVetoException pve) {
            throw new WTException(pve);
        }
        return workingInstances;
    }

    /**
     * Returns, and removes from familyTableSet, the tables that still have a member whose
     * familyTableStatus is not 2. Each remaining table, whose members all have status 2, is
     * dissolved. Its links are deleted, content is copied according to the table-to-document map,
     * and the table is deleted or undone. Finally the document's status is reset to 0.
     */
    public static WTSet checkLastInstance(WTSet familyTableSet) throws WTException {
        WTSet result = new WTHashSet(familyTableSet.size());
        if(familyTableSet.size() > 0) {
            Query query = new Query("select distinct ft.id " +
                                    "  from wt.epm.familytable.EPMSepFamilyTable ft, " +
                                    "       wt.epm.EPMDocument d, " +
                                    "       (d, wt.epm.structure.EPMContainedIn l, ft) " +
                                    " where ft in (:ft) and d.familyTableStatus != 2");
            query.setParam("ft", EPMHelper.wrapWithPersistableIterator(familyTableSet), "ft.id");
            query.setUseAuthorization(false);
            Collection basicFts = query.executeList("ft.id");
            // basicFts holds ids. Matching tables are moved from the input set to the result
            // through the iterator's remove.
            if(basicFts.size() > 0) {
                for(Iterator iter = familyTableSet.persistableIterator(); iter.hasNext(); ) {
                    EPMSepFamilyTable aFt = (EPMSepFamilyTable) iter.next();
                    if(basicFts.contains(aFt)) {
                        iter.remove();
                        result.add(aFt);
                    }
                }
            }
            if(familyTableSet.size() > 0) {
                query = new Query("select ft.id, l, d, ws " +
                              "  from wt.epm.familytable.EPMSepFamilyTable ft, " +
                              "       wt.epm.EPMDocument d, " +
                              "       wt.vc.baseline.Baseline ch, " +
                              "       wt.epm.workspaces.EPMWorkspace ws, " +
                              "       (d, wt.epm.structure.EPMContainedIn l, ft), " +
                              "       (ch, wt.vc.baseline.BaselineMember no descendants l1, ft), " +
                              "       (ws, wt.epm.workspaces.WorkspaceCheckpoint l2, ch) " +
                              " where ft in (:ft) and d.familyTableStatus = 2");
                query.setParam("ft", EPMHelper.wrapWithPersistableIterator(familyTableSet), "ft.id");
                query.setUseAuthorization(false);
                Collection results = query.executeList();
                WTSet leavePrevailedFTs = new WTHashSet(results.size());
                WTValuedMap toDelete = new WTValuedHashMap(results.size());
                Map ftToWsMap = new HashMap(results.size());
                WTSet modifiableFTs = new WTHashSet(familyTableSet.size());
                // Each row is [table, link, document, workspace]. Working-copy tables are grouped
                // by workspace for undoCheckout, and other tables are deleted directly.
                for(Iterator iter = results.iterator(); iter.hasNext(); ) {
                    Object[] result2 = (Object[]) iter.next();
                    leavePrevailedFTs.add(result2[1]);
                    toDelete.put(result2[0], result2[2]);
                    if(WorkInProgressHelper.isWorkingCopy((Workable) result2[0])) {
                        WTCollection aWsCol = (WTCollection) ftToWsMap.get(result2[3]);
                        if(aWsCol == null) {
                            aWsCol = new WTArrayList();
                            ftToWsMap.put((EPMWorkspace) result2[3], aWsCol);
                        }
                        aWsCol.add(result2[0]);
                    } else {
                        modifiableFTs.add(result2[0]);
                    }
                }
                // The status-2 documents must be modifiable before anything is deleted.
                checkModifiability(toDelete.wtValues(), "Top generic must be new or modifiable.");
                PersistenceHelper.manager.delete(leavePrevailedFTs);
                try {
                    // Content is copied after the links are gone and before the tables are
                    // deleted, so the tables still exist when their content is copied.
                    ContentHelper.service.copyContent(toDelete);
                } catch(PropertyVetoException pve) {
                    throw new WTException(pve);
                }
                PersistenceHelper.manager.delete(modifiableFTs);
                // Undo check out if leave prevailed is working copy
                if(ftToWsMap.size() > 0) {
                    for(Iterator entries = ftToWsMap.entrySet().iterator(); entries.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) entries.next();
                        EPMWorkspace aWs = (EPMWorkspace) entry.getKey();
                        WTCollection basicFTs = (WTCollection) entry.getValue();
                        EPMWorkspaceHelper.manager.undoCheckout(aWs, basicFTs);
                    }
                }
                WTCollection ftsToModify = new WTArrayList(toDelete.size());
                try {
                    for(Iterator iter = EPMHelper.persistableIterator(toDelete.wtValues()); iter.hasNext(); ) {
                        EPMDocument doc = (EPMDocument) iter.next();
                        // Each document is refreshed so that the status is set on its current
                        // stored copy.
                        EPMDocument freshDoc = (EPMDocument) PersistenceHelper.manager.refresh(doc);
                        freshDoc.setFamilyTableStatus(0);
                        ftsToModify.add(freshDoc);
                    }
                } catch(WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                PersistenceHelper.manager.modify(ftsToModify);
            }
        }
        return result;
    }

    /**
     * Leaves out tables that have any member in a working, to-be-deleted or to-be-checked-in
     * state, or with an initial checkin record. For the rest, working-copy tables are undone and
     * restored in their workspaces, and their status-2 documents are marked modified.
     */
    public static void checkCheckedOutFamilyTables(WTSet ftSet) throws WTException {
        if(ftSet.size() > 0) {
            Query query = new Query("select ft.id " +
                                    "from (wt.epm.EPMDocument doc, wt.epm.structure.EPMContainedIn link, wt.epm.familytable.EPMSepFamilyTable ft) " +
                                    "where ft.id in (:fts) and " +
                                    "   (doc.checkoutInfo.state in ('" + WorkInProgressState.WORKING + "','" + WorkInProgressState.PRIVATE_WORKING + "','" +
                                    WorkInProgressState.TO_DELETED + "','" + WorkInProgressState.PRIVATE_TO_DELETED + "','"+WorkInProgressState.TO_CHECKED_IN+"') or "+
                                 "   exists(  select init.id "+
                                 "            from wt.epm.workspaces.EPMInitialCheckinData init "+
                                 "            where doc.id=init.newObjectReference.key.id "+
                                 "         ) "+
                                 "  )");
            query.setParam("fts", ftSet);
            query.setUseAuthorization(false);
            Collection basicFts = query.executeList("ft.id");
            if(basicFts.size() > 0) {
                for(Iterator iter = ftSet.persistableIterator(); iter.hasNext(); ) {
                    EPMSepFamilyTable aFt = (EPMSepFamilyTable) iter.next();
                    // The query returns ids as BigDecimal, so each table's id is converted to
                    // BigDecimal before contains is tested.
                    if(basicFts.contains(BigDecimal.valueOf((PersistenceHelper.getObjectIdentifier(aFt)).getId()))) {
                        iter.remove();
                    }
                }
            }
            if(ftSet.size() > 0) {
                query = new Query("select ft, d, ws " +
                                  "from (wt.epm.EPMDocument d, wt.epm.structure.EPMContainedIn l, wt.epm.familytable.EPMSepFamilyTable ft), " +
                                  "     (wt.vc.baseline.Baseline ch, wt.vc.baseline.BaselineMember no descendants l1, ft), " +
                                  "     (wt.epm.workspaces.EPMWorkspace ws, wt.epm.workspaces.WorkspaceCheckpoint l2, ch) " +
                                  "where ft in (:fts) and d.familyTableStatus = 2");
                query.setParam("fts", EPMHelper.wrapWithPersistableIterator(ftSet));
                query.setUseAuthorization(false);
                Collection results = query.executeList();
                WTCollection previllous = new WTArrayList(results.size());
                Map ftToWsMap = new HashMap(results.size());
                for(Iterator iter = results.iterator(); iter.hasNext(); ) {
                    Object[] result2 = (Object[]) iter.next();
                    // Every status-2 document is marked modified, whether or not its table was a
                    // working copy.
                    previllous.add(result2[1]);
                    if(WorkInProgressHelper.isWorkingCopy((Workable) result2[0])) {
                        WTCollection aWsCol = (WTCollection) ftToWsMap.get(result2[2]);
                        if(aWsCol == null) {
                            aWsCol = new WTArrayList();
                            ftToWsMap.put((EPMWorkspace) result2[2], aWsCol);
                        }
                        aWsCol.add(result2[0]);
                    }
                }
                if(ftToWsMap.size() > 0) {
                    for(Iterator entries = ftToWsMap.entrySet().iterator(); entries.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) entries.next();
                        EPMWorkspace aWs = (EPMWorkspace) entry.getKey();
                        WTCollection checkedoutFts = (WTCollection) entry.getValue();
                        EPMWorkspaceHelper.manager.undoCheckoutAndRestoreInWorkspace(aWs, checkedoutFts);
                    }
                }
                EPMWorkspaceHelper.manager.markAsModified(previllous);
            }
        }
    }

    /**
     * Rejects a move that would separate instances from generics kept in personal cabinets. For
     * each moved instance (status 1) whose generic shares its table and lies in a personal
     * cabinet, a message is collected, and all messages are thrown together. With a null
     * destination, moved documents in personal cabinets are left out first.
     */
    private void processPostMoveEvent(WTCollection changingDocs, boolean destinationIsNull) throws WTException {
        if(changingDocs.size() > 0) {
            WTCollection sourceDocs = new WTHashSet(changingDocs.size());
            sourceDocs.addAll(changingDocs);

            if(destinationIsNull) {
                sourceDocs.removeAll(FolderHelper.service.getObjsInPersonalCabinets(changingDocs));
            }

            if(sourceDocs.size() > 0) {
                // See if there are instances of generics.
                Query query = new Query("SELECT i, g FROM " +
                    "  (wt.epm.EPMDocument i,wt.epm.structure.EPMContainedIn cli, wt.epm.familytable.EPMSepFamilyTable ft)," +
                    "  (wt.epm.EPMDocument g,wt.epm.structure.EPMContainedIn clg, ft)," +
                    "  (i,wt.epm.structure.EPMVariantLink vl, wt.epm.EPMDocumentMaster gm) " +
                    "WHERE i IN(:ids) and i.familyTableStatus = 1 and gm.id=g.masterReference.key.id  ");
                query.setParam("ids", EPMHelper.wrapWithPersistableIterator(sourceDocs));
                query.mapResultOnParam("ids", "i");
                Map instGens = query.execute(EPMDocument.class, EPMDocument.class, "i", "g");

                if(instGens != null && instGens.size() > 0) {
                    WTCollection containers = new WTHashSet();
                    containers.addAll(instGens.values());
                    WTCollection personalCabinets =
                        FolderHelper.service.getObjsInPersonalCabinets(containers);
                    // If no generic is in a personal cabinet, the move is allowed.
                    if ((personalCabinets == null) ||
                        (personalCabinets.isEmpty())) {
                        return;
                    }

                    List conflicts = new ArrayList();
                    for(Iterator entries = instGens.entrySet().iterator(); entries.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) entries.next();
                        EPMDocument inst = (EPMDocument) entry.getKey();
                        EPMDocument gen = (EPMDocument) entry.getValue();
                        if(!personalCabinets.contains(gen)) continue;
                        Object[] nla0 = {inst.getDisplayIdentity(), gen.getDisplayIdentity()};
                        conflicts.add(new WTMessage(EPMRESOURCE, EPMResource.INSTANCE_LEAVES_GENERIC_PERSONAL_CABINET, nla0));
                    }
                    if (!conflicts.isEmpty())
                        throw new WTException(conflicts.toArray());
                }
            }
        }
    }

    /**
     * Returns the top generics among the documents; empty input returns the shared empty
     * collection.
     */
    private static WTCollection extractTopGenerics(WTCollection docs) throws WTException {
        if(docs.size() == 0) return CollectionsHelper.EMPTY_COLLECTION;
        WTCollection results = new WTArrayList(docs.size());
        for(Iterator iter = docs.persistableIterator(EPMDocument.class, true); iter.hasNext(); ) {
            EPMDocument doc = (EPMDocument) iter.next();
            if(doc.isTopGeneric()) {
                results.add(doc);
            }
        }
        return results;
    }

    /**
     * Branch ids of the given objects restricted to the given classes, as a set of Long so
     * duplicates collapse.
     */
    private static Collection<Long> extractBranchIds(WTCollection boids, Class ... children ) throws WTException {
        Collection<Long> result = new HashSet<Long>(boids.size());
        for(long id : EPMQueryHelper.extractBranchIds(boids, children, true)) {
            result.add(new Long(id));
        }
        return result;
    }

    /**
     * Builds an identifier from a class name and id. A null or zero id returns null, and an
     * unknown class is wrapped in WTException.
     */
    private static ObjectIdentifier newObjectIdentifier(String objClassName, Number id) throws WTException{
        if ((id != null) && (id.longValue() != 0)) {
            Class klass = null;
            try {
                klass = Class.forName(objClassName);
                return ObjectIdentifier.newObjectIdentifier(klass, id.longValue());
            }
            catch (ClassNotFoundException E)
            {
                throw new WTException(E);
            }
        }
        return null;
    }

    /**
     * Maps each document's branch id, as a BigDecimal, to its destination folder, and a document
     * with no destination throws. The lookup further down uses the query's branch id Number
     * directly, so it finds an entry only when that Number is an equal BigDecimal.
     */
    private static Map<Number, Folder> sortByBranchID(WTCollection docCollection, WTValuedMap docToFolder) throws WTException{
        Map<Number, Folder> sortedDocToFolderMap = new HashMap<Number, Folder>(docCollection.size());
        for(Iterator iter = docCollection.persistableIterator(); iter.hasNext(); ) {
            EPMDocument doc = (EPMDocument) iter.next();
            long boid = doc.getIterationInfo().getBranchId();
            BigDecimal newBoid = new BigDecimal(boid);
            Folder dest = (Folder)docToFolder.getPersistable(doc);
            if(null==dest){
                throw new WTException("Internal Error");
            }
            sortedDocToFolderMap.put(newBoid, dest);
        }
        return sortedDocToFolderMap;
    }

    /**
     * Moves the latest family tables of the moved generics to the same place. With a per-object
     * destination map, each table follows its own generic's folder; otherwise all tables go to the
     * single destination folder. Tables that are being moved anyway are left out.
     */
    private void moveFTsToTheSameFolderAsTopGeneric(WTCollection docCollection, Folder destinationFolder, WTValuedMap docToFolder) throws WTException {
        //docCollection - docs that have been moved. docs and FTs
        if(!docCollection.containsInstance(EPMDocument.class)) return;
        if (logger.isDebugEnabled()) {
            logger.debug("Targets to move", docCollection);
            for(Iterator iter = docToFolder.wtKeySet().persistableIterator(EPMDocument.class, true ); iter.hasNext(); ) {
                EPMDocument doc = (EPMDocument) iter.next();
                logger.debug("  target_to_destination: " + EPMLogHelper.toString(doc) + " _to_ " + EPMLogHelper.toString(docToFolder.getReference(doc)));
            }
        }
        boolean allInSameContainer = true;
        // Holds every EPMDocument in the move. In the per-object branch, the familyTableStatus = 2
        // condition of the query picks the generics among them.
        WTCollection topGenerics = docCollection.subCollection(EPMDocument.class, true);
        WTValuedMap ftsToFolder = new WTValuedHashMap();
        // Quoted class name for the literal comparisons in the query.
        String projectClassName = "'wt.projmgmt.admin.Project2'";

        // A project family table follows only a generic in the same project. Outside projects, the
        // table and the generic only need to both be non-project.
        if(docToFolder!=null && !docToFolder.isEmpty()){
            Map<Number, Folder> docBranchIdToFolderMap = sortByBranchID(topGenerics, docToFolder);
            Collection<Long> ftBranchids = extractBranchIds(docToFolder.wtKeySet(), EPMSepFamilyTable.class );
            // Family tables of moved generics; project family tables only move with generics of the same project
            String queryString = "SELECT ft.id, " +
               "       ft.containerReference.key.classname, ft.containerReference.key.id, " +
               "       g.iterationInfo.branchId " +
               " FROM (wt.epm.EPMDocument g, " +
               "       wt.epm.structure.EPMContainedIn l, " +
               "       wt.epm.familytable.EPMSepFamilyTable ft) " +
               " WHERE g.iterationInfo.branchId in (:bbids) and ft.iterationInfo.latest = 1 and " +
               "       g.familyTableStatus = 2 and " +
               "      ( " +
               "        ( g.containerReference.key.classname= " + projectClassName + " and " +
               "          ft.containerReference.key.classname= " + projectClassName + " and " +
               "          ft.containerReference.key.id=g.containerReference.key.id " +
               "        ) or ( " +
               "          g.containerReference.key.classname!=" + projectClassName + " and " +
               "          ft.containerReference.key.classname!=" + projectClassName +
               "        ) " +
               "      ) ";
            // Tables already among the moved objects are excluded, so they are not moved a second
            // time.
            if(ftBranchids.size()>0){
                queryString = queryString + " and ft.iterationInfo.branchId not in (:fbids)";
            }
            Query query1 = new Query(queryString);
            query1.setParam("bbids", new Object[]{EPMQueryHelper.extractBranchIds(topGenerics)});
            if(ftBranchids.size()>0){
                query1.setParam("fbids", new Object[]{EPMQueryHelper.extractBranchIds(docCollection.subCollection(EPMSepFamilyTable.class, true))});
            }
            Collection resultOfMappingList = query1.executeList();
            if(resultOfMappingList.size()>0){
                for(Iterator lineItr = resultOfMappingList.iterator();lineItr.hasNext();){
                    Object[] lineArray = (Object[]) lineItr.next();
                    ObjectIdentifier ft_Oid = ObjectIdentifier.newObjectIdentifier(EPMSepFamilyTable.class, ((Number) lineArray[0]).longValue());
                    ObjectIdentifier cabOid = newObjectIdentifier((String) lineArray[1], ((Number) lineArray[2]).longValue());
                    WTContainerRef containerRef = (cabOid == null ? null : WTContainerRef.newWTContainerRef(cabOid));
                    Folder actionTarget = (Folder) docBranchIdToFolderMap.get((Number) lineArray[3]);
                    ftsToFolder.put(ft_Oid, actionTarget);
                    // A single table landing in a different container switches the whole batch to
                    // a cross-container move.
                    if (!EPMContainerHelper.isSameContainer(containerRef, actionTarget.getContainerReference())) {
                        allInSameContainer = false;
                    }
                }
            }
        }
        else if (destinationFolder!=null){
            // Single-destination case: there is no status or project filter, and every latest
            // table linked to a moved document moves to destinationFolder.
            String queryString = "SELECT ft.id, "+
                 "       ft.containerReference.key.classname, ft.containerReference.key.id "+
                 "  FROM (wt.epm.EPMDocument g, wt.epm.structure.EPMContainedIn l, wt.epm.familytable.EPMSepFamilyTable ft) "+
                 " WHERE g.iterationInfo.branchId in (:bbids) and ft.iterationInfo.latest = 1 ";
            Collection<Long> ftBranchids = extractBranchIds(docCollection,EPMSepFamilyTable.class );
            if(ftBranchids.size()>0){
                queryString = queryString + " and ft.iterationInfo.branchId not in (:fbids)";
            }
            Query query2 = new Query(queryString);
            query2.setParam("bbids", new Object[]{EPMQueryHelper.extractBranchIds(topGenerics)});
            if(ftBranchids.size()>0){
                query2.setParam("fbids", ftBranchids);
            }
            List resultOfFTMapping2List = query2.executeList();
            if(!resultOfFTMapping2List.isEmpty()){
                for(Iterator lineItr = resultOfFTMapping2List.iterator(); lineItr.hasNext();){
                    Object lineArrayNew[] = (Object[]) lineItr.next();
                    ObjectIdentifier ft_Oid = ObjectIdentifier.newObjectIdentifier(EPMSepFamilyTable.class, ((Number) lineArrayNew[0]).longValue());
                    ObjectIdentifier cabOid = newObjectIdentifier((String) lineArrayNew[1], ((Number) lineArrayNew[2]));
                    WTContainerRef containerRef = (cabOid==null ? null : WTContainerRef.newWTContainerRef(cabOid));
                    ftsToFolder.put(ft_Oid, destinationFolder);
                    if (!EPMContainerHelper.isSameContainer(containerRef,destinationFolder.getContainerReference()))
                        allInSameContainer = false;
                }
            }
        }
        logger.debug("allInSameContainer=" + allInSameContainer);
        if (logger.isDebugEnabled()) {
            for(Iterator iter = ftsToFolder.wtKeySet().persistableIterator(); iter.hasNext(); ) {
                EPMSepFamilyTable ft = (EPMSepFamilyTable) iter.next();
                logger.debug("  ft_to_move: " +  EPMLogHelper.toString(ft) + " _to_ " + EPMLogHelper.toString(ftsToFolder.getReference(ft)));
            }
        }

        // Uses a plain folder change when every table stays in its container, and
        // moveToAnotherContainer otherwise.
        WTCollection failures = allInSameContainer ? FolderHelper.service.changeFolder(ftsToFolder) : EPMHelper.moveToAnotherContainer(ftsToFolder);
    }

    /**
     * Returns the object's id as a BigDecimal, or null for a null object or one without an
     * identifier.
     */
    public static BigDecimal object2BigDecimalId(Persistable ref) {
        BigDecimal d = null;
        if(ref != null) {
            ObjectIdentifier id = PersistenceHelper.getObjectIdentifier(ref);
            if(id != null) {
                d = new BigDecimal(id.getId());
            }
        }
        return d;
    }

    /**
     * Display identities of the objects, in iteration order.
     */
    public static Collection collectDisplayIdetity(Collection docs) throws WTException {
        Collection cl = new ArrayList(docs.size());
        for(Iterator iter = EPMHelper.persistableIterator(docs); iter.hasNext(); ) {
            cl.add(((WTObject) iter.next()).getDisplayIdentity());
        }
        return cl;
    }

    // Transaction hook for delete family tables.
    private static class FTTransactionListener implements TransactionCommitListener {
        /**
         * Private key object: the listener is found in the transaction's global map by this
         * instance's identity, which only this class can reach.
         */
        private static final Object EPM_FT_TRANSACTION_LISTENER_KEY = new Object();
        EPMDeleteDataContainer m_deleteDataContainer = null;
        /**
         * Accumulated over every delete in the transaction: maps a table id to the source
         * documents whose deletion brought that table into the delete set. Used to turn
         * version-control failures into errors on those documents.
         */
        Map<Long, Collection<Persistable> > m_ftIdToSourceDocMap = null; // Long = Family Table id, Persistable = source
        /**
         * Table iterations to delete when the transaction finishes.
         */
        WTHashSet m_iterToDelete = null;

        private FTTransactionListener() {
            m_iterToDelete = new WTHashSet();
            m_ftIdToSourceDocMap = new HashMap<Long, Collection<Persistable> >();
        }

        public void addIterationToDelete(WTCollection iterationsToDelete) {
            m_iterToDelete.addAll(iterationsToDelete);
        }

        public void removeIterationToDelete(WTCollection iterationsToRemove) {
            if ((null != iterationsToRemove) && !iterationsToRemove.isEmpty()) {
                m_iterToDelete.removeAll(iterationsToRemove);
            }
        }

        /**
         * Merges the container's table-to-documents map into the accumulated one, adding to
         * existing entries rather than replacing them.
         */
        private void addFamiliesToDelete(EPMDeleteDataContainer container){
            Map fam2SrcDocMap = container.getFamilyToSourceDocMap();
            for(Iterator iter=fam2SrcDocMap.entrySet().iterator(); iter.hasNext();){
                Map.Entry entry = (Map.Entry)iter.next();
                Collection docs = m_ftIdToSourceDocMap.get(entry.getKey());
                if(docs == null){
                    docs = new HashSet(((Collection) entry.getValue()).size());
                    ((Map) m_ftIdToSourceDocMap).put(entry.getKey(), docs);
                }
                docs.addAll((Collection) entry.getValue());
            }
        }

        /**
         * Only the latest container is kept for conflict reporting, while its table map is merged
         * into the accumulated one.
         */
        public void setDeleteDataContainer(EPMDeleteDataContainer container) {
            m_deleteDataContainer = container;
            addFamiliesToDelete(container);
        }

        public void beforeCompletion() throws WTException {
        }

        /**
         * Runs at transaction completion. It removes the pending iterations from baselines and
         * then deletes them with resolutions that allow latest-iteration and project-share
         * deletes.
         */
        public void finishTransaction() throws WTException {
            try {
                if ((null != m_iterToDelete)&&(!m_iterToDelete.isEmpty())) {
                    EPMDeleteDataContainer.removeFamilyTablesToDeleteFromBaselines(m_iterToDelete);
                    ConflictResolution[] vcResArray = prepareconflictResolutionForDeletingFTs();
                    VersionControlHelper.service.deleteIterations(m_iterToDelete, vcResArray);
                }
            }
            catch (WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
            catch(WTException e){
                // For non-overridable conflicts, thrown directly or as the cause, the objects are
                // replaced by source documents. Branch-point errors become errors on the source
                // documents of the affected tables. Anything else is rethrown unchanged.
                EPMNonOverrideableConflictException eNooc = null;
                if(e instanceof EPMNonOverrideableConflictException){
                    eNooc = addCanNotBeDeletedDocsToConflict((EPMNonOverrideableConflictException)e);
                }
                else if((e.getCause() != null) && e.getCause() instanceof EPMNonOverrideableConflictException){
                    eNooc = addCanNotBeDeletedDocsToConflict((EPMNonOverrideableConflictException)e.getCause());
                }
                else if(e instanceof VCBranchPointException ||
                        ((e.getCause() != null) && (e.getCause() instanceof VCBranchPointException))
                         ){
                    VCBranchPointException branchPointException = (VCBranchPointException)(e instanceof VCBranchPointException ? e : e.getCause());
                    eNooc = createNewonOverridableConflictOutOfFamilyTables(branchPointException.getBranchPointItersSet());
                }
                if (eNooc != null) throw eNooc;
                throw e;
            }
        }

        public void notifyCommit() {
        }

        public void notifyRollback() {
        }

        /**
         * For every table iteration in the branch-point set that has recorded source documents,
         * adds error 902 for each document to the latest container's conflicts and returns that
         * exception. Returns null when no table has source documents.
         */
        private EPMNonOverrideableConflictException createNewonOverridableConflictOutOfFamilyTables(WTSet branchPointItersSet) throws WTException {
            //For each iteration in vc conflict extract ft id -- NOT BRANCHID!
            boolean hasConflicts = false;
            for(Iterator branchPointItersIterator=branchPointItersSet.queryKeyIterator(EPMSepFamilyTable.class, false);branchPointItersIterator.hasNext();)
            {
                ObjectIdentifier ftOid = (ObjectIdentifier)branchPointItersIterator.next();
                Long idAsLong = ftOid.getId();
                // Retrieve the source docs and add an error for each
                Collection relevantDocs = m_ftIdToSourceDocMap.get(idAsLong);
                if (null!=relevantDocs && !relevantDocs.isEmpty()) {
                    hasConflicts = true;

                    for(Iterator docsIterator = relevantDocs.iterator();docsIterator.hasNext();){
                        Persistable persitableToAddConflict = (Persistable)docsIterator.next();
                        m_deleteDataContainer.getConflicts().addError(persitableToAddConflict,
                                "902",
                                new Object[] { IdentityFactory.getDisplayIdentity(persitableToAddConflict)});
                    }
                }
            }
            if (hasConflicts)
            {
                return (EPMNonOverrideableConflictException)m_deleteDataContainer.getConflicts().getException();
            }else{
                return null;
            }
        }

        /**
         * Replaces the objects of each error element of e by the source documents of its family tables,
         * adding each document to one error element only.
         * @param e EPMNonOverrideableConflictException from a vc BranchPointException
         * @throws WTException
         */
        public EPMNonOverrideableConflictException addCanNotBeDeletedDocsToConflict(EPMNonOverrideableConflictException e) throws WTException {
            // Rewrites each error element so it names documents instead of table iterations, and
            // each document goes to the first element that reaches it. For example, table T1 with
            // documents A and B and table T2 with B and C, in two elements, give A and B and then
            // C alone.
            Collection allIterConflicts = e.getErrorElements();
            Collection alreadyAddedDocs = new HashSet();
            for(Iterator iter= allIterConflicts.iterator();iter.hasNext();){
                EPMErrorElement ErrorElement = (EPMErrorElement)iter.next();
                WTCollection allIterations = ErrorElement.getObjectCollection();// all the iterations supposed to be deleted
                WTCollection allDocsAssociatedWithFts = new WTArrayList(allIterations.size());
                //iterate through all the iterations to be deleted
                for(Iterator iterations= allIterations.persistableIterator(EPMSepFamilyTable.class,false);iterations.hasNext();){
                    Long ftIdToDelete = PersistenceHelper.getObjectIdentifier((Persistable)iterations.next()).getId();
                    // extract all the docs associated
                    Collection docs = m_ftIdToSourceDocMap.get(ftIdToDelete);
                    if(null!=docs){
                        // This removal edits the collections held in the accumulated map itself.
                        docs.removeAll(alreadyAddedDocs); //remove all docs that we have previously added
                        for(Iterator ft2DocIterator = docs.iterator(); ft2DocIterator.hasNext();){
                            Persistable docData = (Persistable)ft2DocIterator.next();
                            allDocsAssociatedWithFts.add(docData);
                            alreadyAddedDocs.add(docData);
                        }
                    }
                }
                if(!allDocsAssociatedWithFts.isEmpty()){
                    try {
                        //set docs to the conflict object
                        ErrorElement.setObjectCollection(allDocsAssociatedWithFts);
                    } catch (WTPropertyVetoException e2) {
                        throw new WTException(e2);
                    }
                }
            }
            return e;
        }

        /**
         * Builds the resolutions for deleteIterations: allow deleting the latest iteration and
         * project-shared objects for the pending iterations. Every non-empty resolution list found
         * under RESOLUTIONS_STORE in the MethodContext is added as well.
         */
        private ConflictResolution[] prepareconflictResolutionForDeletingFTs()
        {
            ConflictResolution vcResolution = null;
            vcResolution = new ConflictResolution( VersionControlConflictType.LATEST_ITERATION_DELETE,
                                                   VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE,
                                                   m_iterToDelete);

            ConflictResolution projectShareResolution = new ConflictResolution( SharingConflictType.PROJECT_SHARE_DELETE,
                                                                        SharingResolutionType.ALLOW_PROJECT_SHARE_DELETE,
                                                                        m_iterToDelete);
            Vector resArr = new Vector();
            resArr.add(vcResolution);
            resArr.add(projectShareResolution);

            HashMap userResolutionsMap = (HashMap)MethodContext.getContext().get("RESOLUTIONS_STORE");
            if (null!=userResolutionsMap && !userResolutionsMap.isEmpty()) {
                for (Iterator revIt = userResolutionsMap.values().iterator();revIt.hasNext();) {
                    Vector currResolutions = (Vector)revIt.next();
                    if (null!=currResolutions && !currResolutions.isEmpty())
                        resArr.addAll(currResolutions);
                }
            }

            ConflictResolution[] vcResArray = new ConflictResolution[resArr.size()];
            resArr.toArray(vcResArray);
            return vcResArray;
        }
    }
}
