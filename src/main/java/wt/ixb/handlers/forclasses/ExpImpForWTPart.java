package wt.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wt.access.ixb.handlers.forattributes.ExpImpForAdHocAclEntrySetAttr;
import wt.access.ixb.handlers.forattributes.ExpImpForSecurityLabelsAttr;
import wt.enterprise.RevisionControlled;
import wt.epm.structure.StructureServiceUtility;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.ixb.handlers.forattributes.ExpImpForContainerPathAttr;
import wt.ixb.handlers.forattributes.ExpImpForContentAttr;
import wt.ixb.handlers.forattributes.ExpImpForDomainFolderAttr;
import wt.ixb.handlers.forattributes.ExpImpForExpressionAssignableAttr;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLifecycleAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForMarkUpAttr;
import wt.ixb.handlers.forattributes.ExpImpForTeamAttr;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.handlers.forattributes.ExpImpForVersionAttr;
import wt.ixb.handlers.forattributes.ExpImpForViewAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForLifecycleHistoryAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForWTPartAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForWTPartMasterAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.ExpImpForObjectRefHelper;
import wt.ixb.publicforhandlers.ExpImpForVersionedObject;
import wt.ixb.publicforhandlers.ExpImpOfObjectRefIfc;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.ExistObjConflict;
import wt.ixb.util.IXBObjectNotFoundException;
import wt.ixb.util.IXBVersionHelper;
import wt.part.WTPart;
import wt.part.WTPartDescribeLink;
import wt.part.WTPartMaster;
import wt.part.WTPartReferenceLink;
import wt.part.WTPartUsageLink;
import wt.pom.Transaction;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.Versioned;

/**
 * Data Handler for exporting/importing WTPart objects. 
 */
@ExportableType( handlerType = "Class",
				 className = wt.part.WTPart.class,
				 generateCode = false,
				 superClass = ExpImpForVersionedObject.class,
				 rootTag = "WTPart"
)

public class ExpImpForWTPart extends _ExpImpForWTPart implements ExpImpOfObjectRefIfc {

	/**
     * Returns the root XML tag for `WTPart` elements in export files.
     *
     * @return The root tag ("WTPart").
     */
	protected String getRootTag() { return "WTPart"; }

	/**
     * Exports attributes of a `WTPart` instance.
     * Delegates to `exportCommonAttributes` and `exportWTPartAttributes`,
     * and adds ad-hoc ACL, security label and expression assignable attributes.
     * Profilers are used for performance monitoring.
     *
     * @param obj The `WTPart` instance.
     * @param doc The XML document for export.
     * @param exporter The export context.
     * @throws WTException if attribute export fails.
     */
	protected void exportAttributes(Object obj, IxbDocument doc, Exporter exporter) throws WTException {
		try (ProfilePoint  fProfilePoint	=ProfilePoint.profileAction("ProfAction_ExpImpForWTPart_exportAttributes"))
		{
			wt.part.WTPart part = (wt.part.WTPart)obj;

			exportCommonAttributes(part, doc, exporter, false);
			exportWTPartAttributes(part, doc, exporter);

			IxbHndHelper.exportAttribute(ExpImpForAdHocAclEntrySetAttr.class, part, doc, exporter);
			IxbHndHelper.exportAttribute(ExpImpForSecurityLabelsAttr.class, part, doc, exporter);
			IxbHndHelper.exportAttribute(ExpImpForExpressionAssignableAttr.class, part, doc, exporter);
		}
	}

