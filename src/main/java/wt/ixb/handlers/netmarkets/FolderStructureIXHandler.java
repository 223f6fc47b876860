package wt.ixb.handlers.netmarkets;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.access.ixb.handlers.forattributes.ExpImpForAdHocAclEntrySetAttr;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.folder.StandardFolderService;
import wt.folder.SubFolder;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.Project2;
import wt.query.QuerySpec;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.notebook.FolderedBookmark;

/**
 * Handler for folder structure information. This handler is import-only;
 * its exportObject method always throws. The static export methods write
 * the folder structure into an element supplied by the caller.
 */
@ExportableType(handlerType = "Class", generateCode = false, isOnlyImport=true, rootTag = "FolderStructure")
public class FolderStructureIXHandler extends _FolderStructureIXHandler
{
	private static final String _rb = "wt.ixb.handlers.netmarkets.NMIxResources";
	private static final int[] FROM_INDICES = {0,1};
	private static final NMProjectConstants.FolderStructInfo folderTags = 
		new NMProjectConstants.FolderStructInfo();
	private static final NMProjectConstants.FolderAclInfo aclTags = 
		new NMProjectConstants.FolderAclInfo();
	private static final NMProjectConstants.TeamInfo teamTags = 
		new NMProjectConstants.TeamInfo();
	private static String sRootFolderName = "//";
	
	/**
	 * This handler is not exportable so include method exportObject that
	 * always throws an exception.
	 * @param object the parameter is ignored
	 * @param exporter the exporter parameter, ignored
	 * @throws WTException 
	 */
	public void exportObject(Object object, Exporter exporter) throws WTException 
	{
		throw new WTException(_rb, NMIxResources.EXPORT_NOT_SUPPORTED, new Object[] {"FolderStructure"});
	}

	/**
	 * Export the folder structure. Folder ACLs are not exported.
	 * @param element the IxbElement that will contain the exported folder information
	 * @param exporter the IXB facility that manages the export
	 * @throws WTException
	 */
	public static void exportFolderStructure(IxbElement element, Exporter exporter) 
			throws WTException
	{
		exportFolderStructure(element, false, exporter);
	}
	
	/**
	 * Export the folder structure. Folder links are not exported.  
	 * @param element the IxbElement that will contain the exported folder information
	 * @param includeFolderAcls when true export the folder ACLs for the team
	 * @param exporter the IXB facility that manages the export
	 * @throws WTException
	 */
	public static void exportFolderStructure(IxbElement element, boolean includeFolderAcls, 
											 Exporter exporter) 
			throws WTException
	{
		exportFolderStructure(element, includeFolderAcls, false, exporter);
	}
	
	/**
	 * Export the folder structure, ACLs, and links for the container.
	 * @param element the IxbElement that will contain the exported folder information
	 * @param includeFolderAcls when true export the folder ACLs for the team
	 * @param includeFolderLinks when true export the links in the exported folders
	 * @param exporter the IXB facility that manages the export
	 * @throws WTException
	 */
	public static void exportFolderStructure(IxbElement element, boolean includeFolderAcls,
			boolean includeFolderLinks,
			Exporter exporter) throws WTException
	{
		Folder cabinet;	
		WTContainerRef ref = exporter.getSourceContainerRef();		
		// The structure always starts at the source container's default cabinet.
		cabinet = ref.getReferencedContainer().getDefaultCabinet();	

		if (cabinet == null)
		{
			throw new WTRuntimeException(AdministrativeDomainHelper.DEFAULT_DOMAIN + 
										 " not found");
		}
		exportFolderStructure(cabinet, element, includeFolderAcls, includeFolderLinks, exporter);
	}
	
	/**
	 * Export the folder structure. Links in the folder are not exported.
	 * @param cabinet the folder to export
	 * @param element the IxbElement that will contain the exported folder information
	 * @param includeFolderAcls when true export the folder ACLs for the team
	 * @param exporter the IXB facility that manages the export
	 * @throws WTException
	 */
	public static void exportFolderStructure(Folder cabinet, IxbElement element, boolean includeFolderAcls, 
											 Exporter exporter) 
			throws WTException
	{
		exportFolderStructure(cabinet, element, includeFolderAcls, false, exporter);
	}
	
