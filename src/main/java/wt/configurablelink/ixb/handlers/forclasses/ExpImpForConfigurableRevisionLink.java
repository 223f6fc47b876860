/*
 * Exports and imports configurable revision links, each joining two iterated objects. On export,
 * each end is written as the identity of its master: a ufid if it is Federatable, otherwise a
 * local object id. That is followed by a per-role element holding the version position, an
 * optional one-off version id and, for view-managed ends, the view and variations. On import,
 * IxbHndHelper.getEndOftheLink maps each link element to a master, and processResult replaces that
 * master with the iteration matching the stored position, or drops the element when none matches.
 * While setIsPerformanceEnable(true) is in effect, the timed entry points add elapsed milliseconds
 * to two static counters shared by every instance.
 */
package wt.configurablelink.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.access.ixb.handlers.forattributes.ExpImpForSecurityLabelsAttr;
import wt.configurablelink.ConfigurableRevisionLink;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.EnumeratedType;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictRB;
import wt.ixb.util.IXBVersionHelper;
import wt.part.WTPart;
import wt.pds.StatementSpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.series.MultilevelSeries;
import wt.series.Series;
import wt.series.SeriesException;
import wt.series.SeriesIncrementOutOfBoundsException;
import wt.type.TypedUtility;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.OneOffVersionInfo;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;

/**
 * ObjectHandler for ConfigurableRevisionLink.
 */
@ExportableType(handlerType="Class", className=wt.configurablelink.ConfigurableRevisionLink.class, generateCode=false, rootTag="ConfigurableRevisionLink")
public class ExpImpForConfigurableRevisionLink extends ExpImpForConfigurableLink {
	
	/**
	 * Marker compared against view and variation values read on import; a value equal to it, like
	 * a missing value, adds no condition to the WTPart query in processResult.
	 */
	private static final String NULL_STRING  = "((null))";
	/**
	 * Prefixes of the per-role child elements written by exportAttributes; processResult joins
	 * them with field names, giving paths such as "RoleAObject/versionPositionRoleA".
	 */
	private static final String ROLE_B_XML_HEADER  = "RoleBObject/";
	private static final String ROLE_A_XML_HEADER = "RoleAObject/";
	
    /**
     * Millisecond totals kept in static fields, so they add up across all handler instances until
     * the matching reset method sets them back to zero.
     */
    protected static long performanceExportTime = 0;
    protected static long performanceImportTime = 0; 
    /**
     * Set only through setIsPerformanceEnable; when false, no timing is taken or added.
     */
    protected static boolean isPerformanceEnabled = false;    
    
    /**
     * getLinkClass. This method specify the class for which this handler is expected to work when importing
     *
     * @return -Class
     */
    @Override
    protected Class getLinkClass() {
	return wt.configurablelink.ConfigurableRevisionLink.class;
    }

    @Override
    protected String getRootTag() {
	// Matches the rootTag declared in the ExportableType annotation on this class.
	return "ConfigurableRevisionLink";
    }

    @Override
    protected String getLinkRoleATag() {
	// Path of the role A end; exportAttributes appends "/ufid" or "/localId" to it, and
	// getRoleAObject reads the end back from the same path.
	return "configLinkLinkedFrom/ObjectReference";
    }

    @Override
    protected String getLinkRoleBTag() {
	return "configLinkLinkedTo/ObjectReference";
    }

    @Override
    protected ExpImpForLinkObject.LinkStoreOwnershipType getLinkStoreOwnershipType() {
	return ExpImpForLinkObject.LinkStoreOwnershipType.NONE;
    }

    @Override
    protected void logMissingEndpointsError(Persistable rolea, Persistable roleb)
	    throws WTException {
	// Writes nothing, so this handler logs no error when an end of the link cannot be resolved.
	return;
    }

    @Override
    protected boolean isDanglingLinkAllowed(IxbElement link, Importer importer) {
	// Returns true for every element, whatever its content or the importer state.
	return true;
    }
    