	/**
     * Exports `WTPart`-specific attributes.
     * Includes lifecycle state and history, team assignment, type definition, content,
     * and IBAs.
     *
     * @param part The `WTPart` instance.
     * @param doc The XML document for export.
     * @param exporter The export context.
     * @throws WTException if attribute export fails.
     */
	protected void exportWTPartAttributes(wt.part.WTPart part, IxbDocument doc, Exporter exporter)
																			throws WTException {

			IxbHndHelper.exportAttribute(ExpImpForLifecycleAttr.class, part, doc, exporter);
			IxbHndHelper.exportAttribute(ExpImpForLifecycleHistoryAttr.class, part, doc, exporter);
			IxbHndHelper.exportAttribute(ExpImpForTeamAttr.class, part, doc, exporter);
			IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class, part, doc, exporter);
			IxbHndHelper.exportAttribute(ExpImpForContentAttr.class, part, doc, exporter);
			IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, part, doc, exporter);
	}


	/**
     * Checks for conflicts between the XML element and existing WTParts.
     *
     * @param element An incoming XML element to be imported.
     * @param importer The import context.
     * @throws WTException if conflict checking fails.
     */
	public void checkConflicts(IxbElement element, Importer importer) throws WTException {
		importer.generalConflictSet.setCurrentObjectID(getObjectDisplayID(element, importer));

		Object obj = _findAmongExistingObjects(element, importer);

		// When conflict resolution is on, an existing-object conflict is recorded. It carries the
		// UFID and identity of the database match, or nulls when no object was found.
		if (importer.shouldPerformConflictResolution())
			importer.existingObjectsConflictSet.addConflict(new ExistObjConflict(element,
																				getObjectDisplayID(element, importer),
																				(obj != null) ? IxbHndHelper.getUfidOfObject((Federatable)obj) : null, //fetch UFID of DB object
																				(obj != null) ? ((RevisionControlled)obj).getIdentity() : null ));
	    
		// Attribute checks run even when no existing object was found, so obj may be null here.
		checkWTPartConflicts(element, importer, obj);

		// Resetting the current object ID keeps later conflicts from being attributed to this
		// element.
		importer.generalConflictSet.setCurrentObjectID("");
	}
	
	/**
     * Performs batch conflict checking for multiple XML elements.
     *
     * @param list A list of XML elements to be imported.
     * @param importer The import context.
     * @throws WTException if conflict checking fails.
     */
	public void checkConflicts(List<IxbElement> list, Importer importer) throws WTException {

		// Each pair links an incoming element to its matching database object, or to null when
		// there is no match.
		List pairs = _findAmongExistingObjects(list, importer);

		for (IxbHndHelper.ElementObjectPair pair : (List<IxbHndHelper.ElementObjectPair>) pairs)
		{
			IxbElement element = pair.element;
			Object obj = pair.object;
			importer.setCurrentObjId(element);
			importer.generalConflictSet.setCurrentObjectID( getObjectDisplayID(element, importer) );
			
			if (importer.shouldPerformConflictResolution()) {
				importer.existingObjectsConflictSet.addConflict(new ExistObjConflict(element,
                        getObjectDisplayID(element, importer),
                        (obj != null) ? IxbHndHelper.getUfidOfObject((Federatable)obj) : null,
                        (obj != null) ? ((RevisionControlled)obj).getIdentity() : null));
			}

		}
				    
		// Both current-object markers are cleared before the batch attribute checks, so those
		// checks do not inherit the last element's ID.
		importer.generalConflictSet.setCurrentObjectID("");
		importer.setCurrentObjId(null);

		checkWTPartConflictsBatch(pairs, importer);
	}
	
	/**
     * Checks for conflicts between the incoming `WTPart` XML element and an existing object.
     * Uses the `IxbHndHelper.checkConflictForAttribute` method for various attribute checks.
     *
     * @param element The incoming XML element.
     * @param importer The import context.
     * @param obj The existing `WTPart` object.
     * @throws WTException if conflict checking fails.
     */
	protected void checkWTPartConflicts(IxbElement element, Importer importer, Object obj) throws WTException {

       IxbHndHelper.checkConflictForAttribute(ExpImpForUfidAttr.class, obj, element, importer);
       IxbHndHelper.checkConflictForAttribute(ExpImpForWTPartMasterAttr.class, obj, element, importer);
       IxbHndHelper.checkConflictForAttribute(ExpImpForTeamAttr.class, obj, element, importer);
       IxbHndHelper.checkConflictForAttribute(ExpImpForViewAttr.class, obj, element, importer);
       IxbHndHelper.checkConflictForAttribute(ExpImpForVersionAttr.class, obj, element, importer);
       IxbHndHelper.checkConflictForAttribute(ExpImpForDomainFolderAttr.class, obj, element, importer);
       IxbHndHelper.checkConflictForAttribute(ExpImpForLifecycleAttr.class, obj, element, importer);
       IxbHndHelper.checkConflictForAttribute(ExpImpForLifecycleHistoryAttr.class, obj, element, importer);
       IxbHndHelper.checkConflictForAttribute(ExpImpForWTPartAttr.class, obj, element, importer);
       IxbHndHelper.checkConflictForAttribute(ExpImpForContentAttr.class, obj, element, importer);
       IxbHndHelper.checkConflictForAttribute(ExpImpForIBAAttr.class, obj, element, importer);
       IxbHndHelper.checkConflictForAttribute(ExpImpForTypeDefinitionAttr.class,  obj, element, importer);
       IxbHndHelper.checkConflictForAttribute(ExpImpForAdHocAclEntrySetAttr.class, obj, element, importer);
       IxbHndHelper.checkConflictForAttribute(ExpImpForSecurityLabelsAttr.class, obj, element, importer);
       IxbHndHelper.checkConflictForAttribute(ExpImpForExpressionAssignableAttr.class, obj, element, importer);
    }
    
	
    /**
     * Batch counterpart of checkWTPartConflicts. It checks the same attributes in the same order
     * across all pairs.
     */
    protected void checkWTPartConflictsBatch(List<IxbHndHelper.ElementObjectPair> pairs, 
    				Importer importer) 
    				throws WTException {
    	
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForUfidAttr.class, pairs, importer, this);
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForWTPartMasterAttr.class, pairs, importer, this);
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForTeamAttr.class, pairs, importer, this);
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForViewAttr.class, pairs, importer, this);
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForVersionAttr.class, pairs, importer, this);
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForDomainFolderAttr.class, pairs, importer, this);
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForLifecycleAttr.class, pairs, importer, this);
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForLifecycleHistoryAttr.class, pairs, importer, this);
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForWTPartAttr.class, pairs, importer, this);
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForContentAttr.class, pairs, importer, this);
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForIBAAttr.class, pairs, importer, this);
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForTypeDefinitionAttr.class, pairs, importer, this);
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForAdHocAclEntrySetAttr.class, pairs, importer, this);
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForSecurityLabelsAttr.class, pairs, importer, this);
    	IxbHndHelper.checkConflictForAttributeBatch(ExpImpForExpressionAssignableAttr.class, pairs, importer, this);
        
    }

	/**< @override */
    public String getObjectClassName() {
       	return( "wt.part.WTPart" );
    }

	/**< @override */
    public String getObjectMasterClassName() {
           	return("wt.part.WTPartMaster");
    }

	/**< @override */
    public String getMasterKey(Mastered mastered) throws WTException {
    	// The part number serves as the master key; a null master yields a null key.
    	return((mastered==null) ? null : ((WTPartMaster)mastered).getNumber());
    }

	/**
     * Creates a new WTPart object.
     * Imports master, view, lifecycle and version attributes to create the WTPart and its master.
     * @param element The XML element for the new object.
     * @param importer The import context.
     * @return The newly created Versioned object.
     * @throws WTException if creation fails.
     */
	public Versioned createNewObject(IxbElement element, Importer importer) throws WTException {

		String number = element.getValue("number");

    	printout("    createMaster - NEW MASTER!");

		WTPart part = WTPart.newWTPart();
    	part = (WTPart)importObjectMasterAttributes(part, element, importer);

		part = (WTPart)IxbHndHelper.importAttribute(ExpImpForViewAttr.class, part, element, importer);

		// When lifecycle import is deferred until after store, it is applied in
		// importWTPartAttributesAfterStore instead. Otherwise the flag set here tells
		// importWTPartObjectAttributes to skip it.
		if( !importer.isImportLifeCycleAfterStore() )
		{
                    part=(WTPart)IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, part, element, importer);
                    importer.setLifeCycleAlreadyImported(true);
		}

        // The version attribute is imported last, after the master, view and lifecycle have been
        // set on the new part.
        part = (WTPart)IxbHndHelper.importAttribute(ExpImpForVersionAttr.class, part, element, importer);

    	return (Versioned)part;
	}

	/**
     * Imports all attributes for a `WTPart` object.
     * Orchestrates the import of `WTPart` master, versioning, and domain attributes.
     *
     * @param obj The `WTPart` object.
     * @param element The XML element containing attributes.
     * @param importer The import context.
     * @return The `WTPart` object with imported attributes, or null if the import failed.
     * @throws WTException if attribute import fails.
     */
	public Object importObjectAttributes(Object obj, IxbElement element, Importer importer) throws WTException {

		Object resObject=null;

		try( ProfilePoint  fProfilePoint	=ProfilePoint.profileAction("ProfAction_ExpImpForWTPart_importObjectAttributes"))
		{
			try
			{
				resObject=importWTPartObjectAttributes(obj, element, importer);
			}
			catch(Exception ex)
			{
				// Any exception is logged together with the part number and converted into a null
				// result, so callers must treat null as a failed import.
				String number = element.getValue("number");

				LogHelper.devExc(ex, "importObject: could not create a part; number=<" + number + ">");
				return null;
			}
		}

		return resObject;
	}
	
	public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(List<IxbHndHelper.ElementObjectPair> pairs,
    										Importer importer)
	 											throws WTException {

		// The superclass processes the batch first, and the WTPartMaster attribute is then applied
		// to the pairs it returns.
		pairs = super.importObjectsAttributes(pairs, importer);

		try( ProfilePoint  fProfilePoint	=ProfilePoint.profileAction("ProfAction_ExpImpForWTPart_importObjectMasterAttributes"))
		{
			IxbHndHelper.importAttributeBatch(ExpImpForWTPartMasterAttr.class, pairs, importer);
		
		}
		return pairs;
	}

	/**
     * Imports all `WTPart`-specific attributes.
     * Calls `importObjectMasterAttributes` if master attributes are to be updated, and then imports
     * view, part, lifecycle, domain folder, expression assignable, IBA values, type definition,
     * ad-hoc ACL and security label attributes.
     *
     * @param obj The `WTPart` object.
     * @param element The XML element containing attributes.
     * @param importer The import context.
     * @return The `WTPart` object with imported attributes.
     * @throws WTException if attribute import fails.
     */
	protected Object importWTPartObjectAttributes(Object obj, IxbElement element, Importer importer) throws WTException {

		if( importer.isUpdateMasterAttribute() )
		{
			obj = importObjectMasterAttributes(obj, element, importer);
			// The flag is cleared after one use, so master attributes are reapplied only for the
			// object that requested it.
			importer.setUpdateMasterAttribute(false);
		}

		Object part = null;

		try( ProfilePoint  fProfilePoint	=ProfilePoint.profileAction("ProfAction_ExpImpForWTPart_ExpImpForViewAttr") )
		{
			part = (WTPart)IxbHndHelper.importAttribute(ExpImpForViewAttr.class, obj, element, importer);
		}

		try( ProfilePoint  fProfilePoint	=ProfilePoint.profileAction("ProfAction_ExpImpForWTPart_ExpImpForWTPartAttr") )
		{
			part = IxbHndHelper.importAttribute(ExpImpForWTPartAttr.class, part, element, importer);
		}

		// The lifecycle is skipped here when createNewObject or createEmptyObject has already
		// applied it to this object, so it is never imported twice.
		if( !importer.isImportLifeCycleAfterStore() && !importer.isLifeCycleAlreadyImported() )
		{
            try( ProfilePoint  fProfilePoint	=ProfilePoint.profileAction("ProfAction_ExpImpForWTPart_ExpImpForLifecycleAttr") )
            {
                part=(WTPart)IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, part, element, importer);
            }
		}

		try( ProfilePoint  fProfilePoint	=ProfilePoint.profileAction("ProfAction_ExpImpForWTPart_ExpImpForDomainFolderAttr") )
		{
			part = IxbHndHelper.importAttribute(ExpImpForDomainFolderAttr.class, part, element, importer);
		}

		try( ProfilePoint  fProfilePoint	=ProfilePoint.profileAction("ProfAction_ExpImpForWTPart_ExpImpForExpressionAssignableAttr") )
		{
			part = IxbHndHelper.importAttribute(ExpImpForExpressionAssignableAttr.class, part, element, importer);
		}

		if( !importer.isDeferredIBAImport() )
		{
			try( ProfilePoint  fProfilePoint	=ProfilePoint.profileAction("ProfAction_ExpImpForWTPart_ExpImpForIBAAttr") )
			{
				part = IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, part, element, importer);
			}
		}

		try( ProfilePoint  fProfilePoint	=ProfilePoint.profileAction("ProfAction_ExpImpForWTPart_ExpImpForTypeDefinitionAttr") )
		{
			part = IxbHndHelper.importAttribute(ExpImpForTypeDefinitionAttr.class, part, element, importer);
		}

		try( ProfilePoint  fProfilePoint	=ProfilePoint.profileAction("ProfAction_ExpImpForWTPart_ExpImpForAdHocAclEntrySetAttr") )
		{
			part = IxbHndHelper.importAttribute(ExpImpForAdHocAclEntrySetAttr.class, part, element, importer);
		}

		try( ProfilePoint  fProfilePoint	=ProfilePoint.profileAction("ProfAction_ExpImpForWTPart_ExpImpForSecurityLabelsAttr") )
		{
			part = IxbHndHelper.importAttribute(ExpImpForSecurityLabelsAttr.class, part, element, importer);
		}

    	return part;
	}

	/**
     * @override
     * Imports `wt.part.WTPartMaster` attributes.
     */
	public Object importObjectMasterAttributes(Object obj, IxbElement element, Importer importer) throws WTException {

		obj = IxbHndHelper.importAttribute(ExpImpForWTPartMasterAttr.class, obj, element, importer);

		return obj;
	}

	/**
     * Imports all attributes for a `WTPart` object after it has been stored in the database.
     * Orchestrates post-storage imports such as lifecycle, IBA, team, content, local ID and markup.
     *
     * @param obj The `WTPart` object.
     * @param element The XML element containing attributes.
     * @param importer The import context.
     * @return The `WTPart` object with post-storage attributes imported.
     * @throws WTException if attribute import fails.
     */
	public Object importObjectAttributesAfterStore(Object obj, IxbElement element, Importer importer) throws WTException {
		// The superclass's after-store import runs first. The part-specific attributes, markup and
		// birth UFID are applied to the object it returns.
		obj = super.importObjectAttributesAfterStore(obj, element, importer);

		WTPart part = (WTPart)obj;
		part = importWTPartAttributesAfterStore(element, importer, part);
                part = (WTPart)IxbHndHelper.importAttribute(ExpImpForMarkUpAttr.class, part, element, importer);

		storeObjectsBirthUfid(obj, element, importer);
    	return part;
	}
	
	public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore(List<IxbHndHelper.ElementObjectPair> pairs,
        							Importer importer)
        							 throws WTException {

		try( ProfilePoint fProfilePoint	= ProfilePoint.profileAction("ProfAction_ExpImpForWTPart_importObjectsAttributesAfterStore") ) 
		{
			importWTPartsAttributesAfterStore(pairs, importer);
			
			IxbHndHelper.importAttributeBatch(ExpImpForMarkUpAttr.class, pairs, importer);

			storeObjectsBirthUfid(pairs, importer); 
			
			// Build-rule details are cached only for package imports, and only for new parts at
			// their latest iteration; other application contexts skip this block.
			if (IXApplicationContext.PACKAGE.equals(importer.getContextData().getIXApplicationContext())) {
				
				// A null pairs list is treated as empty, so the loop runs zero times and the set
				// stays empty.
				int sz = (pairs == null) ? 0 : pairs.size();
				
				WTHashSet newWtParts = new WTHashSet();
				// Collect the new WTParts
				for( int i = 0; i < sz; i++)
				{
					IxbHndHelper.ElementObjectPair pair = pairs.get(i);
					WTPart obj = (WTPart)pair.object;
					IxbElement element = pair.element;
					if( isObjectNew(obj) 
						&& obj.isLatestIteration()
					) {
						newWtParts.add(obj);							
					}
				}
							
				Object arrayCache[] = StructureServiceUtility.collectObjectsToCache(newWtParts);
				// A null or empty result from the structure utility means there is nothing to
				// cache, and the transaction map is left untouched.
				if (arrayCache != null && arrayCache.length > 0) { 
					// This map is null when no transaction is active, so this branch assumes the
					// batch import always runs inside one; otherwise the get call below throws.
					Map map = getTransactionMap();
										
				    // The build-rule cache is kept under one fixed key in the transaction map so
				    // that successive batches in the same transaction add to one pair of maps
				    // instead of replacing it. Slot 0 holds the describe-link details and slot 1
				    // the branch OIDs; both readers and writers rely on that order.
				    Object[] arrayExistCache = (Object[])map.get("CachedDeletedBuildRuleDetails");
				    WTKeyedMap mapForBrDescs    = new WTKeyedHashMap();
				    WTKeyedMap mapForBranchOIDs = new WTKeyedHashMap();
				    
				    if(!(arrayExistCache==null))
				    {
				    	mapForBrDescs    = (WTKeyedMap) arrayExistCache[0];
					    mapForBranchOIDs = (WTKeyedMap) arrayExistCache[1];
				    }else
				    {
				    	// On first use the freshly created empty maps are registered before they
				    	// are filled, so the putAll calls below populate the same instances that
				    	// the map now holds.
				    	map.put("CachedDeletedBuildRuleDetails", new Object[]{ mapForBrDescs, mapForBranchOIDs });
				    }
					mapForBrDescs.putAll( (WTKeyedMap)arrayCache[0] );
					mapForBranchOIDs.putAll( (WTKeyedMap)arrayCache[1] );
				}
			}
		
		}
		return pairs;
		       	
	}

	/**
     * Imports post-storage attributes specific to `WTPart`.
     * Conditional imports for lifecycle and IBA, as well as team, content, lifecycle history and local ID.
     *
     * @param element The XML element containing attributes.
     * @param importer The import context.
     * @param part The `WTPart` object in its stored state.
     * @return The `WTPart` object with post-storage attributes imported.
     * @throws WTException if attribute import fails.
     */
	protected WTPart importWTPartAttributesAfterStore(IxbElement element, Importer importer, WTPart part)
														throws WTException {

		// This mirrors the pre-store path: lifecycle and IBA values are imported here only when
		// the importer deferred them, so each is applied exactly once.
		if( importer.isImportLifeCycleAfterStore() )
			part=(WTPart)IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, part, element, importer);

		if( importer.isDeferredIBAImport() )
			part = (WTPart)IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, part, element, importer);

		part=(WTPart)IxbHndHelper.importAttribute(ExpImpForTeamAttr.class, part, element, importer);
		part=(WTPart)IxbHndHelper.importAttribute(ExpImpForContentAttr.class, part, element, importer);
		part=(WTPart)IxbHndHelper.importAttribute(ExpImpForLifecycleHistoryAttr.class, part, element, importer);
		part=(WTPart)IxbHndHelper.importAttribute(ExpImpForLocalIdAttr.class, part, element, importer);

		return part;
	}
	
	protected void importWTPartsAttributesAfterStore(List<IxbHndHelper.ElementObjectPair> pairs,
									Importer importer)
											throws WTException {

		// In the batch path the lifecycle deferral is decided for each element, so only pairs
		// whose elements require it are passed to the lifecycle batch import. An empty list skips
		// that call entirely.
		if (pairs != null && !pairs.isEmpty()) {
            // Import life cycle only for the pairs whose elements require it after store
            List lifecyclePairs = new ArrayList(pairs.size());
            for (IxbHndHelper.ElementObjectPair pair : pairs) {
                if (importer.isImportLifeCycleAfterStore(pair.element))
                    lifecyclePairs.add(pair);
            }
            if (!lifecyclePairs.isEmpty())
                IxbHndHelper.importAttributeBatch(ExpImpForLifecycleAttr.class, lifecyclePairs, importer);
        }

		// IBA deferral is one importer-wide flag rather than a per-element setting, so when it is
		// set the whole batch is processed here.
		if( importer.isDeferredIBAImport() )
			IxbHndHelper.importAttributeBatch(ExpImpForIBAAttr.class, pairs, importer);

		IxbHndHelper.importAttributeBatch(ExpImpForTeamAttr.class, pairs, importer);
		IxbHndHelper.importAttributeBatch(ExpImpForContentAttr.class, pairs, importer);
		IxbHndHelper.importAttributeBatch(ExpImpForLifecycleHistoryAttr.class, pairs, importer);
		IxbHndHelper.importAttributeBatch(ExpImpForLocalIdAttr.class, pairs, importer);
		
	}

	/**
     * Returns the import priority for `WTPart` elements.
     *
     * @return The priority integer.
     * @throws WTException if priority determination fails.
     */
	public int getImportPriority() throws WTException { return 50; }

	/**
     * Gets a human-readable string representation of the object for logging and conflict display.
     * Includes name, number, version, and iteration.
     *
     * @param element The XML element.
     * @param importer The import context.
     * @return A display-friendly string identifier.
     * @throws WTException if identifier retrieval fails.
     */	
	public String getObjectDisplayID(IxbElement element, Importer importer) throws WTException {

        String type 		= element.getTag();
		String name 		= element.getValue("name");
		String number 		= element.getValue("number");

		String versionId	= element.getValue("versionInfo/versionId");
		// Older or positional exports may carry only a version position, which is used when there
		// is no version ID. For example, name "Bolt", number "100", version "A" and iteration "2"
		// give "WTPart: Bolt ( 100 ) A.2".
		if(versionId == null)
			versionId		= element.getValue("versionInfo/versionPosition");
		String iterationId 	= element.getValue("versionInfo/iterationId");
		

		return(type + ": " + name + " ( " + number + " ) " +  versionId + "." + iterationId);
	}

	/**
     * Finds a `WTPart` object from the import file, using a reference in the XML to locate the object.
     *
     * @param element The XML element containing the part reference
     * @param importer The import context.
     * @return The found `WTPart` object.
     * @throws WTException if the object cannot be found or retrieved.
     */
	public Object findObjectFromXML(IxbElement element, Importer importer) throws WTException {
		
    	String objIdStr = ExpImpForObjectRefHelper.getImportedObjectIdString(element, "WTPartRef");
        ExpImpForObjectRefHelper.printLog("findObjectFromXML(): find object corresponding to XML Id: " + objIdStr);

    	Object result = null;
        try {
			result = ExpImpForObjectRefHelper.findNCacheExistingObject(element, importer, "WTPartRef");
        } catch (IXBObjectNotFoundException e) {
        	ExpImpForObjectRefHelper.logAndThrowWTException(
        	        ExpImpForObjectRefHelper.makeObjectNotFoundException(e, element, "WTPartRef"), 
        	        "findObjectFromXML()");
        }
        // The lookup may return null without throwing. That case is reported with the same
        // object-not-found error as a thrown lookup failure.
        if( result == null )
            ExpImpForObjectRefHelper.logAndThrowWTException(
            	ExpImpForObjectRefHelper.makeObjectNotFoundException(element, "WTPartRef"), 
            	"findObjectFromXML()");

        ExpImpForObjectRefHelper.printLog("findObjectFromXML() Object is found.");

        return result;	
    }

	/**
     * Checks if a `WTPart` object corresponding to the XML reference already exists in the database.
     *
     * @param element The XML element containing the part reference.
     * @param importer The import context.
     * @return True if the object exists, false otherwise.
     * @throws WTException if the check fails.
     */
    public boolean objectExistPriorImport(IxbElement element, Importer importer) throws WTException {

		return( ExpImpForObjectRefHelper.doObjectExistPriorImport(element, importer, "WTPartRef") );
    }

    /**
     * Exports a `WTPart` object conforming to the `ObjectRefIfc` pattern.
     * Calls `exportCommonAttributes` in "object reference" mode.
     *
     * @param obj The `WTPart` instance to be exported.
     * @param element The parent XML element.
     * @param exporter The export context.
     * @throws WTException if export fails.
     */
    public void exportObjectRef(Object obj, IxbElement element, Exporter exporter) throws WTException {
    	wt.part.WTPart part = (wt.part.WTPart)obj;
		// Reference mode adds a WTPartRef child element, which findObjectFromXML and
		// objectExistPriorImport later look up by the same tag.
		IxbElement elem 	= element.addElement("WTPartRef");
    	
    	exportCommonAttributes(part, elem, exporter, true);
    }

    /**
     * Creates a `WTPart` stub to hold a reference, as required by the `ObjectRefIfc` pattern.
     * This method creates a `WTPart` without fully importing its attributes,
     * setting the master and importing lifecycle and version attributes.
     *
     * @param element The XML element for the placeholder object.
     * @param importer The import context.
     * @param master The `WTPartMaster` object.
     * @return The created `WTPart` stub.
     * @throws WTException if the stub creation fails.
     */
    public Versioned createEmptyObject(IxbElement element, Importer importer, Mastered master)
            throws WTException {

        WTPart part = WTPart.newWTPart();
        try {
            part.setMaster(master);
        } catch (WTPropertyVetoException ex) {
            ex.printStackTrace();
            throw new WTException(ex);
        }

		// This uses the same lifecycle rule as createNewObject: the attribute is applied now
		// unless it is deferred until after store, and the flag prevents a second import later.
		if( !importer.isImportLifeCycleAfterStore() )
		{
            part=(WTPart)IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, part, element, importer);
            importer.setLifeCycleAlreadyImported(true);
		}

        return (Versioned)IxbHndHelper.importAttribute(ExpImpForVersionAttr.class, part, element, importer);
    }

	private void removeUsageLinks(WTPart part) throws WTException {

		printout("remove usage links for "+ IXBVersionHelper.getObjectIdentifier(part));
		QueryResult qr = PersistenceHelper.manager.navigate (part, "uses", WTPartUsageLink.class, false);
		// The loop bound is the result size captured by the navigate query, and each link is
		// removed as it is read.
		for (int i = 0; i < qr.size(); i++) {
			WTPartUsageLink link = (WTPartUsageLink)qr.nextElement();
			PersistenceServerHelper.manager.remove(link);
		}
		printout("completed remove usage links");
	}


	private void removeDescribeLinks(WTPart part) throws WTException {

		printout("remove describe links for "+IXBVersionHelper.getObjectIdentifier(part));
		QueryResult qr = PersistenceHelper.manager.navigate (part, "describedBy", WTPartDescribeLink.class, false);
		for (int i = 0; i < qr.size(); i++) {
			WTPartDescribeLink link = (WTPartDescribeLink)qr.nextElement();
			PersistenceServerHelper.manager.remove(link);
		}
		printout("completed remove describe links");
	}


	private void removeReferenceLinks(WTPart part) throws WTException {

		printout("remove reference links for "+IXBVersionHelper.getObjectIdentifier(part));
		QueryResult qr = PersistenceHelper.manager.navigate (part, "references", WTPartReferenceLink.class, false);
		for (int i = 0; i < qr.size(); i++) {
			WTPartReferenceLink link = (WTPartReferenceLink)qr.nextElement();
			PersistenceServerHelper.manager.remove(link);
		}
		printout("completed remove reference links");
	}

	/**
     * Removes all relevant links for a `WTPart` instance.
     * This includes usage, reference, and describe links.
     *
     * @param object The `WTPart` object whose links should be removed.
     * @throws WTException if the removal operation fails.
     */
	public void removeAllLinks(Object object) throws WTException {
		removeUsageLinks((WTPart)object);
		removeReferenceLinks((WTPart)object);
		removeDescribeLinks((WTPart)object);
	}

    private static void printout(String str){
    	if(DEBUG)
    		System.out.println("ExpImpForWTPart: " + str);
    }

    protected void exportCommonAttributes(Object obj, IxbElement elem, Exporter exporter, boolean isRef)
                                 throws WTException {

			IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, obj, elem, exporter);
			IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, obj, elem, exporter);
			IxbHndHelper.exportAttribute(ExpImpForContainerPathAttr.class, obj, elem, exporter);
			IxbHndHelper.exportAttribute(ExpImpForWTPartMasterAttr.class, obj, elem, exporter);
			IxbHndHelper.exportAttribute(ExpImpForWTPartAttr.class, obj, elem, exporter);

			// In reference mode the domain folder is left out, while the identifying attributes
			// are always written.
			if( !isRef )
                            IxbHndHelper.exportAttribute(ExpImpForDomainFolderAttr.class, obj, elem, exporter);

			IxbHndHelper.exportAttribute(ExpImpForViewAttr.class, obj, elem, exporter);
			IxbHndHelper.exportAttribute(ExpImpForVersionAttr.class, obj, elem, exporter);
    }

    /**
     * Returns the shared map when the current transaction is shared and the global map otherwise.
     * Returns null when there is no current transaction.
     */
    private static Map getTransactionMap() throws WTException
    {
        Transaction trx = Transaction.getCurrentTransaction();
       if (trx == null)
            return null;
       if (trx.isShared())
            return (Map) Transaction.getSharedMap();
       else
           return (Map) Transaction.getGlobalMap();
    }

}
