package wt.inf.sharing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectSetVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.folder.Folder;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.pds.InflateSpec;
import wt.pds.ObjectVectorOidArray;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.sandbox.SandboxACValidatorHelper;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;
import wt.vc.config.ConfigSpec;

/**
 * Implements the DataSharingService.
 *
 */
public class StandardDataSharingService extends StandardManager implements DataSharingService, DataSharingServiceSvr, Serializable {

  private final DataSharingDelegateFactory delegateFactory = new DataSharingDelegateFactory();
  /**
   * Upper bound for the batches used when deleting shares in removeShares and saving share keys in
   * setSharedKeys. A batch is written once it holds more than CHUNK_SIZE entries, so a full batch
   * has CHUNK_SIZE + 1 entries (501 if this were 500).
   */
  private static final int CHUNK_SIZE;

  private static final Logger logger = LogR.getLogger(CLASSNAME);

  /**
   * Gets all current share maps for provided objects and map enable flag to the
   * specified worktable.
   *
   * The enableFlag specifies if we check whether the SharedContainerMap is enabled or
   * disabled.
   */
  @Override
  public WTCollection getAllShareMaps(WTCollection objects, WTContainerRef worktable, int enableFlag) throws WTException {
    if (logger.isDebugEnabled()) {
      logger.debug("=> getAllShareMaps: container = " + getOidString(worktable) + ", enabled status = " + enableFlag + "\n      objects: " + showCollection(objects));
    }

    if (objects.isEmpty()) {
      logger.debug("   getObjectShareMaps - OUT: empty collection");
      return new WTArrayList();
    }

    WTArrayList objectShares = new WTArrayList();  // objects that cant have version-specific shares
    WTArrayList versionShares = new WTArrayList(); // objects that can have version-specific shares

    // partition objects
    Iterator i = objects.persistableIterator();
    while (i.hasNext()) {
      Object o = i.next();
      // Only objects that are both Iterated and WTContained can have version shares. Everything
      // else, including Iterated objects that are not contained, is looked up as an object share.
      if ((o instanceof Iterated) && (o instanceof WTContained)) {
        versionShares.add(o);
      } else {
        objectShares.add(o);
      }
    }

    WTCollection objectShareMaps = null;
    WTCollection versionShareMaps = null;
    if (objectShares.size() > 0) {
      objectShareMaps = this.getObjectShareMaps(objectShares, worktable, enableFlag);
    }

    if (versionShares.size() > 0) {
      versionShareMaps = this.getVersionShareMaps(versionShares, worktable, enableFlag);
    }

    WTCollection shares = new WTArrayList();
    if ((objectShareMaps != null) && (objectShareMaps.size() > 0)) {
      shares.addAll(objectShareMaps);
    }

    if ((versionShareMaps != null) && (versionShareMaps.size() > 0)) {
      shares.addAll(versionShareMaps);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("<= getAllShareMaps - OUT: shares: " + showCollection(shares));
    }
    return shares;
  }

  @Override
  public void removeShares(WTCollection shares) throws WTException {
    removeShares(shares, true);
  }

