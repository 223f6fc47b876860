package wt.ixb.publicforhandlers;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.facade.ixb.IxbHndHelperConstants;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.inf.container.WTContainerRef;
import wt.ixb.archive.ArchiveHelper;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.mapping.IxbUfidHelper;
import wt.ixb.publicforapps.ExpImporter;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.FederationContextType;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

/**
 * This class provides helpful methods for handler developers.
 */
public class IxbHndHelper extends IxbHndCommonHelper implements IxbHndHelperConstants
{
	private static final Logger LOGGER = LogR.getLogger("wt.ixb.handlers");
	
	/**
	 * Pairs an IXB element with its object, as input for the batch attribute methods like {@link #importAttributeBatch}.
	 */	
	public static class ElementObjectPair
	{
		/**
		 * Both fields are public and mutable; the batch handlers read them directly.
		 */
		public IxbElement element;

		public Object object;
		
		public ElementObjectPair()
        {
        }
		
		public ElementObjectPair(IxbElement ixbElement, Object object)
		{
	        this.element = ixbElement;
	        this.object = object;
		}		
	}

       
	/**
	 * Checks a batch of attribute elements for conflicts during IXB data import, using the attribute
	 * exporter/importer registered for the given attribute class. Failures are logged.
     * 
     * @param clsAttribute the attributes class 
	 * @param listToCheckForConflict the element/object pairs to check
     * @param importer the importer instance of the handler
     * @param elementImporter the element importer instance of the {@code handler}.
     * 
     * @throws WTException as thrown by the underlying API
     * @see #importAttribute(Class, Object, IxbElement, Importer)
	 */
	public static void checkConflictForAttributeBatch(Class                     clsAttribute,
	                                                  List<ElementObjectPair>   listToCheckForConflict,
	                                                  Importer                  importer,
	                                                  ElementImporter           elementImporter
	                                                 )
	        throws WTException
	{
        final String METHOD_ID = "checkConflictForAttributeBatch";

        // The profile point is closed on every exit, including when the handler call fails.
        try ( ProfilePoint profAction = ProfilePoint.profileAction("ProfAction_" + clsAttribute.getName() + "_IxbHndHelper_" + METHOD_ID) )
        {
    		if (LOGGER.isInfoEnabled())
    			LOGGER.info(METHOD_ID + "() start: class=" + clsAttribute.getName());
    	
            try
            {        
                // The handler is chosen by the attribute class, so each class needs a registered
                // exporter/importer.
                AttributeExporterImporter attrHandler = importer.attributeExporterImporterManager.getAttributeExporterImporter(clsAttribute);
                if (LOGGER.isDebugEnabled())
                	LOGGER.debug(METHOD_ID + "() calling: " + attrHandler);
                attrHandler.checkConflictForAttributeBatch(listToCheckForConflict, importer, elementImporter);
            }
            catch(Exception  e)
            {
            	// In PACKAGE context, an exception whose message matches the client-abort message
            	// is replaced by a fresh InterruptedException without the original cause. Either
            	// way it is only logged, so the caller never sees a failure.
            	Exception ex = getExceptionForContext(e, importer.getContextData().getIXApplicationContext());
                LogHelper.devExc(ex, "checkConflictForAttribute: class=<" + clsAttribute.getName() + ">");
            }
    		LOGGER.info(METHOD_ID + "() end");
        }		
	}	

    private static Exception getExceptionForContext(Exception exc, IXApplicationContext context)
    {
        if ((IXApplicationContext.PACKAGE.equals(context)) && (checkOperationAbortedException(exc)))
        {
            return new InterruptedException();
        }

        return exc;
    }
    
    private static boolean checkOperationAbortedException(Exception exc)
    {
        LogHelper.IxbException ixbex = new LogHelper.IxbException(ixbResource.class.getName(),
                                                                  "op_aborted_from_client",
                                                                  new Object[] {});
        
        // The match is on the message text, so both messages must come from the same resource and
        // locale. A null message from exc never matches.
        return ixbex.getMessage().equals(exc.getMessage());
    }
	
	/**
	 * Imports an attribute value using the attribute exporter/importer registered for the given attribute class.
	 * 
     * @param clsAttribute the attributes class 
     * @param obj the attribute model object
	 * @param ixbElement the attribute's <code>IxbElement</code> object
     * @param importer the importer instance of the <code>handler</code>.
	 * 
	 * @return the imported value, or null when the import failed
	 * @throws WTException as thrown by the underlying API
	 * @see #importAttributeBatch(Class, List, Importer)
	 */
	public static Object importAttribute(Class clsAttribute, Object obj, IxbElement ixbElement, Importer importer)
	        throws WTException
	{
		try
		{
            try ( ProfilePoint profAction = ProfilePoint.profileAction("ProfAction_" + clsAttribute.getName() + "_importAttribute") )
            {
				return importer.attributeExporterImporterManager.getAttributeExporterImporter(clsAttribute)
						.importAttribute(obj, ixbElement, importer);
            }
		}
		catch(Exception  e)
		{
            LogHelper.devExc(e, "importAttribute: class=<" + clsAttribute.getName() + ">");
            // Any failure is logged and yields null, so null cannot be told apart from an import
            // that produced null.
            return null;
		}
	}
	
