/*
 * Exports and imports links from an ERPMaterial to the WTDocumentMaster it references, by
 * overriding hooks of the link-handler base class. exportAttributes writes the local id, then the
 * ufid and container path of each end under the referencedBy and references tags, then type
 * definition and IBA values. On import, getRoleAObject and getRoleBObject resolve the ends from
 * those same tags, and validateEndpoints and logMissingEndpointsError report any end that was not
 * found. createLinkObject turns role B into a master before it builds the link, and
 * importObjectAttributes applies IBA values first and type values second. Role B lookup is set to
 * fail on a missing object, while role A lookup is not.
 */
package wt.esi.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.admin.DomainAdministered;
import wt.doc.WTDocumentMaster;
import wt.esi.ERPMaterial;
import wt.esi.ERPMaterialDocumentReferenceLink;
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

@ExportableType(handlerType = "Class", className = ERPMaterialDocumentReferenceLink.class, generateCode = false, superClass = ExpImpForLinkObject.class, rootTag = "ERPMaterialDocumentReferenceLink")
public class ExpImpForERPMaterialDocumentReferenceLink extends _ExpImpForERPMaterialDocumentReferenceLink 
{
	@Override
	protected String getRootTag()
	{
		return "ERPMaterialDocumentReferenceLink";
	}

	@Override
	protected void exportAttributes(Object obj, IxbDocument ixbDoc, Exporter exporter) throws WTException
	{
		ERPMaterialDocumentReferenceLink link = (ERPMaterialDocumentReferenceLink)obj;
		
		//Common data
        IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, (Persistable)link, ixbDoc, exporter);
        
		// ROLE A and ROLE B
		ERPMaterial erpMaterial = link.getReferencedBy();
		// The material's ufid comes from the exporter so that the importer can later locate the
		// same object.
		String erpMaterialUfid = IxbHndHelper.getUfidString(erpMaterial, exporter);
		
		// The material's container path is taken from the ESI helper through DomainAdministered.
		String erpMaterialContainerPath = ESIIxbHndHelper.getContainerPath((DomainAdministered)erpMaterial);
		
		WTDocumentMaster wtDocument = link.getReferences();
		String docUfid = IxbHndHelper.getUfidString(wtDocument, exporter);
		// The document master's container path is read from its container reference, cast through
		// WTContained.
		WTContainerRef wtDocContainerRef = ((WTContained)wtDocument).getContainerReference();
		String docContainerPath = IxbHndHelper.getPathOfContainer(wtDocContainerRef);
		
		// The material is role A and is written under "referencedBy/ObjectReference", as both a
		// ufid and a container path.
		ixbDoc.addValue(this.getLinkRoleATag() + "/ufid", erpMaterialUfid);
		ixbDoc.addValue(this.getLinkRoleATag() + "/objectContainerPath", erpMaterialContainerPath);
		
        // The document master is role B and is written under "references/ObjectReference".
        ixbDoc.addValue(this.getLinkRoleBTag() + "/ufid", docUfid);            
        ixbDoc.addValue(this.getLinkRoleBTag() + "/objectContainerPath", docContainerPath); 

