package wt.ixb.actor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.fc.collections.WTList;
import wt.ixb.actor.delegates.ActorDelegate;
import wt.ixb.actor.delegates.DefaultActorDelegate;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporter;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.services.ac.DefaultServices;
import wt.util.WTException;

/**
 * Purpose : ActorTemplate template class for implementing ClassExporterImporter 
 * interface. Dispatches the import steps to the registered ActorDelegates.
 *
 */
public class ActorTemplateForPersistable extends ActorTemplate {

    /**
     * Imports the attributes of a single object by calling
     * {@link ClassExporterImporterTemplate#importObjectAttributes(Object,
     * IxbElement, Importer)}.
     * 
     * @param exporterImporter
     *            The ExporterImporter object for the object to be imported.
     * @param object
     *            The instantiated object to be importer attributes into.
     * @param element
     *            The IxbElement from XMl file.
     * @param importer
     *            The top level importer object.
     * @return The object that has all the attributes set from the XML file.
     * @exception WTException
     **/
    @Override
    public Object importObjectAttributes(
            wt.ixb.publicforhandlers.ClassExporterImporter exporterImporter,
            java.lang.Object object,
            wt.facade.ixb.IxbElement element,
            wt.ixb.publicforapps.Importer importer)
	throws wt.util.WTException {
        return ((ClassExporterImporterTemplate)exporterImporter).importObjectAttributes(object,element,importer);
    }

    /**
     * Create new objects and set their attributes from an XML element. If the single object
     * method importObjectAttributes is overridden, it is called for every object separately.
     * Otherwise, a batch call to
     * {@link ClassExporterImporterTemplate#importObjectsAttributes(List, Importer)}
     * is made.
     * @param exporterImporter
     *            The ExporterImporter object for the object to be imported.
     * @param egList
     *            a List of ElementObjectPair.
     * @param importer
     *            The top level importer object.
     * @return
     *            The List of ElementObjectPair informations.
     * @exception WTException
     **/
    @Override
    public List<ElementObjectPair> importObjectsAttributes(
			ClassExporterImporter exporterImporter,
			List<ElementObjectPair> egList, Importer importer)
			throws WTException {
		LOGGER.info("ActorTemplateForPersistable.importObjectsAttributes() start");
    	
    	// The per-object path is the default. This value is kept only if the override check
    	// returns normally; any failure there aborts the import as a WTException.
    	boolean overriden = true;
    	
    	// see if importObjectAttributes(), a single object method, is overriden
    	try {
            // The check compares this runtime class against this class for the single-object
            // signature. Only a subclass that overrides importObjectAttributes is driven one
            // object at a time. Otherwise the exporter/importer's batch method does the work.
            overriden = IxbHndHelper.isOverridden(
            		ActorTemplateForPersistable.class,
            		this.getClass(),
            		"importObjectAttributes",
            		ClassExporterImporter.class, Object.class, IxbElement.class, Importer.class);
    	} catch(Exception e) {
            throw new WTException(e);
    	}
        
        // A null list counts as zero elements. On the per-object path nothing runs and null is
        // returned. On the batch path the null is still handed to the exporter/importer.
        int count =  egList == null ? 0 : egList.size();
        
        // log general information
        if(LOGGER.isDebugEnabled())
        	LOGGER.debug("ActorTemplateForPersistable.importObjectsAttributes(): " + "overriden=" + overriden + " size=" + count);
        
        if(overriden) {
        	// importObjectAttributes() is overriden, call it multiple times
            for(int i = 0; i < count; i++) {
                ElementObjectPair egObject = (ElementObjectPair)egList.get(i);
            	// The current object id is set before each call so that messages raised for that
            	// element can be tied to it. It is reset to null after the loop so a stale id does
            	// not leak into the next step.
            	importer.setCurrentObjId(egObject.element);
                // The returned object replaces the pair's object in place, so the same list, with
                // updated pairs, is returned to the caller.
                egObject.object = importObjectAttributes(exporterImporter,egObject.object,egObject.element,importer);
            }
            importer.setCurrentObjId(null);
        } else {
        	// importObjectAttributes() is not overriden, call the batch method
            egList = ((ClassExporterImporterTemplate)exporterImporter).importObjectsAttributes(egList,importer);
        }
		LOGGER.info("ActorTemplateForPersistable.importObjectsAttributes() end");
        return egList;
    }
    