  @Override
  public void removeShares(WTCollection shares, boolean includeRelatedShares) throws WTException {
    if (logger.isDebugEnabled()) {
      logger.debug("==> removeShares( WTCollection shares )- IN: " + showCollection(shares));
    }
    long start = System.currentTimeMillis();
    long startEvent;
    Transaction trans = new Transaction();
    try {
      trans.start();
      WTCollection allSharesToDelete;
      if (includeRelatedShares) {
        allSharesToDelete = includeFolderShares(shares);

        /*
         * Also remove the other shares of the same branches to the same target folders.
         */
        WTSet theOtherSmasToDelete = findOtherSharesOfSamePartToSameSharedFolder(shares);
        allSharesToDelete.addAll(theOtherSmasToDelete);
      } else {
        allSharesToDelete = shares;
      }

      //-- Checking Access Control
      checkAccessControl(allSharesToDelete);

      //-- Sending Sharing event
      startEvent = System.currentTimeMillis();
      // The event is emitted after the access check and before any shared object or share map is
      // removed.
      this.emitSharingEvent("REMOVE_SHARE", allSharesToDelete);
      if (logger.isTraceEnabled()) {
        long ms = System.currentTimeMillis();
        long interim = ms - startEvent;
        logger.trace("removeShares: event emitting finished in [" + interim + "] ms.");
      }

      // -- Removing shared objects
      Map<WTContainerRef, WTCollection[]> sharedSortedObjects = this.sortSharedObjs(allSharesToDelete);
      this.removeSharedObjectsAdHocControl(sharedSortedObjects);

      /*
       * Delete the shares in chunks of CHUNK_SIZE
       */
      WTSet remattrs = new WTHashSet(CHUNK_SIZE);
      // Deletion runs on a refreshed copy of the shares, so the objects deleted are the current
      // persisted ones rather than the instances passed in.
      WTCollection qualifiedShares = CollectionsHelper.manager.refresh(allSharesToDelete);
      Iterator qualifiedIterator = qualifiedShares.referenceIterator();
      while (qualifiedIterator.hasNext()) {
        remattrs.add(qualifiedIterator.next());
        // Flushes at CHUNK_SIZE + 1 entries and starts a new set. All chunks run inside the one
        // transaction, so a failure in any chunk rolls back every earlier chunk too.
        if (remattrs.size() > CHUNK_SIZE) {//we reached the max of one chunk
          PersistenceHelper.manager.delete(remattrs);
          remattrs = new WTHashSet(CHUNK_SIZE);
          logger.trace("Starting a new chunk now.");
        }
      }

      //delete remaining shares which are less than CHUNK_SIZE
      if (remattrs.size() > 0) {
        logger.trace("Deleting rest of shares");
        PersistenceHelper.manager.delete(remattrs);
      }

      trans.commit();
      // Clearing the reference after commit means the finally block rolls back only when something
      // failed before the commit.
      trans = null;
      if (logger.isDebugEnabled()) {
        logger.debug("==> removeShare( WTCollection shares ) - OUT: " + allSharesToDelete.size());
      }
    } finally {
      if (trans != null) {
        trans.rollback();
      }
      if (logger.isTraceEnabled()) {
        long end = System.currentTimeMillis();
        long that = end - start;
        logger.trace("removeShares: method finished in [" + that + "] ms.");
      }
    }
  }

