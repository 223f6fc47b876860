/*
 * Exports and imports links from a WTPartMaster to an ERPMaterialSet, by overriding hooks of the
 * link-handler base class. exportAttributes writes the local id, then each end's ufid and
 * container path under the erpVersioned and erpMaterials tags, then type definition and IBA
 * values. The import side resolves ends from those same tags; role A lookup fails on a missing
 * object, while role B lookup does not. checkConflicts compares incoming attributes with a
 * matching existing link, logMissingEndpointsError reports each missing end on its own,
 * createLinkObject builds the link, and importObjectAttributes applies IBA values and then type
 * values.
 */
package wt.esi.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import org.apache.log4j.Logger;

import wt.esi.ERPMaterialLink;
import wt.esi.ERPMaterialSet;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.log4j.LogR;
import wt.part.WTPartMaster;
import wt.util.WTException;

@ExportableType(handlerType = "Class", className = ERPMaterialLink.class, generateCode = false, superClass = ExpImpForLinkObject.class, rootTag = "ERPMaterialLink")
public class ExpImpForERPMaterialLink extends _ExpImpForERPMaterialLink 
{
    private static final Logger mpmlLogger = LogR.getLogger(ExpImpForERPMaterialLink.class.getName());

	@Override
	protected String getRootTag()
	{
		return "ERPMaterialLink";
	}

	@Override
	protected void exportAttributes(Object obj, IxbDocument ixbDoc, Exporter exporter) throws WTException
	{
		ERPMaterialLink link = (ERPMaterialLink)obj;
		
		//////////// the commmon data
        IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, (Persistable)link, ixbDoc, exporter);
		
        // The part master is role A; its ufid and its container path are both taken from the
        // master.
        WTPartMaster partMaster = link.getErpVersioned();
        String partUfi = IxbHndHelper.getUfidString(partMaster, exporter);
        WTContainerRef partContainerRef = ((WTContained)partMaster).getContainerReference();
        String partsContainerPath = IxbHndHelper.getPathOfContainer(partContainerRef);
    
    	// The ERPMaterialSet is role B, and its ufid comes from the exporter just as the part's
    	// does.
    	ERPMaterialSet nukDataSet = link.getErpMaterials();
    	String nukDataSetUfi = IxbHndHelper.getUfidString(nukDataSet, exporter);
        String nukDataSetContainerPath = IxbHndHelper.getPathOfContainer(partContainerRef);
        
        // Role A values go under "erpVersioned/ObjectReference" as a ufid and a container path.
        ixbDoc.addValue(this.getLinkRoleATag() + "/ufid", partUfi);
        ixbDoc.addValue(this.getLinkRoleATag() + "/objectContainerPath", partsContainerPath);
        
        // Role B values go under "erpMaterials/ObjectReference" in the same shape.
        ixbDoc.addValue(this.getLinkRoleBTag() + "/ufid", nukDataSetUfi);            
        ixbDoc.addValue(this.getLinkRoleBTag() + "/objectContainerPath", nukDataSetContainerPath); 

