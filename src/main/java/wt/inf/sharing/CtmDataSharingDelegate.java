package wt.inf.sharing;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.access.NotAuthorizedException;
import wt.access.WTAclEntry;
import wt.access.accessResource;
import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.SubFolder;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamManagedState;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.part.WTPart;
import wt.part.WTProductConfiguration;
import wt.part.WTProductInstance2;
import wt.pdmlink.PDMLinkProduct;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionReference;
import wt.vc.wip.WorkInProgressHelper;

/**
 * Data Sharing Business logic implementation for CTM data sharing.
 */
public class CtmDataSharingDelegate extends AbstractDataSharingDelegate implements Externalizable {

   private static final String RESOURCE = "wt.inf.sharing.sharingResource";
   private static final String CLASSNAME = CtmDataSharingDelegate.class.getName();
   static final long serialVersionUID = 1;
   public static final long EXTERNALIZATION_VERSION_UID = 6521223852730517251L;
   protected static final long OLD_FORMAT_VERSION_UID = -8226072711188423000L;
   private static final Logger logger = LogR.getLogger(CLASSNAME);
   private static final String PRODUCT = PDMLinkProduct.class.getName();
   private static final String LIBRARY = WTLibrary.class.getName();
   private static final Class<?>[] PERMISSION_CHANGABLE_TYPES = new Class<?>[] { WTDocument.class, WTPart.class, EPMDocument.class };
   private static final String ACCESS_RESOURCE = "wt.access.accessResource";
   private static final int CHUNK_SIZE;
   static {
      try {
         // The chunk size comes from the local property wt.inf.sharing.chunkSize and defaults to
         // 2048.
         CHUNK_SIZE = WTProperties.getLocalProperties().getProperty("wt.inf.sharing.chunkSize", 2048);
         if (logger.isTraceEnabled()) {
            logger.trace("Initializing CHUNK_SIZE = " + CHUNK_SIZE);
         }
      } catch (Throwable cnfe) {
         cnfe.printStackTrace(System.err);
         // A failure here makes the class unusable, since CHUNK_SIZE is a final field with no
         // fallback value.
         throw new ExceptionInInitializerError(cnfe);
      }
   }

   /**
    * Default Constructor
    */
   public CtmDataSharingDelegate() {
      super();
   }

   /**
    * Externalizes the contents of this.
    * 
    * @param output the stream to write the data to.
    * @throws java.io.IOException If an I/O error has occurred.
    */
   public void writeExternal(ObjectOutput output) throws java.io.IOException {
      // The version id is written before the superclass data so that readExternal can choose the
      // layout before reading anything else.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
   }

   /**
    * Restores the contents of this.
    * 
    * @param input the stream to read data from in order to restore the object.
    * @throws java.io.IOException If an I/O error has occurred.
    * @throws ClassNotFoundException If the class for an object being restored cannot be found.
    */
   public void readExternal(ObjectInput input) throws java.io.IOException, ClassNotFoundException {
      readVersion(this, input, input.readLong(), false, false);
   }

   protected boolean readVersion(CtmDataSharingDelegate thisObject, ObjectInput input, long vuid, boolean flag1, boolean flag2)
         throws IOException, ClassNotFoundException {

      // The current format is read directly. Any other id goes through readOldVersion, and a PDS
      // stream then asks for the stored blob to be rewritten in the current format.
      if (vuid == EXTERNALIZATION_VERSION_UID)
         return readVersion6521223852730517251L(input, vuid, flag2);

      boolean succeeded = readOldVersion(input, vuid, flag1, flag2);

      if (input instanceof PDSObjectInput)
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return succeeded;
   }

   private boolean readOldVersion(ObjectInput input, long vuid, boolean flag1, boolean flag2) throws IOException, ClassNotFoundException {
      boolean succeeded = true;

      // The old-format id reads nothing further and counts as success.
      if (vuid != OLD_FORMAT_VERSION_UID) {
         // flag2 is true only on the chained call from readOldVersion. At that point an unknown id
         // cannot be handed to the superclass again, so it is rejected.
         if (flag2)
            throw new InvalidClassException(CLASSNAME,
                  "Local class not compatible: stream classdesc externalizationVersionUID=" + vuid + " local class externalizationVersionUID="
                        + EXTERNALIZATION_VERSION_UID);
         succeeded = super.readVersion(this, input, vuid, false, false);
         // After the superclass has read its own older layout, this class's data is read in turn
         // by reading a further version id. The listed superclass id is followed by no such id, so
         // that read is skipped.
         if (succeeded && !flag1 && vuid != 957977401221134810L)
            readVersion(this, input, input.readLong(), false, true);
      }
      return succeeded;

   }