	/**Export all the subfolders contained in a folder. The folder names
	 * are indicated by <nestedFolder> tags.
	 * 
	 * @param ref the domain of the parent folder
	 * @param folder the parent folder containing other folders
	 * @param includeFolderAcls when true export the folder ACLs for the team
	 * @param element the element which will contain the exported folder information
	 * @param exporter the IXB facility that manages the export
	 * @throws WTException
	 */
	public static void exportNestedFolder(AdminDomainRef ref, SubFolder folder, boolean includeFolderAcls, 
											IxbElement element, Exporter exporter) 
			throws WTException
	{
		IxbElement subfolder = element.addElement("nestedFolder");
		String folderName = folder.getFolderPath();
		// Only the last path segment is written; the full path is rebuilt on import from the
		// parent path.
		folderName = folderName.substring(folderName.lastIndexOf("/") + 1);
		subfolder.addValue("name", folderName);
		AdminDomainRef adRef = folder.getDomainRef(); 
			
		// A domain is written only when the folder sets its own, so an inheriting folder inherits
		// again on import.
		if (false == folder.isInheritedDomain())
		{
			AdministrativeDomain ad = (AdministrativeDomain)adRef.getObject(); 
			String path = AdministrativeDomainHelper.manager.getPathOfDomain(adRef);
			subfolder.addValue("domainName", path);
		}
		
		if (includeFolderAcls)
		{			
			IxbHndHelper.exportAttribute(ExpImpForAdHocAclEntrySetAttr.class, folder, subfolder, exporter);
		}
		
		QueryResult folders = FolderHelper.service.findSubFolders(folder);
		
		while (folders.hasMoreElements())
		{
			SubFolder child = (SubFolder)folders.nextElement();
			exportNestedFolder(adRef, child, includeFolderAcls, subfolder, exporter);
		}
	}
	

