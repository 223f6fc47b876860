package wt.epm.workspaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.access.NotAuthorizedException;
import wt.build.BuildHelper;
import wt.build.BuildResolverDelegate;
import wt.build.BuildTarget;
import wt.build.NoRulesToBuildException;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMDocumentType;
import wt.epm.EPMGhostResolver;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.listeners.EPMEventServiceHelper;
import wt.epm.query.Query;
import wt.epm.structure.EPMReferenceType;
import wt.epm.util.EPMBuildDependencyException;
import wt.epm.util.EPMConfigSpecFilter;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMFilters;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.EPMNonoverridableConflictsRB;
import wt.epm.util.EPMOverridableAction;
import wt.epm.util.EPMOverridableActions;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.EPMSoftTypeServerUtilities;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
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
import wt.folder.FolderHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.sandbox.SandboxConfigSpec;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.baseline.BaselineSvrHelper;
import wt.vc.baseline.Baselineable;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * This class manages the check in of workspace items.
 */
class WorkspaceCheckinManager {
  private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

  private static final EPMLogger logger = EPMLogger.getLogger(WorkspaceCheckinManager.class);

  /**
   * Checks in the map of data in the specified workspace.
   * 
   * @param ws The workspace into which data is being checked.
   * @param map The map of {workable, CheckinOption}.
   * @param ggResolver The delegate used to process the ghost objects.
   * @param drawingBuildSources Collection of build sources from drawings.
   * @param modelBuildSources Collection of build sources from bom.
   * @param ruleDelegates Rule delegates for the build operation.
   *
   * @return The WTSet of checked-in {@link Workable Workables}.
   * @throws wt.util.WTException
   */
  protected static WTSet checkin(EPMWorkspace ws, WTKeyedMap map, EPMGhostResolver.EPMGhostResolverDelegate ggResolver,
                                 WTCollection drawingBuildSources, WTCollection modelBuildSources,
                                 BuildResolverDelegate[] ruleDelegates)
    throws WTException {
    WTKeyedMap ggResolvedMap = new CheckinGhostResolver(ws, ggResolver).processGhosts(map);
    return checkin(ws, ggResolvedMap, drawingBuildSources, modelBuildSources, ruleDelegates);
  }

  /**
   * Checks in the map of data in the specified workspace.
   * 
   * @param ws The workspace into which data is being checked.
   * @param map The map of {workable, CheckinOption}.
   * @param drawingBuildSources Collection of build sources from drawings.
   * @param modelBuildSources Collection of build sources from boms.
   * @param ruleDelegates Rule delegates for the build operation.
   *
   * @return The WTSet of checked-in {@link Workable Workables}.
   * @throws wt.util.WTException
   */