   /**
    * Grants full sharing access on the given shared container maps to the caller, the target container administrators and the source
    * container administrators, and stores the maps.
    * 
    * @throws WTException
    */
   public WTCollection setMapAccess(WTCollection iterations) throws WTException {

      if (logger.isTraceEnabled()) {
         logger.trace("entering setMapAccess: does input contains object references? " + (iterations.getKeyMask() == 1));
      }
      final long start = System.currentTimeMillis();

      // Access enforcement is switched off so the grants and the store succeed whatever the
      // caller's own rights on the maps. The finally block restores the previous setting.
      boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
      try {
         Set<WTPrincipalReference> sourceAdmins = getSourceAdmins(iterations);
         WTPrincipalReference caller = SessionHelper.manager.getPrincipalReference();
         // All maps in the input are taken to share one target container. Only the first map is
         // read to find the target administrators. An empty input makes next() throw.
         SharedContainerMap map = (SharedContainerMap) iterations.persistableIterator().next();
         WTPrincipalReference administrator = ((WTContainer) map.getTargetContainerRef().getObject()).getAdministratorsReference();
         WTSet results = new WTHashSet(iterations.size());
         int count = 0;
         WTCollection chunk = new WTHashSet();
         for (Iterator<Persistable> iterator = iterations.persistableIterator(); iterator.hasNext();) {
            chunk.add(iterator.next());
            count++;
            // A chunk is flushed only after count exceeds CHUNK_SIZE, so each full chunk holds
            // CHUNK_SIZE + 1 maps. With the default of 2048 that is 2049 maps per chunk.
            if (count > CHUNK_SIZE) {
               // adding the rules for the given chunks.
               Collection<SharedContainerMap> processedMaps = populatePermissionsOnMaps(sourceAdmins, caller, administrator, chunk);
               results.addAll(processedMaps);

               // starting a new chunk.
               if (logger.isTraceEnabled()) {
                  logger.trace("Reached the limit of one chunk, starting a new chunk now");
               }
               chunk = new WTHashSet();
               count = 0;
            }
         }

         // Any partial chunk left after the loop is stored here. An input whose size is an exact
         // multiple of CHUNK_SIZE + 1 leaves nothing to flush.
         if (chunk.size() > 0) {
            // adding the rules for the given chunks.
            Collection<SharedContainerMap> processedMaps = populatePermissionsOnMaps(sourceAdmins, caller, administrator, chunk);
            results.addAll(processedMaps);
         }

         if (logger.isDebugEnabled()) {
            logger.debug("   setMapAccess - OUT: ");
         }
         return results;
      } finally {
         SessionServerHelper.manager.setAccessEnforced(isEnforced);
         if (logger.isTraceEnabled()) {
            final long finished = System.currentTimeMillis();
            if (logger.isTraceEnabled()) {
               logger.trace("setMapAccess: method finished in [" + (finished - start) + "] ms.");
            }
         }
      }
   }

   private WTCollection populatePermissionsOnMaps(final Set<WTPrincipalReference> sourceAdmins, final WTPrincipalReference caller,
         final WTPrincipalReference administrator, WTCollection iterations) throws WTException {
      // Give the current caller full access to these maps.
      AccessControlServerHelper.manager.addPermission(iterations, caller, AccessPermission.ALL, AdHocAccessKey.WNC_SHARING);
      // Give the target container administrators full access to these maps.
      AccessControlServerHelper.manager.addPermission(iterations, administrator, AccessPermission.ALL, AdHocAccessKey.WNC_SHARING);

      for (WTPrincipalReference reference : sourceAdmins) {
         // Give the source container administrators full access to these maps.
         AccessControlServerHelper.manager.addPermission(iterations, reference, AccessPermission.ALL, AdHocAccessKey.WNC_SHARING);
      }

      // The maps are stored only after all ad hoc grants are added, so each map is persisted once
      // with its full set of entries.
      return (WTCollection) PersistenceHelper.manager.store(iterations);
   }

   private Set<WTPrincipalReference> getSourceAdmins(WTCollection iterations) throws WTException {
      WTSet sources = new WTHashSet(iterations.size());
      for (Iterator<SharedContainerMap> all = iterations.persistableIterator(); all.hasNext();) {
         sources.add(all.next().getSourceContainerRef());
      }
      // The source container references are collected into a set and inflated together, so each
      // distinct source container is fetched once however many maps point to it.
      sources.inflate();

      // A plain HashSet is used so that an administrators group shared by several source
      // containers gets only one grant.
      Set<WTPrincipalReference> sourceAdmins = new HashSet<WTPrincipalReference>();
      for (Iterator<WTContainer> containers = sources.persistableIterator(); containers.hasNext();) {
         WTContainer source = containers.next();
         WTPrincipalReference reader = source.getAdministratorsReference();
         sourceAdmins.add(reader);
      }

      return sourceAdmins;
   }

   /**
    * Checks that the target container is in a state that allows sharing.
    */
   public void checkValidShare(WTCollection iterations, WTContainer targetContainer, boolean isVersion) throws WTException {
      checkValidContainerState(targetContainer);
   }

   /**
    * wtsession, system, folder supporting
    */
   public Map<WTPrincipalReference, AccessPermissionSet> getDefaultObjectAccess(WTPrincipal caller, WTContainerRef forContainer, Folder ancillaryDataFromClient)
         throws WTException {
      return getDefaultObjectAccess(caller, (WTContainer) forContainer.getObject(), ancillaryDataFromClient);
   }

   /**
    * wtsession, system, folder supporting
    */
   public WTCollection setObjectAccess(WTCollection iterations, WTContainer container, boolean isVersion, Folder folder, int maxSizeToFindAllContent)
         throws WTException {

      if (logger.isDebugEnabled()) {
         logger.debug("Entering setObjectAccess: # objects = " + iterations.size() + ", container = " + container.getName() + ", is version share = " + isVersion
               + ", folder = " + folder);
      }
      long start = System.currentTimeMillis();
      Transaction trx = new Transaction();
      // The iterations are split and checked for change permission before the transaction starts
      // and before enforcement is turned off, so the permission filter in getObjsWithChangePerm
      // runs with the caller's normal access.
      WTSet[] sets = getAllIterations(iterations, isVersion, maxSizeToFindAllContent);
      boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
      try {
         trx.start();

         final WTPrincipal caller = SessionHelper.manager.getPrincipal();
         WTContainerRef refObject = WTContainerRef.newWTContainerRef(container);
         Map<WTPrincipalReference, AccessPermissionSet> permissions = getDefaultObjectAccess(caller, container, folder);
         // Pass 0 handles the read-only shared set and pass 1 the modifiable set. This matches the
         // order of the array that getAllIterations returns.
         for (int index = 0; index < 2; index++) {
            final boolean isReadOnlyPass = (index == 0) ? true : false;
            // split the objects into chunks
            Collection<WTList> chunks = DataSharingServerHelper.chunkObjs(sets[index], CHUNK_SIZE);
            for (WTList chunk : chunks) {
               propagateToNupdateObjects(caller, refObject, chunk, permissions, null, isReadOnlyPass);
            }
         }
         // The input collection is restored after the updates so that the returned objects reflect
         // the entries just persisted.
         CollectionsServerHelper.manager.restore((WTCollection) iterations);
         if (logger.isTraceEnabled()) {
            long finished = System.currentTimeMillis();
            logger.trace("setObjectAccess: method finished in [" + (finished - start) + "] ms.");
         }
         trx.commit();
         // Setting trx to null marks a successful commit, so the finally block rolls back only
         // when an exception left the transaction open.
         trx = null;
      } finally {
         if (trx != null) {
            trx.rollback();
         }
         SessionServerHelper.manager.setAccessEnforced(isEnforced);
      }

      return iterations;
   }