	/**
	 * Export the folder structure. The tag specifies the root folder in the 
	 * structure. When the folder structure contains folder links, links 
	 * in the top-level folder will be exported.
	 * @param folder the folder to export
	 * @param includeFolderAcls when true export the folder ACLs for the team
	 * @param includeFolderLinks when true export the links in the exported folders
	 * @param element the IxbElement that will contain the exported folder information
	 * @param exporter the IXB facility that manages the export
	 * @throws WTException
	 */
	public static void exportFolderStructure(Folder folder, IxbElement element, 
			boolean includeFolderAcls, boolean includeFolderLinks,
			Exporter exporter) throws WTException
	{
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:exportFolderStructure" + 
					": folder = " + folder.getName() + 
					", acls = " + includeFolderAcls + 
					", links = " + includeFolderLinks);
		}
		String folderPath = folder.getFolderPath();

		element.addValue("cabinet", folderPath);
		AdminDomainRef dmref = null;

		if (folder instanceof Cabinet) 
		{
			dmref = ((Cabinet)folder).getDomainRef();
		}
		else if (folder instanceof SubFolder)
		{
			dmref = ((SubFolder)folder).getDomainRef();
		}
		else 
		{
			if (NMImportProperties.VERBOSE)
			{
				System.out.println("FolderStructureIXHandler:exportFolderStructure: folder = " + 
						folder.getName() + " not instance of Cabinet or SubFolder");
			}
			return;
		}

		String domainName = AdministrativeDomainHelper.manager.getPathOfDomain(dmref);
		element.addValue("domainName", domainName);
		// The root path is always "/", so on import the root resolves to the cabinet itself.
		element.addValue("rootPath", "/");

		if (includeFolderAcls)
		{				
			IxbHndHelper.exportAttribute(ExpImpForAdHocAclEntrySetAttr.class, folder, element, exporter);
		}

		QueryResult folders = FolderHelper.service.findSubFolders(folder);

		List<Folder> listOfFolders = new ArrayList<Folder>();

		while (folders.hasMoreElements())
		{
			SubFolder subFolder = (SubFolder)folders.nextElement();
			exportNestedFolder(dmref, subFolder, includeFolderAcls, element, exporter);
		}

		// Links are queried for the whole container, not just this folder, whenever
		// includeFolderLinks is set.
		OrderedFolder orderedFolder = new OrderedFolder(folder, false);

		if (includeFolderLinks)
		{
			QueryResult links = findFolderLinks(folder.getContainerReference());
			while (links.hasMoreElements())
			{
				FolderedBookmark link = (FolderedBookmark)links.nextElement();
				FolderLinkIxHandler.exportFolderLink(link, element, exporter);
			}
		}
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:exportFolderStructure - OUT");
		}
	}

	/**
	 * Read the top level folder path for this structure or link and return it.
	 * @param element
	 * @return the cabinet path, starting with "/"
	 * @throws WTException
	 */
	private String getCabinet(IxbElement element, Importer importer) throws WTException
	{
		String cabinet = element.getValue("cabinet");
		// Blank or missing cabinet values fail the import; a value without a leading slash gets
		// one, so "Default" becomes "/Default".
		if (cabinet == null || cabinet.trim().equals(""))
		{
			throw new WTException(_rb, NMIxResources.NO_CABINET_FOR_FOLDER, null);
		}
		cabinet = cabinet.trim();
		if (cabinet.startsWith("/") == false)
		{
			cabinet = "/" + cabinet;
		}		
		return cabinet;
	}

	/**
	 * Import the top level domain for this
	 * folder structure or link and return it.
	 * @param element
	 * @param importer
	 * @return the domain found or null if none found
	 * @throws WTException
	 */
	private AdminDomainRef getTopDomain(IxbElement element, Importer importer)
	throws WTException
	{
		WTContainerRef ref = importer.getTargetContainerRef();
		if ( null == ref )
		{
			throw new WTRuntimeException("Null container reference");
		}
		String dn = element.getValue("domainName");
		AdminDomainRef topDomain = null; 

		// A blank domain falls back to the target container's default domain.
		if (null == dn || dn.trim().equals(""))
		{
			topDomain = ref.getReferencedContainer().getDefaultDomainReference();
		}
		else
		{
			dn = dn.trim();
			if (dn.startsWith("/") == false)
			{
				dn = "/" + dn;
			}				
			topDomain = AdminDomainRef.newAdminDomainRef(
					AdministrativeDomainHelper.manager.getDomain(dn, ref));
		}	
		return topDomain;
	}

	/**
	 * Determine the root path of the imported
	 * folder structure or link and return it.
	 * @param cabinet the string indicating the cabinet name
	 * @param domain the domain used to look up the cabinet
	 * @param element the element from which to obtain the folder's root path if there is one
	 * @param importer
	 * @return the root path of the folder structure
	 * @throws WTException
	 */
	private String getRootPath(String cabinet, AdminDomainRef domain, IxbElement element, 
							   Importer importer) 
			throws WTException
	{
		WTContainerRef ref = importer.getTargetContainerRef();
		Folder cab = IxbHndHelper.getFolder(cabinet, domain, ref);

		StringBuffer path = new StringBuffer(cab.getFolderPath());
		String rootPath = element.getValue("rootPath");		
		rootPath = constructFolderPath(cab.getFolderPath(), rootPath);
		
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:root path = " + rootPath);
		}		
		Folder folder = null;
		folder = FolderHelper.service.getFolder(rootPath, ref);
		
		if (null == folder)
		{
			throw new WTException(_rb, NMIxResources.CANNOT_FIND_ROOT_FOLDER, null);
		}
		return rootPath;
	}

	/**
	 * Remove all permissions
	 * @param controlled the object
	 * @param key The key whose permissions should be removed
	 * @return the updated object
	 * @throws WTException
	 */
	public AdHocControlled removePermissions(AdHocControlled controlled, AdHocAccessKey key)
		throws WTException
	{		
		Transaction     trx = new Transaction();
		AdHocControlled folder = null;
		
		try
		{
			trx.start();
			folder = (AdHocControlled)ProjMgmtServerHelper.lock(controlled);
			folder = AccessControlHelper.manager.removePermissions(folder, key);
			// The flag false is passed to update here, unlike the reset in resetFolderAcl.
			PersistenceServerHelper.manager.update(folder, false);			
			trx.commit();
			trx = null;
		}
		finally
		{
			if (null != trx)
			{
				trx.rollback();
			}
		}
		
		return folder;
	}	
	
	/**Import one or more nested subfolders. Each nested folder is
	 * created under the root path with the specified name, and its own
	 * nested folders are imported recursively.
	 *  
	 * @param cabinet the cabinet path
	 * @param topDomain the domain used when a folder names none
	 * @param rootPath the path of the parent folder
	 * @param element the element used importing the folder information
	 * @param importer the IXB facility that managing the import
	 * @throws WTException
	 */
	public void importNestedFolder(String cabinet, AdminDomainRef topDomain, String rootPath, 
											  IxbElement element, Importer importer) 
			throws WTException
	{
		List folderContext = new ArrayList();
		WTContainerRef ref = importer.getTargetContainerRef();
		
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:importNestedFolder:ENTER");
			System.out.println("FolderStructureIXHandler:Cabinet = " + cabinet);
			System.out.println("FolderStructureIXHandler:domain = " + topDomain.getName() + "(" +
					topDomain + ")");
			System.out.println("FolderStructureIXHandler:root path = " + rootPath);
			System.out.println("FolderStructureIXHandler:container = " + ref.getName() + "(" + ref + ")");
		}
		
		Enumeration folders = element.getElements("nestedFolder");
		
		while (folders.hasMoreElements())
		{
			// A folder that names no domain is created with an inherited domain; setting a domain
			// below turns this off.
			boolean existsInParentOnly = true;
			IxbElement e = (IxbElement)folders.nextElement();
			String folderName = e.getValue("name");
			String folderDomain = e.getValue("domainName");
			
			if (NMImportProperties.VERBOSE)
			{
				System.out.println("FolderStructureIXHandler:folder name: " + folderName);
				System.out.println("FolderStructureIXHandler:folder domain name: " + folderDomain);
			}
			
			AdminDomainRef domain = topDomain;
			
			if (null != folderDomain && folderDomain.trim().length() > 0)
			{
				folderDomain = folderDomain.trim();
				
				if (folderDomain.startsWith("/") == false)
				{
					folderDomain = "/" + folderDomain;
				}
				AdministrativeDomain ad = AdministrativeDomainHelper.manager.getDomain(folderDomain, ref);
				
				if (NMImportProperties.VERBOSE)
				{
					System.out.println("FolderStructureIXHandler:folder domain: " + ad);
				}
				
				domain = AdminDomainRef.newAdminDomainRef(ad);
				existsInParentOnly = false;
			}
			String newFolder = constructFolderPath(rootPath, folderName);
			
			if (NMImportProperties.VERBOSE)
			{
				System.out.println("FolderStructureIXHandler:new folder name = " + newFolder + 
						", exists = " + FolderStructureIXHandler.folderExists(newFolder, ref));
			}
			SubFolder folder = (SubFolder)FolderStructureIXHandler.getFolder(newFolder, ref);
			
			if (null == folder)
			{
				folderContext.add(newFolder);
				
				ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_OBJECT, folderContext.toArray(), 
						2);
			
				try
				{
					setAccessForContainerCreator(importer);
					// When the element names no domain of its own, null is passed so the new
					// folder inherits its parent's domain; the top domain is used only to resolve
					// a fallback lookup.
					folder = FolderHelper.service.createSubFolder(newFolder, existsInParentOnly ? 
							null : domain, ref);
					// When the element carries an ad hoc ACL set, the access-control entries the
					// new folder received at creation are removed first, so the imported set
					// replaces them rather than adding to them.
					if ( null != e.getElement(ExpImpForAdHocAclEntrySetAttr.ADHOC_ACL_ENTRY_SET_NAME)) {
						folder = (SubFolder)removePermissions(folder, AdHocAccessKey.WNC_ACCESS_CONTROL);
					}	
				}
				catch (FolderNotFoundException fnfe)
				{				
					if (NMImportProperties.VERBOSE)
					{
						System.out.println("FolderStructureIXHandler:folder not found exception");
					}
					// Creation can fail with FolderNotFoundException; only when the cabinet path
					// contains the default domain name is the folder then looked up directly under
					// the cabinet, otherwise it stays null and the import fails below.
					if ( cabinet.indexOf(AdministrativeDomainHelper.DEFAULT_DOMAIN) != -1 )
					{
						folder = (SubFolder)IxbHndHelper.getFolder(cabinet + "/" + folderName, 
								domain, ref);
					}
				}
				finally 
				{
					// Always cleared, even on failure, so disabled access control never outlives
					// this one createSubFolder call.
					MethodContext.getContext().remove(StandardFolderService.DISABLE_ACCESS_CONTROL_SUBFOLDER_CREATE);
				}
				if (NMImportProperties.VERBOSE)
				{
					System.out.println("FolderStructureIXHandler:created folder = " + 
							(folder == null ? null : folder.getFolderPath()));
				}
				ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.OBJECT_LOADED, folderContext.toArray(), 
						2);
			
				if (null == folder)
				{
					Object[] args = {newFolder};
					throw new WTException(_rb, NMIxResources.FAILED_SUBFOLDER, args);
				}
			}
			else if (NMImportProperties.VERBOSE)
			{
				System.out.println("FolderStructureIXHandler:" + newFolder + " already exists. Continuing...");
			}			
			// Applied to both new and existing folders, so a rerun over existing folders still
			// imports their ACLs.
			folder = (SubFolder)IxbHndHelper.importAttribute(ExpImpForAdHocAclEntrySetAttr.class, folder,
					e, importer)	;
			
			// Now process any nested folders.
			importNestedFolder(cabinet, domain, folder.getFolderPath(), e, importer);
		}		
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:importNestedFolder - OUT");
		}
	}
	
	/**Disable access control for subfolder creation when the session
	 * principal (or, for a project, its organization) is a member of the
	 * container's creators group.
	 * 
	 * @param importer the importer
	 * @throws WTException
	 */
	private void setAccessForContainerCreator(Importer importer) throws WTException
	{
		WTContainer container = importer.getTargetContainerRef().getReferencedContainer();
		if ( container instanceof ContainerTeamManaged )
		{
			// The creators group is read from the organization container that holds the target
			// container, keyed by the target container's class.
			OrgContainer orgContainer = (OrgContainer)WTContainerHelper.getContainer(container);
			WTGroup group = orgContainer.getCreatorsMap().getCreatorsGroup(container.getClass());
			boolean isAllowed = false;
			Enumeration groups = OrganizationServicesHelper.manager.members(group, false);
			ArrayList groupList = Collections.list(groups);		
			if ( container instanceof Project2 )
			{			
				WTOrganization org = (SessionHelper.getPrincipal()).getOrganization();
				
				// Because && binds tighter than ||, this reads as (org is a member) or (the
				// principal is a member); a null organization falls through to the principal
				// check.
				if ( null != org && groupList.contains(org)
					 		|| groupList.contains(SessionHelper.getPrincipal()) )
				{
					isAllowed = true;				
				}
			}
			else
			{
				if ( groupList.contains(SessionHelper.getPrincipal()) )
				{
					isAllowed = true;				
				}
			}
			// The flag is set only when absent, and the caller's finally block always removes it
			// after createSubFolder, so a flag put in the context before this call is also cleared
			// by the import.
			if ( isAllowed && false == MethodContext.getContext().
					containsKey(StandardFolderService.DISABLE_ACCESS_CONTROL_SUBFOLDER_CREATE) )
			{
				MethodContext.getContext().put(
						StandardFolderService.DISABLE_ACCESS_CONTROL_SUBFOLDER_CREATE, new Boolean(true));
			}
		}		
	}
	
	/**Import one or more subfolders. Each subfolder that does not
	 * exist yet is created under the root path with the specified name.
	 *  
	 * @param cabinet            the cabinet path
	 * @param topDomain          the domain used when a subfolder names none
	 * @param rootPath           the path of the parent folder
	 * @param element            the element used importing the folder information
	 * @param importer           the IXB facility that managing the import
	 * @throws WTException
	 */
	public void importSubFolder(String cabinet, AdminDomainRef topDomain, 
								String rootPath,
								  IxbElement element, 
								  Importer importer) 
			throws WTException
	{
		boolean first = true;
		WTContainerRef ref = importer.getTargetContainerRef();
		List folderContext = new ArrayList();
		Enumeration subfolders = element.getElements("subFolder");
		
		while (subfolders.hasMoreElements())
		{
			if (true == first)
			{
				folderContext.add("subFolder");
				first = false;
			}
			// Index 0 holds the tag name and index 1 the current folder path, so the previous
			// iteration's path is dropped before the feedback arguments are built for this one.
			if (folderContext.size() > 1)
			{
				folderContext.remove(1);
			}			
			IxbElement child = (IxbElement)subfolders.nextElement();
			String childFolder = child.getValue();
			String attribute = "domain";
			// Unlike nestedFolder, the domain comes from an attribute and is used as given,
			// without adding a leading slash.
			String ad = child.getAttribute(attribute);
			AdminDomainRef domain = topDomain;
			
			if (null != ad && ad.trim().length() > 0)
			{
				ad = ad.trim();
		
				AdministrativeDomain subdomain = null;
				subdomain = AdministrativeDomainHelper.manager.getDomain(ad, ref);
				domain = AdminDomainRef.newAdminDomainRef(subdomain);			}
			
			String newFolder = constructFolderPath(rootPath, childFolder);
			
			if (folderExists(newFolder, ref))
			{
				if (NMImportProperties.VERBOSE)
				{
					System.out.println("FolderStructureIXHandler:" + newFolder + " already exists. Continuing...");
				}
			}
			else 
			{
				folderContext.add(newFolder);
				ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_OBJECT, folderContext.toArray(), 
						2);
				SubFolder folder  = null;
				try
				{
					setAccessForContainerCreator(importer);
					// Here the domain, either the named one or the top domain, is always passed,
					// so subfolders never inherit their parent's domain.
					folder = FolderHelper.service.createSubFolder(newFolder, domain, ref);	
					if ( null != child.getElement(ExpImpForAdHocAclEntrySetAttr.ADHOC_ACL_ENTRY_SET_NAME)) {
						folder = (SubFolder)removePermissions(folder, AdHocAccessKey.WNC_ACCESS_CONTROL);
					}						
				}
				catch (FolderNotFoundException fnfe)
				{				
					if (NMImportProperties.VERBOSE)
					{
						System.out.println("FolderStructureIXHandler:folder not found exception");
					}
					if ( cabinet.indexOf(AdministrativeDomainHelper.DEFAULT_DOMAIN) != -1 )
					{
						folder = (SubFolder)IxbHndHelper.getFolder(cabinet + "/" + childFolder, 
								domain, ref);
					}
				}
				finally 
				{
					MethodContext.getContext().remove(StandardFolderService.DISABLE_ACCESS_CONTROL_SUBFOLDER_CREATE);
				}
				if (NMImportProperties.VERBOSE)
				{
					System.out.println("FolderStructureIXHandler:created folder = " + 
							(folder == null ? null : folder.getFolderPath()));
				}
				ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.OBJECT_LOADED, folderContext.toArray(), 
						2);
			
				if (null == folder)
				{
					Object[] args = {newFolder};
					throw new WTException(_rb, NMIxResources.FAILED_SUBFOLDER, args);
				}
			}
		}
	}
	
	/**Import the folder links contained in the element.
	 *  
	 * @param cabinet            the cabinet path
	 * @param topDomain          the top level domain
	 * @param rootPath           the root path of the folder structure
	 * @param element            the element used importing the folder information
	 * @param importer           the IXB facility that managing the import
	 * @throws WTException
	 */
	public void importFolderLink(String cabinet, AdminDomainRef topDomain, 
								 String rootPath,
								 IxbElement element, Importer importer)
			throws WTException
	{
		boolean first = true;
		List folderContext = new ArrayList();
		Enumeration subfolders = element.getElements("folderLink");
		
		while (subfolders.hasMoreElements())
		{
			if (true == first)
			{
				folderContext.add("folderLink");
				first = false;
				if (folderContext.size() > 1)
				{
					folderContext.remove(1);
				}
			}
			if (folderContext.size() > 1)
			{
				folderContext.remove(1);
			}
			IxbElement link = (IxbElement)subfolders.nextElement();
			
			if (NMImportProperties.VERBOSE)
			{
				System.out.println("FolderStructureIXHandler:rootPath = " + rootPath);
			}
			
			// The adjusted rootPath is local and never passed on; each link element is imported by
			// the importer on its own.
			if (!rootPath.endsWith("/"))
			{
				rootPath = rootPath.concat("/");
			}
			importer.importElement(link);
		}
	}

	/**
	 * Import the folder ACLs contained in the element.
	 * @param cabinet               the cabinet path
	 * @param topDomain             the top level domain
	 * @param rootPath              the root path of the folder structure
	 * @param element               the element used importing the folder information
	 * @param importer              the IXB facility that managing the import
	 * @throws WTException
	 */
	public void importFolderACL(String cabinet, AdminDomainRef topDomain, 
								String rootPath,
								IxbElement element, Importer importer)
			throws WTException
	{
		WTContainerRef ref = importer.getTargetContainerRef();
		Enumeration subfolders = element.getElements("folderAcl");
		if (false == subfolders.hasMoreElements())
		{
			if (NMImportProperties.VERBOSE)
			{
				System.out.println("FolderStructureIXHandler:no ACLs, tag = " + "folderAcl");
			}
		}
		else
		{
			List elements = new ArrayList();
			List folders = new ArrayList();
			
			while (subfolders.hasMoreElements())
			{
				IxbElement link = (IxbElement)subfolders.nextElement();
				elements.add(link);
				// First reset all the folder ACLs
				resetFolderAcl(link, rootPath, importer, ref, folders);
			}
			int numElements = elements.size();
			for (int x = 0; x < numElements; x++)
			{
				IxbElement aclElement = (IxbElement)elements.get(x);
				// Now import the subfolder ACLs.
				importFolderAcl(aclElement, rootPath, importer, ref);
			}
		}	
	}
	
	/**Get the folder information from the IXB element.
	 * 
	 * @param element the IXB element containing the folder information
	 * @param importer the IXB facility that is managing the import
	 * @throws WTException
	 */
	public Object createObject(IxbElement element, Importer importer)
		throws WTException
	{
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:FolderStructure.createObject");
		}
		
		// One transaction covers every folder, link and ACL step; any exception rolls back the
		// whole structure, while nested transactions inside the helpers join this one.
		Transaction trx       = new Transaction();
		Folder      newFolder = null;
	
		try
		{
			trx.start();
			WTContainerRef ref = importer.getTargetContainerRef();
			if ( null == ref )
			{
				throw new WTRuntimeException("Null container reference");
			}
			ProjectIXUtils.checkTag(element, "FolderStructure");			
			String cabinet = getCabinet(element, importer);
			AdminDomainRef topDomain = getTopDomain(element, importer);
			// This throws when the cabinet or the resolved root folder cannot be found, before any
			// folder is created.
			String rootPath = getRootPath(cabinet, topDomain, element, importer);
		
			if (NMImportProperties.VERBOSE)
			{
				String name = "";
				name = ref.getName();
				System.out.println("FolderStructureIXHandler:container = " + name + 
						", cabinet = " + cabinet);
			}
			Folder folder = getFolder(cabinet, ref);
		
			if (null != folder)
			{
				// The same reset-then-import order as for subfolders, applied to the top folder
				// when it exists.
				if ( null != element.getElement(ExpImpForAdHocAclEntrySetAttr.ADHOC_ACL_ENTRY_SET_NAME)) {
					folder = (Folder)removePermissions((AdHocControlled)folder, AdHocAccessKey.WNC_ACCESS_CONTROL);
				}
				folder = (Folder)IxbHndHelper.importAttribute(ExpImpForAdHocAclEntrySetAttr.class, folder,
					element, importer)	;
			}
			// Order matters: nested folders and subfolders must exist before links and ACLs that
			// refer to their paths are imported.
			importNestedFolder(cabinet, topDomain, rootPath, element, importer);
			importSubFolder(cabinet, topDomain, rootPath, element, importer);
			importFolderLink(cabinet, topDomain, rootPath, element, importer);
			importFolderACL(cabinet, topDomain, rootPath, element, importer);
			trx.commit();
			trx = null;
		}
		finally
		{
			if (trx != null)
			{
				trx.rollback();
			}
		}
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:createObject - OUT");
		}
		// Always null: the structure is applied to the container as a side effect and no single
		// object is returned.
		return newFolder;
	}

	public Object findAmongExistingObjectsInternal(IxbElement element, Importer importer)
			throws WTException
	{
		return null;
	}

	public int getImportPriority() throws WTException
	{
		return 42;
	}

	public Object storeObject(Object object, IxbElement element, Importer importer)
			throws WTException
	{
		return null;
	}
		
	/**
	 * Remove the project management ACL entries of the folder named by the
	 * element. Each folder is reset only once; its identifier is recorded in
	 * the processed list.
	 * @param folderElement
	 * @param root
	 * @param importer
	 * @param ref
	 * @param processed identifiers of the folders already reset
	 * @throws WTException
	 */
	private void resetFolderAcl(IxbElement folderElement, String root, Importer importer, 
								WTContainerRef ref, List processed)
			throws WTException
	{
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:resetFolderAcl: root = " + root);
		}
		
		ProjectIXUtils.checkTag(folderElement, "folderAcl");
		
		if (root == null || root.trim().length() == 0)
		{
			if (NMImportProperties.VERBOSE)
			{
				System.out.println("FolderStructureIXHandler:resetFolderAcl - OUT: rootPath = " 
						+ root);
			}	
			return;
		}
		WTContainer container = importer.getTargetContainerRef().getReferencedContainer();
		
		if (false == container instanceof ContainerTeamManaged)
		{
			// Folder ACLs cannot be set without a team.
			if (NMImportProperties.VERBOSE)
			{
				System.out.println("FolderStructureIXHandler:resetFolderAcl - OUT: not team managed");
			}			
			return;
		}
		ContainerTeamManaged teamManaged = (ContainerTeamManaged)container;		

		String folderPath = folderElement.getValue("subFolder");
		String pathName = FolderStructureIXHandler.constructFolderPath(root, folderPath);
		
		AdHocControlled folder = null;
		
		// The literal "//" selects the container's default cabinet instead of a path under the
		// root.
		if (folderPath.equals(sRootFolderName))
		{		
			// This is the ACL for the root folder
			folder = importer.getTargetContainerRef().getReferencedContainer().getDefaultCabinet();
		}
		else
		{
			folder = (AdHocControlled)FolderHelper.service.getFolder(pathName, ref);
		} 
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:folder = " + pathName);			
		}
		
		// If id is in the processed list, then this folder
		// has already been reset.
		if (processed.contains(getOid(folder)))
		{
			if (NMImportProperties.VERBOSE)
			{
				System.out.println("FolderStructureIXHandler:resetFolderAcl - OUT: already reset");
			}	
			return;
		}	
		processed.add(getOid(folder));
		
		IxbElement permissions = folderElement.getElement("aclPermissionList");		
		IxbElement role = folderElement.getElement("Role");
		String name = role.getAttribute("roleType");
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:group name = '" + name + "'");
		}	
		Transaction trx = new Transaction();
		
		try
		{
			trx.start();
			folder = (AdHocControlled)ProjMgmtServerHelper.lock(folder);
			// Only entries under the project management key are removed; entries under other keys
			// remain.
			folder = AccessControlHelper.manager.removePermissions(folder, NMImportProperties.PROJ_MGMT_KEY);
			PersistenceServerHelper.manager.update(folder);	
			trx.commit();
			trx = null;
		}
		finally
		{
			if (null != trx)
			{
				trx.rollback();
			}
		}	
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:resetFolderAcl - OUT");
		}	
	}

	/**
	 * Set the ACLs for a subfolder in the folder structure.
	 * @param folderElement 
	 * @param root the root pathname of the folder
	 * @param importer the import facility managing the import
	 * @param ref the target container
	 * @throws WTException
	 */
	private void importFolderAcl(IxbElement folderElement, String root, Importer importer, 
								WTContainerRef ref)
			throws WTException
	{
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:importFolderAcl: root = " + root);
		}
		
		ProjectIXUtils.checkTag(folderElement, "folderAcl");
		
		if (root == null || root.trim().length() == 0)
		{
			if (NMImportProperties.VERBOSE)
			{
				System.out.println("FolderStructureIXHandler:importFolderAcl - OUT: rootPath = " 
						+ root);
			}	
			return;
		}
		WTContainer container = importer.getTargetContainerRef().getReferencedContainer();
		
		if (false == container instanceof ContainerTeamManaged)
		{
			// Folder ACLs cannot be set without a team.
			if (NMImportProperties.VERBOSE)
			{
				System.out.println("FolderStructureIXHandler:importFolderAcl - OUT: not team managed");
			}			
			return;
		}
		ContainerTeamManaged teamManaged = (ContainerTeamManaged)container;		

		String folderPath = folderElement.getValue("subFolder");
		String pathName = FolderStructureIXHandler.constructFolderPath(root, folderPath);
		
		AdHocControlled folder = null;
		
		if (folderPath.equals(sRootFolderName))
		{		
			// This is the ACL for the root folder
			folder = importer.getTargetContainerRef().getReferencedContainer().getDefaultCabinet();
		}
		else
		{
			folder = (AdHocControlled)FolderHelper.service.getFolder(pathName, ref);
		} 
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:folder = " + pathName);			
		}
		IxbElement permissions = folderElement.getElement("aclPermissionList");		
		IxbElement role = folderElement.getElement("Role");
		String name = role.getAttribute("roleType");
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:group name = '" + name + "'");
		}
		WTGroup group = null;
		// A lookup failure is treated like a missing group: the ACL for that role is skipped
		// without failing the import.
		try
		{
			group = ContainerTeamHelper.service.findContainerTeamGroup(teamManaged, 
					"accessGroups", name);
		}
		catch (WTException e)
		{
			// Ignore the exception.
		}
		if (null == group)
		{
			if (NMImportProperties.VERBOSE)
			{
				System.out.println("FolderStructureIXHandler:importFolderAcl - OUT: group not found");
			}			
			return;
		}
		WTPrincipalReference principal = WTPrincipalReference.newWTPrincipalReference(group);			
		Vector permList = AdHocAclImporter.getGrantPermissionList(permissions);
		if (NMImportProperties.VERBOSE)
		{			
			System.out.println("FolderStructureIXHandler:" + name + ": " + showPermissions(permList));
		}
		// An empty grant list writes nothing, so the folder keeps only what the reset left.
		if (permList.size() > 0)
		{
			Transaction trx = new Transaction();
			
			try
			{
				trx.start();
				AccessPermissionSet permissionSet = new AccessPermissionSet();
				for (AccessPermission perm : (Vector<AccessPermission>)permList) 
				{
					permissionSet.add(perm);
				}
				folder = (AdHocControlled)ProjMgmtServerHelper.lock(folder);
				AccessControlServerHelper.manager.addPermissions((AdHocControlled)folder, principal, 
						permissionSet, NMImportProperties.PROJ_MGMT_KEY);
	
				PersistenceServerHelper.manager.update(folder);
				
				trx.commit();
				trx = null;
			}
			finally
			{
				if (null != trx)
				{
					trx.rollback();
				}
			}	
		}
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:importFolderAcl - OUT: " + 
					AccessControlHelper.manager.showPermissions(folder));
		}
	}

	/**Find all folder links in the container.
	 * @param ref the container containing the links
	 * @return the folder links in the container
	 * @throws WTException
	 */
	public static QueryResult findFolderLinks(WTContainerRef ref)	throws WTException
	{	
		QuerySpec qs = new QuerySpec(FolderedBookmark.class);
		qs.appendWhere(WTContainerHelper.getWhereContainerIs(ref), NMProjectConstants.FROM_INDICES);
		return PersistenceHelper.manager.find((StatementSpec) qs);		
	}
	
	/**
	 * Used to check if a folder already exists.
	 * @param folderName
	 * @param ref
	 * @return true if the folder exists
	 * @throws WTException
	 */
	public static boolean folderExists(String folderName, WTContainerRef ref)
			throws WTException
	{
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:folderExists: '" + folderName + "'");
		}
		boolean exists = false;
		try
		{
			Folder folder = FolderHelper.service.getFolder(folderName, ref);
			// Both a null result and FolderNotFoundException count as not existing.
			exists = null != folder;
		}
		catch (FolderNotFoundException fne)
		{
			// Ignore the exception and return false.
		}
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:folderExists - OUT: " + exists);
		}
		return exists;
	}
	
	/**
	 * Get the folder with that name from the specified container.
	 * @param folderName
	 * @param ref
	 * @return the specified folder
	 * @throws WTException
	 */
	public static Folder getFolder(String folderName, WTContainerRef ref) throws WTException
	{
		if (NMImportProperties.VERBOSE)
		{
			System.out.println("FolderStructureIXHandler:getFolder: '" + folderName + "'");
		}
		Folder folder = null;
		try
		{
			folder = FolderHelper.service.getFolder(folderName, ref);
			if (NMImportProperties.VERBOSE)
			{
				System.out.println("FolderStructureIXHandler:getFolder - OUT: " + getOid(folder));
			}
		}
		catch (FolderNotFoundException fnfe)
		{
			// Ignore the exception and return null.
		}
		return folder;
	}
	
	/**
	 * Create the folder path to the folder
	 * @param rootPath
	 * @param root
	 * @return the folder path
	 */
	static public String constructFolderPath(String rootPath, String root)
	{
		String path = null;
		
		if (rootPath == null)
		{
			path = "";
		}
		else 
		{
			rootPath = rootPath.trim();
			StringBuffer folderPath = new StringBuffer(rootPath);
			
			if (root != null)
			{
				root = root.trim();
				
				// An empty or "/" segment adds nothing, so ("/Default", "/") gives "/Default" and
				// ("/Default", "Docs") gives "/Default/Docs"; a null rootPath gives "" whatever
				// the segment.
				if (root.length() > 0 && !root.equals("/"))
				{
					if (!root.startsWith("/"))
					{
						folderPath.append("/");
					}
					folderPath.append(root);
				}
			}
			path = folderPath.toString();
		}
		return path;
	}
	

	private String showPermissions(List permissions)
	{
		StringBuffer buffer = new StringBuffer("[");
		int size = permissions.size();
		for (int x = 0; x < size; x++)
		{
			AccessPermission perm = (AccessPermission)permissions.get(x);
			buffer.append(perm.getDisplay());
			if (x < size -1 )
			{
				buffer.append(", ");
			}
		}
		buffer.append("]");
		return buffer.toString();
	}
	
	/**
	 * Shorthand method for obtaining an object's ID.
	 * @param obj an object to process
	 * @return the object's identifier
	 */
	private static ObjectIdentifier getOid(Object obj) 
	{
		// A null object yields a null identifier instead of an exception.
		ObjectIdentifier oid = obj == null ? null : 
			PersistenceHelper.getObjectIdentifier((Persistable) obj);
		return oid;
	}
		
}