		// export the attributes too
		IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class, (Persistable)link, ixbDoc, exporter);
		IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, (Persistable)link, ixbDoc, exporter);
	}

	@Override
	protected boolean validateEndpoints(IxbElement ixbElement, Importer importer, 
			Persistable roleAObject, Persistable roleBObject) throws WTException 
	{
		// Only a missing role A sets this flag, so a missing role B alone still returns false.
		boolean invalidated = false;

		if (roleAObject == null)
		{
			LogHelper.userWarning("0", new Object[0]);
			invalidated = true;
		}
		if (roleBObject == null){
			Object[] args = {};
			// A warning with this handler's message key is logged only when the importer is set to
			// ignore missing role failures.
			if (importer.isIgnoreMissingRoleFailure()){
				LogHelper.userWarning("74", args);
			}
			logMissingEndpointsError(roleAObject, roleBObject);
		}

	    return invalidated;
	}	/////////////////////// end - validation /////////////////////
	
	@Override
	protected void logMissingEndpointsError(Persistable roleAObject, Persistable roleBObject)
    throws WTException
	{
		// A missing role B gets this handler's own error key, and every other case is delegated to
		// the base class.
		if (roleBObject == null){
			Object[] args = {};
			LogHelper.userError("74", args);
		}
		else{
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
			ERPMaterial erpMaterial = (ERPMaterial)roleAObject;
			// Role B is passed through makeSureItIsMaster before the cast, so the link is always
			// built against a WTDocumentMaster.
			WTDocumentMaster wtDocument = (WTDocumentMaster)IxbHndHelper.makeSureItIsMaster(roleBObject);
			// If the cast or the factory call throws, the catch below logs both ends' identifiers
			// and the method returns null.
			link = ERPMaterialDocumentReferenceLink.newERPMaterialDocumentReferenceLink(erpMaterial, wtDocument);
		
		}
		catch (Exception e)
		{
			// we have an error
			String ufidOfErpMaterial = roleAObject.getPersistInfo().getObjectIdentifier().toString();
			String ufidOfWtDocument = roleBObject.getPersistInfo().getObjectIdentifier().toString();
			LogHelper.devExc(e,"ExpImpForERPMaterialDocumentReferenceLink.createObject: could not create a " +
	                 "ERPMaterialDocumentReferenceLink; referencedBy=<" + ufidOfErpMaterial + ">, references=<" 
					 + ufidOfWtDocument + ">");
		}
	// Returns null when creation failed.
	return link;
	}	//////////////// end createLinkObject //////////////////////

	/**
	 * Imports the IBA and type definition attributes of the link.
	 */
	@Override
	public Object importObjectAttributes(Object obj, IxbElement ixbElement,
			Importer importer) throws WTException 
	{
		// An ignored link returns null and skips the attribute import.
		if (isLinkIgnored(ixbElement, importer)) {
			return null;
	    }
		// The IBA import runs first, and its returned object is the one the type-definition import
		// receives.
		Object withIBAs =IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, obj, ixbElement, importer);
		return IxbHndHelper.importAttribute(ExpImpForTypeDefinitionAttr.class, withIBAs,  ixbElement, importer);
	}	//////////////// importObjectAttributes //////////////////////


    private static void PP(String s)
    {
        LogHelper.devLog("ExpImpForERPMaterialDocumentReferenceLink: "+s);
    }

	@Override
	protected Class getLinkClass()
	{
		return wt.esi.ERPMaterialDocumentReferenceLink.class;
	}	/////////////////////////// end - getLinkClass /////////////////
	
	@Override
	protected String getLinkRoleATag()
	{
		return "referencedBy/ObjectReference";
	}	/////////////////////////// end - getLinkRoleATag /////////////////
	@Override
	protected String getLinkRoleBTag()
	{
		return "references/ObjectReference";
	}	/////////////////////////// end - getLinkRoleBTag /////////////////

    @Override
	protected Persistable getRoleAObject(IxbElement ixbElement, Importer importer)
	     throws WTException
	{
		// Role A lookup does not fail on a missing object and names no expected class.
		return IxbHndHelper.getEndOftheLink(ixbElement, importer, 
				getLinkRoleATag(), 			// roleAReferenceTag,
				false,                //failOnMissingObject
				null);                    // expectedClass 
	}
	@Override
	protected Persistable getRoleBObject(IxbElement ixbElement, Importer importer)
	     throws WTException
	{
		// Unlike role A, role B lookup passes true for failOnMissingObject and expects a
		// WTDocumentMaster.
		return IxbHndHelper.getEndOftheLink(ixbElement, importer, 
				getLinkRoleBTag(), 		// roleBReferenceTag,
				true,                 //failOnMissingObject
				WTDocumentMaster.class);    // expectedClass 
	}	/////////////////////////// end - getRoleBObject /////////////////

	@Override
	protected LinkStoreOwnershipType getLinkStoreOwnershipType()
	{
		// Reports NONE as the link-store ownership type.
		return LinkStoreOwnershipType.NONE;
	}

    /**
     * @return whether a dangling link can be processed
     */
    @Override
    protected boolean isDanglingLinkAllowed(IxbElement ixbElement, Importer importer)
    {
    	// Always true, whatever the element or importer.
    	return true;
    }  
}
