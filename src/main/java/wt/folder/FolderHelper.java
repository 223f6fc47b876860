package wt.folder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fc.fcResource;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteMethodServer;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.query.QueryException;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.util.DebugProperties;
import wt.util.DebugType;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
    The application interface to the <code>FolderService</code>.

*/

public final class FolderHelper {
  private static final String RESOURCE = "wt.folder.folderResource";
  private static final String CLASSNAME = FolderHelper.class.getName();

  public static final FolderService service =
      ServiceFactory.getService(FolderService.class);

  private static final boolean DEBUG;
  private static final DebugWriter LOG;
  /**
   * This is only a marker object; it is compared by identity, so its value carries no meaning.
   */
  public static final Object BYPASS_TARGET_FOLDER_ACCESS_CHECK = new Object();

  static {
    // Setting the verbose property turns on the whole foldering debug group before this class
    // reads its own flag. Any failure here stops the class from loading.
    try {
      if (WTProperties.getLocalProperties().getProperty("wt.folder.verbose", false))
        DebugProperties.setFlag(0, "Foldering", DebugType.GROUP, "", true);
      DEBUG = DebugProperties.isDebugOn(CLASSNAME);
      // The writer exists only when debug is on; every use is guarded by DEBUG.
      LOG = DEBUG ? DebugProperties.getWriter(CLASSNAME) : null;
    }
    catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private static final String CABINET_ID = "folderingInfo.cabinet.key.id";

  /**
      The characters that are not allowed in a folder name.
  **/
  public static final char[] CHARS_NOT_ALLOWED_IN_FOLDER_NAME = {
      '/', '\\', ':', '*', '?', '"', '<', '>', '|'
  };

  /**
      Assigns the CabinetMember to the specified folder-able container;
      the folder-able container can be a Cabinet, SubFolder, or Shortcut.
      *
      @param entry CabinetBased object to assign.
      @param folder The folder-able to assign to.
      @exception WTException Thrown if there is a problem assigning.
      @see assignLocations(WTValuedMap map)
  **/
  public static void assignLocation(FolderEntry entry, Folder folder)
      throws WTException {
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.enter(CLASSNAME, "assignLocation", new Object[] {
          entry, folder
      });
    // A single entry is wrapped in a one-entry map, so all the checks in assignLocations apply to
    // it as well.
    WTValuedMap map = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(1));
    map.put(entry,folder);
    assignLocations(map);
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.exit(CLASSNAME, "assignLocation");
  }

  /**
      This is only available for backward compatibility.
      *
      @see assignLocations(WTValuedMap map)
  **/
  @Deprecated
  public static void assignLocation(FolderEntry entry, String folderName)
      throws WTException, FolderNotFoundException {
    Folder folder = service.getFolder(folderName);
    assignLocation(entry, folder);
  }

  /**
      This is only available for backward compatibility.
      *
      @see assignLocations(WTValuedMap map)
  **/
  @Deprecated
  public static void assignLocation(FolderEntry entry, String folderName,
      WTContainerRef containerRef) throws WTException, FolderNotFoundException {
    Folder folder = service.getFolder(folderName, containerRef);
    assignLocation(entry, folder);
  }

  /**
      Returns a CabinetReference for the Cabinet this object resides in.
      *
      @param based CabinetBased object of interest.
      @return The CabinetReference for the Cabinet this object resides in.

      @exception WTException Thrown if the get fails.
  **/
  public static CabinetReference getCabinetReference(CabinetBased based)
      throws WTException {
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.enter(CLASSNAME, "getCabinetReference");
    CabinetReference retVal;
    if (based == null) retVal = null;
    else {
      // A shortcut's cabinet is resolved through the batch lookup, which sends shortcuts to the
      // service; other kinds are read from their own fields.
      if (based instanceof Shortcut) {
        WTCollection collection = new WTArrayList(1);
        collection.add(based);
        WTValuedMap valuedMap = getCabinetBasedToCabinetMap(collection);
        retVal = (CabinetReference)valuedMap.getReference(based);
      }
      else if (based instanceof Foldered) {
        FolderingInfo info = ((Foldered)based).getFolderingInfo();
        retVal = (info == null) ? null : info.getCabinet();
      }
      else if (based instanceof CabinetMember) {
        retVal = ((CabinetMember)based).getCabinetReference();
      }
      else if (based instanceof Cabinet) {
        retVal = CabinetReference.newCabinetReference((Cabinet)based);
      }
      else throw new ClassCastException("Unexpected object type: " + based.getClass());
    }
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.exit(CLASSNAME, "getCabinetReference", retVal);
    return retVal;
  }

  /**
      This is only available for backward compatibility.
      *
      @see getCabinetReference(CabinetBased based)
  **/
  @Deprecated
  public static CabinetReference getCabinetReference(FolderEntry entry)
      throws WTException {
    return getCabinetReference((CabinetBased)entry);
  }

