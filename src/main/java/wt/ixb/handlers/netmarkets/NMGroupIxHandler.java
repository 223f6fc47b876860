/*
 * Imports an OrgGroup element as a WTGroup in the importer's target container, reusing a group of
 * the same name instead of creating another. createObject checks the group name, then picks a
 * directory context based on the container's kind. For an organization container it looks up and
 * saves under a subtree built from the container's public node. For a team-managed container it
 * uses the container's own context provider. Export is refused, and storeObject hands back the
 * object it is given without change.
 */
package wt.ixb.handlers.netmarkets;

import wt.facade.ixb.IxbElement;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamManaged;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.org.DirectoryContextProvider;
import wt.org.DirectoryInfrastructureNode;
import wt.org.DirectorySubtree;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 *  Group Import/Export
 *
 *  Imports groups; exporting is not supported.
 *  
 * @(#)NMGroupIxHandler.java
 *
 */
@com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType(handlerType="Class", generateCode=false, isOnlyImport=true , rootTag="OrgGroup")

public class NMGroupIxHandler extends _NMGroupIxHandler {
	
	private static final String _rb = "wt.ixb.handlers.netmarkets.NMIxResources";	
	private static final NMProjectConstants.OrgStructureInfo orgTags = new NMProjectConstants.OrgStructureInfo();

	/*
	 *   Cannot Export Data to XML
	 */
	@Override
	public void exportObject(Object obj, Exporter parm2) throws WTException {
		// The runtime class name of the rejected object fills the argument of the localized
		// message.
		Object[] args = { obj.getClass().getName() };
		throw new WTException( _rb, NMIxResources.EXPORT_NOT_SUPPORTED, args );
	}

	/**
	 * XMLtoNmGroup helps convert XML Data into NmGroup attributes
	 *
	 * @param parent
	 * @return the WTGroup found or created
	 *
	 */	
	@Override
	public Object createObject( IxbElement parent, Importer importer ) throws WTException {
		try {
	
			ProjectIXUtils.checkTag( parent, "OrgGroup");
	
			String groupName = parent.getValue("groupName");
			// Null and empty names are both rejected before any container or directory lookup
			// happens.
			if (groupName==null || groupName.equals("")) {
				throw new WTException(_rb, NMIxResources.GROUP_CANT_BE_EMPTY, null );	
			}
			
			// The target container reference is dereferenced with no null check, so an import
			// without a target container fails here.
			WTContainer container = importer.getTargetContainerRef().getReferencedContainer();
			String description = parent.getValue("description");
			// A missing description becomes an empty string, so setDescription never receives
			// null.
			if (description == null) description = "";
			if(container instanceof OrgContainer)
			{
                                OrgContainer orgCon = (OrgContainer)container;
                                DirectoryContextProvider dirProvider = orgCon.getContextProvider();
                                // The subtree holds only the public node of the organization's
                                // directory, and the lookup and the new group both use the context
                                // built from it.
                                DirectorySubtree dirSubTree = new DirectorySubtree(dirProvider);
                                dirSubTree.addNode(WTContainerHelper.PUBLIC_NODE_NAME, DirectoryInfrastructureNode.class);
                                DirectoryContextProvider groupProvider = OrganizationServicesHelper.manager.newDirectoryContextProvider(dirSubTree);

                                // Looking up before creating means a repeated load returns the
                                // existing group as it is, leaving its stored description
                                // unchanged.
                                WTGroup group = OrganizationServicesHelper.manager.getGroup(groupName, groupProvider);
                                if (group == null)
                                {
                                        group = WTGroup.newWTGroup(groupName, groupProvider);
                                        group.setDescription(description);
                                        DirectoryHelperSvr.save(group, orgCon);
                                }
                                else
                                {
					if (NMImportProperties.VERBOSE) System.out.println("NMGroupIXHandler.createObject: Not creating group: " + groupName + " because it is already there.");
                                }
                                return group;
			}else {
				if(container instanceof ContainerTeamManaged)
				{
					if (NMImportProperties.VERBOSE)System.out.println("Use either the project(container)member to add access groups to a container team mamanged object");
					WTContainerRef ref = importer.getTargetContainerRef();
					WTGroup existing = OrganizationServicesHelper.manager.getGroup(groupName, WTContainerHelper.service.getContextProvider(ref));
					// An existing group in the team-managed container's context is returned at
					// once, so the container's group is never duplicated.
					if (existing != null) return existing;
					WTGroup thegroup = WTGroup.newWTGroup(groupName, WTContainerHelper.service.getContextProvider(ref));
					thegroup.setDescription(description);
					if(NMImportProperties.VERBOSE) System.out.println("Storing group "+thegroup.getName());
					// The group returned by save is what the caller gets, not the unsaved instance
					// built above.
					WTGroup grp = (WTGroup) DirectoryHelperSvr.save(thegroup, ref.getReferencedContainer());
					if(NMImportProperties.VERBOSE) System.out.println("Group stored.");
					return grp;
				}
			// Any other container kind ends the import with an unchecked exception, which the veto
			// catch below does not wrap.
			throw new WTRuntimeException("Import of groups is only supported for OrgContainers and ContainerTeamManaged objects");
			}
		}catch(WTPropertyVetoException wtPVE)
		{
			// A veto raised by setDescription is rethrown as a checked WTException.
			throw new WTException(wtPVE);
		}
	}

	/**
	 * 
	 * @return Returns the import priority.
	 * @throws WTException
	 */
	@Override
	public int getImportPriority() throws WTException {
		return 42;
	}
	
	
	@Override
	public Object findAmongExistingObjectsInternal( IxbElement parm1, Importer parm2ix ) throws WTException {
		// Returning null reports no existing match to the framework; duplicate names are handled
		// inside createObject.
		return null;
	}

	
	@Override
	public Object storeObject( Object parm1, IxbElement parm2, Importer parm3ix ) throws WTException {
		// Passes the createObject result through unchanged, since createObject has already saved
		// any new group.
		return parm1;
	}
	
	
	
}
