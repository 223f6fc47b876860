/*
 * Exports and imports describe links between two iterated objects as XML elements whose root tag
 * is ConfigurableDescribeLink. On export, the local id is written first. Each endpoint follows, as
 * a ufid when it is Federatable and as a local object id otherwise, and then the type definition
 * and IBA attributes. On import, endpoints are resolved in batch from the describes and
 * describedBy tags, a link is built from them, and IBA and type definition values are applied and
 * batch-checked for conflicts. Missing endpoints are accepted without logging, and optional static
 * timers add up the time spent in the main steps.
 */
package wt.configurablelink.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;
import java.util.Map;

import wt.configurablelink.ConfigurableDescribeLink;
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

@ExportableType (handlerType="Class" ,className=ConfigurableDescribeLink.class ,generateCode=false,rootTag="ConfigurableDescribeLink")
public class ExpImpForConfigurableDescribeLink extends ExpImpForConfigurableLink 
{

	
	// Running total in milliseconds, added to by exportAttributes and prepareForExport only while
	// isPerformanceEnabled is true. It is static, so it sums over all instances until
	// resetPerformanceExportTime sets it back to 0.
	protected static long	performanceExportTime = 0;
	// Import counterpart of the export total, added to by checkConflicts, prepareForImport and
	// importElements under the same flag.
	protected static long	performanceImportTime = 0;
	// False by default and changed only through setIsPerformanceEnable; while it is false, no
	// counter changes.
	protected static boolean isPerformanceEnabled = false;

	
	/**
	 * Returns "ConfigurableDescribeLink" as root tag
	 */
	protected String getRootTag() {
		return "ConfigurableDescribeLink";
	}

    @Override
    protected void exportAttributes(Object object, IxbDocument document, Exporter exporter) throws WTException 
    {
    	long exportStartTime = 0;
        if (isPerformanceEnabled) {
            exportStartTime = System.currentTimeMillis();
        }
        //LocalID
        ConfigurableDescribeLink link = (ConfigurableDescribeLink) object;
        IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, link, document, exporter);
        
        //Role references
        Iterated describer = link.getDescribedBy();
        // A null describer also takes this branch. Each endpoint writes exactly one child: a
        // Federatable describer writes only describedBy/ObjectReference/ufid, and anything else
        // writes only describedBy/ObjectReference/localId.
        if (describer == null || !(describer instanceof Federatable)) {
            String objectID = IxbHndHelper.getObjectIdImage(describer);
            document.addValue("describedBy/ObjectReference/localId", objectID);
        } else {
            document.addValue("describedBy/ObjectReference/ufid", IxbHndHelper.getUfidString((Federatable) describer, exporter));
        }
        
        // The describes end gets the same ufid-or-localId choice, under the tag that
        // getLinkRoleATag reads back on import.
        Iterated describee = link.getDescribes();
        if (describee == null || !(describee instanceof Federatable)) {
            String objectID = IxbHndHelper.getObjectIdImage(describee);
            document.addValue("describes/ObjectReference/localId", objectID);
        } else {
            document.addValue("describes/ObjectReference/ufid", IxbHndHelper.getUfidString((Federatable) describee, exporter));
        }         
        