	/**
	 * Imports a batch of attribute elements using the attribute exporter/importer registered for the given
	 * attribute class. Failures are logged.
	 * 
     * @param clsAttribute the attributes class 
	 * @param listToImport the element/object pairs to import
     * @param importer the importer instance of the handler
	 * 
	 * @throws WTException as thrown by the underlying API
	 * @see #importAttribute(Class, Object, IxbElement, Importer)
	 */
	public static void importAttributeBatch(Class                     clsAttribute,
	                                        List<ElementObjectPair>   listToImport,
	                                        Importer                  importer
	                                       )
	        throws WTException
	{
        final String METHOD_ID = "importAttributeBatch";

        try ( ProfilePoint profAction = ProfilePoint.profileAction("ProfAction_" + clsAttribute.getName() + "_IxbHndHelper_" + METHOD_ID) )
        {
    		if (LOGGER.isInfoEnabled())
    			LOGGER.info(METHOD_ID + "() start: class=" + clsAttribute.getName());
    	
            try
            {        
                AttributeExporterImporter attrHandler = importer.attributeExporterImporterManager.getAttributeExporterImporter(clsAttribute);
                if (LOGGER.isDebugEnabled())
                	LOGGER.debug(METHOD_ID + "() calling: " + attrHandler);
                attrHandler.importAttributeBatch(listToImport, importer);
            }
            catch(Exception  e)
            {
                LogHelper.devExc(e, "importAttributeBatch: class=<" + clsAttribute.getName() + ">");
            }
    		LOGGER.info(METHOD_ID + "() end");
        }		
	}
	
	/**
     * Provides the Ufid associated with a given {@link wt.ufid.Federatable} object as Ufid string representation.
     * Outside of collaboration intent the birth Ufid is returned.
     * 
	 * @param fObj the federatable object
	 * @return the Ufid for the given object 
     * @throws WTException as thrown by the underlying API
     * @see #getBirthUfidOfObject(Federatable)
     * @see #getUfidString(Federatable, ExpImporter) 
     */	
	public static String getUfidOfObject(Federatable fObj)
	        throws WTException
	{
		String result = null;
		
        if (isCollaborationIntent())
        	result = IxbHndCommonHelper.getUfidOfObject(fObj);
        else
            result = getBirthUfidOfObject(fObj);
		
		return result;
	}
	
	/**
     * Provides the birth Ufid for given {@link wt.ufid.Federatable} object.
     * In collaboration intent the Ufid of the object is returned.
     * 
     * @param fObj 	the federatable object
	 * @return the birth Ufid for the given object or NULL if it cannot be provided
     * @throws WTException as thrown by the underlying API
     * @see #getUfidOfObject(Federatable)
     * @see #getBirthUfidsOfObjects(WTCollection)      
     */	
	public static String getBirthUfidOfObject(Federatable fObj)
	        throws WTException
	{
		String result = null;
		
        if (isCollaborationIntent())
        	result = getUfidOfObject(fObj);
        else
        {
            try
            {
            	// Any failure on this path is logged and leaves the result null.
            	Ufid ufid = FederatableServerHelper.service.getUfid(fObj);
            	String ufidString = getUfidXmlImage(ufid);
        		result = IxbUfidHelper.getBirthUfidByLocalUfid(ufidString);
            }
            catch(Exception  e)
            {
                LogHelper.devExc(e, "getBirthUfidOfObject: obj=<" + fObj + ">");
            }
        }
		
		return result;		
	}	
	
