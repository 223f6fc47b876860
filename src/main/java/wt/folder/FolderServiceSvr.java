package wt.folder;

import java.util.List;

import wt.access.AccessPermission;
import wt.fc.ObjectIdentifier;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

/**
 * The Folder Service is the default Windchill Services service for creating
 * folders and cabinets, and the default Windchill Services for referencing
 * objects in folders.
 *
 */
public interface FolderServiceSvr
{
    /**
     * Sets the location (folder) for the object.
     *
     * @param foldered The object whose location (folder) will be changed.
     * @param folder Folder to be assigned as the location for the persistable object.
     * @deprecated
     */
    @Deprecated
    public void setFolderChange( Foldered foldered, Folder folder )
        throws WTException, FolderException;

    /**
     * Sets the cabinet for the cabinet member.
     *
     * @param member The object whose cabinet will be changed.
     * @param cabinet Cabinet to be assigned as the location for the
     * object.
     *
     * @throws WTException
     */
    public void setCabinetChange( CabinetMember member, Cabinet cabinet )
        throws WTException, FolderException;

    /**
     * Finds a cabinet or folder by name, read only.
     *
     * @param cabinet The fully qualified name of the cabinet or folder.
     * @deprecated
     */
    @Deprecated
    public Folder getFolderReadOnly( String cabinet )
        throws WTException, FolderNotFoundException;

    /**
     * Finds a cabinet or folder by name for a specific container, read only.
     *
     * @param containerCabinetName The fully qualified name of the cabinet or folder.
     * @param ref The container reference for the org, product, or library.
     * @deprecated
     */
    @Deprecated
    public Folder getFolderReadOnly( String containerCabinetName, WTContainerRef ref )
        throws WTException, FolderNotFoundException;

    /**
     * Finds cabinets with the given access permission, read only.
     *
     * @param au The AccessPermission.
     * @param isPersonal True, true to get personal cabinets.
     * @deprecated
     */
    @Deprecated
    public QueryResult findCabinetsReadOnly( AccessPermission au, boolean isPersonal )
        throws WTException;

    /**
     * Finds cabinets in the context with the given access permission, read only.
     *
     * @param au  The AccessPermission.
     * @param isPersonal  True, true to get personal cabinets.
     * @param containerRef The container reference (org, product, library).
     * @deprecated
     */
    @Deprecated
    public QueryResult findCabinetsReadOnly( AccessPermission au, boolean isPersonal, WTContainerRef containerRef )
        throws WTException;

    /**
     * Finds subfolders with the given access permission, read only.
     *
     * @param folder The folder to search.
     * @param au The AccessPermission.
     * @deprecated
     */
    @Deprecated
    public QueryResult findSubFoldersReadOnly( Folder folder, AccessPermission au )
        throws WTException;

    /**
     * Returns the query results for the given name and isPersonal flag, read only.
     *
     * @param name  The name of the cabinet.
     * @param isPersonal The isPersonal flag.
     * @deprecated
     */
    @Deprecated
    public QueryResult findCabinetsReadOnly( String name, boolean isPersonal )
        throws WTException;


    /**
     * Finds the specfified cabinet or folder for the given object identifier
     *
     * @param contextId  The id of the cabinet.
     * @deprecated
     */
    @Deprecated
    public Folder getFolder( ObjectIdentifier contextId )
        throws WTException, FolderNotFoundException;

    /**
     * Finds the parent cabinet or folder for the object identifier
     *
     * @param contextId  The id of the object.
     * @deprecated
     */
    @Deprecated
    public Folder getParentFolder( ObjectIdentifier contextId )
        throws WTException, FolderNotFoundException;



    /**
     * Prepares the given objects, mapped to their folders, for check-in.
     *
     * @param objectsToFolders The objects mapped to their folders
     */
    public void prepareForCheckin( WTValuedMap objectsToFolders )
        throws WTException;


    /**
     * Gets the cabinets with the specified names, read only.
     *
     * @param cabinets a list of cabinets
     * @param names a List of cabinet names
     *
     * @exception WTException
     */
    public WTList getCabinetsByNameReadOnly( WTList cabinets, List names )
        throws WTException;


    /**
     * Gets the folders with the specified paths, read only.
     *
     * @param folders a list of folders
     * @param paths a List of folder paths
     *
     * @exception WTException
     */
    public WTList getFoldersByPathReadOnly( WTList folders, List paths )
        throws WTException;

    /**
     * Gets a map of containers to their cabinets, read only.
     *
     * @param containers the containers
     * @param isPersonal true to search for personal cabinets; false to search for
     * public cabinets
     * @param permission the access permission to verify for each object
     *
     * @exception WTException
     */
    public WTKeyedMap getContainerToCabinetsMapReadOnly( WTCollection containers, boolean isPersonal, AccessPermission permission )
        throws WTException;

    /**
     * Gets a map of parent folders to their subfolders, read only.
     *
     * @param parents the parent folders
     * @param permission the access permission to verify for each object
     *
     * @exception WTException
     */
    public WTKeyedMap getParentToSubFoldersMapReadOnly( WTCollection parents, AccessPermission permission )
        throws WTException;


    /**
     * Gets a map of subfolders to their parent folders, read only.
     *
     * @param subFolders the subfolders
     * @param permission the access permission to verify for each object
     *
     * @exception WTException
     */
    public WTValuedMap getSubFolderToParentMapReadOnly( WTCollection subFolders, AccessPermission permission )
        throws WTException;

}
