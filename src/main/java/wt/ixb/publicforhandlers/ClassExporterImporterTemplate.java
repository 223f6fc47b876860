/*
 * Supplies the default export and import flow that per-class handlers extend. Export builds one
 * document per object, fills it through exportAttributes and stores it through the exporter.
 * Import takes a batch of elements and finds which already exist. It then creates, stores and
 * finalizes the new ones and updates or reuses the others, either through an action-specific actor
 * from ActorFactory or through overridable hooks. It drops to one element at a time when a
 * subclass overrides importElement or storeObject. State persists between calls: a localId lookup
 * cache, found, updated and ignored sets, the current element and object, and cached actors.
 */
package wt.ixb.publicforhandlers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.content.ContentHolder;
import wt.facade.ixb.FederationImportEvent;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.facade.ixb.tag.IxTagType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fc.collections.CollectionContainsDeletedException;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fedInfra.collaboration.IXCollaborationInfoInputParam;
import wt.fv.FvProperties;
import wt.fv.StandardFvService;
import wt.iba.value.IBAHolder;
import wt.iba.value.service.MultiObjIBAValueDBService;
import wt.inf.container.WTContainerRef;
import wt.ixb.actor.ActorFactory;
import wt.ixb.actor.ActorTemplateForPersistable;
import wt.ixb.archive.ArchiveHelper;
import wt.ixb.archive.ArchiveHndHelper;
import wt.ixb.clientAccess.ExpImpDeltaType;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.mapping.IxbUfidHelper.BirthUfidInfo;
import wt.ixb.publicforapps.ApplicationExportHandler;
import wt.ixb.publicforapps.ApplicationExportHandlerTemplate;
import wt.ixb.publicforapps.ApplicationImportHandler;
import wt.ixb.publicforapps.ApplicationImportHandlerForRepository;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforapps.contextData.FederationContextType;
import wt.ixb.publicforapps.contextData.ImportContextData;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictRB;
import wt.ixb.tag.IxExistingObjectInfoHelper;
import wt.ixb.tuner.ExportActionHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.services.ManagerServiceFactory;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.Iterated;
import wt.vc.StandardVersionControlService;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServerHelper;
import wt.vc.wip.Workable;

/**
 * ClassExporterImporterTemplate is an abstract class which contains default
 * implementations of the export and import methods; class specific code
 * must be implemented in subclasses.
 *
**/
public abstract class ClassExporterImporterTemplate extends ClassExporterImporterTemplateGeneral{
	
    private static final String RESOURCE ="wt.ixb.publicforhandlers.publicforhandlersResource";
    private static final String CLASSNAME = ClassExporterImporterTemplate.class.getName();
    
    protected static final Logger LOGGER = LogR.getLogger("wt.ixb.handlers");
    protected static final Logger LOGGER_DEPRECATION =  LogR.getLogger("wt.ixb.handlers" + ".deprecationwarning");

    /**
     * Caches one actor per import action and handler class. The outer key is the import action and
     * the inner key is the runtime class name of this handler. getActor(String) fills it lazily
     * and finalizeImport empties it.
     */
    private HashMap<String, Map<String, ActorTemplateForPersistable>> actionHandlerclazzMap = new HashMap<String, Map<String, ActorTemplateForPersistable>>();
    /**
     * Maps an element's ObjectID/localId to the existing object found for it. A null value means
     * the element is known to have no existing object, which differs from having no entry at all.
     * _findAmongExistingObjects, prepareForCheckConflicts and the NEW/EXISTING tag check fill it.
     * It is cleared at the start of every finalizeImportObjects call and by finalizeImport.
     */
    private HashMap<String, Object> foundObjectCache = new HashMap<String, Object>();
    