	/**
	 * Same as {@link #getBirthUfidOfObject(Federatable)} but for a collection of objects.
	 * Objects without a birth Ufid keep their local Ufid.
     * 
     * @param objectColl 	the collection of federatable objects for which birth ufid is requested
	 * @return map of objects to their ufid strings
     * @throws WTException as thrown by the underlying API
     * @see #getBirthUfidOfObject(Federatable)
     * @see #getUfidStrings(WTCollection, ExpImporter) 
     */	
	public static WTKeyedHashMap getBirthUfidsOfObjects(WTCollection objectColl)
	        throws WTException
	{
        WTKeyedHashMap resultMap = getUfidsOfObjectsMap(objectColl);
		
		if (! isCollaborationIntent())
		{
			boolean				excludeIrrelevantUfids = false;
			// false keeps all Ufids in the lookup.
			Map birthUfidStrings = IxbUfidHelper.getBirthUfidsByLocalUfids(resultMap.values(), excludeIrrelevantUfids);
			
			// When no birth Ufid is found, the map of local Ufids is returned unchanged.
			if (! birthUfidStrings.isEmpty())
			{
				WTKeyedHashMap resolvedUfidMap = new WTKeyedHashMap();
				// A new map is built instead of changing resultMap while iterating over it.
				for (Map.Entry entry : (Set<Map.Entry>) resultMap.entrySet())
				{
					String localUfid = (String) entry.getValue();
					
					String resultBirth = (String) birthUfidStrings.get(localUfid);
					// An object without a birth Ufid keeps its local one. For example, with A→L1
					// and B→L2 and only L1 mapped to B1, the result is A→B1 and B→L2.
					resolvedUfidMap.put(entry.getKey(), (resultBirth == null) ? localUfid : resultBirth);
				}
				
				resultMap = resolvedUfidMap;
			}
		}

		return resultMap;		
	}
	
    /**
     * Retrieves the {@link Ufid} associated with the given object as a {@code String}, taking the
     * archive/restore and collaboration context into consideration.
     * 
	 * @param fObj the federatable object
	 * @param importer exporter or importer needed to take the context into consideration
	 * @return the Ufid for the given object 
	 * @throws WTException as thrown by the underlying API
	 * @see #getUfidStrings(WTCollection, ExpImporter)
	 */	
    public static String getUfidString(Federatable fObj, ExpImporter importer)
    		throws WTException
    {
        String ufidAsString = null;
        
        Ufid ufId= null;
                        
        // The archive/restore context is checked before collaboration intent and takes precedence
        // over it.
        if (ArchiveHelper.isArchiveRestoreContext(importer))
        {
            // getUfidOfObject here is this class's overload, so outside collaboration intent this
            // branch also yields the birth Ufid.
            ufidAsString = getUfidOfObject(fObj);
        }
        else if (isCollaborationIntent())
        	ufidAsString = getUfidOfObject(fObj);
        else
        	ufidAsString = getBirthUfidOfObject(fObj);
        
        return ufidAsString;
    }
	
    /**
     * Convenience method to retrieve ufid strings for a set of objects at once.  
     * 
	 * @param objects the federatable objects
	 * @param importer exporter or importer needed to take the context into consideration
     * @return map of objects (keys) with string identifiers (values)
     * @throws WTException as thrown by the underlying API
     * @see #getBirthUfidsOfObjects(WTCollection)      
     * @see #getUfidString(Federatable, ExpImporter)
     */
    public static WTKeyedHashMap getUfidStrings(WTCollection objects, ExpImporter importer)
    		throws WTException
    {
        WTKeyedHashMap result = null;
        if (ArchiveHelper.isArchiveRestoreContext(importer))
        	result = getUfidsOfObjectsMap(objects);
        else if (isCollaborationIntent())
        	result = getUfidsOfObjectsMap(objects);
        else
        	result = getBirthUfidsOfObjects(objects);
        
        return (result);
    }
    
    /**
     * Retrieves the owning {@link Repository} of the given object as a String.
     * <br>
     * When no owning repository is found the local repository is used.
     * 
     * @param ob the federatable object
     * @return the string representation of the owning repository of object, or null on failure
     * @throws WTException as thrown by the underlying API
     */
    public static String getOwningRepositoryOfObject(Federatable ob)
    		throws WTException
    {
        String result= null;
        
        try
        {
        	Repository owningRepository;
        	
        	// Without attached info, the owning repository is looked up on the server. Otherwise
        	// the one attached to the object, for example by setUfidForObject, is used.
        	if (ob.getFederatableInfo() == null)
        		owningRepository = FederatableServerHelper.getOwningRepository(ob);
        	else
                owningRepository = ob.getFederatableInfo().getOwningRepository();
            
            // Falls back to the local repository, so the result is null only when an exception was
            // logged.
            if (owningRepository== null)
            	owningRepository= FederatableServerHelper.getLocalRepository();
            
            result= getRepositoryXmlImage(owningRepository);
        	log("getOwningRepositoryOfObject ob=<" + ob + ">, OwningRepository=<" + result + ">");
        }
        catch(Exception e)
        {
            LogHelper.devExc(e, "getOwningRepositoryOfObjectString: ob=<" + ob + ">");
        }
        
        return (result);
    }
    