   /**
    * Removes the sharing ad hoc access entries of the given owner from the objects.
    * 
    * @throws wt.util.WTException
    */
   public void removeSharingAdHocAccess(WTCollection iterations, long ownerId) throws WTException {
      logger.trace("Entering removeSharingAdHocAccess...");
      long start = System.currentTimeMillis();
      Transaction trx = new Transaction();
      try {
         trx.start();
         // split the objects into chunks, and process each of the chunk
         Collection<WTList> chunks = DataSharingServerHelper.chunkObjs(iterations, CHUNK_SIZE);
         for (WTList chunk : chunks) {
            AccessControlServerHelper.manager.removePermissions(chunk, AdHocAccessKey.WNC_SHARING, ownerId);
            PersistenceServerHelper.manager.update(chunk, false);
         }
         trx.commit();
         trx = null;
      } finally {
         if (trx != null) {
            trx.rollback();
         }
      }

      if (logger.isTraceEnabled()) {
         long finished = System.currentTimeMillis();
         logger.trace("removeSharingAdHocAccess finished in [" + (finished - start) + "] ms.");
      }
   }

   /**
    * Adds the default sharing ad hoc access of the target container or folder to the objects.
    * 
    * @throws wt.util.WTException
    */
   public void expandSharingAdHocAccess(WTCollection iterations, WTContainer target, Folder folder) throws WTException {
      logger.trace("Entering expandSharingAdHocAccess...");
      final WTPrincipal caller = SessionHelper.manager.getPrincipal();
      long start = System.currentTimeMillis();
      Transaction trx = new Transaction();
      try {
         trx.start();
         WTContainerRef refObject = WTContainerRef.newWTContainerRef(target);
         Map<WTPrincipalReference, AccessPermissionSet> permissions = getDefaultObjectAccess(caller, target, folder);

         // split the objects into chunks
         Collection<WTList> chunks = DataSharingServerHelper.chunkObjs(iterations, CHUNK_SIZE);
         for (WTList chunk : chunks) {
            propagateToNupdateObjects(caller, refObject, chunk, permissions, null, true);
         }
         trx.commit();
         trx = null;
      } finally {
         if (trx != null) {
            trx.rollback();
         }
      }
      if (logger.isTraceEnabled()) {
         long finished = System.currentTimeMillis();
         logger.trace("expandSharingAdHocAccess finished in [" + (finished - start) + "] ms.");
      }

   }

   private WTSet[] getAllIterations(WTCollection iterations, boolean isVersion, int maxSizeToFindAllContent) throws WTException {

      logger.trace("Entering getAllIterations ...");
      WTSet iterationsRO = new WTHashSet();
      WTSet iterationsModifiable = new WTHashSet();
      Map<VersionReference, Set<ObjectReference>> versionMap = null;

      long start = System.currentTimeMillis();
      if (isVersion)
         versionMap = DataSharingServerHelper.getIterationMap(iterations);

      WTPrincipal caller = SessionHelper.manager.getPrincipal();
      WTSet objsWithChangePerm = getObjsWithChangePerm(iterations, caller);

      if (logger.isTraceEnabled()) {
         long end = System.currentTimeMillis();
         logger.trace("getAllIterations: getObjsWithChangePerm finished in [" + (end - start) + "] ms");
      }

      Set<ObjectReference> versions = null;
      Persistable iteration = null;
      for (Iterator<Persistable> all = iterations.persistableIterator(); all.hasNext();) {
         iteration = all.next();
         if (checkSkip(iteration, objsWithChangePerm, caller, maxSizeToFindAllContent)) {
            continue;
         }
         versions = null;
         if (isVersion) {
            // For a version share, all other iterations of the same version go into the same
            // read-only or modifiable set as the iteration itself.
            versions = versionMap.get(VersionReference.newVersionReference((Iterated) iteration));
         }
         // The read-only decision is made on the listed iteration and applied to all of its
         // sibling iterations.
         if (DataSharingHelper.service.isSharingReadOnly((WTContained) iteration)) {
            iterationsRO.add(iteration);
            if (versions != null)
               iterationsRO.addAll(versions);
         } else {
            iterationsModifiable.add(iteration);
            if (versions != null)
               iterationsModifiable.addAll(versions);
         }
      }

      WTSet[] sets = new WTSet[] { iterationsRO, iterationsModifiable };
      if (logger.isTraceEnabled()) {
         long end = System.currentTimeMillis();
         int numberOfObjectsFound = iterationsRO.size() + iterationsModifiable.size();
         logger.trace("getAllIterations: Found total number of iterations: " + numberOfObjectsFound);
         logger.trace("getAllIterations: method finished in [" + (end - start) + "] ms.");
      }
      return sets;
   }

   private boolean checkSkip(Persistable obj, WTSet objsWithChangePerm, WTPrincipal caller, int maxSizeToFindAllContent) throws WTException {
      // Objects that are not ad hoc controlled, and product configurations or instances in a
      // product or library, are skipped. Only the remaining objects are checked for change
      // permission.
      if (obj instanceof AdHocControlled && !noAdHocAccess(obj)) {
         if (!objsWithChangePerm.contains(obj)) {
            // Mode 3 of maxSizeToFindAllContent silently skips non-folder objects the caller
            // cannot change. In any other mode, and for folders, a missing permission throws
            // instead.
            boolean notAllowed = (maxSizeToFindAllContent == 3)
                  && !(obj instanceof Folder);
            if (notAllowed) {
               // Objects other than folders without change permission are skipped in this mode.
               if (logger.isDebugEnabled()) {
                  logger.debug("   " + obj + " setObjectAccess: no access, skip");
               }
               return true;
            } else {
               // This call always throws, so the return false below is reached only when the
               // caller holds change permission.
               throwNotAuthorizedException(caller, obj);
            }
         }
         return false;
      }
      return true;
   }