        // TypeDefinition
        IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class, link, document, exporter); 
        
        // IBA
		IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, link, document, exporter);
		
		if (isPerformanceEnabled) {
            performanceExportTime+=System.currentTimeMillis() - exportStartTime;
        }

    }


    
    @Override
	public void checkConflicts(List<IxbElement> handlerElements, Importer importer) throws WTException {
		long storeStartTime = 0;
		if (isPerformanceEnabled) {
			storeStartTime = System.currentTimeMillis();
		}
		//look up the existing objects once and reuse them for each attribute conflict check
		List existingObjectElementPairs = _findAmongExistingObjects(handlerElements, importer);

		//check the IBA attr for conflict
		IxbHndHelper.checkConflictForAttributeBatch(ExpImpForIBAAttr.class, existingObjectElementPairs, importer, this);
		
		// The type definition check runs after the IBA check and uses the same existing-object
		// pairs.
		IxbHndHelper.checkConflictForAttributeBatch(ExpImpForTypeDefinitionAttr.class, existingObjectElementPairs, importer, this);
	    
		if (isPerformanceEnabled) {
			performanceImportTime+=System.currentTimeMillis() - storeStartTime;
	    }
	}
	

 
  // The body is left empty, so missing endpoints produce no error entry for this link type.
  @Override
    protected void logMissingEndpointsError(Persistable roleA, Persistable roleB) throws WTException {
    }
	
	/**
	 * Return true to ignore dangling links. (Do not log missing endpoints as error).
	 * 
	 * @param importer - importer
	 */
	 @Override
	protected boolean isDanglingLinkAllowed(IxbElement ixbElement, Importer importer) {
		return true;
	}
	

	
	/**
	 * Creates the describe link between the two role objects; returns null if creation fails.
	 */ 
	 @Override
	protected Object createLinkObject(IxbElement ixbElement, Importer importer, Persistable roleA, Persistable roleB) throws WTException {
       // The result stays null when creation throws, so the caller gets null rather than an
       // exception.
       Object result = null; 
	    try {
			// Role A (the describes tag) is passed first and role B (the describedBy tag) second.
			// Both are cast to Iterated, so a non-iterated endpoint fails here and the failure is
			// logged below.
			result = ConfigurableDescribeLink.newConfigurableDescribeLink((Iterated) roleA, (Iterated) roleB);
		} catch (Exception e) {
			// The log message records both roles' object identifiers, to show which pair failed.
			String s1 = roleA.getPersistInfo().getObjectIdentifier().toString();
			String s2 = roleB.getPersistInfo().getObjectIdentifier().toString();
			LogHelper.devExc(e,"ExpImpForConfigurableDescribeLink: could not create a ConfigurableDescribeLink; s1=<" + s1 + ">, s2=<" + s2 + ">");
		}
		return result;
	}

	 
	@Override
    public Object importObjectAttributes(Object object, IxbElement ixbElement, Importer importer) throws WTException {
        // Ignored elements return null before any attribute is read, and the archive subclass
        // passes that null on.
        if (isLinkIgnored(ixbElement, importer))
            return null;
        // import IBA
        object = IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, object, ixbElement, importer);

        //Import TypeDefinition attribute
        object = IxbHndHelper.importAttribute(ExpImpForTypeDefinitionAttr.class, object, ixbElement, importer);
        return object;
    }
	
	/**
	 * Return class of target link.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected Class getLinkClass() {
		return ConfigurableDescribeLink.class;
	}
	
	/**
	 * Return tag name for role A (describes).
	 */
	protected String getLinkRoleATag() {
		return "describes/ObjectReference";
	}
	
	/**
	 * Return tag name for role B (describedBy).
	 */
	protected String getLinkRoleBTag() {
		return "describedBy/ObjectReference";
	}

	protected Map<IxbElement, Persistable> getRoleAObject(List<IxbElement> ixbElements, Importer importer) throws WTException {
	     // Role A is resolved for the whole batch at once, keyed by element. The masters-link
	     // handler makes the same call but passes true where this passes false.
	     return IxbHndHelper.getEndOftheLink(ixbElements, importer, getLinkRoleATag(),false,null);
	}
	
	protected Map<IxbElement, Persistable> getRoleBObject(List<IxbElement> ixbElements, Importer importer) throws WTException {
	     return IxbHndHelper.getEndOftheLink(ixbElements, importer, getLinkRoleBTag(),false,null);
	}
	    /**
	     * Returns LinkStoreOwnershipType as "ROLES_BOTH"
	     */
	 protected ExpImpForLinkObject.LinkStoreOwnershipType getLinkStoreOwnershipType() {
	 	  // The masters-link handler returns NONE here instead.
	 	  return ExpImpForLinkObject.LinkStoreOwnershipType.ROLES_BOTH;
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
			// This flag affects only this class's counters; the masters-link handler keeps its own
			// flag and totals.
			isPerformanceEnabled = status;
		}
		@Override
		public void prepareForExport(WTCollection preparedObjects, Exporter exporter) throws WTException {
			long prepareForExportStartTime = 0;
			if (isPerformanceEnabled) {
				prepareForExportStartTime = System.currentTimeMillis();
			}
			// Only the parent's work is timed; this override adds no other behaviour.
			super.prepareForExport(preparedObjects, exporter);
			if (isPerformanceEnabled) {
				performanceExportTime = performanceExportTime + (System.currentTimeMillis() - prepareForExportStartTime);
			}
		}

		@Override
		public void prepareForImport(List<IxbElement> elementsToImport, Importer importer) throws WTException {
			long prepareforImportStartTime = 0;
			if (isPerformanceEnabled) {
				prepareforImportStartTime = System.currentTimeMillis();
			}
			super.prepareForImport(elementsToImport, importer);
			if (isPerformanceEnabled) {
				performanceImportTime = performanceImportTime + (System.currentTimeMillis() - prepareforImportStartTime);
			}

		}

		@Override
		public List<IxbHndHelper.ElementObjectPair> importElements(List<IxbElement> ixbElements, Importer importer, String elementLocalName, String namespaceUri) throws WTException {
			long eleTransPersStartTime = 0;
			if (isPerformanceEnabled) {
				eleTransPersStartTime = System.currentTimeMillis();
			}
			// The parent's pairs are returned unchanged; this override only adds the elapsed time
			// to the import total.
			List<IxbHndHelper.ElementObjectPair> linkElements = super.importElements(ixbElements, importer, elementLocalName, namespaceUri);
			if (isPerformanceEnabled) {
				performanceImportTime = performanceImportTime + (System.currentTimeMillis() - eleTransPersStartTime);
			}
			return linkElements;
		}
}