  protected static WTSet checkin(EPMWorkspace ws, WTKeyedMap map,
                                 WTCollection drawingBuildSources, WTCollection modelBuildSources,
                                 BuildResolverDelegate[] ruleDelegates)
    throws WTException {
    EPMNonoverridableConflicts baseConflicts = null;
    Object obj = null;

    // Placeholder documents cannot be checked in. All of them are collected first so that a single
    // exception lists every offender before any change is made.
    for (Iterator it = map.wtKeySet().persistableIterator(); it.hasNext();) {
      obj = it.next();
      if (obj instanceof EPMDocument) {
        EPMDocument doc = (EPMDocument)obj;

        if (doc.isPlaceHolder()) {
          if (baseConflicts == null) {
            baseConflicts = new EPMNonoverridableConflicts(EPMRESOURCE, "170",
                                                           EPMBuildDependencyException.class);
          }

          baseConflicts.addError(doc, "85", new Object[] {
            doc.getDisplayIdentity()});
        }

      }
    }

    if (baseConflicts != null && baseConflicts.isConflicts()) {
      baseConflicts.throwException();
    }

    // The build sources are connected to the checkin map's own key objects so that later steps
    // work on the same instances.
    if (drawingBuildSources != null && drawingBuildSources.size() > 0) {
      drawingBuildSources.connectAll(map.wtKeySet(), false);
    }
    if (modelBuildSources != null && modelBuildSources.size() > 0) {
      modelBuildSources.connectAll(map.wtKeySet(), false);
    }

    // Missing models are found, and the overridable action validated, before the transaction
    // starts, so a vetoed drawing fails without opening one.
    WTCollection missingModels = checkForMissingModels(ws, map.wtKeySet());
    long start = logger.starttiming("Checkin is started ...");
    EPMNonoverridableConflicts conflicts = null;
    HashMap buckets = new HashMap();
    WTSet newVec = null;
    Transaction trx = null;
    try {
      trx = new Transaction();
      trx.start();

      // To optimize, we resolve the working to
      // original mapping prior to checkin.
      // This information will be passed to the
      // pre and post checkin events
      WTKeyedMap workingToOriginalMap = createWorkingToOrignalMap(map.wtKeySet());

      // dispatch the preWorkspaceCheckin event
      dispatchPreWorkspaceCheckinEvent(ws, workingToOriginalMap);

      // indicate that the current operation is a checkin or move
      BaselineServiceUtility.setCheckinOrMoveInProgress(true);

      //checkin associated with auto run create/move option
      WTCollection checkinWithFolder = new WTArrayList();

      // set default CheckinOption for initial checkin items
      setDefaultCheckinOption(map);

      // set default checkin folder for those hasn't
      setDefaultCheckinFolder(ws, map);

      Object root = null;

      //Create dataContainer and add it to the method context
      WTCollection wsPartsToCheckin = new WTArrayList();
      WTCollection famTablesToCheckin = new WTArrayList();
      WTCollection docToCheckin = new WTArrayList();
      WTCollection checkinSet = null;
      String checkinNote = null;
      List checkinNotes = new ArrayList();
      Iterator iterator = map.wtKeySet().persistableIterator();
      while (iterator.hasNext()) {
        Object o = iterator.next();
        CheckinOption option = (CheckinOption)map.get(o);
        // Parts are skipped here; checked-out parts are checked in separately after the build, and
        // only working copies go into this first checkin.
        if (o instanceof Workable && !(o instanceof WTPart)) {
          Workable w = (Workable)o;
          if (WorkInProgressHelper.isWorkingCopy(w)) {
            checkinNotes.add(option.note == null ? "" : option.note);
            if (o instanceof EPMSepFamilyTable) {
              famTablesToCheckin.add(w);
              continue;
            } else { // in this else I will put the doc objects that needs to be checked in as well
              docToCheckin.add(w);
              continue;
            }
          } else if (w instanceof EPMDocument) {
            wsPartsToCheckin.add(w);
          }
        }
      }

      EPMCheckinDataContainer dataContainer = new EPMCheckinDataContainer(ws, docToCheckin, famTablesToCheckin, wsPartsToCheckin);
      MethodContext.getContext().put(EPMCheckinDataContainer.class.getName(), dataContainer);

      checkinSet = dataContainer.getToCheckin();
      if (checkinSet != null && checkinSet.size() > 0) {
        // Only one note is passed to checkin, so the note of the first working copy met in
        // iteration order is applied to every document; per-object notes are written later by
        // setNote.
        checkinNote = checkinNotes.size() > 0 ? (String)checkinNotes.get(0) : "";
        try {
          // re-key the map with the checked in objects
          Iterator checkedIn = WorkInProgressHelper.service.checkin(checkinSet, checkinNote).persistableIterator();
          while (checkedIn.hasNext()) {
            Object checkedObj = checkedIn.next();
            // Checkin hands back new iterations, so each one is re-keyed with the option it had
            // under the working copy. This relies on the map's key matching the checked-in object;
            // a plain put would leave the old key's option behind.
            map.put(checkedObj, (CheckinOption)map.remove(checkedObj));
          }
        } catch (WTPropertyVetoException wex) {
          throw new WTException(wex);
        }
      } else {
        // With nothing to check in, the family-table pre and post checkin hooks are still run with
        // an empty list, so family-table processing happens on every call.
        EPMStandardBaselineService.checkFamilyTablesOnPreCheckin(new WTArrayList());
        EPMStandardBaselineService.processFamilyTablesOnPostMultyCheckin();
      }

      WTKeyedMap famTablesMap = dataContainer.getFamilyTableByMember();
      // The family-table map is keyed by members that were just replaced by checked-in iterations;
      // connecting the keys to the map's current objects keeps lookups valid after the re-keying
      // above.
      famTablesMap.wtKeySet().connectAll(map.wtKeySet(), false);

      WTKeyedMap movedWorkings = new WTKeyedHashMap();
      WTKeyedMap movedOriginals = new WTKeyedHashMap();

      //4. change folder for those need
      Vector containedWithFolder = new Vector();
      Iterator mapITer = map.wtKeySet().persistableIterator();
      while (mapITer.hasNext()) {
        Object o = mapITer.next();
        if (o instanceof Workable && !(o instanceof WTPart)) {
          Workable w = (Workable)o;
          CheckinOption option = (CheckinOption)map.get(w);
          if (option != null && option.folder != null) {
            containedWithFolder.addElement(w);
          }
        }
      }

      if (!containedWithFolder.isEmpty()) {
        checkinWithFolder.addAll(containedWithFolder);

        try {
          EPMSoftTypeServerUtilities.validateOnCheckin(checkinWithFolder);
        } catch (WTPropertyVetoException wex) {
          throw new WTException(wex);
        }

        WTValuedHashMap changeFolderMap = new WTValuedHashMap();
        WTValuedHashMap inContainerMap = new WTValuedHashMap();
        WTValuedHashMap outContainerMap = new WTValuedHashMap();

        boolean intraContainer = true;
        WTContained contained = null;
        for (Iterator iter = containedWithFolder.iterator(); iter.hasNext();) {
          contained = (WTContained)iter.next();
          CheckinOption option = (CheckinOption)map.get(contained);
          // Objects are grouped by target folder so that an authorization failure on one folder
          // can be reported against every object bound for it.
          WTCollection tmp = (WTCollection)buckets.get(option.folder);
          if (tmp == null) {
            tmp = new WTArrayList();
            buckets.put(option.folder, tmp);
          }
          tmp.add(contained);

          if (EPMContainerHelper.inSameContainer(contained, option.folder)) {
            inContainerMap.put(contained, option.folder);
          } else {
            intraContainer = false;
            outContainerMap.put(contained, option.folder);
          }

          changeFolderMap.put(contained, option.folder);
        }

        WTCollection movedObjs;
        // A single object outside its target's container sends the whole batch through the
        // cross-container move.
        if (intraContainer) {
          movedObjs = FolderHelper.service.changeFolder(changeFolderMap);
        } else {
          //  move to another container
          movedObjs = EPMHelper.moveToAnotherContainer(changeFolderMap);
        }

        //This will link family table with moved objects
        famTablesMap.wtKeySet().connectAll(movedObjs, false);

        movedWorkings.wtKeySet().connectAll(movedObjs, false);
        movedOriginals.wtKeySet().connectAll(movedObjs, false);
        // After a folder or container move, the keys of the map and of the tracking maps are
        // connected to the moved objects, so later steps (parts, notes, refresh) see the moved
        // versions.
        map.wtKeySet().connectAll(movedObjs, false);
      }

      //7. check if there exist some failures to start rollback and throw exception
      if (dataContainer != null && dataContainer.isFamilyTablePostCheckinConflicts()) {
        Object[] param = new Object[] {
          "", ""};
        throw new WTException(EPMRESOURCE, EPMResource.INSTANCE_NOT_WITH_GENERIC_IN_PERSONAL_CABINET, param);
      }

      //build
      if ((drawingBuildSources != null && drawingBuildSources.size() > 0)
          || (modelBuildSources != null && modelBuildSources.size() > 0)) {
        Exception exception = null;
        long startb = logger.starttiming("Build is started ...");

        QueryResult buildTargets = null;
        try {
          buildTargets = processBuild(drawingBuildSources, modelBuildSources, ws, ruleDelegates);
        } finally {
          logger.elapsedTime(" Build is finished ...", startb);
        }

        while (buildTargets.hasMoreElements()) {
          BuildTarget buildTarget = (BuildTarget)buildTargets.nextElement();
          // A build target that is already a key is removed and put back, so the key takes the
          // object returned by the build; targets that are not in the map are never added.
          CheckinOption option = (CheckinOption)map.remove(buildTarget);
          if (option != null) {
            map.put(buildTarget, option);
          }
        }
      }

      //2. check in checked out parts
      WTCollection parts = new WTArrayList();
      List checkinNote2s = new ArrayList();
      for (Iterator partIter = map.wtKeySet().persistableIterator(WTPart.class, true); partIter.hasNext();) {
        Object p = partIter.next();
        WTPart part = (WTPart)p;
        CheckinOption option = (CheckinOption)map.get(part);
        if (WorkInProgressHelper.isCheckedOut(part)) {
          parts.add(part);
          checkinNote2s.add(option.note == null ? "" : option.note);
        }
      }

      //the note of the first part is used for all parts
      if (parts.size() > 0) {
        // start to check in parts
        checkinNote = (String)checkinNote2s.get(0);
        try {
          // re-key the map with the checked in parts
          Iterator checkedInParts = WorkInProgressHelper.service.checkin(parts, checkinNote).persistableIterator();
          while (checkedInParts.hasNext()) {
            Object checkedObj = checkedInParts.next();
            // Same re-keying as for documents: the option follows the new part iteration so the
            // later folder-move and note steps still find it.
            map.put(checkedObj, (CheckinOption)map.remove(checkedObj));
          }
        } catch (WTPropertyVetoException wex) {
          throw new WTException(wex);
        }
      }

      List containedWithFolderForParts = new ArrayList();

      for (Iterator partIter = map.wtKeySet().persistableIterator(WTPart.class, true); partIter.hasNext();) {
        Object p = partIter.next();
        WTPart part = (WTPart)p;
        CheckinOption option = (CheckinOption)map.get(part);
        if (option != null
            && option.folder != null) {
          containedWithFolderForParts.add(part);
        }
      }

      //6. move items with folder change also.
      if (!containedWithFolderForParts.isEmpty()) {
        checkinWithFolder.addAll(containedWithFolderForParts);
        WTValuedHashMap changeFolderMap = new WTValuedHashMap();
        boolean intraContainer = true;
        for (int i = 0; i < containedWithFolderForParts.size(); i++) {
          WTContained contained = (WTContained)containedWithFolderForParts.get(i);
          CheckinOption option = (CheckinOption)map.get(contained);
          WTCollection tmp = (WTCollection)buckets.get(option.folder);
          if (tmp == null) {
            tmp = new WTArrayList();
            buckets.put(option.folder, tmp);
          }
          tmp.add(contained);
          if (!EPMContainerHelper.inSameContainer(contained, option.folder)) {
            intraContainer = false;
          }
          changeFolderMap.put(contained, option.folder);
        }

        WTCollection moved;
        if (intraContainer) {
          moved = FolderHelper.service.changeFolder(changeFolderMap);
        } else {
          moved = EPMHelper.moveToAnotherContainer(changeFolderMap);
        }

        map.wtKeySet().connectAll(moved, false);
      }
      //7. set notes if any
      try {
        setNote(map);
      } catch (WTPropertyVetoException wex) {
        throw new WTException(wex);
      }

      Vector checkedWS = new Vector();
      // The map keys are refreshed so that the baseline and events see the state after checkin,
      // move and note updates; only Workables are kept.
      for (Iterator newItr = CollectionsHelper.manager.refresh(map.wtKeySet()).persistableIterator(Workable.class, true);
           newItr.hasNext();) {
        Workable w = (Workable)newItr.next();
        checkedWS.addElement(w);
      }
      QueryResult qr = new QueryResult(new ObjectVector(checkedWS));

      BaselineServiceUtility.checkDependencies(qr, ws);

      // 8 build baseline also
      try {
        boolean isExistingMissingModel = false;
        // The as-stored configuration is told whether drawings were checked in without some of
        // their models; those models are then added as non-owner members.
        if (missingModels.size() > 0) {
          isExistingMissingModel = true;
        }
        EPMAsStoredConfig asStoredBaseline = EPMAsStoredHelper.createEPMAsStoredConfig(checkedWS, isExistingMissingModel, ws);
        addMembers(asStoredBaseline, missingModels);
      } catch (WTPropertyVetoException e) {
        throw (new WTException(e));
      }

      // 9. delete initial checkin data
      InitialCheckinDataManager.delete(checkinWithFolder);
      EPMEventServiceHelper.service.dispatchCheckInCompleteEvent(qr.getObjectVectorIfc().getVector(), ws.getDocConfigSpec());

      // dispatch the postWorkspaceCheckin event
      dispatchPostWorkspaceCheckinEvent(ws, CollectionsHelper.manager.refresh(workingToOriginalMap));
      trx.commit();
      trx = null;

      newVec = new WTHashSet();
      newVec.addAll(map.wtKeySet());

    } catch (NotAuthorizedException ex) {
      conflicts = new EPMNonoverridableConflicts(EPMNonoverridableConflicts.CheckinException.class);

      WTCollection exception = ex.getObjectIdentifiers();
      if (exception != null) {
        // A folder in the identifier list means access to that target folder was denied; every
        // object placed in that folder's bucket gets the error, and each folder is reported only
        // once.
        WTCollection dupMoves1 = exception.subCollection(wt.folder.Folder.class);
        if (dupMoves1 != null && dupMoves1.size() > 0) {
          Iterator objs = dupMoves1.persistableIterator();
          WTSet dupMoves = new WTHashSet();
          while (objs.hasNext()) {
            Folder f = (Folder)objs.next();
            if (!dupMoves.contains(f)) {
              WTMessage wtm = new WTMessage(EPMNonoverridableConflictsRB.class.getName(), "64",
                                            new String[] {
                                              f.getFolderPath()});
              conflicts.addErrors((WTCollection)buckets.get(f), wtm);
              dupMoves.add(f);
            }
          }
          // to remove folder identifier
          exception.removeAll(dupMoves1);
        }

        if (exception.size() > 0) {

          WTMessage wtm = new WTMessage(EPMNonoverridableConflictsRB.class.getName(), "320", null);

          Iterator objs = exception.persistableIterator();
          while (objs.hasNext()) {
            Persistable failedObject = (Persistable)objs.next();
            // Only objects that are keys of the checkin map become per-object conflicts and are
            // dropped from the identifier list; any other identifiers stay in the exception's
            // collection.
            if (map.get(failedObject) != null) {
              conflicts.addError(failedObject, wtm);
              objs.remove();
            }

          }
        }

      }

      // The original authorization exception is rethrown unchanged when none of its objects could
      // be turned into a conflict.
      if (!conflicts.isConflicts()) {
        throw ex;
      }
    } finally {
      // Always clears the checkin-or-move flag, even on failure, so later operations in the same
      // thread are not treated as a checkin.
      BaselineServiceUtility.setCheckinOrMoveInProgress(false);

      // The transaction reference is nulled only after commit, so any exception before that point
      // rolls back all of the work.
      if (trx != null) {
        trx.rollback();
      }
      logger.elapsedTime(" Checkin is finished ...", start);
      // Conflicts are thrown only after rollback and flag reset, so the caller gets the per-object
      // errors with no partial state persisted.
      if (conflicts != null && conflicts.isConflicts()) {
        conflicts.throwException();
      }
    }
    return newVec;
  }

