/*
 * Exports and imports ConfigurableReferenceLink objects by writing and reading the link's two ends
 * and its attributes in an IxbDocument. On export, the ends go out as ufid strings: role A under
 * referencedBy and role B under references. Import reads both ends back by those same tags, checks
 * existing objects for attribute conflicts, builds the link from the two ends, and then applies
 * IBA and type-definition values. Static counters, shared by every instance, add up the
 * milliseconds spent in the export and import steps while timing is switched on.
 */
package wt.configurablelink.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;
import java.util.Map;

import wt.configurablelink.ConfigurableReferenceLink;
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
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.vc.Iterated;

@ExportableType(
		handlerType = "Class", 
		className = ConfigurableReferenceLink.class, 
		generateCode = false, 
		rootTag = "ConfigurableReferenceLink"
)
public class ExpImpForConfigurableReferenceLink extends ExpImpForConfigurableLink {
	
	/**
	 * Total milliseconds spent in exportAttributes and prepareForExport across all instances; it
	 * only grows while isPerformanceEnabled is true and is cleared by resetPerformanceExportTime.
	 */
	protected static long performanceExportTime = 0;
	/**
	 * Total milliseconds spent in checkConflicts, prepareForImport and importElements, kept the
	 * same way as the export total and cleared by resetPerformanceImportTime.
	 */
	protected static long performanceImportTime = 0;
	/**
	 * While false, every timed method uses a startTime of 0 and adds 0, so neither total changes.
	 */
	protected static boolean isPerformanceEnabled = false;
	
	protected String getRootTag() {
        return "ConfigurableReferenceLink";
    }

    protected void exportAttributes(Object linkObject, IxbDocument document, Exporter exporter) throws WTException {
    	// Example: a startTime of 1000 and an end time of 1025 add 25 to performanceExportTime.
    	final long startTime = isPerformanceEnabled ? System.currentTimeMillis() : 0;
    	
    	ConfigurableReferenceLink link = (ConfigurableReferenceLink) linkObject;
    	
        IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, link, document, exporter);
        // Each end is cast to Federatable, so an end of any other type fails here with a
        // ClassCastException before anything about it is written.
        String u1 = IxbHndHelper.getUfidString((Federatable) (link.getReferencedBy()), exporter);
        String u2 = IxbHndHelper.getUfidString((Federatable) (link.getReferences()), exporter);
        // These paths are getLinkRoleATag and getLinkRoleBTag with "/ufid" appended, which lets
        // import find each end under the same tag it was written to.
        document.addValue("referencedBy/ObjectReference/ufid", u1);
        document.addValue("references/ObjectReference/ufid", u2);

        IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class, link, document, exporter);
        IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, link, document, exporter);
        
        performanceExportTime += isPerformanceEnabled ? (System.currentTimeMillis() - startTime) : 0;
    }

    public void checkConflicts(List<IxbElement> elements, Importer importer) throws WTException {
    	final long startTime = isPerformanceEnabled ? System.currentTimeMillis() : 0;
    	
    	// Conflict checks run against the pairs matched here, first for IBA values and then for
    	// the type definition.
    	List<IxbHndHelper.ElementObjectPair> existingDataStructures = _findAmongExistingObjects(elements, importer);
    	
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForIBAAttr.class, existingDataStructures, importer, this);
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForTypeDefinitionAttr.class, existingDataStructures, importer, this);
        
        performanceImportTime += isPerformanceEnabled ? (System.currentTimeMillis() - startTime) : 0;
    }
    
    @Override
    protected void logMissingEndpointsError(Persistable a, Persistable b) throws WTException {
        // The message key is logged with no arguments, so neither end is named in the error.
        LogHelper.userError("74", new Object[0]);
    }
    
    @Override
    protected boolean isDanglingLinkAllowed(IxbElement previousElement, Importer importer){
    	// Answers true for every element and importer.
    	return true;
    }

    protected Object createLinkObject(IxbElement linkElement, Importer importer, Persistable roleA, Persistable roleB) throws WTException {
        try {
        	// Role A must be Iterated, or the cast throws and the catch block below handles it;
        	// role B is first passed through IxbHndHelper.makeSureItIsMaster.
        	ConfigurableReferenceLink link = ConfigurableReferenceLink.newConfigurableReferenceLink((Iterated) roleA, IxbHndHelper.makeSureItIsMaster(roleB));
        	return link;
		} catch (Exception e) {
			String ufidOfLinkRoleA = roleA.getPersistInfo().getObjectIdentifier().toString();
			String ufidOfLinkRoleB = roleB.getPersistInfo().getObjectIdentifier().toString();
			LogHelper.devExc(e, "ExpImpForConfigurableReferenceLink.createObject: could not create a ConfigurableReferenceLink; referencedBy=<" + ufidOfLinkRoleA + ">, references=<" + ufidOfLinkRoleB + ">");
		}
        return null;
    }

    public Object importObjectAttributes(Object object, IxbElement element, Importer importer) throws WTException {
    	// For an ignored link, null is returned and no attributes are applied.
    	if(isLinkIgnored(element, importer)) return null;
    	
    	Object result = IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, object, element, importer);
    	// Type-definition import works on the object returned by the IBA import, so the order of
    	// the two calls decides which result is passed on.
    	result = IxbHndHelper.importAttribute(ExpImpForTypeDefinitionAttr.class, result, element, importer);
    	
        return result;
    }

	@Override
	protected Class getLinkClass() {
		return ConfigurableReferenceLink.class;
	}

	@Override
	protected String getLinkRoleATag() {
		return "referencedBy/ObjectReference";
	}

	@Override
	protected String getLinkRoleBTag() {
		return "references/ObjectReference";
	}

	@Override
	protected Map<IxbElement, Persistable> getRoleAObject(List<IxbElement> elements, Importer importer) throws WTException {
		return IxbHndHelper.getEndOftheLink(elements, importer, getLinkRoleATag(), false, null);
	}

	@Override
	protected Map<IxbElement, Persistable> getRoleBObject(List<IxbElement> elements, Importer importer) throws WTException {
		// Uses the same helper as getRoleAObject; only the role B tag and the boolean flag, here
		// true, differ.
		return IxbHndHelper.getEndOftheLink(elements, importer, getLinkRoleBTag(), true , null);
	}

	@Override
	protected ExpImpForLinkObject.LinkStoreOwnershipType getLinkStoreOwnershipType() {
		return ExpImpForLinkObject.LinkStoreOwnershipType.ROLE_A;
	}
	
	public static long getPerformanceExportTime(){
		return performanceExportTime;
	}
	
	public static long getPerformanceImportTime(){
		return performanceImportTime;
	}

	public static void resetPerformanceImportTime() {
		performanceImportTime = 0;
	}

	public static void resetPerformanceExportTime() {
		performanceExportTime = 0;
	}
	
	public static void setIsPerformanceEnable(boolean isEnable){
		isPerformanceEnabled = isEnable;
	}
	
	/* ######################### OVERRIDE methods to APPLY PERFORMANCE CHECK #############################
	 * 
	 */
	@Override
	public void prepareForExport(WTCollection exportCandidates, Exporter exporter) throws WTException {
		// The elapsed time is added only after the superclass call returns, so a call that throws
		// adds nothing to the total.
		final long startTime = isPerformanceEnabled ? System.currentTimeMillis() : 0;
				
		super.prepareForExport(exportCandidates, exporter);
		
		performanceExportTime += isPerformanceEnabled ? (System.currentTimeMillis() - startTime) : 0;
	}

	@Override
	public void prepareForImport(List<IxbElement> elements, Importer importer) throws WTException {
		final long startTime = isPerformanceEnabled ? System.currentTimeMillis() : 0;
				
		super.prepareForImport(elements, importer);
		
		performanceImportTime += isPerformanceEnabled ? (System.currentTimeMillis() - startTime) : 0;
	}

	@Override
	public List<IxbHndHelper.ElementObjectPair> importElements(List<IxbElement> elements, Importer importer, String linkRoot, String linkAttr) throws WTException {
		final long startTime = isPerformanceEnabled ? System.currentTimeMillis() : 0;
				
		List<IxbHndHelper.ElementObjectPair> result = super.importElements(elements, importer, linkRoot, linkAttr);
		
		performanceImportTime += isPerformanceEnabled ? (System.currentTimeMillis() - startTime) : 0;
		return result;
	}
}