    /**
     * Returns the local repository as the last known repository for export as a {@code String}.
     * 
     * @param ob the federatable object
     * @return string representation of the local repository, or null on failure
     * @throws WTException as thrown by the underlying API
     */
    public static String getLastKnownRepositoryforExport(Federatable ob)
            throws WTException
    {
    	String result = null;
    	try
    	{
	    	// The object is used only for logging. The result is always the local repository.
	    	Repository lastKnownRepository = FederatableServerHelper.getLocalRepository();
	    	
	        result = getRepositoryXmlImage(lastKnownRepository);
			log("getLastKnownRepositoryOfObject ob=<" + ob + ">, LastKnownRepository=<" + result + ">");
    	}
    	catch(Exception e)
    	{
            LogHelper.devExc(e, "getLastKnownRepositoryOfObject: ob=<" + ob + ">");
    	}
		
        return (result);
    }

	/**
	 * Adds the master Ufid and, in collaboration intent, the owning and last known repository to the export.
     * 
     * @param object Mastered type model object to export
     * @param ixbImageMasterObject the <code>IxbElement</code> to add the values to
     * @param exporter exporter needed to take the context into consideration
     * @throws WTException if the object is not federatable or as thrown by the underlying API
	 * @see #getUfidString(Federatable, ExpImporter)
	 * @see #getOwningRepositoryOfObject(Federatable)
     */
	public static void addMasterUfidInfoToExport(Mastered object,
	                                             IxbElement       ixbImageMasterObject,
	                                             Exporter         exporter)
	        throws WTException
    {
        // Mastered does not imply Federatable, so a non-federatable master fails the export with
        // an exception.
        if (object instanceof Federatable)
        {
        	Federatable federatable = (Federatable)object;
	    	ixbImageMasterObject.addValue("masterUfid", getUfidString(federatable, exporter));

	    	// Collaboration intent is read from the exporter's context data here. getUfidString
	    	// reads it from the method context instead.
	    	if (isCollaborationIntent(exporter))
	    	{
	            String ownRepo	= getOwningRepositoryOfObject(federatable);
	            String lastKnown = getLastKnownRepositoryforExport(federatable);

	            ixbImageMasterObject.addValue("ObjectID/FederationInfo/masterRepositoryInfo/owningRepository",  ownRepo);
	            ixbImageMasterObject.addValue("ObjectID/FederationInfo/masterRepositoryInfo/lastKnownRepository", lastKnown);
	    	}
        }
        else
        {
        	log("addMasterUfidInfoToExport ob=<" + object + ">, " + "object_not_federatable");
        	throw new WTException("Object is not an Instance of Federatable");
        }
    }

	/**
	 * Provides the object for given Ufid.
     * 
	 * @param ufidAsString The Ufid as string representation.
	 * @param doIgnoreNotFound not used
	 * @return the object related to given Ufid
	 * @throws WTException as thrown by the underlying API
     * @see #getObjectOfUfidString(String, Importer, WTContainerRef)
	 */	 
	public static Federatable getObjectOfUfid(String  ufidAsString,
	                                          boolean doIgnoreNotFound)
	        throws WTException
	{
		// doIgnoreNotFound is ignored; the result is that of the one-argument overload.
		return getObjectOfUfid (ufidAsString);
	}

	/**
	 * For import mode: Provides the object for given birth Ufid.
     * 
	 * @param birthUfid the birth Ufid of an object given as string. 
	 * @param containerRef container ref to drive the search for object correspondingly.
	 * @return the local object for the given birth Ufid
	 * @throws WTException as thrown by the underlying API
     * @see #getObjectOfUfidString(String, Importer, WTContainerRef)
     * @see #getObjectsOfBirthUfids(Collection, WTContainerRef) 
	 */	 
	public static Federatable getObjectOfBirthUfid(String birthUfid,
			                                       WTContainerRef containerRef)
	        throws WTException
	{
		return IxbUfidHelper.getObjectOfBirthUfid(birthUfid, containerRef);
	}
	
	/**
	 * For import mode: Provides the objects for given birth Ufids.
     * 
	 * @param birthUfids the birth ufids given as strings. 
	 * @param containerRef container ref to drive the search for object correspondingly.
	 * @return Map of objects keyed with corresponding birth ufid 
	 * 
	 * @throws WTException as thrown by the underlying API
     * @see #getObjectOfBirthUfid(String, WTContainerRef)
	 */	 
	public static Map<String, Federatable> getObjectsOfBirthUfids(Collection<String> birthUfids,
																  WTContainerRef containerRef)
	        throws WTException
	{
		return IxbUfidHelper.getObjectsOfBirthUfids(birthUfids, containerRef);
	}
	