  /**
   * Builds the given sources in the specified workspace.
   * 
   * @param doneBuildSources the done-updating items, sources for building objects based on the baseline.
   * @param progressBuildSources the progress items, sources for building objects based on the baseline.
   * @param ws The workspace whose baseline is being built.
   * @return The targets associated with the checked in objects
   * @throws wt.util.WTException
   */
  private static QueryResult processBuild(WTCollection doneBuildSources, WTCollection progressBuildSources, EPMWorkspace ws,
                                          BuildResolverDelegate[] ruleDelegates)
    throws wt.util.WTException {
    QueryResult buildResult = new QueryResult();
    ConfigSpec configSpec = null;

    // determine if this is a project workspace
    WTContainerRef project = WTContainerRef.newWTContainerRef((ObjectIdentifier)ws.getContainerReference().getKey());

    // if EPM project, create a sandbox config spec with no working or checked out iterations
    if (EPMContainerHelper.isProject(project)) {
      try {
        // config spec without working or checked-out iterations
        configSpec =
          SandboxConfigSpec.newSandboxConfigSpec(project, true, false, null,
                                                 new EPMConfigSpecFilter(EPMDocConfigSpec.newEPMDocConfigSpec(), EPMFilters.NO_WORKING));

      } catch (wt.util.WTPropertyVetoException e) {
        throw new WTException(e);
      }
    } else {
      configSpec = new EPMConfigSpecFilter(EPMDocConfigSpec.newEPMDocConfigSpec(), EPMFilters.NO_WORKING);
    }
    try {
      buildResult = BuildHelper.service.buildTargetsForSource(doneBuildSources, progressBuildSources, ruleDelegates, configSpec);
    } catch (WTException ex) {
      // Having no build rules is not an error; the empty result is kept and nothing is built.
      if (ex instanceof NoRulesToBuildException) {
        //nothing
      } else {
        throw (ex);
      }
    }

    // Build targets whose versions are not yet in the workspace checkpoint are populated into it
    // using the workspace populate rule.
    QueryResult notBaselinedBuild = BaselineServiceUtility.isAnyVersionInBaseline(buildResult, ws.getCheckpoint());

    if (notBaselinedBuild.size() > 0) {
      // need to populate them
      EPMBaselineHelper.service.populate(ws, notBaselinedBuild.getObjectVectorIfc().getVector(), ws.getPopulateRule());
    }
    return buildResult;
  }

