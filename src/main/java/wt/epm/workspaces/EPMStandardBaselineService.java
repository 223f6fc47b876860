/*
 * Runs the EPM baseline service, which keeps each workspace's content as the members of the
 * workspace's checkpoint baseline and guards that content against conflicting lifecycle
 * operations. Startup registers vetoable listeners for check-in, undo checkout, identity change,
 * store, modify, delete, rollup, project mark-for-delete and user disable, and routes each event
 * to a private handler or to WorkspaceManagerListeners. The public methods find candidate
 * iterations through the workspace doc config spec or through BaselineServiceUtility, then add,
 * remove or check in through BaselineServiceUtility and EPMWorkspaceHelper.manager. Some state is
 * shared across calls: the update-in-progress flag in BaselineServiceUtility, which each update
 * method saves and restores, and a MethodContext key that marks a user disable. The static chunk
 * size limits how many ids go into one IN list in the chunked queries that find new workspace
 * objects.
 */
package wt.epm.workspaces;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministeredHelper;
import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.conflict.ConflictServerHelper;
import wt.conflict.ResolutionType;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.familytable.EPMFamilyTableHelper;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.familytable.EPMStandardFamilyTableManager;
import wt.epm.query.Query;
import wt.epm.util.EPMCannotDeleteWorkspaceFolderException;
import wt.epm.util.EPMConflictType;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResolutionType;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogger;
import wt.events.KeyedEvent;
import wt.fc.Identified;
import wt.fc.IdentityServiceEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.DeleteManagerEvent;
import wt.folder.Cabinet;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.folder.IteratedFolderMemberLink;
import wt.folder.IteratedFoldered;
import wt.folder.StandardFolderService;
import wt.folder.SubFolder;
import wt.identity.DisplayIdentification;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.org.OrganizationServicesEvent;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.part.WTPartConfigSpec;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.projmgmt.admin.Project2;
import wt.query.ClassAttribute;
import wt.query.ExistsExpression;
import wt.query.KeywordExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.LocaleIndependentMessage;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.baseline.Baseline;
import wt.vc.baseline.BaselineHelper;
import wt.vc.baseline.BaselineMember;
import wt.vc.baseline.BaselineSvrHelper;
import wt.vc.baseline.Baselineable;
import wt.vc.baseline.IteratedPartialBaseline;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.Workable;

/**
 * The implementation of EPMBaselineService interface.
 *
 * Should be always soft-typed as EPMBaselineService
 * EPMBaselineService mBaselineSvcX = (EPMBaselineService)EPMStandardBaselineService.newEPMStandardBaselineService()
 */

public class EPMStandardBaselineService extends StandardManager
                                    implements EPMBaselineService, Serializable
{
  private static final String RESOURCE = "wt.epm.workspaces.workspacesResource";
  private static final String CLASSNAME = EPMStandardBaselineService.class.getName();
  /**
   * Resource bundle for every localized error and conflict message raised here, including the
   * keyed messages for project deletion, config-spec deletion, objects in workspaces and workspace
   * access.
   */
  private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
    private static final String BASELINE_FOLDER = "wt.epm.BaselineFolder";

  /**
   * When true, getNewObjects and findNewObjectsIgnorePrivateIterations print their timings to
   * standard output; it starts as false.
   */
  private static boolean VERBOSE = false;

  /**
   * Largest number of ids put into one IN list in the chunked queries. For example, 600 ids with
   * the default 256 are queried in chunks of 256, 256 and 88. The chunk loops rely on the value
   * being positive, because each pass advances the offset by this amount.
   */
  private static int CHUNK_SIZE = 256;

  private static final String CHECKIN_MOVE_IN_PROGRESS = "wt.epm.workspace.EPMBaselineService.CHECKIN_MOVE_IN_PROGRESS";
    /**
     * MethodContext key that processPostDisableEvent sets while it deletes a disabled user's
     * workspaces. While the key is present, processWorkspacesOnPreMultiDelete raises no conflicts
     * for checked-out or new objects, so those deletions go ahead without a prior resolution.
     */
    private static final String USER_DISABLE_IN_PROGRESS = "wt.epm.workspace.EPMBaselineService.USER_DISABLE_IN_PROGRESS";

  static {
    try
    {
      // Reads the chunk size from the server properties, with 256 as the default. A missing
      // property file or a non-numeric value throws, and the catch below keeps the static default.
      CHUNK_SIZE = Integer.parseInt(WTProperties.getServerProperties().getProperty("com.ptc.windchill.cadx.chunk_size","256"));
    }
    catch (Throwable t)
    {
      // Ignore and use static value.
    }
  }

    /**
     * Used by add to log the start and the elapsed time of each add-to-workspace call.
     */
    private static final EPMLogger logger = EPMLogger.getLogger(EPMStandardBaselineService.class);

  /**
   * Returns the class name; every listener registered in performStartupProcess uses this name as
   * its owner.
   */
  public String getConceptualClassname()
  {
    return CLASSNAME;
  }

  protected void initialize() throws WTException{

    super.initialize();
  }

  /**
   * Registers the event listeners once the standard manager startup has run. Each adapter casts
   * the event to its expected type and forwards it. The listeners are vetoable, so a WTException
   * thrown by any handler rejects the operation that fired the event.
   */
  protected void performStartupProcess() throws ManagerException
  {

    super.performStartupProcess();


    // Workspaces Manager listeners for adding members to and deleting objects from workspaces

    getManagerService().addEventListener(
          new ServiceEventListenerAdapter(getConceptualClassname()){
            // PRE_CHECKIN: the whole working-to-original map of the multi-object check-in goes to
            // the workspace listeners before the check-in happens.
            public void notifyVetoableMultiObjectEvent( Object e )
            throws WTException
            {
              WorkspaceManagerListeners.processPreMultiCheckinEvent
                ( (WTValuedMap) ( (KeyedEvent) e ).getEventTarget() );
            }
          },
          WorkInProgressServiceEvent.generateEventKey("PRE_CHECKIN"));

    getManagerService().addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname()){
          // POST_CHECKIN: the same map type is handed over after the check-in has completed.
          public void notifyVetoableMultiObjectEvent( Object e )
          throws WTException
          {
            WorkspaceManagerListeners.processPostMultiCheckinEvent
              ( (WTValuedMap) ( (KeyedEvent) e ).getEventTarget() );
          }
        },
        WorkInProgressServiceEvent.generateEventKey("POST_CHECKIN"));

    getManagerService().addEventListener(
          new ServiceEventListenerAdapter(getConceptualClassname()){
            public void notifyVetoableMultiObjectEvent( Object e )
            throws WTException
            {
              // The target is read before any filtering, so the general undo-checkout processing
              // below always receives the full working-to-original map.
              Object o = ( (KeyedEvent) e ).getEventTarget();
              //Create a set of PWCs from the collection of WC
              WorkInProgressServiceEvent wip = (WorkInProgressServiceEvent) e;
              // The private-working-copy check runs only for implicit work-in-progress operations
              // and only on partial event sequence 0. Later partial events of the same operation
              // therefore skip it.
              if(wip.isImplicitWorkInProgressOperation() && wip.getPartialEventSequence()==0)
              {
                // Keys of the working-to-original map are the working copies; only EPMDocuments
                // among them are examined.
                WTCollection wtc = wip.getWorkingToOriginalMap().wtKeySet().subCollection(EPMDocument.class);
                WTCollection pwcs = new WTHashSet();
                for (Iterator iterator = wtc.persistableIterator(); iterator.hasNext();)
                {
                    EPMDocument doc = (EPMDocument)iterator.next();
                    // Only private working copies are collected. Those that still sit in a
                    // workspace checkpoint raise an OBJECT_IN_WORKSPACE conflict through
                    // processPreUndoCheckoutForPWCs.
                    if(WorkInProgressHelper.isPrivateWorkingCopy(doc))
                    {
                        pwcs.add(doc);
                    }
                }
                if (!pwcs.isEmpty())
                {
                  processPreUndoCheckoutForPWCs(pwcs);
                }
              }
              // Runs for every PRE_UNDO_CHECKOUT event, after the private-working-copy check,
              // which can veto first by throwing.
              WorkspaceManagerListeners.processPreMultiUndoCheckOutEvent((WTValuedMap) o);
            }
          },
          WorkInProgressServiceEvent.generateEventKey("PRE_UNDO_CHECKOUT"));

    getManagerService().addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname()){
          public void notifyVetoableMultiObjectEvent( Object e )
          throws WTException
          {
            // POST_UNDO_CHECKOUT forwards the working-to-original map to the workspace listeners.
            WorkspaceManagerListeners.processPostMultiUndoCheckOutEvent
            ((WTValuedMap) ( (KeyedEvent) e ).getEventTarget());
          }
        },
        WorkInProgressServiceEvent.generateEventKey("POST_UNDO_CHECKOUT"));

    getManagerService().addEventListener(
          new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent( Object obj ) throws WTException {
              // PRE_CHANGE_IDENTITY: renaming or re-identifying a workspace gets the same
              // checkpoint and config-spec save as a plain modify. Any other identified object is
              // ignored.
              Identified identified = (Identified)((IdentityServiceEvent) obj).getEventTarget();
              if ( identified instanceof EPMWorkspace ) {
                processPreModifyEvent ( (EPMWorkspace) identified );
              }
            }
          },
          IdentityServiceEvent.generateEventKey("PRE_CHANGE_IDENTITY"));

    getManagerService().addEventListener(
          new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent( Object obj ) throws WTException {
              // PRE_STORE: a new workspace saves its checkpoint and config specs, and gets a
              // folder if it has none, before the workspace row itself is stored.
              Persistable persistable = (Persistable)((PersistenceManagerEvent) obj).getEventTarget();
              if ( persistable instanceof EPMWorkspace ) {
                processPreStoreEvent ( (EPMWorkspace) persistable );
              }
            }
          },
        PersistenceManagerEvent.generateEventKey("PRE_STORE"));

    getManagerService().addEventListener(
          new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent( Object obj ) throws WTException {
              // PRE_MODIFY of a workspace re-saves its checkpoint and config specs so they stay
              // persisted with the workspace.
              Persistable persistable = (Persistable)((PersistenceManagerEvent) obj).getEventTarget();
              if ( persistable instanceof EPMWorkspace ) {
                processPreModifyEvent ( (EPMWorkspace) persistable );
              }
            }
          },
        PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

    getManagerService().addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname()) {
          public void notifyVetoableMultiObjectEvent( Object e ) throws WTException {
            // PRE_DELETE receives the whole mixed collection being deleted;
            // processPreMultiDeleteEvent sorts it by type.
            WTCollection wtc = (WTCollection)((KeyedEvent) e).getEventTarget();
                processPreMultiDeleteEvent ( wtc );
          }
        },
        PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

    getManagerService().addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname()) {
          public void notifyVetoableMultiObjectEvent( Object e ) throws WTException {
            // POST_DELETE passes on only the deleted workspaces, and only when the collection
            // holds at least one.
            WTCollection deletedInstances = (WTCollection) ((PersistenceManagerEvent)e).getEventTarget();
            if(deletedInstances.containsInstance(EPMWorkspace.class)) {
                WorkspaceManagerListeners.processPostDeleteWorkspaceEvent(deletedInstances.subCollection(EPMWorkspace.class));
            }
          }
        },
        PersistenceManagerEvent.generateEventKey("POST_DELETE"));



    // Register PRE_ROLLUP listener for the as-stored transaction listener.
    getManagerService().addEventListener(
                       new ServiceEventListenerAdapter(getConceptualClassname()) {
                          public void notifyVetoableEvent( Object obj ) throws WTException {
                             // PRE_ROLLUP hands the iterations about to be rolled up to the
                             // as-stored transaction listener.
                             Vector objects=((VersionControlServiceEvent)obj).getRolledUpIterations();
                             AsStoredTransactionListener.getListener().processPreRollup(objects);                         
                          }
                       },
                      VersionControlServiceEvent.generateEventKey("PRE_ROLLUP"));


    // Register POST_ROLLUP listener for the as-stored transaction listener.
    getManagerService().addEventListener(
                        new ServiceEventListenerAdapter(getConceptualClassname()) {
                           public void notifyVetoableEvent( Object obj ) throws WTException {
                              // POST_ROLLUP hands the iteration that results from the rollup to
                              // the as-stored transaction listener.
                              Iterated newIteration=((VersionControlServiceEvent)obj).getIteration();
                              AsStoredTransactionListener.getListener().processPostRollup(newIteration);
                           }
                        },
                       VersionControlServiceEvent.generateEventKey("POST_ROLLUP"));


    // Register PRE_MARK_FOR_DELETE listener to prevent a project from being deleted while there exists a workspace in the Project
    getManagerService().addEventListener(
                         new ServiceEventListenerAdapter(getConceptualClassname()) {
                            public void notifyVetoableEvent( Object obj ) throws WTException {
                               // Only Project2 targets are checked; marking any other object for
                               // delete passes through.
                               Persistable persistable=((DeleteManagerEvent)obj).getTarget();
                               if (persistable instanceof Project2) {
                                  processPreMarkForDeleteEvent ( (Project2) persistable );
                               }
                             }
                          },
                         DeleteManagerEvent.generateEventKey("PRE_MARK_FOR_DELETE"));


    getManagerService().addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname()) {
          public void notifyVetoableEvent(Object obj) throws WTException {
              // POST_DISABLE of a user deletes that user's workspaces; other disabled principals
              // are ignored.
              Persistable persistable = (Persistable) ((OrganizationServicesEvent) obj).getEventTarget();
              if (persistable instanceof WTUser) {
                  processPostDisableEvent((WTUser) persistable);
              }
          }
        }, OrganizationServicesEvent.generateEventKey("POST_DISABLE"));

  }

  /**
   * @see wt.services.StandardManager
   */
  @Override
  public void registerEvents(ManagerService ms)
  {
     // Besides the standard events, declares the NEW_BASELINE branch, so that listeners can
     // subscribe to the events fired by dispatchNewBaselineEvent.
     super.registerEvents(ms);
      ms.addEventBranch(EPMBaselineServiceEvent.generateEventKey(EPMBaselineServiceEvent.class, "NEW_BASELINE"),
          EPMBaselineServiceEvent.class.getName(),
          "NEW_BASELINE");
  }

  /**
   * Factory that builds an instance and runs initialize before returning it; callers are meant to
   * hold it through the EPMBaselineService interface.
   */
  public static EPMStandardBaselineService newEPMStandardBaselineService()
  throws WTException{


      EPMStandardBaselineService service = new EPMStandardBaselineService();
      service.initialize();
      return service;
  }

  /**
   * Returns, for each item in the workspace checkpoint, the iterations matching the workspace
   * doc config spec that are not yet in the checkpoint. Working copies are replaced by their
   * original copies.
   *
   * @returns QueryResult - a collection of qualified (matched config spec) Baselineables.
   */
  public QueryResult refresh(EPMWorkspace workspace, EPMPopulateRule populateRule)
  throws WTException{
    // For every checkpoint item, lists its master's iterations selected by the doc config spec and
    // skips those already in the checkpoint. Other iterations are kept, except working copies: a
    // working copy that is the checkpoint item itself is skipped, and any other working copy is
    // replaced by its original. For example, if the checkpoint holds A.3 and the spec selects A.4,
    // then A.4 is returned. If the spec selects the working copy of A.3, its original is A.3, so
    // nothing is returned.
    QueryResult baselineItems = getBaselineItems(workspace);
    ObjectVector ov = new ObjectVector();
    EPMCheckpoint checkpoint = getAssociatedCheckpoint(workspace);
    while (baselineItems.hasMoreElements()) {
      Baselineable baselineable = (Baselineable)baselineItems.nextElement();
      QueryResult iterations = ConfigHelper.service.filteredIterationsOf(baselineable.getMaster(),workspace.getDocConfigSpec());
      while (iterations.hasMoreElements()) {
        Baselineable b = (Baselineable)iterations.nextElement();
        // The empty branch means the iteration is already a checkpoint member and is not reported.
        if(BaselineHelper.service.isInBaseline(b,checkpoint)) {
        } else {
          if(!WorkInProgressHelper.isWorkingCopy((Workable)b)) {
            ov.addElement(b);
          } else {
            // Ids are compared rather than objects; equal ids mean this working copy is itself the
            // item held in the checkpoint.
            if (baselineable.getPersistInfo().getObjectIdentifier().getId() ==
              b.getPersistInfo().getObjectIdentifier().getId()) {
            } else {
                  Baselineable b1 = (Baselineable)WorkInProgressHelper.service.originalCopyOf((Workable)b);
              // An original that equals the checkpoint item is already a member, so only an
              // original of a different iteration is added.
              if (b1.getPersistInfo().getObjectIdentifier().getId() != baselineable.getPersistInfo().getObjectIdentifier().getId()) {
                  ov.addElement(b1);
              }
            }
          }
        }
      }
    }
    // The result can be empty when every selected iteration is already in the checkpoint.
    return new QueryResult(ov);

  }

  public QueryResult update (EPMWorkspace workspace, EPMPopulateRule populateRule)
  throws WTException {

      // The previous flag value is saved and restored instead of being reset to false, so an
      // update nested inside another update leaves the outer setting in place.
      boolean updating_value = BaselineServiceUtility.isUpdateWorkspaceInProgress();
      BaselineServiceUtility.setUpdateWorkspaceInProgress(true);


      // Computes the missing iterations with refresh, then adds exactly those to the workspace and
      // returns them.
      QueryResult refResult = refresh (workspace,populateRule);
      BaselineServiceUtility.add (workspace, refResult, false);

      BaselineServiceUtility.setUpdateWorkspaceInProgress( updating_value );

      return refResult;
  }



  /**
   * Adds to the workspace the iterations of the given items that match the workspace doc config spec
   * and are not yet in the workspace checkpoint.
   * @input workspace EPMWorkspace
   * @input items Vector containing Baselineable.
   * @input populateRule of type EPMPopulateRule
   * @return QueryResult - the iterations that were added
   */
  public QueryResult update (EPMWorkspace workspace, Vector items, EPMPopulateRule populateRule)
  throws WTException {
    // Same flag handling as the single-argument update. For each given item, every iteration of
    // its master that the doc config spec selects and that is not in the checkpoint is collected.
    // Unlike refresh, working copies are not replaced by their originals here.
    boolean updating_value = BaselineServiceUtility.isUpdateWorkspaceInProgress();
    BaselineServiceUtility.setUpdateWorkspaceInProgress(true);
    ObjectVector ov = new ObjectVector();
    EPMCheckpoint checkpoint = getAssociatedCheckpoint(workspace);
    for (int i=0;i<items.size();i++) {
      Baselineable baselineable = (Baselineable)items.elementAt(i);
      QueryResult iterations = ConfigHelper.service.filteredIterationsOf(baselineable.getMaster(),workspace.getDocConfigSpec());
      while (iterations.hasMoreElements()) {
        Baselineable b = (Baselineable)iterations.nextElement();
        if(BaselineHelper.service.isInBaseline(b,checkpoint)) {
        } else {
          ov.addElement(b);
        }
      }
    }
    QueryResult qr = new QueryResult(ov);
    // The collected iterations are added in one call, and the same QueryResult is returned to the
    // caller.
    BaselineServiceUtility.add (workspace, qr, false);
    BaselineServiceUtility.setUpdateWorkspaceInProgress( updating_value );
    return qr;

  }

  /**
   * Remove the input items if they exist in the workspace.
   * @return EPMWorkspace -- the workspace the items were removed from.
   */
  public EPMWorkspace remove (EPMWorkspace workspace, Vector items)
  throws WTException {
      // The items are wrapped in a WTHashSet, so duplicates in the vector collapse before the
      // workspace manager removes them.
      return EPMWorkspaceHelper.manager.removeFromWorkspace(workspace, new WTHashSet(items));

  }

