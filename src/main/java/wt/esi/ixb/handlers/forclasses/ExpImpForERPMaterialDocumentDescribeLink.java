/*
 * Exports and imports links between an ERPMaterial and the WTDocument that describes it, by
 * overriding hooks of the link-handler base class. On export, exportAttributes writes the link's
 * local id, then each end's ufid and container path under the tags from getLinkRoleATag and
 * getLinkRoleBTag, then type definition and IBA values. On import, getRoleAObject and
 * getRoleBObject read the ends back from those same tags, so export and import depend on the tag
 * strings staying identical. validateEndpoints and logMissingEndpointsError report ends that were
 * not found, createLinkObject builds the link from the two ends, and importObjectAttributes then
 * applies IBA and type values to it.
 */
package wt.esi.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.admin.DomainAdministered;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.esi.ERPMaterial;
import wt.esi.ERPMaterialDocumentDescribeLink;
import wt.esi.ixb.publicforhandlers.ESIIxbHndHelper;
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
import wt.util.WTException;

@ExportableType(handlerType = "Class", className = ERPMaterialDocumentDescribeLink.class, generateCode = false, superClass = ExpImpForLinkObject.class, rootTag = "ERPMaterialDocumentDescribeLink")
public class ExpImpForERPMaterialDocumentDescribeLink extends _ExpImpForERPMaterialDocumentDescribeLink 
{
	@Override
	protected String getRootTag()
	{
		return "ERPMaterialDocumentDescribeLink";
	}

	@Override
	protected void exportAttributes(Object obj, IxbDocument ixbDoc, Exporter exporter) throws WTException
	{
		ERPMaterialDocumentDescribeLink link = (ERPMaterialDocumentDescribeLink)obj;
		
		//Common data
        IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, (Persistable)link, ixbDoc, exporter);
        
		// ROLE A and ROLE B
		WTDocument wtDocument = link.getDescribedBy();
		// The ufid is resolved through the exporter so that the importer can find the same
		// document again by this identifier.
		String docUfid = IxbHndHelper.getUfidString(wtDocument, exporter);
		
		// The document's container path is written next to its ufid, so the import side can tell
		// which container the referenced document lives in.
		WTContainerRef wtDocContainerRef = ((WTContained)wtDocument).getContainerReference();
		String docContainerPath = IxbHndHelper.getPathOfContainer(wtDocContainerRef);
		
		ERPMaterial erpMaterial = link.getDescribes();
		String erpMaterialUfid = IxbHndHelper.getUfidString(erpMaterial, exporter);
		
		// The material's container path comes from the ESI helper through DomainAdministered, not
		// from a container reference as it does for the document.
		String erpMaterialContainerPath = ESIIxbHndHelper.getContainerPath((DomainAdministered)erpMaterial);
		
		// The document is role B, so its values land under the describedBy tag, for example
		// "describedBy/ObjectReference/ufid".
		ixbDoc.addValue(this.getLinkRoleBTag() + "/ufid", docUfid);
		ixbDoc.addValue(this.getLinkRoleBTag() + "/objectContainerPath", docContainerPath);
        
        // The material is role A and is written under the describes tag in the same two-value
        // shape.
        ixbDoc.addValue(this.getLinkRoleATag() + "/ufid", erpMaterialUfid);            
        ixbDoc.addValue(this.getLinkRoleATag() + "/objectContainerPath", erpMaterialContainerPath); 
        