	/**
	 * For import mode: Provides the object for given Ufid string, taking the archive/restore context into consideration.
     * 
	 * @param ufidAsString The Ufid as string representation. 
	 * @param importer importer needed take the context into consideration.
	 * @param containerRef container ref where to search for object by birth Ufid
	 * @return the object related to given Ufid
     * @throws WTException as thrown by the underlying API
     * @see #getObjectsOfUfidStrings(Collection, Importer, WTContainerRef)
     * @see #getObjectOfBirthUfid(String, WTContainerRef)
	 */	 
	public static Federatable getObjectOfUfidString(String ufidAsString,
	                                                Importer importer,
	                                                WTContainerRef containerRef)
	        throws WTException
	{
		Federatable result= null;
		
        // In archive/restore the string is looked up as a Ufid directly. Otherwise it is treated
        // as a birth Ufid and searched in containerRef.
        if (ArchiveHelper.isArchiveRestoreContext(importer))
			result = getObjectOfUfid(ufidAsString);
		else
			result =  getObjectOfBirthUfid(ufidAsString, containerRef);
		
		return result;
	}
    
    /**
     * Same as {@link #getObjectOfUfidString(String, Importer, WTContainerRef)} but for multiple ufids at once.  
     * 
     * @param ufidStrings 	string representations of ufids for which the according objects should get retrieved.
     * @param importer 		importer needed to take the context into consideration.
     * @param containerRef 	container ref where to search for objects by birth Ufid
     * @return Map with ufid strings as keys and according objects as values
     * @throws WTException on any problem
     * @see #getObjectOfUfidString(String, Importer, WTContainerRef)
     * @see #getObjectsOfBirthUfids(Collection, WTContainerRef)
	 */
    public static Map<String, Federatable> getObjectsOfUfidStrings(Collection<String> ufidStrings,
    															   Importer           importer,
    															   WTContainerRef	  containerRef)
    		throws WTException
    {
        try ( ProfilePoint profAction = ProfilePoint.profileAction("ProfAction_IxbHndHelper_getObjectsOfUfidStrings") )
        {
        	Map<String, Federatable> result = null;
        	
			// Same rule as getObjectOfUfidString, applied to the whole collection in one call.
			if (ArchiveHelper.isArchiveRestoreContext(importer))
	            result = getObjectsOfUfids(ufidStrings);
			else
				result = getObjectsOfBirthUfids(ufidStrings, containerRef);
			
			return result;
		}	            
    }

	/**
	 * In collaboration intent attaches the given ufid and repositories to the object, unless the ufid
	 * belongs to the local repository and the object is already persistent.
     * 
	 * @param fObj the federatable object
	 * @param ufid A string with the Ufid
	 * @param ownerRepository the owning repository
	 * @param lastKnownRepository the last known repository
	 * 
	 * @throws WTException as thrown by the underlying API
     * @see #storeObjectsUfid(Federatable)
	 */		
	public static void setUfidForObject(Federatable fObj,
                                        String      ufid,
                                        Repository  ownerRepository,
                                        Repository  lastKnownRepository)
	        throws WTException
	{
		log("setUfidForObject ob=<" + fObj + ">, ufid=<" + ufid + ">");
		
		if (isCollaborationIntent())
		{
			try
			{
				Ufid ufidObj = getUfidOfUfidXmlImage(ufid);
				
				// An object that is already persistent keeps its identity when the incoming Ufid
				// belongs to the local repository. Only foreign Ufids, or objects not yet
				// persisted, get the new info.
				if ( (FederatableServerHelper.isLocalRepository(ufidObj)) && (PersistenceHelper.isPersistent(fObj)) )
					log("Did not store ufid because it is for local repository");
				else
				{
					// Any existing FederatableInfo is replaced rather than updated, so earlier
					// values on the object are discarded.
					fObj.setFederatableInfo(new FederatableInfo());
    				fObj.getFederatableInfo().setUfid(ufidObj);		
    				fObj.getFederatableInfo().setOwningRepository(ownerRepository);
    				fObj.getFederatableInfo().setLastKnownRepository(lastKnownRepository);
				}
			}
	        catch(Exception e)
	        {
	            // A failure, such as an unparsable Ufid image, is only logged. The object may then
	            // keep partly set info.
	            LogHelper.devExc(e, "setUfidForObject: ob=<" + fObj + ">, ufidXmlImage=<" + ufid + '>');
	        }
		}
	}

	/**
	 * Stores the ufid attached to the object's federatable info.
     * 
	 * @param fObj the federatable object
	 * 
	 * @throws WTException as thrown by the underlying API
     * @see #storeObjectsUfid(Collection)
	 */		
	public static void storeObjectsUfid(Federatable fObj)
	        throws WTException
	{
		if (fObj != null)
		{
			log("storeObjectsUfid ob=<" + fObj + ">");
			
			try
			{
				if (fObj.getFederatableInfo() != null)
				{
       				Ufid ufidValue = fObj.getFederatableInfo().getUfid();
       				if (ufidValue != null)
       				{
           				// The Ufid is taken off the federatable info and handed to the service
           				// explicitly. If the store fails, the exception is only logged and the
           				// info no longer carries the Ufid.
           				fObj.getFederatableInfo().setUfid(null);
           				FederatableServerHelper.service.assignAndStoreUfid(fObj, ufidValue);
       				}
       			}
			}
	        catch(Exception e)
	        {
	            LogHelper.devExc(e, "storeObjectsUfid: ob=<" + fObj + ">");
	        }		
		}
	}
	