  /**
   * Finds the other version shares of the same branches to the same target folders as
   * the given share maps.
   *
   * @param collection SharedContainerMap objects
   *
   * @return the given share maps together with the other matching share maps
   *
   * @exception wt.util.WTException if one occurs
   */
  @Override
  public WTSet findOtherSharesOfSamePartToSameSharedFolder(final WTCollection collection) throws WTException {
    logger.trace("Entering findOtherSharesOfSamePartToSameSharedFolder...");
    long start = System.currentTimeMillis();
    // Target folder id to branch ids, so one query per folder covers every branch shared into it.
    Map<Long, Set<Long>> mapby = new HashMap<>();//target folder id -> branch ids
    /*
     * first we collect the branch ids of the shared versions, grouped by target folder id
     */
    Iterator listit = collection.persistableIterator();
    while (listit.hasNext()) {
      SharedContainerMap smap = (SharedContainerMap) listit.next();
      VersionReference shared_version_ref = smap.getSharedVersionRef();
      // Object shares have no version ref and are skipped here; only version shares have a branch
      // to match.
      if ((shared_version_ref == null) || (shared_version_ref.getKey() == null)) {
        continue;
      }
      long branchId = ((VersionForeignKey) shared_version_ref.getKey()).getBranchId();
      ObjectIdentifier key = (ObjectIdentifier) smap.getTargetFolderRef().getKey();
      if (key == null) {
        continue;
      }
      long targetFolderId = key.getId();

      Set<Long> set = mapby.get(targetFolderId);//many branchids
      if (set == null) {
        set = new HashSet<>();
        mapby.put(targetFolderId, set);
      }
      set.add(branchId);
    }
    // When no input map has both a version ref and a target folder key, this returns an empty set,
    // not the input. Callers that need the input back must add it themselves, as removeShares
    // does.
    if (mapby.isEmpty()) {
      return new WTHashSet();
    }

    // second we query the share maps of these branches in each target folder
    WTHashSet result = new WTHashSet(collection);
    Set<Map.Entry<Long, Set<Long>>> entrySet = mapby.entrySet();
    for (Map.Entry<Long, Set<Long>> entry : entrySet) {
      long targetFolderId = entry.getKey();
      Set<Long> getValue = entry.getValue();
      long[] longArray = new long[getValue.size()];
      int i = 0;
      for (long long1 : getValue) {
        longArray[i] = long1;
        i++;
      }

      QuerySpec findOtherSmas = new QuerySpec();
      findOtherSmas.addClassList(SharedContainerMap.class, false);
      // Only the class name and id columns are selected, so the result holds references to the
      // matching maps, not inflated objects.
      findOtherSmas.appendSelect(new ClassAttribute(SharedContainerMap.class, "thePersistInfo.theObjectIdentifier.classname"), false);
      findOtherSmas.appendSelect(new ClassAttribute(SharedContainerMap.class, "thePersistInfo.theObjectIdentifier.id"), false);

      // Matches every map of any collected branch in this folder. For example, branches {7, 9} in
      // folder 42 find all version shares of 7 or 9 into 42, including ones not in the input.
      SearchCondition borParts_sc = new SearchCondition(new ClassAttribute(SharedContainerMap.class, "sharedVersionRef.key.branchId"), "IN", new ArrayExpression(longArray));
      SearchCondition target_folder_sc = new SearchCondition(SharedContainerMap.class, "targetFolderRef.key.id", "=", targetFolderId);
      findOtherSmas.appendOpenParen();
      findOtherSmas.appendWhere(borParts_sc, new int[]{0});
      findOtherSmas.appendAnd();
      findOtherSmas.appendWhere(target_folder_sc, new int[]{0});
      findOtherSmas.appendCloseParen();
      if (logger.isDebugEnabled()) {
        logger.debug("query for one target folder is " + findOtherSmas);
      }
      PersistenceHelper.manager.find(findOtherSmas, result);//result collection is reused
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Found number of results: " + result.size());
    }
    if (logger.isTraceEnabled()) {
      long end = System.currentTimeMillis();
      long time = end - start;
      logger.trace("method finished in [" + time + "] ms.");
    }
    return result;
  }

  /**
   * Get objects shared on the specified worktable.
   */
  @Override
  public WTCollection getSharedObjects(WTCollection objects, WTContainerRef worktable) throws WTException {
    if (logger.isDebugEnabled()) {
      logger.debug("=> getSharedObjects: container = " + getOidString(worktable) + ", objects:\n" + showCollection(objects));
    }

    if (objects.isEmpty()) {
      logger.debug("   getSharedObjects - OUT: empty collection");
      return new WTArrayList();
    }

    Set<ObjectReference> objectKeys = new HashSet<>(); // keys of objects shared thru object-maps
    Set<VersionReference> versionKeys = new HashSet<>(); // keys of iterations shared thru version-maps

    // Use the following to get all shares without having to do a getObjectShareMaps and getVersionShareMaps
    boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      WTCollection allShares = this.getAllShareMaps(objects, worktable, 1);
      if (allShares.size() == 0) {
        logger.debug("   getSharedObjects - OUT: no map");
        return new WTArrayList();
      }

      Iterator i = allShares.persistableIterator();
      while (i.hasNext()) {
        SharedContainerMap map = (SharedContainerMap) i.next();
        if (map.isVersionShare()) {
          versionKeys.add(map.getSharedVersionRef());
        } else {
          objectKeys.add(map.getSharedObjectRef());
        }
      }
    } finally {
      SessionServerHelper.manager.setAccessEnforced(isEnforced);
    }