    /**
     * Update existing objects from an XML element by a batch call to
     * {@link ClassExporterImporterTemplate#updateObjectsAttributes(List, Importer)}.
     * @param exporterImporter
     *            The ExporterImporter object for the object to be imported.
     * @param egList
     *            a List of ElementObjectPair.
     * @param importer
     *            The top level importer object.
     * @return
     *            The List of ElementObjectPair informations.
     * @exception WTException
     **/
    @Override
    public List<ElementObjectPair> updateObjectsAttributes(
			ClassExporterImporter exporterImporter,
			List<ElementObjectPair> egList, Importer importer)
			throws WTException {
		LOGGER.info("ActorTemplateForPersistable.updateObjectsAttributes() start");
    	
    	// NOTE:
    	// -----
    	// the (single object) importObjectAttributes method is not checked for
    	// an override here; the batch method is always called.
        
        int count =  egList == null ? 0 : egList.size();

        // log general information
        if(LOGGER.isDebugEnabled())
        	LOGGER.debug("ActorTemplateForPersistable.updateObjectsAttributes(): " + "overriden=" + false + " size=" + count);
        
        // Updates are always batched; a single-object override of importObjectAttributes has no
        // effect on this path.
        egList = ((ClassExporterImporterTemplate)exporterImporter).updateObjectsAttributes(egList,importer);
    	
		LOGGER.info("ActorTemplateForPersistable.updateObjectsAttributes() end");

        return egList;
    }    
    
    /**
     * <p>
     * <code>public List<ElementObjectPair> _getObjectsToUpdate(ClassExporterImporterTemplate exporterImporter, List<ElementObjectPair> elementObjectPairs, Importer importer)</code>
     * </p>
     * <p>
     * This method supports bulk object retrieval.  It is called to bulk load all
     * of the objects that will be updated by an Exporter Importer.
     * </p>
     * <p>
     * The ElementObjectPairs are grouped by their ActorDelegate and the
     * {@link ActorDelegate#getObjectsToUpdate(ClassExporterImporterTemplate, List, Importer, ActorTemplateForPersistable)}
     * method of each ActorDelegate is called.  The whole set of objects returned by all ActorDelegate
     * objects is then passed to the bulk query search method
     * {@link ClassExporterImporterTemplate#getObjectsToUpdate(List, Importer)}
     * </p>
     * @param exporterImporter The ExporterImporter object for the object to be updated.
     * @param elementObjectPairs A List of {@link ElementObjectPair}.
     * @param importer The Importer object that is performing the import.
     * @return A List of ElementObjectPair.
     * @throws WTException An exception that inherits WTException may be thrown to indicate that there was an error during processing.
     */
    @SuppressWarnings(value={"unchecked"})
    public List<ElementObjectPair> _getObjectsToUpdate(ClassExporterImporterTemplate exporterImporter, List<ElementObjectPair> elementObjectPairs, Importer importer) throws WTException {
    	List<ElementObjectPair> finalResults = null;
    	List objectsToUpdate = new ArrayList();
    	Map<ActorDelegate,List<ElementObjectPair>> map = getActorDelegate(exporterImporter, elementObjectPairs, importer);
    	Iterator<ActorDelegate> actorDelegates = map.keySet().iterator();
    	
    	while (actorDelegates.hasNext()) {
    		ActorDelegate actorDelegate = actorDelegates.next();
    		// Every delegate adds its objects to one shared list. Only that combined list reaches
    		// the bulk getObjectsToUpdate, so the grouping by delegate is lost in the result.
    		objectsToUpdate.addAll(actorDelegate.getObjectsToUpdate(exporterImporter, (List<ElementObjectPair>)map.get(actorDelegate), importer, this));
    	}
    	
    	finalResults = getObjectsToUpdate(exporterImporter, objectsToUpdate, importer);
    	
    	return finalResults;
    }
    
    /**
     * <p>
     * <code>public final List<ElementObjectPair> _importObjectsAttributes(ClassExporterImporter exporterImporter, List<ElementObjectPair> egList, Importer importer)</code>
     * </p>
     * <p>
     * Calls preImportObjectsAttributes on every ActorDelegate with the ElementObjectPairs
     * that belong to it, then calls importObjectsAttributes.
     * </p>
     * @param exporterImporter
     *            The loop object the top level importer.
     * @param egList
     *            A List of {@link ElementObjectPair}.
     * @param importer
     *            The top level importer.
     * @return
     *            Return a List of ElementObjectPair.
     * @throws WTException
     */
    public final List<ElementObjectPair> _importObjectsAttributes(ClassExporterImporter exporterImporter, List<ElementObjectPair> egList, Importer importer) throws WTException {
    	Map<ActorDelegate,List<ElementObjectPair>> map = getActorDelegate(exporterImporter, egList, importer);
    	Iterator<ActorDelegate> actorDelegates = map.keySet().iterator();
    	while (actorDelegates.hasNext()) {
    		ActorDelegate actorDelegate = actorDelegates.next();
    		// All delegates finish their pre-import work before any attributes are imported. Each
    		// delegate sees only the pairs of its own group.
    		actorDelegate.preImportObjectsAttributes(exporterImporter, (List<ElementObjectPair>)map.get(actorDelegate), importer, this);
    	}
    	// A delegate may have left its own current object id behind, so the id is cleared before
    	// the import step sets it per element again.
    	importer.setCurrentObjId(null);
    	return importObjectsAttributes(exporterImporter, egList, importer);
    }
    