    /**
	 * This class implements a TransactionListener that is used to re-"vault" content
	 * if revaulting on change is configured.
	 */
	protected class ContentHolderCommitListener
	implements TransactionListener {		
		/**
		 * Holds either a single object or a WTCollection; notifyCommit checks which one it is and
		 * ignores anything else.
		 */
		private Object contentHolder;
		
		ContentHolderCommitListener(Object obj) {
			this.contentHolder = obj;
		}
		
		public void notifyRollback() {}
		
		/**
		 * Runs after the surrounding transaction commits, so content is revaulted only for data
		 * that was stored. Workable holders that are working copies are skipped. Any exception is
		 * printed rather than thrown, so a revault failure does not propagate out of the listener.
		 */
		public void notifyCommit() {
			// Does nothing unless revaulting on change is enabled in the file-vault properties.
			if (!FvProperties.REVAULT_ON_CHANGE) {
				return;
			}
			if (this.contentHolder instanceof ContentHolder) {
				ContentHolder holder = (ContentHolder)contentHolder;			
				try {
                    StandardFvService service = (StandardFvService) (ManagerServiceFactory.getDefault().getManager(StandardFvService.class));
					if (holder instanceof Workable) {
						if (! WorkInProgressHelper.isWorkingCopy((Workable)holder)) {							
							service.revaultHolderContent(holder);
						}
					} else {
						service.revaultHolderContent(holder);			
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
			} else if (this.contentHolder instanceof WTCollection) {
				// Only the ContentHolder members of the collection are revaulted. For example, a
				// collection of three objects with one ContentHolder yields a one-element
				// subcollection and at most one revault call.
				WTCollection collection = ((WTCollection)this.contentHolder).subCollection(ContentHolder.class);
				//only need to call revault if this is a ContentHolder
				if (collection.size()>0) {
					try {
						StandardFvService service = (StandardFvService) (ManagerServiceFactory.getDefault().getManager(StandardFvService.class));
						for (Iterator i=collection.persistableIterator(); i.hasNext(); ) {
							ContentHolder holder = (ContentHolder)i.next();
							if (holder instanceof Workable) {
								if (! WorkInProgressHelper.isWorkingCopy((Workable)holder)) {							
									service.revaultHolderContent(holder);
								}
							} else {
								service.revaultHolderContent(holder);			
							}
						}
					} catch (Exception x) {
						x.printStackTrace();
					}
				}
			}
		}
	}//ContentHolderCommitListener
	
	
    // Global - used in place of single object in imports which use a single object
    private HashSet<ObjectIdentifier> found = new HashSet<ObjectIdentifier>();
    /**
     * Identifiers of objects flagged by setUpdateObject; outputLog counts a found object in this
     * set as updated rather than old.
     */
    private HashSet<ObjectIdentifier> updateObjects = new HashSet<ObjectIdentifier>();
    /**
     * Elements flagged by setObjectIgnored, compared by element equality.
     */
    private HashSet<IxbElement> ignoredObjects = new HashSet<IxbElement>();
    /**
     * The object being processed in the per-element loops. isObjectNew() and setObjectIsNew() read
     * it, and each loop resets it to null when done.
     */
    private Object currentObject = null;
    private IxbElement currentElement = null;//to be set in singular methods in order to accommodate default implementation of batch methods
   
    /**
     * Exports one object as its own document: pre-export action, a new document with the root tag,
     * subclass attributes, store, then post-export action. Any exception in these steps is caught
     * and passed to LogHelper.devExc. The post-export action therefore runs only when every
     * earlier step succeeded.
     */
    @Override
    public void exportObject(Object obj, Exporter exporter) throws WTException {
         try {
             ExportActionHelper.performPreExportAction(this, exporter, obj);
             IxbDocument xmlDoc = createFileXMLOnExport(exporter);
             exportAttributes(obj, xmlDoc, exporter);
             storeElement(obj, xmlDoc, exporter);
             ExportActionHelper.performPostExportAction(this, exporter, obj, xmlDoc);
       } catch (Exception e) {
            LogHelper.devExc(e, "exportObject: could not export object=<" + obj + ">");
        }
    }

    /**
     * Writes the object's attributes into an existing element instead of a new document; no
     * document is stored here.
     */
    public void exportObject(Object obj, IxbElement element, Exporter exporter) throws WTException {
        try {
            // If the given element is not already the root-tag element, a child with the root tag
            // is added and becomes the target. Attributes therefore always land under a root-tag
            // element.
            if (!element.getTag().equals(getRootTag()))
            {
                element = element.addElement(getRootTag());
            }
            exportAttributes(obj, element, exporter);
        } catch (Exception e) {
            LogHelper.devExc(e, "exportObject: could not export object=<" + obj + ">");
        }
    }

    /**
     * Creates the document through IxbHelper and adds a root element named by getRootTag.
     * Subclasses change the document root only by overriding getRootTag.
     */
    protected IxbDocument createFileXMLOnExport(Exporter exporter) throws WTException {
        String rootElementName = getRootTag();
        IxbDocument xmlDoc = IxbHelper.newIxbDocument(exporter, rootElementName);
        IxbElement rootElement = xmlDoc.createElement(rootElementName);
        xmlDoc.addRootElement(rootElement);
        return xmlDoc;
    }

    /**
     * Routes document-based export to the element overload, so subclasses override only the
     * element form to cover both exportObject paths.
     */
    protected void exportAttributes(Object ob, IxbDocument xmlDoc, Exporter exporter) throws WTException
    {
        exportAttributes(ob, (IxbElement)xmlDoc, exporter);
    }
    
    protected void exportAttributes(Object ob, IxbElement xmlElem, Exporter exporter) throws WTException
    {
        // subclasses export their attributes here
    }
    
    /**
     * Asks every registered attribute handler that implements ExpImpForContentAttrtItfc to export
     * the object's content; other handlers are skipped. storeElement calls this only after
     * storeDocument returned a non-null ufid.
     */
    protected void execExportObjectContents(Object ob, IxbDocument xmlDoc, Exporter exporter) throws WTException {
        Enumeration ehs = exporter.attributeExporterImporterManager.getAttributeHandlers();
        while(ehs.hasMoreElements()) {
            AttributeExporterImporter eih = (AttributeExporterImporter)ehs.nextElement();
            if(eih instanceof ExpImpForContentAttrtItfc){
                    ((ExpImpForContentAttrtItfc)eih).exportObjectContents(ob, xmlDoc, exporter);
            }
        }
    }

    /**
     * For the elements marked for update, looks up the existing objects and adds a
     * "no modify access" conflict for each one the user may not modify.
     * The found objects are put into the cache.
     */
    public void prepareForCheckConflicts(List<IxbElement> elements, Importer impObject) throws WTException
    {
    	// Keyed by ObjectID/localId. When two update elements share a localId, the later element
    	// replaces the earlier one.
    	Map<String, IxbElement> ufidIxbElementMap = new HashMap<String, IxbElement>();
    	
    	ApplicationImportHandler aih = impObject.getApplicationImportHandler();
    	// The check runs only for repository-backed import handlers, because the existing-object
    	// query needs the jar repository's identity. For other handlers no conflicts are added and
    	// nothing is cached.
    	if (aih instanceof ApplicationImportHandlerForRepository) {
    		ApplicationImportHandlerForRepository aihRepository = (ApplicationImportHandlerForRepository)aih;
    	
    		IxExistingObjectInfoHelper ixExistingInfoHelper = new IxExistingObjectInfoHelper();
    		
    		Iterator itr = elements.iterator();
    		/**
    		 * There is only need to validate and display "No Access on objects" error message on
    		 * objects being updated. Here we build the map of original ufid and IxbElement.
    		 */
    		while(itr.hasNext())
    		{
    			IxbElement element = (IxbElement)itr.next();
    			// Elements not marked for update are left out, so an element that will create a
    			// new object never gets a no-modify-access conflict.
    			if(IxbHndHelper.isObjectForUpdate(element, impObject))
    				ufidIxbElementMap.put(element.getValue("ObjectID/localId"), element);
    		}
    		
    		// Skips the repository query entirely when no element is marked for update.
    		if(ufidIxbElementMap.keySet().size() > 0) {
    			/**
                 * Obtain a map which contains original ufids and their corresponding ObjectReference of objects that
                 * are alive and already in the system.
                 */
    			Map<String, ObjectReference> ufidObjectRefMap = ixExistingInfoHelper.
    					getExistingObjInfoMap(
    							new ArrayList<String>(ufidIxbElementMap.keySet()), aihRepository.getJarRepository().getIndentity());
                
                // The same references go into a collection, used for inflation, and a vector,
                // which the access filter takes. Keeping both lets deleted objects be removed from
                // the vector before filtering.
                WTCollection srcObjCollection = new WTHashSet();
                
                ObjectVectorIfc srcObjVector = new ObjectVector();
                
                Collection ufidSrcObjVals = ufidObjectRefMap.values();
                
                Iterator valItr = ufidSrcObjVals.iterator();
                
                while(valItr.hasNext())
                {
                	ObjectReference ref = (ObjectReference)valItr.next();
                      //collection is used to verify the access
                	srcObjCollection.add(ref);
                	srcObjVector.addElement(ref);
                }
                
                try{
                    // When the collection holds deleted objects, the exception is caught. Each
                    // reference still not inflated is then removed from the vector, so the access
                    // filter sees only inflated objects.
                    CollectionsServerHelper.inflate(srcObjCollection);
                } catch (CollectionContainsDeletedException ex) {
                    PP("Collection contained Deleted objects. Some Objects were Tagged with the Existing Tag, but were deleted");
                    //if the object is deleted it will be not inflated
                    Iterator<ObjectReference> iter = srcObjCollection.iterator();
                    while (iter.hasNext()) {
                      ObjectReference ref = iter.next();
                      if(!ref.isObjectInflated())
                      {
                    	  			srcObjVector.removeElement(ref);
                      }
                    }
                }
                
                // Keeps only the objects the current user may modify; comparing against this
                // filtered set below finds the denied ones. Example: three found references, one
                // without modify permission, give a two-element filtered set and one conflict.
                ObjectVectorIfc srcPermittedObjVector = AccessControlHelper.manager.filterObjects(srcObjVector, AccessPermission.MODIFY);
                
                WTCollection srcPermittedObjCollection = new WTHashSet();
                Enumeration<?> enum1 = srcPermittedObjVector.elements();
                while(enum1.hasMoreElements())
                	srcPermittedObjCollection.add(enum1.nextElement());
                
                /**
                 * Iterate through each of the original ufids in the order
                 * of its corresponding object reference
                 */
                Iterator<Entry<String, ObjectReference>> itr1 = ufidObjectRefMap.entrySet().iterator(); 
                while(itr1.hasNext())
                {
                	Entry<String, ObjectReference> entry = itr1.next();
                	// Entries with a null reference, or whose object was not inflated because it
                	// was deleted, produce neither a conflict nor a cache entry.
                	if(entry.getValue() != null)
                	{
                		ObjectReference ref = (ObjectReference)entry.getValue();
                      if (ref.isObjectInflated()) {
                        String origUfid = (String)entry.getKey();
                        Persistable obj = ref.getObject();
                        // A denied object gets a NO_MODIFY_ACCESS_ON_OBJECT conflict that names
                        // its display identity and is tied to the element with that localId. The
                        // object is still cached afterwards, permitted or not. A later cached find
                        // for that localId therefore returns it without a query until the cache is
                        // cleared.
                        if (!srcPermittedObjCollection.contains(obj)) {
                          IxbElement element = ufidIxbElementMap.get(origUfid);
                          String dispIdentity = IxbHndHelper.getDisplayIdentityForIxb(obj);
                          IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                                                    IXBImpConflictRB.NO_MODIFY_ACCESS_ON_OBJECT, new Object[] { dispIdentity },
                                                                    "ObjectID/localId", origUfid, origUfid,
                                                                    false);
                          impObject.generalConflictSet.addConflict(IXBConflictType.NO_MODIFY_ACCESS_ON_OBJECT, conflict,
                                                                   element, impObject, null);
                        }
                        // ufid with object added to cache
                        // Note that if inflation of object failed above, due to deletion of object, the cache won't be updated
                        addObjectInfoToCache(null, origUfid, impObject, obj);
                      }
                    }
                }
          }
    	}
    }//prepareForCheckConflicts

    /********************************************************/

        protected void storeElement(Object ob, IxbDocument xmlDoc, Exporter exporter) throws WTException 
            {
            	// Stores the built document and finishes export bookkeeping; the profile point is
            	// closed in finally on every path.
            	final ProfilePoint  PP_storeElement = ProfilePoint.profileAction("ProfAction_ClassExporterImporterTemplate_storeElement");
            	try {	
	            	// delta changes START
	            	if(exporter.getContextData() != null && exporter.getContextData().getCustomParams() != null){
	            		// Delta export: DELTA_OBJECTS maps each delta type to its objects. Every
	            		// type whose collection contains this object is written as an
	            		// ObjectID/deltaType value before storing, once per matching type.
	            		Map<ExpImpDeltaType, WTCollection> deltaObjects =  (Map)exporter.getContextData().getCustomParams().get( "DELTA_OBJECTS" );
	            		if(deltaObjects != null){
	            			Iterator<Entry<ExpImpDeltaType, WTCollection>> entries = deltaObjects.entrySet().iterator();
	            			
	            			while(entries.hasNext()){
	            				Entry<ExpImpDeltaType, WTCollection> entry = entries.next();
	            				
	            				if(entry.getValue().contains(ob)) {
	            					xmlDoc.addValue("ObjectID/deltaType", entry.getKey().toString());
	            				}
	            			}
	            		}
	            	}
	            	// delta changes END
	            	
	
	                String ufid = exporter.storeDocument(xmlDoc);
	                // With a non-null ufid from storeDocument, the object's contents are exported
	                // and, for template export handlers, its identity is added to the manifest.
	                // With a null ufid, a user message is logged and the object's id is added to
	                // the exporter's ignored list.
	                if (ufid!=null) {
	                	execExportObjectContents(ob, xmlDoc, exporter);
	                    ApplicationExportHandler aeh = exporter.getApplicationExportHandler();
	                    if(aeh instanceof ApplicationExportHandlerTemplate)
	                        ((ApplicationExportHandlerTemplate)aeh).addObjectToManifest(IxbHndHelper.getDisplayIdentityForIxb(ob));
	                    // Additional info is stored only for a non-empty ufid. An empty string
	                    // skips it, but contents and manifest are still handled above.
	                    if (!ufid.equals("")){
	                        storeAdditionalInfo(ob, xmlDoc, ufid, exporter);
	                    }
	                } else {
	    				String identity = (ob==null)?"":IxbHndHelper.getDisplayIdentityForIxb(ob);
	    				LogHelper.userLog("107", identity);
	    		           
	    		        // The ignored list holds numeric ids taken from the object's persistence
	    		        // identifier, so the object must be Persistable here.
	    		        long oid = PersistenceHelper.getObjectIdentifier((Persistable)ob).getId();
	    				Long lNewObjectId = new Long(oid);
	    	            exporter.getIgnoredObjectList().add(lNewObjectId);
	             }
            	} finally {
            		if (PP_storeElement!=null) { PP_storeElement.close(); }
            	}
            }
    /********************************************************/

    
    protected String getRootTag() {
        // Root element tag used for export documents and for the element check in
        // exportObject(Object, IxbElement, Exporter); subclasses return their own tag.
        return " ((null))";
    }
    

    /**
     * Imports a single element through the batch import flow.
     * @deprecated use importElements instead
     */
    public Object importElement(IxbElement element, Importer impObject)
        throws WTException
	{
    	// Deprecated single-element entry point. It logs a deprecation warning, wraps the element
    	// in a one-element list and runs the batch default flow with the element's own action and
    	// tag.
    	LOGGER_DEPRECATION.warn(IxbHndHelper.getDeprecatedApiLogMsg("importElement", this.getClass().getName()));
    	
    	List<IxbElement> elements = new ArrayList<IxbElement>();
    	elements.add(element);
    	List<ElementObjectPair> processedElements = importElementsBatchDefault(elements, impObject, IxbHndHelper.getActionName(element, impObject), element.getTag());
    	
    	// The batch flow returns null for the Ignore action and may drop an element whose object
    	// was not created. In both cases null is returned.
    	if(processedElements != null && !processedElements.isEmpty()) {
    		return processedElements.get(0).object;
    	} else {
    		return null;
    	}
    }
	
	/**
	 * Chooses the processing flow for a batch of elements. When the subclass overrides
	 * importElement or storeObject, each element goes through importElement one at a time so the
	 * override is honoured. Otherwise the whole list goes through importElementsBatchDefault. The
	 * result pairs each processed element with its imported object; in the batch flow it is null
	 * for the Ignore action.
	 */
	public List<ElementObjectPair> importElements(List<IxbElement> elements, Importer impObject, String action, String tag)
        throws WTException{
    	final boolean BOOL_isMultiObjFlowAllowed;
    	
    	if (LOGGER.isInfoEnabled()) {
    		LOGGER.info("ClassExporterImporterTemplate.importElements() start");
    	}
    	
    	BOOL_isMultiObjFlowAllowed = isMultiObjFlowAllowed();
    	int log_listSize = elements==null?0:elements.size();
    	
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug("ClassExporterImporterTemplate.importElements(): overriden="+BOOL_isMultiObjFlowAllowed+" size="+log_listSize);
    	}
    	List<ElementObjectPair> ret = null;
    	
    	if (!BOOL_isMultiObjFlowAllowed) {
    		//if either importElement() or storeObject() singular method is overriden
    		//then process one element at a time..
    		ret = new ArrayList<ElementObjectPair>();
    		
    		// Each element is made current on both this handler and the importer before
    		// importElement runs. Singular hooks such as setObjectIgnored() and isObjectNew() then
    		// see the right element.
    		for(int i=0; i < log_listSize; i++) {
    			IxbElement element = elements.get(i);
    			currentElement = element;
    			impObject.setCurrentObjId(element);
				Object obj = importElement(element, impObject);
				ret.add(new ElementObjectPair(element, obj));
    		}
    		// Clears the current element and importer id after the loop so later calls do not see
    		// the last element.
    		currentElement = null; impObject.setCurrentObjId(null);
    	} else {
    		ret = importElementsBatchDefault(elements, impObject, action, tag);
	    
    	}//else

    	if (LOGGER.isInfoEnabled()) {
    		LOGGER.info("ClassExporterImporterTemplate.importElements() end");
    	}

    	return ret;
    }

