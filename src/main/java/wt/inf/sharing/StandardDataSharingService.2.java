package wt.inf.sharing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.fc.ObjectReference;
import wt.fc.ObjectSetVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.folder.Folder;
import wt.folder.FolderCollationKeyFactory;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.pds.InflateSpec;
import wt.pds.ObjectVectorOidArray;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class StandardDataSharingService extends StandardManager implements DataSharingService, DataSharingServiceSvr, Serializable {

   /**
    * This is the upper bound on how many objects go into one share-map lookup.
    */
   private static final int CHUNK_SIZE;
   private static final Logger logger = LogR.getLogger(StandardDataSharingService.CLASSNAME);
   /**
    * This is a private identity object used as a key in the transaction global map, and no other
    * key equals it.
    */
   protected static final Object FOLDER_SHARE_ACCESS_KEY = new Object();

   //...................................... searching for shares and already shared stuff

   public SortedEnumeration getSharedFolderContents(Folder folder) throws WTException {

      if (logger.isDebugEnabled()) {logger.debug("entering getSharedFolderContents(Folder): " + folder.getName());}
      long before = System.currentTimeMillis();
      // Share maps and folder contents are read with access checks switched off. The previous
      // setting is restored in the finally block.
      boolean origAccess = SessionServerHelper.manager.setAccessEnforced(false);

      //-- get shared maps
      try {

         //-- first get distinct classes contained in maps ending on this folder
         QuerySpec qspec = new QuerySpec(SharedContainerMap.class);
         // The condition applies to the first class of the spec, SharedContainerMap.
         qspec.appendWhere(
            new SearchCondition(SharedContainerMap.class, "targetFolderRef.key", "=", getOid(folder)), new int[] {0});

         addEnabledClause(qspec, 1, 0);
         QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qspec);
         Class[] typearray;

         HashSet classes = new HashSet();
         while (qr.hasMoreElements()) {
            SharedContainerMap map = (SharedContainerMap)qr.nextElement();
            String classname = null;
            // Only OBJECT shares and version shares add a class. Maps of any other kind are
            // ignored, and the set keeps one entry per class name.
            if (map.getShareKind().equals(ShareKind.OBJECT)) {
               classname = map.getSharedObjectRef().getKey().getClassname();
            }
            else if (map.isVersionShare()) {
               classname = map.getSharedVersionRef().getKey().getClassname();
            }
            if (classname != null) {
               classes.add(classname);
            }
         }

         //-- classes now contains a list of classes contained in maps which end in this folder
         typearray = new Class[classes.size()];
         int i = 0;
         Iterator it = classes.iterator();
         while (it.hasNext()) {
            String s = (String)it.next();
            // An unknown class name fails here, and the exception is rethrown as a WTException in
            // the outer catch.
            typearray[i++] = Class.forName(s);
         }
         Vector toReturn = new Vector();

         // When no map ends in this folder, an empty sorted enumeration is returned without
         // querying.
         if (typearray.length <= 0) {
            return new SortedEnumeration(toReturn.elements(), new FolderCollationKeyFactory());
         }
         QueryResult qrresult;
         // A single class needs only a plain query. Several classes are combined with UNION ALL,
         // which keeps duplicate rows, so the results are deduplicated below.
         if (typearray.length == 1) {
            QuerySpec hqs = getFolderContentQS(folder, null, typearray[0]);
            qrresult = PersistenceServerHelper.manager.query(hqs);

         }
         else {
            CompoundQuerySpec cqs = new CompoundQuerySpec();
            try {
               cqs.setSetOperator(SetOperator.UNION_ALL);
            }
            catch (WTPropertyVetoException wtpve) {
               throw new WTException(wtpve);
            }
            for (int j = 0; j < typearray.length; j++) {
               QuerySpec hqs = getFolderContentQS(folder, null, typearray[j]);
               cqs.addComponent(hqs);
            }
            cqs.setAdvancedQueryEnabled(true);
            qrresult = PersistenceServerHelper.manager.query(cqs);
         }

         InflateSpec iSpec = null;

         try {
            iSpec = new InflateSpec(new ObjectVectorOidArray((ObjectSetVector)qrresult.getObjectVectorIfc(), 1));
         }
         catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
         }
         WTCollection contents = new WTArrayList(PersistenceHelper.manager.find(iSpec));

         // collect the folder contents into a set so that duplicates are dropped
         WTCollection contentsSet = new WTHashSet();
         Iterator iter = contents.iterator();
         Object obj;
         while (iter.hasNext()) {
            obj = iter.next();
            contentsSet.add(obj);
         }
         // The set is inflated before it is walked, so the returned objects are fully loaded.
         contentsSet.inflate();

         iter = contentsSet.persistableIterator();
         while (iter.hasNext()) {
            toReturn.add((Persistable)iter.next());
         }
         SortedEnumeration sortedEnum = new SortedEnumeration(toReturn.elements(), new FolderCollationKeyFactory());
         if (logger.isDebugEnabled()) {logger.debug("   getSharedFolderContents(Folder) - OUT: " + showCollection(contentsSet));}
         return sortedEnum;
      }
      catch (ClassNotFoundException cnfe) {
         throw new WTException(cnfe);
      }
      finally {
         SessionServerHelper.manager.setAccessEnforced(origAccess);
         if (logger.isTraceEnabled()) {
            long after = System.currentTimeMillis();
            logger.trace("getSharedFolderContents: method finished in [" + (after - before) + "] ms.");
         }
      }
   }

   public long getShareKey(Persistable obj, WTContainerRef container_ref) throws WTException {
      logger.trace("entering getShareKey...");

      QueryResult qr = getObjectMaps(obj, container_ref, 0);
      // Zero is returned when the object has no map to this container.
      if (!qr.hasMoreElements()) {
         return 0;
      }
      SharedContainerMap map = (SharedContainerMap)qr.nextElement();
      // At most one map is expected per object and container. A second map is an unchecked error.
      if (qr.hasMoreElements()) {
         throw new WTRuntimeException(
            "More than a map returned for " + getOidString(obj) + ", and " + ((container_ref == null) ? "null" : container_ref.getName()));
      }
      if (logger.isDebugEnabled()) {logger.debug("getShareKey: returning " + map.getShareKey());}
      return map.getShareKey();
   }

   public boolean isShareable(Persistable obj) throws WTException {
      // An object is shareable only when getShareableState reports 0.
      if (getShareableState(obj, false) == 0) {
         return true;
      }
      return false;
   }

   public boolean isSharedTo(Persistable obj, WTContainerRef container_ref) throws WTException {
      logger.trace("entering isSharedTo...");
      // A null object is never shared.
      if (obj == null) {
         return false;
      }

      QueryResult qr = getObjectMaps(obj, container_ref, 0);

      if (qr.size() == 0) {
         return false;
      }
      SharedContainerMap map = (SharedContainerMap)qr.nextElement();
      // Only the first map is examined. A VERSION share counts as shared for whatever version is
      // asked about, while an OBJECT share counts only when it points at this exact object.
      if (map.getShareKind().equals(ShareKind.VERSION)) {
         return true;
      }
      else if (ObjectReference.newObjectReference(obj).equals(map.getSharedObjectRef())) {
         return true;
      }
      return false;
   }

   public void removeShare(SharedContainerMap map) throws WTException {
      if (logger.isDebugEnabled()) {logger.debug("==> removeShare( SharedContainerMap map ) - IN: " + getOid(map) + "\n      " + map);}
      WTCollection th = new WTHashSet();
      th.add(map);
      removeShares(th);
      logger.debug("==> removeShare( SharedContainerMap map ) - OUT:");
   }

   public void removeShare(Persistable obj, WTContainerRef container_ref) throws WTException {
      logger.trace("==> removeShares( Persistable object, WTContainerRef container_ref ) - IN");
      long before = System.currentTimeMillis();
      // Nothing is removed when container_ref is the object's own container. container_ref must
      // not be null here.
      if (container_ref.equals(DataSharingHelper.getContainerReference(obj))) {
         return;
      }

      QueryResult qr = getObjectMaps(obj, container_ref, 0);
      WTCollection th = new WTHashSet(qr.size());
      th.addAll(qr);
      removeShares(th);

      if (logger.isTraceEnabled()) {
         long after = System.currentTimeMillis();
         logger.trace("removeShare: method finished in [" + (after - before) + "] ms.");
      }
   }

   public void removeShares(List shares) throws WTException {
      logger.trace("==> removeShares( List shares ) - IN");
      long before = System.currentTimeMillis();
      // A null or empty list is a no-op.
      if (shares == null || shares.size() == 0) {
         logger.debug("==> removeShares - OUT: shares is null or empty.");
         return;
      }

      // A WTCollection is passed through as it is. Any other list is copied into a hash set, which
      // drops duplicates.
      if (shares instanceof WTCollection) {
         removeShares((WTCollection)shares);
      }
      else {
         WTCollection th = new WTHashSet(shares.size());
         th.addAll(shares);
         removeShares(th);
      }

      if (logger.isTraceEnabled()) {
         long after = System.currentTimeMillis();
         logger.trace("removeShares: method finished in [" + (after - before) + "] ms.");
      }
   }

   //...................................... individual sharing routines

   public SharedContainerMap shareFolder(Folder folder, WTContainerRef target_container, Folder target_folder) throws WTException {
      return shareFolder(folder, target_container, target_folder, false);
   }

   //share one object into container/folder
   public SharedContainerMap shareObject(Persistable object, WTContainerRef target_container, Folder target_folder) throws WTException {
      if (logger.isDebugEnabled()) {
         logger.debug("=> shareObject: " + getOid(object) + ", container = " + target_container.getName() + ", folder = " + (target_folder == null ? "null" : target_folder.getName()));
      }
      // A null target folder becomes the target container's default cabinet. This happens before
      // the folder redirect, so shareFolder also receives the default.
      if (target_folder == null) {
         target_folder = target_container.getReferencedContainer().getDefaultCabinet();
         logger.debug("target folder was null => setting folder to default cabinet");
      }

      // Folders are passed on to shareFolder before the validity check here.
      if (object instanceof Folder) {
         return shareFolder((Folder)object, target_container, target_folder);
      }
      // An object that is not a valid share for the target container throws. It is not skipped.
      if (!isValidShare(object, target_container)) {
         throw new WTException("wt.inf.sharing.sharingResource", "7", new Object[] {IdentityFactory.getDisplayIdentity(object)});
      }


      Transaction trx = new Transaction();
      // The object is locked inside the transaction before the duplicate check. This stops two
      // concurrent calls from both finding no map and both creating one.
      try { // ensure the object is locked
         trx.start();
         object = DataSharingServerHelper.lock(object);

         //-- check to see if there is already an exisiting share maps:
         SharedContainerMap map = getDuplicate(object, target_container, target_folder, ShareKind.OBJECT);
         if (logger.isDebugEnabled()) {logger.debug("   duplicate = " + getOid(map));}

         // An existing map is returned as it is, and no ADD_SHARE event is sent for it.
         if (map == null) {
            //-- No share exists - create it
            map = sharePersistable(object, target_container, target_folder, 0, 1, ShareKind.OBJECT, false, target_folder);
            emitSharingEvent("ADD_SHARE", toWTArrayList(map));
         }
         trx.commit();

         // Clearing trx after commit keeps the finally block from rolling back. Any exception
         // before this point rolls back the whole share.
         trx = null;

         logger.trace("   shareObject - OUT");
         return map;
      }
      finally {
         if (trx != null) {
            trx.rollback();
         }
      }

   }

   public QueryResult shareObjectList(List obs, WTContainerRef target_container, Folder target_folder) throws WTException {

      if (logger.isDebugEnabled()) { logger.debug("=> shareObjectList: " + showCollection(obs) + "\n      target container = " + target_container.getName() + ", target folder = " + target_folder); }
      // An empty list returns an empty result without opening a transaction.
      if (obs.isEmpty()) {
         logger.debug("   shareObjectList - OUT: empty list");
         return new QueryResult();
      }

      //-- copy all valid candidates into two queues: SubFolders and Others
      ArrayList subfolders = new ArrayList();
      ArrayList others = new ArrayList();

      int count = obs.size();
      for (int i = 0; i < count; i++) {
         Persistable p = (Persistable)obs.get(i);
         // Objects that are not valid shares are dropped from the list without an error.
         if (isValidShare(p, target_container)) {
            if (p instanceof Folder) {
               subfolders.add((Folder)p);
            }
            else {
               others.add(p);
            }
         }
      }
      // Folders are sorted and shared before other objects, each together with its contents.
      sortFolders(subfolders);

      //-- initialize return Collection
      WTArrayList maps = new WTArrayList();

      Transaction trx = new Transaction();
      try {

         //-- process all the folders and save them with their contents (as versions) FIRST

         trx.start();
         Folder folder;

         if (logger.isDebugEnabled()) {logger.debug("   process folders = " + showCollection(subfolders));}
         count = subfolders.size();
         for (int i = 0; i < count; i++) {
            folder = (Folder)subfolders.get(i);
            folder = (Folder)DataSharingServerHelper.lock(folder);
            if (logger.isDebugEnabled()) {logger.debug("      folder = " + folder.getName());}

            //-- first see whether this has already been shared
            SharedContainerMap psMap = getDuplicate(folder, target_container, target_folder, ShareKind.OBJECT);
            if (logger.isDebugEnabled()) {logger.debug("      duplicate = " + getOid(psMap));}
            if (psMap == null) {
               //-- it hasn't - share it
               psMap = sharePersistable(folder, target_container, target_folder, 0, 3, ShareKind.OBJECT, false, target_folder);

               maps.add(psMap);

               //-- Check the contents of the folder
               List subset = getFolderContents(folder, new HashMap<>());

               long key = psMap.getShareKey();

               //-- publish the versions in the folder
               Transaction.getGlobalMap().put(FOLDER_SHARE_ACCESS_KEY, target_folder);

               WTArrayList contentMaps = shareObjectSet(subset, target_container, target_folder, key, 3, ShareKind.VERSION, false);
               if (logger.isDebugEnabled()) {logger.debug("      maps = " + showCollection(contentMaps));}
            }
         }
         if (logger.isDebugEnabled()) {logger.debug("   process others = " + showCollection(others));}

         //-- share all the other objects
         count = others.size();
         for (int i = 0; i < count; i++) {
            Persistable toPersist = (Persistable)others.get(i);
            toPersist = DataSharingServerHelper.lock(toPersist);
            if (logger.isDebugEnabled()) {logger.debug("      object = " + getOid(toPersist));}

            // search for an existing map to this object
            SharedContainerMap map = getDuplicate(toPersist, target_container, target_folder, ShareKind.VERSION);
            if (map != null) {
               if (logger.isDebugEnabled()) {logger.debug("      duplicate = " + getOid(map));}
            }
            else {
               map = sharePersistable(toPersist, target_container, target_folder, 0, 1, ShareKind.VERSION, false, target_folder);
               if (logger.isDebugEnabled()) {logger.debug("      map = " + map);}
               maps.add(map);
            }
         }
         // One ADD_SHARE event covers all new folder and object maps. It is sent inside the
         // transaction and also when no new map was made.
         emitSharingEvent("ADD_SHARE", maps);
         trx.commit();
         trx = null;
      }
      finally {
         if (trx != null) {
            trx.rollback();
         }
      }

      if (logger.isDebugEnabled()) {logger.debug("   shareObjectList - OUT: " + showCollection(maps));}
      return toQueryResult(maps);
   }

   public SharedContainerMap shareVersion(Persistable version, WTContainerRef container_ref, Folder folder) throws WTException {
      if (logger.isDebugEnabled()) {logger.debug("=> shareVersion: " + getOid(version) + ", container = " + container_ref.getName() + ", folder = " + (folder == null ? "null" : folder.getName()));}
      if (version instanceof Folder) {
         return shareFolder((Folder)version, container_ref, folder);
      }
      if (!isValidShare(version, container_ref)) {
         throw new WTException("wt.inf.sharing.sharingResource", "7", new Object[] {IdentityFactory.getDisplayIdentity(version)});
      }
      Transaction trx = new Transaction();
      try {
         trx.start();
         version = DataSharingServerHelper.lock(version);
         SharedContainerMap map = getDuplicate(version, container_ref, folder, ShareKind.VERSION);
         if (logger.isDebugEnabled()) {logger.debug("   duplicate = " + getOid(map));}
         // Unlike shareObject, a null folder is not replaced here and is passed through as given.
         if (map == null) {
            // no presently shared entry exists - create share
            map = sharePersistable(version, container_ref, folder, 0, 1, ShareKind.VERSION, false, folder);
            emitSharingEvent("ADD_SHARE", toWTArrayList(map));
         }
         trx.commit();
         trx = null;
         if (logger.isDebugEnabled()) {logger.debug("   shareVersion - OUT: " + getOid(map));}
         return map;
      }
      finally {
         if (trx != null) {
            trx.rollback();
         }
      }
   }

   public QueryResult shareVersionList(List versions, WTContainerRef container_ref, Folder folder) throws WTException {
      // The list is copied into a WTArrayList and then shared through the same path as
      // shareVersions.
      return toQueryResult(createShares(new WTArrayList(versions), container_ref, folder, ShareKind.VERSION, null, false));
   }

   public WTCollection shareVersions(WTCollection versions, WTContainerRef container_ref, Folder folder) throws WTException {
      return createShares(versions, container_ref, folder, ShareKind.VERSION, null, false);
   }

   public void switchShare(Persistable old_version, WTContainerRef container_ref, Persistable new_version) throws WTException {
      if (logger.isDebugEnabled()) {logger.debug("=> switchShare: " + old_version + ", new = " + new_version + ", container = " + container_ref);}
      long before = System.currentTimeMillis();
      QueryResult qr = getObjectMaps(old_version, container_ref, 0);
      // With no maps on the old version, the method returns before any transaction is opened and
      // no event is sent.
      if (!qr.hasMoreElements()) {
         logger.debug("   switchShare - OUT: no maps found");
         return;
      }
      WTArrayList result = new WTArrayList();
      Transaction trx = new Transaction();
      boolean origAccess = SessionServerHelper.manager.setAccessEnforced(false);
      try {
         trx.start();
         while (qr.hasMoreElements()) {
            SharedContainerMap oldmap = (SharedContainerMap)qr.nextElement();
            // The target container is read before the old map is deleted, because the ACL move
            // below needs its id.
            WTContainerRef ref = oldmap.getTargetContainerRef();
            // The old map is copied onto new_version and saved first. The ad hoc permissions are
            // then copied from the old map, and the result is saved again to store them. Only
            // after that is the old map deleted.
            SharedContainerMap newmap = oldmap.copy(new_version);
            PersistenceHelper.manager.save(newmap);
            // copyPermissions returns the map to keep, and the second save and the result list
            // both use that returned object.
            newmap = (SharedContainerMap)AccessControlHelper.manager.copyPermissions(oldmap, newmap, AdHocAccessKey.WNC_SHARING);
            if (logger.isDebugEnabled()) {logger.debug("   ...map = " + oldmap + ", switch = " + newmap);}
            PersistenceHelper.manager.save(newmap);
            PersistenceHelper.manager.delete(oldmap);
            if (old_version instanceof AdHocControlled) {
               long id = getId(ref);
               moveAclEntries((AdHocControlled)old_version, new_version, id);
            }
            // The result holds old/new map pairs in that order, and the SWITCH_SHARE event
            // receives them that way.
            result.add(oldmap);
            result.add(newmap);
         }
         emitSharingEvent("SWITCH_SHARE", result);
         trx.commit();
         trx = null;
      }
      finally {
         if (trx != null) {
            trx.rollback();
         }
         SessionServerHelper.manager.setAccessEnforced(origAccess);
         if (logger.isDebugEnabled()) {logger.debug("   switchShare - OUT: " + result.size());}
         if (logger.isTraceEnabled()) {
            long after = System.currentTimeMillis();
            logger.trace("switchShare: method finished in [" + (after - before) + "] ms.");
         }
      }
   }

   //...................................... share map lookups in chunks

   public WTCollection getObjectShareMaps(WTCollection obs, WTContainerRef container_ref, int enabledstate) throws WTException {
      if (logger.isDebugEnabled()) {logger.debug("=> getObjectShareMaps: container = " + getOidString(container_ref) + ", enabled status = " + enabledstate + ", objects:\n" + showCollection(obs));}
      if (obs.isEmpty()) {
         logger.debug("   getObjectShareMaps - OUT: empty collection");
         return new WTArrayList();
      }
      boolean origAccess = SessionServerHelper.manager.setAccessEnforced(false);
      try {
         WTCollection result = new WTArrayList();
         // Objects are sent to getAChunkShareMaps in sets of at most CHUNK_SIZE. For example, with
         // a chunk size of 1000, 2500 objects give three lookups of 1000, 1000 and 500. The last,
         // partial chunk is flushed because the iterator runs out.
         int size = CHUNK_SIZE, checker = 0;
         // This is a set, so a repeated object does not grow the chunk, but checker still counts
         // it. A chunk can therefore go to the lookup with fewer than CHUNK_SIZE members.
         WTSet chunk = new WTHashSet(size);
         Iterator it = obs.persistableIterator();
         while (it.hasNext()) {
            chunk.add((Persistable)it.next());
            checker++;
            if (!it.hasNext() || checker >= size) {
               WTCollection chunkres = getAChunkShareMaps(chunk, container_ref, enabledstate, 0);
               if (chunkres != null && chunkres.size() > 0) {
                  result.addAll(chunkres);
               }
               checker = 0;
               // The same set is cleared and reused for the next chunk, so the lookup must not
               // hold on to it.
               chunk.clear();
            }
         }

         if (logger.isDebugEnabled()) {logger.debug("<= getObjectShareMaps - OUT: " + result.size() + ", shares: " + result);}
         result.inflate();
         return result;
      }
      finally {
         SessionServerHelper.manager.setAccessEnforced(origAccess);
      }
   }

   public WTCollection getVersionShareMaps(WTCollection vs, WTContainerRef container_ref, int enabledstate) throws WTException {
      if (logger.isDebugEnabled()) {logger.debug("=> getVersionShareMaps: container = " + getOidString(container_ref) + ", enabled status = " + enabledstate + ", object:\n" + showCollection(vs));}
      if (vs.isEmpty()) {
         logger.debug("   getObjectShareMaps - OUT: empty collection");
         return new WTArrayList();
      }
      boolean origAccess = SessionServerHelper.manager.setAccessEnforced(false);
      try {
         WTCollection result = new WTArrayList();
         int size = CHUNK_SIZE, checker = 0;
         // Chunking is the same as in getObjectShareMaps, but the chunk set and the lookup are
         // created with different arguments.
         WTSet chunk = new WTHashSet(size, 2);
         Iterator it = vs.persistableIterator();
         while (it.hasNext()) {
            chunk.add((Persistable)it.next());
            checker++;
            if (!it.hasNext() || checker >= size) {
               WTCollection chunkres = getAChunkShareMaps(chunk, container_ref, enabledstate, 1);
               if (chunkres != null && chunkres.size() > 0) {
                  result.addAll(chunkres);
               }
               checker = 0;
               chunk.clear();
            }
         }
         if (logger.isDebugEnabled()) {logger.debug("<= getVersionShareMaps - OUT: " + result.size() + ", shares: " + showCollection(result));}
         result.inflate();
         return result;
      }
      finally {
         SessionServerHelper.manager.setAccessEnforced(origAccess);
      }
   }
}