    /**
     * <p>
     * <code>public final List<ElementObjectPair> _updateObjectsAttributes(ClassExporterImporter exporterImporter, List<ElementObjectPair> egList, Importer importer)</code>
     * </p>
     * <p>
     * Calls preUpdateObjectsAttributes on every ActorDelegate with the ElementObjectPairs
     * that belong to it, then calls updateObjectsAttributes.
     * </p>
     * @param exporterImporter
     *            The loop object the top level importer.
     * @param egList
     *            A List of {@link ElementObjectPair}.
     * @param importer
     *            The top level importer.
     * @return
     *            Return a List of ElementObjectPair.
     * @throws WTException
     */
    public final List<ElementObjectPair> _updateObjectsAttributes(ClassExporterImporter exporterImporter, List<ElementObjectPair> egList, Importer importer) throws WTException {
    	Map<ActorDelegate,List<ElementObjectPair>> map = getActorDelegate(exporterImporter, egList, importer);
    	Iterator<ActorDelegate> actorDelegates = map.keySet().iterator();
    	while (actorDelegates.hasNext()) {
    		ActorDelegate actorDelegate = actorDelegates.next();
    		// Same order as the import path: every delegate's pre-update runs first, then the
    		// update.
    		actorDelegate.preUpdateObjectsAttributes(exporterImporter, (List<ElementObjectPair>)map.get(actorDelegate), importer, this);
    	}
    	importer.setCurrentObjId(null);
    	return updateObjectsAttributes(exporterImporter, egList, importer);
    }    

	/**
	 * Imports the attributes of a single stored object by calling
	 * {@link ClassExporterImporterTemplate#importObjectAttributesAfterStore(Object, IxbElement, Importer)}.
     * 
	 * @param exporterImporter
	 *            The ExporterImporter object for the object to be imported.
	 * @param object
	 *            The instantiated object to be importer attributes into.
	 * @param element
	 *            The IxbElement from XMl file.
	 * @param importer
	 *            The top level importer object.
	 * @return The object that has all the attributes set from the XML file.
	 * @exception WTException
	 **/
	@Override
	public Object importObjectAttributesAfterStore(
			wt.ixb.publicforhandlers.ClassExporterImporter exporterImporter,
			java.lang.Object object, wt.facade.ixb.IxbElement element,
			wt.ixb.publicforapps.Importer importer)
			throws wt.util.WTException {
                return ((ClassExporterImporterTemplate)exporterImporter).importObjectAttributesAfterStore(object,element,importer);
	}

	/**
	 * Save attributes from XML file into persisted DB objects. If the single object
	 * method importObjectAttributesAfterStore is overridden, it is called for every
	 * object separately. Otherwise, one batch call is made.
     * 
     * @param exporterImporter The ExporterImporter object for the object to be imported.
	 * @param egList a list of ElementObjectPair.
	 * @param importer The top level importer object.  
	 * @return the List of ElementObjectPair.
	 * @exception WTException
	 **/
	@Override
	public List<ElementObjectPair> importObjectsAttributesAfterStore(
			ClassExporterImporter exporterImporter,
			List<ElementObjectPair> egList, Importer importer)
			throws WTException {
		LOGGER.info("ActorTemplateForPersistable.importObjectsAttributesAfterStore() start");
    	
    	boolean overriden = true;
    	
    	// see if importObjectAttributesAfterStore(), a single object method, is overriden
    	try {
            // Same override test as in importObjectsAttributes, made for the after-store
            // single-object method.
            overriden = IxbHndHelper.isOverridden(
            		ActorTemplateForPersistable.class,
            		this.getClass(),
            		"importObjectAttributesAfterStore",
            		ClassExporterImporter.class, Object.class, IxbElement.class, Importer.class);
    	} catch(Exception e) {
            throw new WTException(e);
    	}
        
        int count =  egList == null ? 0 : egList.size();
        
        // log general information
        if(LOGGER.isDebugEnabled())
        	LOGGER.debug("ActorTemplateForPersistable.importObjectsAttributesAfterStore(): " + "overriden=" + overriden + " size=" + count);
        
        if(overriden) {
        	// importObjectAttributesAfterStore() is overriden, call it multiple times
            for(int i = 0; i < count; i++) {
                ElementObjectPair egObject = (ElementObjectPair)egList.get(i);
            	importer.setCurrentObjId(egObject.element);
                // The returned object replaces the pair's object, so later steps see the result of
                // the after-store import.
                egObject.object = importObjectAttributesAfterStore(exporterImporter,egObject.object,egObject.element,importer);
            }
            importer.setCurrentObjId(null);
        } else {
        	// importObjectAttributesAfterStore() is not overriden, call the batch method
            egList = ((ClassExporterImporterTemplate)exporterImporter).importObjectsAttributesAfterStore(egList,importer);
        }
		LOGGER.info("ActorTemplateForPersistable.importObjectsAttributesAfterStore() end");
        return egList;
        
	}