  /**
   * Sets default checkin options for objects that have none.
   * 
   * @param map The map of {workable, CheckinOption}.
   * @throws wt.util.WTException
   */
  private static void setDefaultCheckinOption(WTKeyedMap map) throws WTException {
    Object o;
    for (Iterator itr = map.wtKeySet().persistableIterator(); itr.hasNext();) {
      o = itr.next();
      // Every key gets an option, so later code can read option fields without checking for null.
      if (((CheckinOption)map.get(o)) == null) {
        map.put(o, new CheckinOption());
      }
    }
  }

  /**
   * Sets new note values.
   * 
   * @param map The map of {workable, CheckinOption}.
   * @throws wt.util.WTException
   * @throws wt.util.WTPropertyVetoException
   */
  private static void setNote(WTKeyedMap map) throws WTException, WTPropertyVetoException {
    WTCollection noteUpdatedWorkables = new WTArrayList();
    for (Iterator itr = map.wtKeySet().persistableIterator(Workable.class, true); itr.hasNext();) {
      Workable workable = (Workable)itr.next();
      CheckinOption o = (CheckinOption)map.get(workable);
      if (o != null && o.note != null) {
        String origNote = VersionControlHelper.getNote(workable);
        // A note is written only when it differs from the stored one, and all changed objects are
        // updated in a single batch.
        if (origNote == null || !origNote.equals(o.note)) {
          try {
            VersionControlHelper.setNote(workable, o.note);
            noteUpdatedWorkables.add(workable);
          } catch (wt.util.WTPropertyVetoException e) {
            throw new WTException(e);
          }
        }
      }
    }

    if (!noteUpdatedWorkables.isEmpty()) {
      PersistenceServerHelper.manager.update(noteUpdatedWorkables);
    }
  }

