package wt.folder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The Folder Service is the default Windchill Services service for creating folders and cabinets and
 * the default Windchill Services service for referencing objects in folders.
 */
@RemoteInterface()
public interface FolderService {

  /**
   * The separator that delimits the hierarchy levels in a folder path.
   */
  final char FOLDER_SEPARATOR = '/';

  /**
   * The root level folder path prefix.
   */
  final char FOLDER_ROOT = FOLDER_SEPARATOR;

  /**
   * Adds a shortcut to a cabinet-based object in a folder.
   * 
   * @param folder The folder to hold the shortcut.
   * @param target The object the shortcut points to.
   * @return The new shortcut.
   */
  public Shortcut addShortcut(Folder folder, CabinetBased target) throws WTException;

  /**
   * Assigns a location (folder) to the objects in a collection.
   * 
   * @param foldered The collection of persistable objects.
   * @param folder Folder to be assigned as the location for all objects in the collection.
   */
  @Deprecated
  public WTCollection assignLocation(WTCollection foldered, Folder folder) throws WTException;

  /**
   * Assigns locations (folders) to objects.
   */
  @Deprecated
  public WTValuedMap assignLocations(WTValuedMap links) throws WTException;

  /**
   * Changes the location (folder) for a foldered object.
   * 
   * @param element The object whose location (folder) will be changed.
   * @param folder Folder to be assigned as the location for the object.
   */
  @Deprecated
  public Foldered changeFolder(Foldered element, Folder folder) throws WTException;

  /**
   * Changes the folder of a folder entry.
   */
  public FolderEntry changeFolder(FolderEntry element, Folder folder) throws WTException;

  /**
   * Changes the folders of the entries in the map.
   */
  public WTSet changeFolder(WTValuedMap links) throws WTException;

  /**
   * Creates a new cabinet.
   * 
   * @param name The name of the cabinet.
   * @param domain The domain for the cabinet.
   * @param description The description of the cabinet.
   * @param container The name of the container.
   * @param isPersonal To create a personal cabinet isPersonal will be set to true. For a public
   *  (shared) cabinet, this will be set to false.
   * @return The new cabinet.
   */
  @Deprecated
  public Cabinet createCabinet(String name, String domain, String description, String container, boolean isPersonal)
    throws WTException;

  /**
   * Creates a new cabinet with the specified properties.
   * 
   * @param name The name of the cabinet.
   * @param domain The domain for the cabinet.
   * @param description The description of the cabinet.
   * @param owner The owner of the cabinet.
   * @param isPersonal To create a personal cabinet isPersonal will be set to true. For a public
   *   (shared) cabinet, this will be set to false.
   * @return The new cabinet.
   */
  @Deprecated
  public Cabinet createCabinet(String name, AdminDomainRef domain, String description, WTPrincipal owner, boolean isPersonal)
    throws WTException;

  /**
   * Creates a new cabinet.
   */
  @Deprecated
  public Cabinet createCabinet(String name, String domain, String description, String container) throws WTException;

  /**
   * Creates a new cabinet with the specified properties.
   * 
   * @param name The name of the cabinet.
   * @param domain The domain for the cabinet.
   * @param description The description of the cabinet.
   * @param ref The container reference (org, product, library).
   * @return The new cabinet.
   */
  public Cabinet createCabinet(String name, AdminDomainRef domain, String description, WTContainerRef ref) throws WTException;

  /**
   * Creates a new personal cabinet for the specified owner.
   * 
   * @param owner The owner of the personal cabinet.
   * @return cabinet The new cabinet.
   */
  public Cabinet createPersonalCabinet(WTPrincipal owner) throws WTException;

  /**
   * Gets all folders below the referenced folder.
   */
  public WTCollection getAllDescendantFolders(WTReference folderRef) throws WTException;

  /**
   * Creates a new subfolder with default properties.
   * 
   * @param folderPath The fully qualified name of the subfolder.
   */
  public SubFolder createSubFolder(String folderPath) throws WTException;

  /**
   * Gets the folder path of a cabinet-based object.
   */
  public String getFolderPath(CabinetBased cabinetBased) throws WTException;

  /**
   * Finds cabinets by name.
   * 
   * @param name The cabinet name.
   * @param isPersonal True to find personal cabinets.
   * @return Query results with the cabinets.
   */
  @Deprecated
  public QueryResult findCabinets(String name, boolean isPersonal) throws WTException;