	/**
	 * <p>
     * <code>public final void _checkConflicts(ClassExporterImporter exporterImporter, IxbElement object, Importer importer)</code>
     * </p>
     * <p>
     * Calls checkConflicts on the ActorDelegate of the element, then calls checkConflicts.
     * </p>
	 * @param exporterImporter The loop object the top level importer.
	 * @param object The IxbElement object.
	 * @param importer
	 *            The top level importer.
	 * @throws WTException
	 */
    public final void _checkConflicts(ClassExporterImporter exporterImporter, IxbElement object, Importer importer) throws WTException {
    	// Find the delegate.
    	ActorDelegate actorDelegate = getActorDelegate(exporterImporter, object, importer);
    	if (actorDelegate != null) {	// If there is a delegate,
    		// The delegate's check runs before the template's own checkConflicts, so a delegate
    		// exception stops the template check.
    		actorDelegate.checkConflicts(exporterImporter, object, importer, this);	// call the ActorDelegate.
    	}
    	checkConflicts(exporterImporter, object, importer);
    }
    
    
    /**
	 * <p>
     * <code>public final void _checkConflicts(ClassExporterImporter exporterImporter, List<IxbElement> objectList, Importer importer)</code>
     * </p>
     * <p>
     * Calls checkConflicts on the ActorDelegate of every element, then calls checkConflicts
     * for the whole list.
     * </p>
	 * @param exporterImporter The loop object the top level importer.
	 * @param objectList The IxbElement objects.
	 * @param importer
	 *            The top level importer.
	 * @throws WTException
	 */
    public final void _checkConflicts(ClassExporterImporter exporterImporter, List<IxbElement> objectList, Importer importer) throws WTException {
    	IxbElement object;
    	ActorDelegate actorDelegate;
    	// A null list is not accepted here; it throws before any check runs.
    	for(int i = 0; i < objectList.size(); i++) { // Iterate through each IxbElement object,
    		object = objectList.get(i);
    		// The id is set before the delegate lookup and the check, so problems reported for
    		// this element name it.
    		importer.setCurrentObjId(object);
    		actorDelegate = getActorDelegate(exporterImporter, object, importer);	// Find the delegate.		
    		if (actorDelegate != null) {	// If there is a delegate,
    			actorDelegate.checkConflicts(exporterImporter, object, importer, this);	// call the ActorDelegate.
    		}
    	}
    	importer.setCurrentObjId(null);
    	// The template check runs once for the whole list, after every per-element delegate check
    	// has passed.
    	checkConflicts(exporterImporter, objectList, importer);
    }    

    /**
     * <p>
     * <code>public final Object _createObject(ClassExporterImporter exporterImporter, IxbElement object, Importer importer)</code>
     * </p>
     * <p>
     * Lets the ActorDelegate of the element find an existing object and passes it to
     * {@link #createObject(ClassExporterImporter, IxbElement, Importer, Object)}.
     * </p>
     * @param exporterImporter The loop object the top level importer.
     * @param object The IxbElement object.
     * @param importer The top level importer.
     *  @return
     *  			Return a instantiated object.
     * @throws WTException
     */
    public final Object _createObject(ClassExporterImporter exporterImporter, IxbElement object, Importer importer) throws WTException {
    	Object preObject = null;
    	
    	// Find the delegate.
    	ActorDelegate actorDelegate = getActorDelegate(exporterImporter, object, importer);
    	if (actorDelegate != null) {
    		// The delegate may return an existing object or null. The result is handed on
    		// unchanged, and the default createObject ignores it.
    		preObject = actorDelegate.findObject(exporterImporter, object, importer, this);
    	}
    	
    	return createObject(exporterImporter, object, importer, preObject);
    }
  