  /**
   * Sets default folders for new objects checked in with no folder in their <CODE>CheckinOption</CODE>.
   * 
   * @param ws The workspace into which data is being checked in.
   * @param map The map of {workable, CheckinOption}.
   * @throws wt.util.WTException
   */
  private static void setDefaultCheckinFolder(EPMWorkspace ws, WTKeyedMap map) throws WTException {
    WTCollection noFolderMembers = new WTArrayList();
    WTSet newObjects = map.wtKeySet();

    QueryKey key = null;
    // Only objects new to the system get a default folder; objects that already have a folder keep
    // it.
    for (Iterator itr = EPMWorkspaceHelper.manager.getNewObjects(newObjects).queryKeyIterator(); itr.hasNext();) {
      key = (QueryKey)itr.next();
      CheckinOption option = (CheckinOption)map.get(key);
      if (option.folder == null) {
        // The query key is connected to the matching object in the key set, so the target-location
        // lookup receives real objects.
        noFolderMembers.connect(key, newObjects);
      }
    }
    if (noFolderMembers.size() > 0) {
      WTKeyedMap targetLocation = InitialCheckinDataManager.getTargetLocation(ws, noFolderMembers, false);
      Iterator iter = targetLocation.wtKeySet().iterator();
      while (iter.hasNext()) {
        Object obj = iter.next();
        CheckinOption option = (CheckinOption)map.get(obj);
        // Each key returned by the target location gets its folder set in place on the shared
        // CheckinOption.
        option.folder = (Folder)targetLocation.get(obj);
      }
    }
  }

  /**
   * Dispatches a <CODE>PRE_WORKSPACE_CHECKIN</CODE> event containing information pertaining to
   * the checkin currently being performed on the specified workspace.
   * 
   * @param ws The workspace into which data is being checked in.
   * @param map The map of working objects to their originals.
   * @throws wt.util.WTException
   */
  private static void dispatchPreWorkspaceCheckinEvent(EPMWorkspace ws, WTKeyedMap map) throws WTException {
    ManagerServiceFactory.getDefault().dispatchVetoableEvent(new EPMWorkspaceManagerEvent("PRE_WORKSPACE_CHECKIN", ws,
                                                                                          CollectionsHelper.unmodifiableWTKeyedMap(map)),
                                                             EPMWorkspaceManagerEvent
                                                               .generateEventKey("PRE_WORKSPACE_CHECKIN"));
  }