/**
 * Add the specificed objects and fill in missing parts according to the scope specified by the EPMPopulateRule.
 * @return EPMWorkspace The workspace containing the specified input items.
*/
  public EPMWorkspace populate(EPMWorkspace workspace, Vector items, EPMPopulateRule populateRule) throws WTException
  {
    // Only ALL and REQUIRED expand children; any other rule, NONE included, adds the given items
    // as they are.
    if(populateRule.equals( EPMPopulateRule.toEPMPopulateRule("ALL")))
    {
        return populateAll(workspace, items);
    }
    else if(populateRule.equals(EPMPopulateRule.toEPMPopulateRule("REQUIRED")))
    {
        return populateRequired(workspace, items);
    }
    else
    {
        return add(workspace, items);
    }
  }

/**
 * Adds the input Baselineables and standalone family tables to the workspace.
 * Any other type of object is rejected.
 * @param workspace
 * @param items
 * @return EPMWorkspace
 * @throws WTException
 */
  public EPMWorkspace add(EPMWorkspace workspace, Vector items)
  throws WTException {

      // The timer is started before the type checks so that the finally block logs the elapsed
      // time even when a rejected item throws.
      long starttiming = logger.starttiming( "Add to workspace (Baseline service) is started ..." );

      try
      {
          Vector baselineables = new Vector();
          Vector familyTables  = null;

          for (Iterator iterator = EPMHelper.persistableIterator(items); iterator.hasNext();)
          {
              Persistable persistable = (Persistable)iterator.next();
              // An item goes to the baselineable list only if it is Baselineable and not an
              // EPMSepFamilyTable. Anything else must be an EPMSepFamilyTable, or the call throws
              // NOT_WORKSPACE_MEMBER_TYPE with the item's class name as the second argument. For
              // example, a Baselineable EPMDocument goes to the first list and an
              // EPMSepFamilyTable to the family-table list.
              if (! (persistable instanceof Baselineable  && !(persistable instanceof EPMSepFamilyTable) ))
              {
                  if( ! (persistable instanceof EPMSepFamilyTable) )
                  {
                      Object obj[] = { "", persistable.getConceptualClassname() };
                      throw new WTException (EPMRESOURCE, EPMResource.NOT_WORKSPACE_MEMBER_TYPE, obj);
                  }

                  // The family-table vector is created only when one is met, so
                  // BaselineServiceUtility.add receives null when there are none.
                  if( familyTables == null)
                  {
                     familyTables = new Vector();
                  }

                  familyTables.add ( persistable );
              }
              else
              {
                  baselineables.add( persistable ) ;
              }
          }

          // Both lists are added in one utility call, which returns the updated workspace.
          return  BaselineServiceUtility.add(workspace, baselineables, familyTables, true);
      }
      finally
      {
               logger.elapsedTime("Add to workspace (Baseline service) is finished", starttiming ) ;
      }
  }

  /**
   * Adds the input items together with all their children (ALL populate rule).
   */
  public EPMWorkspace populateAll(EPMWorkspace workspace, Vector items) throws WTException {

    getAssociatedCheckpoint(workspace);
    // Collects the items and all their children under the ALL rule. The container check runs on
    // the full set before anything is added, so a container failure leaves the workspace
    // unchanged.
    Vector selectAll = BaselineServiceUtility.findChildren (items, workspace, EPMPopulateRule.ALL);
    BaselineServiceUtility.validateContainer(workspace,selectAll);
    EPMWorkspace ret = add(workspace, selectAll);
    return ret;

  }

  /**
   * Adds the input items together with their required children (REQUIRED populate rule).
   */
  public EPMWorkspace populateRequired(EPMWorkspace workspace, Vector items) throws WTException {

    getAssociatedCheckpoint(workspace);
    // Same flow as populateAll, but children are gathered under the REQUIRED rule.
    Vector selectRequired = BaselineServiceUtility.findChildren (items, workspace, EPMPopulateRule.REQUIRED);
    BaselineServiceUtility.validateContainer(workspace,selectRequired);
    EPMWorkspace ret = add(workspace, selectRequired);
    return ret;

  }

  /**
   * Copy the items contained in the workspace to a baseline.
   * Working copies are replaced by their original copies.
   *
   * @param workspace The workspace containing the objects to be added to the baseline.
   * @param baseline The previously existing baseline to add the objects to.
   * @return The baseline the objects were added to.
   * @throws WTException
   */
  public Baseline copyToBaseline (EPMWorkspace workspace, Baseline baseline)
  throws WTException {
    // Reads the current checkpoint members and swaps each working copy for its original, so only
    // originals or private working copies reach the baseline.
    QueryResult itemsToAdd = getBaselineItems(workspace);
    WTArrayList itemsRighted = new WTArrayList(itemsToAdd.size());
    while (itemsToAdd.hasMoreElements()) {
      Baselineable b = (Baselineable)itemsToAdd.nextElement();
      // items in workspaces should either be original objects or PWCs
      if ((b instanceof Workable) && (WorkInProgressHelper.isWorkingCopy((Workable)b))) {
        b = (Baselineable)WorkInProgressHelper.service.originalCopyOf((Workable)b);
      }
      itemsRighted.add(b);
    }
    // With no members, the baseline service is not called and the given baseline is returned
    // unchanged.
    if (!itemsRighted.isEmpty()) {
        return BaselineHelper.service.addToBaseline(itemsRighted,baseline);
    }
    return baseline;
  }

  /**
   * Returns the baseline items associated with the workspace checkpoint as a QueryResult.
   */
  public QueryResult getBaselineItems (EPMWorkspace workspace)
  throws WTException {
    // A null workspace gives a null checkpoint, which is passed straight to the baseline service.
    EPMCheckpoint checkpoint = getAssociatedCheckpoint(workspace);
    return BaselineHelper.service.getBaselineItems(checkpoint);


  }

  /**
   * Given a populate rule and a vector of Baselineable component items,
   * return the related items.
   * @param items - a collection of Baselineable
   * @return QueryResult - a collection of qualified Baselineable
   */
  public QueryResult getRelatedItems (EPMWorkspace workspace, EPMPopulateRule populateRule,Vector items)
  throws WTException {

    // An empty item vector short-circuits to an empty result without looking at the rule.
    if (items.size() < 1)
    {
        return new QueryResult();
    }

    QueryResult list = new QueryResult();

    // The NONE rule yields an empty result; no related items are looked up.
    if(populateRule.equals(EPMPopulateRule.toEPMPopulateRule("NONE")))
    {
    }
    else
    {
      // Only REQUIRED sets the flag; ALL and any other non-NONE rule ask the utility for the full
      // set of related items.
      boolean required = populateRule.equals(EPMPopulateRule.toEPMPopulateRule("REQUIRED"));
      list = BaselineServiceUtility.getRelatedItems (new QueryResult(new ObjectVector(items)), required, workspace.getDocConfigSpec(), workspace);
    }
    return list;
  }

  /**
   * Returns all workspace baselineable items that are checked out in other workspaces.
   */
  public QueryResult getStatus(EPMWorkspace workspace)
  throws WTException {

    // For each checkpoint item, looks at the iterations the doc config spec selects and reports
    // those that are checked out. An iteration is reported only when the checkpoint item's own
    // folder differs from the workspace folder. Note that the folder test uses the checkpoint
    // item, not the iteration being reported.
    QueryResult baselineItems = getBaselineItems(workspace);
    ObjectVector ov = new ObjectVector();
    while (baselineItems.hasMoreElements()) {
      Baselineable baselineable = (Baselineable)baselineItems.nextElement();
      QueryResult iterations = ConfigHelper.service.filteredIterationsOf(baselineable.getMaster(),workspace.getDocConfigSpec());
      while (iterations.hasMoreElements()) {
        Baselineable b = (Baselineable)iterations.nextElement();
        if (WorkInProgressHelper.isCheckedOut((Workable)b) &&
            !FolderHelper.getFolder((Foldered)baselineable).equals(workspace.getFolder())) {
            ov.addElement(b);
        }
      }
    }
    return new QueryResult(ov);

  }


  /**
   * Used to generate events for baseline transaction completion.
   */
  public void dispatchNewBaselineEvent(Baseline baseline,Vector items,EPMWorkspace workspace ) throws WTException {
      // Fires NEW_BASELINE as a vetoable event, so a listener that throws rejects the baseline
      // operation that called this method.
      EPMBaselineServiceEvent e = new EPMBaselineServiceEvent("NEW_BASELINE",baseline,items,workspace );
      getManagerService().dispatchVetoableEvent(e, e.getEventKey());
  }

  /**
   * Simple call to checkinOrMove( EPMWorkspace workspace, Vector checkinFrom, null).
   */
  public QueryResult checkinOrMove( EPMWorkspace workspace, Vector checkinFrom )
      throws WTException, WTPropertyVetoException
  {
      // Passes null for the family tables, so no FTCheckinOption entries are created.
      return checkinOrMove( workspace, checkinFrom, null );
  }


  /**
   * Gets an EPMCheckpoint that is associated with this workspace.
   */
  public EPMCheckpoint getAssociatedCheckpoint (EPMWorkspace workspace)
  throws WTException {
    // Returns null for a null workspace instead of throwing.
    EPMCheckpoint associatedCheckpoint = null;
    if (workspace != null) {
        associatedCheckpoint = workspace.getCheckpoint();
    }
    return associatedCheckpoint;
  }

  /**
   * Returns the parts and documents for the given items according to the populate rule.
   *
   * @return QueryResult (PartsAndDocs)
   */
  public QueryResult getPartsAndDocs(Vector items, EPMWorkspace workspace, EPMPopulateRule populateRule )
  throws WTException {

    // Empty input returns an empty result without calling the utility.
    QueryResult list = new QueryResult();

    if (items.size() < 1)
    {
        return list;
    }

    return BaselineServiceUtility.getPartsAndDocs (new QueryResult(new ObjectVector(items)), populateRule, workspace);
  }

  /**
   * Returns the workspace objects updated to reflect the latest iterations (part centric).
   *
   * @returns QueryResult - a collection of qualified Baselineables.
   */
  protected QueryResult getRefreshPartsAndDocs(EPMWorkspace workspace)
  throws WTException {

      // Part-centric refresh of the whole workspace; nothing is added.
      return BaselineServiceUtility.getRefreshPartsAndDocs(workspace);
  }


  /**
   * Returns the input objects updated to reflect the latest iterations (part centric).
   *
   * @param partsAndDocs - the objects to refresh
   * @returns QueryResult - a collection of qualified Baselineables.
   */
  protected QueryResult getRefreshPartsAndDocs(EPMWorkspace workspace,Vector partsAndDocs)
  throws WTException {

      // Part-centric refresh limited to the given objects; the vector is wrapped as a QueryResult
      // for the utility.
      return BaselineServiceUtility.getRefreshPartsAndDocs(workspace, new QueryResult(new ObjectVector(partsAndDocs)));
  }

  /**
   * Adds the refreshed workspace objects (part centric) to the workspace.
   */
  protected QueryResult updatePartsAndDocs(EPMWorkspace workspace)
  throws WTException {
    // Saves the update flag, adds the part-centric refresh of the whole workspace, then restores
    // the previous flag value.
    boolean updating_value = BaselineServiceUtility.isUpdateWorkspaceInProgress();
    BaselineServiceUtility.setUpdateWorkspaceInProgress(true);
    QueryResult refResult = getRefreshPartsAndDocs(workspace);
    BaselineServiceUtility.add(workspace, refResult, false);
    BaselineServiceUtility.setUpdateWorkspaceInProgress( updating_value );
    return refResult;

  }

  /**
   * Adds the refreshed input objects (part centric) to the workspace.
   */

  protected QueryResult updatePartsAndDocs(EPMWorkspace workspace,Vector components)
  throws WTException {
    // Same as the whole-workspace form, but the refresh is limited to the given components.
    boolean updating_value = BaselineServiceUtility.isUpdateWorkspaceInProgress();
    BaselineServiceUtility.setUpdateWorkspaceInProgress(true);
    QueryResult refResult = BaselineServiceUtility.getRefreshPartsAndDocs(workspace, new QueryResult(new ObjectVector(components)));
    BaselineServiceUtility.add(workspace, refResult, false);
    BaselineServiceUtility.setUpdateWorkspaceInProgress( updating_value );
    return refResult;

  }

    /**
   * Returns the workspace objects updated to reflect the latest iterations (document centric).
   *
   * @returns QueryResult - a collection of qualified Baselineables.
   */
  protected QueryResult getRefreshDocsAndParts(EPMWorkspace workspace)
  throws WTException {

          // Document-centric refresh of the whole workspace; nothing is added.
          return BaselineServiceUtility.getRefreshDocsAndParts(workspace);
  }


  /**
   * Returns the input objects updated to reflect the latest iterations (document centric).
   *
   * @returns QueryResult - a collection of qualified Baselineables.
   */
  protected QueryResult getRefreshDocsAndParts(EPMWorkspace workspace,Vector docsAndParts)
  throws WTException {

          // Document-centric refresh limited to the given objects.
          return BaselineServiceUtility.getRefreshDocsAndParts( workspace, new QueryResult(new ObjectVector( docsAndParts ) ) );
  }

  /**
   * Adds the refreshed workspace objects (document centric) to the workspace.
   */
  protected QueryResult updateDocsAndParts(EPMWorkspace workspace)
  throws WTException {
    // Saves the update flag, adds the document-centric refresh of the workspace, then restores the
    // flag.
    boolean updating_value = BaselineServiceUtility.isUpdateWorkspaceInProgress();
    BaselineServiceUtility.setUpdateWorkspaceInProgress(true);
    QueryResult refResult = getRefreshDocsAndParts(workspace);
    BaselineServiceUtility.add(workspace, refResult, false);
    BaselineServiceUtility.setUpdateWorkspaceInProgress( updating_value );
    return refResult;
  }

  /**
   * Adds the refreshed input objects (document centric) to the workspace.
   */
  protected QueryResult updateDocsAndParts(EPMWorkspace workspace,Vector components)
  throws WTException {
    // Adds the document-centric refresh of the given components under the saved-and-restored
    // update flag.
    boolean updating_value = BaselineServiceUtility.isUpdateWorkspaceInProgress();
    BaselineServiceUtility.setUpdateWorkspaceInProgress(true);
    QueryResult refResult = getRefreshDocsAndParts( workspace, components);
    BaselineServiceUtility.add(workspace, refResult, false);
    BaselineServiceUtility.setUpdateWorkspaceInProgress( updating_value );
    return refResult;

  }

  /**
   * Creates and saves an as-stored configuration of the given type. The documents in
   * owners become owning members, the objects in members become non-owning members.
   */
  public EPMAsStoredConfig createEPMAsStoredConfig(EPMConfigurationType configType, Vector owners, Vector members)
  throws WTPropertyVetoException, WTException {
    // Runs in its own transaction. The filtering and validation come first, then the config is
    // saved so that links can reference it. Owner documents get owner links and point back to the
    // config; members get non-owner links. The links are stored and the owners updated before the
    // commit. Any exception skips the commit, and the finally block rolls everything back.
    Transaction trx = null;
    try
    {
        trx = new Transaction();
        trx.start();
        EPMAsStoredHelper.filterAndValidateMembers(configType, owners, members);
        EPMAsStoredConfig config = EPMAsStoredConfig.newEPMAsStoredConfig();
        config.setConfigurationType(configType);
        EPMAsStoredConfig savedConfig = (EPMAsStoredConfig)PersistenceHelper.manager.save(config);
        // The sizes are read after filterAndValidateMembers, so the loops use whatever that call
        // leaves in the vectors.
        int ownerCount = owners.size();
        int memberCount = members.size();
        WTArrayList links = new WTArrayList(ownerCount + memberCount);
        WTArrayList ownerDocs = new WTArrayList(ownerCount);
        for (int i = 0; i < ownerCount; i++)
        {
            EPMAsStoredMember link = EPMAsStoredMember.newEPMAsStoredMember(savedConfig, (EPMDocument)owners.get(i));
            link.setOwner(true);
            ((EPMDocument)owners.get(i)).setAsStoredConfig(savedConfig);
            links.add(link);
            ownerDocs.add(owners.get(i));
        }
        for (int i = 0; i < memberCount; i++)
        {
            EPMAsStoredMember link = EPMAsStoredMember.newEPMAsStoredMember(savedConfig, (Baselineable)members.get(i));
            link.setOwner(false);
            links.add(link);
        }
        EPMAsStoredConfig result = (EPMAsStoredConfig)BaselineSvrHelper.service.addMembers(links);
        // Persists the as-stored config reference set on each owner document in the loop above;
        // without this update the owners would keep their old reference.
        PersistenceServerHelper.manager.update(ownerDocs);
        trx.commit();
        // Clearing the reference after commit stops the finally block from rolling back a
        // committed transaction.
        trx = null;
        return result;
    }
    finally
    {
        if (trx != null)
        {
            trx.rollback();
        }
    }
  }

  public QueryResult refreshWorkspace(EPMWorkspace workspace, Vector items)
  throws WTException {
    // Part-centric workspaces refresh parts first; all others use the document-centric path.
    if (workspace.isPartCentricProcessing())
    {
        return getRefreshPartsAndDocs(workspace, items);
    }
    return getRefreshDocsAndParts(workspace, items);
  }

  public QueryResult refreshWorkspace(EPMWorkspace workspace)
  throws WTException {
    // Same dispatch as above, for the whole workspace.
    if (workspace.isPartCentricProcessing())
    {
        return getRefreshPartsAndDocs(workspace);
    }
    return getRefreshDocsAndParts(workspace);
  }

  public QueryResult updateWorkspace(EPMWorkspace workspace)
  throws WTException {
    // Part-centric workspaces are updated through updatePartsAndDocs, all others through
    // updateDocsAndParts.
    if (workspace.isPartCentricProcessing())
    {
        return updatePartsAndDocs(workspace);
    }
    return updateDocsAndParts(workspace);
  }

  public QueryResult updateWorkspace(EPMWorkspace workspace, Vector items)
  throws WTException {
    // Same dispatch as above, limited to the given items.
    if (workspace.isPartCentricProcessing())
    {
        return updatePartsAndDocs(workspace, items);
    }
    return updateDocsAndParts(workspace, items);
  }


  /**
   * Checks in the given objects of the workspace. Entries of objectsToCheckin may be
   * CheckinOrMoveOption instances carrying a target folder and a note.
   * Family tables in familyTableObjects get a FTCheckinOption.
   * @return QueryResult with the checked in object for each input object, in input order
   */

  public QueryResult checkinOrMove( EPMWorkspace workspace,
                                    Vector objectsToCheckin,
                                    Vector familyTableObjects )
        throws WTException, WTPropertyVetoException
      {
          //Set up the options for all checkins/(move to folders)
          WTKeyedMap checkinOptions = new WTKeyedHashMap();

          // pre populate options for family tables which are present to be moved/checked in
          // we do not have folder hint or checkin notes on such.
          if( familyTableObjects!=null )
          {
              // Family tables get an FTCheckinOption, with no folder and no note. Entries that are
              // not EPMFamilyTable are ignored. An object that also appears in objectsToCheckin
              // has its option replaced by the later put.
              for( Iterator iterator = familyTableObjects.iterator();iterator.hasNext(); )
              {
                  Object object = iterator.next();
                   if( object instanceof EPMFamilyTable  )
                   {
                       checkinOptions.put( object, new FTCheckinOption() );
                   }
              }
          }

          /* Build a map (object,<folder,note>)
             object type  Object must be of tyep Workable.

             Semantics of options:
             null                 - check-in the object.
             CheckinOrMoveOption  - checkin the the object and use the folder and note in the CheckinOrMoveOption
          */

          int objectCount = 0;
          // One slot per input entry, filled in input order, so the result can be returned in the
          // caller's order.
          Workable [] objectsNeedingStatus = new Workable[objectsToCheckin.size()];

          Object object;
          for(Iterator iterator = objectsToCheckin.iterator(); iterator.hasNext(); )
          {
              object = iterator.next();
              // An option entry carries its target object, folder and note. Its folder and note
              // become a CheckinOption keyed by the target object.
              if( object instanceof CheckinOrMoveOption )
              {
                  CheckinOrMoveOption checkoutOption = (CheckinOrMoveOption)object;
                  CheckinOption checkinOption = new CheckinOption( checkoutOption.folder, checkoutOption.note );
                  checkinOptions.put( checkoutOption.object, checkinOption );
                  objectsNeedingStatus[objectCount++] = checkoutOption.object;
              }
              // need to put in null, indicates check-in.
              else
              {
                  // A plain entry must be a Workable, or the cast fails. Its null value in the map
                  // asks for a plain check-in.
                  objectsNeedingStatus[objectCount++] = (Workable)object;
                  checkinOptions.put( object,null );
              }
          }

          // The workspace manager performs every check-in and move in a single call, using the
          // options map.
          WTSet checkinStatusSet = EPMWorkspaceHelper.manager.checkin( workspace, checkinOptions );

          // Each returned object is stored as its own key. A lookup with an input object then
          // yields the returned instance equal to it, or null when none matches.
          HashMap objectStatusMap = new HashMap();
          Iterator iterator = checkinStatusSet.persistableIterator();
          while( iterator.hasNext() )
          {
              object = iterator.next();
              objectStatusMap.put( object, object );
          }

          ObjectVector resultVector = new ObjectVector();
          for( int count = 0; count<objectsNeedingStatus.length; count++)
          {
              // Results follow the input order; an entry is null when no returned object equals
              // the input.
              resultVector.addElement( objectStatusMap.get( objectsNeedingStatus[count] ) );
          }

          return new QueryResult( resultVector );
      }

   /**
    * Returns the baselines that contain the family table.
    */
   public QueryResult getBaselines(EPMFamilyTable ftable)
   throws WTException {

      QueryResult     baselines = null;
      // Navigation with false returns BaselineMember links rather than baselines; the filter
      // extracts each link's baseline.
      baselines = PersistenceHelper.manager.navigate(ftable, "theBaseline", BaselineMember.class, false);

      baselines = filterIteratedPartialBaselines(baselines);

      return baselines;
   }

   public QueryResult getBaselines(EPMFamilyTable ftable, Class baselineClass)
   throws WTException {

      QueryResult     baselines = null;

      // Restricts the navigation to baselines of the given class through the BaselineMember link;
      // links are still returned.
      QuerySpec spec = new QuerySpec(baselineClass, BaselineMember.class);
      baselines = PersistenceHelper.manager.navigate(ftable, "theBaseline", spec, false);

    // For IteratedPartialBaseline or its subclasses, the filter throws on the first link found.
    // Only an empty result returns normally.
    if (IteratedPartialBaseline.class.isAssignableFrom(baselineClass))
        {
            baselines = filterIteratedPartialBaselines(baselines);
        }
    else
        {
            // For other baseline classes, each link is reduced to its baseline.
            ObjectVector ov = new ObjectVector();
            while (baselines.hasMoreElements())
            {
                BaselineMember m = (BaselineMember) baselines.nextElement();
                ov.addElement(m.getBaseline());
            }
            baselines = new QueryResult(ov);
        }

      return baselines;
   }

 /**
   * This method accepts a Baseline, and returns a result containing associated
   * EPMSepFamilyTables. It is an error to pass in an IteratedPartialBaseline.
   * @param Baseline
   * @return QueryResult, or null if the baseline is null.
   */
  public QueryResult getFTBaselineItems(Baseline baseline)
      throws WTException
  {
      // A null baseline returns null, and an IteratedPartialBaseline throws; both checks run
      // before the query is built.
      if (baseline == null)
      {
        return null;
      }

      if (baseline instanceof IteratedPartialBaseline) {
          throw new WTException( "Internal Error: findAnyFTIteration does not work with IteratedPartialBaseline." );
      }

      ObjectIdentifier oid = baseline.getPersistInfo().getObjectIdentifier();

      // Selects the family tables in the from clause that go with the checkpoint whose id is bound
      // to blId. BaselineMember is read without descendants, and only the first column is
      // returned.
      String dql =  "select ft " +
                    "  from (wt.epm.workspaces.EPMCheckpoint bl, " +
                    "         wt.vc.baseline.BaselineMember no descendants blLink, " +
                    "          wt.epm.familytable.EPMSepFamilyTable ft ) " +
                    "  where  bl.id=:blId ";

      Query query = new Query(dql);
      query.setParam("blId", oid);
      QueryResult result = query.execute();
      // Reduces the result rows to the objects in column 0.
      result = EPMQueryHelper.extractObjects(result, 0);
      return result;
  }