		// Type definition and IBA values are exported after both ends.
		IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class, (Persistable)link, ixbDoc, exporter);
		IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, link, ixbDoc, exporter);
	}

	@Override
	protected boolean validateEndpoints(IxbElement ixbElement, Importer importer, 
			Persistable roleAObject, Persistable roleBObject) throws WTException 
	{
		// Only a missing role A sets this flag; a missing role B is reported below but leaves the
		// return value false.
		boolean invalidated = false;
		
		if (roleAObject == null)
		{
			LogHelper.userWarning("0", new Object[0]);
			invalidated = true;
		}
		if (roleBObject == null){
			Object[] args = {};
			// When the importer is set to ignore missing role failures, a missing role B produces
			// only a warning; otherwise it goes through logMissingEndpointsError as an error.
			if (importer.isIgnoreMissingRoleFailure())
			{
				LogHelper.userWarning("75", args);
			}
			else
			{
				logMissingEndpointsError(roleAObject, roleBObject);
			}
		}

	    return invalidated;
	}	/////////////////////// end - validation /////////////////////
	
	@Override
	protected void logMissingEndpointsError(Persistable roleAObject, Persistable roleBObject)
    throws WTException
	{
		// A missing role B is reported with this handler's own message key, and every other case
		// is left to the base class.
		if (roleBObject == null)
		{
			Object[] args = {};
			LogHelper.userError("75", args);
		}
		else
		{
			super.logMissingEndpointsError(roleAObject, roleBObject);
		}
	}	/////////////////////// end - logMissingEndpointsError /////////////////////

	@Override
	protected Object createLinkObject(IxbElement ixbElement, Importer importer,
			Persistable roleAObject, Persistable roleBObject) throws WTException 
	{
		Object link = null;
		try
		{
			// Both casts sit inside the try, so an end of the wrong type is caught below, logged,
			// and leaves link null.
			ERPMaterial erpMaterial = (ERPMaterial)roleAObject;
			WTDocument wtDocument = (WTDocument)roleBObject;
			link = ERPMaterialDocumentDescribeLink.newERPMaterialDocumentDescribeLink(erpMaterial, wtDocument);
		
		}
		catch (Exception e)
		{
			// we have an error
			String ufidOfErpMaterial = roleAObject.getPersistInfo().getObjectIdentifier().toString();
			String ufidOfWtDocument = roleBObject.getPersistInfo().getObjectIdentifier().toString();
			LogHelper.devExc(e,"ExpImpForERPMaterialDocumentDescribeLink: could not create a " +
	                 "WTPartDescribeLink; s1=<" + ufidOfErpMaterial + ">, s2=<" + ufidOfWtDocument + ">");
		}
	// Returns null when the link could not be built.
	return link;
	}	//////////////// end createLinkObject //////////////////////

	/**
	 * Imports the IBA and type definition attributes of the link.
	 */
	@Override
	public Object importObjectAttributes(Object obj, IxbElement ixbElement,
			Importer importer) throws WTException 
	{
		// An ignored link returns null before any attribute import runs.
		if (isLinkIgnored(ixbElement, importer)) {
			return null;
	    }
		// The object returned by the IBA import is the one passed on to the type-definition
		// import, so the two steps run in this order on one object.
		Object withIBAs =IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, obj, ixbElement, importer);
		return IxbHndHelper.importAttribute(ExpImpForTypeDefinitionAttr.class, withIBAs,  ixbElement, importer);
	}	//////////////// importObjectAttributes //////////////////////


    private static void PP(String s)
    {
        LogHelper.devLog("ExpImpForERPMaterialDocumentDescribeLink: "+s);
    }

	@Override
	protected Class getLinkClass()
	{
		return wt.esi.ERPMaterialDocumentDescribeLink.class;
	}	/////////////////////////// end - getLinkClass /////////////////
	
	@Override
	protected String getLinkRoleATag()
	{
		return "describes/ObjectReference";
	}	/////////////////////////// end - getLinkRoleATag /////////////////
	@Override
	protected String getLinkRoleBTag()
	{
		return "describedBy/ObjectReference";
	}	/////////////////////////// end - getLinkRoleBTag /////////////////

    @Override
	protected Persistable getRoleAObject(IxbElement ixbElement, Importer importer)
	     throws WTException
	{
		// Role A lookup passes false for failOnMissingObject and no expected class.
		return IxbHndHelper.getEndOftheLink(ixbElement, importer, 
				getLinkRoleATag(), 			// roleAReferenceTag,
				false,                //failOnMissingObject
				null);                    // expectedClass 
	}
	@Override
	protected Persistable getRoleBObject(IxbElement ixbElement, Importer importer)
	     throws WTException
	{
		// Role B lookup does not fail on a missing object and names WTDocumentMaster as the
		// expected class.
		return IxbHndHelper.getEndOftheLink(ixbElement, importer, 
				getLinkRoleBTag(),		// roleBReferenceTag,
				false,                //failOnMissingObject
				WTDocumentMaster.class);                    // expectedClass 
	}	/////////////////////////// end - getRoleBObject /////////////////

	@Override
	protected LinkStoreOwnershipType getLinkStoreOwnershipType()
	{
		// Reports ROLE_B as the link-store ownership type to the base class.
		return LinkStoreOwnershipType.ROLE_B;
	}

    @Override
    protected boolean isDanglingLinkAllowed(IxbElement ixbElement, Importer importer)
    {
    	// Returns true for every element and importer, so dangling links are allowed.
    	return true;
    }  
}