  /**
      Returns the Folder that contains the specified object.
      *
      @param entry CabinetBased object of interest.
      @return The Folder that contains the object.

      @exception WTException Thrown if the get fails.
  **/
  public static Folder getFolder(FolderEntry entry)
      throws WTException {
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.enter(CLASSNAME, "getFolder", new Object[] {
          entry
      });
    Folder retVal;
    if (entry == null) retVal = null;
    else {
      WTCollection collection = new WTArrayList(1);
      collection.add(entry);
      // The folder is looked up through the batch map, so a cached folder is used when one is
      // present.
      WTValuedMap valuedMap = getCabinetBasedToFolderMap(collection);
      retVal = (Folder)valuedMap.getPersistable(entry);
    }
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.exit(CLASSNAME, "getFolder", retVal);
    return retVal;
  }

  /**
      Returns the full absolute folder path to this CabinetBased object.
      *
      @param based CabinetBased object reference.
      @return String containing the path to the object.

      @exception WTException Thrown if the get fails.
  **/
  public static String getFolderPath(CabinetBased based)
      throws WTException {
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.enter(CLASSNAME, "getFolderPath", new Object[] {
          based
      });
    String path = service.getFolderPath(based);
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.exit(CLASSNAME, "getFolderPath", path);
    return path;
  }

  /**
      This is only available for backward compatibility.
      *
      @see getFolderPath(CabinetBased based)
  **/
  @Deprecated
  public static String getFolderPath(FolderEntry entry)
      throws WTException {
    return getFolderPath((CabinetBased)entry);
  }

  /**
      Returns the location of this CabinetBased object, i.e. the path
      of the folder that contains it.
      *
      @param based CabinetBased object reference.
      @return String containing the location of the object.

      @exception WTException Thrown if the get fails.
  **/
  public static String getLocation(CabinetBased based)
      throws WTException {
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.enter(CLASSNAME, "getLocation", new Object[] {
          based
      });
    String retVal;
    if (based == null) retVal = null;
    else {
      WTCollection collection = new WTArrayList(1);
      collection.add(based);
      // A null result means that no location is known for this object.
      WTKeyedMap keyedMap = getCabinetBasedToLocationMap(collection);
      retVal = (String)keyedMap.get(based);
    }
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.exit(CLASSNAME, "getLocation", retVal);
    return retVal;
  }

  /**
      This is only available for backward compatibility.
      *
      @see getLocation(CabinetBased based)
  **/
  @Deprecated
  public static String getLocation(FolderEntry entry)
      throws WTException {
    return getLocation((CabinetBased)entry);
  }

  public static SearchCondition getSearchCondition(Cabinet cabinet, boolean in)
      throws QueryException {
    // The result matches foldered objects whose cabinet id equals the given cabinet's id, or
    // differs from it when in is false. The cabinet must therefore already be stored.
    return new SearchCondition(Foldered.class, CABINET_ID,
        in ? "=" : "<>",
        PersistenceHelper.getObjectIdentifier(cabinet).getId()
    );
  }

  /**
      Decides whether the <tt>based</tt> is in a "personal cabinet"
      (a cabinet that is created automatically of an associated user)
      or not.  Note that if <tt>based</tt> is a Cabinet, it will return
      false (it is a cabinet itself).
      *
      @param based the <tt>CabinetBased</tt> or Cabinet of interest.
      @return <tt>true</tt> if <tt>based</tt> is in a "personal cabinet";
          otherwise <tt>false</tt>.

      @exception WTException Thrown if check fails.
  **/
  @Deprecated
  public static boolean inPersonalCabinet(CabinetBased based)
      throws WTException {
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.enter(CLASSNAME, "inPersonalCabinet", new Object[] {
          based
      });
    boolean inPri;
    if (based instanceof Cabinet)
      inPri = false;
    else {
      // On the server this is always answered by the service. On a client, the cached cabinet
      // reference is used when it is already inflated, which saves a remote call.
      if (RemoteMethodServer.ServerFlag)
        return service.inPersonalCabinet(based);
      CabinetReference cref = getCabinetReference(based);
      if (cref == null || !isInflated(cref))
        inPri = service.inPersonalCabinet(based);
      else inPri = cref.isPersonalCabinet();
    }
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.exit(CLASSNAME, "inPersonalCabinet", new Boolean(inPri));
    return inPri;
  }

  /**
      This is only available for backward compatibility.
      *
      @see inPersonalCabinet(CabinetBased based)
  **/
  @Deprecated
  public static boolean inPersonalCabinet(FolderEntry entry)
      throws WTException {
    return inPersonalCabinet((CabinetBased)entry);
  }