	/**
	 * As {@link #storeObjectsUfid(Federatable)} - but for a collection 
     * 
	 * @param objects the objects whose attached ufids are stored; non-federatable objects are skipped
	 * 
	 * @throws WTException as thrown by the underlying API
     * @see #storeObjectsUfid(Federatable)
	 */		
	public static void storeObjectsUfid(Collection objects) 
	        throws WTException
	{
		try
		{
			WTKeyedHashMap ufidMap = new WTKeyedHashMap();

			// A null collection is not caught here and fails before anything is stored.
			for (Object ob : objects)
			{
                log("storeObjectsUfid ob=<" + ob + ">");

				if (ob instanceof Federatable)
				{
					Federatable fObj = (Federatable) ob;
					if (fObj.getFederatableInfo() != null)
					{
      					Ufid ufidValue = fObj.getFederatableInfo().getUfid();
      					if (ufidValue != null)
      					{
      		    			// The Ufid is detached before being queued, so every object in the map
      		    			// has an empty Ufid slot when assignAndStoreUfid runs. Objects without
      		    			// info or without a Ufid are left out.
      		    			fObj.getFederatableInfo().setUfid(null);
      		    			ufidMap.put(fObj, ufidValue);
      					}
      				}
				}
			}
			
			// This runs even when no object carried a Ufid, passing an empty map. Unlike the
			// single-object overload, failures are rethrown to the caller.
			FederatableServerHelper.service.assignAndStoreUfid(ufidMap);	
		}
	    catch (WTException e)
	    {
            LogHelper.devExc(e, "storeObjectsUfid: objects=<" + objects + ">");
	    	throw e;
	    }
	    catch (WTPropertyVetoException e)
	    {
            LogHelper.devExc(e, "storeObjectsUfid: objects=<" + objects + ">");
	        throw new WTException(e);
	    }
	}
	
	/**
	 * In collaboration intent stores the object's attached ufid, unless importing into a workspace an object
	 * supported there; otherwise stores a mapping from the object's ufid to the given birth ufid.
     * 
	 * @param fObj the federatable object
	 * @param birthUfid the birth ufid to map to
	 * @param box the container id to store the mapping for
	 * 
	 * @throws WTException as thrown by the underlying API
     * @see #setUfidForObject(Federatable, String, Repository, Repository)
	 */		
	public static void storeObjectsBirthUfid(Federatable fObj, 
                                             String      birthUfid,
                                             String      box)
	        throws WTException
	{
		if (isCollaborationIntent())
		{
			// In collaboration intent, an object supported in a workspace is not stored when
			// importing into a workspace. Every other case stores the attached Ufid.
			if ( (! isImportInWorkspace()) || (! isSupportedInWorkspace(fObj)) )
				storeObjectsUfid(fObj);
		}
		else
		{
			// Outside collaboration intent, nothing is attached to the object. A mapping from its
			// local Ufid image to the birth Ufid is stored for the container id in box.
			Ufid ufid = FederatableServerHelper.service.getUfid(fObj);
			String key = getUfidXmlImage(ufid);
			IxbUfidHelper.storeNewUfidMapping(key, birthUfid, box);
		}
	}

	/**
	 * As {@link #storeObjectsBirthUfid(Federatable, String, String)} but for all objects that are keys in the given map.
	 * 
	 * @param ufids			A map containing the federatable objects as keys and their birth ufid info as values
	 * @throws WTException 	as thrown by the underlying API
	 */		
	public static void storeObjectsBirthUfid(Map<Federatable, IxbUfidHelper.BirthUfidInfo> ufids) 
	        throws WTException
	{
		if (isCollaborationIntent())
		{
			Collection<Federatable> objects = ufids.keySet();
			if (isImportInWorkspace())
			{
				// Only objects not supported in a workspace are stored when importing into a
				// workspace.
				ArrayList<Federatable> filtered = new ArrayList<Federatable>();

				for (Federatable ob : objects)
				{
					if (! isSupportedInWorkspace(ob))
						filtered.add(ob);
				}
				
				storeObjectsUfid(filtered);
			}
			else
				storeObjectsUfid(objects);
		}
		else
		{
			WTHashSet objectsSet = new WTHashSet(ufids.keySet());
			Map<String, IxbUfidHelper.BirthUfidInfo> keyedUfids = new HashMap<String, IxbUfidHelper.BirthUfidInfo>();
			
			for (Map.Entry entry : (Set<Map.Entry>) FederatableServerHelper.service.getUfids(objectsSet).entrySet())
			{
				// The service returns references. The resolved object must equal a key of ufids,
				// otherwise the entry's value is null.
				Federatable object = (Federatable)((WTReference)entry.getKey()).getObject();
				Ufid ufid = (Ufid)entry.getValue();
				String key = getUfidXmlImage(ufid);
				// The key is the local Ufid image and the value is the caller's birth Ufid info.
				keyedUfids.put(key, ufids.get(object));			
			}

			IxbUfidHelper.storeNewUfidMapping(keyedUfids);
		}
	}