  /**
   * Dispatches a <CODE>POST_WORKSPACE_CHECKIN</CODE> event containing information pertaining to
   * the checkin currently being performed on the specified workspace.
   *
   * @param ws The workspace into which data is being checked in.
   * @param map The map of working objects to their originals.
   * @throws wt.util.WTException
   */
  private static void dispatchPostWorkspaceCheckinEvent(EPMWorkspace ws, WTKeyedMap map) throws WTException {
    ManagerServiceFactory.getDefault().dispatchVetoableEvent(new EPMWorkspaceManagerEvent("POST_WORKSPACE_CHECKIN", ws,
                                                                                          CollectionsHelper.unmodifiableWTKeyedMap(map)),
                                                             EPMWorkspaceManagerEvent
                                                               .generateEventKey("POST_WORKSPACE_CHECKIN"));
  }

  /**
   * Resolves the working to original mapping information for the given objects.
   * 
   * @param objectsToCheckout A collection of objects to check in.
   * @throws wt.util.WTException
   * @return The workingToOriginal map.
   */
  private static WTKeyedMap createWorkingToOrignalMap(WTCollection objectsToCheckout) throws WTException {
    WTCollection workables = objectsToCheckout.subCollection(Workable.class, true);

    // to optimize, we create a WTKeyedHashMap with expected size of mappings.
    WTKeyedMap workingToOriginalMap = new WTKeyedHashMap(workables.size());

    WTSet privateWorkables = new WTHashSet();

    Iterator it = workables.persistableIterator();
    while (it.hasNext()) {
      Workable w = (Workable)it.next();
      if (WorkInProgressHelper.isWorkingCopy(w)) {
        privateWorkables.add(w);
      } else {
        // Objects that are not working copies map to null, so the events still list every workable
        // being checked in.
        workingToOriginalMap.put(w, null);
      }
    }
    if (privateWorkables.size() > 0) {
      WTValuedMap mapping = WorkInProgressHelper.service.getWorkingToOriginalMapIncludeOnlyRequestedPrivateCheckouts(privateWorkables);

      // The keys and values are inflated together so that getObject in the loop below does not
      // query the database once per reference.
      mapping.wtKeySet().inflate();
      mapping.wtValues().inflate();

      Map.Entry thisMapping;
      for (Iterator mappingIterator = mapping.entrySet().iterator(); mappingIterator.hasNext();) {
        thisMapping = (Map.Entry)mappingIterator.next();
        workingToOriginalMap.put((Workable)((WTReference)thisMapping.getKey()).getObject(),
                                 (Workable)((WTReference)thisMapping.getValue()).getObject());
      }
    }

    return workingToOriginalMap;
  }

  /**
   * Obtains any missing masters for the specified collection of drawing iterations. Returns a map of missing masters
   * keyed against the original drawing iteration.
   */
  private static WTKeyedMap getMissingModels(EPMWorkspace workspace, WTSet drawings) throws WTException {
    // only required model links must be counted
    String required = "true";
    // only links of type DRAWING must be considered
    String drawingType = "'" + EPMReferenceType.toEPMReferenceType("DRAWING").toString() + "'";

    // this query will search for referenced objects of a specified type,
    // where the aid of the reference link is in the specified 'drawings' collection
    // and ensures that the referenced masters are not already in the baseline
    String hqlString = "SELECT distinct link.aid, model " + "FROM wt.epm.EPMDocumentMaster model, wt.epm.structure.EPMReferenceLink link "
      + "WHERE link.aid IN (:drawing) " + "AND link.bid = model.id " + "AND link.required = " + required + " " + "AND link.referenceType IN ("
      + drawingType + ") " + "AND model.id NOT IN " + "(SELECT d.mid " + "FROM (wt.epm.workspaces.EPMCheckpoint c, "
      + "wt.vc.baseline.BaselineMember no descendants bm, wt.epm.EPMDocument d) " + "WHERE c = :cp)";

    Query query = new Query(hqlString);
    query.setParam("cp", workspace.getCheckpoint());
    query.setParam("drawing", drawings);

    Collection result = query.executeList();

    if (result.size() == 0) {
      return CollectionsHelper.EMPTY_KEYED_MAP;
    }

    WTKeyedMap drawingsWithMissingModels = new WTKeyedHashMap(result.size());
    Iterator iter = result.iterator();
    while (iter.hasNext()) {
      Object[] objects = (Object[])iter.next();
      int index = 0;
      // The query returns the drawing id as a number, so the key is rebuilt as an EPMDocument
      // identifier and connected to the real drawings afterwards.
      ObjectIdentifier drawingID = ObjectIdentifier.newObjectIdentifier(EPMDocument.class, ((Number)objects[index++]).longValue());
      EPMDocumentMaster model = (EPMDocumentMaster)objects[index++];

      WTCollection models = (WTCollection)drawingsWithMissingModels.get(drawingID);
      if (models == null) {
        models = new WTArrayList();
        drawingsWithMissingModels.put(drawingID, models);
      }
      models.add(model);
    }

    // Identifier keys are swapped for the drawing objects passed in, so callers can look them up
    // by drawing.
    drawingsWithMissingModels.wtKeySet().connectAll(drawings, false);
    return drawingsWithMissingModels;
  }