  /**
      Decides whether <tt>cabinet</tt> is a "personal cabinet"
      (a cabinet that is created automatically of an associated user)
      or not.
      *
      @param cabinet the Cabinet of interest.
      @return <tt>true</tt> if <tt>cabinet</tt> is a "personal cabinet";
          otherwise <tt>false</tt>.

      @exception WTException Thrown if check fails.
  **/
  @Deprecated
  public static boolean isPersonalCabinet(Cabinet cabinet)
      throws WTException {
    // A null cabinet throws NullPointerException.
    return cabinet.isPersonalCabinet();
  }

  /**
      Determines if <tt>based1</tt> and <tt>based2</tt> belong to the
      same Cabinet.
      *
      @param based1 First CabinetBased object to compare.
      @param based2 Second CabinetBased object to compare.
      @return True if both <tt>based1</tt> and <tt>based2</tt> belong to
          the same Cabinet.

      @exception WTException Thrown if the compare fails.
  **/
  public static boolean sameCabinet(CabinetBased based1, CabinetBased based2)
      throws WTException {
    WTCollection keyToRef = new WTArrayList(2);
    keyToRef.add(based1);
    keyToRef.add(based2);
    WTValuedMap valuedMap = getCabinetBasedToCabinetMap(keyToRef);

    WTReference ref1 = valuedMap.getReference(based1);
    WTReference ref2 = valuedMap.getReference(based2);

    boolean retVal;
    // Two objects with no cabinet count as being in the same cabinet.
    if (ref1 == null) retVal = ref2 == null;
    else retVal = ref1.equals(ref2);
    return retVal;
  }

  /**
      Assigns <tt>fgrd</tt> to <tt>folder</tt>.
      @deprecated replaced by a more uniformed method assignLocation(),
          which can be used to assign a <tt>CabinetMember</tt>, or a
          <tt>Foldered</tt> to a <tt>Folder</tt>.

      @param fgrd the <tt>Foldered</tt> object to be assigned.
      @param folder the target folder to be assigned to.
      @return the assigned <tt>Foldered</tt> object.

      @exception WTException Thrown if the assign fails;
          or the assignee is persistent already.
      @see wt.folder.FolderHelper#assignLocation(Foldered,Folder)
  **/
  @Deprecated
  public static Foldered assignFolder(Foldered fgrd, Folder folder)
      throws WTException {
    assignLocation(fgrd, folder);
    return fgrd;
  }

  /**
      This is only available for backward compatibility.
      *
      @see assignLocations(WTValuedMap map)
  **/
  @Deprecated
  public static void assignLocation(CabinetMember member, Cabinet cabinet)
      throws WTException {
    assignLocation((FolderEntry)member,(Folder)cabinet);
  }

  /**
      This is only available for backward compatibility.
      *
      @see wt.folder.FolderHelper#assignLocation(Foldered,String)
  **/
  @Deprecated
  public static void assignLocation(Foldered foldered, Folder folder)
      throws WTException {
    assignLocation((FolderEntry)foldered,folder);
  }

  /**
      This is only available for backward compatibility.
      *
      @param foldered the <tt>Foldered</tt> or <tt>CabinetMember</tt>
          object to be assigned.
      @param folderName full folder path or just the name of the target
          folder or Cabinet to be assigned to.
      @exception WTException Thrown if the assign fails;
          or <tt>foldered</tt> is persistent already.
      @exception FolderNotFoundException Thrown if the assign fails
          because the specified <tt>folderName</tt> could not be found.
  **/
  @Deprecated
  public static void assignLocation(Foldered foldered, String folderName)
      throws WTException, FolderNotFoundException {
    assignLocation((FolderEntry)foldered,folderName);
  }