	/**
	 * Stores the master ufid found in the given element for the object.
	 * <ul>
	 * <li>In collaboration intent the ufid and repositories are attached to the object and stored.
	 * <li>Otherwise a birth ufid mapping is stored for the container of the element.
	 * </ul>
	 * 
	 * @param obj			The object, i.e. <code>Federatable</code>
	 * @param root			The element holding the master ufid
	 * @param importer		The importer
	 * 
	 * @throws WTException 	as thrown by the underlying API
	 */		
	public static void storeObjectsBirthUfidForMaster(Object obj, IxbElement root, Importer importer) 
	        throws WTException
	{
		String ufidString = root.getValue("masterUfid");
		
		if (isCollaborationIntent(importer))
		{
			Federatable fObj = (Federatable)obj;
			// Attach only if the object has no info at all, or if it has info without a Ufid and
			// the element supplies one. storeObjectsUfid then runs either way, so a Ufid attached
			// earlier is stored as well.
			if ( (fObj.getFederatableInfo() == null) || 
				 ( (fObj.getFederatableInfo() != null) && (fObj.getFederatableInfo().getUfid() == null) && (ufidString != null) ) )
			{
        		setUfidForObject(fObj, ufidString, 
        						 getRepositoryOfRepositoryXmlImage(root.getValue("ObjectID/FederationInfo/masterRepositoryInfo/owningRepository")), 
        				         getRepositoryOfRepositoryXmlImage(root.getValue("ObjectID/FederationInfo/masterRepositoryInfo/lastKnownRepository")));
			}
			
        	storeObjectsUfid(fObj);
		}
		else
		{
			if (ufidString != null)
	        {
				WTContainerRef boxRef = getContainerRefFromImporter(root, importer);			
					
                String box = getContainerId(boxRef);

                storeObjectsBirthUfid((Federatable)obj, ufidString, box);
	        }
		}
	}
	
	/**
	 * As {@link #storeObjectsBirthUfidForMaster(Object, IxbElement, Importer)} but for lists of objects and
	 * their elements at matching positions.
	 * 
	 * @param objs			The objects, i.e. <code>Federatable</code>
	 * @param ixbElements	The elements holding the master ufids
	 * @param importer		The importer
	 * 
	 * @throws WTException 	as thrown by the underlying API
	 */		
	public static void storeObjectsBirthUfidForMaster(ArrayList<Mastered> objs, ArrayList<IxbElement> ixbElements, Importer importer) 
	        throws WTException
	{
		if (isCollaborationIntent(importer))
		{
	        // objs and ixbElements are paired by index, so ixbElements must hold at least
	        // objs.size() entries.
	        for(int i=0; i< objs.size(); i++)
	        {
	        	IxbElement root = ixbElements.get(i);
	        	String ufidString = root.getValue("masterUfid");

	        	Federatable fObj = (Federatable)objs.get(i);

        		// Unlike the single-object overload, a missing masterUfid always skips attaching,
        		// even when the object has no info.
        		if ( (fObj.getFederatableInfo() == null) || 
  				     ( (fObj.getFederatableInfo() != null) && (fObj.getFederatableInfo().getUfid() == null) ) )
        		{
        			if (ufidString != null)
        			{
        				setUfidForObject(fObj, ufidString, 
        				                 getRepositoryOfRepositoryXmlImage(root.getValue("ObjectID/FederationInfo/masterRepositoryInfo/owningRepository")), 
        				                 getRepositoryOfRepositoryXmlImage(root.getValue("ObjectID/FederationInfo/masterRepositoryInfo/lastKnownRepository")));
        			}
        		}
	        }
			// The whole list is stored in one call, and failures propagate. In the single-object
			// overload they are only logged.
			storeObjectsUfid(objs);
		}
		else
		{
			// Objects whose element has no masterUfid get no entry here, so no mapping is stored
			// for them.
			Map<Federatable, IxbUfidHelper.BirthUfidInfo> bufs = new HashMap<Federatable, IxbUfidHelper.BirthUfidInfo>(); 
	        for(int i=0; i< objs.size(); i++)
	        {
	        	IxbElement root = ixbElements.get(i);
	        	String ufidString = root.getValue("masterUfid");
	    		if (ufidString!=null)
	            {
	    			WTContainerRef boxRef = getContainerRefFromImporter(root, importer);
	        		IxbUfidHelper.BirthUfidInfo info = new IxbUfidHelper.BirthUfidInfo();
	        		info.birthUfid = ufidString;
	        		info.containerId = getContainerId(boxRef);
	        		bufs.put((Federatable) objs.get(i), info);
	            }
	        }
	        storeObjectsBirthUfid(bufs);
		}
		
	}
	