    WTArrayList sharedObjects = new WTArrayList();
    Iterator i = objects.persistableIterator();
    while (i.hasNext()) {
      Persistable obj = (Persistable) i.next();
      // The object-reference match is tried first. An Iterated object matches by its version
      // reference only when no object share exists for it.
      if (objectKeys.contains(ObjectReference.newObjectReference(obj))) {
        sharedObjects.add(obj);
      } else if (obj instanceof Iterated) {
        if (versionKeys.contains(VersionReference.newVersionReference((Iterated) obj))) {
          sharedObjects.add(obj);
        }
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("   getSharedObjects - OUT: " + showCollection(sharedObjects));
    }
    return sharedObjects;
  }

  /**
   * Retrieves the contents of a shared folder for the given config spec and object
   * types.
   */
  @Override
  public WTCollection getSharedFolderContents(Folder qualifyingFolder, ConfigSpec configSpec, Class[] typeFilters) throws WTException {
    if (logger.isDebugEnabled()) {
      logger.debug("=> getSharedFolderContents: " + qualifyingFolder.getName());
    }
    // With no type filters there is no query component to union, so this returns empty before
    // running any query.
    if (typeFilters.length == 0) {
      return new WTArrayList();
    }

    boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
    WTCollection filteredContent;
    try {
      CompoundQuerySpec compoundQS = new CompoundQuerySpec();
      try {
        // UNION_ALL keeps duplicate rows across the per-type components instead of removing them.
        compoundQS.setSetOperator(SetOperator.UNION_ALL);
      } catch (WTPropertyVetoException e) {
        throw new WTException(e);
      }

      for (Class typeFilter : typeFilters) {
        compoundQS.addComponent(getFolderContentQS(qualifyingFolder, configSpec, typeFilter));
      }
      compoundQS.setAdvancedQueryEnabled(true);

      QueryResult qr = PersistenceHelper.manager.find(compoundQS);
      InflateSpec iSpec;
      try {
        // The union returns only object identifiers; this second lookup loads the full objects for
        // them.
        iSpec = new InflateSpec(new ObjectVectorOidArray((ObjectSetVector) qr.getObjectVectorIfc(), 1));
      } catch (WTPropertyVetoException e) {
        throw new WTException(e);
      }
      filteredContent = new WTArrayList(PersistenceHelper.manager.find(iSpec));
    } finally {
      SessionServerHelper.manager.setAccessEnforced(isEnforced);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("   getSharedFolderContents - OUT: " + showCollection(filteredContent));
    }
    return filteredContent;
  }

  /**
   * removes all shares for the input objects on the specified context.
   */
  @Override
  public void undoShares(WTCollection objects, WTContainerRef context) throws WTException {
    // Goes through the one-argument removeShares, so folder shares and other shares of the same
    // branches are removed as well.
    removeShares(getAllShareMaps(objects, context, 0));
  }

  /**
   * returns a message if the remove is not a valid client operation. Otherwise returns
   * null.
   */
  @Override
  public LocalizableMessage isRemoveValidClientOp(SharedContainerMap map) throws WTException {
    // Any WTException from the check is turned into a message for the caller, and null means the
    // remove is allowed.
    try {
      checkValidOp(map, "5");
    } catch (WTException we) {
      WTMessage innerMessage = new WTMessage("wt.inf.sharing.sharingResource", "5", null);
      Object[] msgArgs = {((WTObject) map.getShared()).getDisplayIdentifier(), innerMessage};
      return new WTMessage("wt.inf.sharing.sharingResource", "2", msgArgs);
    }
    return null; //valid operation
  }