   private WTSet getObjsWithChangePerm(WTCollection iterations, WTPrincipal caller) throws WTException {
      AccessPermissionSet permissions = new AccessPermissionSet();
      permissions.add(AccessPermission.CHANGE_PERMISSIONS);

      WTSet objsWithChangePerm = null;
      // A WTSet input is passed to the filter as is. Any other collection is first copied into a
      // WTHashSet.
      if (iterations instanceof WTSet)
         objsWithChangePerm = (WTSet) iterations;
      else
         objsWithChangePerm = new WTHashSet(iterations);

      return AccessControlHelper.manager.filterObjects(caller, objsWithChangePerm, permissions);

   }

   /**
    * wtsession, system
    */
   public boolean propagateFolderAccessChanges(WTPrincipal caller, WTContainerRef container, Folder targetFolder,
         Map permissionToAssign, Map removedPermissions, boolean isRecursive)
         throws WTException {
      logger.debug("=> *******************************propagateFolderAccessChanges");
      boolean succeeded;
      long start = System.currentTimeMillis();

      // the transaction is needed for rollback
      Transaction trx = new Transaction();
      try {
         trx.start();
         succeeded = propagateFolderChanges(caller, container, targetFolder, permissionToAssign, removedPermissions, isRecursive);
         trx.commit();
         trx = null;
      } finally {
         if (trx != null) {
            trx.rollback();
         }
      }
      logger.debug("   propagateFolderChanges - OUT");
      if (logger.isTraceEnabled()) {
         long finished = System.currentTimeMillis();
         logger.trace("propagateFolderAccessChanges: method finished in [" + (finished - start) + "] ms");
      }
      return succeeded;
   }

   private WTSet getRecursiveSubfolders(WTCollection currentFolders) throws WTException {
      if (logger.isDebugEnabled()) {
         logger.debug("Entering getRecursiveSubfolders " + currentFolders);
      }
      long start = System.currentTimeMillis();

      WTSet allSubfolders = new WTHashSet();
      // The tree is walked one level per recursive call. The recursion stops at the first level
      // that yields no subfolders.
      Collection subfolderLists = FolderHelper.service.getParentToSubFoldersMap(currentFolders).values();
      WTSet subfoldersForSearch = new WTHashSet();
      Collection<Folder> subfolders = null;
      if (subfolderLists != null && subfolderLists.size() > 0) {
         Iterator<Collection<Folder>> iterator = subfolderLists.iterator();

         while (iterator.hasNext()) {
            subfolders = iterator.next();
            if (subfolders == null || subfolders.size() <= 0)
               continue;
            subfoldersForSearch.addAll(subfolders);
         }

         if (subfoldersForSearch.size() > 0) {
            if (logger.isDebugEnabled()) {
               logger.debug("Found [" + subfoldersForSearch.size() + "] subfolders, continue searching to the next level");
            }
            // search the sub folders
            allSubfolders.addAll(getRecursiveSubfolders(subfoldersForSearch));
         }
      }
      // add the sub folders to the main collection
      if (subfoldersForSearch.size() > 0)
         allSubfolders.addAll(subfoldersForSearch);
      if (logger.isDebugEnabled()) {
         logger.debug("Exiting getRecursiveSubfolders -- OUT " + allSubfolders.size());
      }
      if (logger.isTraceEnabled()) {
         long finished = System.currentTimeMillis();
         logger.trace("getRecursiveSubfolders: method finished in [" + (finished - start) + "] ms.");
      }
      return allSubfolders;
   }

   /**
    * Get all folders that are shared with the folders passed in
    * 
    * @param folders - the folders
    * @return - the shared folder
    * @throws WTException
    */
   private WTSet getSharedFolders(WTSet folders) throws WTException {
      logger.trace("Entering getSharedFolders...");
      long start = System.currentTimeMillis();
      QuerySpec qs = new QuerySpec();
      qs.addClassList(SharedContainerMap.class, false);

      long[] references = folders.toIdArray();
      String referenceOIDField = "sharedObjectRef.key.id";
      String referenceClassNameField = "sharedObjectRef.key.classname";
      WTHashSet sharedFolders = new WTHashSet();

      ClassAttribute objectReferenceClassName = new ClassAttribute(SharedContainerMap.class, referenceClassNameField);
      ClassAttribute targetFolderId = new ClassAttribute(SharedContainerMap.class, "targetFolderRef.key.id");
      qs.appendSelect(objectReferenceClassName, false);
      qs.appendSelect(new ClassAttribute(SharedContainerMap.class, referenceOIDField), false); //object id

      // The query returns maps whose target folder is one of the given folders and whose shared
      // object is a subfolder. The result holds the shared folders' ids and class names.
      qs.appendWhere(new SearchCondition(targetFolderId, "IN", new ArrayExpression(references)), new int[] { 0 });
      qs.appendAnd();
      qs.appendWhere(new SearchCondition(objectReferenceClassName, "=", new ConstantExpression(SubFolder.class.getName())), new int[] { 0 });

      if (logger.isDebugEnabled()) {
         logger.debug("getSharedFolders: query spec is " + qs);
      }

      PersistenceHelper.manager.find(qs, sharedFolders);
      if (logger.isDebugEnabled()) {
         logger.debug("getSharedFolders: Found number of folders " + sharedFolders.size());
      }
      if (logger.isTraceEnabled()) {
         long finished = System.currentTimeMillis();
         logger.trace("getSharedFolders: method finished in [" + (finished - start) + "] ms.");
      }

      return sharedFolders;
   }