    /**
     * Decides between batch and per-element import. It uses IxbHndHelper.isOverridden to check
     * whether the runtime subclass overrides importElement(IxbElement, Importer) or
     * storeObject(Object, IxbElement, Importer). The storeObject check is skipped when
     * importElement is already overridden. Reflection failures are rethrown as WTException.
     */
    protected boolean isMultiObjFlowAllowed() throws WTException {
    	final boolean BOOL_isMultiObjFlowAllowed;
    	
        //	-- invalid processing flow setup check
        boolean BOOL_isImportElementOverriden;
        boolean BOOL_isStoreObjectOverriden = false;
        try {
            BOOL_isImportElementOverriden = 
                IxbHndHelper.isOverridden(
                    ClassExporterImporterTemplate.class, 
                    this.getClass(), 
                    "importElement", 
                    IxbElement.class,
                    Importer.class);
            
            if (!BOOL_isImportElementOverriden) {
	            BOOL_isStoreObjectOverriden = 
	                IxbHndHelper.isOverridden(
	                    ClassExporterImporterTemplate.class, 
	                    this.getClass(), 
	                    "storeObject", 
	                    Object.class,
	                    IxbElement.class,
	                    Importer.class);
            }
        
        } catch (Exception e) {
            throw new WTException(e);
        }
        
        // Example: a subclass overriding only storeObject gives false here, so importElements
        // handles its elements one at a time.
        BOOL_isMultiObjFlowAllowed = 
        	!BOOL_isImportElementOverriden
        	&&
        	!BOOL_isStoreObjectOverriden;
        
        return BOOL_isMultiObjFlowAllowed;
    }//isMultiObjFlowAllowed
    
	/**
	 * Conflict checks for a batch. The Ignore action checks nothing. An action with an actor lets
	 * that actor check the whole list; otherwise the superclass check runs.
	 */
	public void _checkConflicts(List<IxbElement> elements, Importer importer, String action, String tag)
	        throws WTException {
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("_checkConflicts() start");
        }
        
