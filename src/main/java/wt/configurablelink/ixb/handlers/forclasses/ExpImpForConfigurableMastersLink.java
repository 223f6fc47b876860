/*
 * Exports and imports masters links, which join two mastered objects, as XML elements whose root
 * tag is ConfigurableMastersLink. Export writes the local id, each endpoint as a ufid or a local
 * object id, then the type definition, IBA and security-label attributes. Import resolves the
 * traced-by and traces endpoints in batch and passes both through makeSureItIsMaster. It then
 * builds the link with a type derived from the element's externalTypeId value. IBA, type
 * definition and security labels are applied in that order and batch-checked for conflicts.
 * Missing endpoints are tolerated silently, and optional static timers add up the time spent in
 * the main steps.
 */
package wt.configurablelink.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;
import java.util.Map;

import wt.access.ixb.handlers.forattributes.ExpImpForSecurityLabelsAttr;
import wt.configurablelink.ConfigurableMastersLink;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.type.TypedUtility;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.vc.Mastered;

@ExportableType (handlerType="Class" ,className=ConfigurableMastersLink.class ,generateCode=false,rootTag="ConfigurableMastersLink")
public class ExpImpForConfigurableMastersLink extends ExpImpForConfigurableLink 
{


	// These totals and the flag belong to this class alone, separate from the describe-link
	// handler's. They change only while isPerformanceEnabled is true.
	protected static long	performanceExportTime = 0;
	protected static long	performanceImportTime = 0;
	protected static boolean isPerformanceEnabled = false;

	@Override
	protected Class getLinkClass() {
		return ConfigurableMastersLink.class;
	}
    @Override
	protected String getRootTag() {
		return "ConfigurableMastersLink";
	}
	
	protected String getLinkRoleATag() {
		// Role A is the traced-by end, and createLinkObject passes it as the first argument.
		return "configLinkTracedBy/ObjectReference";
	}

	protected String getLinkRoleBTag() {
		return "configLinkTraces/ObjectReference";
	}
    
    @Override
    protected ExpImpForLinkObject.LinkStoreOwnershipType getLinkStoreOwnershipType() {
        // This differs from the describe-link handler, which returns ROLES_BOTH.
        return ExpImpForLinkObject.LinkStoreOwnershipType.NONE;
    }
	/**
	 * Missing endpoints are not logged for this link.
	 * 
	 * @param roleA - Role A object
	 * @param roleB - Role B object
	 */
	@Override
  protected void logMissingEndpointsError(Persistable roleA, Persistable roleB) throws WTException {
}
    
	/**
	 * Return true to ignore dangling links. (Do not log missing endpoints as error).
	 * 
	 * @param ixbElement - element
	 * @param importer - importer
	 */
	 @Override
	protected boolean isDanglingLinkAllowed(IxbElement ixbElement, Importer importer) {
		return true;
	}

	@Override
    public void checkConflicts(List<IxbElement> handlerElements, Importer importer) throws WTException {
    	long storeStartTime = 0;
		if (isPerformanceEnabled) {
			storeStartTime = System.currentTimeMillis();
    	}
   		// The existing objects are looked up once and reused by all three attribute checks below.
   		List existingObjectElementPairs = _findAmongExistingObjects(handlerElements, importer);
		IxbHndHelper.checkConflictForAttributeBatch(ExpImpForIBAAttr.class, existingObjectElementPairs, importer, this);
		IxbHndHelper.checkConflictForAttributeBatch(ExpImpForTypeDefinitionAttr.class, existingObjectElementPairs, importer, this);
		// Security labels are checked here but not in the describe-link handler, matching the
		// extra attribute this class exports and imports.
		IxbHndHelper.checkConflictForAttributeBatch(ExpImpForSecurityLabelsAttr.class, existingObjectElementPairs, importer, this);
        if (isPerformanceEnabled) {
			performanceImportTime+=System.currentTimeMillis() - storeStartTime;
    	}
    }
	
	@Override
    protected void exportAttributes(Object object, IxbDocument document, Exporter exporter) throws WTException {
		long exportStartTime = 0;
        if (isPerformanceEnabled) {
            exportStartTime = System.currentTimeMillis();
        }
		ConfigurableMastersLink link = (ConfigurableMastersLink) object;
        // The local id is written before the role references, the same order the describe-link
        // handler uses.
        IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, link, document, exporter);
				
		//Role references
		Mastered traceFromMastered = link.getTracedBy();
		// A null or non-Federatable traced-by end is written as
		// configLinkTracedBy/ObjectReference/localId. A Federatable one is written only as
		// configLinkTracedBy/ObjectReference/ufid, never both.
		if (traceFromMastered == null || !(traceFromMastered instanceof Federatable)) {
            String objectID = IxbHndHelper.getObjectIdImage(traceFromMastered);
            document.addValue("configLinkTracedBy/ObjectReference/localId", objectID);
        } else {
            document.addValue("configLinkTracedBy/ObjectReference/ufid", IxbHndHelper.getUfidString((Federatable) traceFromMastered, exporter));
        }
        
        
        Mastered tracesMastered = link.getTraces();
        // The traces end gets the same choice, under the tag that getLinkRoleBTag reads back on
        // import.
        if (tracesMastered == null || !(tracesMastered instanceof Federatable)) {
            String objectID = IxbHndHelper.getObjectIdImage(tracesMastered);
            document.addValue("configLinkTraces/ObjectReference/localId", objectID);
        } else {
            document.addValue("configLinkTraces/ObjectReference/ufid", IxbHndHelper.getUfidString((Federatable) tracesMastered, exporter));
        }        
		