   /**
    * @param input data to populate from
    * @param vuid version of data in stream
    * @param isLocal indicates that the superclass data is not to be read
    * @throws IOException
    * @throws ClassNotFoundException
    */
   private boolean readVersion6521223852730517251L(ObjectInput input, long vuid, boolean isLocal) throws IOException, ClassNotFoundException {

      // The isLocal flag set by the chained read tells this method not to read the superclass data
      // a second time.
      if (!isLocal)
         super.readExternal(input);

      return true;

   }

   /**
    * Adds or removes principal permissions on the shared content of the folder.
    * 
    * @param caller - the principal applying the changes
    * @param container - the container the content is shared to
    * @param targetFolder - the folder which permission changes have been applied to
    * @param permissionToAssign - the permissions to add
    * @param permissionToRemove - the permissions to remove
    * @param isRecursive - whether to apply the permission change to all sub-folders and their content
    * @return - false if not all content could be changed
    * @throws WTException - for system errors
    */
   private boolean propagateFolderChanges(WTPrincipal caller, WTContainerRef container, Folder targetFolder,
         Map<WTPrincipalReference, AccessPermissionSet> permissionToAssign, Map<WTPrincipalReference, AccessPermissionSet> permissionToRemove, boolean isRecursive)
         throws WTException {
      if (logger.isDebugEnabled()) {
         logger.debug("=> propagateFolderChanges: " + targetFolder + ", recursive = " + isRecursive + ", principal = " + caller.getName() + "\n   container = "
               + container + ", permissions to add = " + permissionToAssign + ", permissions to remove = " + permissionToRemove);
      }
      boolean success = true;

      long start = System.currentTimeMillis();
      WTSet allIterations = getContent(container, targetFolder, isRecursive);
      // An empty folder counts as success. When content exists but none of it passes the filter,
      // the result is false.
      if (allIterations.size() == 0) {
         logger.debug("   propagateFolderChanges - OUT, no contents: true");
         return true;
      }

      WTSet filteredIterations = filterContents4ManageSecurity(caller, allIterations, permissionToAssign, permissionToRemove);
      if (filteredIterations.size() == 0) {
         logger.debug("   propagateFolderChanges - OUT, no filtered contents: false");
         return false;
      }

      // separate objects into matching processing parameters.
      WTSet readOnlyObjects = new WTHashSet(filteredIterations.size());
      WTSet editableObjects = new WTHashSet(filteredIterations.size());

      for (Iterator<Persistable> iterator = filteredIterations.persistableIterator(); iterator.hasNext();) {
         WTContained obj = (WTContained) iterator.next();
         if (DataSharingHelper.service.isSharingReadOnly(obj))
            readOnlyObjects.add(obj);
         else
            editableObjects.add(obj);
      }

      Collection<WTList> chunks;
      // Read-only shared objects only have the read-only share permissions added or removed.
      // Editable ones get the full requested sets.
      WTSet[] sets = new WTSet[] { readOnlyObjects, editableObjects };
      // the read-only shared objects are processed first
      for (int index = 0; index < 2; index++) {
         final boolean isReadOnlyPass = (index == 0) ? true : false;
         // split the objects into chunks
         chunks = DataSharingServerHelper.chunkObjs(sets[index], CHUNK_SIZE);
         for (WTList chunk : chunks) {
            propagateToNupdateObjects(caller, container, chunk, permissionToAssign, permissionToRemove, isReadOnlyPass);
         }
      }

      // The result is false when at least one object lacked the permissions needed for the change,
      // even though the filtered objects were still updated.
      if (filteredIterations.size() < allIterations.size()) {
         success = false;
      }
      final long finished = System.currentTimeMillis();
      if (logger.isTraceEnabled()) {
         logger.trace("propagateFolderChanges: method finished in [" + (finished - start) + "] ms.");
      }
      if (logger.isDebugEnabled()) {
         logger.debug("   propagateFolderChanges - OUT: " + success);
      }
      return success;
   }

   /**
    * @param containerRef - the container the content is shared to
    * @param folder - the folder
    * @param recursive - to propagate down the sub folder
    * @return the shared content of the folders
    * @throws WTException - for system errors
    */
   WTSet getContent(WTContainerRef containerRef, Folder folder, boolean recursive) throws WTException {
      logger.trace("Entering getContent...");
      long start = System.currentTimeMillis();
      WTSet foldersToSearch = new WTHashSet();
      foldersToSearch.add(folder);

      if (recursive) {
         // getRecursiveSubfolders returns only descendants, so the starting folder is added back.
         foldersToSearch = getRecursiveSubfolders(foldersToSearch);
         foldersToSearch.add(folder);

         // for folder and its sub folders (recursively), also check if the folder and its sub-folder are shared
         WTSet sharedFolders = getSharedFolders(foldersToSearch);
         if (sharedFolders.size() > 0) {
            // Folders shared into this folder tree are added along with their own subfolders.
            // Folders shared into those shared subfolders are not looked up again.
            foldersToSearch.addAll(sharedFolders);

            foldersToSearch.addAll(getRecursiveSubfolders(sharedFolders));
         }
         if (logger.isDebugEnabled()) {
            logger.debug("Number of total folders found (including shared folders) -- " + foldersToSearch.size());
         }
      }

      WTSet results = getContentForGivenFolders(containerRef, foldersToSearch, recursive);

      if (logger.isTraceEnabled()) {
         long finished = System.currentTimeMillis();
         logger.trace("getContent: method finished in [" + (finished - start) + "] ms.");
      }
      if (logger.isDebugEnabled()) {
         logger.debug("found number of shared content -- " + results.size());
      }
      return results;
   }