  @Override
  public WTCollection getSharedContainerMaps(WTCollection sharedObjects) throws WTException {
    if (logger.isDebugEnabled()) {
      logger.debug("=>  getSharedContainerMaps for objects: " + showCollection(sharedObjects));
    }
    WTHashSet maps = new WTHashSet();

    // A null or empty input returns an empty set without running a query.
    if ((sharedObjects != null) && (sharedObjects.size() > 0)) {

      //inflate the objects
      CollectionsHelper.inflate(sharedObjects);
      QuerySpec query = new QuerySpec(SharedContainerMap.class);
      long[] branchIds = new long[sharedObjects.size()];
      List arrBranchId = new ArrayList();
      int iIndex = 0;
      Iterator it = sharedObjects.persistableIterator();

      //Create the query string into the arrays for search conditions
      while (it.hasNext()) {
        Persistable p = (Persistable) it.next();
        // Every object contributes its persistent id here, whether or not it is Iterated; this
        // array is matched against sharedObjectRef.key.id.
        branchIds[iIndex] = p.getPersistInfo().getObjectIdentifier().getId();

        //Get the branch id's of versions
        if (p instanceof Iterated) {
          Iterated version = (Iterated) p;
          arrBranchId.add(version.getBranchIdentifier());
        }
        ++iIndex;
      }

      //create the condition for searching the objects
      SearchCondition sc = new SearchCondition(SharedContainerMap.class, "sharedObjectRef.key.id", branchIds);
      query.appendWhere(sc, new int[]{0});

      //create the condition for searching version objects
      if (arrBranchId.size() > 0) {
        long[] vBranchIds = new long[arrBranchId.size()];
        int vIndex = 0;
        it = arrBranchId.iterator();

        //put all the version object branch id's onto an array
        while (it.hasNext()) {
          Long longVal = (Long) it.next();
          vBranchIds[vIndex] = longVal;
          ++vIndex;
        }

        //and add to the query and combine using an 'OR' clause
        query.appendOr();
        sc = new SearchCondition(SharedContainerMap.class, "sharedVersionRef.key.branchId", vBranchIds);
        query.appendWhere(sc, new int[]{0});
      }

      //get the results
      maps = (WTHashSet) PersistenceHelper.manager.find(query, maps);

    }

    if (logger.isDebugEnabled()) {
      logger.debug("  getSharedContainerMaps -- OUT" + showCollection(maps));
    }

    return maps;
  }

  @Override
  public WTCollection createShares(WTCollection objects, WTContainerRef context, Folder sharedFolder, ShareKind shareKind, State state,
          boolean isShortcut) throws WTException {
    return createShares(objects, context, sharedFolder, shareKind, state, isShortcut, true);
  }