		// export ALSO the attributes!
		IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class, (Persistable)link, ixbDoc, exporter);
		IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, (Persistable)link, ixbDoc, exporter);
	}

	@Override
	public void checkConflicts(IxbElement ixbElement, Importer importer) throws WTException 
	{
		// Looks up the existing link that matches the incoming element, then checks type
		// definition and then IBA values against it for conflicts.
		Object existing = this._findAmongExistingObjects(ixbElement, importer);
		IxbHndHelper.checkConflictForAttribute(ExpImpForTypeDefinitionAttr.class, existing, ixbElement, importer);
        IxbHndHelper.checkConflictForAttribute(ExpImpForIBAAttr.class, existing, ixbElement, importer);
	}	/////////////// end -  checkConflicts ///////////////

	
	/**
	 * Logs an error for each end of the link that could not be found.
	 */
	@Override
	protected void logMissingEndpointsError(Persistable roleAObject, Persistable roleBObject)
    throws WTException
	{
		Object[] args = {};
		// The two checks are independent, so when both ends are missing two errors are logged,
		// each with its own key.
		if (roleAObject == null) {
			LogHelper.userError("76", args);
		}
		if (roleBObject == null) {
			LogHelper.userError("1", args);
		}
	}	/////////////////////// end - logMissingEndpointsError /////////////////////

	@Override
	protected Object createLinkObject(IxbElement ixbElement, Importer importer,
			Persistable roleAObject, Persistable roleBObject) throws WTException 
	{
		Object link = null;
		try
		{
			// Both casts happen inside the try, so an end of the wrong type is caught, logged with
			// both identifiers, and leaves link null.
			link = ERPMaterialLink.newERPMaterialLink((WTPartMaster)roleAObject, (ERPMaterialSet)roleBObject);
		} catch (Exception e) {
			// we have an error
			String ufidOfLinkRoleA = roleAObject.getPersistInfo().getObjectIdentifier().toString();
			String ufidOfLinkRoleB = roleBObject.getPersistInfo().getObjectIdentifier().toString();
			LogHelper.devExc(e,"ERPMaterialLink.newObject: could not create a ERPMaterialLink; " +
                  "partMaster=<" + ufidOfLinkRoleA + ">, erpMaterialSet=<" + ufidOfLinkRoleB + ">");
		}
	// Returns null when the link could not be created.
	return link;
	}	//////////////// end createLinkObject //////////////////////

	
	@Override
	public Object importObjectAttributes(Object obj, IxbElement ixbElement,
			Importer importer) throws WTException 
	{
		// An ignored link returns null before any attributes are imported.
		if (isLinkIgnored(ixbElement, importer)) {
			return null;
	    }
		// The object returned by the IBA import is the one passed to the type-definition import,
		// so the order of the two calls is fixed.
		Object withIBAs =IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, obj, ixbElement, importer);
		return IxbHndHelper.importAttribute(ExpImpForTypeDefinitionAttr.class, withIBAs, ixbElement, importer);
	}	//////////////// end importObjectAttributes //////////////////////


    private static void PP(String s)
    {
        LogHelper.devLog("ExpImpForERPMaterialLink: "+s);
    }
	
	@Override
	protected Class getLinkClass()
	{
		return wt.esi.ERPMaterialLink.class;
	}
	
	@Override
	protected String getLinkRoleATag()
	{
		return "erpVersioned/ObjectReference";
	}
	@Override
	protected String getLinkRoleBTag()
	{
		return "erpMaterials/ObjectReference";
	}

	@Override
	protected Persistable getRoleAObject(IxbElement ixbElement, Importer importer)
	                                        throws WTException
	{
		// Role A lookup passes true for failOnMissingObject and expects a WTPartMaster.
		return IxbHndHelper.getEndOftheLink(ixbElement, importer, 
				getLinkRoleATag(),    // roleAReferenceTag,
				true,                 // failOnMissingObject
				WTPartMaster.class);  // expectedClass 
	}	/////////////////////////// end - getRoleAObject /////////////////

	@Override
	protected Persistable getRoleBObject(IxbElement ixbElement, Importer importer) throws WTException
	{
		// Role B lookup does not fail on a missing object and names no expected class.
		return IxbHndHelper.getEndOftheLink(ixbElement, importer,
				getLinkRoleBTag(),    // roleBReferenceTag,
				false,                //failOnMissingObject
				null);                // expectedClass 
	}	/////////////////////////// END  - getRoleBObject /////////////////

	@Override
	protected LinkStoreOwnershipType getLinkStoreOwnershipType()
	{
		// Reports NONE as the link-store ownership type to the base class.
		return LinkStoreOwnershipType.NONE;
	}

} //END - class ExpImpForERPMaterialLink
