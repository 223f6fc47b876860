/*
 * Exports and imports EPMBuildRule links, each joining an EPMDocument build source to a WTPart
 * build target, as XML elements rooted at EPMBuildRule. On export, prepareForExport builds a
 * per-thread ExportCache of master and model item master UFIDs, and exportAttributes writes the
 * endpoint references, version details, build type, attribute settings and build attribute paths.
 * On import, prepareForCheckConflicts builds a per-thread ImportCache that resolves every
 * referenced object once for the batch; checkConflicts, findAmongExistingObjectsInternal,
 * getRoleAObject, getRoleBObject and createLinkObject read endpoints and model item masters from
 * it. createLinkObject may take the unique id of a deleted or earlier rule, and
 * importObjectsAttributesAfterStore saves the build attributes once the links are stored. Both
 * caches are ThreadLocal, so each prepare step must run on the same thread before the methods that
 * read its cache.
 */
package wt.ixb.epm.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import wt.build.BuildSource;
import wt.build.BuildTarget;
import wt.epm.EPMDocument;
import wt.epm.build.EPMBuildAttribute;
import wt.epm.build.EPMBuildRule;
import wt.epm.modelitems.ModelItemMaster;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.log.EPMLogger;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.BinaryLink;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.definition.service.IBADefinitionObjectsFactory;
import wt.inf.container.WTContained;
import wt.ixb.archive.ArchiveHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.epm.handlers.EPMHndHelper;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMObjectAttr;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForVersionAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.part.WTPart;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;

/**
 * Registers this handler for EPMBuildRule links under the EPMBuildRule root tag, on top of the
 * generated base class; the link-object framework of the superclass drives the overridden hooks
 * below.
 */
@ExportableType(
	handlerType = "Class",
	className = wt.epm.build.EPMBuildRule.class,
	generateCode = false,
	superClass = wt.ixb.publicforhandlers.ExpImpForLinkObject.class,
	rootTag = "EPMBuildRule")
public class ExpImpForEPMBuildRule extends _ExpImpForEPMBuildRule {

    /**
     * This class overrides some of the methods of generated code. It also provides
     * additional methods.
     **/
	
	private final static String RESOURCE = "wt.ixb.epm.EPMResource";
    /**
     * A single class-wide logger shared by the handler and both nested cache classes, which log
     * through it at trace and debug level.
     */
    private final static EPMLogger logger = EPMLogger.getLogger(ExpImpForEPMBuildRule.class);
    

//************************ returns root tag for xml ************************
    @Override
	protected String getRootTag()
    {
        // Must stay equal to ImportCache.EPMBUILDRULE_TAG, because ImportCache.cacheData skips
        // every element whose tag differs; renaming only one of them would leave all import
        // elements uncached.
        return "EPMBuildRule";
    }

//**************** Methods to export the attributes needed ****************
    @Override
	protected void exportAttributes (Object obj, IxbElement ixbElement, Exporter exp ) throws WTException 
    {
        // Writes one rule as XML: local id, source and target references with container paths,
        // each endpoint's version and master reference, build type, an optional model item master
        // UFID, the four attribute settings or their explicit build attribute lists, and finally
        // the EPM object attributes.
        if (logger.isTraceEnabled()) logger.trace("Entering exportAttributes with " + obj);

        // The profile point is closed by try-with-resources whenever the block exits, including on
        // an exception.
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRule_exportAttributes")) { 

        EPMBuildRule epmBuildRule = (EPMBuildRule) obj;
        
        // cache initialization for archive
        if( ArchiveHelper.isArchiveRestoreContext(exp) )
        {
            if (logger.isDebugEnabled()) logger.debug("Caching data for archive restore");
            // getCache(collection, exp) builds a cache only when none is present on this thread,
            // so the reset is what forces a fresh cache holding just this one object during
            // archive restore instead of reusing one from an earlier batch.
            ExportCache.resetCache();
        	ExportCache.getCache(new WTHashSet(Arrays.asList((Persistable) obj)), exp);
        }        
        
        ExportCache batchCache = ExportCache.getCache();
        if (batchCache == null) LogHelper.devExc(new WTException("Export cache is not available."),
                												"Export cache is not available. Should not happen.");

        if(logger.isDebugEnabled()) logger.debug("Exporting object " +IxbHndHelper.getDisplayIdentityForIxb(obj));      
		//local id
		IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, obj, ixbElement, exp);

        // The casts require the source to be an EPMDocument and the target a WTPart; any other
        // endpoint types fail here with a ClassCastException.
        EPMDocument bSourceDoc = (EPMDocument) epmBuildRule.getBuildSource();
        WTPart bTargetPrt = (WTPart) epmBuildRule.getBuildTarget();
        Federatable bSourceMst = (Federatable) bSourceDoc.getMaster();
        Federatable bTargetMst = (Federatable) bTargetPrt.getMaster();
        // Endpoint UFIDs are computed directly through IxbHndHelper with the exporter, while
        // master UFIDs come from the batch cache via the private getUfidString;
        // ExportCache.cacheData removes endpoint entries from its map, so endpoints cannot be read
        // from the cache.
        String bSourceUFID = IxbHndHelper.getUfidString(bSourceDoc, exp);
        String bSourceContPath = IxbHndHelper.getPathOfContainer(bSourceDoc.getContainerReference());
        String sourceMstUFID = getUfidString(bSourceMst);
        String sourceMstContPath = IxbHndHelper.getPathOfContainer(((WTContained) bSourceMst).getContainerReference());
        String bTargetUFID = IxbHndHelper.getUfidString(bTargetPrt, exp);
        String bTargetContPath = IxbHndHelper.getPathOfContainer(bTargetPrt.getContainerReference());
        String targetMstUFID = getUfidString(bTargetMst);
        String targetMstContPath = IxbHndHelper.getPathOfContainer(((WTContained) bTargetMst).getContainerReference());

        // The element paths written here are the same ones ImportCache.cacheData reads back:
        // ObjectReference gives the exact iteration, and versionDetails (endpointVersion plus the
        // master reference) lets the importer find a matching iteration through the master when
        // the exact one does not resolve.
        ixbElement.addValue("buildSource/ObjectReference/ufid", bSourceUFID);
        IxbHndHelper.exportContainerPathAttribute(exp, ixbElement, "buildSource/ObjectReference/objectContainerPath", bSourceContPath);
        IxbElement bSourceEndpointVersionElement = ixbElement.addElement("buildSource/versionDetails/endpointVersion");
        IxbHndHelper.exportAttribute(ExpImpForVersionAttr.class, bSourceDoc, bSourceEndpointVersionElement, exp);
        ixbElement.addValue("buildSource/versionDetails/ObjectReference/ufid", sourceMstUFID);
        IxbHndHelper.exportContainerPathAttribute(exp, ixbElement, "buildSource/versionDetails/ObjectReference/objectContainerPath", sourceMstContPath);       
               
        
        ixbElement.addValue("buildTarget/ObjectReference/ufid", bTargetUFID);
        IxbHndHelper.exportContainerPathAttribute(exp, ixbElement, "buildTarget/ObjectReference/objectContainerPath", bTargetContPath);        
        IxbElement bTargetEndpointVersionElement = ixbElement.addElement("buildTarget/versionDetails/endpointVersion");
        IxbHndHelper.exportAttribute(ExpImpForVersionAttr.class, bTargetPrt, bTargetEndpointVersionElement, exp);
        ixbElement.addValue("buildTarget/versionDetails/ObjectReference/ufid", targetMstUFID);
        IxbHndHelper.exportContainerPathAttribute(exp, ixbElement, "buildTarget/versionDetails/ObjectReference/objectContainerPath", targetMstContPath);

        // Read back on import both to build the new link and to match cached rules of the same
        // build type when reusing a unique id.
        ixbElement.addValue("buildType", epmBuildRule.getBuildType());
          
        // The modelItemMaster element is written only when the reference carries a key; on import
        // its presence is what sends a rule down the model item master path in
        // findAmongExistingObjectsInternal and createLinkObject.
        ObjectReference miMastOR = epmBuildRule.getModelItemMasterReference();
        if (miMastOR != null && miMastOR.getKey() != null)
        {
            ixbElement.addValue("modelItemMaster/ObjectReference/ufid", getUfidString(epmBuildRule.getModelItemMaster()));
        }

    	// The build attributes are queried once, and only when at least one of the four settings
    	// equals 3; qr stays null otherwise, and each block below that uses qr is entered only
    	// under the same condition, so it is set there.
    	QueryResult qr = null;
        if ((epmBuildRule.getAttributes(1) == 3) ||
        	  (epmBuildRule.getAttributes(2) == 3) ||
        	  (epmBuildRule.getAttributes(4) == 3) ||
        	  (epmBuildRule.getAttributes(3) == 3) )
        	{
	          WTHashSet set = new WTHashSet();
	          set.add(epmBuildRule);
	          QuerySpec qs = new QuerySpec(EPMBuildAttribute.class);
	          // Selects EPMBuildAttribute rows whose rule reference id is in the id array of a set
	          // holding just this rule; the int array gives the index of the class in the query's
	          // from clause.
	          qs.appendWhere(new SearchCondition(EPMBuildAttribute.class, ("ruleReference.key.id"),(set.toArray(new long[set.size()]))),new int[] { 0 });
	          qr = PersistenceHelper.manager.find((StatementSpec) qs);
        	}
   