    /**
     * <p>
     * <code>public final void _previewObject(ClassExporterImporter exporterImporter, IxbElement object, Importer importer)</code>
     * </p>
     * <p>
     * Lets the ActorDelegate of the element find an existing object and passes it to
     * {@link #previewObject(ClassExporterImporter, IxbElement, Importer, Object)}.
     * </p>
     * @param exporterImporter The loop object the top level importer.
     * @param object The IxbElement object.
     * @param importer The top level importer.
     * @throws WTException
     */
    public final void _previewObject(ClassExporterImporter exporterImporter, IxbElement object, Importer importer) throws WTException {
    	Object preObject = null;
    	
    	// Find the delegate.
    	ActorDelegate actorDelegate = getActorDelegate(exporterImporter, object, importer);
    	if (actorDelegate != null) {
    		// As in _createObject, the found object is only passed on; the default previewObject
    		// ignores it.
    		preObject = actorDelegate.findObject(exporterImporter, object, importer, this);
    	}    	
    	previewObject(exporterImporter, object, importer, preObject);
    }    
    
    /**
     * <b>Note:  Deprecated.</b><br>
     * 
     * <p>
     * Please use this method: {@link #_storeObjects(ClassExporterImporter, WTList, List, Importer)} instead.
     * </p>
     * <p>
     * <code>public final Object _storeObject(ClassExporterImporter exporterImporter, Object object, IxbElement ixbObject, Importer importer)</code>
     * </p>
     * <p>
     * Calls preStore on the ActorDelegate, stores the object with storeObject and then
     * calls postStore on the ActorDelegate.
     * </p>
     * @param exporterImporter The loop instance establishing respective overrideable methods for import processing
	 * @param object The object to be stored in to the database.
     * @param ixbObject The IxbElement.
     * @param importer The top level importer.
     * @return Return the stored object.
     * @throws WTException
     */
    public final Object _storeObject(ClassExporterImporter exporterImporter, Object object, IxbElement ixbObject, Importer importer) throws WTException {
    	LOGGER_DEPRECATION.warn(IxbHndHelper.getDeprecatedApiLogMsg("_storeObject",this.getClass().getName()));

    	Object storedObject = null;
    	
    	// Find the delegate.
    	ActorDelegate actorDelegate = getActorDelegate(exporterImporter, ixbObject, importer);
    	if (actorDelegate != null) {
    		// If preStore throws, the object is not stored and postStore is not called.
    		actorDelegate.preStore(exporterImporter, object, ixbObject, importer, this);
    	}
    	
    	storedObject = storeObject(exporterImporter, object, ixbObject, importer);
    	
    	if (actorDelegate != null) {
    		// postStore receives the object returned by storeObject, which may differ from the
    		// object that was passed in.
    		actorDelegate.postStore(exporterImporter, storedObject, ixbObject, importer, this);
    	}    	
    	
    	return storedObject;
    }
    
    /**
     * <p>
     * <code>public WTList _storeObjects(ClassExporterImporter exporterImporter, WTList objects, List<ElementObjectPair> elementObjectPairs, Importer importer)</code>
     * </p>
     * <p>
     * Calls preStore on the ActorDelegate of every element, stores the objects with
     * storeObjects and then calls postStore for every stored object.
     * </p>
	 * @param exporterImporter
	 * 				The loop instance establishing respective overridable methods for import processing
	 * @param objects
	 * 				A WTList of objects to store.  Should match the List of {@link ElementObjectPair} elements one to one.
	 * @param elementObjectPairs
	 * 				A List of {@link ElementObjectPair}
	 * @param importer
	 * 				The top level importer instance
	 * @return A WTList of persistable
	 * @throws WTException
     */
    public WTList _storeObjects(ClassExporterImporter exporterImporter, WTList objects, List<ElementObjectPair> elementObjectPairs, Importer importer) throws WTException {
    	ElementObjectPair eObjectPair = null;
    	ActorDelegate actorDelegate;
    	WTList storedObjects = null;
    	Persistable object = null;
    	
    	// The loops walk elementObjectPairs, and the object at index i of the WTList is taken as
    	// belonging to pair i. The two lists must therefore have the same order and size.
    	int count =  elementObjectPairs == null ? 0 : elementObjectPairs.size();
    	 
    	// calling preStore
		for(int i = 0; i < count; i++) { // Iterate through each IxbElement object,
			eObjectPair = (ElementObjectPair)elementObjectPairs.get(i);
			
			// Find the delegate.
			actorDelegate = getActorDelegate(exporterImporter, eObjectPair.element, importer);
			if (actorDelegate != null) {
				// The Persistable is fetched only when a delegate exists, so objects without a
				// delegate are never cast.
				object = (Persistable)objects.getPersistable(i);
				importer.setCurrentObjId(eObjectPair.element);
				actorDelegate.preStore(exporterImporter, object, eObjectPair.element, importer, this);
			}
		}
		importer.setCurrentObjId(null);

		// calling storeObjects
		storedObjects = storeObjects(exporterImporter, objects, elementObjectPairs, importer);
		
		// calling postStore
		for(int i = 0; i < count; i++) { // Iterate through each IxbElement object,
				eObjectPair = (ElementObjectPair)elementObjectPairs.get(i);
				// Pairs whose object is null are skipped for postStore. Index i of storedObjects
				// must still line up with pair i.
				if (eObjectPair.object != null) {
						actorDelegate = getActorDelegate(exporterImporter, eObjectPair.element, importer);
						if (actorDelegate != null) {
								// The stored result at index i, not the pair's object, is the one
								// handed to postStore.
								object = (Persistable)storedObjects.getPersistable(i);
								importer.setCurrentObjId(eObjectPair.element);
								actorDelegate.postStore(exporterImporter, object, eObjectPair.element, importer, this);
					}
				}
		}
		importer.setCurrentObjId(null);
    	return storedObjects;
    }
    