   private void throwNotAuthorizedException(WTPrincipal principal, Object userObject) throws WTException {
      // The current session context is saved and restored in the finally block, so switching the
      // principal to emit the access event does not leak out of this method.
      SessionContext ctx = SessionContext.newContext();
      try {
         SessionHelper.manager.setPrincipal(principal.getName());
         DisplayIdentity userAuthDisplay = IdentityFactory.getDisplayIdentity(userObject);
         Object[] args = { principal.getName(), AccessPermission.CHANGE_PERMISSIONS, userAuthDisplay };
         WTMessage msg = new WTMessage(ACCESS_RESOURCE, accessResource.NOT_PERMITTED, args);
         AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", userObject, AccessPermission.CHANGE_PERMISSIONS, msg);
         // Now, throw the exception with canned message below, to
         // interrupt the operation:
         throw new NotAuthorizedException(null, ACCESS_RESOURCE, accessResource.NOT_AUTHORIZED_EXCEPTION, (Object[]) null);
      } finally {
         SessionContext.setContext(ctx);
      }
   }

   /**
    * @param caller the principal applying the changes
    * @param refObject the container whose id is the owner of the sharing entries
    * @param iterations the objects to apply the permission changes to
    * @param permissionToAssign the permissions, if any, to add to the objects
    * @param permissionToRemove the permissions, if any, to remove from the objects
    * @param isReadOnlyPass limits the permissions to the read-only share permissions
    * @throws WTException - the exception, if any is thrown
    */
   private void propagateToNupdateObjects(WTPrincipal caller, WTContainerRef refObject, WTCollection iterations,
         Map<WTPrincipalReference, AccessPermissionSet> permissionToAssign, Map<WTPrincipalReference, AccessPermissionSet> permissionToRemove, boolean isReadOnlyPass)
         throws WTException {
      long start = System.currentTimeMillis();
      if (logger.isDebugEnabled()) {
         logger.debug("=> propagateToNupdateObjects: " + iterations + ", container = " + refObject);
      }
      if (iterations.size() == 0) {
         logger.debug("   propagateToNupdateObjects - OUT: empty set");
         return;
      }

      long ownerId = DataSharingHelper.getOid(refObject).getId();
      // Each principal maps to a two-entry list: index 0 holds the permissions to remove and index
      // 1 the permissions to add.
      Map<WTPrincipalReference, ArrayList<AccessPermissionSet>> changePermissions = getChangePermissions(permissionToAssign, permissionToRemove, isReadOnlyPass);

      // The objects are inflated before their ad hoc entries are changed and deflated again after
      // the update, so each chunk holds full objects only while it is being processed.
      iterations.inflate();

      ArrayList permissions;
      for (Map.Entry<WTPrincipalReference, ArrayList<AccessPermissionSet>> entry : changePermissions.entrySet()) {
         WTPrincipalReference principal = entry.getKey();
         permissions = changePermissions.get(principal);
         if (logger.isDebugEnabled()) {
            logger.debug("Propagating : principal = " + principal.getDisplayName() + ",\tpermissions to remove = " + permissions.get(0) + ",\tpermissions to add = "
                  + permissions.get(1) + ",\townerId = " + ownerId + ",\tobjects = " + iterations.size());
         }
         // Only entries under the sharing key and owned by the target container's id are changed,
         // so access granted by other owners or keys is left alone.
         AccessControlServerHelper.manager.changePermissions(iterations, principal, (AccessPermissionSet) permissions.get(0),
               (AccessPermissionSet) permissions.get(1), AdHocAccessKey.WNC_SHARING, ownerId);
      }

      // persist all object changes to the database
      PersistenceServerHelper.manager.update(iterations, false);
      iterations.deflate();

      if (logger.isTraceEnabled()) {
         long finished = System.currentTimeMillis();
         logger.trace("propagateToNupdateObjects finished in [" + (finished - start) + "] ms.");
      }
   }

   /**
    * Iterate through each of the entries and construct the changes permissions map.
    * 
    * @param permissionToAssign -- to add to those already granted
    * @param permissionToRemove -- to remove from those already granted
    * @param isReadOnlyPass
    */
   private Map<WTPrincipalReference, ArrayList<AccessPermissionSet>> getChangePermissions(Map<WTPrincipalReference, AccessPermissionSet> permissionToAssign,
         Map<WTPrincipalReference, AccessPermissionSet> permissionToRemove, boolean isReadOnlyPass) {
      logger.trace("=>  getChangePermissions");
      long start = System.currentTimeMillis();
      Map<WTPrincipalReference, ArrayList<AccessPermissionSet>> changePermissions = new HashMap<WTPrincipalReference, ArrayList<AccessPermissionSet>>();
      ArrayList<AccessPermissionSet> permissions;
      WTPrincipalReference principal = null;
      AccessPermissionSet changePermission;

      if (permissionToRemove != null)
         for (Map.Entry<WTPrincipalReference, AccessPermissionSet> entry : permissionToRemove.entrySet()) {
            principal = entry.getKey();
            changePermission = permissionToRemove.get(principal);
            if (isReadOnlyPass) {
               // In the read-only pass only the permissions allowed on read-only shares are kept.
               // A principal whose requested permissions fall wholly outside that set gets no
               // entry at all.
               changePermission = changePermission.getIntersection(AccessPermissionSet.READ_ONLY_SHARE_PERMISSIONS);
            }
            if (changePermission.size() > 0) {
               permissions = changePermissions.get(principal); // get the current permissions if there is any.
               // Removals are collected before additions, but both go into separate slots of the
               // same per-principal list, so the order of these two loops does not change the
               // result.
               changePermissions.put(principal, getNewPermissions(0, changePermission, permissions));
            }
         }

      if (permissionToAssign != null)
         for (Map.Entry<WTPrincipalReference, AccessPermissionSet> entry : permissionToAssign.entrySet()) {
            principal = entry.getKey();
            changePermission = permissionToAssign.get(principal);
            if (isReadOnlyPass) {
               changePermission = changePermission.getIntersection(AccessPermissionSet.READ_ONLY_SHARE_PERMISSIONS);
            }
            if (changePermission.size() > 0) {
               permissions = changePermissions.get(principal); // get the current permissions if there is any.
               changePermissions.put(principal, getNewPermissions(1, changePermission, permissions));
            }
         }
      if (logger.isDebugEnabled()) {
         logger.debug("ChangePermission is " + changePermissions);
         logger.trace("   getChangePermissions -- OUT ");
      }
      if (logger.isTraceEnabled()) {
         long finished = System.currentTimeMillis();
         logger.trace("getChangePermissions: method finished in [" + (finished - start) + "] ms.");
      }
      return changePermissions;
   }