  /**
      Moves a collection of <tt>Foldered</tt> objects to a
      <tt>folder</tt>.
      @param collection the <tt>WTCollection</tt> of Foldereds to be
          assigned.
      @param folder the target folder to be assigned to.

      @exception WTException Thrown if the assign fails;
          or any assignee is persistent already.
  **/
  public static void assignLocation(WTCollection collection, Folder folder)
      throws WTException {
    // A null folder makes this method do nothing, not even fail; an empty collection leads to an
    // empty map.
    if (folder != null) {
      WTValuedMap map = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(collection.size()));
      Iterator it = collection.referenceIterator();
      while (it.hasNext()) {
        map.put(it.next(),folder);
      }
      assignLocations(map);
    }
  }

  /**
      Assigns the assignee in a <tt>WTValuedMap</tt> to its corresponding
      assignor.
      @param map the WTValuedMap consisting of assignee/assignor pairs.
          The assignor is the <tt>Folder</tt> object. The assignee can be
          a <tt>Foldered</tt>, or <tt>CabinetMember</tt>.

      @exception WTException Thrown if the assign fails;
          or any assignee is persistent already, or any assignor is not
          persistent, or any assignee is a <tt>CabinetMember</tt> but the
          assignor is not a Cabinet, or any assignee is a
          <tt>Shortcut</tt> but the underlying target object is not
          persistent.
  **/
  public static void assignLocations(WTValuedMap map)
      throws WTException {

    List invalidParentList = null;

    // Each entry is checked and assigned in map order. Problems are gathered into one list of
    // messages, but the loop throws at the first entry that has any, so entries after it are not
    // touched.
    for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
      WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
      FolderEntry persistable = (FolderEntry) entry.getKeyAsPersistable();
      Folder parent = (Folder) entry.getValueAsPersistable();

      // Only new objects may be assigned here; an entry that is already stored gets a message
      // instead.
      if (PersistenceHelper.isPersistent(persistable)) {
        if (invalidParentList == null) invalidParentList = new ArrayList();
        invalidParentList.add(new WTMessage(RESOURCE, "64" ,
            new Object[]{persistable.getName()} ));
      }

      // The target folder must already be stored, so the entry can later point to it by reference.
      if (!PersistenceHelper.isPersistent(parent)) {
        if (invalidParentList == null) invalidParentList = new ArrayList();
        invalidParentList.add(new WTMessage(RESOURCE, "7" ,
            new Object[]{parent.getName()} ));
      }

      // A cabinet member can only live directly in a cabinet, never in a subfolder.
      if (persistable instanceof CabinetMember && !(parent instanceof Cabinet)) {
        if (invalidParentList == null) invalidParentList = new ArrayList();
        invalidParentList.add(new WTMessage(RESOURCE, "65" ,
            new Object[]{persistable.getName(),parent.getName()} ));
      }

      // A shortcut is given its folder before the error check just below, so it carries the new
      // parent even when this call then throws.
      if (persistable instanceof Shortcut) {
        if (!PersistenceHelper.isPersistent(((Shortcut)persistable).getTarget())) {
          if (invalidParentList == null) invalidParentList = new ArrayList();
          invalidParentList.add(new WTMessage(RESOURCE, "39" ,
              new Object[]{IdentityFactory.getDisplayIdentity(((Shortcut)persistable).getTarget())} ));
        }
        ( (Shortcut) persistable).setFolder(parent);
      }

      // The check runs once per entry, after every rule for that entry has been tried, so one
      // exception lists all of that entry's problems together; entries handled earlier in the loop
      // have already been changed by then.
      if(invalidParentList!=null){
        throw new FolderException((WTMessage)null,invalidParentList.toArray());
      }

      // A subfolder with no container of its own takes the container of its new parent; one that
      // already has a container keeps it. A property veto from the setter is rethrown as a
      // FolderException.
      if (persistable instanceof SubFolder) {
        SubFolder subFolder = (SubFolder) persistable;
        if (WTContainerHelper.getContainer(subFolder) == null) {
          try {
            WTContainerHelper.setContainer(subFolder, WTContainerHelper.getContainerRef(parent));
          } catch (WTPropertyVetoException pve) {
            throw new FolderException(pve);
          }
        }
      }

      // store the folder information on the assignee
      setFolder(persistable, parent);

      // copy ownership information for a container member
      if (parent instanceof Ownable) {
        if(parent != null){
          OwnershipHelper.copyOwnership((Ownable)parent, (Ownable)persistable);
        }
        else{
          OwnershipHelper.copyOwnership((Ownable)persistable, (Ownable)parent);
        }

      }

      // copy domain for a domain adminstered member.
      if (parent instanceof DomainAdministered) {
        // This cast assumes that an entry whose parent is domain administered is domain
        // administered too; otherwise a ClassCastException is thrown.
        DomainAdministered da = (DomainAdministered) persistable;
        if( da.getDomainRef() == null || da.isInheritedDomain() ) {
          DomainAdministeredHelper.copyDomain((DomainAdministered)parent, da);
        }
      }
    }
  }

  /**
      Returns a <tt>WTValuedMap</tt> that maps a specified
      <tt>CabinetBased</tt> to the <tt>Folder</tt> that contains it.

      @param cfgedObjs object whose <tt>Folders</tt> are required.

      @exception WTException Thrown if the get fails.
  **/
  public static WTValuedMap getCabinetBasedToFolderMap(WTCollection cfgedObjs)
      throws WTException {
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.enter(CLASSNAME, "getCabinetBasedToFolderMap", new Object[] {
          cfgedObjs
      });
    WTValuedMap map = null, cd;
    WTCollection toLoad;

    // A foldered object may already hold its folder in its FolderingInfo. When the collection is
    // inflated, those cached folders are used directly, and only the remaining objects go to the
    // service. Non-inflated or non-foldered input goes to the service as a whole.
    if (cfgedObjs.containsInstance(Foldered.class)) {
      if (CollectionsHelper.isInflated(cfgedObjs)) {
        toLoad = null;
        for (Iterator iter = cfgedObjs.referenceIterator(); iter.hasNext();) {
          WTReference ref = (WTReference) iter.next();
          CabinetBased based = (CabinetBased) ref.getObject();
          if (based instanceof Foldered) {
            Foldered fgrd = (Foldered) based;
            FolderingInfo info = fgrd.getFolderingInfo();
            Folder folder = (info == null) ? null : info.getFolder();
            // A foldered object with no cached folder is sent to the service only if it is stored.
            // An unsaved object with no cached folder is mapped to null, since the service has
            // nothing to look up for it.
            if (folder == null && PersistenceHelper.isPersistent(fgrd)) {
              if (toLoad == null)
                toLoad = new WTArrayList(5, cfgedObjs.getKeyMask());
              toLoad.add(ref);
            }
            else {
              if (map == null)
                map = new WTValuedHashMap(
                  WTValuedHashMap.getInitialCapacity(cfgedObjs.size()),
                  cfgedObjs.getKeyMask(),1
                );
              map.put(ref, folder);
            }
          }
          else {
            if (toLoad == null)
              toLoad = new WTArrayList(5, cfgedObjs.getKeyMask());
            toLoad.add(ref);
          }
        }
        if (DEBUG && DebugProperties.isReport(FolderHelper.class) && map != null)
          LOG.report("Found cached folders for: " + map.wtKeySet());
      }
      else toLoad = cfgedObjs;
    }
    else toLoad = cfgedObjs;

    // Service results are merged into the map of cached values, so the returned map covers both
    // parts. The map stays null only if nothing was cached and nothing was sent to the service.
    if (toLoad != null) {
      cd = service.getCabinetBasedToFolderMap(toLoad);
      if (map == null)
        map = cd;
      else map.connectAll(cd);
    }

    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.exit(CLASSNAME, "getCabinetBasedToFolderMap", map);
    return map;
  }

  /**
      Returns a <tt>WTKeyedMap</tt> that maps a specified
      <tt>CabinetBased</tt> to the <tt>String</tt> that represents its
      <i>location</i>.

      @param cfgedObjs object whose locations are required.

      @exception WTException Thrown if the get fails.
  **/
  public static WTKeyedMap getCabinetBasedToLocationMap(WTCollection cfgedObjs)
      throws WTException {
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.enter(CLASSNAME, "getCabinetBasedToLocationMap", new Object[] {
          cfgedObjs
      });
    WTKeyedMap map = null, cd;
    WTCollection toLoad;

    // This follows the same split as getCabinetBasedToFolderMap: cached locations are used where
    // present, and the rest are sent to the service.
    if (cfgedObjs.containsInstance(Foldered.class)) {
      if (CollectionsHelper.isInflated(cfgedObjs)) {
        toLoad = null;
        for (Iterator iter = cfgedObjs.referenceIterator(); iter.hasNext();) {
          WTReference ref = (WTReference) iter.next();
          CabinetBased based = (CabinetBased) ref.getObject();
          if (based instanceof Foldered) {
            Foldered fgrd = (Foldered) based;
            FolderingInfo info = fgrd.getFolderingInfo();
            String path = (info == null) ? null : info.getLocation();
            if (path == null && PersistenceHelper.isPersistent(fgrd)) {
              if (toLoad == null)
                toLoad = new WTArrayList(5, cfgedObjs.getKeyMask());
              toLoad.add(ref);
            }
            else {
              if (map == null)
                map = new WTKeyedHashMap(
                  WTKeyedHashMap.getInitialCapacity(cfgedObjs.size()),
                  cfgedObjs.getKeyMask()
                );
              map.put(ref, path);
            }
          }
          else {
            if (toLoad == null)
              toLoad = new WTArrayList(5, cfgedObjs.getKeyMask());
            toLoad.add(ref);
          }
        }
        if (DEBUG && DebugProperties.isReport(FolderHelper.class) && map != null)
          LOG.report("Found cached locations for: " + map.wtKeySet());
      }
      else toLoad = cfgedObjs;
    }
    else toLoad = cfgedObjs;

    if (toLoad != null) {
      cd = service.getCabinetBasedToLocationMap(toLoad);
      if (map == null)
        map = cd;
      else map.connectAll(cd);
    }

    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.exit(CLASSNAME, "getCabinetBasedToLocationMap", map);
    return map;
  }

  /**
      Returns a <tt>WTKeyedMap</tt> that maps a specified
      <tt>CabinetBased</tt> to the <tt>String</tt> that represents its
      absolute folder <i>path</i>.

      @param cfgedObjs object whose paths are required.

      @exception WTException Thrown if the get fails.
  **/
  public static WTKeyedMap getCabinetBasedToPathMap(WTCollection cfgedObjs)
      throws WTException {
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.enter(CLASSNAME, "getCabinetBasedToPathMap", new Object[] {
          cfgedObjs
      });
    WTKeyedMap map = null, cd;
    WTCollection toLoad;

    // Paths are built from the cached location plus the object's name. Example: location
    // "/Site/Docs" and name "a.txt" give "/Site/Docs/a.txt".
    if (cfgedObjs.containsInstance(Foldered.class)) {
      if (CollectionsHelper.isInflated(cfgedObjs)) {
        toLoad = null;
        for (Iterator iter = cfgedObjs.referenceIterator(); iter.hasNext();) {
          WTReference ref = (WTReference) iter.next();
          CabinetBased based = (CabinetBased) ref.getObject();
          if (based instanceof Foldered) {
            Foldered fgrd = (Foldered) based;
            FolderingInfo info = fgrd.getFolderingInfo();
            String location = (info == null) ? null : info.getLocation();
            if (location == null && PersistenceHelper.isPersistent(fgrd)) {
              if (toLoad == null)
                toLoad = new WTArrayList(5, cfgedObjs.getKeyMask());
              toLoad.add(ref);
            }
            else {
              if (map == null)
                map = new WTKeyedHashMap(
                  WTKeyedHashMap.getInitialCapacity(cfgedObjs.size()),
                  cfgedObjs.getKeyMask()
                );
              map.put(ref, getFolderPath(fgrd, location));
            }
          }
          else {
            if (toLoad == null)
              toLoad = new WTArrayList(5, cfgedObjs.getKeyMask());
            toLoad.add(ref);
          }
        }
        if (DEBUG && DebugProperties.isReport(FolderHelper.class) && map != null)
          LOG.report("Found cached paths for: " + map.wtKeySet());
      }
      else toLoad = cfgedObjs;
    }
    else toLoad = cfgedObjs;

    if (toLoad != null) {
      cd = service.getCabinetBasedToPathMap(toLoad);
      if (map == null)
        map = cd;
      else map.connectAll(cd);
    }

    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.exit(CLASSNAME, "getCabinetBasedToPathMap", map);
    return map;
  }

  /**
      Returns a <tt>WTKeyedMap</tt> that maps a specified
      <tt>CabinetBased</tt> to the <tt>String</tt> that represents its
      absolute folder <i>path</i>, leaving out objects whose path
      components the current user may not read.

      @param cfgedObjs object whose paths are required.

      @exception WTException Thrown if the get fails.
  **/
  public static WTKeyedMap getCabinetBasedToPathMapSecure(WTCollection cfgedObjs)
      throws WTException {
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.enter(CLASSNAME, "getCabinetBasedToPathMapSecure", new Object[] {
          cfgedObjs
      });
    // Access checks are skipped for administrators of the exchange container and whenever access
    // is not enforced in the session.
    boolean isAdmin = wt.inf.container.WTContainerHelper.service.isAdministrator(
        wt.inf.container.WTContainerHelper.getExchangeRef(), wt.session.SessionHelper.getPrincipal());
    boolean check = (!isAdmin && wt.session.SessionServerHelper.manager.isAccessEnforced());
    WTKeyedMap map = null, cd;
    WTCollection toLoad;

    if (cfgedObjs.containsInstance(Foldered.class)) {
      if (CollectionsHelper.isInflated(cfgedObjs)) {
        toLoad = null;
        for (Iterator iter = cfgedObjs.referenceIterator(); iter.hasNext();) {
          WTReference ref = (WTReference) iter.next();
          CabinetBased based = (CabinetBased) ref.getObject();
          if (based instanceof Foldered) {
            Foldered fgrd = (Foldered) based;
            FolderingInfo info = fgrd.getFolderingInfo();
            String location = (info == null) ? null : info.getLocation();
            if (location == null && PersistenceHelper.isPersistent(fgrd)) {
              if (toLoad == null)
                toLoad = new WTArrayList(5, cfgedObjs.getKeyMask());
              toLoad.add(ref);
            }
            else {
              // Cached paths are kept only if the current user may read every component of the
              // path. Otherwise the object is left out of the map entirely rather than mapped to
              // null. Objects sent to the service are filtered by the service.
              WTArrayList pathComp = FolderLogic.getPathComponents(based);
              boolean granted = (check) ? AccessControlHelper.manager.hasAccess(pathComp, AccessPermission.READ) : true;
              if (granted) {
                if (map == null)
                  map = new WTKeyedHashMap(
                    WTKeyedHashMap.getInitialCapacity(cfgedObjs.size()),
                    cfgedObjs.getKeyMask()
                  );
                map.put(ref, getFolderPath(fgrd, location));
              }
            }
          }
          else {
            if (toLoad == null)
              toLoad = new WTArrayList(5, cfgedObjs.getKeyMask());
            toLoad.add(ref);
          }
        }
        if (DEBUG && DebugProperties.isReport(FolderHelper.class) && map != null)
          LOG.report("Found cached paths for: " + map.wtKeySet());
      }
      else toLoad = cfgedObjs;
    }
    else toLoad = cfgedObjs;

    if (toLoad != null) {
      cd = service.getCabinetBasedToPathMapSecure(toLoad);
      if (map == null)
        map = cd;
      else map.connectAll(cd);
    }

    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.exit(CLASSNAME, "getCabinetBasedToPathMapSecure", map);
    return map;
  }

  /**
      Returns a <tt>WTValuedMap</tt> that maps a specified
      <tt>CabinetBased</tt> to the <tt>Cabinet</tt> that contains it.

      @param cfgedObjs <tt>CabinetBased</tt> whose Cabinets are requested.

      @exception WTException Thrown if the get fails.
  **/
  public static WTValuedMap getCabinetBasedToCabinetMap(WTCollection cfgedObjs)
      throws WTException {
    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.enter(CLASSNAME, "getCabinetBasedToCabinetMap", new Object[] {
          cfgedObjs
      });
    WTValuedMap map;

    // Shortcuts and non-inflated input always go to the service, because their cabinet cannot be
    // read from a local field. Every other object is answered from its own data.
    if (!cfgedObjs.containsInstance(Shortcut.class) && CollectionsHelper.isInflated(cfgedObjs)) {
      map = new WTValuedHashMap(
        WTValuedHashMap.getInitialCapacity(cfgedObjs.size()),
        cfgedObjs.getKeyMask(),1
      );
      Iterator iter = cfgedObjs.referenceIterator();
      while (iter.hasNext()) {
        WTReference ref = (WTReference) iter.next();
        CabinetBased based = (CabinetBased) ref.getObject();
        if (based instanceof Foldered) {
          FolderingInfo fInfo = ((Foldered)based).getFolderingInfo();
          // A foldered object with no FolderingInfo maps to a null cabinet rather than being left
          // out of the map.
          CabinetReference cRef = (fInfo == null) ? null : fInfo.getCabinet();
          map.put(ref, cRef);
        }
        else if (based instanceof CabinetMember) {
          CabinetReference cRef = ((CabinetMember)based).getCabinetReference();
          map.put(ref, cRef);
        }
        else if (based instanceof Cabinet) {
          CabinetReference cRef
              = CabinetReference.newCabinetReference((Cabinet)based);
          map.put(ref, cRef);
        }
        else throw new ClassCastException("Unexpected object type: " + based.getClass());
      }
    }
    else map = service.getCabinetBasedToCabinetMap(cfgedObjs);

    if (DEBUG && DebugProperties.isTrace(FolderHelper.class))
      LOG.exit(CLASSNAME, "getCabinetBasedToCabinetMap", map);
    return map;
  }

  /**
      Returns the <tt>CabinetBased</tt> objects in the specified
      collection that are in personal cabinets.
      @param cfcBaseds a <tt>CabinetBased</tt> collection.

      @return the collection of <tt>CabinetBased</tt> objects that
          are in personal cabinets.
      @see wt.folder.FolderHelper#inPersonalCabinet
  **/
  public static WTSet getObjsInPersonalCabinets(WTCollection cfcBaseds)
      throws WTException {
    return service.getObjsInPersonalCabinets(cfcBaseds);
  }

  /**
      Assigns <tt>assignee</tt> to the folder referenced by <tt>ref</tt>.
      @param       assignee    The <tt>Foldered</tt> object to be assigned.
      @param       ref             The reference to the target <tt>Folder</tt>.
      @exception WTException       Thrown if the assign fails; or assignee is persistent already.
  **/
  public static Foldered assignFolderByReference( Foldered assignee,
      ObjectReference ref )
  throws WTException {
    // Only unsaved objects may be assigned; a stored one is rejected before the referenced folder
    // is inflated.
    if( PersistenceHelper.isPersistent( assignee ) ) {
      throw new WTException(
          fcResource.class.getName(),fcResource.IDENTITY_NOT_CHANGEABLE, new Object[] { assignee } );
    }
    assignLocation( assignee, (Folder)ref.getObject() );
    return assignee;
  }

  /**
      Assigns a cabinet to a given filing context, while the latter
      could be a <tt>Foldered</tt> or <tt>CabinetMember</tt>.
      @param       assignee        The <tt>Foldered</tt> or <tt>CabinetMember</tt> object to be assigned.
      @param       ref             The <tt>CabinetReference</tt> to be assigned to.
      @exception WTException       Thrown if the assign fails; or assignee is persistent already.
  **/
  public static CabinetBased assignCabinetReference(CabinetBased assignee,
      CabinetReference ref)
      throws WTException {
    if (PersistenceHelper.isPersistent(assignee)) {
      throw new WTException(fcResource.class.getName(), fcResource.IDENTITY_NOT_CHANGEABLE, new Object[] {
                            assignee});
    }
    // This assumes a foldered assignee already has FolderingInfo; a missing one leads to a
    // NullPointerException.
    if (assignee instanceof Foldered)
      ((Foldered) assignee).getFolderingInfo().setCabinet(ref);
    else {
      // Any assignee that is neither foldered nor a cabinet member is rejected with the same
      // message as an already-stored one.
      if (assignee instanceof CabinetMember)
        ((CabinetMember) assignee).setCabinet(ref);
      else
        throw new WTException(fcResource.class.getName(), fcResource.IDENTITY_NOT_CHANGEABLE, new Object[] {
                            assignee});
    }

    return assignee;
  }

  /**
   * The result is null when the location is unknown. A cabinet's path is just "/" plus its own
   * name, whatever the location says. Example: cabinet "Eng" gives "/Eng".
   */
  static String getFolderPath(CabinetBased based, String location) {
    String retVal;
    if (location == null) retVal = null;
    else {
      if (based instanceof Cabinet)
        retVal = '/' + based.getName();
      else retVal = location + '/' + based.getName();
    }
    return retVal;
  }

  /**
      Rejects a name that contains a '/'.
      *
      @param name the name to check.

      @exception FolderException Thrown if the name contains a '/'.
  **/
  public static void validateName(String name)
      throws FolderException {
    // Only '/' is rejected here, because it separates folder path components. The other characters
    // in CHARS_NOT_ALLOWED_IN_FOLDER_NAME are not checked by this method. A null name throws
    // NullPointerException.
    if (name.indexOf('/') != -1)
      throw new FolderException(RESOURCE, "2", new Object[] {
                                name});
  }

  /**
      Sets the folder information of <tt>entry</tt>.
      *
      @param entry a <tt>CabinetBased</tt>.
      @param folder the folder that <tt>entry</tt> belongs to.

      @exception WTException Thrown if check fails.
  **/
  static boolean setFolder(FolderEntry entry, Folder folder)
      throws WTException {
    // The return value is true when the entry's cabinet was set or replaced; an in-place folder
    // update within the same cabinet returns false. Entries that are neither cabinet members nor
    // foldered are left as they are and return false.
    boolean changed = false;
    // A cabinet member is given a new cabinet reference only when it differs from the current one.
    // The cast assumes the caller passes a Cabinet, which assignLocations makes sure of for
    // cabinet members.
    if (entry instanceof CabinetMember) {
      CabinetMember cm = (CabinetMember) entry;
      Cabinet cb = (Cabinet) folder;
      CabinetReference cbRef = (cb == null) ? null : CabinetReference.newCabinetReference(cb);
      if (!eq(cm.getCabinetReference(), cbRef)) {
        cm.setCabinet(cbRef);
        changed = true;
      }
    }
    else {
      if (entry instanceof Foldered) {
        Foldered foldered = (Foldered) entry;
        // When the entry's cabinet matches the folder's cabinet, the existing FolderingInfo is
        // updated in place and reported as unchanged. When the cabinets differ, it is replaced
        // with a new FolderingInfo and reported as changed.
        if (eq(foldered.getCabinetReference(), folder.getCabinetReference())) {
          FolderingInfo foldInfo = foldered.getFolderingInfo();
          foldInfo.setFolder(folder);
          // The parent folder reference is set only for subfolders; a cabinet as parent clears it
          // to null.
          if (folder instanceof SubFolder)
            foldInfo.setParentFolder(SubFolderReference.newSubFolderReference((SubFolder) folder));
          else
            foldInfo.setParentFolder(null);

          // The cached path is refreshed only when the folder's own location is known; otherwise
          // the old location value stays as it is.
          if (getLocation(folder) != null)
            foldInfo.setLocation(getFolderPath(folder));
        }
        else {
          foldered.setFolderingInfo(FolderingInfo.newFolderingInfo(folder));
          changed = true;
        }
      }
    }
    return changed;
  }

  /**
   * This is a null-safe equality test: two nulls are equal, and null never equals a non-null
   * value.
   */
  static boolean eq(Object a, Object b) {
    boolean retVal;
    if (a == null) retVal = (b == null);
    else {
      if (b == null) retVal = false;
      else retVal = a.equals(b);
    }
    return retVal;
  }

  /**
   * This is true only for an object reference that already holds its object, so reading from it
   * does not fetch anything.
   */
  private static boolean isInflated(CabinetReference cr) {
    return cr instanceof ObjectReference && ((ObjectReference)cr).isObjectInflated();
  }

}