    /**
     * <p>
     * <code>public final WTList _updateObjects(ClassExporterImporter exporterImporter, WTList objects, List<ElementObjectPair> elementObjectPairs, Importer importer)</code>
     * </p>
     * <p>
     * Calls preUpdate on the ActorDelegate of every element, updates the objects with
     * updateObjects and then calls postUpdate for every object.
     * </p>
	 * @param exporterImporter
	 * 				The loop instance establishing respective overridable methods for import processing
	 * @param objects
	 * 				A WTList of objects to update.  Should match the List of {@link ElementObjectPair} elements one to one.
	 * @param elementObjectPairs
	 * 				A List of {@link ElementObjectPair}
	 * @param importer
	 * 				The top level importer instance
	 * @return A WTList of persistable
	 * @throws WTException
     */    
    public final WTList _updateObjects(ClassExporterImporter exporterImporter, WTList objects, List<ElementObjectPair> elementObjectPairs, Importer importer) 
    									throws WTException {
    	ElementObjectPair eObjectPair = null;
    	ActorDelegate actorDelegate;
    	WTList updatedObjects = null;
    	
    	int count =  elementObjectPairs == null ? 0 : elementObjectPairs.size();
        	 
		for(int i = 0; i < count; i++) { // Iterate through each ElementObjectPair object,
			eObjectPair = (ElementObjectPair)elementObjectPairs.get(i);
			
			// Find the delegate.
			actorDelegate = getActorDelegate(exporterImporter, eObjectPair.element, importer);
			if (actorDelegate != null) {
				// Unlike _storeObjects, pre- and post-update pass the pair's object, not the
				// WTList entry. The objects list is used only by updateObjects.
				Object toBeUpdated = eObjectPair.object;
				importer.setCurrentObjId(eObjectPair.element);
				actorDelegate.preUpdate(exporterImporter, toBeUpdated, eObjectPair.element, importer, this);
			}
		}
		importer.setCurrentObjId(null);

		// calling updateObjects
		updatedObjects = updateObjects(exporterImporter, objects, elementObjectPairs, importer);
		
		// calling postUpdate
		for(int i = 0; i < count; i++) { // Iterate through each ElementObjectPair object,
				eObjectPair = (ElementObjectPair)elementObjectPairs.get(i);
				// Pairs whose object is null get no postUpdate call.
				if (eObjectPair.object != null) {
						actorDelegate = getActorDelegate(exporterImporter, eObjectPair.element, importer);
						if (actorDelegate != null) {
							Object updated = eObjectPair.object;
							importer.setCurrentObjId(eObjectPair.element);
							actorDelegate.postUpdate(exporterImporter, updated, eObjectPair.element, importer, this);
					}
				}
		}
		importer.setCurrentObjId(null);
    	return updatedObjects;
    }
    