		// TypeDefinition
        IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class, link, document, exporter); 
       
		
		// IBA
		IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, link, document, exporter);
		//Security-Labels
		IxbHndHelper.exportAttribute(ExpImpForSecurityLabelsAttr.class, link, document, exporter);
		if (isPerformanceEnabled) {
            performanceExportTime+=System.currentTimeMillis() - exportStartTime;
    	}
    }

	
	@Override
	protected Object createLinkObject(IxbElement ixbElement, Importer importer, Persistable roleA, Persistable roleB) throws WTException {
        Object result = null; 
		try {
			// The type is derived in a chain: the externalTypeId string becomes a type identifier,
			// then its type name, then a type definition reference. A failure at any point, from
			// either role conversion or from building the link, goes to the catch and leaves
			// result null.
			result = ConfigurableMastersLink.newConfigurableMastersLink(IxbHndHelper.makeSureItIsMaster(roleA), IxbHndHelper.makeSureItIsMaster(roleB),TypedUtility.getTypeDefinitionReference(TypedUtility.getTypeIdentifier(ixbElement.getValue("externalTypeId")).getTypename()));
		} catch (Exception e) {
			String tracedBy = roleA.getPersistInfo().getObjectIdentifier().toString();
			String traces = roleB.getPersistInfo().getObjectIdentifier().toString();
			// The type id is read again for the log message, so a bad or absent value shows up
			// next to both endpoint identifiers.
			String typeId = ixbElement.getValue("externalTypeId");
			LogHelper.devExc(e,"ExpImpForConfigurableMastersLink.createLinkObject: could not create a ConfigurableMastersLink; tracedBy=<" + tracedBy + ">, traces=<" + traces + ">, externalTypeId=<" + typeId + ">");
		}
		return result;
	}
	
	
	@Override
    public Object importObjectAttributes(Object object, IxbElement ixbElement, Importer importer) throws WTException {
        // Ignored elements return null before any attribute is applied.
        if (isLinkIgnored(ixbElement, importer))
            return null;
        // import IBA
        object = IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, object, ixbElement, importer);

        //Import TypeDefinition attribute
        object = IxbHndHelper.importAttribute(ExpImpForTypeDefinitionAttr.class, object, ixbElement, importer);
		//Import Security-Labels attribute
        object = IxbHndHelper.importAttribute(ExpImpForSecurityLabelsAttr.class, object, ixbElement, importer);
		
        return object;
    }
	
	protected Map<IxbElement, Persistable> getRoleAObject(List<IxbElement> ixbElements, Importer importer) throws WTException {
	     // Both role lookups pass true, where the describe-link handler passes false.
	     return IxbHndHelper.getEndOftheLink(ixbElements, importer, getLinkRoleATag(),true,null);
	}
	
	protected Map<IxbElement, Persistable> getRoleBObject(List<IxbElement> ixbElements, Importer importer) throws WTException {
        return IxbHndHelper.getEndOftheLink(ixbElements, importer, getLinkRoleBTag(),true,null);
    }
	
	public static long getPerformanceExportTime()
	{
		return performanceExportTime;
	}
	
	public static long getPerformanceImportTime()
	{
		return performanceImportTime;
	}
	
	public static void resetPerformanceImportTime()
	{
		performanceImportTime = 0;
	}
	
	public static void resetPerformanceExportTime()
	{
		performanceExportTime = 0;
	}
	
	public static void setIsPerformanceEnable(boolean status)
	{
		// This only switches timing on or off; it does not clear totals gathered earlier, which
		// the reset methods do.
		isPerformanceEnabled = status;
	}
	
	@Override
	public void prepareForExport(WTCollection preparedObjects, Exporter exporter) throws WTException {
		long prepareForExportStartTime = 0;
		if (isPerformanceEnabled) {
			prepareForExportStartTime = System.currentTimeMillis();
		}
		// Only the parent call is timed, and its elapsed time goes to the export total.
		super.prepareForExport(preparedObjects, exporter);
		if (isPerformanceEnabled) {
        	performanceExportTime = performanceExportTime+(System.currentTimeMillis() - prepareForExportStartTime);
    	}
	}


@Override
public void prepareForImport(List<IxbElement> elementsToImport, Importer importer) throws WTException {
		long prepareforImportStartTime = 0;
		if (isPerformanceEnabled) {
			prepareforImportStartTime = System.currentTimeMillis();
		}
		// Time spent preparing the import goes to the import total, alongside conflict checking
		// and element import.
		super.prepareForImport(elementsToImport, importer);
		if (isPerformanceEnabled) {
			performanceImportTime = performanceImportTime+(System.currentTimeMillis() - prepareforImportStartTime);
		}

	}

	@Override
	@SuppressWarnings("unchecked")
	public List<IxbHndHelper.ElementObjectPair> importElements(List<IxbElement> ixbElements, Importer importer, String elementLocalName, String namespaceUri) throws WTException {	
	
		long eleTransPersStartTime = 0;
		if (isPerformanceEnabled) {
			eleTransPersStartTime = System.currentTimeMillis();
		}
		// The parent's pairs are returned as given; this override only measures how long the call
		// took.
		List<IxbHndHelper.ElementObjectPair> linkElements = super.importElements(ixbElements, importer, elementLocalName, namespaceUri);
		if (isPerformanceEnabled) {
			performanceImportTime = performanceImportTime+(System.currentTimeMillis() - eleTransPersStartTime);
		}
		return linkElements;
	}

}
