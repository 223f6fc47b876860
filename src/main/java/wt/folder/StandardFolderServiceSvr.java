/*
 * Serves the server-side folder API by wrapping single-item requests into one-element batches for
 * FolderLogic and unwrapping the answer. Single lookups build a one-element WTList or List, call
 * the batch method or a FolderLogic map builder, then read index 0 or the entry for their own key;
 * a missing map entry becomes an empty QueryResult. The cabinet-change and folder-change methods
 * share one private routine, which updates the member's domain and ownership before it sets the
 * member's folder. The class declares no instance fields; only the static debug flag and writer
 * are shared.
 */
package wt.folder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.ownership.OwnershipServerHelper;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;

/**
 * <code>StandardFolderServiceSvr</code> implements
 * {@link wt.folder.FolderServiceSvr FolderServiceSvr}.
 */
@SuppressWarnings("javadoc")
public final class StandardFolderServiceSvr
    extends StandardManager
    implements FolderServiceSvr
{
    private static final String CLASSNAME = StandardFolderServiceSvr.class.getName();

    /**
     * Read once when the class loads, so changing the debug property later has no effect on this
     * class.
     */
    private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);

    /**
     * The writer exists only when debugging is on; every LOG call below tests DEBUG first, so the
     * null writer is never used.
     */
    private static final DebugWriter LOG = DEBUG ? DebugProperties.getWriter(CLASSNAME) : null;

	/* (non-Javadoc)
	* @see wt.fc.Manager#getConceptualClassname()
	*/
	@Override
	@Deprecated
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}


    /**
     * <code>newStandardFolderServiceSvr</code>
     */
    public static StandardFolderServiceSvr newStandardFolderServiceSvr() throws WTException
    {
        StandardFolderServiceSvr standardfolderservicesvr = new StandardFolderServiceSvr();
        // initialize must run before the instance is returned, so callers never get an
        // uninitialised manager.
        standardfolderservicesvr.initialize();
        return standardfolderservicesvr;
    }


    /**
     * @see wt.folder.FolderServiceSvr#setFolderChange(Foldered,Folder)
     */
    public void setFolderChange(Foldered ff, Folder folder)    throws WTException, FolderException
    {
        if (DEBUG && DebugProperties.isTrace(this))
	        LOG.enter(CLASSNAME, "setFolderChange", new Object[] {ff, folder});

	    // Cabinets and folders share one path: the member's domain and ownership are aligned with
	    // the folder before the member is placed in it.
	    setFolderPropertiesOnMember(ff, folder);

        if (DEBUG && DebugProperties.isTrace(this))
	        LOG.exit(CLASSNAME, "setFolderChange");
    }


    /**
     * @see wt.folder.FolderServiceSvr#setCabinetChange(CabinetMember,Cabinet)
     */
    public void setCabinetChange(CabinetMember cm, Cabinet cabinet)    throws WTException, FolderException
    {
        if (DEBUG && DebugProperties.isTrace(this))
	        LOG.enter(CLASSNAME, "setCabinetChange", new Object[] {cm, cabinet});

	    // Same routine as setFolderChange; this call compiles only because a Cabinet can stand as
	    // a Folder and a CabinetMember as a FolderEntry.
	    setFolderPropertiesOnMember(cm, cabinet);

        if (DEBUG && DebugProperties.isTrace(this))
	        LOG.exit(CLASSNAME, "setCabinetChange");
    }


    /**
     * @see wt.folder.FolderServiceSvr#getFolderReadOnly(String)
     */
    public Folder getFolderReadOnly(String locationPath)
        throws WTException, FolderNotFoundException
    {
        // Without an explicit container, the lookup runs against the classic container.
        return getFolderReadOnly(locationPath, WTContainerHelper.getClassicRef());
    }


    /**
     * @see wt.folder.FolderServiceSvr#getFolderReadOnly(String,WTContainerRef)
     */
    public Folder getFolderReadOnly(String locationPath, WTContainerRef classicRef)
        throws WTException, FolderNotFoundException
    {
        if (DEBUG && DebugProperties.isTrace(this))
	        LOG.enter(CLASSNAME, "getFolder(String, WTContainerRef)", new Object[] {locationPath, classicRef});

        // The container list and the path list are parallel one-element lists, so the single
        // answer sits at position 0 of the result.
        WTList cabinetList = new WTArrayList(1);
        cabinetList.add(classicRef);

        List locationPathList = new ArrayList(1);
        locationPathList.add(locationPath);

        WTList folderList = getFoldersByPathReadOnly(cabinetList, locationPathList);

        // Position 0 of the returned list holds the folder for the one path; its persistable is
        // cast to Folder.
        Folder folder = (Folder) folderList.getPersistable(0);

        if (DEBUG && DebugProperties.isTrace(this))
	        LOG.exit(CLASSNAME, "getFolder(String, WTContainerRef)", folder);

        return folder;
    }


    /**
     * @see wt.folder.FolderServiceSvr#findCabinetsReadOnly(AccessPermission,boolean)
     */
    public QueryResult findCabinetsReadOnly(final AccessPermission privilege, boolean includeGlobal)
        throws WTException
    {
        return findCabinetsReadOnly(privilege, includeGlobal, WTContainerHelper.getClassicRef());
    }


    /**
     * @see wt.folder.FolderServiceSvr#findCabinetsReadOnly(AccessPermission,boolean,WTContainerRef)
     */
    @SuppressWarnings({ "unchecked" })
    public QueryResult findCabinetsReadOnly(
        final AccessPermission privilege,
        final boolean includeGlobal,
        WTContainerRef containerRef)
        throws WTException
    {
        if (DEBUG && DebugProperties.isTrace(this))
		    LOG.enter(CLASSNAME, "findCabinetsReadOnly", new Object[] {privilege, new Boolean(includeGlobal), containerRef});

        QueryResult result;

        // A null privilege is rejected before any query is built.
        if (privilege == null)
            throw new NullPointerException();

        WTList containerRefSet = new WTArrayList(1);
        containerRefSet.add(containerRef);

        // The map is keyed by container reference; get returns null when FolderLogic produced no
        // entry for that container.
        WTKeyedMap containerToCabinetsMap =
            FolderLogic.getContainerToCabinetsMap(containerRefSet, includeGlobal, true, privilege);

        WTSet cabinets = (WTSet) containerToCabinetsMap.get(containerRef);

        // No entry for the container gives an empty QueryResult instead of null.
        if (cabinets == null)
        {
            result = new QueryResult();
        }
        else
        {
            // Copy the cabinets out of the WTSet into an ObjectVector.
            Vector persistables = new Vector(cabinets.persistableCollection());
            result = new QueryResult(new ObjectVector(persistables));
        }

        if (DEBUG && DebugProperties.isTrace(this))
		    LOG.exit(CLASSNAME, "findCabinetsReadOnly", result);

        return result;
    }


    /**
     * @see wt.folder.FolderServiceSvr#findSubFoldersReadOnly(Folder,AccessPermission)
     */
    @SuppressWarnings({ "unchecked" })
    public QueryResult findSubFoldersReadOnly(Folder folder, final AccessPermission privilege)
        throws WTException
    {
        if (DEBUG && DebugProperties.isTrace(this))
		    LOG.enter(CLASSNAME, "findSubFoldersReadOnly", new Object[] {folder, privilege});

        QueryResult result;

        WTCollection folders = new WTArrayList(1);
        folders.add(folder);

        // Only the single parent is passed, so the map holds at most one entry, keyed by that
        // folder.
        WTKeyedMap result_map =
            FolderLogic.getParentToSubFoldersMap(folders, true, privilege);

        WTSet subfolders = (WTSet) result_map.get(folder);

        if(subfolders == null)
        {
            result = new QueryResult();
        }
        else
        {
            // For any privilege other than READ, the subfolders are also checked for READ.
            // Example: privilege MODIFY and three subfolders, one not readable, leaves two in the
            // result.
            if (!privilege.equals(AccessPermission.READ))
            {
                WTKeyedHashMap accessMap =
                    AccessControlHelper.manager.getAccess(subfolders, AccessPermission.READ);

                // iter.remove changes the set taken from the map, which is local to this call.
                for (Iterator iter=subfolders.iterator(); iter.hasNext(); )
                    if (!((Boolean) accessMap.get(iter.next())).booleanValue())
                        iter.remove();
            }

            // Filtering can empty the set; an empty QueryResult is returned in that case.
            if(subfolders.isEmpty())
                result = new QueryResult();
            else {
                // Copy the subfolders out of the WTSet into an ObjectVector.
                Vector persistables = new Vector(subfolders.persistableCollection());
                result = new QueryResult(new ObjectVector(persistables));
            }
        }

        if (DEBUG && DebugProperties.isTrace(this))
		    LOG.exit(CLASSNAME, "findSubFoldersReadOnly", result);

        return result;
    }


    /**
     * @see wt.folder.FolderServiceSvr#findCabinetsReadOnly(String,boolean)
     */
    public QueryResult findCabinetsReadOnly(
        String permissionString,
        boolean includeGlobal)
        throws WTException
    {
        // The permission string is first converted to an AccessPermission, then the
        // classic-container overload handles the rest.
        return findCabinetsReadOnly(AccessPermission.toAccessPermission(permissionString), includeGlobal);
    }


    /**
     * @see wt.folder.FolderServiceSvr#getFolder(ObjectIdentifier)
     */
    public Folder getFolder(ObjectIdentifier objectIdentifier)
        throws WTException, FolderNotFoundException
    {
        // The identifier is placed in a one-element list so that getPersistable(0) can return the
        // object it identifies.
        WTList folderReferences = new WTArrayList(1);
        folderReferences.add(objectIdentifier);

        Folder folder =  (Folder) folderReferences.getPersistable(0);

        return folder;
    }


    /**
     * @see wt.folder.FolderServiceSvr#getParentFolder(ObjectIdentifier)
     */
    @SuppressWarnings({ "unchecked" })
    public Folder getParentFolder(ObjectIdentifier objectIdentifier)
        throws WTException, FolderNotFoundException
    {
        if (DEBUG && DebugProperties.isTrace(this))
		    LOG.enter(CLASSNAME, "getParentFolder", new Object[] { objectIdentifier });

        WTCollection folders = new WTArrayList(1);
        folders.add(objectIdentifier);

        // A null privilege is passed here, unlike the privilege-taking methods above.
        WTValuedMap subFolderToParent =
            FolderLogic.getSubFolderToParentMap(folders, true, null);

        // The value stored for this identifier is the parent; its persistable is cast to Folder.
        Folder folder = (Folder) subFolderToParent.getPersistable(objectIdentifier);

        if (DEBUG && DebugProperties.isTrace(this))
		    LOG.exit(CLASSNAME, "getParentFolder", folder);

        return folder;
    }

   public void prepareForCheckin(WTValuedMap folderMap) throws WTException
    {
    	   // setAccessEnforced returns the previous setting, which is kept so it can be put back.
    	   boolean saveAccessEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
    	   try
    	   {
    		   FolderLogic.prepareForCheckin(folderMap);
    	   }
    	   finally
    	   {
    		   // Restoring in finally means an exception from FolderLogic never leaves access
    		   // enforcement switched off for the rest of the session.
    		   SessionServerHelper.manager.setAccessEnforced(saveAccessEnforcement);
    	   }
    }


    /**
     * @see wt.folder.FolderServiceSvr#getCabinetsByNameReadOnly(WTList,List)
     */
    public WTList getCabinetsByNameReadOnly(
        final WTList containers,
        final List names)
        throws WTException
    {
        if (DEBUG && DebugProperties.isTrace(this))
    	    LOG.enter(CLASSNAME, "getCabinetsByNameReadOnly", new Object[] {containers, names});

        // A thin wrapper: the container list and the name list go straight to FolderLogic, and its
        // list is returned unchanged.
        WTList cabinets = FolderLogic.getCabinetsByName(containers, names, true, null);

        if (DEBUG && DebugProperties.isTrace(this))
	        LOG.exit(CLASSNAME, "getCabinetsByNameReadOnly", cabinets);

        return cabinets;
    }


    /**
     * @see wt.folder.FolderServiceSvr#getFoldersByPathReadOnly(WTList,List)
     */
    public WTList getFoldersByPathReadOnly(
        final WTList containers,
        final List paths)
        throws WTException
    {
        if (DEBUG && DebugProperties.isTrace(this))
        	LOG.enter(CLASSNAME, "getFoldersByPath", new Object[] {containers, paths});

        // Both lists are handed to FolderLogic as given; getFolderReadOnly relies on this with
        // one-element lists.
        WTList folders = FolderLogic.getFoldersByPath(containers, paths, false, null);

        if (DEBUG && DebugProperties.isTrace(this))
	        LOG.exit(CLASSNAME, "getFoldersByPath", folders);

        return folders;
    }


    /**
     * @see wt.folder.FolderServiceSvr#getContainerToCabinetsMapReadOnly(WTCollection,boolean,AccessPermission)
     */
    public WTKeyedMap getContainerToCabinetsMapReadOnly(
        final WTCollection containers,
        final boolean includeGlobal,
        final AccessPermission privilege)
        throws WTException
    {
        if (DEBUG && DebugProperties.isTrace(this))
    	    LOG.enter(CLASSNAME, "getContainerToCabinetsMapReadOnly", new Object[] {containers, new Boolean(includeGlobal), privilege});

        // The whole container-to-cabinets map is returned; callers look up their own keys and must
        // allow for missing entries.
        WTKeyedMap result =
            FolderLogic.getContainerToCabinetsMap(containers, includeGlobal, true, privilege);

        if (DEBUG && DebugProperties.isTrace(this))
	        LOG.exit(CLASSNAME, "getContainerToCabinetsMapReadOnly", result);

        return result;
    }


    /**
     * @see wt.folder.FolderServiceSvr#getParentToSubFoldersMapReadOnly(WTCollection,AccessPermission)
     */
    public WTKeyedMap getParentToSubFoldersMapReadOnly(
        final WTCollection parents,
        final AccessPermission privilege)
        throws WTException
    {
        if (DEBUG && DebugProperties.isTrace(this))
		    LOG.enter(CLASSNAME, "getParentToSubFoldersMapReadOnly", new Object[] {parents, privilege});

        // Returns the full parent-to-subfolders map; unlike findSubFoldersReadOnly, no extra READ
        // filtering is applied here.
        WTKeyedMap result =
            FolderLogic.getParentToSubFoldersMap(parents, true, privilege);

        if (DEBUG && DebugProperties.isTrace(this))
	        LOG.exit(CLASSNAME, "getParentToSubFoldersMapReadOnly", result);

        return result;
    }


    /**
     * @see wt.folder.FolderServiceSvr#getSubFolderToParentMapReadOnly(WTCollection,AccessPermission)
     */
    public WTValuedMap getSubFolderToParentMapReadOnly(
        final WTCollection subfolders,
        final AccessPermission privilege)
        throws WTException
    {
        if (DEBUG && DebugProperties.isTrace(this))
		    LOG.enter(CLASSNAME, "getSubFolderToParentMapReadOnly", new Object[] {subfolders, privilege});

        // Returns the full subfolder-to-parent map from FolderLogic as is.
        WTValuedMap result =
            FolderLogic.getSubFolderToParentMap(subfolders, true, privilege);

        if (DEBUG && DebugProperties.isTrace(this))
	        LOG.exit(CLASSNAME, "getSubFolderToParentMapReadOnly", result);

        return result;
    }


    /**
     * Aligns the member's domain and ownership with the given folder, then
     * sets the member's folder.
     */
    private void setFolderPropertiesOnMember(FolderEntry fe, Folder folder)
        throws WTException
    {
        // Domain update applies to DomainAdministered members only.
        if (fe instanceof DomainAdministered)
        {
            // The member is moved into the folder's domain only when the member inherits its
            // domain and the two domains differ, so a member with its own domain keeps it.
            DomainAdministered damember = (DomainAdministered) fe;
            if (damember.isInheritedDomain())
            {
                // The folder is cast to DomainAdministered whenever the member is one, so the
                // folder must also be DomainAdministered or a ClassCastException follows.
                if (! DomainAdministeredHelper.sameAdministrativeDomain(damember, (DomainAdministered) folder))
                {
                    // The folder is passed first and the member second; the final argument is
                    // false.
                    AdministrativeDomainServerHelper.manager.replaceAdministrativeDomain((DomainAdministered) folder, damember, false );
                }
            }
        }

        // Ownership update applies to Ownable members only.
        if (fe instanceof Ownable)
        {
            Ownable ownableSource = (Ownable) fe;
            // Cast only when the member is Ownable, so the folder must then be Ownable as well.
            Ownable ownableDependent = (Ownable) folder;
            // replaceOwnership runs only when the two ownerships differ, so a call with matching
            // owners changes nothing here.
            if (OwnershipHelper.sameOwnership(ownableSource, ownableDependent) == false)
                OwnershipServerHelper.service.replaceOwnership(ownableSource, ownableDependent, false);
        }

        // The folder is set last, after the domain and ownership steps; if either of them throws,
        // the member's folder is not changed.
        FolderHelper.setFolder(fe, folder);
    }
}