/**
* Returns the object identifiers of the candidates that are new objects managed by a workspace.
* @param candidates List of objects; only IteratedFoldered ones are considered.
* @param checkChangeStatus when false, only first iterations that are latest are considered
* @return List containing ObjectIdentifiers of the new objects.
*/
  public List getNewObjects( List candidates, boolean checkChangeStatus ) throws WTException
  {
      // An empty candidate list returns the shared immutable empty list without running any query.
      if (candidates.size()==0)
      {
          return Collections.EMPTY_LIST;
      }
      long start = System.currentTimeMillis();

      Class candClass = null;
      int size = candidates.size();
      List ret = null;
      Map candKlassMap = new HashMap();

      Object obj;
      for( int i = 0 ; i < size; i++ )
      {
          obj = candidates.get( i );
          // Candidates that are not IteratedFoldered are dropped silently.
          if( obj instanceof IteratedFoldered )
          {
              IteratedFoldered ctx = (IteratedFoldered)obj;
              boolean add = true;
              if ( ! checkChangeStatus )
              {

                 // Without the change-status check, a candidate counts only if it has no
                 // predecessor and is the latest iteration. For example, A.1 still latest
                 // qualifies, while A.2, or A.1 after A.2 exists, does not.
                 add = ( ! VersionControlHelper.hasPredecessor( ctx ) ) &&  ( VersionControlHelper.isLatestIteration( ctx ) );
              }
              if(add)
              {
                  // Candidates are grouped by their runtime class, because each finder queries the
                  // table of one class.
                  candClass = obj.getClass();
                  List objs = (List)candKlassMap.get(candClass);
                  if( objs == null )
                  {
                      objs = new ArrayList(size);
                      candKlassMap.put( candClass, objs );
                  }
                  objs.add( obj );
              }
          }
      }

      // The result list is allocated only when at least one candidate survives the filtering.
      if(!candKlassMap.isEmpty())
      {
          ret = new ArrayList();
      }

      Map.Entry entry = null;

      for( Iterator iterator = candKlassMap.entrySet().iterator(); iterator.hasNext(); )
      {
          entry = (Map.Entry )iterator.next();
          candClass = (Class)entry.getKey();
          List objs = (List)entry.getValue();

          List newObjs;

          // With the change-status check, masters with an iteration filed in a shared cabinet are
          // excluded. Without it, masters with more than one iteration are excluded.
          if ( checkChangeStatus )
          {
             newObjs = findNewObjectsIgnorePrivateIterations( objs, candClass  );
          }
          else
          {
            newObjs = findNewObjects( objs, candClass  );
          }

          if( newObjs!=null )
          {
              ret.addAll( newObjs );
          }
      }

      if (VERBOSE)
      {
          System.out.println("getNewObjects["+candidates.size()+","+checkChangeStatus+","+ret.size()+"]="
                + (System.currentTimeMillis()-start)+"ms");
      }
      // No surviving candidates yields the immutable empty list; otherwise a list of
      // ObjectIdentifiers is returned.
      if (ret==null)
      {
          return Collections.EMPTY_LIST;
      }
      return ret;
}

  /**
   * Keeps the candidates whose masters have no iteration filed in a shared (non personal) cabinet,
   * then returns those of them that are filed in a workspace folder.
   */
  private List findNewObjectsIgnorePrivateIterations( List candidates, Class candClass ) throws WTException
  {
      try
      {
          int size = candidates.size();
          if( size==0 )
          {
              return Collections.EMPTY_LIST;
          }

          // Master ids are kept in an array for chunking, and in a map to find the candidate
          // again. Two candidates with the same master share one map entry, and the later one
          // wins.
          long[] masterIds = new long[size];
          HashMap byMasterId = new HashMap(size);
          for( int i = 0; i < size; i++ )
          {
              IteratedFoldered foldered = (IteratedFoldered)candidates.get(i);
              masterIds[i] = PersistenceHelper.getObjectIdentifier(foldered.getMaster()).getId();
              byMasterId.put( new Long(masterIds[i]), foldered );
          }

          // The offset advances by the chunk size. With 600 ids and a chunk size of 256, chunks
          // start at 0, 256 and 512. The last chunk has 88 ids, and the loop stops once the offset
          // reaches 768.
          int offset = 0;
          long queryTime = 0L;
          boolean more;
          do
          {
              long[] chunk = new long[Math.min(CHUNK_SIZE, masterIds.length - offset)];
              System.arraycopy(masterIds, offset, chunk, 0, chunk.length);
              offset += CHUNK_SIZE;
              more = offset < masterIds.length;

              // Counts, per master in the chunk, the candClass iterations filed through an
              // IteratedFolderMemberLink whose folder is a shared cabinet or a subfolder of one.
              // Any master returned here has such an iteration and is dropped as not new.
              QuerySpec qs = new QuerySpec();
              qs.setAdvancedQueryEnabled(true);
              int iterIndex = qs.appendClassList(candClass, false);
              ClassAttribute masterAttr = new ClassAttribute(candClass, "masterReference.key.id");
              qs.appendSelect(masterAttr, false);
              qs.appendSelect(SQLFunction.newSQLFunction("COUNT", KeywordExpression.COLUMN_WILDCARD), false);
              qs.appendWhere(new SearchCondition(candClass, "masterReference.key.id", chunk), new int[] { iterIndex, -1 });

              // Joins the folder member link to the iteration through the shared branch id, so
              // each row is one filing of one iteration.
              int linkIndex = qs.appendClassList(IteratedFolderMemberLink.class, false);
              TableExpression[] tables = new TableExpression[2];
              String[] aliases = new String[2];
              tables[0] = qs.getFromClause().getTableExpressionAt(linkIndex);
              aliases[0] = qs.getFromClause().getAliasAt(linkIndex);
              tables[1] = qs.getFromClause().getTableExpressionAt(iterIndex);
              aliases[1] = qs.getFromClause().getAliasAt(iterIndex);
              qs.appendAnd();
              qs.appendWhere(new SearchCondition(IteratedFolderMemberLink.class, "roleBObjectRef.key.branchId",
                      candClass, "iterationInfo.branchId"), tables, aliases);

              // filed directly in a shared cabinet
              QuerySpec cabinetQs = new QuerySpec();
              // A distinct alias prefix keeps the subquery's table aliases from clashing with the
              // outer query's.
              cabinetQs.getFromClause().setAliasPrefix("B");
              cabinetQs.setAdvancedQueryEnabled(true);
              int cabinetIndex = cabinetQs.appendClassList(Cabinet.class, false);
              // Selects NULL, because only the existence of a matching cabinet matters.
              cabinetQs.appendSelect(KeywordExpression.NULL, new int[] { cabinetIndex }, false);
              cabinetQs.appendWhere(new SearchCondition(Cabinet.class, "personalCabinet", "FALSE"), new int[] { cabinetIndex, -1 });
              tables[0] = cabinetQs.getFromClause().getTableExpressionAt(cabinetIndex);
              aliases[0] = cabinetQs.getFromClause().getAliasAt(cabinetIndex);
              // The second table is the outer query's link table, which correlates the subquery
              // with each outer row.
              tables[1] = qs.getFromClause().getTableExpressionAt(linkIndex);
              aliases[1] = qs.getFromClause().getAliasAt(linkIndex);
              cabinetQs.appendAnd();
              cabinetQs.appendWhere(new SearchCondition(Cabinet.class, "thePersistInfo.theObjectIdentifier.id",
                      IteratedFolderMemberLink.class, "roleAObjectRef.key.id"), tables, aliases);
              qs.appendAnd();
              // The parentheses make the two EXISTS tests an OR group, ANDed with the master-id
              // and branch conditions above.
              qs.appendOpenParen();
              qs.appendWhere(new ExistsExpression(cabinetQs), new int[] { 0 });

              // or filed in a subfolder of a shared cabinet
              QuerySpec folderQs = new QuerySpec();
              // A third alias prefix keeps this subquery apart from both the outer query and the
              // cabinet subquery.
              folderQs.getFromClause().setAliasPrefix("C");
              folderQs.setAdvancedQueryEnabled(true);
              int folderCabinetIndex = folderQs.appendClassList(Cabinet.class, false);
              int subFolderIndex = folderQs.appendClassList(SubFolder.class, false);
              folderQs.appendSelect(KeywordExpression.NULL, new int[] { folderCabinetIndex }, false);
              folderQs.appendWhere(new SearchCondition(Cabinet.class, "personalCabinet", "FALSE"), new int[] { folderCabinetIndex, -1 });
              tables[0] = folderQs.getFromClause().getTableExpressionAt(subFolderIndex);
              aliases[0] = folderQs.getFromClause().getAliasAt(subFolderIndex);
              folderQs.appendAnd();
              // The link's folder must be this subfolder, and the subfolder's cabinet must be the
              // non-personal cabinet selected above.
              folderQs.appendWhere(new SearchCondition(SubFolder.class, "thePersistInfo.theObjectIdentifier.id",
                      IteratedFolderMemberLink.class, "roleAObjectRef.key.id"), tables, aliases);
              tables[1] = folderQs.getFromClause().getTableExpressionAt(folderCabinetIndex);
              aliases[1] = folderQs.getFromClause().getAliasAt(folderCabinetIndex);
              folderQs.appendAnd();
              folderQs.appendWhere(new SearchCondition(SubFolder.class, "folderingInfo.cabinet.key.id",
                      Cabinet.class, "thePersistInfo.theObjectIdentifier.id"), tables, aliases);
              qs.appendOr();
              qs.appendWhere(new ExistsExpression(folderQs), new int[] { 0 });
              qs.appendCloseParen();
              // Grouping by master id returns one row per master with a shared filing; the count
              // column is not read.
              qs.appendGroupBy(masterAttr, new int[] { iterIndex }, false);

              long queryStart = System.currentTimeMillis();
              QueryResult result = PersistenceServerHelper.manager.query(qs);
              queryTime += System.currentTimeMillis() - queryStart;
              while( result.hasMoreElements() )
              {
                  // Column 0 holds the master id as a number that is parsed from its string form;
                  // each master returned is removed from the candidates.
                  long masterId = Long.parseLong(((Object[])result.nextElement())[0].toString());
                  byMasterId.remove( new Long(masterId) );
              }
          }
          while( more );

          if (VERBOSE)
          {
              System.out.println("Query Time(ms): " + queryTime);
          }
          // Masters left over were never filed in a shared location; they are kept only if filed
          // in a workspace folder.
          if( byMasterId.size()>0 )
          {
              return findIfInWorkspaceFolder(byMasterId);
          }
      }
      catch (Exception e)
      {
          // Any failure, WTException included, is printed and wrapped in a new WTException.
          e.printStackTrace();
          throw new WTException(e);
      }
      return Collections.EMPTY_LIST;
  }

  /**
   * Keeps the candidates whose masters have exactly one iteration,
   * then returns those of them that are filed in a workspace folder.
   */
  private List findNewObjects( List candidates, Class candClass ) throws WTException
  {
      // Counts all candClass iterations per master in chunks, and keeps only masters with exactly
      // one iteration. For example, a master with only A.1 has a count of 1 and stays; a master
      // with A.1 and A.2 has a count of 2 and is removed.
      try
      {
          int size = candidates.size();
          if( size==0 )
          {
              return Collections.EMPTY_LIST;
          }

          long[] masterIds = new long[size];
          HashMap byMasterId = new HashMap(size);
          for( int i = 0; i < size; i++ )
          {
              IteratedFoldered foldered = (IteratedFoldered)candidates.get(i);
              masterIds[i] = PersistenceHelper.getObjectIdentifier(foldered.getMaster()).getId();
              byMasterId.put( new Long(masterIds[i]), foldered );
          }

          int offset = 0;
          boolean more;
          do
          {
              long[] chunk = new long[Math.min(CHUNK_SIZE, masterIds.length - offset)];
              System.arraycopy(masterIds, offset, chunk, 0, chunk.length);
              offset += CHUNK_SIZE;
              more = offset < masterIds.length;

              QuerySpec qs = new QuerySpec();
              qs.setAdvancedQueryEnabled(true);
              int iterIndex = qs.appendClassList(candClass, false);
              ClassAttribute masterAttr = new ClassAttribute(candClass, "masterReference.key.id");
              qs.appendSelect(masterAttr, false);
              qs.appendSelect(SQLFunction.newSQLFunction("COUNT", KeywordExpression.COLUMN_WILDCARD), false);
              // Unlike the shared-cabinet query, there is no folder join here; the count covers
              // every iteration of the master in the candClass table.
              qs.appendWhere(new SearchCondition(candClass, "masterReference.key.id", chunk), new int[] { 0 });
              qs.appendGroupBy(masterAttr, new int[] { iterIndex }, false);

              QueryResult result = PersistenceServerHelper.manager.query(qs);
              while( result.hasMoreElements() )
              {
                  Object[] row = (Object[])result.nextElement();
                  long masterId = Long.parseLong(row[0].toString());
                  // Column 1 is the COUNT; any count other than 1 disqualifies the master.
                  if( Integer.parseInt(row[1].toString()) != 1 )
                  {
                      byMasterId.remove( new Long(masterId) );
                  }
              }
          }
          while( more );

          // The survivors still have to be filed in some workspace folder to count as new.
          if( byMasterId.size()>0 )
          {
              return findIfInWorkspaceFolder(byMasterId);
          }
      }
      catch (Exception e)
      {
          throw new WTException(e);
      }
      return Collections.EMPTY_LIST;
  }

  /**
   * Returns the object identifiers of the given objects that are filed in a workspace folder.
   */
  private List findIfInWorkspaceFolder( HashMap candidates ) throws WTException
  {
      try
      {
          // Re-keys the candidates by branch identifier, because folder member links refer to
          // iterations through their branch id.
          HashMap byBranchId = new HashMap(candidates.size());
          long[] branchIds = new long[candidates.size()];
          int index = 0;
          for( Iterator iterator = candidates.values().iterator(); iterator.hasNext(); )
          {
              IteratedFoldered foldered = (IteratedFoldered)iterator.next();
              branchIds[index] = foldered.getBranchIdentifier();
              byBranchId.put( new Long(branchIds[index]), foldered );
              index++;
          }

          ArrayList ret = new ArrayList();
          int offset = 0;
          String branchAttr = "roleBObjectRef.key.branchId";
          boolean more;
          do
          {
              long[] chunk = new long[Math.min(CHUNK_SIZE, branchIds.length - offset)];
              System.arraycopy(branchIds, offset, chunk, 0, chunk.length);
              offset += CHUNK_SIZE;
              more = offset < branchIds.length;

              // Selects the branch ids of links in the chunk whose folder is the folder of some
              // EPMWorkspace; the correlated EXISTS checks this per link row.
              QuerySpec qs = new QuerySpec();
              qs.setAdvancedQueryEnabled(true);
              int linkIndex = qs.appendClassList(IteratedFolderMemberLink.class, false);
              qs.appendSelectAttribute(branchAttr, linkIndex, false);
              qs.appendWhere(new SearchCondition(IteratedFolderMemberLink.class, branchAttr, chunk), new int[] { linkIndex, -1 });

              QuerySpec workspaceQs = new QuerySpec();
              workspaceQs.getFromClause().setAliasPrefix("B");
              int workspaceIndex = workspaceQs.appendClassList(EPMWorkspace.class, false);
              workspaceQs.appendSelect(KeywordExpression.NULL, new int[] { workspaceIndex }, false);
              TableExpression[] tables = new TableExpression[2];
              String[] aliases = new String[2];
              tables[0] = qs.getFromClause().getTableExpressionAt(linkIndex);
              aliases[0] = qs.getFromClause().getAliasAt(linkIndex);
              tables[1] = workspaceQs.getFromClause().getTableExpressionAt(workspaceIndex);
              aliases[1] = workspaceQs.getFromClause().getAliasAt(workspaceIndex);
              // Correlates the workspace's folder reference with the link's folder (role A) in the
              // outer query.
              workspaceQs.appendWhere(new SearchCondition(IteratedFolderMemberLink.class, "roleAObjectRef.key.id",
                      EPMWorkspace.class, "folderReference.key.id"), tables, aliases);
              qs.appendAnd();
              qs.appendWhere(new ExistsExpression(workspaceQs), new int[] { 0 });

              QueryResult result = PersistenceServerHelper.manager.query(qs);
              while( result.hasMoreElements() )
              {
                  Object[] row = (Object[])result.nextElement();
                  // Only rows with a single column are read; column 0 is the branch id.
                  if( row.length == 1 )
                  {
                      long branchId = Long.parseLong(row[0].toString());
                      // Maps the branch back to its candidate and reports that candidate's
                      // ObjectIdentifier.
                      ret.add( PersistenceHelper.getObjectIdentifier((IteratedFoldered)byBranchId.get(new Long(branchId))) );
                  }
              }
          }
          while( more );

          return ret;
      }
      catch (Exception e)
      {
          throw new WTException(e);
      }
  }

    /**
     * A check-in option with no members of its own. checkinOrMove stores one for each family table
     * it is given, and the type alone marks those entries in the options map.
     */
    public static class FTCheckinOption  extends CheckinOption
   {

   };

    /**
     * Returns the map of {Workable , Checkpoint} pair.  Note, that you cannot guarantee that all
     * workables in the checkpoint are still are members of a workspace.
     *
     * @param wtcollection
     * @return map from object id to the set of checkpoints containing the object
     * @throws WTException
     */

    private WTKeyedMap getCheckpoints(WTCollection wtcollection)
    throws WTException
    {
        // An empty collection returns an empty map at once, with no query.
        if(wtcollection.size()==0)
        {
            return new WTKeyedHashMap();
        }

        WTKeyedMap resultMap = new WTKeyedHashMap( wtcollection.size() );

        // Joins each checkpoint to its BaselineMember links (role A is the checkpoint) whose role
        // B is one of the given ids, and selects both.
        long[] ids = EPMQueryHelper.extractIds(wtcollection);
        QuerySpec qs = new QuerySpec();
        int index0 = qs.addClassList(EPMCheckpoint.class, true);
        int index1 = qs.addClassList(BaselineMember.class, true);

        ClassAttribute bsmbrRoleA = new ClassAttribute(BaselineMember.class, "roleAObjectRef.key.id");

        ClassAttribute bpClassAttr=new ClassAttribute(EPMCheckpoint.class, "thePersistInfo.theObjectIdentifier.id");
        qs.appendWhere(new SearchCondition(bsmbrRoleA, "=", bpClassAttr), new int[] { index1, index0 });

        qs.appendAnd();
        qs.appendWhere(EPMQueryHelper.buildExpression(BaselineMember.class, "roleBObjectRef.key.id", ids), new int[] { index1 });
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
        EPMCheckpoint checkpoint = null;
        BaselineMember baselineMember;
        QueryKey roleBObjectId;
        WTSet checkpoints;

        while( qr.hasMoreElements() )
        {
            Object [] baselineMembers = (Object [])qr.nextElement();
            checkpoint = (EPMCheckpoint)baselineMembers[index0];
            baselineMember = (BaselineMember)baselineMembers[index1];
            roleBObjectId = baselineMember.getRoleBObjectId();
            // The map is keyed by the member's role-B QueryKey. One object in several workspaces
            // collects every checkpoint in a single set.
            checkpoints = (WTSet)resultMap.get( roleBObjectId );
            if( checkpoints==null )
            {
                checkpoints = new WTHashSet();
                resultMap.put( roleBObjectId,checkpoints );
            }

            checkpoints.add( checkpoint );
        }

        return resultMap;
    }


    /**
     * Builds one display name per checkpoint: the workspace identity followed by the owner's
     * display name in parentheses, or the checkpoint's own identity when no workspace is
     * associated. For example, a workspace W owned by O gives "W(O)". An empty set returns null.
     */
    private  LocalizableMessageCollection getNames( WTSet checkpoints )
    throws WTException
    {
        if( checkpoints.size()>0 )
        {
            EPMCheckpoint checkpoint;
            EPMWorkspace workspace;
            Collection names = new ArrayList(checkpoints.size());
            Iterator iterator = checkpoints.persistableIterator();
            while( iterator.hasNext() )
            {
                checkpoint = (EPMCheckpoint)iterator.next();
                workspace = checkpoint.getAssociatedWorkspace();
                StringBuffer buffer = new StringBuffer();
                if( workspace!=null )
                {
                    buffer.append( IdentityFactory.getDisplayIdentity(workspace) );
                    WTPrincipalReference principalReference = workspace.getPrincipalReference();
                    buffer.append( "(" );
                    buffer.append( principalReference.getDisplayName() );
                    buffer.append( ")" );
                }
                else
                {
                    buffer.append( IdentityFactory.getDisplayIdentity(checkpoint) );
                }
                names.add( new LocaleIndependentMessage( buffer.toString() ) );
            }

            return new LocalizableMessageCollection( names );
        }

        return null;
    }


  /**
   * Runs the pre-delete checks by type, in order: folders of workspaces, workspace members,
   * as-stored data of baselineables, as-stored configs, config specs in use, and finally the
   * workspaces themselves. Any check that throws vetoes the whole multi-delete.
   */
  @SuppressWarnings("unused")