        // Setting index 1 maps to the target elements. Example: with getAttributes(1) == 3 and two
        // build attributes published on 1 and 2, one ibaPath goes under
        // userDefinedAttributesOnTarget here, and the other is listed only if getAttributes(2) is
        // also 3.
        if ((epmBuildRule.getAttributes(1) == 3) )
        {
        	// reset is needed because the same result set is scanned up to four times, once per
        	// setting, and a previous scan leaves it at the end.
        	qr.reset();
        	IxbElement userDefinedAttributesOnTargetElement = ixbElement.addElement("userDefinedAttributesOnTarget");
          
        	while (qr.hasMoreElements())
        	{
        		EPMBuildAttribute buildAttributeLoc = (EPMBuildAttribute) qr.nextElement();
        		if(buildAttributeLoc.getPublishedOn() == 1)
        		{
        			// The definition is looked up by hierarchy ID and written as its path without
        			// organizer; importObjectAttributesAfterStoreLocal turns that path back into a
        			// definition with getAttributeDefDefaultViewByPath.
        			String ibaPath = ExpImpForIBAAttr.getPathOfAttributeDefinition_WithoutOrganizer(ExpImpForIBAAttr.getIBADefOfHierarchyID(buildAttributeLoc.getDefinition().getHierarchyID()));
        				userDefinedAttributesOnTargetElement.addValue("ibaPath",ibaPath);
        		}
        	}
        }
	    else
	    {
	    	// The numeric setting is written only when it is not 3; createLinkObject sets 3 when
	    	// this element is absent, so a value of 3 survives the round trip through the explicit
	    	// list instead.
	    	ixbElement.addValue("attributesOnTarget", epmBuildRule.getAttributes(1));
        }
        	      	
        // Same pattern for index 2, using attribute publishedOn value 2 and the link element
        // names.
        if((epmBuildRule.getAttributes(2) == 3))
        {
 	       	qr.reset();
 	       	IxbElement userDefinedAttributesOnLinkElement = ixbElement.addElement("userDefinedAttributesOnLink");
      
 	       	while (qr.hasMoreElements())
    	    {
 	       		EPMBuildAttribute buildAttributeLoc = (EPMBuildAttribute) qr.nextElement();
 	       		if(buildAttributeLoc.getPublishedOn() == 2)
 	       		{
 	       			String ibaPath = ExpImpForIBAAttr.getPathOfAttributeDefinition_WithoutOrganizer(ExpImpForIBAAttr.getIBADefOfHierarchyID(buildAttributeLoc.getDefinition().getHierarchyID()));
 	       				userDefinedAttributesOnLinkElement.addValue("ibaPath",ibaPath);
 	       		}
    	     }
        }
        else
        {
        	ixbElement.addValue("attributesOnLink", epmBuildRule.getAttributes(2) );
        }
        
        // Same pattern for index 3, using publishedOn value 3 and the occurrence element names;
        // note that index 3 is handled before index 4 here while the query check lists them the
        // other way round, which does not affect the output.
        if((epmBuildRule.getAttributes(3) == 3))
        {
    	   qr.reset();
    	   IxbElement userDefinedAttributesOnOccurenceElement = ixbElement.addElement("userDefinedAttributesOnOccurrence");
         
    	   while (qr.hasMoreElements())
    	   {
    		   EPMBuildAttribute buildAttributeLoc = (EPMBuildAttribute) qr.nextElement();
    		   if(buildAttributeLoc.getPublishedOn() == 3)
    		   {
    			   String ibaPath = ExpImpForIBAAttr.getPathOfAttributeDefinition_WithoutOrganizer(ExpImpForIBAAttr.getIBADefOfHierarchyID(buildAttributeLoc.getDefinition().getHierarchyID()));
    			   userDefinedAttributesOnOccurenceElement.addValue("ibaPath",ibaPath);
    		   }
    	   }
        }
        else
        {
        	ixbElement.addValue("attributesOnOccurrence", epmBuildRule.getAttributes(3) );
        }

        // Same pattern for index 4, using publishedOn value 4 and the master element names.
        if((epmBuildRule.getAttributes(4) == 3))
        {
	        qr.reset();
	        IxbElement userDefinedAttributesOnMasterElement = ixbElement.addElement("userDefinedAttributesOnMaster");
          
	        while (qr.hasMoreElements())
	        {
			    EPMBuildAttribute buildAttributeLoc = (EPMBuildAttribute) qr.nextElement();
			    if(buildAttributeLoc.getPublishedOn() == 4)
			    {
	       			String ibaPath = ExpImpForIBAAttr.getPathOfAttributeDefinition_WithoutOrganizer(ExpImpForIBAAttr.getIBADefOfHierarchyID(buildAttributeLoc.getDefinition().getHierarchyID()));
	       			userDefinedAttributesOnMasterElement.addValue("ibaPath",ibaPath);
			    }
	        }
        }
        else
        {
           	ixbElement.addValue("attributesOnMaster", epmBuildRule.getAttributes(4) );
        }

        
		//EPMObject attributes
		IxbHndHelper.exportAttribute(ExpImpForEPMObjectAttr.class, obj, ixbElement, exp);
        }
        
        if (logger.isTraceEnabled()) logger.trace("Leaving exportAttributes");
    }