    @Override
    public void checkConflicts( List<IxbElement> linkList, Importer importer ) throws WTException {
		// Timing is measured only when enabled; the elapsed time goes to the import counter.
		long startTime = 0;
		if ( isPerformanceEnabled ) {
			startTime = System.currentTimeMillis();
		}
		//check the attributes of each already existing link
		List alreadyExistingLinks = _findAmongExistingObjects( linkList, importer );
		
		IxbHndHelper.checkConflictForAttributeBatch(ExpImpForIBAAttr.class, alreadyExistingLinks, importer, this);
		IxbHndHelper.checkConflictForAttributeBatch(ExpImpForTypeDefinitionAttr.class, alreadyExistingLinks, importer, this);
		IxbHndHelper.checkConflictForAttributeBatch(ExpImpForLocalIdAttr.class, alreadyExistingLinks, importer, this);
		IxbHndHelper.checkConflictForAttributeBatch(ExpImpForUfidAttr.class, alreadyExistingLinks, importer, this);
		IxbHndHelper.checkConflictForAttributeBatch(ExpImpForSecurityLabelsAttr.class, alreadyExistingLinks, importer, this);
		
		if ( isPerformanceEnabled ) {
			long duration = System.currentTimeMillis() - startTime;
			performanceImportTime += duration;
		}
	}	