   /**
    * 
    * @param index - either 0 (remove) or 1 (add).
    * @param permission - the permission to add to the existing set
    * @param originalPermissions - the original given permissions.
    */
   private ArrayList<AccessPermissionSet> getNewPermissions(int index, AccessPermissionSet permission, ArrayList<AccessPermissionSet> originalPermissions) {
      AccessPermissionSet permissionset = null;
      if (originalPermissions == null || originalPermissions.size() == 0) {
         // first the new list.
         originalPermissions = new ArrayList<AccessPermissionSet>(2);
         originalPermissions.add(0, new AccessPermissionSet()); //remove
         // Slot 0 always holds the permissions to remove and slot 1 the permissions to add,
         // matching the argument order of changePermissions in propagateToNupdateObjects.
         originalPermissions.add(1, new AccessPermissionSet()); // add
      }
      // we are already add the objects to the list, remove the item from the list.
      if (originalPermissions.size() > index) {
         permissionset = originalPermissions.get(index);
         // The set is taken out and reinserted at the same index so the list keeps its size of two
         // and its remove/add order.
         originalPermissions.remove(index);
      } else {
         permissionset = new AccessPermissionSet();
      }
      // now append the additional permission to the given permissions.
      permissionset.addAll(permission);
      // add the permission back to the original list
      originalPermissions.add(index, permissionset);
      return originalPermissions;
   }

   /**
    * filters content that need share modification from the objects that can't be changed.
    * 
    * @param caller -- the caller who is trying to filter the permissions.
    * @param content -- the content containing persistable objects
    * @param addedPermissions -- permissions to add
    * @param removePermissions -- permissions to remove
    * @throws WTException - the exception
    */
   private WTSet filterContents4ManageSecurity(WTPrincipal caller, WTSet content, Map addedPermissions, Map removePermissions) throws WTException {
      // The caller needs to be able to manage security and hold all permissions being changed.
      AccessPermissionSet permissions = new AccessPermissionSet();
      permissions.add(AccessPermission.CHANGE_PERMISSIONS);
      // collect all the permissions.
      collectPermissions(addedPermissions, permissions);
      collectPermissions(removePermissions, permissions);
      // now that all the permissions are collected, use that as the
      // filter.
      return AccessControlHelper.manager.filterObjects(caller, content, permissions);
   }

   /**
    * collect permissions from the given existing permissions.
    */
   private void collectPermissions(Map permissions, AccessPermissionSet toCollect) throws WTException {
      // Each value in the map must be an AccessPermissionSet, or the cast throws.
      for (Object value : permissions.values()) {
         toCollect.addAll((AccessPermissionSet) value);
      }
   }

   /**
    * 
    * @param containerRef - the container the content is shared to
    * @param folders - the folders, and optionally its subfolders
    * @param recursive - to include the folders found in the collection
    * @return the shared content of the given folders
    * @throws WTException
    */
   private WTHashSet getContentForGivenFolders(WTContainerRef containerRef, WTSet folders, boolean recursive) throws WTException {
      if (logger.isTraceEnabled()) {
         logger.trace("Entering getContentForGivenFolders... includeFolder = " + recursive);
      }
      long start = System.currentTimeMillis();
      WTHashSet shared = new WTHashSet();

      for (int i = 0, len = PERMISSION_CHANGABLE_TYPES.length; i < len; i++) {
         // Content is gathered only for documents, parts and CAD documents, the types whose
         // sharing permissions can be changed here.
         WTKeyedMap folderToContentsMap = FolderHelper.service.getFolderToContentsMap(folders, PERMISSION_CHANGABLE_TYPES[i], true);

         WTSet keys = folderToContentsMap.wtKeySet();
         for (Iterator<Persistable> iterator1 = keys.persistableIterator(); iterator1.hasNext();) {
            Persistable object = iterator1.next();
            Folder folder = (Folder) object;
            WTCollection content = (WTCollection) folderToContentsMap.get(folder);

            if (content != null) {
               // Working copies are swapped for their checked-out originals, so the permission
               // change lands on the original rather than on the working copy.
               replaceWrkgWithOrig(content);
               Iterator<WTContained> iterator = (Iterator<WTContained>) content.persistableIterator();
               while (iterator.hasNext()) {
                  addToContentIfShared(containerRef, shared, iterator.next());
               }
            }
            // Include the folder itself in recursive mode
            if (recursive)
               addToContentIfShared(containerRef, shared, folder);
         }
      }

      if (logger.isTraceEnabled()) {
         long finished = System.currentTimeMillis();
         logger.trace("Found number of shared objects " + shared.size());
         logger.trace("getContentForGivenFolders: method finished in [" + (finished - start) + "] ms.");
      }

      return shared;
   }

   /**
    * Replaces the working copies in the collection by their checked out originals.
    * 
    * @param all - the collection to update
    * @throws WTException
    */
   private void replaceWrkgWithOrig(WTCollection all) throws WTException {
      WTValuedMap result = WorkInProgressHelper.service.getCheckedOutToWorkingMap(all);
      if (result.size() == 0) {
         return;
      }

      WTCollection working = result.wtValues();
      WTSet checkedout = result.wtKeySet();

      // The working copies are removed before the originals are added, so the collection ends up
      // holding each original once.
      all.removeAll(working);
      all.addAll(checkedout);
   }