//********** Methods of objects cannot be relinked w/o exception **********
 	
  	@Override
	public void checkConflicts( List<IxbElement> fileXMLList, Importer isc ) throws WTException 
  	{  		
        // Runs the link-level conflict check for every element that matches an existing rule, then
        // records a conflict for each rule element whose model item master reference cannot be
        // resolved while its source can.
        if (logger.isTraceEnabled()) logger.trace("Entering checkConflicts");

        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRule_checkConflicts")) { 
        
		// _findAmongExistingObjects ends in findAmongExistingObjectsInternal below, so each pair
		// holds the existing rule or null.
		List<ElementObjectPair> pairs = _findAmongExistingObjects(fileXMLList, isc);
		
		for (ElementObjectPair pair : pairs)
		{
			EPMHndHelper.checkConflictsForLink(pair.element, isc, (BinaryLink)pair.object);
		}
		
        // The cache built in prepareForCheckConflicts is read here; it supplies both the model
        // item master elements and the resolved sources.
        ImportCache batchCache = ImportCache.getCache();
        if (batchCache == null) LogHelper.devExc(new WTException("Import cache is not available."),
                												"Import cache is not available. Should not happen.");

		// Only rule elements that carried a modelItemMaster/ObjectReference are keys of this map,
		// so rules without one are never checked here.
		Set<IxbElement> ruleElements = batchCache.ruleElement2MIMasterElement.keySet();
		Iterator<IxbElement> keys = ruleElements.iterator();
		
		while (keys.hasNext())
		{
			IxbElement key = keys.next();
			//if model item master reference is tagging, check if model item master exists
			Persistable roleAPersistable = batchCache.getRoleAPersistable(key);
			// Rules whose source did not resolve are skipped; missing endpoints are reported
			// through logMissingEndpointsError instead.
			if (roleAPersistable != null)
			{
				try
				{
					// getModelItemMasterFromCache passes an unresolved model item master to
					// LogHelper.devExc; a WTException coming out of it is turned into an import
					// conflict below rather than ending the check.
					getModelItemMasterFromCache(key);
				}
				catch (WTException ex)
				{
					// The conflict is built from the EPM resource bundle key and tied to the
					// importer's current object id, then added with the default conflict type
					// against this rule element.
					IXBImpConflict cf = new IXBImpConflict(RESOURCE, "11", null,	isc.generalConflictSet.getCurrentObjectID(), false);
					isc.generalConflictSet.addConflict(IXBConflictType.DEFAULT_IXB_CONFLICT, cf, key, isc, null);
				}
			}
		}
        }
        
        
        if (logger.isTraceEnabled()) logger.trace("Leaving checkConflicts");
      }
   
    @Override
	public void prepareForCheckConflicts( List<IxbElement> fileXMLList, Importer importer ) throws WTException
    {
        // Lets the superclass prepare first, then builds the ImportCache for this batch of
        // elements that later steps on this thread read.
        if (logger.isTraceEnabled()) logger.trace("Entering prepareForCheckConflicts");

        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRule_prepareForCheckConflicts")) { 
        
        super.prepareForCheckConflicts(fileXMLList, importer);
        // getCache(list, importer) builds only when none is present, so without the reset a cache
        // left from an earlier batch on this thread would be reused for the wrong elements.
        ImportCache.resetCache();
        ImportCache.getCache(fileXMLList, importer);

        } 	

        if (logger.isTraceEnabled()) logger.trace("Leaving prepareForCheckConflicts");
    }
    
	@Override
	public List<ElementObjectPair> findAmongExistingObjectsInternal( List<IxbElement> fileXMLList, Importer importer) throws WTException
	{
        // For each input element, finds the EPMBuildRule already in the database that joins the
        // same resolved source and target and, when given, the same model item master; pairs keep
        // the input order and hold null when no rule matches.
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRule_findAmongExistingObjectsInternal")) { 
        
		if (logger.isTraceEnabled()) logger.trace("Entering findAmongExistingObjectsInternal ");
        
		// The thread cache is used only when it was built from the same set of elements
		// (canReuse); otherwise a fresh instance is built for this call alone and is not stored on
		// the thread.
		ImportCache batchCache = ImportCache.getCache();
		if(batchCache == null)
        {
        	batchCache = ImportCache.getNonCachedInstance(fileXMLList, importer);
        }
        else if(!batchCache.canReuse(fileXMLList))
        {
        	batchCache = ImportCache.getNonCachedInstance(fileXMLList, importer);
        }
        
        if (batchCache == null) LogHelper.devExc(new WTException("Import cache is not available."),
                "Import cache is not available. Should not happen.");

        // Collects the resolved role B objects (build targets) of all elements; null targets are
        // left out, so they add nothing to the query.
        WTHashSet docs = new WTHashSet(fileXMLList.size() + 1, 2);
        for (IxbElement fileXML : fileXMLList)
        {
        	Persistable roleBPersistable = batchCache.getRoleBPersistable(fileXML);
        	if (roleBPersistable != null)
        	{
        		docs.add(roleBPersistable);
        	}
        }
        // Combine documents having same masters
        docs.deflate();
        
        
        // buildRulesForDoc maps target to (source to rule) for rules without a model item master;
        // buildRulesForMI maps target to (source to (model item master reference to rule)) for
        // rules with one.
        WTKeyedMap buildRulesForDoc = new WTKeyedHashMap(docs.size() + 1, 2); 
        WTKeyedMap buildRulesForMI = new WTKeyedHashMap(docs.size() + 1, 2); 
        if (!docs.isEmpty())
        {
        	// One batched expand over all targets returns the existing EPMBuildRule links
        	// themselves through the LinksObjects collector, so no per-element query is needed.
        	WTHashSet targets = (WTHashSet) EPMSrvStructureHelper.service.expand(docs, EPMBuildRule.class, "buildSource", null, new NavigateCollectors.LinksObjects(new WTHashSet()));
        	Iterator objsIt = targets.persistableIterator();
        	while (objsIt.hasNext())
        	{
        		EPMBuildRule rule = (EPMBuildRule) objsIt.next();
       			BuildSource source = rule.getBuildSource();
        		BuildTarget target = rule.getBuildTarget();
        		// A rule counts as having a model item master only when its reference exists and
        		// carries a key, the same test used on export.
        		if(rule.getModelItemMasterReference() != null && rule.getModelItemMasterReference().getKey() != null)
        		{
            		WTKeyedHashMap buildRulesForPart = (WTKeyedHashMap) buildRulesForMI.get(target);
            		if(buildRulesForPart == null)
            		{
            			buildRulesForPart = new WTKeyedHashMap(docs.size() + 1, 2);
            			buildRulesForMI.put(target, buildRulesForPart);
            		}
            		WTKeyedHashMap mapDocs = (WTKeyedHashMap) buildRulesForPart.get(source);
            		if (mapDocs == null)
            		{
            			mapDocs = new WTKeyedHashMap(docs.size() + 1);
            			buildRulesForPart.put(source, mapDocs);
            		}
            		// With several rules for the same target, source and model item master, the
            		// last one iterated stays in the map.
            		mapDocs.put(rule.getModelItemMasterReference(), rule);        			
        		}
        		else
        		{
            		WTKeyedHashMap mapDocs = (WTKeyedHashMap) buildRulesForDoc.get(target);
            		if (mapDocs == null)
            		{
            			mapDocs = new WTKeyedHashMap(docs.size() + 1, 2);
            			buildRulesForDoc.put(target, mapDocs);
            		}
            		// With several rules for the same target and source, the last one iterated
            		// stays in the map.
            		mapDocs.put(source, rule);
        		}
        	}
        }
        if(logger.isDebugEnabled()) 
        {
        	logger.debug(" buildRulesForDoc " + buildRulesForDoc);
        	logger.debug(" buildRulesForMI " + buildRulesForMI);
        }
        
        List<ElementObjectPair> ret = new ArrayList<ElementObjectPair>();
        
        // Example: an element whose source resolves to document D and target to part P, with no
        // model item master, gets buildRulesForDoc.get(P).get(D); if that is rule R, the pair is
        // (element, R), otherwise (element, null).
        for (int i = 0, size = fileXMLList.size(); i < size; i++)
        {
        	IxbElement fileXML = (IxbElement) fileXMLList.get(i);
        	ElementObjectPair pair = new ElementObjectPair();
        	pair.element = fileXML;
        	EPMBuildRule returnObject = null;
        	// Ignored links keep a null object, so no existing rule is reported for them.
        	if (!isLinkIgnored(fileXML, importer))
        	{
        		Persistable roleAPersistable = batchCache.getRoleAPersistable(fileXML);
        		Persistable roleBPersistable = batchCache.getRoleBPersistable(fileXML);
            	if ((roleAPersistable == null) || (roleBPersistable == null))
            	{
            		//links where object cannot be found, return null. The conflict is stored in the resolver.
            		//do not throw exception resulting in trans rollback
            	}
            	else
            	{
            		// The presence of a model item master element decides which of the two maps is
            		// searched.
            		IxbElement miMasterElement = batchCache.ruleElement2MIMasterElement.get(fileXML);
            		if(miMasterElement == null)
            		{
            			WTKeyedMap buildRulesForPart = (WTKeyedMap) buildRulesForDoc.get(roleBPersistable);
            			if(buildRulesForPart!= null)
            			{
            				returnObject = (EPMBuildRule) buildRulesForPart.get(roleAPersistable);
            			}
            		}
            		else
            		{
            			// The model item master resolved from the XML reference is the key of the
            			// innermost map lookup.
            			ModelItemMaster modelItemMasterFromDB = (ModelItemMaster) (batchCache.objCache.get(miMasterElement));
                		WTKeyedMap buildRulesForPart = (WTKeyedMap) buildRulesForMI.get(roleBPersistable);
                		if(buildRulesForPart!= null)
                		{
                			WTKeyedMap mapDocs = (WTKeyedMap) buildRulesForPart.get(roleAPersistable);
                			if(mapDocs!=null)
                			{
                				returnObject = (EPMBuildRule) mapDocs.get(modelItemMasterFromDB);
                			}
                		}
            		}            		
            	}
        	}
        	
    		 pair.object = returnObject;
    		 ret.add(pair);
        }
        if (logger.isTraceEnabled()) logger.trace("Leaving findAmongExistingObjectsInternal " + ret);
        return ret;

        } 	
 	}

    @Override
	protected void logMissingEndpointsError(  Persistable roleAPersistable, Persistable roleBPersistable ) throws WTException
	{
    	// Both messages are logged when both endpoints are null; neither message takes arguments.
    	Object[] args = new Object[0];
    	if (roleAPersistable == null)
    	{
    		LogHelper.userError("91", args);
    	}
    	if (roleBPersistable == null)
    	{
    		LogHelper.userError("92", args);
    	}
	}
    
    private ModelItemMaster getModelItemMasterFromCache(IxbElement ruleElement) throws WTException
    {
        // Returns the model item master resolved for a rule element, or null when the element
        // carried no modelItemMaster reference; an element that is present but did not resolve is
        // passed to LogHelper.devExc.
        ImportCache batchCache = ImportCache.getCache();
        if (batchCache == null) LogHelper.devExc(new WTException("Import cache is not available."),
                												"Import cache is not available. Should not happen.");

        IxbElement miMastElement  = batchCache.ruleElement2MIMasterElement.get(ruleElement);
        if (miMastElement!=null)
        {
        	ModelItemMaster miMaster = (ModelItemMaster) batchCache.objCache.get(miMastElement);
        	if (miMaster != null)
        	{
        		return miMaster;
        	}
        	else
        	{
        		LogHelper.devExc(new WTException("Model Item Master not found"), "ExpImpForEPMBuildRule.createLinkObject: model item master not found. should not happen");        		
        	}
        }
		return null;
    }

	@Override
	protected Object createLinkObject( IxbElement fileXML, Importer importer, Persistable roleAPersistable, Persistable roleBPersistable ) throws WTException
	{     	
        // Builds a new EPMBuildRule from the resolved endpoints and XML, sets its model item
        // master and four attribute settings, then tries to give it the unique id of a deleted
        // rule cached in the transaction or, failing that, of an existing rule on another
        // iteration of the same source.
        try
        {
            if (logger.isTraceEnabled()) logger.trace("Entering createLinkObject with source " + roleAPersistable + " target " + roleBPersistable);

            //if it is an archive restore operation, cache data
            if( ArchiveHelper.isArchiveRestoreContext(importer) )
            {
            	if(logger.isDebugEnabled()) logger.debug("caching data for archive restore");
            	//cache data in advance
            	ImportCache.resetCache();
                // During archive restore a cache is rebuilt for this single element, after a reset
                // so that getCache does not return a cache left from an earlier batch.
                ImportCache.getCache(Arrays.asList(fileXML), importer);
            }
            
            //get the cache
        	ImportCache batchCache = ImportCache.getCache();
        	if(batchCache == null) LogHelper.devExc(new WTException("Import cache is not available."),
                													"Import cache is not available. Should not happen.");
        	
        	// The endpoints are cast to EPMDocument and WTPart; the build type comes straight from
        	// the buildType element.
        	EPMBuildRule returnLink = EPMBuildRule.newEPMBuildRule((EPMDocument)roleAPersistable, (WTPart)roleBPersistable, fileXML.getIntValue("buildType"));
         
        	// null here means the XML rule has no model item master, which selects the
        	// document-only lookups below.
        	ModelItemMaster modelItemMasterFromXML = getModelItemMasterFromCache(fileXML);
        	if (modelItemMasterFromXML !=null)
        	{        		
        		returnLink.setModelItemMasterReference(ObjectReference.newObjectReference(modelItemMasterFromXML));
        	}
        	
        	// settings missing from the XML default to 3
        	if(fileXML.getElement("attributesOnTarget") != null)
            {
            	returnLink.setAttributes(1 , fileXML.getIntValue("attributesOnTarget") );
            }
            else
            {
            	returnLink.setAttributes(1 , 3 );
            }
        	
            if(fileXML.getElement("attributesOnLink") != null)
            {
            	returnLink.setAttributes(2 , fileXML.getIntValue("attributesOnLink") );
            }
            else
            {
            	returnLink.setAttributes(2 , 3 );
            }
            
            if(fileXML.getElement("attributesOnOccurrence") != null)
            {
            	returnLink.setAttributes(3 , fileXML.getIntValue("attributesOnOccurrence") );
            }
            else
            {
            	returnLink.setAttributes(3 , 3 );
            }
            
            if(fileXML.getElement("attributesOnMaster") != null)
            {
            	returnLink.setAttributes(4 , fileXML.getIntValue("attributesOnMaster") );
            }
            else
            {
            	returnLink.setAttributes(4 , 3 );
            }
            
         
            // Kept as an int and compared with the cached Integer build types; the HashMap lookups
            // below box it to an equal Integer key.
            int buildType = fileXML.getIntValue("buildType");
            // Variables to hold the deleted build rule  details.
            WTKeyedMap buildRuleIdsForDoc = new WTKeyedHashMap();
            WTKeyedMap buildRuleIdsForMI = new WTKeyedHashMap();

            // Retrieve cached deleted build rule details.
            Transaction tr = wt.pom.Transaction.getCurrentTransaction();
            // The shared map is used inside a shared transaction and the global map otherwise, the
            // same choice getTransactionMap makes.
            Map transMap = (tr == null) ? null : (tr.isShared()) ?
                     wt.pom.Transaction.getSharedMap() : wt.pom.Transaction.getGlobalMap();
            // The entry is read as an Object[] whose element 0 maps target to (source to details)
            // and element 1 maps target to (source to (model item master to details)), where
            // details is an Object[] of a Long unique id and an Integer build type.
            Object[] deltaBRDetails = (Object[])transMap.get("CachedDeletedBuildRuleDetails");
            if(deltaBRDetails != null){
                    buildRuleIdsForDoc = (WTKeyedMap)deltaBRDetails[0];
                    buildRuleIdsForMI = (WTKeyedMap)deltaBRDetails[1];
            }
            if(logger.isDebugEnabled()) {
                    logger.debug(" buildRulesIdsForDoc " + buildRuleIdsForDoc);
                    logger.debug(" buildRulesIdsForMI " + buildRuleIdsForMI);
            }
            
		    // Set once a unique id has been taken from the deleted rule details, which skips the
		    // search through earlier rules below.
		    boolean foundUniqueID = false;
            
			// Reuse the unique id of a cached deleted build rule of the same build type, if any
            if(modelItemMasterFromXML == null)
            {
               if(buildRuleIdsForDoc!=null)
               {
	               WTKeyedMap buildRulesForPart = (WTKeyedMap) buildRuleIdsForDoc.get(roleBPersistable);
   				   if(buildRulesForPart != null)
    				{
            			Object[] content = (Object[]) buildRulesForPart.get(roleAPersistable);
    					if(content != null)
    	    			{
    						Long epmBrUniqueID = (Long) content[0];
    						Integer btype = (Integer)content[1];
    						// The id is taken only for the same build type. Example: cached
    						// details {id, 2} and an XML build type of 1 leave foundUniqueID
    						// false, so the search through earlier rules runs.
    						if(buildType == btype.intValue())
    						{
    							
								try
    							{
    								returnLink.setUniqueID(epmBrUniqueID);
    								foundUniqueID = true;	
    							}
    							catch(WTPropertyVetoException pe)
    							{
    								LogHelper.devExc(pe, "ExpImpForEPMBuildRule.findAmongExistingObjectsInternal: could not set uniqueId on link");
    							}	
    						}
    				     }
    				}
               }	
            }
            else
            {
            	if(buildRuleIdsForMI!=null)
            	{    
            	   // Same lookup as the document branch, with one more level keyed by the model
            	   // item master from the XML.
            	   WTKeyedMap buildRulesForMaster = (WTKeyedMap) buildRuleIdsForMI.get(roleBPersistable);
            	   if(buildRulesForMaster != null)
                   {
               		   WTKeyedMap mapDocs = (WTKeyedMap) buildRulesForMaster.get(roleAPersistable);
               	       if(mapDocs!=null)
               	       {
               	    	   Object[] content = (Object[]) mapDocs.get(modelItemMasterFromXML);
               	    	   if(content != null)
            	    	   {
               					Long epmBrUniqueID = (Long) content[0];
               					Integer btype = (Integer)content[1];
               					if(buildType == btype.intValue())
               					{
               						try
               						{
               							returnLink.setUniqueID(epmBrUniqueID);
               							foundUniqueID = true;
               						}
               						catch(WTPropertyVetoException pe)
               						{
               							LogHelper.devExc(pe, "ExpImpForEPMBuildRule.findAmongExistingObjectsInternal: could not set master/uniqueId on link");
               						}
               					}
               	    		   
            	    	   }
               	       }	
                   }
            	}	
            }
            
            // Second search, in ImportCache.rulesForDoc or rulesForMI: rules whose source is the
            // imported source or another iteration of its master, grouped by target master and
            // build type.
            if(!foundUniqueID)
            {
            	boolean doneFlag = false;
                // Reuse the unique id of a cached rule of the same build type from an iteration of the source
                if(modelItemMasterFromXML == null)
                {
                	WTKeyedMap mapDocs = null;
                	//check in previous cache                	                	 
                    mapDocs = (WTKeyedMap)batchCache.rulesForDoc.get(roleAPersistable);
                	// The key iterator lets the loop move on to other source iterations when the
                	// imported source's own entry gives no id.
                	Iterator bRulesDocKeysItr = (Iterator)batchCache.rulesForDoc.wtKeySet().persistableIterator();
                	boolean loop = true;
                	while(loop)
                	{
                		if(mapDocs!=null)
                    	{
                    		// Keyed by the target's master, so rules pointing at any iteration of
                    		// the same part are found.
                    		HashMap mapBuildTypes = (HashMap) mapDocs.get(((WTPart)roleBPersistable).getMaster());
                    		if(mapBuildTypes !=null)
                    		{
                    			if(mapBuildTypes.containsKey(buildType))
                        		{
                        			WTHashSet rulesDocs =  (WTHashSet) mapBuildTypes.get(buildType);
                            		WTHashSet prevRulesDocs = new WTHashSet(rulesDocs.size() + 1, 2);
                        			Iterator inRule = rulesDocs.persistableIterator() ;
                        			while(inRule.hasNext()){
                        				prevRulesDocs.add(((EPMBuildRule)inRule.next()).getRoleBObjectRef());  
                        			}
                        			// The id is taken only when no rule in the set already has
                        			// this exact target iteration as role B.
                        			if(!prevRulesDocs.contains(roleBPersistable)){
                        			try
                        			{
                            			WTHashSet rulesDocs1 = (WTHashSet) mapBuildTypes.get(buildType);
                            			if(rulesDocs1!= null)
                            			{
                            				if(!rulesDocs1.isEmpty())
                                			{
                                    			// The first rule the set's iterator yields supplies
                                    			// the id. Example: importing a rule for source D.2
                                    			// to part P.2 with build type 7, where the cache
                                    			// holds a rule from D.2 to P.1 with build type 7:
                                    			// the set for P's master and 7 does not contain P.2,
                                    			// so the new link gets that rule's unique id.
                                    			EPMBuildRule existingRule = (EPMBuildRule)rulesDocs1.persistableIterator().next();
                                    				long uniqueID = existingRule.getUniqueID();
    			                                    returnLink.setUniqueID(Long.valueOf(uniqueID));
                    		                		doneFlag = true;
                        							// This break leaves the enclosing while loop, ending
                        							// the search once an id is set.
                        							break;
                                			}
                            			}
                        			}
                        			catch(WTPropertyVetoException pv)
                        			{
                        				LogHelper.devExc(pv, "ExpImpForEPMBuildRule.createLinkObject: could not set uniqueId on link");
                        			}
                        		  }
                        		}
                    		}
                    	}
                		if(!doneFlag)
                		{                			                	
                			if(bRulesDocKeysItr.hasNext()){
	                			// Only a key that is an iteration of the same master as the source
	                			// replaces mapDocs; other keys leave the current mapDocs in place
	                			// and the loop goes on to the next key.
	                			EPMDocument element = (EPMDocument)bRulesDocKeysItr.next();
	                			if(PersistenceHelper.isEquivalent(element.getMaster(), ((EPMDocument)roleAPersistable).getMaster())){
	                				mapDocs = (WTKeyedMap)batchCache.rulesForDoc.get(element);
	                			}
                			}
                			else
                			{
                				// When the keys run out, mapDocs becomes null and the loop ends
                				// without an id.
                				mapDocs = null;
                			}
                			
                		}
                		else{
                			break;
                		}
                		if(mapDocs==null)
                		{
                			break;
                		}
                	}
                } //end of if
                else {
                	// Model item master branch: rulesForMI adds a level keyed by model item master
                	// between the target master and the build type.
                	WTKeyedMap mapDocs = null;
                	//check in previous cache                	                	 
                    mapDocs = (WTKeyedMap)batchCache.rulesForMI.get(roleAPersistable);
                	Iterator bRulesDocKeysItr = (Iterator)batchCache.rulesForMI.wtKeySet().persistableIterator();
                	boolean loop = true;
                	while(loop)
                	{
                		if(mapDocs!=null)
                    	{
                			WTKeyedHashMap buildRuleForMIMap = (WTKeyedHashMap) mapDocs.get(((WTPart)roleBPersistable).getMaster());
                			if(buildRuleForMIMap!=null){
		                    		// Looks up the build type map under the model item master
		                    		// resolved from the XML.
		                    		HashMap mapBuildTypes = (HashMap) buildRuleForMIMap.get(modelItemMasterFromXML);
		                    		if(mapBuildTypes !=null)
		                    		{
		                    			if(mapBuildTypes.containsKey(buildType))
		                        		{
		                        			WTHashSet rulesDocs = (WTHashSet) mapBuildTypes.get(buildType);
		                        			WTHashSet prevRulesDocs = new WTHashSet(rulesDocs.size() + 1, 2);
		                        			Iterator inRule = rulesDocs.persistableIterator() ;
		                        			while(inRule.hasNext()){
		                        				prevRulesDocs.add(((EPMBuildRule)inRule.next()).getRoleBObjectRef());  
		                        			}
		                        			if(!prevRulesDocs.contains(roleBPersistable)){
		                        				try
		                            			{
		                        					WTHashSet rulesDocs1 = (WTHashSet) mapBuildTypes.get(buildType);
		                        					if(rulesDocs1!= null)
		                                			{
		                        						if(!rulesDocs1.isEmpty())
		                                    			{
		                                				// As in the document branch, the first rule the set
		                                				// yields supplies the id.
		                                				long uniqueID = ((EPMBuildRule)rulesDocs1.persistableIterator().next()).getUniqueID();
		                                				returnLink.setUniqueID(Long.valueOf(uniqueID));
		                                				doneFlag = true;
		                                				break;
		                                    			}
		                                			}
		                            			}
		                        			     catch(WTPropertyVetoException pv)
		                        			     {
	                     		                	LogHelper.devExc(pv, "ExpImpForEPMBuildRule.createLinkObject: could not set uniqueId on link");
	                        			         }
		                        			  }
		                        		}
		                    		}
                			}
                    	}
                		if(!doneFlag)
                		{                			                	
                			if(bRulesDocKeysItr.hasNext()){
	                			EPMDocument element = (EPMDocument)bRulesDocKeysItr.next();
	                			if(PersistenceHelper.isEquivalent(element.getMaster(), ((EPMDocument)roleAPersistable).getMaster())){
	                				mapDocs = (WTKeyedMap)batchCache.rulesForMI.get(element);
	                			}
                			}
                			else
                			{
                				mapDocs = null;
                			}
                			
                		}
                		else{
                			break;
                		}
                		if(mapDocs==null)
                		{
                			break;
                		}
                	}
             }
            }
            if (logger.isTraceEnabled()) logger.trace("Leaving createLinkObject with " + returnLink);

            return returnLink;
        }
        catch (Exception ex)
        {
            // Any exception in building the link is passed to LogHelper.devExc; the method returns
            // null if that call returns.
            LogHelper.devExc(ex, "ExpImpForEPMBuildRule: could not create a EPMBuildLink");
        }
        return null;
	}
	

	@Override
	public void prepareForExport( WTCollection objsToExport, Exporter exporter) throws WTException 
	{
        // Lets the superclass prepare, then rebuilds the ExportCache for the whole collection so
        // that exportAttributes can read master UFIDs from it.
        if (logger.isDebugEnabled()) logger.debug("Entering prepareForExport " + objsToExport);

        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRule_prepareForExport")) { 
        
        super.prepareForExport(objsToExport, exporter);
    	// The reset is needed because getCache(collection, exporter) builds only when no cache is
    	// present on this thread.
    	ExportCache.resetCache();
        ExportCache.getCache(objsToExport, exporter);

        } 	

        if (logger.isDebugEnabled()) logger.debug("Leaving prepareForExport ");
	}


    @Override
	public List<ElementObjectPair> importObjectsAttributes(List<ElementObjectPair> pairs, 	Importer importer) throws WTException
    {
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRule_importObjectsAttributes")) { 

        // Imports the EPM object attributes of each non-ignored link before it is stored, and
        // marks the transaction with a flag that importObjectsAttributesAfterStore removes again.
        if (logger.isDebugEnabled()) logger.debug("Entering importObjectsAttributes ");

        super.importObjectsAttributes(pairs, importer);
        // The flag lives in the transaction map from here until importObjectsAttributesAfterStore
        // removes it.
        getTransactionMap().put("rules.saved.by.import.export", new Boolean(true));
        
        List<ElementObjectPair> retPairs = new ArrayList<ElementObjectPair>();
        
        // A null list is treated as empty and yields an empty result.
        for (int i = 0, n = pairs == null ? 0 : pairs.size(); i < n; i++)
        {
        	ElementObjectPair pair = (ElementObjectPair)pairs.get(i);
        	if (isLinkIgnored(pair.element, importer))
        	{
        		// Ignored links are returned with a null object in place of the original pair.
        		retPairs.add(new ElementObjectPair(pair.element, null));
        	}
        	else
        	{			
        		IxbHndHelper.importAttribute(ExpImpForEPMObjectAttr.class, pair.object, pair.element, importer);
        		retPairs.add(pair);
        	}
        	
        }

        if (logger.isDebugEnabled()) logger.debug("Leaving importObjectsAttributes with " + retPairs);
        return retPairs;
        }
        
    }
	

	@Override
	public List<ElementObjectPair> importObjectsAttributesAfterStore( List<ElementObjectPair> fileXMLList, Importer importer) throws WTException
	{
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRule_importObjectsAttributesAfterStore")) { 

        // After the superclass step and removal of the transaction flag, saves the build
        // attributes for every non-ignored link; the returned list keeps input order, with null
        // objects for ignored links.
        if (logger.isDebugEnabled()) logger.debug("Entering importObjectsAttributesAfterStore ");


        super.importObjectsAttributesAfterStore(fileXMLList, importer);
        // clear the flag set in importObjectsAttributes
        getTransactionMap().remove("rules.saved.by.import.export");

        
        List<ElementObjectPair> processedPairs = new ArrayList<ElementObjectPair>();
        
        //separate the ignored links from the ones to process
        ArrayList<ElementObjectPair> newPairsToSave = new ArrayList<ElementObjectPair>();        
        // A null list is treated as empty.
        int n = fileXMLList == null ? 0 : fileXMLList.size();
        for (int i = 0; i < n; i++)
        {
        	ElementObjectPair pair = (ElementObjectPair)fileXMLList.get(i);
        	if (isLinkIgnored(pair.element, importer))
        	{
        		processedPairs.add(new ElementObjectPair(pair.element, null));
        	}
        	else
        	{
        		newPairsToSave.add(pair);
        		processedPairs.add(pair);
        	}
        }
        
        //set the build attributes from the XML
        if (!newPairsToSave.isEmpty())
        {
        	 for (ElementObjectPair pair : newPairsToSave)
        	 {
        		// Links are handled one at a time, each with its own batched save of build
        		// attributes.
        		importObjectAttributesAfterStoreLocal(pair.object, pair.element, importer);
        	}
        }
        
        if (logger.isDebugEnabled()) logger.debug("Leaving importObjectsAttributesAfterStore with " + processedPairs);
        return processedPairs;
        } 
        
	}

	public Object importObjectAttributesAfterStoreLocal(Object obj, IxbElement fileXML, Importer importer) throws WTException
	{ 
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRule_importObjectAttributesAfterStoreLocal")) { 

        // Creates one EPMBuildAttribute per ibaPath in the four userDefined lists and saves them
        // together.
        if (logger.isDebugEnabled()) logger.debug("Entering importObjectAttributesAfterStoreLocal with " + obj);
		EPMBuildRule epmBuildRule = (EPMBuildRule)obj;
       
		
        WTHashSet buildAttributes = new WTHashSet();
        try 
        {        
        	if(fileXML.getElement("userDefinedAttributesOnTarget") != null)
        	{
        		// Each ibaPath under userDefinedAttributesOnTarget becomes an attribute published
        		// on 1, matching the export side, where index 1 lists attributes with publishedOn
        		// 1.
        		Enumeration attrElements = fileXML.getElement("userDefinedAttributesOnTarget").getElements("ibaPath");
	        	while (attrElements.hasMoreElements()) 
	        	{	        		
		            IxbElement element = (IxbElement) attrElements.nextElement();
		            String ibaPath = element.getValue();
		            // The path is resolved to the attribute definition's default view, then
		            // wrapped in a definition reference for the new build attribute.
		            EPMBuildAttribute buildAttributeResultsET = EPMBuildAttribute.newEPMBuildAttribute(epmBuildRule, IBADefinitionObjectsFactory.newAttributeDefinitionReference(IBADefinitionHelper.service.getAttributeDefDefaultViewByPath(ibaPath)), 1);
		            buildAttributes.add(buildAttributeResultsET);
	        	}
        	}
        	if(fileXML.getElement("userDefinedAttributesOnLink") != null)
        	{
        		// ibaPath values under userDefinedAttributesOnLink become attributes published on
        		// 2.
        		Enumeration attrElements =  fileXML.getElement("userDefinedAttributesOnLink").getElements("ibaPath");
	        	while (attrElements.hasMoreElements()) 
	        	{
		            IxbElement element = (IxbElement) attrElements.nextElement();
		            String ibaPath = element.getValue();
		            EPMBuildAttribute buildAttributeResultsET = EPMBuildAttribute.newEPMBuildAttribute(epmBuildRule, IBADefinitionObjectsFactory.newAttributeDefinitionReference(IBADefinitionHelper.service.getAttributeDefDefaultViewByPath(ibaPath)), 2);
		            buildAttributes.add(buildAttributeResultsET);
	        	}
        	}
        	if(fileXML.getElement("userDefinedAttributesOnMaster") != null)
        	{
        		// ibaPath values under userDefinedAttributesOnMaster become attributes published
        		// on 4.
        		Enumeration attrElements =  fileXML.getElement("userDefinedAttributesOnMaster").getElements("ibaPath");
	        	while (attrElements.hasMoreElements()) 
	        	{
		            IxbElement element = (IxbElement) attrElements.nextElement();
		            String ibaPath = element.getValue();
		            EPMBuildAttribute buildAttributeResultsET = EPMBuildAttribute.newEPMBuildAttribute(epmBuildRule, IBADefinitionObjectsFactory.newAttributeDefinitionReference(IBADefinitionHelper.service.getAttributeDefDefaultViewByPath(ibaPath)), 4);
		            buildAttributes.add(buildAttributeResultsET);
	        	}
        	}
        	if(fileXML.getElement("userDefinedAttributesOnOccurrence") != null)
        	{
        		// ibaPath values under userDefinedAttributesOnOccurrence become attributes
        		// published on 3.
        		Enumeration attrElements =  fileXML.getElement("userDefinedAttributesOnOccurrence").getElements("ibaPath");
	        	while (attrElements.hasMoreElements()) 
	        	{
		            IxbElement element = (IxbElement) attrElements.nextElement();
		            String ibaPath = element.getValue();
		            EPMBuildAttribute buildAttributeResultsET = EPMBuildAttribute.newEPMBuildAttribute(epmBuildRule, IBADefinitionObjectsFactory.newAttributeDefinitionReference(IBADefinitionHelper.service.getAttributeDefDefaultViewByPath(ibaPath)), 3);
		            buildAttributes.add(buildAttributeResultsET);
	        	}
        	}
        	
        	// Nothing is saved when the XML has none of the four lists or they are empty;
        	// otherwise all attributes of this rule go in one save.
        	if(buildAttributes.size()>0)
        	{
	        	PersistenceHelper.manager.save(buildAttributes);
	        	if(logger.isDebugEnabled()) {
	        		logger.debug("buildAttributes " + buildAttributes);
	        	}
        	}
		} 
        catch (WTPropertyVetoException vetoException)
		{
        	// Property veto and remote exceptions are passed to LogHelper.devExc; other
        	// WTExceptions propagate to the caller.
        	LogHelper.devExc(vetoException, "ExpImpForEPMBuildRule.importObjectAttributesAfterStoreLocal: should not happen.");
		}
        catch (RemoteException rEx)
        {
        	LogHelper.devExc(rEx, "ExpImpForEPMBuildRule.importObjectAttributesAfterStoreLocal: should not happen.");
        }
        
        if (logger.isDebugEnabled()) logger.debug("Leaving importObjectAttributesAfterStoreLocal with " + epmBuildRule);
		return epmBuildRule;
        } 	

	}
	
	
    private static void printout(String label)
    {
    	// Writes the label both to the IXB developer log, prefixed with the class name, and to the
    	// debug logger.
    	LogHelper.devLog("ExpImpForEPMBuildRule." + label);
    	logger.debug(label);
   }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // Implement the following methods only if you extend ExpImpForLinkObject
    ////////////////////////////////////////////////////////////////////////////////////////////
    //*** Implementors to return the proper class object of the Link being Imported or exported ***
    @Override
	protected Class getLinkClass()
    {
        // The framework uses this class as the type of link being exported and imported.
        return EPMBuildRule.class;
    }
    
     
    //****** Implementors to give proper xml tag of Role A object of the Link ******
    @Override
	protected String getLinkRoleATag()
    {
        // Must match the path exportAttributes writes for the source and ImportCache.cacheData
        // reads.
        return "buildSource/ObjectReference";
    }
    
    //****** Implementors to give proper xml tag of Role B object of the Link ******
    @Override
	protected String getLinkRoleBTag()
    {
        // Must match the path exportAttributes writes for the target and ImportCache.cacheData
        // reads.
        return "buildTarget/ObjectReference";
    }
    
    //********** Return role A objects for all the links in the list **********
    @Override
	protected Map<IxbElement, Persistable> getRoleAObject(List<IxbElement> fileXMLList, Importer importer) throws WTException
    {
        // Reads role A from the import cache for each element; elements whose source does not
        // resolve map to null.
        if (logger.isTraceEnabled()) logger.trace("Entering getRoleAObject with fileXMLList : " + fileXMLList);

        ImportCache batchCache = ImportCache.getCache();
        if (batchCache == null) LogHelper.devExc(new WTException("Import cache is not available."),
                												"Import cache is not available. Should not happen.");
        
        Map<IxbElement, Persistable> map = new HashMap<IxbElement, Persistable>();
        for (IxbElement fileXML : fileXMLList)
        {
        	// getRoleAPersistable tries the exact reference first and then the version-matched
        	// iteration.
        	map.put(fileXML, batchCache.getRoleAPersistable(fileXML));
        }

        if (logger.isTraceEnabled()) logger.trace("Leaving getRoleAObject with " + map);

        return map;
    }

    //********** Return role B objects for all the links in the list **********
    @Override
	protected Map<IxbElement, Persistable> getRoleBObject(List<IxbElement> fileXMLList, Importer importer) throws WTException
    {
        // Reads role B from the import cache in the same way as getRoleAObject; unresolved targets
        // map to null.
        if (logger.isTraceEnabled()) logger.trace("Entering getRoleBObject with fileXMLList : " + fileXMLList);
        
        ImportCache batchCache = ImportCache.getCache();
        if (batchCache == null) LogHelper.devExc(new WTException("Import cache is not available."),
                												"Import cache is not available. Should not happen.");
        Map<IxbElement, Persistable> map = new HashMap<IxbElement, Persistable>();
        for (IxbElement fileXML : fileXMLList)
        {
        	map.put(fileXML, batchCache.getRoleBPersistable(fileXML));
        }

        if (logger.isTraceEnabled()) logger.trace("Leaving getRoleBObject with " + map);

        return map;
    }

    @Override
	protected LinkStoreOwnershipType getLinkStoreOwnershipType()
    {
        // Reports role B, the build target, as the owner for link storage.
        return LinkStoreOwnershipType.ROLE_B;
    }
 
    //************************ The policy to deal with broken links ************************
    //* Return true: If wanting to allow links are imported with null pointers at ends. **
    //* Return false: If wanting links with null pointers at ends to be never imported. ***
    //**************************************************************************************
    @Override
	protected boolean isDanglingLinkAllowed(IxbElement fileXML, Importer importer)
    {
        // Returning true for every element lets links with unresolved ends through;
        // findAmongExistingObjectsInternal gives such elements a null object.
        return true;
    }

    /**
      * Priority used when sorting the importers by their dependency on one another.
      *
      * @return  int -- the import priority of this handler
      * @exception wt.util.WTException
      **/
     @Override
	public int getImportPriority() throws WTException
     {
         // Fixed priority used when ordering this handler among the importers.
         return 88;
     }
 