  /**
   * Provides the implementation for
   *
   * <pre>
   * createShares(WTCollection objects, WTContainerRef context,
   * Folder sharedFolder, ShareKind shareKind, State state, boolean isShortcut)
   * </pre>
   *
   * except that, there is an additional parameter to state, whether a summary
   * should be recorded for the share just performed.
   *
   * @param sendSummary <b>true</b> by default. Otherwise <b>false</b> if no summary
   * should be recorded.
   *
   */
  @Override
  public WTCollection createShares(WTCollection objects, WTContainerRef context, Folder sharedFolder, ShareKind shareKind, State state,
          boolean isShortcut, boolean sendSummary) throws WTException {
    if (logger.isDebugEnabled()) {
      logger.debug("=> createShares: " + objects.size() + ", container = " + context.getName() + ", folder = "
              + ((sharedFolder == null) ? "null" : sharedFolder.getName()) + ", kind = " + shareKind.getDisplay() + ", state = " + state
              + ", shortcut = " + isShortcut + "\n   objects:\n" + showCollection(objects));
    }

    if (objects.isEmpty()) {
      logger.debug("   createShares - OUT: empty objects");
      return new WTArrayList();
    }
    long start = System.currentTimeMillis();

    // Prevent one-off versions from being shared
    if (shareKind.equals(ShareKind.REVISION) || shareKind.equals(ShareKind.STATE)) {
      checkOneOffs(objects);
    }

    //Check for Share Parent Folder on Sandbox folders
    SandboxACValidatorHelper.checkAccessForShareOperation(objects, sharedFolder);

    Transaction trans = new Transaction();
    try {
      trans.start();
      WTContainer targetContainer = (WTContainer) context.getObject();
      DataSharingDelegate delegate = delegateFactory.get(targetContainer);
      delegate.checkValidShare(objects, targetContainer, true);

      WTArrayList shares = new WTArrayList();
      WTArrayList objectGrantStore = new WTArrayList(objects.size(), objects.getKeyMask());
      WTPrincipalReference creator = SessionHelper.manager.getPrincipalReference();

      //find all the previous SharedContainerMaps that exist on the source containers
      Map<WTReference, SharedContainerMap> prevSMaps = getDuplicatesMap(objects, context);

      //refresh the objects so that we can get the latest iteration info
      CollectionsHelper.manager.refresh(objects, RefreshSpec.LOCK_AND_REFRESH);
      // *** Begin Creating SharedContainerMaps ***//
      WTSet dupShares = new WTHashSet();
      Iterator objIter = objects.persistableIterator();
      while (objIter.hasNext()) {
        Persistable object = (Persistable) objIter.next();
        // Objects that fail isValidShare are skipped silently: they get no map, no access grant
        // and no summary entry.
        if (isValidShare(object, context)) {
          SharedContainerMap dupMap = checkForExistingShare(context, sharedFolder, shareKind, prevSMaps, dupShares, object);
          if (dupMap != null) {
            // An existing share replaces the new one. processDuplicate may put outdated maps into
            // dupShares, and those are deleted after the loop.
            continue; //we found a dup and there'll already be a share
          }

          //create a new shared container map
          SharedContainerMap sharedMap = SharedContainerMap.newSharedContainerMap();
          sharedMap.setTargetContainerRef(context);
          sharedMap.setSourceContainerRef(DataSharingHelper.getContainerReference(object));
          sharedMap.setCreatorRef(creator);
          sharedMap.setShareType(1);

          //set shared folder if there is one
          if (sharedFolder != null) {
            sharedMap.setTargetFolderRef(ObjectReference.newObjectReference(sharedFolder));
          }

          //based on the type of share, setup the map's appropriate attributes
          if ((object instanceof Iterated) && !shareKind.equals(ShareKind.OBJECT)) {
            if (shareKind.equals(ShareKind.VERSION)) {
              sharedMap.setIterationId((((Iterated) object).getIterationInfo()).getIdentifier());
              sharedMap.setSharedVersionRef(VersionReference.newVersionReference((Iterated) object));
            } else if (shareKind.equals(ShareKind.REVISION) || shareKind.equals(ShareKind.STATE)) {
              // From here on, object is the iteration chosen for the revision or state. It may be
              // null, in which case no access is granted for it.
              object = handleRevisionOrStateShare(shareKind, state, sharedMap, object);
            } else {
              throw new WTRuntimeException("Can't handle this kind: " + shareKind.getDisplay());
            }
          } else {
            sharedMap.setIterationId(null);
            sharedMap.setSharedObjectRef(ObjectReference.newObjectReference(object));
          }

          //set whether or not we're creating a shortcut share
          sharedMap.setShortcut(isShortcut);

          //add the object to our grant store collection so we can set acl's
          if ((object != null) && !isShortcut) {
            objectGrantStore.connect(object, objects);
          }

          shares.add(sharedMap);
          addToSummary(object, sharedFolder, sendSummary);
        }
      }
      deleteDupShares(dupShares);

      if (!shares.isEmpty()) {
        // Share keys and the ADD_SHARE event use the collection returned by setMapAccess, not
        // shares. The method still returns the in-memory shares list.
        WTCollection partialEntries = delegate.setMapAccess(shares);
        delegate.setObjectAccess(objectGrantStore, targetContainer, shareKind.equals(ShareKind.VERSION), sharedFolder, 1);
        setSharedKeys(partialEntries);
        // Reloads the objects after access was set on them inside this transaction.
        CollectionsHelper.manager.refresh(objects);
        this.emitSharingEvent("ADD_SHARE", partialEntries);
      }

      trans.commit();
      trans = null;
      if (logger.isDebugEnabled()) {
        logger.debug("   createShares - OUT: " + showCollection(shares));
      }

      return shares;
    } finally {
      if (trans != null) {
        logger.trace("CreateShares failed. ");
        trans.rollback();
      }
      if (logger.isTraceEnabled()) {
        long end = System.currentTimeMillis();
        long that = end - start;
        logger.trace("createShares: method finished in [" + that + "] ms.");
      }
    }
  }