   /**
    * @param containerRef - the container's ref object
    * @param targetFolders - the set to hold the shared content
    * @param iteration - the object to check
    * @throws WTException
    */
   private void addToContentIfShared(WTContainerRef containerRef, WTHashSet targetFolders, WTContained iteration) throws WTException {
      boolean debug = logger.isDebugEnabled();
      // An object counts as shared when its own container differs from the target container, which
      // means it lives elsewhere and is shared in.
      if (!iteration.getContainerReference().equals(containerRef)) {
         if (debug)
            logger.debug("Found a content that is shared: " + iteration);
         targetFolders.add(iteration);
      } else {
         if (debug)
            logger.debug("Found a content that is NOT shared: " + iteration);
      }
   }

   public void checkValidContainerState(WTContainer container) throws WTException {
      // The container must implement ContainerTeamManaged, or the cast throws.
      ContainerTeamManagedState ctmState = ((ContainerTeamManaged) container).getCtmState();
      // Sharing into a cancelled or completed container is refused with a resource message that
      // names the container and its state.
      if (ContainerTeamManagedState.CANCELLED.equals(ctmState) || ContainerTeamManagedState.COMPLETED.equals(ctmState)) {
         Object[] args = { IdentityFactory.getDisplayIdentity(container), ctmState.getDisplay() };
         throw new WTException(RESOURCE, sharingResource.INVALID_CONTAINER_STATE, args);
      }
   }

   public boolean noAdHocAccess(Persistable iteration) throws WTException {
      // no security changes on the product/library
      String className = ((ObjectIdentifier) DataSharingHelper.getContainerReference(iteration).getKey()).getClassname();
      // Only objects in a product or library can be exempt. Everything else is always open to ad
      // hoc access changes.
      if (!className.equals(PRODUCT) && !className.equals(LIBRARY))
         return false;
      if (iteration instanceof WTProductConfiguration)
         return true;
      if (iteration instanceof WTProductInstance2)
         return true;

      return false;
   }

   public Map<WTPrincipalReference, AccessPermissionSet> getDefaultObjectAccess(WTPrincipal caller, WTContainer container, Folder ancillaryDataFromClient)
         throws WTException {
      if (logger.isDebugEnabled()) {
         logger.debug("=> getDefaultObjectAccess: container = " + container.getName() + ", folder = " + ancillaryDataFromClient);
      }
      long start = System.currentTimeMillis();
      // the default access should NOT be the default cabinet if a target folder is passed in.
      AdHocControlled targetContainer = null;
      // With no folder given, the defaults come from the container's default cabinet.
      if (ancillaryDataFromClient == null)
         targetContainer = container.getDefaultCabinet();
      else {
         // use the folder registered for the folder share in the transaction, if any.
         Folder folderShareDefaultEntries = (Folder) Transaction.getGlobalMap().get(StandardDataSharingService.FOLDER_SHARE_ACCESS_KEY);
         // A folder registered for a folder share in the current transaction takes precedence over
         // the folder passed by the client.
         if (folderShareDefaultEntries != null && folderShareDefaultEntries != ancillaryDataFromClient) {
            ancillaryDataFromClient = folderShareDefaultEntries;

         }
         targetContainer = (AdHocControlled) ancillaryDataFromClient;

      }

      // get the ad hoc access entries of the target
      WTCollection aclEntries = AccessControlServerHelper.manager.getAdHocEntries(targetContainer, AdHocAccessKey.WNC_ACCESS_CONTROL);
      Map<WTPrincipalReference, AccessPermissionSet> accessMap = new HashMap<WTPrincipalReference, AccessPermissionSet>();

      AccessPermissionSet presult;
      for (Iterator<Persistable> iterator = aclEntries.persistableIterator(); iterator.hasNext();) {
         WTAclEntry entry = (WTAclEntry) iterator.next();
         AccessPermissionSet permissions = entry.getPermissionSet();
         presult = AccessPermissionSet.READ_ONLY_SHARE_PERMISSIONS.getIntersection(permissions); // empty if the entry grants none of the read-only share permissions
         // Only principals holding at least one read-only share permission on the target are
         // returned, and each is mapped to just those permissions.
         if (!presult.isEmpty())
            accessMap.put(entry.getPrincipalReference(), presult);
      }

      if (logger.isDebugEnabled())
         logger.debug("   getDefaultObjectAccess - OUT: " + accessMap);
      if (logger.isTraceEnabled()) {
         long finished = System.currentTimeMillis();
         logger.trace("getDefaultObjectAccess: method finished in [" + (finished - start) + "] ms.");
      }

      return accessMap;
   }

   /**
    * Given an object or an object identifier return back an object identifier if possible, if this is not possible it will throw
    * {@link WTRuntimeException}
    * 
    * @param o The object or object identifier; <code>null</code> yields <code>null</code>.
    * @return The object identifier extracted from the first parameter.
    */
   public ObjectIdentifier getOid(Object o) {
      if (o == null) {
         return null;
      } else {
         if (o instanceof Persistable) {
            return PersistenceHelper.getObjectIdentifier((Persistable) o);
         } else if (o instanceof ObjectIdentifier) {
            return (ObjectIdentifier) o;
         } else if (o instanceof ObjectReference) {
            return (ObjectIdentifier) ((ObjectReference) o).getKey();
         } else {
            // Any other type, such as a String, throws an unchecked exception rather than
            // returning null.
            throw new WTRuntimeException("Class not handled: " + o.getClass().getName());
         }
      }
   }

   public String getOidString(Object o) {
      if (o == null) {
         return "null";
      } else {
         String result = null;
         if (o instanceof ObjectReference || o instanceof ObjectIdentifier) {
            result = o.toString();
         } else if (o instanceof Persistable) {
            result = getOid(o).toString();
         } else {
            result = o.getClass().getName();
         }

         // Now trim off any short name.
         return result.substring(result.lastIndexOf('.') + 1);
      }
   }
}