    /**
     * <b>Note:  Deprecated.</b><br>
     * 
     * <p>
     * Please use {@link ActorTemplateForPersistable#_finalizeImportObject(ClassExporterImporter, boolean, List, Importer)}
     * instead.
     * </p>
     * <p>
     * <code>public Object _finalizeImportObject(ClassExporterImporter exporterImporter, boolean stored, Object object, IxbElement element, Importer importer)</code>
     * </p>
     * <p>
     * Calls finalizeImportObject on the ActorDelegate of the element, then calls
     * finalizeImportObject.
     * </p>
	 * @param exporterImporter
	 * 				The loop instance establishing respective overridable methods for import processing
	 * @param stored
	 * 				A boolean flag, true if object was stored in the DB, false if not.
	 * @param object
	 * 				The imported object.
	 * @param element
	 * 				The IxbElement of the object
	 * @param importer
	 * 				The top level importer instance
	 * @return A Object
	 * @throws WTException
     */ 
    public Object _finalizeImportObject(ClassExporterImporter exporterImporter, boolean stored, Object object, IxbElement element, Importer importer) throws WTException {
		LOGGER_DEPRECATION
				.warn(IxbHndHelper.getDeprecatedApiLogMsg(
						"_finalizeImportObject", this.getClass().getName()));

    	// Find the delegate.
    	ActorDelegate actorDelegate = getActorDelegate(exporterImporter, element, importer);
    	if (actorDelegate != null) {
    		// The delegate is finalized before the template, and the template's result is the one
    		// returned.
    		actorDelegate.finalizeImportObject(exporterImporter, stored, object, element, importer);
    	}
    	
    	return finalizeImportObject(stored, object, element, importer);
    }    
    
    /**
     * <p>
     * <code>public List<ElementObjectPair> _finalizeImportObject(ClassExporterImporter exporterImporter, boolean stored, List<ElementObjectPair> completedObjects, Importer importer)</code>
     * </p>
     * <p>
     * Calls finalizeImportObject on every ActorDelegate with the ElementObjectPairs
     * that belong to it, clears the delegate map and then calls finalizeImportObject.
     * </p>
	 * @param exporterImporter
	 * 				The loop instance establishing respective overridable methods for import processing
	 * @param stored
	 * 				A boolean flag, true if object was stored in the DB, false if not.
	 * @param completedObjects
	 * 				A List of {@link ElementObjectPair}.
	 * @param importer
	 * 				The top level importer instance
	 * @return List of ElementObjectPair
	 * @throws WTException
     */ 
    public List<ElementObjectPair> _finalizeImportObject(ClassExporterImporter exporterImporter, boolean stored, List<ElementObjectPair> completedObjects, Importer importer) throws WTException {
    	// The map is rebuilt from completedObjects only if no earlier step of this batch built it.
    	// Otherwise the groups from that earlier list are passed to the delegates.
    	Map<ActorDelegate,List<ElementObjectPair>> map = getActorDelegate(exporterImporter, completedObjects, importer);
    	Iterator<ActorDelegate> actorDelegates = null;
    	if(map != null) {
    		
	    	// Find the delegate.
	    	actorDelegates = map.keySet().iterator();
	    	while (actorDelegates.hasNext()) {
	    		ActorDelegate actorDelegate = actorDelegates.next();
	    		actorDelegate.finalizeImportObject(exporterImporter, stored, (List<ElementObjectPair>)map.get(actorDelegate), importer);
	    	}
    	}
    	// cleanup
    	_delegateAndElementsMap = null;
    	
    	return finalizeImportObject(stored, completedObjects, importer);
    }     
    
    /**
     * <p>
     * <code>public Object createObject(ClassExporterImporter exporterImporter, IxbElement object, Importer importer, Object preObject)</code>
     * </p>
     * <p>
     * Called by _createObject with the object found by
     * {@link ActorDelegate#findObject(ClassExporterImporter, IxbElement, Importer, ActorTemplateForPersistable)}.
     * The default implementation ignores preObject and calls
     * createObject(ClassExporterImporter, IxbElement, Importer).
     * </p>
     * @param exporterImporter The loop instance establishing respective overrideable methods for import processing
     * @param object The IxbElement.
     * @param importer The top level importer.
     * @param preObject The object found by the {@link ActorDelegate#findObject(ClassExporterImporter, IxbElement, Importer, ActorTemplateForPersistable)} method.
     * @return Return a instantiated object.
     * @throws WTException
     */
    public Object createObject(ClassExporterImporter exporterImporter, IxbElement object, Importer importer, Object preObject) throws WTException {
            // The found object is dropped here. A subclass that wants to reuse it must override
            // this four-argument form.
            return createObject(exporterImporter, object, importer);
    }

    /**
     * <p>
     * <code>public void previewObject(ClassExporterImporter exporterImporter, IxbElement object, Importer importer, Object preObject)</code>
     * </p>
     * <p>
     * Called by _previewObject with the object found by
     * {@link ActorDelegate#findObject(ClassExporterImporter, IxbElement, Importer, ActorTemplateForPersistable)}.
     * The default implementation ignores preObject and calls
     * previewObject(ClassExporterImporter, IxbElement, Importer).
     * </p>
     * @param exporterImporter The loop instance establishing respective overrideable methods for import processing
     * @param object The IxbElement.
     * @param importer The top level importer.
     * @param preObject The object found by the {@link ActorDelegate#findObject(ClassExporterImporter, IxbElement, Importer, ActorTemplateForPersistable)} method.
     * @throws WTException
     */
    public void previewObject(ClassExporterImporter exporterImporter, IxbElement object, Importer importer, Object preObject) throws WTException {
        previewObject(exporterImporter, object, importer);
    }
    