  /**
   * Gets the names of the cabinets owned by the specified container.
   * 
   * @param ref The container reference for the org, product, or library.
   * @return Vector of cabinet names.
   */
  @Deprecated
  public Vector getCabinetNames(WTContainerRef ref) throws WTException;

  /**
   * Finds the objects in a cabinet or folder.
   * 
   * @param folder The cabinet or folder to search.
   * @return Query results that include the objects in the folder.
   */
  public QueryResult findFolderContents(Folder folder) throws WTException;

  /**
   * Finds the objects of a specified type in a cabinet or folder.
   * 
   * @param folder The cabinet or folder to search.
   * @param folderedType The type of persitable object.
   * @return Query results that include the objects in the folder.
   */
  @Deprecated
  public QueryResult findFolderContents(Folder folder, Class folderedType) throws WTException;

  /**
   * Finds the objects of a specified type in a set of cabinet or folders.
   * 
   * @param folder The cabinets or folders to search.
   * @param folderedType The type of persitable object.
   * @return Query results that include the objects in the folders.
   */
  @Deprecated
  public QueryResult findFolderContents(Folder[] folder, Class folderedType) throws WTException;

  /**
   * Finds the objects of a specified type in a set of cabinet or folders.
   * 
   * @param folder The cabinets or folders to search.
   * @param folderedType The type of persitable object.
   * @return Query results that include the objects in the folders.
   */
  @Deprecated
  public QueryResult findFolderContents(Folder[] folder, Class folderedType, boolean recurse) throws WTException;

  /**
   * Finds the objects of a specified folder in a list of product and library containers.
   * 
   * @param folder The fully qualified path of a private or shared cabinet or folder.
   * @param contexts List of contexts to search for the specified folder.
   * @return Query results that include the objects in the specified folder.
   */
  @Deprecated
  public QueryResult findFolderContents(String folder, WTContainerRef contexts[]) throws WTException;

  /**
   * Finds the objects of a specified type in a folder that can be found in one of the specified contexsts.
   * 
   * @param folder The fully qualified path of a private or shared cabinet or folder.
   * @param folderedType The type of persitable object.
   * @param contexts List of contexts to search for the specified folder.
   * @return Query results that include the objects in the specified folder and context.
   */
  @Deprecated
  public QueryResult findFolderContents(String folder, WTContainerRef contexts[], Class folderedType) throws WTException;

  /**
   * Finds the shortcut objects for a cabinet-based object.
   * 
   * @param cabinetBased The cabinet-based object.
   * @return Query results that include the shortcuts.
   */
  public QueryResult findShortcuts(CabinetBased cabinetBased) throws WTException;

  /**
   * Finds the subfolders in a folder.
   * 
   * @param folder The folder to search.
   * @return Query results that include subfolders in the folder.
   */
  public QueryResult findSubFolders(Folder folder) throws WTException;

  /**
   * Finds subfolders for the specified folder and folder path.
   * 
   * @param folder The folder to search.
   * @param subFolderPattern The name of the subfolder to find.
   * @return Query results with subfolders.
   */
  @Deprecated
  public QueryResult findSubFolders(Folder folder, String subFolderPattern) throws WTException;

  //  Getters
  /**
   * Gets the cabinet with the given name.
   */
  @Deprecated
  public Cabinet getCabinet(String cabinet) throws WTException, FolderNotFoundException;

  /**
   * Restores the specified cabinet owned by the context container.
   * 
   * @param containerCabinetName The name of the cabinet.
   * @param ref The container reference for the org, product, or library.
   * @return The specified cabinet.
   */
  public Cabinet getCabinet(String containerCabinetName, WTContainerRef ref) throws WTException;

  /**
   * Gets the folder for a folder entry.
   * 
   * @param folderEntry FolderEntry object
   */
  public Folder getFolder(FolderEntry folderEntry) throws WTException;

  /**
   * Restores the specified public or private cabinet or folder.
   * 
   * @param cabinet The fully qualified name of the cabinet or folder.
   */
  @Deprecated
  public Folder getFolder(String cabinet) throws WTException, FolderNotFoundException;

  /**
   * Restores the specified cabinet or folder relative to the specified context container.
   * 
   * @param containerCabinetName The fully qualified name of the cabinet or folder.
   * @param ref The container reference for the org, product, or library.
   */
  public Folder getFolder(String containerCabinetName, WTContainerRef ref) throws WTException;