protected void processPreMultiDeleteEvent ( WTCollection objects ) throws WTException {
      // Actions on deletion of a folder
      if ( objects.containsInstance (Folder.class) ) {
          // Every folder being deleted is checked; the first one linked to a workspace throws.
          WTCollection folders = objects.subCollection(Folder.class);
          Iterator iterator = folders.persistableIterator();
          Folder folder = null;
          while (iterator.hasNext ())
          {
              folder = (Folder)iterator.next();
              processPreDeleteEvent ( folder );
          }
      }
      // Runs for every delete and returns early when no type allowed in workspaces is present.
      processPreDeleteInWorkspace (objects);

      if (objects.containsInstance(Baselineable.class) )
      {
        AsStoredTransactionListener.getListener().processPreDelete(objects);
      }

      if (objects.containsInstance (EPMAsStoredConfig.class)) {
        processAsStoredConfigsOnPreMultiDelete(objects);
      }

      if (objects.containsInstance (ConfigSpec.class)) {
        processConfigSpecsOnPreMultiDelete(objects);
      }

        if (objects.containsInstance(EPMWorkspace.class)) {
            processWorkspacesOnPreMultiDelete(objects);
        }
  }

  @SuppressWarnings("unused")
private void processPreDeleteEvent ( Folder folder ) throws WTException {
      // Finds workspaces linked to the folder through WorkspaceFolder; only the first workspace's
      // name appears in the error.
      QueryResult workspaces = PersistenceHelper.manager.navigate(folder, "workspace", WorkspaceFolder.class);
      if (workspaces.hasMoreElements()) {
          Object obj[] = { folder.getName(), ((EPMWorkspace)workspaces.nextElement()).getName() };
          throw new EPMCannotDeleteWorkspaceFolderException (EPMRESOURCE, EPMResource.CANNOT_DELETE_WORKSPACE_FOLDER, obj);
      }
  }

  /**
   * Saves the new workspace's checkpoint and then its config specs. If no folder is set, it
   * creates a subfolder named after the workspace in the owner's personal cabinet. A property veto
   * from setFolder is rethrown as a WTException.
   */
  private void processPreStoreEvent ( EPMWorkspace workspace ) throws WTException {

      try
     {
          // Upon saving newly created workspace
          Persistable checkpoint = (Persistable)workspace.getCheckpoint();
          PersistenceHelper.manager.save ( checkpoint );

          saveConfigSpecs(workspace);
          // Create the workspace folder in the owner's personal cabinet if not set yet.
          if(workspace.getFolder()==null)
          {
              WTPrincipal user = workspace.getPrincipalReference().getPrincipal();
              Cabinet cabinet = FolderHelper.service.getPersonalCabinet(user);
              // The path is the cabinet path plus the workspace name; for example, cabinet path /C
              // and name W give /C/W.
              String folderPath = cabinet.getFolderPath() + "/" + workspace.getName();
              SubFolder folder = FolderHelper.service.createSubFolder(folderPath, cabinet.getContainerReference());
              workspace.setFolder(folder);
          }

       }
       catch(WTPropertyVetoException ve)
       {
            throw new WTException(ve);
       }
  }

  private void processPreModifyEvent( EPMWorkspace workspace ) throws WTException
  {
      // The checkpoint is refreshed from the database before being saved, so the save works on its
      // current persisted state.
      EPMCheckpoint checkpoint = workspace.getCheckpoint();
      checkpoint = (EPMCheckpoint)PersistenceHelper.manager.refresh(checkpoint);
      PersistenceHelper.manager.save( checkpoint );
      saveConfigSpecs(workspace);
  }

  /**
   * Static pass-through to WorkspaceManagerListeners for the family-table check before check-in.
   */
  protected static void checkFamilyTablesOnPreCheckin( WTCollection checkingIn )
  throws WTException
  {
      WorkspaceManagerListeners.checkFamilyTablesOnPreCheckin( checkingIn );
  }

  /**
   * Static pass-through to WorkspaceManagerListeners for the family-table processing after a
   * multi-object check-in.
   */
  protected static void processFamilyTablesOnPostMultyCheckin( )
  throws WTException
  {
      WorkspaceManagerListeners.processFamilyTablesOnPostMultyCheckin();
  }

  /**
   * Processes PRE_MARK_FOR_DELETE events. Checks for Workspaces in the container to be deleted.
   * @throws wt.util.WTException if there exists a workspace in the container to be deleted.
   */
  private void processPreMarkForDeleteEvent(Project2 project) throws WTException
  {
     // Converts the Project2 to a WTContainerRef in order to compare with possible WTContainer references in EPMWorkspace.
     WTContainerRef wtContainerRef = WTContainerRef.newWTContainerRef(project);
     // Finds every workspace whose container id equals the project's. If any exists, it throws
     // message 115 with the project identity and a comma-separated list of the workspace
     // identities.
     QuerySpec qs = new QuerySpec(EPMWorkspace.class);
     if(wtContainerRef != null){
        qs.appendWhere(new SearchCondition(EPMWorkspace.class,
                                           "containerReference.key.id",
                                           "=",
                                           wtContainerRef.getObjectId().getId()), new int[]{0, -1});

     }
     QueryResult qr = PersistenceServerHelper.manager.query(qs);
     if (qr.hasMoreElements()){
        EPMWorkspace workspace = null;
        StringBuffer buffer   = new StringBuffer();
        while (qr.hasMoreElements()){
            workspace = (EPMWorkspace)qr.nextElement();
            buffer.append(workspace.getDisplayIdentity());
            // The separator goes only between entries, giving "A, B, C".
            if(qr.hasMoreElements()){
               buffer.append(", ");
            }
        }
        Object[] messageArguments = {project.getDisplayIdentity(), buffer.toString() };
        throw new WTException(EPMRESOURCE, "115", messageArguments);
     }

  }



    /**
     * Processes POST_DISABLE events. Deletes the workspaces of the disabled user.
     */
    private void processPostDisableEvent(WTUser user) throws WTException {
        // Marks the user disable in progress so that workspace deletion does not report conflicts.
        MethodContext.getContext().put(USER_DISABLE_IN_PROGRESS, Boolean.TRUE);
        // The disable flag is set before any deletion and removed in finally. Each workspace of
        // the user is deleted one at a time, and the PRE_DELETE handling of each deletion sees the
        // flag.
        try
        {
            QuerySpec qs = new QuerySpec(EPMWorkspace.class);
            // Matches workspaces whose principal reference id equals the disabled user's id.
            qs.appendWhere(new SearchCondition(EPMWorkspace.class, "principalReference.key.id", "=", user.getPersistInfo().getObjectIdentifier().getId()), new int[]
          { 0 });
            QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
            while (qr.hasMoreElements())
            {
                PersistenceHelper.manager.delete((EPMWorkspace) qr.nextElement());
            }
        }
        finally
        {
            MethodContext.getContext().remove(USER_DISABLE_IN_PROGRESS);
        }

    }

  /**
   * For each entry, either an option or a Persistable, looks up its ObjectIdentifier in the
   * mapping, whose values are CheckinOrMoveOption, and collects that option's object. A missing
   * mapping entry makes the cast result null and the dereference fail.
   */
  private Vector getWorkables( Collection objects,Map mapping )
  {
          Vector ret = new Vector();
          Persistable pers;
          Object object;
          for( Iterator iterator=objects.iterator();iterator.hasNext();)
          {
            object = iterator.next();
            pers = object instanceof CheckinOrMoveOption ?
                     ((CheckinOrMoveOption)object).object : (Persistable)object;
            ret.add(((CheckinOrMoveOption)mapping.get(PersistenceHelper.getObjectIdentifier(pers))).object);
          }

          return ret;
  }


   /**
    * Unsaved specs first get the default administrative domain of the workspace container. Both
    * specs are saved on every call, whether or not they were new.
    */
   private void saveConfigSpecs( EPMWorkspace workspace )
   throws WTException
   {
       WTPartConfigSpec pSpec = workspace.getPartConfigSpec();
       EPMDocConfigSpec dSpec = workspace.getDocConfigSpec();

       AdminDomainRef defaultAdminDomainRef=getContainer(workspace).getDefaultDomainReference();

       if(!PersistenceHelper.isPersistent(pSpec))
       {
           DomainAdministeredHelper.setAdminDomain(pSpec, defaultAdminDomainRef);
       }

       if(!PersistenceHelper.isPersistent(dSpec))
       {
           DomainAdministeredHelper.setAdminDomain(dSpec, defaultAdminDomainRef);
       }

       PersistenceHelper.manager.save( pSpec );
       PersistenceHelper.manager.save( dSpec );
   }

    /**
     * Turns access enforcement off only while the container reference is resolved, and restores
     * the previous setting in finally, even if resolution fails.
     */
    private WTContainer getContainer(EPMWorkspace ws) throws WTException {

            boolean flag = SessionServerHelper.manager.setAccessEnforced(false);
            WTContainer cont = null;
            try{
            ObjectReference contRef = ws.getContainerReference();
                    cont = (WTContainer)contRef.getObject();
            }finally{
            SessionServerHelper.manager.setAccessEnforced(flag);
            }
       return cont;
     }

    /**
     * Returns the baselines of the given BaselineMembers; IteratedPartialBaselines are rejected.
     */
    private QueryResult filterIteratedPartialBaselines(QueryResult baselines)
    throws WTException
    {
         // Extracts the baseline of each BaselineMember link, and throws on the first
         // IteratedPartialBaseline. An empty input gives an empty result.
         ObjectVector ov = new ObjectVector();
         Vector v = new Vector();
         while (baselines.hasMoreElements()) {
            BaselineMember m = (BaselineMember) baselines.nextElement();
            if (m.getBaseline() instanceof IteratedPartialBaseline) {
                throw new WTException( "Internal Error: filterIteratedPartialBaselines does not work with IteratedPartialBaselines yet." );
            } else {
                ov.addElement(m.getBaseline());
            }
         }
         if( v.size() > 0) {
             throw new WTException( "Internal Error: filterIteratedPartialBaselines does not work with IteratedPartialBaselines yet." );
         }
         baselines = new QueryResult(ov);
         return baselines;
    }

  /**
   * Private working copies that still belong to a workspace checkpoint raise OBJECT_IN_WORKSPACE
   * conflicts, unless they already carry the remove-and-delete resolution.
   */
  private void processPreUndoCheckoutForPWCs( WTCollection pwcs )
      throws WTException
  {
      checkForObjectsInWorkspace( pwcs, getCheckpoints(pwcs) );
  }

  /**
   * Rejects the deletion of original objects that are managed by a non transparent workspace
   * and are not new objects of a workspace.
   */
  private void processPreDeleteInWorkspace ( WTCollection collection )
      throws WTException
  {
      //Build a list of WTSet candidates
      Collection candidates = new WTHashSet();
      // Gathers from the deleted collection every object of a class allowed in workspaces into one
      // set.
      Class [] checkClassess = EPMWorkspaceHelper.CLS_ALLOWED_IN_WORKSPACE.toArray(new Class[0]);

      for(int i = 0;i<checkClassess.length; i++)
      {
          candidates.addAll( collection.subCollection(checkClassess[i]) );
      }

      if(candidates.isEmpty())
      {
          return;
      }

      // originals only, no working copies
      WTSet  deletedWorkables = getOriginals((WTSet)candidates);
      // Finds the checkpoints holding each original, and which of the originals are new objects of
      // a workspace; new objects never block their own deletion.
      WTKeyedMap checkPoints = getCheckpoints(deletedWorkables);
      WTCollection newInWorkable = EPMWorkspaceHelper.manager.getNewObjects( deletedWorkables );

      Workable workable;
      Iterator iterator = deletedWorkables.persistableIterator();
      Object object = null;
      List newObjects = new ArrayList();
      WTSet workspacesObjects  = new WTHashSet();
      WTSet newIn;
      EPMWorkspace workspace;
      Iterator iterator2;

      while(iterator.hasNext())
      {
          workable = (Workable)iterator.next();
          newIn = (WTSet)checkPoints.get( workable.getPersistInfo().getObjectIdentifier() );
          if( newIn != null )
          {
              // Iterates a copy, because checkpoints are removed from newIn inside the loop.
              iterator2 = new WTHashSet(newIn).persistableIterator();
              while( iterator2.hasNext() )
              {
                object = iterator2.next();
                EPMCheckpoint epmCheckpoint = (EPMCheckpoint)object;

                workspace = (EPMWorkspace)epmCheckpoint.getAssociatedWorkspace();

                // Transparent workspaces do not block the delete. Their checkpoint is removed from
                // the set, which is the same set held in checkPoints, and the workspace is queued
                // for removal by the transparent-workspace listener.
                if( workspace != null && workspace.isTransparent())
                {
                  newIn.remove( object );
                  EPMTransparentWSTransactionListener.getTransactionListener().toRemove( workspace );
                }
              }
          }


          // The object is in at least one non transparent workspace and is not a new object there.
          if(newIn != null && newIn.size()>0)
          {
              // Only objects still held by at least one non-transparent checkpoint, and not new
              // there, are collected as blocked.
              if(!newInWorkable.contains( workable ))
              {
                  workspacesObjects.add( workable );
              }
          }
      }


      // Blocked EPMDocuments are first shown to the delegates, whose check can throw before the
      // conflict check below.
      WTCollection components = workspacesObjects.subCollection(EPMDocument.class);

      if(components!=null && components.size()>0)
      {
          // notify the delegates if applicable
          EPMOperationWrapper.checkDeleteInWorkspaceAllowed(components);
      }

      // Uses the same map, already stripped of transparent checkpoints, so transparent-only
      // objects find no remaining workspace names.
      checkForObjectsInWorkspace(workspacesObjects,checkPoints);
  }

  /**
   * This method checks whether the members in the input WTCollection (:mems) are managed
   * by a workspace by looking them up in the checkpoints.  For those without an already chosen
   * REMOVE_FROM_WORKSPACE_AND_DELETE resolution, a ConflictException is thrown.
   * @param mems WTCollection of objects to check.
   * @param checkPoints WTKeyedMap contains mapping between workspace member (key) and checkpoint (values).
   */
  private void checkForObjectsInWorkspace(WTCollection mems, WTKeyedMap checkPoints) throws WTException
  {
      Object obj;
      List conflicts = new ArrayList();

      for (Iterator msIter=mems.persistableIterator(); msIter.hasNext();)
      {
        obj=msIter.next();
        Persistable pers = (Persistable)obj;
        // An object with no checkpoint entry is in no workspace and is skipped.
        WTSet checkedX= (WTSet)checkPoints.get(pers.getPersistInfo().getObjectIdentifier());
        if (checkedX == null)
            {
            continue;
            }
        // check if the conflict resolution was already done for the object
        EPMResolutionType resolutionType = (EPMResolutionType)ConflictServerHelper.getResolution(pers,EPMConflictType.OBJECT_IN_WORKSPACE);
        // A caller that already chose REMOVE_FROM_WORKSPACE_AND_DELETE for this object lets it
        // through.
        if (resolutionType != null && resolutionType.equals(EPMResolutionType.REMOVE_FROM_WORKSPACE_AND_DELETE))
            {
            continue;
            }

        // Message 149 names the object and lists the workspaces holding it, as built by getNames.
        Object[] messageArguments = { ((DisplayIdentification)obj).getDisplayIdentity(),
                                      getNames(checkedX) };
        ResolutionType[] rtArray = { EPMResolutionType.REMOVE_FROM_WORKSPACE_AND_DELETE };
        WTMessage descriptionMsg = new WTMessage( EPMRESOURCE, "149", messageArguments );

        ConflictElement ce =
            new ConflictElement( EPMConflictType.OBJECT_IN_WORKSPACE,
                                 rtArray,
                                 EPMResolutionType.REMOVE_FROM_WORKSPACE_AND_DELETE,
                                 descriptionMsg,
                                 pers );
        conflicts.add(ce);
      }
      // All conflicts are collected first and thrown together in one ConflictException, so the
      // caller sees every blocked object at once.
      if (!conflicts.isEmpty())
      {
          ConflictElement [] conflictEs = (ConflictElement [])conflicts.toArray(new ConflictElement[conflicts.size()]);
          throw new ConflictException(conflictEs);
      }
  }

    /**
     * Rejects the deletion of as-stored configurations whose owning documents cannot be modified.
     */
    private void processAsStoredConfigsOnPreMultiDelete(WTCollection candidates)
    throws WTException
    {
        // Finds the owner documents of the as-stored configs being deleted, through their
        // owner=TRUE member links.
        WTCollection asStoredConfigs = candidates.subCollection(EPMAsStoredConfig.class);
        if (asStoredConfigs.size() > 0) {
            WTCollection owners = null;

            long[] ids = EPMQueryHelper.extractIds(asStoredConfigs);

            QuerySpec qs = new QuerySpec();
            int index0 = qs.addClassList(EPMDocument.class, true);
            int index1 = qs.addClassList(EPMAsStoredMember.class, false);
            qs.appendWhere(new SearchCondition(EPMAsStoredMember.class, "owner", "TRUE"), new int[] { index1 });
            qs.appendAnd();
            qs.appendWhere(EPMQueryHelper.buildExpression(EPMAsStoredMember.class, "roleAObjectRef.key.id", ids), new int[] { index1 });
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(new ClassAttribute(EPMAsStoredMember.class, "roleBObjectRef.key.id"), "=", new ClassAttribute(EPMDocument.class, "thePersistInfo.theObjectIdentifier.id")), new int[] { index1,
                                                                                                                                                                                                                       index0  });
            QueryResult result = PersistenceHelper.manager.find((StatementSpec) qs);
            if (result.size() > 0) {
                EPMDocument doc;
                owners = new WTHashSet(result.size());
                while (result.hasMoreElements()) {
                    Object obj[] = (Object[]) result.nextElement();
                    doc = (EPMDocument)obj[0];
                    owners.add(doc);
                }

                // The owning documents must be modifiable for the configuration to be deleted.
                try {
                    // Every owner must be modifiable. Any failure is replaced by
                    // AS_STORED_OWNER_NOT_MODIFIABLE, and the original cause is not kept.
                    PersistenceHelper.manager.prepareForModification(owners);
                } catch (WTException ex) {
                    throw new WTException(EPMRESOURCE, EPMResource.AS_STORED_OWNER_NOT_MODIFIABLE, null);
                }
            }
        }
    }


    private void processConfigSpecsOnPreMultiDelete(WTCollection wtcollection)
    throws WTException
    {
        // Collects one message 117 for each workspace that still references a doc or part config
        // spec being deleted. An empty list lets the delete go on.
        ArrayList list = new ArrayList();
        if ( wtcollection.containsInstance(EPMDocConfigSpec.class))
        {
            WTCollection deletedInstances = wtcollection.subCollection(EPMDocConfigSpec.class);
            if( deletedInstances.size()>0 )
            {
                long[] ids = EPMQueryHelper.extractIds(deletedInstances);

                QuerySpec querySpec = new QuerySpec(EPMWorkspace.class);
                querySpec.appendWhere( EPMQueryHelper.buildExpression(EPMWorkspace.class,"docConfigSpecReference.key.id",ids), new int[] { 0 } );
                QueryResult result = PersistenceHelper.manager.find((StatementSpec) querySpec);
                EPMWorkspace workspace;
                EPMDocConfigSpec configSpec;
                while( result.hasMoreElements() )
                {
                    workspace = (EPMWorkspace)result.nextElement();
                    configSpec = workspace.getDocConfigSpec();
                    Object [] args = {IdentityFactory.getDisplayIdentity(configSpec ),workspace.getName()};
                    list.add( new WTMessage( EPMRESOURCE,"117",args ) );
                }
            }
        }

        if ( wtcollection.containsInstance(WTPartConfigSpec.class))
        {
            WTCollection deletedInstances = wtcollection.subCollection(WTPartConfigSpec.class);
            if(deletedInstances.size()>0)
            {
                long[] ids = EPMQueryHelper.extractIds(deletedInstances);
                QuerySpec querySpec = new QuerySpec(EPMWorkspace.class);
                querySpec.appendWhere( EPMQueryHelper.buildExpression(EPMWorkspace.class,"partConfigSpecReference.key.id",ids), new int[] { 0 } );

                QueryResult result = PersistenceHelper.manager.find((StatementSpec) querySpec);
                EPMWorkspace workspace;
                WTPartConfigSpec configSpec;
                while( result.hasMoreElements() )
                {
                    workspace = (EPMWorkspace)result.nextElement();
                    configSpec = workspace.getPartConfigSpec();
                    Object [] args = {IdentityFactory.getDisplayIdentity(configSpec ),workspace.getName()};
                    list.add( new WTMessage( EPMRESOURCE,"117",args ) );
                }
            }
        }

        if( !list.isEmpty() )
        {
            Object [] messages = list.toArray();
            // All messages are thrown together, so every workspace using a deleted spec is
            // reported at once.
            throw new WTException(messages);
        }
    }

  /**
   *  Returns the Workables of the input that are not working copies.
   */
  private WTSet getOriginals(WTCollection candidats)
  throws WTException
  {
      // Non-Workable entries and working copies are dropped; the set is sized to the input.
      WTSet result = new WTHashSet(candidats.size());
      Persistable persistable;
      Iterator iterator = candidats.persistableIterator();
      while( iterator.hasNext() )
      {
          persistable = (Persistable)iterator.next();
          if( persistable instanceof Workable )
          {
                if(!WorkInProgressHelper.isWorkingCopy( (Workable)persistable))
                {
                    result.add(persistable);
                }
          }
        }

        return result;
    }

   // Before deleting workspaces: checks access, reports conflicts for checked out and new objects,
   // then undoes the checkouts and deletes the new objects of each workspace.
    private void processWorkspacesOnPreMultiDelete(
            WTCollection workspaces)
            throws WTException
    {
        // The session principal is compared with each workspace owner. For other owners,
        // administrative access on the workspace container is required, and message 207 is thrown
        // without it.
        WTPrincipalReference modifyingAdmin = SessionHelper.manager.getPrincipalReference();
        modifyingAdmin.getPrincipal();

        WTCollection workspacesOnly = workspaces.subCollection(EPMWorkspace.class);

        ArrayList conflictElems = new ArrayList();

        // First pass: report conflicts and remember, per workspace, the working copies
        // to undo and the new objects to delete.

        WTKeyedMap containMap = new WTKeyedHashMap();
        WTKeyedMap newHolders = new WTKeyedHashMap();

        Iterator iter=workspacesOnly.persistableIterator();
        // Stays true until this method puts the manager-delete override itself; finally then
        // removes only an override that this method added.
        boolean deletingOne= true;

        while (iter.hasNext()) {

            boolean modifying_value = false;
            boolean value = false;

            EPMWorkspace ws = (EPMWorkspace) iter.next();
            if (!(ws.getPrincipalReference().equals(modifyingAdmin))) {
                modifying_value = true;
                ObjectReference or = ws.getContainerReference();
                if (or != null && or.getObjectId() != null) {

                    WTContainerRef wtcref = WTContainerRef.newWTContainerRef(or.getObjectId());
                    if (!AccessControlHelper.manager.hasAccess(modifyingAdmin.getPrincipal(), wtcref, AccessPermission.ADMINISTRATIVE)) {
                        Object [] args = {IdentityFactory.getDisplayIdentifier(ws)};
                        WTMessage wtMsg = new WTMessage(EPMRESOURCE, "207", args);
                        throw new WTException(wtMsg);
                    }
                }
            }

            // After the access check passes, enforcement is turned off for another owner's
            // workspace while its contents are read, and restored in finally.
            if (modifying_value) {
                value = SessionServerHelper.manager.setAccessEnforced(false);
            }

            try
            {
                WTCollection undoC          = new WTHashSet();
                WTCollection reportPWCRefs  = new WTHashSet();

                WTCollection newIn = EPMWorkspaceHelper.manager.getNewObjects( ws );

                Iterator wsIter = EPMWorkspaceHelper.manager.getObjectsInWorkspace(ws,Baselineable.class).persistableIterator();
                Persistable pers;

                while( wsIter.hasNext() )
                {
                    pers = (Persistable)wsIter.next();

                    // Separate family tables are skipped. Private working copies are kept apart
                    // from the other working copies, and originals are left alone.
                    if (pers instanceof EPMSepFamilyTable) {
                        continue;
                    } else if (WorkInProgressHelper.isPrivateWorkingCopy((Workable)pers)) {
                        reportPWCRefs.add(pers);
                    } else if (WorkInProgressHelper.isWorkingCopy((Workable) pers)) {
                        undoC.add(pers);
                    }
                }

                EPMResolutionType resolutionType;

                if (undoC.size() > 0) {

                    // Working copies raise conflict 186 unless UNDO_CHECKOUT was already chosen or
                    // a user disable is in progress.
                    resolutionType = (EPMResolutionType)ConflictServerHelper.getResolution(ws, EPMConflictType.CHECKED_OUT_OBJECT_IN_WORKSPACE);
                    if (resolutionType == null || !resolutionType.equals(EPMResolutionType.UNDO_CHECKOUT))
                    {
                        // In case of user disable, all objects checkout by this user in this workspace will be undo checkout before deleting the workspace
                        if (! MethodContext.getContext().containsKey (USER_DISABLE_IN_PROGRESS))
                        {
                            Object [] argos = {IdentityFactory.getDisplayIdentifier(ws)};
                            ResolutionType [] rtArray = {EPMResolutionType.UNDO_CHECKOUT};
                            ConflictElement conflictE = new ConflictElement(EPMConflictType.CHECKED_OUT_OBJECT_IN_WORKSPACE,
                                                                            rtArray,
                                                                            EPMResolutionType.UNDO_CHECKOUT,
                                                                            new WTMessage(EPMRESOURCE, "186", argos),
                                                                            ws);
                                conflictElems.add(conflictE);
                            }
                        }
                    }

                // PWCs are undone together with the working copies
                if (reportPWCRefs.size() > 0) {
                    // Private working copies are undone together with the other working copies,
                    // without a conflict of their own.
                    undoC.addAll(reportPWCRefs);
                }

                // Stores the per-workspace undo set and new-object set for the second pass.
                containMap.put(ws, undoC);
                if(newIn.size()>0)
                {
                     // New objects raise conflict 187 unless DELETE_NEW_OBJECT_IN_WORKSPACE was
                     // already chosen or a user disable is in progress.
                     resolutionType= (EPMResolutionType)ConflictServerHelper.getResolution(ws,EPMConflictType.NEW_OBJECT_IN_WORKSPACE);

                     if(resolutionType==null || !resolutionType.equals(EPMResolutionType.DELETE_NEW_OBJECT_IN_WORKSPACE))
                     {
                      // In case of user disable, all objects created by this user in this workspace will be deleted before deleting the workspace
                         if (! MethodContext.getContext().containsKey (USER_DISABLE_IN_PROGRESS))
                         {
                             Object [] argos = {IdentityFactory.getDisplayIdentifier(ws)};
                           ResolutionType [] rtArray = {EPMResolutionType.DELETE_NEW_OBJECT_IN_WORKSPACE};
                             ConflictElement conflictE =
                                 new ConflictElement(EPMConflictType.NEW_OBJECT_IN_WORKSPACE,
                                                     rtArray,
                                                     EPMResolutionType.DELETE_NEW_OBJECT_IN_WORKSPACE,
                                                     new WTMessage(EPMRESOURCE,"187",argos),
                                                     ws );
                              conflictElems.add( conflictE );
                          }
                    }
                 }
                newHolders.put(ws,newIn);
            }
            finally
            {
                if (modifying_value)
                    SessionServerHelper.manager.setAccessEnforced(value);
            }
        }

        // Conflicts from every workspace are thrown together, before the second pass runs any undo
        // or delete.
        if (!conflictElems.isEmpty())
        {
            ConflictElement [] rejectedOps = (ConflictElement [])conflictElems.toArray(new ConflictElement[conflictElems.size()]);
            throw new ConflictException(rejectedOps);
        }

        // Second pass: for each workspace, fixes up family tables, undoes checkouts and deletes
        // new objects, with access turned off for workspaces of other owners.
        iter=workspacesOnly.persistableIterator();

        while (iter.hasNext()) {

            boolean modifying_value = false;
            boolean value = false;

            EPMWorkspace ws = (EPMWorkspace) iter.next();
            if (!(ws.getPrincipalReference().equals(modifyingAdmin))) {
                modifying_value = true;
                value = SessionServerHelper.manager.setAccessEnforced(false);
            }

           try
           {
            // The manager-delete override is added only for other owners' workspaces, and only
            // when it is not already present.
            if (modifying_value && !MethodContext.getContext().containsKey(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE))
            {
                // set the hint only if not already present; it is removed again in finally
                deletingOne = false;
                MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, new Boolean(true));
            }

            Collection pnsAndWords = new HashSet();
            WTSet undoPersState = new WTHashSet();

            WTSet newIn=(WTSet)newHolders.get(ws);
            WTSet containmentRefs=newIn;

            // New EPMDocuments that are family-table instances are split: instances that are also
            // generic go to clearGenericFlag, and pure instances are made standalone directly.
            for (Iterator iterator = containmentRefs.persistableIterator (EPMDocument.class,true);
                     iterator.hasNext(); ) {
                EPMDocument epmDocument = (EPMDocument)iterator.next();
                if (epmDocument.isInstance ()) {
                    if (epmDocument.isGeneric ())
                        pnsAndWords.add (epmDocument);
                    else
                        undoPersState.add (epmDocument);
                }
            }

            // The documents returned by clearGenericFlag are also made standalone. The new-object
            // set is then refreshed, because those objects changed in the database.
            Collection temp = EPMStandardFamilyTableManager.clearGenericFlag (pnsAndWords, false);
            if (temp.size() > 0)
            {
                undoPersState.addAll (temp);
            }
            if (undoPersState.size () > 0)
            {
                    EPMFamilyTableHelper.manager.makeStandalone(undoPersState);
                    CollectionsHelper.manager.refresh (containmentRefs);
            }

            // undo checkout of working copies and PWCs
            WTCollection undoC = (WTCollection) (containMap.get(ws));
            // Undoes the checkouts of the workspace's working copies and private working copies
            // together.
            if (undoC.size() > 0)
                EPMWorkspaceHelper.manager.undoCheckout(ws, undoC);

            if (containmentRefs.size () > 0)
            {
                // For other owners' workspaces, a cleanup set is created in the transaction's
                // global map if none exists. The new objects are joined to whatever set is present
                // before they are deleted.
                Object key = StandardFolderService.OVERRIDE_ACCESS_FOR_CLEANUP_LINK;
                if (modifying_value && !Transaction.containsKeyInContext(key, true, false))
                {
                     Transaction.getGlobalMap().put(key, new WTHashSet(WTHashSet.getInitialCapacity(containmentRefs.size())));
                }
                WTSet cleanup = (WTSet)Transaction.getInContext(key, true, false);
                if(cleanup != null)
                {
                     cleanup.connectAll(containmentRefs);
                }

                PersistenceHelper.manager.delete ( containmentRefs );
            }
           }
            finally {
                // Restores enforcement and removes the override only when this method added it.
                if (modifying_value)
                {
                    SessionServerHelper.manager.setAccessEnforced (value);
                    if (!deletingOne)
                    {
                        MethodContext.getContext().remove(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);
                    }
                }
            }
        } // end while

    }


}