// === The following part is specific for caching

    private static Map getTransactionMap() throws WTException
    {
        // Returns null outside a transaction; otherwise the shared map in a shared transaction and
        // the global map in any other.
        Transaction tr = Transaction.getCurrentTransaction();
        if(tr == null)
        {
            return null;
        }
        Map transMap = tr.isShared() ? Transaction.getSharedMap() : Transaction.getGlobalMap();
        return transMap;
     }

    private String getUfidString(Federatable fedObj) throws WTException
    {
        // Reads only from the ExportCache, which after cacheData holds UFIDs of endpoint masters
        // and model item masters but not of the endpoints, so an endpoint passed here takes the
        // not-cached path.
        ExportCache batchCache = ExportCache.getCache();
        if (batchCache == null) LogHelper.devExc(new WTException("Export cache is not available."),
                												"Export cache is not available. Should not happen.");

        String ufid = (String) batchCache.ufids.get(fedObj);
        if (ufid == null) LogHelper.devExc(new WTException("UFID not cached for object " + fedObj),
				"ExpImpForEPMBuildRule.getUfidString. UFID not found for " + fedObj);
		return ufid;
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    //                          The caching class                                //
    ///////////////////////////////////////////////////////////////////////////////
    private static final class ExportCache {
        /**
         * One export cache per thread, set by prepareForExport or by the archive restore path of
         * exportAttributes.
         */
        private static final ThreadLocal<ExportCache> thBatchCache = new ThreadLocal<ExportCache>();

        static ExportCache getCache() throws WTException
        {
        	// Returns null on a thread where no cache has been built or after resetCache.
        	return thBatchCache.get();
        }
        
        static ExportCache getCache(WTCollection objsToExport, Exporter exporter) throws WTException
        {
            // Builds only when absent; callers reset first when they need a cache for a new
            // collection.
            if (thBatchCache.get() == null) thBatchCache.set(newCache(objsToExport, exporter));
        	return getCache();
        }
		
	    static void resetCache() throws WTException
	    {
	        // Clearing the ThreadLocal makes the next getCache(collection, exporter) build a new
	        // cache.
	        thBatchCache.set(null);
	    }

        // Begin cache variables
        private WTCollection objsToExport = null;
    	/**
    	 * The exporter is kept for the UFID lookup in cacheData.
    	 */
    	private Exporter exporter = null;
    	// End cache variables

        // Begin caching cache
        WTKeyedHashMap ufids = null;
    	// End caching cache
    	
    	private static ExportCache newCache(WTCollection objsToExport, Exporter exporter) throws WTException
    	{
    		// The objects are copied into a new WTHashSet, so later changes to the caller's
    		// collection do not change the cache.
    		ExportCache batchCache = new ExportCache();
    		batchCache.exporter = exporter;
    		batchCache.objsToExport = new WTHashSet();
    		batchCache.objsToExport.addAll(objsToExport);
    		batchCache.cacheData();
    		return batchCache;
        }
        
        protected void cacheData() throws WTException
        {
            // Collects every rule's endpoints, their masters and any model item master, fetches
            // all their UFIDs in one call, then drops the endpoint entries.
            if (logger.isTraceEnabled()) logger.trace("Entering cacheData");
            try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRule_cacheData")) { 

            // objects whose ufids are needed
            WTHashSet usersToExtractFrom = new WTHashSet();

            // all holds the role A and role B references of every rule; these are the keys removed
            // from ufids at the end.
            WTHashSet all = new WTHashSet(objsToExport.size() * 2 + 1, 2);
            // Only EPMBuildRule members of the collection are visited; other objects in it are
            // ignored.
            for (Iterator iter = objsToExport.persistableIterator(EPMBuildRule.class, true); iter.hasNext();)
            {
            	EPMBuildRule each = (EPMBuildRule) iter.next();
                all.add(each.getRoleAObjectRef());
                all.add(each.getRoleBObjectRef());
                if (each.getModelItemMaster() != null)
                {
                	usersToExtractFrom.add(each.getModelItemMasterReference());
                }
            }
            // Inflating here loads all endpoints in one pass before the second loop reads each
            // source and target.
            all.inflate();
            
            for (Iterator iter = objsToExport.persistableIterator(EPMBuildRule.class, true); iter.hasNext();)
            {
            	EPMBuildRule each = (EPMBuildRule) iter.next();
                EPMDocument source = (EPMDocument) each.getBuildSource();
                WTPart target = (WTPart) each.getBuildTarget();
                // Both endpoints and the master references of both are queued for UFID lookup.
                usersToExtractFrom.add(source);                
                usersToExtractFrom.add(target);

                usersToExtractFrom.add(source.getMasterReference());
                usersToExtractFrom.add(target.getMasterReference());
                                
            }
            
            // Starts as an empty map so that getUfidString finds a map even when no rule was
            // given.
            ufids = new WTKeyedHashMap();
            if (!usersToExtractFrom.isEmpty())
            {
	            usersToExtractFrom.inflate();
            	ufids = IxbHndHelper.getUfidStrings(usersToExtractFrom, exporter);
            	// Example: a rule from D.3 to P.1 with model item master M queues M, D.3, P.1, D's
            	// master and P's master; removing D.3 and P.1 leaves UFIDs for M and the two
            	// masters.
            	for (Iterator iter = all.persistableIterator(); iter.hasNext();) ufids.remove(iter.next());
            }

            } 
            
            if (logger.isDebugEnabled()) logger.debug("ufids " + ufids);

            if (logger.isTraceEnabled()) logger.trace("Leaving cacheData");
         }
    }
    

    ///////////////////////////////////////////////////////////////////////////////
    //                          The caching class                                //
    ///////////////////////////////////////////////////////////////////////////////
    private static final class ImportCache {
        /**
         * One import cache per thread, set by prepareForCheckConflicts or by the archive restore
         * path of createLinkObject.
         */
        private static final ThreadLocal<ImportCache> thBatchCache = new ThreadLocal<ImportCache>();

        static ImportCache getCache() throws WTException
        {
        	// Returns null on a thread where no cache has been built or after resetCache.
        	return thBatchCache.get();
        }

        static ImportCache getCache(List<IxbElement> fileXMLList, Importer importer) throws WTException
        {
            // Builds only when absent; callers reset first when they need a cache for a new
            // element list.
            if (thBatchCache.get() == null) thBatchCache.set(newCache(fileXMLList, importer));
        	return getCache();
        }
        
        static ImportCache getNonCachedInstance(List<IxbElement> fileXMLList, Importer importer) throws WTException
        {
            // Builds a cache without storing it on the thread, so it lives only as long as the
            // caller holds it.
            return newCache(fileXMLList, importer);
        }
		
	    static void resetCache() throws WTException
	    {
	        // Clearing the ThreadLocal makes the next getCache(list, importer) build a new cache.
	        thBatchCache.set(null);
	    }

        // Begin cache variables
        private List<IxbElement> fileXMLList = null;
    	/**
    	 * The element list is kept by reference and compared against later lists in canReuse.
    	 */
    	private Importer importer = null;
    	// End cache variables

    	private static final String EPMBUILDRULE_TAG = "EPMBuildRule";
    	
        // Begin cache cache
        Map<IxbElement, IxbElement> ruleElement2MIMasterElement = new HashMap<IxbElement, IxbElement>();
        /**
         * ruleElement2SourceElement and ruleElement2TargetElement map each rule element to its
         * ObjectReference child elements, the keys into objCache.
         */
        private Map<IxbElement, IxbElement> ruleElement2SourceElement = new HashMap<IxbElement, IxbElement>(); 
        private Map<IxbElement, IxbElement> ruleElement2TargetElement = new HashMap<IxbElement, IxbElement>(); 
        /**
         * These map each rule element to the master reference under versionDetails, used when the
         * exact endpoint does not resolve.
         */
        private Map<IxbElement, IxbElement> ruleElement2SourceMasterElement = new HashMap<IxbElement, IxbElement>(); 
        private Map<IxbElement, IxbElement> ruleElement2TargetMasterElement = new HashMap<IxbElement, IxbElement>(); 
        /**
         * Each list holds the source version element at index 0 and the target version element at
         * index 1; rules lacking either are not entered.
         */
        private Map<IxbElement, List<IxbElement>> ruleElement2VersionInfoElements = new HashMap<IxbElement, List<IxbElement>>();
        /**
         * Maps each reference element to the object it resolved to; elements that did not resolve
         * give null.
         */
        Map<IxbElement, Persistable> objCache = new HashMap<IxbElement, Persistable>();
        /**
         * For each master, maps a version element to the iteration found to match it.
         */
        private Map<Mastered, Map<IxbElement, Versioned>> roleObjectsCache = new HashMap<Mastered, Map<IxbElement, Versioned>>();
        /**
         * rulesForDoc maps source document to target master to build type to the set of existing
         * rules; rulesForMI adds a model item master level under the target master. Both are
         * filled by cacheRulesForSource.
         */
        WTKeyedMap rulesForDoc = new WTKeyedHashMap(1, 2);
        WTKeyedMap rulesForMI = new WTKeyedHashMap(1, 2);        

        // End caching cache
        
    	private static ImportCache newCache(List<IxbElement> fileXMLList, Importer importer) throws WTException
    	{
    		// Building the cache runs cacheData at once, so every query happens when the cache is
    		// created.
    		ImportCache batchCache = new ImportCache();
    		batchCache.fileXMLList = fileXMLList;
    		batchCache.importer = importer;
    		batchCache.cacheData();
    		return batchCache;
        }
    	
		/**
		 * True when both lists contain the same elements, ignoring order and duplicates; a null
		 * stored list counts as empty. Example: [a, b, a] against [b, a] gives two sets of size 2
		 * with equal members, so true.
		 */
		public boolean canReuse (List<IxbElement> fileXMLList2) throws WTException {
	        HashSet<IxbElement> set1 = new HashSet<IxbElement>();
	        if(fileXMLList!=null)
	        {
	        	set1.addAll(fileXMLList);        	
	        }
	        HashSet<IxbElement> set2 = new HashSet<IxbElement>();
	        set2.addAll(fileXMLList2);
			if(set1.size()!=set2.size())
			{
				return false;
			}
			else
			{
				if(set1.containsAll(set2))
				{
					return true;
				}
				else
				{
					return false;
				}				
			}
        	
		}
        
        private void cacheData() throws WTException
        {
            // Works in three phases: map each rule element to its reference elements and resolve
            // them all at once, match iterations through masters for endpoints that did not
            // resolve, then load existing rules of every iteration of the resolved sources.
            if (logger.isTraceEnabled()) logger.trace("Entering cacheData");
            try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRule_ImportCache_cacheData")) { 
            
            List<IxbElement> usersToExtractFrom = new ArrayList<IxbElement>();
            
            for (IxbElement ruleElement : fileXMLList)
            {
            	// Elements with any other tag are skipped, so they have no entries and their role
            	// lookups return null.
            	if (!EPMBUILDRULE_TAG.equals(ruleElement.getTag())) continue;
            	
            	List<IxbElement> versionInfoElements = new ArrayList<IxbElement>();
                
            	//populate cache	
                IxbElement sourceElement = ruleElement.getElement("buildSource/ObjectReference");
                ruleElement2SourceElement.put (ruleElement, sourceElement);
                usersToExtractFrom.add(sourceElement);

                IxbElement targetElement = ruleElement.getElement("buildTarget/ObjectReference");
                ruleElement2TargetElement.put (ruleElement, targetElement);
                usersToExtractFrom.add(targetElement);

                IxbElement sourceMasterElement = ruleElement.getElement("buildSource/versionDetails/ObjectReference");
                if (sourceMasterElement != null)
               {
                   ruleElement2SourceMasterElement.put (ruleElement, sourceMasterElement);
                    usersToExtractFrom.add(sourceMasterElement);
                }
                
                IxbElement targetMasterElement = ruleElement.getElement("buildTarget/versionDetails/ObjectReference");
                if (targetMasterElement != null)
                {
                    ruleElement2TargetMasterElement.put (ruleElement, targetMasterElement);
                    usersToExtractFrom.add(targetMasterElement);
                }
                
                IxbElement miMastElement = ruleElement.getElement("modelItemMaster/ObjectReference");
                if (miMastElement != null)
                {
                    ruleElement2MIMasterElement.put (ruleElement, miMastElement);
                    usersToExtractFrom.add(miMastElement);
                }
                
                IxbElement sourceVersionElement = ruleElement.getElement("buildSource/versionDetails/endpointVersion");
                IxbElement targetVersionElement = ruleElement.getElement("buildTarget/versionDetails/endpointVersion");
                // Version info is kept only when both version elements exist, since the role
                // lookups read index 0 and 1 of the list.
                if (sourceVersionElement != null && targetVersionElement != null)
                {
                	versionInfoElements.add(sourceVersionElement);
                	versionInfoElements.add(targetVersionElement);
                    ruleElement2VersionInfoElements.put(ruleElement, versionInfoElements);
                }
            }

            // One batched call resolves every queued reference element.
            if (!usersToExtractFrom.isEmpty())
            {	           
            	//get the objects referred to in the XML
                objCache = IxbHndHelper.getObjectByObjectReferenceElement(usersToExtractFrom, importer);
            }

            //collect the versioned docs, the actual object could be a different iteration
            Map<Mastered, List<IxbElement>> mastersToSearch = new HashMap<Mastered, List<IxbElement>>();
            Set<Entry<IxbElement, List<IxbElement>>> entries = ruleElement2VersionInfoElements.entrySet();
            for (Entry<IxbElement, List<IxbElement>> entry : entries)
            {
            	IxbElement ruleElement = entry.getKey();
            	List<IxbElement> versionDetailElements = entry.getValue();
            	IxbElement sourceVersionElement = (IxbElement) versionDetailElements.get(0);
            	IxbElement targetVersionElement= (IxbElement) versionDetailElements.get(1);
            	
            	IxbElement sourceElement = ruleElement2SourceElement.get(ruleElement);
            	Persistable sourceObj = objCache.get(sourceElement);
            	// Only an endpoint that did not resolve exactly but whose master did is queued for
            	// version matching, grouped under that master.
            	if (sourceObj == null)
            	{
            		IxbElement sourceMasterElement = ruleElement2SourceMasterElement.get(ruleElement);
            		Mastered sourceMaster = (Mastered) objCache.get(sourceMasterElement);
            		if (sourceMaster != null)
            		{
            			List<IxbElement> versionElements = mastersToSearch.get(sourceMaster);
            			if (versionElements ==null) 
            			{
            				versionElements = new ArrayList<IxbElement>();
            				mastersToSearch.put(sourceMaster, versionElements);
            			}
            			versionElements.add(sourceVersionElement);
            		}
            	}
        		IxbElement targetElement = ruleElement2TargetElement.get(ruleElement);
            	Persistable targetObj = objCache.get(targetElement);
            	if (targetObj == null)
            	{
            		IxbElement targetMasterElement = ruleElement2TargetMasterElement.get(ruleElement);
            		Mastered targetMaster = (Mastered) objCache.get(targetMasterElement);
            		if (targetMaster != null)
            		{
            			List<IxbElement> versionElements = mastersToSearch.get(targetMaster);
            			if (versionElements == null)
            			{
            				versionElements = new ArrayList<IxbElement>();
            				mastersToSearch.put(targetMaster, versionElements);
            			}
            			versionElements.add(targetVersionElement);
            		}
            	}
            }
                        
            //now find the matching iteration
            if (!mastersToSearch.isEmpty())
            {
            	// Finds, per master, the iteration matching each queued version element.
            	roleObjectsCache = IxbHndHelper.getMatchingVersionedObject(mastersToSearch, importer);
            }
            
            // Must run after roleObjectsCache is set, because getRoleAPersistable falls back to it
            // for sources found through their master.
            WTHashSet prevRulesDoc = new WTHashSet(fileXMLList.size() + 1, 2);
            for (Entry<IxbElement, List<IxbElement>> entry : ruleElement2VersionInfoElements.entrySet())
            {
            	IxbElement ruleElement = entry.getKey();
            	Persistable prevRuleDoc = getRoleAPersistable(ruleElement);
            	if(prevRuleDoc !=null)
            	{
            		prevRulesDoc.add(prevRuleDoc );
            	}
            }            
            
            if(!prevRulesDoc.isEmpty()){
            	WTHashSet docsAndMasters = new WTHashSet(prevRulesDoc.size() + 1, 2);
            	docsAndMasters.addAll(prevRulesDoc);
            	WTHashSet masters = new WTHashSet();
            	Iterator docMap = prevRulesDoc.persistableIterator();
            	while(docMap.hasNext())
            	{
            		// The sources are cast to EPMDocument to reach their masters.
            		EPMDocument epmDoc = (EPMDocument) docMap.next();
            		masters.add(epmDoc.getMaster());
            	}            	
            	// Load all iterations of the EPMDocuments
            	if(!masters.isEmpty())
            	{
            	    // Every iteration of each source master is added, so rules attached to other
            	    // iterations of the same document are found too.
            	    QueryResult all = VersionControlHelper.service.allIterationsOf(masters, true);
            	    while(all.hasMoreElements())
            	    {
            	    	docsAndMasters.add(all.nextElement());
            	    }
            	}            	
            	docsAndMasters.deflate();           	
            	// One batched expand returns the existing EPMBuildRule links whose source is one
            	// of these documents.
            	WTHashSet prevRulesBuild = (WTHashSet)EPMSrvStructureHelper.service.expand(docsAndMasters,EPMBuildRule.class,"buildTarget",null,new NavigateCollectors.LinksObjects(new WTHashSet()));
            	rulesForDoc = new WTKeyedHashMap(prevRulesDoc.size() + 1, 2);
            	rulesForMI = new WTKeyedHashMap(prevRulesDoc.size() + 1, 2);
            	cacheRulesForSource(prevRulesBuild,rulesForDoc,rulesForMI);
            }
            } 
            if(logger.isDebugEnabled()) 
            {
            	logger.debug(" ruleElement2SourceElement " + ruleElement2SourceElement);
            	logger.debug(" ruleElement2TargetElement " + ruleElement2TargetElement);
            	logger.debug(" ruleElement2SourceMasterElement " + ruleElement2SourceMasterElement);
            	logger.debug(" ruleElement2TargetMasterElement " + ruleElement2TargetMasterElement);
            	logger.debug(" ruleElement2MIMasterElement " + ruleElement2MIMasterElement);
            	logger.debug(" ruleElement2VersionInfoElements " + ruleElement2VersionInfoElements);
            	logger.debug(" objCache " + objCache);
            	logger.debug(" roleObjectsCache " + roleObjectsCache);
            	logger.debug(" rulesForDoc " + rulesForDoc);
            	logger.debug(" rulesForMI " + rulesForMI);
            }
                                    
            if (logger.isTraceEnabled()) logger.trace("Leaving cacheData");
         }
     


		private static void cacheRulesForSource(WTCollection buildRules,WTKeyedMap buildRulesForDoc, WTKeyedMap buildRulesForMI) throws WTException
		{
	        // Inflating the role A references in one pass loads all sources before the grouping
	        // loop reads them.
	        WTArrayList docObjects = new WTArrayList(buildRules.size() + 1, 2);
            for (Iterator objsIt = buildRules.persistableIterator(); objsIt.hasNext();)
            {
            	EPMBuildRule current = (EPMBuildRule) objsIt.next();
            	docObjects.add(current.getRoleAObjectRef());
            }
            docObjects.inflate();

            for (Iterator objsIt = buildRules.persistableIterator(); objsIt.hasNext();)
            {
            	EPMBuildRule rule = (EPMBuildRule) objsIt.next();
    			BuildSource source = rule.getBuildSource();
        		BuildTarget target = rule.getBuildTarget();

        		// Same key test as findAmongExistingObjectsInternal for whether a rule has a model
        		// item master.
        		if(rule.getModelItemMasterReference() != null && rule.getModelItemMasterReference().getKey() != null)
        		{
            		WTKeyedHashMap buildRulesForPart = (WTKeyedHashMap) buildRulesForMI.get(source);
            		if(buildRulesForPart == null)
            		{
            			buildRulesForPart = new WTKeyedHashMap(buildRules.size() + 1);
            			buildRulesForMI.put(source, buildRulesForPart);
            		}

            		// Keyed by the target's master rather than the target itself, so rules to
            		// different iterations of one part share a set.
            		WTKeyedHashMap mapDocs = (WTKeyedHashMap) buildRulesForPart.get(((WTPart)target).getMaster());
            		if (mapDocs == null)
            		{
            			mapDocs = new WTKeyedHashMap(buildRules.size() + 1);
            			buildRulesForPart.put(((WTPart)target).getMaster(), mapDocs);
            		}
            		
            		HashMap mapBuildTypes = (HashMap) mapDocs.get(rule.getModelItemMasterReference());
					if(mapBuildTypes == null)
					{
						mapBuildTypes = new HashMap();
						mapDocs.put(rule.getModelItemMasterReference(), mapBuildTypes);
					}
					// The boxed build type is the key; createLinkObject looks up with its int
					// build type boxed to an equal Integer.
					Integer buildType = rule.getBuildType();
					WTHashSet buildRules1 = (WTHashSet) mapBuildTypes.get(buildType);
					if(buildRules1 == null)
					{
						buildRules1 = new WTHashSet();
						mapBuildTypes.put(buildType, buildRules1);
					}
					buildRules1.add(rule);

					
        		}
        		else
        		{
        		
        		// Rules without a model item master go to source, then target master, then build
        		// type, then the set of rules.
        		WTKeyedHashMap mapDocs = (WTKeyedHashMap) buildRulesForDoc.get(source);
        		if (mapDocs == null)
        		{
        			mapDocs = new WTKeyedHashMap(buildRules.size() + 1);
        			buildRulesForDoc.put(source, mapDocs);
        		}
		                                	
				HashMap mapBuildTypes = (HashMap) mapDocs.get(((WTPart)target).getMaster());
				if(mapBuildTypes == null)
				{
					mapBuildTypes = new HashMap();
					mapDocs.put(((WTPart)target).getMaster(), mapBuildTypes);
				}
				Integer buildType = rule.getBuildType();
				WTHashSet buildRules1 = (WTHashSet) mapBuildTypes.get(buildType);
				if(buildRules1 == null)
				{
					buildRules1 = new WTHashSet();
					mapBuildTypes.put(buildType, buildRules1);
				}
				buildRules1.add(rule);
				
			}
        }
		}

        Persistable getRoleAPersistable(IxbElement fileXML) throws WTException
    	{
            if (logger.isTraceEnabled()) logger.trace("Entering getRoleAPersistable with fileXML : " + fileXML);
            
    		// Tries the exact source reference first; if that resolved to nothing and the rule has
    		// version info, takes the iteration matched through the source master and version
    		// element.
    		Persistable roleAPersistable = null; 

    		IxbElement sourceElement = this.ruleElement2SourceElement.get(fileXML);
    		roleAPersistable = this.objCache.get(sourceElement);
    		List<IxbElement> versionInfoElements = this.ruleElement2VersionInfoElements.get(fileXML);
    		if (roleAPersistable == null && versionInfoElements != null)
    		{
    			// When the exact reference did not resolve and the element has no version info,
    			// the source stays null.
    			IxbElement versionElement = (IxbElement)versionInfoElements.get(0);
    			IxbElement sourceMasterElement = this.ruleElement2SourceMasterElement.get(fileXML);
    			// A master that did not resolve finds no map in roleObjectsCache, leaving the
    			// source null.
    			Mastered master = (Mastered) this.objCache.get(sourceMasterElement);
    			Map<IxbElement, Versioned> map = (Map<IxbElement, Versioned>) this.roleObjectsCache.get(master);
    			if (map != null)
    			{
    				roleAPersistable = map.get(versionElement);
    			}
    		}
            if (logger.isTraceEnabled()) logger.trace("Leaving getRoleAPersistable with " + roleAPersistable);
            
    		return roleAPersistable;
    	}
           
        Persistable getRoleBPersistable(IxbElement fileXML) throws WTException
    	{
            if (logger.isTraceEnabled()) logger.trace("Entering getRoleBPersistable with fileXML : " + fileXML);
          
    		// Same as getRoleAPersistable for the target, using the target master and the version
    		// element at index 1.
    		Persistable roleBPersistable = null; 
    		IxbElement targetElement = (IxbElement) this.ruleElement2TargetElement.get(fileXML);
    		roleBPersistable = this.objCache.get(targetElement);
    		List<IxbElement> versionInfoElements = this.ruleElement2VersionInfoElements.get(fileXML);
    		if (roleBPersistable == null && versionInfoElements != null)
    		{
    			IxbElement versionElement = (IxbElement)versionInfoElements.get(1);
    			IxbElement targetMasterElement = this.ruleElement2TargetMasterElement.get(fileXML);
    			Mastered master = (Mastered) this.objCache.get(targetMasterElement);
    			Map<IxbElement, Versioned> map = (Map<IxbElement, Versioned>) this.roleObjectsCache.get(master);
    			if (map != null)
    			{
    				roleBPersistable = map.get(versionElement);
    			}
    		}
            if (logger.isTraceEnabled()) logger.trace("Leaving getRoleBPersistable with " + roleBPersistable);

    		return roleBPersistable;
    	}
    }

}