  /**
   * Gets a folder entry.
   * 
   * @param containerCabinetName The name of the folder entry.
   * @param ref The container reference for the org, product, or library.
   */
  public FolderEntry getFolderEntry(String containerCabinetName, WTContainerRef ref) throws WTException;

  /**
   * Gets the folder entry at the given path.
   */
  public FolderEntry getFolderEntry(String path) throws WTException;

  /**
   * Gets the location (folder) of the specified object.
   * 
   * @param cabinetBased Cabinet-based object.
   */
  public String getLocation(CabinetBased cabinetBased) throws WTException;

  /**
   * Gets the personal cabinet of the user.
   * 
   * @return The personal cabinet.
   */
  public Cabinet getPersonalCabinet(WTPrincipal owner) throws WTException, FolderNotFoundException;

  /**
   * Gets the folder of a foldered object.
   */
  @Deprecated
  public Folder getFolder(Foldered element) throws WTException;

  /**
   * Creates a new subfolder with specified properties.
   * 
   * @param folderPath The fully qualified name of the subfolder.
   * @param adminDomain The admin domain object where the new folder will reside. 
   */
  @Deprecated
  public SubFolder createSubFolder(String folderPath, AdminDomainRef adminDomain) throws WTException;

  /**
   * Creates a new subfolder with specified properties.
   * 
   * @param folderPath The fully qualified name of the subfolder.
   * @param adminDomain The admin domain object where the new folder will reside.
   * @param ref The container reference (org, product, library).
   */
  public SubFolder createSubFolder(String folderPath, AdminDomainRef adminDomain, WTContainerRef ref) throws WTException;

  /**
   * Creates a new subfolder with default properties.
   * 
   * @param folderPath The fully qualified name of the subfolder.
   * @param ref The container reference (org, product, library).
   */
  public SubFolder createSubFolder(String folderPath, WTContainerRef ref) throws WTException;

  /**
   * Creates a new personal cabinet with the specified properties.
   * 
   * @param owner The owner of the cabinet.
   * @param adminDomain The admin domain object where the new cabinet will reside.
   */
  public Cabinet createPersonalCabinet(WTPrincipal owner, AdminDomainRef adminDomain) throws WTException;

  /**
   * Creates a new personal cabinet with the specified properties.
   * 
   * @param owner The owner of the cabinet.
   * @param domain The domain owner of the cabinet.
   * @param description The description of the cabinet.
   */
  @Deprecated
  public Cabinet createPersonalCabinet(String owner, AdminDomainRef domain, String description) throws WTException;

  /**
   * Updates the cabinet.
   * 
   * @param cabinet The cabinet to be updated.
   * @param description The description of the cabinet.
   * @param domain The admin domain object where the cabinet will reside.
   */
  public Cabinet updateCabinet(Cabinet cabinet, String description, AdminDomainRef domain) throws WTException,
    WTPropertyVetoException;

  /**
   * Updates the subfolder.
   * 
   * @param subFolder The SubFolder to be updated.
   * @param name The name of the SubFolder.
   * @param domain The admin domain object where the subfolder will reside.
   * @param isLibraryMountable The flag indicating if the subfolder is library mountable.
   */
  public SubFolder updateSubFolder(SubFolder subFolder, String name, AdminDomainRef domain, boolean isLibraryMountable)
    throws WTException, WTPropertyVetoException;

  /**
   * Finds the subfolders of a folder with the given access permission.
   */
  @Deprecated
  public QueryResult findSubFolders(Folder folder, AccessPermission au) throws WTException;

  /**
   * Finds cabinets with the given access permission.
   */
  @Deprecated
  public QueryResult findCabinets(AccessPermission au, boolean isPersonal) throws WTException;

  /**
   * Finds the cabinets in the context with access permissions.
   * 
   * @param accessPermission The AccessPermission.
   * @param isPersonal True, true to get personal cabinets.
   * @param containerRef The container reference  (org, product, library).
   */
  @Deprecated
  public QueryResult findCabinets(AccessPermission accessPermission, boolean isPersonal, WTContainerRef containerRef)
    throws WTException;

  /**
   * Gets the folder for a path name in the product or library container.
   * 
   * @param folderPath the folder path from the root of the container
   * @param ref the container reference
   * @return the folder for the path name
   * @exception WTException
   */
  public Folder saveFolderPath(String folderPath, WTContainerRef ref) throws WTException;