        if(!"Ignore".equals(action)) {
            ActorTemplateForPersistable aap = getActor(action);
            if(aap != null) {
                //do not call the super class, which will in turn call singular action for this class!
                aap._checkConflicts(this, elements, importer);
            } else {
                super._checkConflicts(elements, importer, action, tag);
            }
        }
        
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("_checkConflicts() end");
        }
    }
    
    /**
     * Returns the actor for an action, creating it through ActorFactory on first use and caching
     * it under the action and this handler's class name. A null from the factory is stored, but
     * the lookup treats it as a miss, so the factory is asked again on the next call.
     */
    private ActorTemplateForPersistable getActor(String action) throws WTException {
        Map<String, ActorTemplateForPersistable> handlerMap = actionHandlerclazzMap.get(action);
        if(handlerMap == null) {
            handlerMap = new HashMap<String, ActorTemplateForPersistable>();
            actionHandlerclazzMap.put(action, handlerMap);
        }
        String className = this.getClass().getName();
        ActorTemplateForPersistable aah = (ActorTemplateForPersistable) handlerMap.get(className);
        if(aah == null) {
            aah = ActorFactory.createActorForHandler(this, action, false);
            handlerMap.put(className, aah);
        }
        
        return aah;
    }
    
    /**
     * Groups pairs by the actor for each element's own action, so elements of one batch with
     * different actions can be finalized by different actors. Pairs sharing an actor keep their
     * input order inside the group.
     */
    private Map<ActorTemplateForPersistable,List<ElementObjectPair>> getActor(List<ElementObjectPair> elementObjectPairs, Importer im) throws WTException {
    	Map<ActorTemplateForPersistable,List<ElementObjectPair>> map= 
    			new HashMap<ActorTemplateForPersistable,List<ElementObjectPair>>();

    	Iterator<ElementObjectPair> it = elementObjectPairs.iterator();
    	while (it.hasNext()) {
			ElementObjectPair eop = (ElementObjectPair) it.next();
			ActorTemplateForPersistable aap= this.getActor(
				IxbHndHelper.getActionName(eop.element, im)
			);
			List<ElementObjectPair> list = map.get(aap);
			if (list==null) {
				list = new ArrayList<ElementObjectPair>();
				map.put(aap, list);
			}
			list.add(eop);							
		}
		
		return map;
    }
    
 
    /**
     * Default batch import. It finds existing objects and splits elements into those with no
     * existing object, which are created, and those with one, which are updated or reused. The
     * result concatenates the create path's output and then the update path's. Example: A is
     * cached with object X, B is tagged new, and C is not found. A becomes the one updatable; B
     * and C are created.
     */
    private List<ElementObjectPair> importElementsBatchDefault(List<IxbElement> elements, Importer impObject, String action, String tag)
    	throws WTException {
    	if (LOGGER.isInfoEnabled()) {
    		LOGGER.info("ClassExporterImporterTemplate.importElementsBatchDefault() start");
    	}
        // The Ignore action imports nothing and returns null, not an empty list.
        if(action.equals("Ignore")){
            return null;
        }
        // Result order can differ from the input: cached elements come first, then the looked-up
        // ones.
        List<ElementObjectPair> existingObjects = _findAmongExistingObjects(elements, impObject);
        
        List<IxbElement> toCreateOnes = new ArrayList<IxbElement>();
        List<ElementObjectPair> updatables = new ArrayList<ElementObjectPair>();
        
        //partitioning
        for (int i=0; i<existingObjects.size(); i++) {
        	ElementObjectPair eop = existingObjects.get(i);
        	if(eop.object == null) {
        		toCreateOnes.add(eop.element);
        	}
        	else {
        		//has existing object, we should update or reuse
        		updatables.add(eop);
        	}
        }
        
        List<ElementObjectPair> ret = new ArrayList<ElementObjectPair>();
        List<ElementObjectPair> eopList = new ArrayList<ElementObjectPair>();
        // One actor is chosen for the whole batch from the batch action; a null actor selects the
        // non-actor path below.
        ActorTemplateForPersistable aap = getActor(action);
        if(aap != null) {
	        // Actor path for new objects: create, apply admin locks, import attributes, store,
	        // import post-store attributes, finalize as new, then record old-to-new id mappings.
	        // Each actor phase is bracketed by a profile point that is closed in finally.
	        if(toCreateOnes.size()>0) {
	        	// create the objects so we can provide them to the implementing class to add any behaviour
	        	List<ElementObjectPair> objectsToCreate = createObjects(toCreateOnes, impObject, false);
	            //apply locks if needed
	            applyAdminLockToObjects(objectsToCreate, impObject);
	            
	            /// <<_importObjectsAttributes start>>
		        final String  CLASSNAME = ClassExporterImporterTemplate.this.getClass().getName();
	            
		        final ProfilePoint  PP_importAttr = ProfilePoint.profileAction("ProfAction_"+ CLASSNAME +"_importObjectsAttributes");
	            try {
	                // Later steps use the list returned here, not objectsToCreate.
	                eopList = aap._importObjectsAttributes(this, objectsToCreate, impObject);
	            } finally {
	                if (PP_importAttr != null) {
	                    PP_importAttr.close();
	                }
	            } /// <<_importObjectsAttributes end>>

	            // Objects are gathered into a WTArrayList for the single _storeObjects call. The
	            // pairs list goes alongside so each object's element remains available.
	            WTArrayList objectList = new WTArrayList();
	            for (int i = 0; i < eopList.size(); i++) {
	                objectList.add(eopList.get(i).object);
	            }

	            /// <<_storeObjects start>>
	            final ProfilePoint PP_storeObjects = ProfilePoint.profileAction("ProfAction_" + CLASSNAME + "_storeObjects");
	            try {
	                objectList = (WTArrayList) aap._storeObjects(this, objectList, eopList, impObject);
	            } finally {
	                if (PP_storeObjects != null)
	                    PP_storeObjects.close();
	            } /// <<_storeObjects end>>

	            // Post-store attributes are imported only when the attribute step left pairs to
	            // process.
	            if (eopList.size() > 0) { 
	                /// <<_importObjectsAttributesAfterStore start>>
	                final ProfilePoint PP_importAttrAfterStore = ProfilePoint.profileAction("ProfAction_" + CLASSNAME + "_importObjectsAttributesAfterStore");
	                try {
	                    eopList = aap.importObjectsAttributesAfterStore(this, eopList, impObject);
	                } finally {
	                    if (PP_importAttrAfterStore!=null)
	                        PP_importAttrAfterStore.close();
	                } /// <<_importObjectsAttributesAfterStore end>>
	            }

	            // Treat all objects here as new objects
	            eopList = _finalizeImportObjects(true, eopList, impObject);
	            // Old-to-new ids are remembered only for the pairs that come back from
	            // finalization.
	            if (eopList.size() > 0) {
	                rememberNewObjectsInfo(eopList, true, impObject);
	            }

	            // Add objects to resultList to be returned.
	            ret.addAll(eopList);
	        }
	        
	        if (updatables.size() > 0) {
	            // Perform update on collected updatable objects.
	            eopList = aap._getObjectsToUpdate(this, updatables, impObject);
	            if (eopList != null && eopList.size() > 0) {
	                eopList = aap._updateObjectsAttributes(this, eopList, impObject);
	            }
	            WTArrayList objectsToUpdate = new WTArrayList();
	            if (eopList != null && eopList.size() > 0) {
	                for (int i = 0; i < eopList.size(); i++) {
	                    // Only pairs with a matched object are updated.
	                    if (eopList.get(i).object != null) {
	                        objectsToUpdate.add(eopList.get(i).object);
	                    }
	                }
	                aap._updateObjects(this, objectsToUpdate, eopList, impObject);
	            }
	            eopList = aap.importObjectsAttributesAfterStore(this, eopList, impObject);
	            // Treat all objects here as old objects
	            eopList = _finalizeImportObjects(false, updatables, impObject);
	            rememberNewObjectsInfo(eopList, false, impObject);
	            // Add objects to resultList to be returned.
	            ret.addAll(eopList);
	        }
        }
	        else { // not using active import
	        	// Non-actor path: the nested call below runs, innermost first,
	        	// importObjectsAttributes, storeObjects, importObjectsAttributesAfterStore and
	        	// finalizeImportObjects. Each step passes its list to the next.
	        	if (toCreateOnes.size()>0 ) {
	        		List<ElementObjectPair> objectsToCreate = createObjects(toCreateOnes, impObject);
		            applyAdminLockToObjects(objectsToCreate, impObject);
		            
		            eopList = finalizeImportObjects(true,
		                    importObjectsAttributesAfterStore(
		                            storeObjects( importObjectsAttributes(objectsToCreate,impObject)
		                                        ,impObject)
		                           ,impObject)
		                ,impObject);
					rememberNewObjectsInfo(eopList, true, impObject);
					// Add objects to resultList to be returned.
	        		ret.addAll(eopList);
	        	}
				// Without an actor, existing objects are not modified here; they are only
				// finalized as old and their ids remembered.
				if (updatables.size()>0) {
		                    eopList = finalizeImportObjects(false,//exists in target
		                                         updatables
		                                        ,impObject);
		                    rememberNewObjectsInfo(eopList, false, impObject);
		                    ret.addAll(eopList);
	                }
	        }//else
        if (LOGGER.isInfoEnabled()) {
        	LOGGER.info("ClassExporterImporterTemplate.importElementsBatchDefault() end");
        }
        return ret;

    }
    
    /**
     * Actor-aware variant of createObjects used by the batch flow. For each element it selects the
     * actor for that element's own action and lets it create the object, falling back to
     * createObject when there is none. Pairs whose object comes back null are dropped, so the
     * result can be shorter than the input.
     */
    private List<ElementObjectPair> createObjects(List<IxbElement> elements, Importer impObject, boolean flag) 
    	throws WTException {
        final ProfilePoint  PP_createObjects = ProfilePoint.profileAction("ProfAction_ClassExporterImporterTemplate_createObjects2");

    	try {
    		if (LOGGER.isInfoEnabled()) {
    			LOGGER.info("ClassExporterImporterTemplate.createObjects() start");
    		}
    	
    		boolean findOverriden;
            try {
                // When a subclass overrides the single-element findAmongExistingObjectsInternal,
                // the cached find runs for each element. currentObject then holds the existing
                // object while the new object is created.
                findOverriden = IxbHndHelper.isOverridden(
                    ClassExporterImporterTemplate.class, 
                    this.getClass(), 
                    "findAmongExistingObjectsInternal", 
                    IxbElement.class,
                    Importer.class);
            } catch (Exception e) {
                throw new WTException(e);
            }
        
	        final int log_listSize = elements==null?0:elements.size();
	    	if (LOGGER.isDebugEnabled()) {
	    		LOGGER.debug("ClassExporterImporterTemplate.createObjects(): findOverriden="+findOverriden+" size="+log_listSize);
	    	}
	    	List<ElementObjectPair> ret = new ArrayList<ElementObjectPair>();
	    	
	    	for(int i=0; i < log_listSize; i++) {
	    		ElementObjectPair eop= new ElementObjectPair();
	    		eop.element = elements.get(i);
	    		currentElement = eop.element;
	    		impObject.setCurrentObjId(eop.element);
	    		
	    		if(findOverriden) {
	    			// we call the wrapper to get caching behavior if the sub class
	    			// has overriden find
	    			currentObject = _findAmongExistingObjects(eop.element, impObject);
	    		}
		    	
		    	
		    	//Active handler selection
		        ActorTemplateForPersistable aap = getActor(IxbHndHelper.getActionName(eop.element, impObject));
		        if(aap != null) {
		        	eop.object= aap._createObject(this, eop.element, impObject);
		          
		        } else {
		                eop.object= createObject(eop.element, impObject);
		        }
		        
		        
                if(eop.object != null) {
                    ret.add(eop);
	            }
	        
	    	}
	    	
	    	// Current element, object and importer id are reset so that hooks called later do not
	    	// see the last created element.
	    	currentElement = null;
	    	currentObject = null;
	    	impObject.setCurrentObjId(null);
	    	if (LOGGER.isInfoEnabled()) {
	    		LOGGER.info("ClassExporterImporterTemplate.createObjects() end");
	    	}
	    	return ret;
    	}
    	finally {
        	if (PP_createObjects!=null) {
        		PP_createObjects.close();
        	}
    	}
    }

    /**
     * Single-element cached find. It checks in order: the NEW/EXISTING tag, where new means null;
     * the localId cache, where a cached null means known absent; then the subclass find. The
     * result, null included, is cached under the localId, and a non-null result is marked found.
     */
    public final Object _findAmongExistingObjects(IxbElement element, Importer impObject) throws WTException {
        final ProfilePoint PP_findObjs = ProfilePoint.profileAction("ProfAction_ClassExporterImporterTemplate_findAmongExistingObjects_singleObject");
    	try {
            String ufid = element.getValue("ObjectID/localId");

            // Check to see if the NEW/EXISTING tag handler should be called to identify if the
            // object is NEW.
		    if(validateNewExistingObjFromTag(element, impObject, ufid))
		    {
		    	return null;
		    }



            // containsKey, not get, tells a cached null (known absent) apart from no entry.
            if(ufid != null && foundObjectCache.containsKey(ufid))
            	//if the value is null entry is indicated.
                return foundObjectCache.get(ufid);

            Object eo = null;

            boolean findInternalOverriden;
            try {
                // A subclass overriding the public findAmongExistingObjects is called directly.
                // Otherwise findAmongExistingObjectsInternal runs; by default it also delegates to
                // findAmongExistingObjects, but it can be overridden on its own.
                findInternalOverriden = IxbHndHelper.isOverridden(
                    ClassExporterImporterTemplate.class, 
                    this.getClass(), 
                    "findAmongExistingObjects", 
                    IxbElement.class,
                    Importer.class);
            } catch (Exception e) {
                throw new WTException(e);
            }

	        if (findInternalOverriden) {
	            eo = findAmongExistingObjects(element, impObject);
	    	} else {
	        	eo = findAmongExistingObjectsInternal(element, impObject);
	    	}

	        addObjectInfoToCache(element, ufid, impObject, eo);

	        return eo;
    	}
    	finally {
        	if (PP_findObjs!=null) {
        		PP_findObjs.close();
        	}
    	}
    }

    /**
     * Overridable single-element find hook; the default delegates to findAmongExistingObjects.
     * Overriding it makes createObjects and the batch find hook use per-element lookups.
     */
    public Object findAmongExistingObjectsInternal(IxbElement element, Importer impObject) throws WTException {
        final ProfilePoint PP_findObjs = ProfilePoint.profileAction("ProfAction_ClassExporterImporterTemplate_findAmongExistingObjectsInternal_singleObject");
        try {
            return findAmongExistingObjects(element, impObject);
        }
        finally {
            if (PP_findObjs!=null) {
                PP_findObjs.close();
            }
        }
    }

    /**
     * Default single-element find by ObjectID/ufid, using the importer's context data as a second
     * cache. It checks the stored ufid map first, then the context's current object if its key
     * equals this ufid. Otherwise it does a real lookup, archive restore or
     * findAmongExistingObjectsDefault, and stores the result in the context even when null. Every
     * branch sets currentObject.
     */
    public Object findAmongExistingObjects(IxbElement element, Importer impObject) throws WTException {
        final ProfilePoint PP_findObjs = ProfilePoint.profileAction("ProfAction_ClassExporterImporterTemplate_findAmongExistingObjects_deprecated");
        try {
            String ufid = element.getValue("ObjectID/ufid");
            ImportContextData contextData = impObject.getContextData();

            // A ufid already stored in the context, even with a null object, is answered without a
            // lookup.
            if (contextData.containsUfid(ufid)) {
                currentObject = contextData.getObjectForUfid(ufid);
                return currentObject;
            }
            else {
                Object ret = contextData.getCurrentObject(ufid);
                String curUfid = contextData.getCurrentObjectKey();
              
                if(null != ufid && ufid.equals(curUfid)) {
                    currentObject = ret;
                    return currentObject;
                }
                else {
                    if (ArchiveHelper.isArchiveRestoreContext(impObject)) {
                        //Default implementation of find for archive restore
                        ret = ArchiveHndHelper.findAmongExistingObjectsForRestore(element, impObject);
                    }else {
                        ret = findAmongExistingObjectsDefault(element, impObject);
                    }
                    // Storing null here records that the ufid has no existing object, so the next
                    // call for it takes the first branch.
                    contextData.putObjectForUfid(ufid, ret);
                    contextData.setCurrentObject(ret, ufid);
                    currentObject = ret;
                    return currentObject;
                }
            }
		}
		finally {
    	    if (PP_findObjs!=null) {
    		    PP_findObjs.close();
    	    }
		}
	}

    /**
     * Batch cached find keyed by ObjectID/localId. Elements whose localId is already cached,
     * including as null after the NEW/EXISTING tag marked them new, are paired with the cached
     * value. The rest go to findAmongExistingObjectsInternal in one call. All results are then
     * written to the cache.
     */
    public final List<ElementObjectPair> _findAmongExistingObjects(
        List<IxbElement> elements, Importer impObject) throws WTException {
        final ProfilePoint PP_findObjs = ProfilePoint.profileAction("ProfAction_ClassExporterImporterTemplate_findAmongExistingObjects_multiObject");
    	try {
            List<ElementObjectPair> ret = new ArrayList<ElementObjectPair>();
            List<IxbElement> toFind = new ArrayList<IxbElement>();
            for (IxbElement element : elements) {
                String ufid = element.getValue("ObjectID/localId");

                // objects tagged as new get a null entry in the cache
                validateNewExistingObjFromTag(element, impObject, ufid);

                // Elements without a localId are never served from the cache and always go to the
                // lookup.
                if (ufid != null && foundObjectCache.containsKey(ufid)) {
                    // cached entry, which may be null
                    if (ufid != null) {
                        ret.add(new ElementObjectPair(element, foundObjectCache.get(ufid)));
                    }
                } else {
                    toFind.add(element);
                }
            }
	
            if (toFind.size() > 0) {
                ret.addAll(findAmongExistingObjectsInternal(toFind, impObject));
		    }

		    // Update cache for any objects returned.
		    for (ElementObjectPair eop : ret) {
			    // Cached pairs are written back too. This also marks non-null ones as found and
			    // lets their elements receive the existing tag.
			    String ufid = eop.element.getValue("ObjectID/localId");
			    addObjectInfoToCache(eop.element, ufid, impObject, eop.object);
		    }

		    return ret;

        }
        finally {
            if (PP_findObjs != null) {
            	PP_findObjs.close();
            }
        }	
    }
    
    /**
     * Puts a null entry for the element's localId, so later cached finds treat it as having no
     * existing object without a query. An element without a localId is ignored.
     */
    public final void inValidateTheObjInCacheFromHandler(IxbElement element)throws WTException {
        String ufid = element.getValue("ObjectID/localId");
        if(ufid == null)
        	return;
        
    	foundObjectCache.put(ufid, null);
    }
    
    
    /**
     * Asks the NEW/EXISTING tag handler whether the element is new, but only when IxbHndHelper
     * says the database should not be queried. A new element's localId is cached as null, so the
     * cached finds return null for it. Returns true only for an object the tag declares new.
     */
    private boolean validateNewExistingObjFromTag(IxbElement element, Importer impObject, String ufid) 
    	throws WTException {
    	boolean tagIsNew = false;
        // Check to see if the NEW/EXISTING tag handler should be called to identify if the
        // object is NEW.
        boolean hitDB = IxbHndHelper.shouldQueryForObject(element, impObject, IxTagType.NEW_EXISTING);
        if(!hitDB)
        {
                // Call the NEW/EXISTING tag handler to identify if the object is NEW or not.
                tagIsNew = IxbHndHelper.isObjectNew(element, impObject); 
           }
        // Make the decision about object exists or not based on the return value of NEW/EXISTING tag handler
           if(tagIsNew)
           {
			 // Insert or update ufid with null value if object not exists
                if(ufid != null)
                	foundObjectCache.put(ufid, null);

           }
           return tagIsNew;
    }
    

    /**
     * Batch lookup by ObjectID/ufid. Elements without a ufid are paired with null at once. The
     * others are grouped by target container and each group is resolved with one
     * getObjectsOfUfidStrings call; ufids without a container are resolved one by one. Found
     * objects are added to the found set. Result order follows this grouping, not the input order.
     */
    private final List<ElementObjectPair> findAmongExistingObjects(List<IxbElement> elements, Importer impObject) 
        throws WTException {
    	final ProfilePoint PP_findObjs = ProfilePoint.profileAction("ProfAction_ClassExporterImporterTemplate_findAmongExistingObjects_Final_multiObject");
    	try {
	    	if (LOGGER.isInfoEnabled()) {
	    		LOGGER.info("ClassExporterImporterTemplate.findAmongExistingObjects() start");
	    	}
	
	        List<ElementObjectPair> ret = new ArrayList<ElementObjectPair>();
	        
	        final int log_listSize = elements.size();
	        
	        Map<WTContainerRef, List<String>> contUfidListMap = new HashMap<WTContainerRef, List<String>>();
	        Map<String, IxbElement> ufidElementMap = new HashMap<String, IxbElement>();
	        List<String> ufidsWithOutCont = new ArrayList<String>();
	        
	        for (int i=0; i < log_listSize; i++) {
	        
	        	IxbElement element = elements.get(i);
	            String ufid = element.getValue("ObjectID/ufid");
	            
	            if(ufid == null) {
	            	ElementObjectPair eop = new ElementObjectPair(element, null);
	            	ret.add(eop);
	            	continue;
	            }else {
	            	//remove empty spaces
	            	ufid = ufid.trim();
	            }
	            // Keyed by the trimmed ufid. If two elements share a ufid the later element is
	            // kept, and both lookups of that ufid pair with it.
	            ufidElementMap.put(ufid, element);
	            
	            // Elements with no container from the importer are collected separately and
	            // resolved individually after the grouped lookups.
	            WTContainerRef container = IxbHndHelper.getContainerRefFromImporter(element, impObject);
	            
	            if(container == null) {
	            	ufidsWithOutCont.add(ufid);
	            } else {
	            	List<String> ufids = (List<String>)contUfidListMap.get(container);
	            	if(ufids == null)  {
	            		ufids = new ArrayList<String>();
	            		contUfidListMap.put(container, ufids);
	            	}
	            	
	            	ufids.add(ufid);
	            }
	            
	        }
	        
	        if (LOGGER.isTraceEnabled()) {
	        	LOGGER.trace("ClassExporterImporterTemplate.findAmongExistingObjectsInternal(): ufids"+ contUfidListMap);
	        }

	        
	        Iterator<Entry<WTContainerRef, List<String>>> iterEntries = contUfidListMap.entrySet().iterator();
	        while(iterEntries.hasNext()) {
	        	Entry<WTContainerRef, List<String>> entry = iterEntries.next();
	        	
	        	// One query per container; a ufid missing from the returned map pairs with null.
	        	Map<String, ?> objMap = IxbHndHelper.getObjectsOfUfidStrings(entry.getValue(), impObject, entry.getKey());
	        	Iterator<String> iterUfids = entry.getValue().iterator();
	        	
	        	// Each element of this container group is paired with the lookup result of this
	        	// container, so an element gets a null object when its ufid is not in this
	        	// container's map.
	        	while(iterUfids.hasNext()) {
	        		String ufid = iterUfids.next();
	        		ElementObjectPair eop = new ElementObjectPair();
	        		eop.element = ufidElementMap.get(ufid);
	        		eop.object = objMap.get(ufid);
	        		
	        		if(eop.object != null)
	        			addFoundObject(eop.object);
	
	        		ret.add(eop);
	        	}
	        }

	        // Elements without a target container are looked up one at a time, as in the
	        // single-element default find.
	        for (String ufid : ufidsWithOutCont) {
	        	// Ufids with no container are looked up one at a time with a null container
	        	// argument.
	        	Object obj = IxbHndHelper.getObjectOfUfidString(ufid, impObject, null);
	        	if(obj != null)
	        		addFoundObject(obj);
	        	ret.add(new ElementObjectPair(ufidElementMap.get(ufid), obj));
	        }

	        if (LOGGER.isInfoEnabled()) {
	        	LOGGER.info("ClassExporterImporterTemplate.findAmongExistingObjectsInternal() end");
	        }
	        
	        return ret;
    	}
    	finally {
        	if (PP_findObjs!=null) {
        		PP_findObjs.close();
        	}
    	}
	}

    /**
     * Create a new object for the element.
     * <br/> Caution: Please do not call <code>PersistenceHelper.manager.store(Persistable)</code> to
     * store the new business object in db here; storing is done by
     * <code>storeObject(Object object, IxbElement element, Importer impObject)</code> or <code>storeObjects</code>.
     * @param element 
     * @param impObject
     * @return
     * @throws WTException
     */
    public abstract Object createObject(IxbElement element, Importer impObject) 
        throws WTException;
    
    /**
     * Creates new objects through createObject one element at a time, keeping only pairs with a
     * non-null result. The non-actor path uses it, and it never consults actors. Like the
     * actor-aware variant, it runs the cached find for each element when
     * findAmongExistingObjectsInternal is overridden.
     */
    public List<ElementObjectPair> createObjects(List<IxbElement> elements, Importer impObject) 
        throws WTException {
    	
    	final ProfilePoint PP_createObjects = ProfilePoint.profileAction("ProfAction_ClassExporterImporterTemplate_createObjects");
    	try {
    		if (LOGGER.isInfoEnabled()) {
    			LOGGER.info("ClassExporterImporterTemplate.createObjects() start");
    		}
	    	
    		boolean findOverriden;
            try {
                findOverriden = IxbHndHelper.isOverridden(
                    ClassExporterImporterTemplate.class, 
                    this.getClass(), 
                    "findAmongExistingObjectsInternal", 
                    IxbElement.class,
                    Importer.class);
            } catch (Exception e) {
                throw new WTException(e);
            }
        
	        final int log_listSize = elements==null?0:elements.size();
	    	if (LOGGER.isDebugEnabled()) {
	    		LOGGER.debug("ClassExporterImporterTemplate.createObjects(): findOverriden="+findOverriden+" size="+log_listSize);
	    	}
	    	List<ElementObjectPair> ret = new ArrayList<ElementObjectPair>();
	    	
	    	for(int i=0; i < log_listSize; i++) {
	    		ElementObjectPair eop= new ElementObjectPair();
	    		eop.element = elements.get(i);
	    		currentElement = eop.element;
	    		impObject.setCurrentObjId(eop.element);
	    		
	    		if(findOverriden) {
	    			// we call the wrapper to get caching behavior if the sub class
	    			// has overriden find
	    			currentObject = _findAmongExistingObjects(eop.element, impObject);
	    		}
		    	eop.object= createObject(eop.element, impObject);
		          
		        // A null result drops the element, so it is neither stored nor finalized as a new
		        // object.
		        if(eop.object != null)
		    		ret.add(eop);
	        
	    	}
	    	currentElement = null;
	    	currentObject = null;
	    	impObject.setCurrentObjId(null);
	    	if (LOGGER.isInfoEnabled()) {
	    		LOGGER.info("ClassExporterImporterTemplate.createObjects() end");
	    	}
	    	return ret;
    	}
    	finally {
        	if (PP_createObjects!=null) {
        		PP_createObjects.close();
        	}
    	}
    } 
    
    /**
     * Default attribute import handles only archive restore, where the object gets back its
     * archived object id; otherwise the object is returned unchanged. Subclasses override this to
     * read attributes from the element.
     */
    public Object importObjectAttributes(Object eo, IxbElement element, Importer impObject)
        throws WTException
    {
        if (ArchiveHelper.isArchiveRestoreContext(impObject)) {
            eo = ArchiveHndHelper.restoreObjectId(eo, element, impObject);
        }
        return eo;
    }
    
    /**
     * Runs importObjectAttributes for each pair, setting the importer's current id first, and
     * replaces each pair's object with the returned one. The same list is changed in place and
     * returned; a null list counts as empty.
     */
    public List<ElementObjectPair> importObjectsAttributes(List<ElementObjectPair> elementObjectPairList, Importer impObject)
    	throws WTException
    	{
    		final ProfilePoint PP_importobjattr = ProfilePoint.profileAction("ProfAction_ClassExporterImporterTemplate_importObjectsAttributes");
    		try	{
	        int size = elementObjectPairList==null? 0: elementObjectPairList.size();

	        for(int i=0; i < size; i++) {
	        	ElementObjectPair eop = elementObjectPairList.get(i);
	        	impObject.setCurrentObjId(eop.element);
	        	eop.object = importObjectAttributes(eop.object, eop.element, impObject);
	        }
	        impObject.setCurrentObjId(null);
	        
	        return elementObjectPairList;
	    	}
    		finally  {
    			if (PP_importobjattr!=null) {
    				PP_importobjattr.close();
    			}
    		}
    	}
    
    /**
     * Update hook for existing objects; by default it is the same as importing attributes of new
     * objects.
     */
    public List<ElementObjectPair> updateObjectsAttributes(List<ElementObjectPair> elementObjectPairList, Importer impObject)
    	throws WTException
    	{
    		return importObjectsAttributes(elementObjectPairList, impObject);
    	}
    
    /**
     * Store the new object in db.
     * @param eo 
     * @param element 
     * @param impObject
     * @return
     * @throws WTException
     */
    public Object storeObject(Object eo, IxbElement element, Importer impObject) throws WTException {
    
    	// Deprecated single-object store; a null object returns null without a transaction.
    	// Otherwise the object is stored inside its own transaction, and a commit listener
    	// revaults content afterwards. For Iterated objects, version-control and IBA copy-forward
    	// hints go into the transaction's global map.
    	LOGGER_DEPRECATION.warn(IxbHndHelper.getDeprecatedApiLogMsg("storeObject", this.getClass().getName()));
    	
        if( eo == null )
        {
            return null;
        }
        
        Transaction trxn =  new Transaction();
        Object persisted = null;
        MethodContext mc = MethodContext.getContext();
        // For archive restore, the original object id is registered for reuse on this transaction
        // before it starts, so the restored object keeps its archived id.
        if(ArchiveHelper.isArchiveRestoreContext(impObject)){
            //Mark Oid to be reused for persistence
            ArchiveHndHelper.addOidForReuse(trxn, ((Persistable)eo).getPersistInfo().getObjectIdentifier());
        }
        try
        {
            trxn.start();
            //add Transaction listener for content holder
            Transaction.addTransactionListener(new ContentHolderCommitListener(eo));
            // The object is exposed under this method-context key only while the store runs. It is
            // removed after the store and also in the rollback branch.
            mc.put("ixb_store_object_context/key",eo);
            if(eo instanceof Iterated){
                WTArrayList iteratedObjs = null;
                if(impObject.isIgnoreSignalPersistenceOf())
                {
                    Transaction.getGlobalMap().put(StandardVersionControlService.SVCS_SIGNAL_PERSISTENCE_OF_IGNORE_KEY, new Boolean(true));
                }
                // IBA holders are listed under the do-not-copy-forward key only when the importer
                // asks to skip copying IBAs forward.
                if(eo instanceof IBAHolder && impObject.isSkipCopyForwardIBAs()){
                    iteratedObjs = new WTArrayList(1);
                    iteratedObjs.add(eo);
                    Transaction.getGlobalMap().put(MultiObjIBAValueDBService.DO_NOT_COPY_FORWARD_IBAS_KEY, iteratedObjs);
                }
            }
            persisted =  PersistenceHelper.manager.store((WTObject)eo);
            //remove the key to make garbage collection possible
            mc.remove("ixb_store_object_context/key");
            trxn.commit();
            // Setting the transaction to null marks success. The finally block rolls back only
            // when commit was not reached, and the exception from store or commit then keeps
            // propagating.
            trxn=null;
        }
        finally
        {
            if ( trxn != null )
            {
                trxn.rollback();
                eo = null;
                mc.remove("ixb_store_object_context/key");
            }
        }
        return persisted;
    }

    /**
     * Stores new objects. If storeObject is not overridden, all objects go through one batched
     * transaction. If it is overridden, each pair goes through storeObject with the current
     * element and object set, and pairs whose stored result is null are dropped.
     */
    public List<ElementObjectPair> storeObjects(List<ElementObjectPair> elementObjectPairList, Importer impObject)
        throws WTException {
    	
    	final ProfilePoint PP_storeobjs = ProfilePoint.profileAction("ProfAction_ClassExporterImporterTemplate_storeObjects");
    	try {
	    	if (LOGGER.isInfoEnabled()) {
	    		LOGGER.info("ClassExporterImporterTemplate.storeObjects() start");
	    	}
	    	
            boolean storeOverriden;
            try {
                storeOverriden = IxbHndHelper.isOverridden(
                    ClassExporterImporterTemplate.class, 
                    this.getClass(), 
                    "storeObject", 
                    Object.class,
                    IxbElement.class,
                    Importer.class);
            } catch (Exception e) {
                throw new WTException(e);
            }
        
	    	final int listSize = elementObjectPairList==null?0:elementObjectPairList.size();
	    	if (LOGGER.isDebugEnabled()) {
		    		LOGGER.debug("ClassExporterImporterTemplate.storeObjects(): overriden="+storeOverriden+" size="+listSize);
	    	}
	    		    	
	    	List<ElementObjectPair> ret = null;
	    	if (!storeOverriden) {
	    		//change set based processing flow
	    		ret = storeObjectsBatchDefault(elementObjectPairList, impObject);
	
	    	} else {
	    		//simple processing flow
	    		ret = new ArrayList<ElementObjectPair>();
	    		
		        for(int i=0; i < listSize; i++) {
		    		ElementObjectPair eop = elementObjectPairList.get(i);
		        	impObject.setCurrentObjId(eop.element);
		        	currentElement = eop.element;
		        	currentObject = eop.object;
		        	eop.object= storeObject(eop.object, eop.element, impObject);
		         
		        	if(eop.object != null)
		    			ret.add(eop);
		        }
		        impObject.setCurrentObjId(null);
		        currentElement = null;
		        currentObject = null;	        	
	    	}
	    	
	    	if (LOGGER.isInfoEnabled()) {
	    		LOGGER.info("ClassExporterImporterTemplate.storeObjects() end");
	    	}
	    	return ret;
	    } 
        finally{
        	if (PP_storeobjs!=null)
        		PP_storeobjs.close();
        	}
    }
    
    /**
     * Stores all non-null objects in one transaction with a single PersistenceHelper store call
     * and a commit listener on the whole collection. It applies the same version-control and IBA
     * hints as storeObject to the Iterated members. Returns the list it was given; pairs with a
     * null object stay in it.
     */
    private List<ElementObjectPair> storeObjectsBatchDefault(List<ElementObjectPair> elementObjectPairList,
        Importer impObject)
        throws WTException {
    	if (LOGGER.isInfoEnabled()) {
    		LOGGER.info("ClassExporterImporterTemplate.storeObjectsBatchDefault() start");
    	}
    	Transaction trxn =  new Transaction();
    	MethodContext mc = MethodContext.getContext();
    	
        boolean isArchiveRestore = ArchiveHelper.isArchiveRestoreContext(impObject);
    	WTArrayList eos = new WTArrayList();
    	Iterator<ElementObjectPair> it = elementObjectPairList.iterator();
    	
    	while (it.hasNext()) {
			ElementObjectPair eop = (ElementObjectPair) it.next();
			if (eop.object!=null) {
                if(isArchiveRestore) {
                    // Archive-restore ids are registered before the transaction starts, as in
                    // storeObject.
                    ArchiveHndHelper.addOidForReuse(trxn, ((Persistable)eop.object).getPersistInfo().getObjectIdentifier());
                }
                eos.add(eop.object);
			}
		}
    	
    	try {
    		trxn.start();
            //add Transaction listener for content holder
            Transaction.addTransactionListener(new ContentHolderCommitListener(eos));
    		mc.put("ixb_store_object_context/key",eos);
    		
    		// Only Iterated members trigger the version-control flag, and only Iterated IBA
    		// holders go under the copy-forward key. For example, two Iterated parts and one plain
    		// object give a two-element subcollection.
    		WTCollection iterablesOfCollection = eos.subCollection(Iterated.class);
    		if(iterablesOfCollection.size()>0) {
    			if(impObject.isIgnoreSignalPersistenceOf())
    			{
    				Transaction.getGlobalMap().put(StandardVersionControlService.SVCS_SIGNAL_PERSISTENCE_OF_IGNORE_KEY, new Boolean(true));
    			}
    			if(impObject.isSkipCopyForwardIBAs()) {
    				WTCollection IBAHolderObjects = iterablesOfCollection.subCollection(IBAHolder.class);
    				if(IBAHolderObjects.size()>0) {
    					Transaction.getGlobalMap().put(MultiObjIBAValueDBService.DO_NOT_COPY_FORWARD_IBAS_KEY, IBAHolderObjects);
    				}
    			}
    		}
    		PersistenceHelper.manager.store(eos);
    		trxn.commit();
    		trxn = null;
    	} finally {
    		// Rolls back when store or commit threw; the method-context key is removed in every
    		// case.
    		if (trxn != null) {
    			trxn.rollback();
    			eos = null;
    		}
    		mc.remove("ixb_store_object_context/key");
    	}
    	
    	if (LOGGER.isInfoEnabled()) {
    		LOGGER.info("ClassExporterImporterTemplate.storeObjectsBatchDefault() end");
    	}
    	return elementObjectPairList;
    }

    /**
     * Hook for attributes that need the stored object; by default it returns the object unchanged.
     */
    public Object importObjectAttributesAfterStore(Object eo, IxbElement element, Importer impObject)
        throws WTException
    {
        return eo;
    }
        
        /**
         * Runs importObjectAttributesAfterStore for each pair with the importer's current id set,
         * replacing each pair's object. The list is changed in place and returned.
         */
        public List<ElementObjectPair> importObjectsAttributesAfterStore(List<ElementObjectPair> elementObjectPairList,
            Importer impObject)
            throws WTException {
            
        	int size = elementObjectPairList==null ? 0: elementObjectPairList.size();
            
            for(int i=0; i < size; i++) {
        	   ElementObjectPair eop = elementObjectPairList.get(i);
        	   impObject.setCurrentObjId(eop.element);
        	   eop.object = importObjectAttributesAfterStore(eop.object, eop.element, impObject);
        	   
            }
            impObject.setCurrentObjId(null);
            return elementObjectPairList;
        	
    }
        

    /**
     * Marks an object as existing in the target by its persistence identifier; the object must be
     * Persistable.
     */
    public void addFoundObject(Object theObject) {
        found.add(((Persistable)theObject).getPersistInfo().getObjectIdentifier());
    }
    
    /**
     * An object is new when it is null, not Persistable, or its identifier was never passed to
     * addFoundObject.
     */
    public boolean isObjectNew(Object theObject) {
        return (theObject == null || !(theObject instanceof Persistable) ? true : !found.contains(((Persistable)theObject).getPersistInfo().getObjectIdentifier()));
    }
    
    /**
     * Only false has an effect: it marks currentObject as found when it is Persistable. Passing
     * true never unmarks an object.
     */
    public void setObjectIsNew(boolean isNew) {
        if(!isNew && currentObject instanceof Persistable) {
            // If object is marked as existing then add it to found list
            addFoundObject(currentObject);
        }
    }
    
    public boolean isObjectNew() {
        return isObjectNew(currentObject);
    }
    
    /**
     * Applies to currentElement, which is set only inside the per-element loops. Outside them it
     * is null and the call does nothing.
     */
    public void setObjectIgnored(boolean ignoreOrIncludeInTable)
    {
        setObjectIgnored(currentElement, ignoreOrIncludeInTable);
    }
    
    /**
     * True adds the element to the ignored set and false removes it; a null element is ignored.
     */
    public void setObjectIgnored(IxbElement element, boolean ignoreOrIncludeInTable)
    {
        if(element != null)
        {
            if(ignoreOrIncludeInTable)
            {
                ignoredObjects.add(element);
            }
            else
            {
                ignoredObjects.remove(element);
            }
        }
    }
    
    public boolean isObjectIgnored()
    {
        return isObjectIgnored(currentElement);
    }
    
    public boolean isObjectIgnored(IxbElement element)
    {
        return (element == null ? false : ignoredObjects.contains(element));
    }
    
    /**
     * Flags or unflags an object as updated by its persistence identifier; null is ignored and the
     * object must be Persistable.
     */
    public void setUpdateObject(Object theObject, boolean updatedeObjects) {
        if(theObject!=null) {
            ObjectIdentifier id = ((Persistable)theObject).getPersistInfo().getObjectIdentifier();
            if(updatedeObjects) {
                updateObjects.add(id);
            } else {
                updateObjects.remove(id);
            }
        }
     }

     public boolean isUpdateObject(Object theObject) {
         return (theObject == null ? false
                 : updateObjects.contains(((Persistable) theObject).getPersistInfo().getObjectIdentifier()));
     }

	/**
	 * Stores additional export info through the application export handler.
	 * Override this method in a sub class if desired.
	 */
	protected void storeAdditionalInfo(Object ob, IxbDocument xmlDoc, String ufid, Exporter exporter) throws WTException {
		// Delegates to the exporter's application export handler; storeElement calls this only for
		// a non-empty ufid.
		exporter.getApplicationExportHandler().storeAdditionalInfo(ob, xmlDoc, ufid);
    }

    /**
     * Records the mapping from the element's original ids to the imported object for each id the
     * element carries: ObjectID/localId, ObjectID/objectId and ObjectID/ufid. One element can
     * therefore produce up to three calls. Non-Persistable results, null included, are skipped.
     */
    protected void rememberNewObInfo(Object importedObject, IxbElement element, boolean isObjectNew, Importer impObject) 
    	throws WTException
    {
        String origObOid = null;
        String origUFID = null;
        
        if(!(importedObject instanceof Persistable)) {
            return;
        }
        
        Persistable internalObj = (Persistable)importedObject;
        origObOid = element.getValue("ObjectID/localId");
        if(origObOid != null)
        {
            IxbHndHelper.rememberNewObjectInfoForOldObjectId(internalObj, isObjectNew, origObOid, impObject);
        }
        origObOid = element.getValue("ObjectID/objectId");
        if(origObOid != null)
        {
            IxbHndHelper.rememberNewObjectInfoForOldObjectId(internalObj, isObjectNew, origObOid, impObject);
        }

        origUFID = element.getValue("ObjectID/ufid");
        if( origUFID != null )
        {
            IxbHndHelper.rememberNewObjectInfoForOldObjectId(internalObj, isObjectNew, origUFID, impObject);
        }
        
    }
    
    /**
     * Applies rememberNewObInfo to each pair with the same new-or-existing flag; a null list means
     * no work.
     */
    public void rememberNewObjectsInfo(List<ElementObjectPair> elementObjectPairList, 
        boolean isObjectNew, Importer impObject) 
        throws WTException {
        
		int size = elementObjectPairList==null? 0: elementObjectPairList.size();
        
        for(int i=0; i < size; i++) {
           ElementObjectPair eop = elementObjectPairList.get(i);
           rememberNewObInfo(eop.object, eop.element, isObjectNew, impObject);
        }
    }
    
    /**
     * Dispatches one vetoable CREATE_COLLABORATION_EVENT for the batch. This happens only when a
     * default service manager exists and the import is in the COLLABORATION_INTENT_WITH_INFO
     * federation context. Each Persistable object gets an input parameter carrying its element,
     * the last known repository and its info-repository flag; non-Persistable pairs are left out.
     */
    protected void dispatchCreateCollInfoEvent(List<ElementObjectPair> objectsForEvent, Importer impObject)
    	throws WTException {
    	
        FederationImportEvent moe = null;
    	if (ManagerServiceFactory.getDefault() != null) {
        	WTCollection objs = new WTArrayList();
            if(impObject.getContextData().isInFederationContext(FederationContextType.COLLABORATION_INTENT_WITH_INFO)) {
            	WTKeyedMap objIdToInputParamobject = new WTKeyedHashMap();
            	Iterator<ElementObjectPair> it = objectsForEvent.iterator();
            	while (it.hasNext()) {
					ElementObjectPair eop = (ElementObjectPair) it.next();
					if(eop.object instanceof Persistable) {
						Persistable persistable = (Persistable) eop.object;
						objs.add(persistable);
						IXCollaborationInfoInputParam inputParam = new IXCollaborationInfoInputParam();
						
						inputParam.setInputParam(eop.element);
						
						// The info-repository flag is consumed: once copied into the parameter it
						// is removed from the context data, so it applies to this event only.
						if(impObject.getContextData().getInfoRepositoryFlag(persistable)) {
							inputParam.setInfoRepositoryFlag(true);
							impObject.getContextData().removeInfoRepositoryFlag(persistable);
						}
						inputParam.setLastknownRepository(impObject.getContextData().getLastknownRepository());
						objIdToInputParamobject.put(persistable, inputParam);
					}
				}
                moe = new FederationImportEvent(objs, objIdToInputParamobject);
                ManagerServiceFactory.getDefault().dispatchVetoableMultiObjectEvent(moe, FederationImportEvent.generateEventKey(FederationImportEvent.CREATE_COLLABORATION_EVENT));
            }
		}    		
	}//dispatchCreateCollInfoEvent
    
    /**
     * Deprecated single-object finalization. It notifies the application import handler,
     * dispatches the collaboration event for a non-null object, and clears the context's current
     * object and id. finalizeImportObjects calls it for each element only when a subclass
     * overrides it.
     */
    public Object finalizeImportObject(boolean isObjectNew, Object importedObject, IxbElement element, Importer impObject) 
    	throws WTException {
    	LOGGER_DEPRECATION.warn(IxbHndHelper.getDeprecatedApiLogMsg("finalizeImportObject", this.getClass().getName()));

        ApplicationImportHandler aih = impObject.getApplicationImportHandler();

        aih.importObjectNotification(importedObject, isObjectNew, element);

        if (importedObject != null) {
            List<ElementObjectPair> objectsForEvent = new ArrayList<ElementObjectPair>();
            ElementObjectPair eop= new ElementObjectPair();
            eop.element = element;
            eop.object = importedObject;
            objectsForEvent.add(eop);
            dispatchCreateCollInfoEvent(objectsForEvent, impObject);
        }
        
        // clear current object and id in the context data.
        impObject.getContextData().setCurrentObject(null, null);
        impObject.getContextData().setCurrentObjectId( null );

        return importedObject;
    }
    
    /**
     * Caches a find result under its localId, a null result meaning known absent. A non-null
     * result is marked found. Unless custom parameter EXTERNAL_FIND_OBJECTS_INVOCATION is set, the
     * element also gets an existing tag when it lacks one.
     */
    private void addObjectInfoToCache(IxbElement element, String ufid, Importer im, Object returnedObject) throws WTException {
    	final ProfilePoint PP_addCache = ProfilePoint.profileAction("ProfAction_ClassExporterImporterTemplate_addObjectInfoToCache");
    	try {
	    	if (ufid != null)
	        {
	            foundObjectCache.put(ufid, returnedObject);
	        }
	        
	        if (returnedObject != null)
	        {
	            addFoundObject(returnedObject);
	
	            if( (im.getContextData().getCustomParams() == null
	                || im.getContextData().getCustomParams().get("EXTERNAL_FIND_OBJECTS_INVOCATION") == null))
	            {
	                IxbHndHelper.addExistingTagIfNotPresent(element);
	            }
	        }
    	}
    	finally {
    		if (PP_addCache != null)
    			PP_addCache.close();
    	}    	
    }
    
    
    /**
     * Finalizes a batch as new or existing. It clears the localId cache first, so finds after this
     * call query again. If finalizeImportObject is overridden, each element goes through it;
     * otherwise the application handler gets one batch notification and the collaboration event is
     * dispatched. In both cases the batch's ufids are cleared from the context data.
     */
    public List<ElementObjectPair> finalizeImportObjects(boolean isObjectNew, 
         List<ElementObjectPair> elementObjectPairList, Importer impObject) throws WTException {
    	final ProfilePoint PP_finalizeObj = ProfilePoint.profileAction("ProfAction_ClassExporterImporterTemplate_finalizeImportObjects_foundObjectCache");
    	try {
        // Always clear the cached objects
        foundObjectCache.clear();
        
        boolean finalizeOverriden;
        try {
            finalizeOverriden = IxbHndHelper.isOverridden(
                ClassExporterImporterTemplate.class, 
                this.getClass(), 
                "finalizeImportObject", 
                boolean.class,
                Object.class,
                IxbElement.class,
                Importer.class);
        } catch (Exception e) {
            throw new WTException(e);
        }
        
		if(finalizeOverriden)
			{
	        int listSize = elementObjectPairList==null? 0: elementObjectPairList.size();
	        
	        for(int i=0; i < listSize; i++) {
	           ElementObjectPair eop = elementObjectPairList.get(i);
	           impObject.setCurrentObjId(eop.element);
	           eop.object = finalizeImportObject(isObjectNew, eop.object, eop.element, impObject);
	        }
	        impObject.setCurrentObjId(null);

			}
		else
			{
	        impObject.getApplicationImportHandler().importObjectNotification(elementObjectPairList ,isObjectNew);
	
	        dispatchCreateCollInfoEvent(elementObjectPairList,impObject);
	        
	        // clear current object and id in the context data.
	        impObject.getContextData().setCurrentObject(null, null);
			}
        
        impObject.getContextData().clearUfids(elementObjectPairList);

        return elementObjectPairList; 
    	}
    	finally {
    		if (PP_finalizeObj!=null) { PP_finalizeObj.close();}

    	}
    }

    
    /**
     * Counts and logs one imported object, and the order of tests matters. An object not found
     * counts as new even when it is also flagged for update. A found object flagged for update
     * counts as updated and also logs a SyncInfo message. Any other found object counts as old,
     * and null counts as ignored.
     */
    public void outputLog( Object eo, Importer impObject )
        throws WTException
    {
        String outputLine = "";
        
        if( eo != null )
        {
            String ctxObjDisplayIdentity=IxbHndHelper.getDisplayIdentityForIxb(eo);
            if(isObjectNew(eo)){
              impObject.increaseCountOfNewObjects();
              LogHelper.userLog("54", ctxObjDisplayIdentity, 10);
            } else if( isUpdateObject(eo) ){
                   impObject.increaseCountOfUpdatedObjects();
                   LogHelper.userLog("175", ctxObjDisplayIdentity, 10);
                      Map<String, Object>  custValue = new HashMap<String, Object> ();
                       String message = WTMessage.getLocalizedMessage(ixbResource.class.getName(), 
                                                                ixbResource.OBJECT_UPDATED, 
                                                                new Object[] { ctxObjDisplayIdentity });

                       custValue.put("message", message);
                       LogHelper.userLog("SyncInfo", custValue, null ,null ,null);
                 
              
            } else {
              impObject.increaseCountOfOldObjects();
              LogHelper.userLog("55", ctxObjDisplayIdentity, 10);
            }
        }else{
            impObject.increaseCountOfIgnoredObjects();
        }
    }
    
    
     /**
      * Looks up an existing object by ObjectID/ufid in the container the importer gives for the
      * element. A missing or blank ufid returns null without a query; for example, a ufid of three
      * spaces trims to length 0.
      */
     protected Object findAmongExistingObjectsDefault( IxbElement element, Importer impObject )
        throws WTException
     {
         final ProfilePoint PP_findObj = ProfilePoint.profileAction("ProfAction_ClassExporterImporterTemplate_findAmongExistingObjectsDefault");
         try {
             Object eo = null;
             String ufid = element.getValue("ObjectID/ufid");
     
             if ((ufid != null) && (ufid.trim().length() >= 1))
             {
                 eo = IxbHndHelper.getObjectOfUfidString(ufid, impObject, IxbHndHelper.getContainerRefFromImporter(element, impObject));
             }
     
             return eo;
         }
         finally {
             if (PP_findObj!=null) { PP_findObj.close();}
         }
     }
     
     
     /**
      * Batch find hook. Without a per-element findAmongExistingObjectsInternal override and
      * outside archive restore, the grouped container lookup runs and each pair's ufid and object
      * are stored in the context data. Otherwise each element goes through the cached single find,
      * and found objects are marked through setObjectIsNew(false).
      */
     protected List<ElementObjectPair> findAmongExistingObjectsInternal(
        List<IxbElement> elements, Importer impObject) throws WTException {
    	final ProfilePoint PP_findObjs = ProfilePoint.profileAction("ProfAction_ClassExporterImporterTemplate_findAmongExistingObjectsInternal_multiObject");
    	try {
	    	if (LOGGER.isInfoEnabled()) {
	    		LOGGER.info("ClassExporterImporterTemplate.findAmongExistingObjectsInternal() start");
	    	}
	    	
    		Object eo = null;
	        boolean findOverriden;
            try {
                findOverriden = IxbHndHelper.isOverridden(
                    ClassExporterImporterTemplate.class, 
                    this.getClass(), 
                    "findAmongExistingObjectsInternal", 
                    IxbElement.class,
                    Importer.class);
	            } catch (Exception e) {
	                throw new WTException(e);
	            }
	        
	        int size = elements==null? 0: elements.size();
	    	if (LOGGER.isDebugEnabled()) {
	    		LOGGER.debug("ClassExporterImporterTemplate.findAmongExistingObjects(): overriden="+findOverriden+" size="+size);	
	    	}
	    	
	    	List<ElementObjectPair>	  ret = null;
	    	
	        // NOTE: If either find is overriden, or the archive/restore 
	        // functionality is being performed, we must use the simplified
	        // processing flow which is object-wise
	        if(!findOverriden && !ArchiveHelper.isArchiveRestoreContext(impObject))
            {
	            // find flow is multi-object based
	            ret = findAmongExistingObjects(elements,impObject);
	            // Storing these results in the context lets the single-element
	            // findAmongExistingObjects answer the same ufids later without a lookup.
	            ImportContextData ctx = impObject.getContextData();
	            Iterator<ElementObjectPair> it= ret.iterator();
				while (it.hasNext()) {
					ElementObjectPair eop = (ElementObjectPair) it.next();
                    String entry = eop.element.getValue("ObjectID/ufid");
	            	ctx.putObjectForUfid(entry, eop.object);
	            }
	
	        }
	        else
	            {
	            ret = new ArrayList<ElementObjectPair>();

	            // find each one at a time..
	            for( int i=0; i < size; i++ ) {
	            	IxbElement elem = elements.get(i);
	            	
	                eo = _findAmongExistingObjects(elem, impObject);
	                
	                ElementObjectPair eop =new ElementObjectPair();
	                eop.element = elem;
	                eop.object = eo;
	            	
	            	ret.add(eop);
	            	// setObjectIsNew below acts on currentObject, so it is set for each element
	            	// first.
	            	currentObject = eop.object;
	            	
	            	
	                impObject.setCurrentObjId(elem);
		            if( currentObject != null )
		            {
		                setObjectIsNew( false );
		            }

	            }
	            impObject.setCurrentObjId(null);

	        }
	          
	        return ret;
    	}
    	finally {
        	if (PP_findObjs!=null) {
        		PP_findObjs.close();
        	}
    	}	
	}
    
    /**
     * Development log helper that prefixes messages with the class name.
     */
    private static void PP(String msg) {
        LogHelper.devLog("ClassExporterImporterTemplate: " + msg);
    }
    
    /**
     * Applies the admin lock to each of the given objects, as requested by the import.
     * @throws WTException 
     */
    public void applyAdminLockToObjects(List<ElementObjectPair> objectToStore, Importer impObject) throws WTException {
    	
    	// Applies the admin lock requested by the import to each pair's object; a null list means
    	// no work.
    	int size = objectToStore==null? 0:objectToStore.size();
    	
    	for(int i=0;i<size; i++) {
    		ElementObjectPair eop = objectToStore.get(i);
    		
    		IxbHndHelper.applyAdminLock(impObject, eop.element, eop.object);
    	}
    }

    
    /**
     * Finalizes pairs grouped by each element's own actor. For each group, the generic
     * finalizeImportObjects runs first, then the actor's _finalizeImportObject. Results are
     * concatenated group by group, so output order follows the actor grouping rather than the
     * input.
     */
    private List<ElementObjectPair> _finalizeImportObjects(boolean isObjectNew, 
            List<ElementObjectPair> elementObjectPairList, Importer im) throws WTException{
    	
    	List<ElementObjectPair> ret= new ArrayList<ElementObjectPair>(); 
    	Map<ActorTemplateForPersistable,List<ElementObjectPair>> impHndMap = getActor(elementObjectPairList, im);
    	
    	Iterator<ActorTemplateForPersistable> it = impHndMap.keySet().iterator();
    	while (it.hasNext()) {
			ActorTemplateForPersistable aap = (ActorTemplateForPersistable) it.next();
			List<ElementObjectPair> eopList = impHndMap.get(aap);
			eopList= finalizeImportObjects(isObjectNew, eopList, im);
			eopList= aap._finalizeImportObject(this, isObjectNew, eopList, im);
			ret.addAll(eopList);
			
		}
    	
    	return ret;
    	
    }

	/**
	 * Saves existing objects as one collection. Non-null objects are collected, registered in the
	 * work-in-progress transaction map for the modifiable check, saved, and removed from that map
	 * in finally. If save throws, the original registered list is removed, because the variable is
	 * reassigned only after a successful save.
	 */
	public WTList updateObjects(List<ElementObjectPair> objectsToUpdate,
			Importer im) throws WTException {
		
		WTList eopList = new WTArrayList();
		
		
		Iterator<ElementObjectPair> it = objectsToUpdate.iterator();
		while (it.hasNext()) {
			ElementObjectPair eop = (ElementObjectPair)it.next();
			if(eop.object != null)
				eopList.add(eop.object);
		}
        if ( LOGGER.isInfoEnabled() )
        {
          LOGGER.info( "ClassExporterImporterTemplate.updateObjects() start" );
        }

        // the objects are registered in the transaction map for the modifiable check during save
        try
        {
          WorkInProgressServerHelper.putInTxMapForValidateModifiable( eopList );

          eopList = (WTList) PersistenceHelper.manager.save( eopList );
        }
        finally
        {
          WTCollection tempColInTxMap = WorkInProgressServerHelper.getTxMapForValidateModifiable();
          if ( tempColInTxMap != null )
          {
            tempColInTxMap.removeAll( eopList );
          }
        }

        if ( LOGGER.isInfoEnabled() )
        {
          LOGGER.info( "ClassExporterImporterTemplate.updateObjects() stop" );
        }
        
		
		return eopList;
	}
    
    /**
     * Store birth ufid's of objects of type Federatable.
     * 
     * @param objectToStore
     * @param element
     * @param impObject
     * 
     * @throws WTException
     */
    protected void storeObjectsBirthUfid( Object objectToStore , IxbElement element, Importer impObject ) throws WTException{
      
      /*
       * If calling method getAction returns as "UpdateInPlace" , "ImportNonVersionedAttr" , "SubstituteObject"
       * then don't store birthUfid as there's no creation of new object .
       */
      String action = IxbHndHelper.getActionName( element , impObject);
      
      if( action != null && ( action.equals("UpdateInPlace") || 
                              action.equals("ImportNonVersionedAttr") ||
                              action.equals("SubstituteObject")) ){
      
        //Log message to indicate the skipping
        if(LOGGER.isDebugEnabled()){
          LOGGER.debug("ExpImpForVersionedObject: Skip storeObjectsBirthUfid(). Import action is "+action);
        }
        return;
      }
      
        // Only elements carrying an ObjectID/ufid get a birth ufid. It is stored with the id of
        // the container the importer gives for the element, and the object must be Federatable.
        String originalUfid = element.getValue( "ObjectID/ufid" );
  
        if ( originalUfid != null )
        {
          String containerId=null;
          
          WTContainerRef containerRef = IxbHndHelper.getContainerRefFromImporter(element, impObject);
          containerId = IxbHndHelper.getContainerId(containerRef);

          if(LOGGER.isDebugEnabled()){
            LOGGER.debug("ExpImpForVersionedObject: storeObjectsBirthUfid : "+objectToStore+" - "+originalUfid+" - "+containerId);
          }
        
          IxbHndHelper.storeObjectsBirthUfid(  (Federatable)objectToStore , originalUfid, containerId );

        }

     
    }

    
    /**
     * Stores the birth ufids of all the given objects in one batch operation.
     * 
     * @param creatableEop Element Object Pair of objects which will be used to store birth ufid. 
     * @param importer 
     * @throws WTException
     */
    protected void storeObjectsBirthUfid(List<ElementObjectPair> creatableEop , Importer importer)throws WTException{
      
      // Batch form: it skips the same three actions, elements without a ufid and elements without
      // a container, and collects the rest. It stores them with one call only when at least one
      // entry was collected.
      if(LOGGER.isInfoEnabled()){
        LOGGER.info("ExpImpForVersionedObject.storeObjectsBirthUfid() start");
      }
      
      // Keyed by object, so when the same object appears twice only the last element's info is
      // kept.
      Map<Federatable,BirthUfidInfo> birtUfidInfoMap = new HashMap<Federatable,BirthUfidInfo> ();
      
      int size = creatableEop == null ? 0 : creatableEop.size();
      
      for ( int i = 0; i < size; i++ )
      {
        ElementObjectPair eop = creatableEop.get( i );
        String action = IxbHndHelper.getActionName( eop.element , importer);
      
        /*
         * If calling method getAction returns as "UpdateInPlace" , "ImportNonVersionedAttr" , "SubstituteObject"
         * then don't store birthUfid as there's no creation of new object .
         */
        if( action != null && ( action.equals("UpdateInPlace") || 
                                action.equals("ImportNonVersionedAttr") ||
                                action.equals("SubstituteObject")) ){
          
          if(LOGGER.isInfoEnabled()){
            LOGGER.info("Skip storeObjectsBirthUfid(). Import action is "+action);
          }
          continue;
        
        }
        
        String originalUfid = eop.element.getValue( "ObjectID/ufid" );
        
        //If original ufid is null then no need to store birth ufid.
        if( originalUfid != null ){
        
          WTContainerRef containerRef = IxbHndHelper.getContainerRefFromImporter(eop.element, importer);
          
          //ContainerRef can be null, in which case no birth ufid is stored.
          if(containerRef != null){
            
            BirthUfidInfo info = new BirthUfidInfo();
            info.containerId = IxbHndHelper.getContainerId(containerRef);
            info.birthUfid = originalUfid;
            
            birtUfidInfoMap.put( ( Federatable )eop.object , info );
          
          }
          
        }
      
      }
      
      if(birtUfidInfoMap.size() > 0 ){
        IxbHndHelper.storeObjectsBirthUfid( birtUfidInfoMap);
      }
      
      if(LOGGER.isInfoEnabled()){
        LOGGER.info("ExpImpForVersionedObject.storeObjectsBirthUfid() end");
      }
      
    }

    /**
     * Ends the import for this handler by clearing the localId cache and the cached actors, so the
     * next import looks up and creates them again. The found, updated and ignored sets are not
     * cleared here.
     */
    public void finalizeImport(Importer importer) throws WTException {
        foundObjectCache.clear();
        actionHandlerclazzMap.clear();
    }

}