  private SharedContainerMap checkForExistingShare(WTContainerRef context, Folder sharedFolder, ShareKind shareKind,
          Map<WTReference, SharedContainerMap> prevSMaps, WTSet dupShares, Persistable object) throws WTException {
    logger.trace("Entering checkForExistingShare...");
    SharedContainerMap dupMap = null;
    if (object instanceof Iterated) {
      // The version reference is tried before the object reference, so a version share wins over
      // an object share for the same iterated object.
      dupMap = prevSMaps.get(VersionReference.newVersionReference((Iterated) object));
    }
    if (dupMap == null) {
      dupMap = prevSMaps.get(ObjectReference.newObjectReference(object));
    }
    if (dupMap != null) {
      dupMap = processDuplicate(object, dupMap, context, sharedFolder, shareKind, dupShares);
    }
    return dupMap;
  }

  /**
   * Sets up the map for a revision or state share and returns the selected iteration,
   * or null if none is selected.
   */
  private Persistable handleRevisionOrStateShare(ShareKind shareKind, State state, SharedContainerMap sharedMap, Persistable object)
          throws WTException {
    // revision and state shares refer to the master, not to an iteration
    sharedMap.setIterationId(null);
    // Revision and state shares point at the master rather than a single iteration.
    sharedMap.setSharedMasterRef(((Iterated) object).getMasterReference());
    if (shareKind.equals(ShareKind.STATE)) {
      // A STATE share without a state is rejected with a message from the sharing resource bundle.
      if (state == null) {
        throw new WTException("wt.inf.sharing.sharingResource", "11", null);
      }
      sharedMap.setLcState(state);
    }

    // A null selection leaves sharedObjectRef unset and skips the read check.
    Iterated sharedObject = getSelectedIteration((Iterated) object, state, null);
    if (sharedObject != null) {
      sharedMap.setSharedObjectRef(ObjectReference.newObjectReference(sharedObject));

      // the user must be able to read the selected iteration
      AccessControlHelper.manager.checkAccess(sharedObject, AccessPermission.READ);
    }
    return sharedObject;
  }

  private void setSharedKeys(WTCollection partialEntries) throws WTException {
    logger.trace("Entering setSharedKeys...");
    //set the share keys
    Iterator piter2 = partialEntries.persistableIterator();
    WTSet chunk = new WTHashSet();
    int j = 0;
    while (piter2.hasNext()) {
      SharedContainerMap sharedMap = (SharedContainerMap) piter2.next();
      sharedMap.setShareKey(getId(sharedMap));
      chunk.add(sharedMap);
      ++j;
      // Saves at CHUNK_SIZE + 1 maps. The set is cleared after each save, so saved maps are not
      // written twice.
      if (j > CHUNK_SIZE) {
        PersistenceHelper.manager.save(chunk);
        logger.trace("Reached the limit of one chunk, restarting a new one now.");
        chunk.clear();
        j = 0;
      }
    }
    if (chunk.size() > 0) {
      PersistenceHelper.manager.save(chunk);
    }
    // Reloads the maps after their share keys were saved.
    CollectionsHelper.manager.refresh(partialEntries);
  }

  private void deleteDupShares(WTSet dupShares) throws WTException {
    logger.trace("Entering deleteDupShares...");
    if ((dupShares != null) && (dupShares.size() > 0)) {
      // Duplicates are deleted with access enforcement off, and the previous setting is restored
      // in finally.
      boolean isAll = SessionServerHelper.manager.setAccessEnforced(false);
      try {
        PersistenceHelper.manager.delete(dupShares);
      } finally {
        SessionServerHelper.manager.setAccessEnforced(isAll);
      }
    }
  }
}