  /**
   * Obtains the iterations of the missing models as stored with the predecessors
   * of the drawings: the models that exist in the as stored baseline
   * of the drawing predecessors.
   */
  private static WTCollection getAsStoredIterations(WTKeyedMap drawingsWithMissingModels) throws WTException {
    // We expect that a predecessor can be found for the checked in iteration

    logger.debug("getAsStoredIterations (input drawing objects): ", drawingsWithMissingModels.wtKeySet());

    // Only drawings that have a predecessor can supply as-stored models; new drawings fall through
    // to the config-spec resolution.
    WTValuedMap predecessors = VersionControlHelper.getPredecessors(drawingsWithMissingModels.wtKeySet(), true);
    logger.debug("getAsStoredIterations (drawing predecessors): ", predecessors.wtKeySet());

    if (predecessors.size() == 0) {
      return CollectionsHelper.EMPTY_COLLECTION;
    }

    String hqlString = "SELECT drawing.bid, model "
      + "FROM wt.epm.workspaces.EPMAsStoredMember drawing, wt.epm.workspaces.EPMAsStoredMember member, wt.epm.EPMDocument model "
      + "WHERE model.id = member.bid " + "AND model.mid in (:models) " + "AND member.aid = drawing.aid " + "AND drawing.bid in (:drawings) "
      + "AND drawing.owner = true";

    Query query = new Query(hqlString);
    query.setParam("models", EPMHelper.addAll(drawingsWithMissingModels.values()));
    query.setParam("drawings", predecessors.wtKeySet());

    Collection queryResult = query.executeList();

    WTValuedMap models = new WTValuedHashMap();

    Iterator it = queryResult.iterator();
    while (it.hasNext()) {
      Object[] rs = (Object[])it.next();
      int index = 0;
      ObjectIdentifier drawingID = ObjectIdentifier.newObjectIdentifier(EPMDocument.class, ((Number)rs[index++]).longValue());
      EPMDocument model = (EPMDocument)rs[index++];

      logger.debug("getAsStoredIterations (predecessor returned by query): %s", drawingID);

      // The query answers in terms of predecessor ids; this maps each one back to the drawing
      // being checked in and then to its missing masters.
      Object workingDrawing = predecessors.get(drawingID);
      logger.debug("getAsStoredIterations (Working Drawing): %s", workingDrawing);

      WTCollection missingModels = (WTCollection)drawingsWithMissingModels.get(workingDrawing);
      logger.debug("getAsStoredIterations (missingModels): %s", missingModels);

      // A row is kept only if its master is missing for that drawing. When a master appears more
      // than once, the later iteration wins.
      if (missingModels.contains(model.getMasterReference())) {
        EPMDocument m = (EPMDocument)models.getPersistable(model.getMasterReference());
        if (m == null) {
          models.put(model.getMasterReference(), model);
        } else {
          // The same master may be found more than once; keep the latest iteration
          if (EPMQueryHelper.isLaterIteration(model, m)) {
            models.put(model.getMasterReference(), model);
          }
        }
      }
    }

    return models.wtValues();
  }

  private static EPMOverridableAction newCheckinDrwWithoutModel(WTKeyedMap drawingsWithMissingModels) throws WTException {
    EPMOverridableAction checkinDrwWithoutModel = EPMOverridableActions.getCheckinDrwWithoutModel();

    EPMDocument drawing = null;
    EPMDocumentMaster model = null;
    Iterator iter = drawingsWithMissingModels.wtKeySet().persistableIterator();
    while (iter.hasNext()) {
      drawing = (EPMDocument)iter.next();
      logger.debug("newCheckinDrwWithoutModel (Drawing): %s", drawing);

      WTCollection models = (WTCollection)drawingsWithMissingModels.get(drawing);
      logger.debug("newCheckinDrwWithoutModel (missing models): " + models);

      Iterator missingModels = models.persistableIterator();
      while (missingModels.hasNext()) {
        model = (EPMDocumentMaster)missingModels.next();

        Object[] args = new Object[] {IdentityFactory.getDisplayIdentifier(drawing), IdentityFactory.getDisplayIdentifier(model)};
        WTMessage msg = new WTMessage(EPMRESOURCE, "212", args);
        checkinDrwWithoutModel.addElement(drawing, msg);
      }
    }
    return checkinDrwWithoutModel;
  }