  /**
   * Deprecated. Raw ArrayList in and out, so element types are not checked at compile time.
   */
  @Deprecated
  public ArrayList getFolderPathsFromFolderOids(ArrayList oidStringList) throws WTException;

  /**
   * Deprecated. Raw List parameter and HashMap result; key and value types are not declared.
   */
  @Deprecated
  public HashMap getFolders(List oidList) throws WTException;

  /**
   * Deprecated. Raw List parameter and ArrayList result; element types are not declared.
   */
  @Deprecated
  public ArrayList getMemberships(List roleAObjectRefStringList) throws WTException;

  /**
   * Gets a map of foldered objects to their folders.
   */
  @Deprecated
  public WTValuedMap getFolderedToFolderMap(WTCollection c) throws WTException;

  /**
   * Gets those of the given objects that are in personal cabinets.
   * 
   * @param objects The objects to check.
   * @return Objects in personal cabinets
   */
  public WTSet getObjsInPersonalCabinets(WTCollection objects) throws WTException;

  /**
   * Gets a map of containers to their cabinets.
   * 
   * @param containers The containers.
   * @param isPersonal True to get personal cabinets.
   */
  public WTKeyedMap getContainerToCabinetsMap(WTCollection containers, boolean isPersonal) throws WTException;

  /**
   * Gets a map of containers to their cabinet names.
   */
  public WTKeyedMap getContainerToCabinetNamesMap(WTCollection containers, boolean isPersonal) throws WTException;

  /**
   * Gets a map of parent folders to their subfolders.
   */
  public WTKeyedMap getParentToSubFoldersMap(WTCollection containers) throws WTException;

  /**
   * Gets a map of cabinet-based objects to their cabinets.
   */
  public WTValuedMap getCabinetBasedToCabinetMap(WTCollection cabinetBaseds) throws WTException;

  /**
   * Gets a map of cabinet-based objects to their folders.
   */
  public WTValuedMap getCabinetBasedToFolderMap(WTCollection cabinetBaseds) throws WTException;

  /**
   * Gets a map of folder entries to their folder memberships.
   */
  public WTValuedMap getEntryToMembershipMap(WTCollection entries) throws WTException;

  /**
   * Gets a map of cabinet-based objects to their locations.
   */
  public WTKeyedMap getCabinetBasedToLocationMap(WTCollection cabinetBaseds) throws WTException;

  /**
   * Gets a map of cabinet-based objects to their folder paths.
   */
  public WTKeyedMap getCabinetBasedToPathMap(WTCollection cabinetBaseds) throws WTException;

  /**
   * Secure variant of getCabinetBasedToPathMap.
   */
  public WTKeyedMap getCabinetBasedToPathMapSecure(WTCollection cabinetBasedParents) throws WTException;

  /**
   * Gets the cabinets with the specified names.
   * 
   * @param cabinets a list of cabinets
   * @param names a List of cabinet names
   * @exception WTException
   */
  public WTList getCabinetsByName(WTList cabinets, List names) throws WTException;

  /**
   * Gets the folders with the specified paths.
   * 
   * @param folders a list of folders
   * @param paths a List of folder paths.
   */
  public WTList getFoldersByPath(WTList folders, List paths) throws WTException;

  /**
   * Gets a map of folders to their contents of the given class.
   */
  public WTKeyedMap getFolderToContentsMap(WTSet folders, Class contentsClass, boolean includeIteratees)
    throws WTException;

  /**
   * Creates subfolders in the specified container.
   * 
   * @param foldersByName a Map of folders by name
   * @param container a container reference
   * @exception WTException
   */
  public WTSet createSubFolders(HashMap foldersByName, WTContainerRef container) throws WTException;

  /**
   * Gets a map of users to their cabinets.
   */
  public WTValuedMap getUserToCabinetMap(WTCollection c) throws WTException;

  /**
   * Determines if the passed in objects are in personal cabinets.
   * 
   * @param object The object to determine if it resides in a personal cabinet.
   * @return True of false based on if the object parameter is in a personal cabinet.
   */
  public boolean inPersonalCabinet(final CabinetBased object) throws WTException;

  /**
   * Gets a map of cabinet-based objects to their folders.
   */
  public WTValuedMap getCabinetBasedToFolderMap(WTCollection objs, boolean isOwner) throws WTException;

}