    // Protected methods and members to support getting a ActorDelegate.
    
    /*
     * Instance delegate member variable
     */
    protected ActorDelegate _delegate = null;
    
    /**
     * Returns the ActorDelegate registered for the current action, the delegate name
     * from the importer's context data and the class of the exporter/importer or one
     * of its superclasses.  The result is kept in _delegate and returned on later calls.
     * @param exporterImporter The loop instance from the current IXB action.
     * @param object The IxbElement in the current process.
     * @param importer The top level importer.
     * @return The registered ActorDelegate, or a DefaultActorDelegate if none was found
     *         or no delegate name is set.
     * @throws WTException
     */
    protected ActorDelegate getActorDelegate(ClassExporterImporter exporterImporter, IxbElement object, Importer importer) throws WTException {
    	final String delimeter = "|";
    	
    	String action = IxbHndHelper.getActionName(object, importer);
    	String delegateType = importer.getContextData().getDelegateName();
    	String ixbActorName = null;
    	Class thisClass = exporterImporter.getClass();
    	
    	// The delegate is resolved only once per actor instance. Whatever action, delegate name
    	// and exporter class the first call sees decides the delegate returned for every later
    	// element, so the object argument affects only that first lookup.
    	if (_delegate == null) {
    		
			if (delegateType != null) {
	    		while (thisClass != null) {
	    			ixbActorName = thisClass.getName();
	    			/*
	    			 * the key is
	    			 * <Action Name>|<Delegate Name>|<Actor ClassName>
	    			 */
	    			final String classId = action + delimeter + delegateType + delimeter + ixbActorName;
	    			// The service key is action, delegate name and class name joined by "|". For
	    			// example, an action "A", a delegate "D" and the class x.Y give "A|D|x.Y". A
	    			// miss retries with each superclass name, up to and including
	    			// java.lang.Object.
	    			_delegate = (ActorDelegate)DefaultServices.getService(null, ActorDelegate.class, classId);
	        		if ( _delegate != null) {
	        			break;
	        		}
	        		thisClass = thisClass.getSuperclass();
	    		}
			}
			
			// A DefaultActorDelegate is used when no delegate name is set or no class in the
			// hierarchy has a registered delegate. After this point _delegate is never null, so
			// the null checks in callers never skip a delegate once this method has run.
			if (_delegate == null || delegateType == null) {
				_delegate = new DefaultActorDelegate();
			}

    	}
    	
    	return _delegate;
    }
    
    /**
     * Groups the ElementObjectPairs by the ActorDelegate they share.  It is set
     * to null again by _finalizeImportObject(ClassExporterImporter, boolean, List, Importer).
     */
    protected Map<ActorDelegate, List<ElementObjectPair>> _delegateAndElementsMap = null;
    
    /*
     * Builds _delegateAndElementsMap on the first call and returns it.
     */
	protected Map<ActorDelegate, List<ElementObjectPair>> getActorDelegate(
			ClassExporterImporter exporterImporter,
			List<ElementObjectPair> elementObjectPair,
			Importer importer) throws WTException {
		ActorDelegate actorDelegate = null;
		
		// The grouping is built only on the first call and reused until _finalizeImportObject
		// clears it. Later calls with a different list get the groups of the first list, not their
		// own. A null list on that first call throws a NullPointerException.
		if (_delegateAndElementsMap == null) {
			_delegateAndElementsMap = new HashMap<ActorDelegate, List<ElementObjectPair>>();
			Iterator<ElementObjectPair> iterator = elementObjectPair.iterator();
			while (iterator.hasNext()) {
				ElementObjectPair eligibleEObject = iterator.next();
				actorDelegate = getActorDelegate(exporterImporter, eligibleEObject.element, importer);
				// ActorDelegate instances are used as HashMap keys. Because every element resolves
				// to the same cached _delegate, all pairs end up in one group.
				List<ElementObjectPair> eoPairs = _delegateAndElementsMap.get(actorDelegate);
				if (eoPairs == null) {
					eoPairs = new ArrayList<ElementObjectPair>();
					_delegateAndElementsMap.put(actorDelegate, eoPairs);
				}
				eoPairs.add(eligibleEObject);
			}
		}
		
		return _delegateAndElementsMap; 
	}
}