  /**
   * Checks that models referenced by drawings are included in the workspace or
   * in the original baseline. It also validates that the EPMCheckinDrwWithoutModel restrictions do not apply.
   * 
   * @return A collection of model iterations whose masters are
   * referenced by the checked in drawings and do not
   * exist in the baseline.
   * 
   * @exception wt.util.WTException
   */
  private static WTCollection checkForMissingModels(EPMWorkspace workspace, WTSet checkinItems) throws WTException {

    logger.debug("checkForMissingModels (input check in list>>): ", checkinItems);

    WTSet drawings = filterOnDrawings(checkinItems);
    logger.debug("checkForMissingModels (drawing objects): ", drawings);

    if (drawings.size() == 0) {
      return CollectionsHelper.EMPTY_COLLECTION;
    }

    WTKeyedMap drawingsWithMissingModels = getMissingModels(workspace, drawings);
    logger.debug("checkForMissingModels (drawing with missing models): ", drawingsWithMissingModels.wtKeySet());

    if (drawingsWithMissingModels.size() == 0) {
      // no drawing has missing models
      return CollectionsHelper.EMPTY_COLLECTION;
    }

    // validate checking in drawings without their models
    EPMOverridableAction checkinDrwWithoutModel = newCheckinDrwWithoutModel(drawingsWithMissingModels);
    // Throws if the checkin of drawings without their models is not allowed or overridden for
    // these drawings.
    checkinDrwWithoutModel.validateAction(drawingsWithMissingModels.wtKeySet());

    // As Stored baseline takes precedence over latest iteration and workspace set up.
    WTSet models = new WTHashSet();

    WTSet unresolvedMasters = EPMHelper.addAll(drawingsWithMissingModels.values());
    // The as-stored iterations from the predecessors come first; only masters they leave
    // unresolved go on to the workspace config spec.
    if (unresolvedMasters.size() > 0) {
      WTCollection asStored = getAsStoredIterations(drawingsWithMissingModels);
      models.addAll(asStored);

      logger.debug("checkForMissingModels (as-stored baseline rule): ", asStored);

      // keep track of the unresolved master references.
      unresolvedMasters.removeAll(EPMHelper.extractMasters(asStored));
    }

    if (unresolvedMasters.size() > 0) {
      try {

        logger.debug("checkForMissingModels (remaining unresolvedMasters): ", unresolvedMasters);

        WTCollection configuredModels = navigateIterations(unresolvedMasters, workspace.getDocConfigSpec());
        models.addAll(configuredModels);

        logger.debug("checkForMissingModels (workspace doc config spec and latest rules): ", configuredModels);

        if (logger.isDebugEnabled()) {
          // The remaining count is worked out only for the debug log and is never used afterwards.
          unresolvedMasters.removeAll(EPMHelper.extractMasters(models));
          logger.debug("checkForMissingModels (unresolvedMasters after applying workspace doc CS and latest rules): ", unresolvedMasters);
        }

      } catch (wt.util.WTPropertyVetoException e) {
        throw new WTException(e);
      }
    }

    return models;
  }

  /**
   * Resolves iterations of the masters using the given config spec, falling back to the latest non-working iteration.
   */
  private static WTCollection navigateIterations(WTCollection masters, ConfigSpec configSpec) throws WTException, WTPropertyVetoException {
    Query query = new Query(
                            "SELECT d FROM wt.epm.EPMDocument d "
                              + "WHERE d.mid IN (:masters) config spec d configSpec(:cs), configSpec(:latest)");

    query.setParam("masters", masters);
    query.setParam("cs", configSpec);

    EPMDocConfigSpec latest = EPMDocConfigSpec.newEPMDocConfigSpec();
    latest.setWorkingIncluded(false);
    query.setParam("latest", latest);

    Collection collection = query.executeList("d");

    if (collection.size() == 0) {
      return CollectionsHelper.EMPTY_COLLECTION;
    } else {
      return new WTArrayList(collection);
    }
  }

  /**
   * Filters a set of checked-in objects to include only drawings.
   * 
   * @param checkinItems The set of all checked in objects.
   * @throws wt.util.WTException
   * @return The set of checked-in drawings (EPMDocuments with DocType of CADDRAWING).
   */
  protected static WTSet filterOnDrawings(WTSet checkinItems) throws WTException {
    // With empty input, a shared empty set is returned instead of a new one.
    if (checkinItems.size() == 0) {
      return CollectionsHelper.EMPTY_SET;
    }

    WTSet drawings = new WTHashSet();
    EPMDocument doc;
    EPMDocumentType typeCADDRAWING = EPMDocumentType.toEPMDocumentType("CADDRAWING");
    for (Iterator iter = checkinItems.persistableIterator(EPMDocument.class, true); iter.hasNext();) {
      doc = (EPMDocument)iter.next();
      if (doc.getDocType().equals(typeCADDRAWING)) {
        drawings.add(doc);
      }
    }

    return drawings;
  }

  /**
   * Adds EPMAsStoredMembers.
   */
  protected static EPMAsStoredConfig addMembers(EPMAsStoredConfig baseline, WTCollection models) throws WTException, WTPropertyVetoException {

    // With no models, the baseline is returned unchanged and no members are added.
    if (models != null && models.size() >= 1) {

      WTArrayList members = new WTArrayList();
      Iterator iter = models.persistableIterator();
      while (iter.hasNext()) {
        Baselineable baselineable = (Baselineable)iter.next();
        EPMAsStoredMember newMember = EPMAsStoredMember.newEPMAsStoredMember(baseline, baselineable);
        // Models that were added because they are missing are not owned by the baseline, unlike
        // the checked-in drawings.
        newMember.setOwner(false);
        members.add(newMember);
      }
      baseline = (EPMAsStoredConfig)BaselineSvrHelper.service.addMembers(members);
    }
    return baseline;
  }

}