	/**
	 * Returns whether the context is in the collaboration intent federation context.
     * 
	 * @param context the exporter or importer
	 * @return True if the context intent is collaboration 
	 * @throws WTException as thrown by the underlying API
	 */
	public static boolean isCollaborationIntent(ExpImporter context)
			throws WTException
	{
		return context.getContextData().isInFederationContext(FederationContextType.COLLABORATION_INTENT);
	}
	
	/**
	 * This form reads the flag from the current method context rather than from an importer or
	 * exporter.
	 */
	private static boolean isCollaborationIntent()
	{
		boolean result = false;
		
		String coll = (String)MethodContext.getContext().get("COLLABORATION_INTENT");
		// The method-context value must be exactly the String "COLLABORATION_INTENT". Any other
		// value, or none, means false.
		if ( (coll != null) && (coll.equals("COLLABORATION_INTENT")) )
				result = true;
		
		return result;
	}

	private static boolean isImportInWorkspace()
	{
		boolean result = false;
		
		Boolean inWorkspace = (Boolean)MethodContext.getContext().get("IMPORT_IN_WORKSPACE");
		// The null check comes before unboxing, so a missing entry means false.
		if ( (inWorkspace != null) && (inWorkspace))
				result = true;
		
		return result;
	}

	/**
	 * Returns whether the object's class is one of the classes allowed in a workspace.
     * 
	 * @param obj the object to check
	 * @return True if the object is assignable to a class allowed in workspace
	 */
	public static boolean isSupportedInWorkspace(Object obj)
	{
		boolean result = false;
		
		// The loop does not stop at the first match; the result is true if any allowed class is
		// assignable. A null obj throws.
		for (Class clazz : EPMWorkspaceHelper.CLS_ALLOWED_IN_WORKSPACE)
		{
			if (clazz.isAssignableFrom(obj.getClass()))
				result = true;		
		}
		
		return result;
	}

    /**
     * Parses a repository XML image of the form {@code config|repository} into a {@link Repository}.
     * 
     * @param repoXmlImage input value representing the repository
     * @return the repository, or null for empty input or on failure 
     * @throws WTException as thrown by the underlying API
     * @see #getRepositoryOfString(String, String)
     */
	public static Repository getRepositoryOfRepositoryXmlImage(String repoXmlImage)
	        throws WTException
	{
		Repository result = null;
		
        // Null or empty input returns null without logging.
        if ((repoXmlImage != null) && (repoXmlImage.length() > 0))
        {
        	try
        	{
        		// The string is split at the first '|', and pos > 0 requires a non-empty config
        		// part. For example, "c|r|x" gives config "c" and repo "r|x".
        		int pos = repoXmlImage.indexOf('|');
        		LogHelper.assertValue(pos > 0);
        		
	            String config	= repoXmlImage.substring(0, pos);
	            String repo		= repoXmlImage.substring(pos + 1);
	            
	            config = setGuidPrefix(config);
	            
	        	result = getRepositoryOfString(config, repo);
			}
	        catch(Exception e)
	        {
	            LogHelper.devExc(e, "getUfidOfUfidXmlImage: ufid=<" + repoXmlImage + ">");
	        } 
        }

        return (result);
	}
	
	public static String getContainerId(WTContainerRef containerRef)
	{
		String result = null;
		
		// A null container ref gives a null id. Otherwise the id is the container's object
		// identifier as a string.
		if (containerRef != null)
			result = containerRef.getContainer().getPersistInfo().getObjectIdentifier().toString();
		
		return result;
	}
	
	/**
	 * As {@link #getRegistryDirectoryContentAsString} but returns an inputstream instead of String.
     * 
     * @param dirName the simple name of the registry directory
     * @param fileName the name of the file
	 * @return the file as inputstream, or null on failure
	 * @throws WTException as thrown by the underlying API
	 */	
	public static InputStream getRegistryDirectoryContentAsInputStream(String dirName, String fileName)
	        throws WTException
	{
		InputStream result = null;
		
		try
        {
			String content = getRegistryDirectoryContentAsString(dirName, fileName);
			// The content is encoded as ISO-8859-1, so readers of the stream must decode it with
			// the same charset.
			result = IXBHelper.stringToInputStream(content, "ISO-8859-1");
		}
		catch(Exception  e)
		{
            LogHelper.devExc(e, "getRegistryDirectoryContentAsInputStream dirName=" + dirName + ", extension=" + fileName);
		}	            
		
		return result;        
	}

}