    @Override
    protected void exportAttributes(Object ob, IxbDocument mainElement,
				    Exporter exporter) throws WTException {
	long startTime = 0;		
	if ( isPerformanceEnabled ) {
	    startTime = System.currentTimeMillis();
	}
	
	// The link's own local id and ufid are written before its ends.
	ConfigurableRevisionLink link = (ConfigurableRevisionLink) ob;
	IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, link, mainElement, exporter);
	IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, link, mainElement, exporter);
	
	Iterated rolea = link.getLinkedFrom();
	// Only the master's identity is written here; the exact iteration is carried by the version
	// data in the RoleAObject element, which processResult uses to pick the iteration on import.
	if (rolea instanceof Federatable) {
	    String ufid = IxbHndHelper.getUfidString((Federatable) rolea.getMaster(), exporter);
	    mainElement.addValue(getLinkRoleATag() + "/ufid", ufid);
	} else {
	    mainElement.addValue(getLinkRoleATag() + "/localId",
		    IxbHndHelper.getObjectIdImage(rolea.getMaster()));
	}

	Iterated roleb = link.getLinkedTo();
	if (roleb instanceof Federatable) {
	    String ufid = IxbHndHelper.getUfidString((Federatable) roleb.getMaster(), exporter);
	    mainElement.addValue(getLinkRoleBTag() + "/ufid", ufid);
	} else {
	    mainElement.addValue(getLinkRoleBTag() + "/localId",
		    IxbHndHelper.getObjectIdImage(roleb.getMaster()));
	}

	// The version position per level is read back as "RoleAObject/versionPositionRoleA"; the cast
	// requires the linked-from end to be Versioned.
	IxbElement RoleAObject = mainElement.addElement("RoleAObject");
	RoleAObject.addValue("versionPositionRoleA",IXBVersionHelper.getVersionPositionPerLevel((Versioned)rolea));
	if (rolea instanceof OneOffVersioned) {
	    OneOffVersionInfo oneOffVersionInfo = ((OneOffVersioned) rolea).getOneOffVersionInfo();
	    // The one-off id is written only when the info, its identifier and its value are all
	    // non-null; if it is absent, a WTPart import matches only iterations whose one-off id is
	    // null.
	    if ( oneOffVersionInfo != null && oneOffVersionInfo.getIdentifier() != null && oneOffVersionInfo.getIdentifier().getValue() != null) {
		RoleAObject.addValue("oneOffVersionId",oneOffVersionInfo.getIdentifier().getValue());
	    }
	}
	// View and variations are written only for view-managed ends, and processResult uses them only
	// when the queried class is WTPart.
	if (rolea instanceof ViewManageable) {
	    exportView(rolea, RoleAObject);
	}
	
	IxbElement RoleBObject = mainElement.addElement("RoleBObject");
	RoleBObject.addValue("versionPositionRoleB",IXBVersionHelper.getVersionPositionPerLevel((Versioned)roleb));
	if (roleb instanceof OneOffVersioned) {
	    OneOffVersionInfo oneOffVersionInfo = ((OneOffVersioned) roleb).getOneOffVersionInfo();
	    if ( oneOffVersionInfo != null && oneOffVersionInfo.getIdentifier() != null && oneOffVersionInfo.getIdentifier().getValue() != null) {
		RoleBObject.addValue("oneOffVersionId",oneOffVersionInfo.getIdentifier().getValue());
	    }
	}
	if (roleb instanceof ViewManageable) {
	    exportView(roleb, RoleBObject);
	}
	
	// Type definition, IBA values and security labels follow the version data.
	IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class, link, mainElement, exporter);
	IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, link, mainElement, exporter);
	IxbHndHelper.exportAttribute(ExpImpForSecurityLabelsAttr.class, link, mainElement, exporter);
	if ( isPerformanceEnabled ) {
	    long duration = System.currentTimeMillis() - startTime;
	    performanceExportTime += duration;
	}
    }

    @Override
    protected Object createLinkObject(IxbElement linkElement,
				      Importer importer, Persistable roleAObject, Persistable roleBObject)
    throws WTException {

	try {
	    // The type is resolved from the element's externalTypeId through its typename; any failure
	    // is logged with both ends' object identifiers and the type id, and the method then
	    // returns null.
	    ConfigurableRevisionLink link = ConfigurableRevisionLink.newConfigurableRevisionLink((Iterated) roleAObject, (Iterated) roleBObject, TypedUtility.getTypeDefinitionReference(TypedUtility.getTypeIdentifier(linkElement.getValue("externalTypeId")).getTypename()));
	    return link;
	} catch (Exception e) {
	    String linkedFrom = roleAObject.getPersistInfo().getObjectIdentifier().toString();
	    String linkedTo = roleBObject.getPersistInfo().getObjectIdentifier().toString();
	    String externalTypeId = linkElement.getValue("externalTypeId");
	    LogHelper
		    .devExc(
			    e,
			    "ExpImpForConfigurableRevisionLink.createLinkObject: could not create a ConfigurableRevisionLink;"
			    + " linkedFrom=<"
			    + linkedFrom
			    + ">, linkedTo=<"
			    + linkedTo + ">, externalTypeId=<"
			    + externalTypeId + ">");
	}

	// Returned only after the failure above has been logged.
	return null;
    }


    @Override
    public Object importObjectAttributes(Object ob,	IxbElement linkElement, Importer importer) throws WTException {
	// An ignored link gets no attributes and yields null in place of the object.
	if (isLinkIgnored(linkElement, importer)) {
	    return null;
	}
	// Ufid, IBA values, type definition and security labels are applied before the link is stored;
	// the local id waits for importObjectAttributesAfterStore.
	ob = IxbHndHelper.importAttribute(ExpImpForUfidAttr.class, ob, linkElement, importer);
	ob = IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, ob,
		linkElement, importer);
	ob = IxbHndHelper.importAttribute(
		ExpImpForTypeDefinitionAttr.class, ob, linkElement,
		importer);
	ob = IxbHndHelper.importAttribute(ExpImpForSecurityLabelsAttr.class,
		ob, linkElement, importer);
	return ob;
	
    }

    @Override
    public Object importObjectAttributesAfterStore(	Object ob, IxbElement linkElement, Importer importer) throws WTException {
	// The local id is applied only after the link has been stored.
	ob = IxbHndHelper.importAttribute(ExpImpForLocalIdAttr.class, ob,linkElement, importer);
	return ob;
    }
    
	@Override
    protected Map<IxbElement, Persistable> getRoleAObject(List<IxbElement> linkElements, Importer importer)
	    throws WTException{
		// The true flag makes processResult read role A paths and version data.
		return processResult(importer, IxbHndHelper.getEndOftheLink(linkElements, importer, getLinkRoleATag(), true, null),true);
    }
    
    
	@Override
    protected Map<IxbElement, Persistable> getRoleBObject(List<IxbElement> linkElements, Importer importer)
	    throws WTException{
		// With false, processResult reads the RoleBObject paths and the versionPositionRoleB
		// field.
		return processResult(importer, IxbHndHelper.getEndOftheLink(linkElements, importer, getLinkRoleBTag(), true, null),false);
    }
    
	/**
	 * Static cache shared by all imports, keyed by the master's series value; access is
	 * synchronized on the map, and the shown code never removes entries.
	 */
	private static Map<String,Series> seriesCache = new HashMap<String,Series>();
	/** 
	 * Get the version corresponding to the version position specified in the XML
	 * and put the result in the map, or remove the entry when that version is not found.
	 */
    @SuppressWarnings("deprecation")
	private Map<IxbElement, Persistable > processResult(Importer importer, Map<IxbElement, Persistable> linkElementToRoleX, boolean flagA)
    throws WTException, WTIntrospectionException, VersionControlException, SeriesException, QueryException {
		// An empty map is returned unchanged without any lookups.
		if (!linkElementToRoleX.isEmpty()) {
			String versionPositionRole = null;
			String rolePrefixPath = null; 
			
			if(flagA){
				rolePrefixPath = ROLE_A_XML_HEADER;
				versionPositionRole = "versionPositionRoleA";
			}else{
				rolePrefixPath = ROLE_B_XML_HEADER;
				versionPositionRole = "versionPositionRoleB";
			}
		    // The loop iterates over a copy of the entries because it puts new values into, and
		    // removes keys from, linkElementToRoleX itself.
		    Set<Map.Entry<IxbElement, Persistable>> entrySet = new LinkedHashSet<Map.Entry<IxbElement,Persistable>>(linkElementToRoleX.entrySet());
		    for (Map.Entry<IxbElement,Persistable> entry : entrySet) {
		    	IxbElement ixbElement = entry.getKey();
		    	Persistable persistable = entry.getValue();
	
			    String versionPosition = ixbElement.getValue(rolePrefixPath + versionPositionRole);
		    	String oneOffVersionId = ixbElement.getValue(rolePrefixPath+ "oneOffVersionId");
		        String viewName = ixbElement.getValue(rolePrefixPath+"view");
		        String	variation1 = ixbElement.getValue(rolePrefixPath+"variation1");
		        String	variation2 = ixbElement.getValue(rolePrefixPath+"variation2");
		    	
		    	
		    	// Each value must be a Mastered object; validClass is the business class on the
		    	// other side of the master's "iteration" role, and it is the class queried below.
		    	String seriesVal = ((Mastered)persistable).getSeries();
		    	Class<? extends Persistable> validClass = (Class<? extends Persistable>)WTIntrospector.getClassInfo(persistable.getClass()).getOtherSideRole("iteration").getValidClassInfo().getBusinessClass();
		    	
		    	Series s = null;
		    	
		    	Series clonedSeries;
		    	synchronized (seriesCache) {
		    		clonedSeries = seriesCache.get(seriesVal);
		    		if (clonedSeries == null) {
		    			// The freshly fetched series is stored and, like any cached series, only
		    			// its clone is used for this entry.
		    			clonedSeries = VersionControlHelper.getSeries(validClass, importer.getTargetContainerRef());
		    			seriesCache.put(seriesVal, clonedSeries);
		    		}
		    	}
		    	try {
					// A clone is reset to its starting value so that the increments below never
					// change the cached series.
					s = (Series)clonedSeries.clone();
					s.reset();
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				} catch (CloneNotSupportedException e) {
					throw new WTException(e);
				}
	
				try {
					// For a single-level series the position is a 1-based count: "3" resets to the
					// first value and increments twice, giving the third value. A position past
					// the end records a VERSION_NOT_FOUND conflict and stops at the last value
					// reached, and a non-numeric position makes Integer.valueOf throw.
					if (!(s instanceof MultilevelSeries)) {
						int versionNumber = Integer.valueOf(versionPosition);
						for (int i = 1; i < versionNumber; ++i) {
							try {
								s.increment();
							} catch (SeriesIncrementOutOfBoundsException e) {
								importer.generalConflictSet.addConflict(
										IXBConflictType.VERSION_NOT_FOUND, new IXBImpConflict(
										"wt.ixb.publicforhandlers.imp.IXBImpConflictRB", IXBImpConflictRB.VERSION_NOT_FOUND,
										new Object[] { null, versionNumber }, "versionInfo/versionPosition",
										versionNumber, null, true), ixbElement, importer, null);
								break;
							} catch (WTPropertyVetoException e) {
								throw new WTException(e);
							}
						}
					}
					else {
						// A multilevel series is positioned from the per-level position string by
						// IXBVersionHelper.
						s = IXBVersionHelper.getSeriesBasedOnVersionPositionPerLevel((MultilevelSeries) s, versionPosition);
					}
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				String versionId = s.getValue();
		    	
		    	// The query selects iterations of validClass whose master id equals this master's
		    	// id and whose version id equals the computed value.
		    	QuerySpec qs = new QuerySpec();
		    	int index = qs.appendClassList(validClass, true);
				long value = persistable.getPersistInfo().getObjectIdentifier().getId();
			    qs.appendWhere(new SearchCondition(validClass, "masterReference.key.id", "=", value), new int[] { index });
			    qs.appendAnd();
			    
			    qs.appendWhere(new SearchCondition(validClass, "versionInfo.identifier.versionId", "=", versionId), new int[] { index });	
			    
			    // The extra conditions apply only to WTPart: a join on View by name, the
			    // variations when present, and an exact one-off id, or a null one-off id when none
			    // was exported.
			    if(validClass.equals(WTPart.class)){
			    	if(viewName != null && !viewName.equals(NULL_STRING)){
			    		int classIndexView = qs.appendClassList(View.class, false);
					    qs.appendAnd();
					    qs.appendWhere(new SearchCondition(View.class, "thePersistInfo.theObjectIdentifier.id",validClass,"view.key.id"), new int[] { classIndexView,index});
					    qs.appendAnd();
					    qs.appendWhere(new SearchCondition(View.class, "name", "=", viewName),new int[] {classIndexView});  	
			    	} 
			    	if(variation1 != null && !variation1.equals(NULL_STRING)){
					    qs.appendAnd();
					    qs.appendWhere(new SearchCondition(validClass, "variation1","=",variation1),new int[] { index });
			    	}
			    	if(variation2 != null && !variation2.equals(NULL_STRING)){
					    qs.appendAnd();
					    qs.appendWhere(new SearchCondition(validClass, "variation2","=",variation2),new int[] { index });
			    	}
			    	if(oneOffVersionId != null){
					    qs.appendAnd();
					    qs.appendWhere(new SearchCondition(validClass, "oneOffVersionInfo.identifier.oneOffVersionId", "=", oneOffVersionId),new int[] { index });
			    	} else {
			    		qs.appendAnd();
					    qs.appendWhere(new SearchCondition(validClass, "oneOffVersionInfo.identifier.oneOffVersionId",	true),new int[] { index });
			    	}
			    }
			    
				// Only the first row is used, and its first column holds the selected iteration;
				// later matches are ignored.
				QueryResult qr= PersistenceHelper.manager.find((StatementSpec)qs);
			    if (qr.hasMoreElements()) {
					Persistable[] o = (Persistable[])qr.nextElement();
					linkElementToRoleX.put(ixbElement, (Persistable)o[0]);
				} else {
					// we need to remove the link if the original can not be found
					linkElementToRoleX.remove(ixbElement);
				}
		    }
		}
    	// The same map instance is returned, with values replaced by iterations and unmatched
    	// elements removed.
    	return linkElementToRoleX;
    }
    
    /**
     * Method to add the view and variations of the object to the element
     */
    public void exportView(Object object, IxbElement element) throws WTException {
    	try {
    	    // The view is always written, possibly as a null value, while variations are written
    	    // only when set; any exception is logged and rethrown so the export does not continue
    	    // without the remaining values.
    	    element.addValue("view",getViewName(object));
    	    // Each variation is looked up by its variation class and written under "variation1" or
    	    // "variation2" only when non-null.
    	    String variation1 = getVariationName(object, Variation1.class);
    	    if(variation1 != null ){
    	    	element.addValue("variation1",variation1);
    	    }
    	    String variation2 = getVariationName(object, Variation2.class);
    	    if(variation2 != null ){
    	    	element.addValue("variation2",variation2);
    	    }
    	}
    	catch (Exception ex){
    		LogHelper.devExc(ex, "Exception in ExpImpForConfigurablerevisionLink, ob=<" + object + ">");
    		throw new WTException(ex);
    	}
        }
        
        /**
         * Method to get View name of the object 
         */
        private String getViewName(Object object) throws WTException {
        	// The object must be ViewManageable; a non-null name is passed to
        	// ViewHelper.service.getView, and the returned View's name is what gets exported. A
        	// null name is returned unchanged.
        	String viewRef = ((ViewManageable)object).getViewName();
    	
        	if (viewRef != null) {
        		View view = ViewHelper.service.getView(viewRef);
        		LogHelper.assertValue(view != null);
        		viewRef = view.getName();
        	}
        	return viewRef;
        }
        
        /**
         * Method to get the variation of the given variation class for the object
         */
        private String getVariationName(Object object, Class view) throws WTException {
        	EnumeratedType variation = ViewHelper.getVariation((ViewManageable)object, view);
        	// A missing variation gives null, so exportView skips writing it.
        	return variation == null? null : variation.toString();
        }
    

    /**
     * Totals are in milliseconds and only grow while timing is enabled.
     */
    public static long getPerformanceExportTime() {
    	return performanceExportTime;
    }
    
    public static long getPerformanceImportTime() {
    	return performanceImportTime;
    }
    

	/**
	 * Sets the import total back to zero without changing whether timing is enabled.
	 */
	public static void resetPerformanceImportTime() {
    	performanceImportTime = 0;
    }

	public static void resetPerformanceExportTime() {
    	performanceExportTime = 0;
    }

	/**
	 * Applies to every instance, since the flag is static.
	 */
	public static void setIsPerformanceEnable( boolean aFlag ) {
		isPerformanceEnabled = aFlag;
	}
    
	@Override
	public void prepareForExport(WTCollection objectSet, Exporter exporter) throws WTException {
		long startTime = 0;
		if ( isPerformanceEnabled ) {
			startTime = System.currentTimeMillis();
		}
		// Time spent in the inherited preparation counts toward the export total.
		super.prepareForExport(objectSet, exporter);
		if ( isPerformanceEnabled ) {
			long duration = System.currentTimeMillis() - startTime;
			performanceExportTime += duration;
		}
	}

	@Override
	public void prepareForImport(List<IxbElement> documentList, Importer importer)
			throws WTException {
		long startTime = 0;
		if ( isPerformanceEnabled ) {
			startTime = System.currentTimeMillis();
		}
		// Time spent in the inherited preparation counts toward the import total.
		super.prepareForImport(documentList, importer);
		if ( isPerformanceEnabled ) {
			long duration = System.currentTimeMillis() - startTime;
			performanceImportTime += duration;
		}
	}
    
	@Override
	public List<IxbHndHelper.ElementObjectPair> importElements(
			List<IxbElement> elementList, Importer importer, String linkedFromSource, String linkedToSource) throws WTException {
		long startTime = 0;
		if ( isPerformanceEnabled ) {
			startTime = System.currentTimeMillis();
		}
		// The whole inherited import of the batch is timed as a single interval, and the result is
		// returned as received.
		List<IxbHndHelper.ElementObjectPair>  result = super.importElements(elementList, importer, linkedFromSource, linkedToSource);
		if ( isPerformanceEnabled ) {
			long duration = System.currentTimeMillis() - startTime;
			performanceImportTime += duration;
		}
		return result;
	}
}
