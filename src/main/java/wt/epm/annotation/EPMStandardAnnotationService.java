package wt.epm.annotation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.delegate.EPMOperationDelegate;
import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.ndi.EPMNDStructAddMatchingAnnotation;
import wt.epm.ndi.EPMNDStructReplaceAnnotation;
import wt.epm.ndi.EPMNDStructUpdateMatchingAnnotation;
import wt.epm.ndi.EPMNDStructureAnnotation;
import wt.epm.query.Query;
import wt.epm.query.QueryException;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.locks.Lockable;
import wt.method.MethodContext;
import wt.pom.ObjectLockedException;
import wt.pom.Transaction;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class EPMStandardAnnotationService extends StandardManager implements
		EPMAnnotationService, Serializable {

	private static final String RESOURCE = "wt.epm.annotation.annotationResource";
	private static final String CLASSNAME = EPMStandardAnnotationService.class
			.getName();
	private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
	private static final EPMLogger logger = EPMLogger
			.getLogger(EPMStandardAnnotationService.class);
	private static final String CHANGE_STRUCTURE_ANNOTATION_KEY = "ChangeStructureAnnotationKey";

	public EPMStandardAnnotationService() {
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	protected void initialize() throws WTException {
		super.initialize();
	}

	public void registerEvents(ManagerService ms) {
	}

	protected void dispatchVetoableEvent(String s, Lockable lockable) throws WTException,
			WTPropertyVetoException {
	}

	protected void performStartupProcess() throws ManagerException {

		// Veto listeners run before persistence operations, so a thrown exception cancels the
		// modify, store or delete of annotation objects.
		ServiceEventListenerAdapter listener = new ServiceEventListenerAdapter(
				getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event)
					throws WTException {
				WTCollection targetObjects = (WTCollection) ((PersistenceManagerEvent) event)
						.getEventTarget();
				EPMStandardAnnotationService.this
						.validateAnnotationPermissions(targetObjects);
			}
		};
		// To modify annotatable objects & it's sub-class.
		getManagerService().addEventListener(listener,
				PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
		ServiceEventListenerAdapter listener2 = new ServiceEventListenerAdapter(
				getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event)
					throws WTException {
				WTCollection targetObjects = (WTCollection) ((PersistenceManagerEvent) event)
						.getEventTarget();
				// The id is set before the permission check, so links that are about to be stored
				// carry it when they are inserted.
				EPMStandardAnnotationService.this
						.setUniqueNDIdOnStore(targetObjects);
				EPMStandardAnnotationService.this
						.validateAnnotationPermissions(targetObjects);
			}
		};
		// To store annotatable objects & it's sub-class and also created annotation record.
		getManagerService().addEventListener(listener2,
				PersistenceManagerEvent.generateEventKey("PRE_STORE"));
		ServiceEventListenerAdapter listener3 = new ServiceEventListenerAdapter(
				getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event)
					throws WTException {
				WTCollection targetObjects = (WTCollection) ((PersistenceManagerEvent) event)
						.getEventTarget();
				EPMStandardAnnotationService.this
						.validateAnnotationPermissions(targetObjects);
			}
		};
		// To delete created annotation record.
		getManagerService().addEventListener(listener3,
				PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
		ServiceEventListenerAdapter listener4 = new ServiceEventListenerAdapter(
				getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event)
					throws WTException {
				WTValuedMap sourceMap = (WTValuedMap) ((PersistenceManagerEvent) event)
						.getEventTarget();
				WTValuedMap targetMap = (WTValuedMap) ((PersistenceManagerEvent) event)
						.getEventTarget();

				// The COPY_LINK event target maps originals to copies. Annotations are copied only
				// when the copies include annotatables.
				if (targetMap.wtKeySet().containsInstance(
						EPMStructureAnnotatable.class))
					EPMStandardAnnotationService.this
							.processCopyAnnotatableEvent(targetMap);
			}
		};
		// To copy annotatable.
		getManagerService().addEventListener(listener4,
				PersistenceManagerEvent.generateEventKey("COPY_LINK"));
	}
	
	public static EPMStandardAnnotationService newEPMStandardAnnotationService() throws WTException {
		EPMStandardAnnotationService instance = new EPMStandardAnnotationService();
		instance.initialize();
		return instance;
	}
	
	/**
	 * Comparator that uses the EPMStructureAnnotation.annotationSeq attribute
	 * to compare two EPMStructureAnnotation objects.
	 */
	private final static Comparator ANNOTATION_SEQ_COMPARATOR =
	new Comparator()
	{
		public int compare(Object annotation1, Object annotation2)
		{
			if (   !(annotation1 instanceof EPMStructureAnnotation)
				|| !(annotation2 instanceof EPMStructureAnnotation))
			{
				// A non-annotation argument sorts before the other one, so mixed arrays still sort
				// without a ClassCastException.
				return -1;
			}
			
			// Equal sequence values return 0, so ties keep their existing relative order.
			int result =
				(   ((EPMStructureAnnotation)annotation1).getAnnotationSeq()
				  < ((EPMStructureAnnotation)annotation2).getAnnotationSeq() ? -1
					: (   ((EPMStructureAnnotation)annotation1).getAnnotationSeq()
						> ((EPMStructureAnnotation)annotation2).getAnnotationSeq() ? 1
							: 0)  );
			return result;
		}
	};


	/*****************************************************************************
	 * EPMAnnotationService
	 ****************************************************************************/
	/**
	 * Adds information to an EPM object indicating how it is to be included in
	 * packaged documents. An EPMStructureAnnotation object, representing the
	 * annotation information, is persisted to the database and linked to the EPM
	 * object being annotated.
	 * <p>
	 * This method delegates to {@link #addStructureAnnotations(WTKeyedMap)}.
	 * <p>
	 * This method should not be called if an annotation already exists for the EPM
	 * object being annotated. In this case,
	 * {@link #changeStructureAnnotations(WTKeyedMap)} should be called instead.
	 *
	 * @param annotatableObject  the EPM object to annotate
	 * @param annotation         information about the annotation
	 *
	 * @return instance of {@link EPMStructureAnnotatable}
	 *
	 * @exception  EPMNonOverrideableConflictException
	 *                 If the annotation information is not valid.
	 * @exception  WTException
	 *                 If the annotation or the annotatable object is null, or
	 *                 an unexpected error occurs.
	 */
	public EPMStructureAnnotatable addStructureAnnotation(
			EPMStructureAnnotatable annotatableObject, EPMNDStructureAnnotation annotation)
			throws WTException {

		// Both the annotatable and the annotation are required here; the batch method does not
		// check for null itself.
		if ((annotation == null) || (annotatableObject == null)) {
			if (logger.isDebugEnabled()) {
				logger.debug("ERROR: annotation = " + annotation
						+ " , structAnnotatable = " + annotatableObject);
			}
			throw new WTException(
					"Structure annotation or annotatable is not appropriate.");
		}

		WTKeyedHashMap structAnnotationMap = new WTKeyedHashMap();
		ArrayList annotationList = new ArrayList();
		annotationList.add(annotation);
		structAnnotationMap.put(annotatableObject, annotationList);
		EPMStructureAnnotatable annotatableReturned = null;

		WTCollection processedObjects = addStructureAnnotations(structAnnotationMap);
		Iterator itrProcessedObjects = processedObjects.persistableIterator();
		// The batch result is a set, so with one key the first element is the annotatable that was
		// passed in, or null if nothing was returned.
		if (itrProcessedObjects.hasNext())
			annotatableReturned = (EPMStructureAnnotatable) itrProcessedObjects
					.next();
		return annotatableReturned;
	}

	/**
	 * Adds information to EPM objects indicating how the annotated objects should
	 * be included in packaged documents. An EPMStructureAnnotation object,
	 * representing the annotation information, is persisted to the database and
	 * linked to the EPM object being annotated.
	 * <p>
	 * The keys of the specified map are the EPM objects being annotated.
	 * <p>
	 * The values of the specified map are <code>List</code> objects representing
	 * all of the annotations for each EPM object. The contents of each list must
	 * be EPMNDStructureAnnotation objects.
	 * <p>
	 * The types of the <code>EPMNDStructureAnnotation</code> objects in each list
	 * are expected to be one of:<br>
	 *   ADD_PACKAGED,<br>
	 *   ADD_UNPLACED,<br>
	 *   REPLACE_BY_FT,<br>
	 *   REPLACE_AUTOMATIC,<br>
	 *   REPLACE_BY_INTCHGRP,<br>
	 *   REPLACE_BY_LAYOUT,<br>
	 *   ADD_MATCHING,<br>
	 *   UPDATE_MATCHING.<br>
	 * <p>
	 * The annotation type values <code>ADD_PACKAGED</code> and
	 * <code>ADD_UNPLACED</code> specify that the annotated object is to be placed
	 * in or included (but not placed in) the packaged document, respectively.
	 * <p>
	 * The annotation types <code>REPLACE_BY_FT</code>,
	 * <code>REPLACE_AUTOMATIC</code>, <code>REPLACE_BY_INTCHGRP</code> and
	 * <code>REPLACE_BY_LAYOUT</code> are used to indicate that the annotated
	 * object should not be placed in the package but should instead be replaced
	 * by another specified object. The additional information needed by these
	 * annotation types consists of a CAD document name, a master object to use as
	 * a replacement object and, in the cases of the latter two annotation types,
	 * a master object to trigger the use of the specified replacement object.
	 * <p>
	 * The annotation types <code>ADD_MATCHING</code> and
	 * <code>UPDATE_MATCHING</code> need a source and a target interface.
	 * <p>
	 * This method should not be called if an annotation already exists for the EPM
	 * objects being annotated. In this case,
	 * {@link #changeStructureAnnotations(WTKeyedMap)} should be called instead.
	 *
	 * @param structAnnotationMap  a map of EPM objects to their associated
	 *                             annotation information
	 *
	 * @return instance of {@link WTCollection} containing the annotated objects
	 *
	 * @exception  EPMNonOverrideableConflictException  If the annotation
	 *      information is not valid.
	 * @exception  WTException  If an annotated object is locked or an
	 *      unexpected error occurs.
	 */
	public WTCollection addStructureAnnotations(WTKeyedMap structAnnotationMap)
			throws WTException {
		Object[] messageArgs;

		WTCollection processedObjects = new WTHashSet();
		WTCollection linksToSave=new WTHashSet();
		WTCollection dataToSave=new WTHashSet();
		
		// Validation and the permission check run before the transaction starts, so invalid input
		// fails without taking any locks.
		validateAnnotationData(structAnnotationMap);
		Transaction trx = null;
		try {
			// Start System-Level Transaction
			trx = new Transaction();
			trx.start();
			
			Iterator iterator = null;
			Iterator itrAddedMap = null;

			// Lock all persistent EPMStructureAnnotatable objects
			WTHashSet lockedObjects_ = new WTHashSet();
			WTKeyedMap addedObjects = new WTKeyedHashMap();

			WTCollection structAnnotatables = structAnnotationMap.wtKeySet();
			iterator = structAnnotatables.persistableIterator();
			// Persistent annotatables are locked one by one. Lock failures are collected rather
			// than thrown immediately, so a single error lists every locked object. Objects not
			// yet persisted cannot be locked and are skipped.
			while(iterator.hasNext()){
				EPMStructureAnnotatable e = (EPMStructureAnnotatable) iterator.next();
				try{
					if(PersistenceHelper.isPersistent(e)){
						PersistenceServerHelper.manager.lock(e);
					}
				}catch(ObjectLockedException ole){
					lockedObjects_.add(e);
				}
			}
			if (lockedObjects_.size() > 0){
				messageArgs = new Object[] {new LocalizableMessageCollection(
						Arrays.asList(IdentityFactory
								.getDisplayIdentifiers(lockedObjects_)))};
				throw new WTException("wt.epm.annotation.annotationResource",
						"227", messageArgs);
			}

			// For each mapped EPMStructureAnnotatable, check that its annotation types are allowed.
            WTHashSet annotatables = new WTHashSet();
            iterator = structAnnotationMap.wtKeySet().persistableIterator();
			while(iterator.hasNext()){
				EPMStructureAnnotatable structAnnotatable = (EPMStructureAnnotatable) iterator.next();
				ArrayList annotationLink = (ArrayList) structAnnotationMap.get(structAnnotatable);
				Iterator itrAL = annotationLink.iterator();
				while (itrAL.hasNext()) {
					EPMNDStructureAnnotation annotation = (EPMNDStructureAnnotation) itrAL.next();
					EPMStructureAnnotationType type = annotation.getType();
					// Type restrictions are checked only for member links; other annotatables
					// accept any type here.
					if (structAnnotatable instanceof EPMMemberLink) {
						EPMOperationWrapper.checkStructureAnnotationTypeAllowed(structAnnotatable, type);
					}
				}
				annotatables.add(structAnnotatable);
			}
			
			//For each EPMStructureAnnotatable among the mapped EPMStructureAnnotatable,
            // check if it is supported to add multiple annotations
			WTKeyedMap annotationsAlreadyExist = getStructureAnnotations(annotatables);
			iterator = annotationsAlreadyExist.wtKeySet().persistableIterator();
			while(iterator.hasNext()){
				EPMStructureAnnotatable structAnnotatable = (EPMStructureAnnotatable) iterator.next();
				EPMStructureAnnotation annotationsExist[]=(EPMStructureAnnotation[]) annotationsAlreadyExist.get(structAnnotatable);
				if (annotationsExist != null && annotationsExist.length > 0)
					EPMOperationWrapper.checkMultipleStructureAnnotationsAllowed(structAnnotatable);
			}

			//For each structure annotation, build the annotation and its data and collect invalid ones.
			ArrayList errorList = new ArrayList();
			iterator = structAnnotationMap.wtKeySet().persistableIterator();
			while(iterator.hasNext()){
				EPMStructureAnnotatable structAnnotatable = (EPMStructureAnnotatable) iterator.next();
				ArrayList annotationLink = (ArrayList) structAnnotationMap.get(structAnnotatable);
				ArrayList savedAnnotationLink = new ArrayList();
                Iterator itrAL = annotationLink.iterator();
                while (itrAL.hasNext()) {
                    EPMNDStructureAnnotation annotation =  (EPMNDStructureAnnotation)itrAL.next();
                    EPMStructureAnnotationType type = annotation.getType();
                    EPMStructureAnnotation structAnnotLink=EPMStructureAnnotation.newEPMStructureAnnotation();
                    try{
                    	structAnnotLink.setAnnotationType(type);
                    }catch(WTPropertyVetoException ex){
                    	throw new WTException(ex);
                    }
                    if(type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("ADD_MATCHING"))){
                    	try{
                    		String sourceInterface = ((EPMNDStructAddMatchingAnnotation)annotation).getSourceInterface();
                    		String targetInterface = ((EPMNDStructAddMatchingAnnotation)annotation).getTargetInterface();
                    		if(sourceInterface == null || targetInterface == null){
                    			if(logger.isDebugEnabled())
                    				logger.debug("ERROR: sourceInterface = " + sourceInterface + " , targetIterface = "+ targetInterface);
                    			messageArgs = new Object[] { 
                    						type, IdentityFactory.getDisplayIdentity(structAnnotatable)};
                    			errorList.add(new WTException(EPMRESOURCE, EPMResource.ANNOTATION_INTERFACE_NOT_FOUND, messageArgs));
                    		}
                    		else{
                    			EPMStructAnnotationAddMatchingData rep=EPMStructAnnotationAddMatchingData.newEPMStructAnnotationAddMatchingData();
                    			rep.setSourceInterface(sourceInterface);
                    			rep.setTargetInterface(targetInterface);
                    			dataToSave.add(rep);
                    			structAnnotLink.setData(rep);
                    		}
                    	}catch(WTPropertyVetoException wtpve){
                    		throw new WTException(wtpve);                    		
                    	}
                    }else if(type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("UPDATE_MATCHING"))){
                    	try{
                    		String sourceInterface = ((EPMNDStructUpdateMatchingAnnotation)annotation).getSourceInterface();
                    		String targetInterface = ((EPMNDStructUpdateMatchingAnnotation)annotation).getTargetInterface();
                    		if(sourceInterface == null || targetInterface == null){
                    			if(logger.isDebugEnabled())
                    				logger.debug("ERROR: sourceInterface = " + sourceInterface + " , targetIterface = "+ targetInterface);
                    			messageArgs = new Object[] { 
                    						type, IdentityFactory.getDisplayIdentity(structAnnotatable)};
                    			errorList.add(new WTException(EPMRESOURCE, EPMResource.ANNOTATION_INTERFACE_NOT_FOUND, messageArgs));
                    		}
                    		else{
                    			// UPDATE_MATCHING stores its interfaces in the same add-matching
                    			// data type as ADD_MATCHING. The copy handler depends on this when
                    			// it casts both types to that class.
                    			EPMStructAnnotationAddMatchingData rep=EPMStructAnnotationAddMatchingData.newEPMStructAnnotationAddMatchingData();
                    			rep.setSourceInterface(sourceInterface);
                    			rep.setTargetInterface(targetInterface);
                    			dataToSave.add(rep);
                    			structAnnotLink.setData(rep);
                    		}
                    	}catch(WTPropertyVetoException wtpve){
                    		throw new WTException(wtpve);                    		
                    	}
                    }else if(type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("REPLACE_AUTOMATIC")) 
                    		|| (type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("REPLACE_BY_FT")))){
                    	try{
                    		String cadName = ((EPMNDStructReplaceAnnotation)annotation).getReplaceByCADName();
                    		ObjectIdentifier replaceByOid = ((EPMNDStructReplaceAnnotation)annotation).getReplaceByMasterId();
                    		// A null master id is treated like a missing master and reported as a
                    		// validation error instead of failing the refresh.
                    		EPMDocumentMaster replaceByMaster = replaceByOid==null?null:(EPMDocumentMaster)PersistenceHelper.manager.refresh(replaceByOid);
                        	if (cadName == null  || replaceByMaster == null) {
                        		messageArgs = new Object[] { 
        				                    type, IdentityFactory.getDisplayIdentity(structAnnotatable)};
                            	errorList.add(new WTException(EPMRESOURCE, EPMResource.ANNOTATION_INTERFACE_NOT_FOUND, messageArgs));
                        	}else{
                        		EPMStructAnnotationReplaceData rep=EPMStructAnnotationReplaceData.newEPMStructAnnotationReplaceData();
                        		rep.setReplaceBy(replaceByMaster);
                        		// Automatic and feature-table replacements never carry a
                        		// replace-using master.
                        		rep.setReplaceUsing(null);
                        		dataToSave.add(rep);
                        		structAnnotLink.setData(rep);
                        	}
                    	}catch(WTPropertyVetoException wtpve){
                    		throw new WTException(wtpve);                    		
                    	}
                    }else if(type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("REPLACE_BY_INTCHGRP")) 
                    		|| (type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("REPLACE_BY_LAYOUT")))){
                    	try{
                    		String cadName = ((EPMNDStructReplaceAnnotation)annotation).getReplaceByCADName();
                    		
                    		ObjectIdentifier replaceByOid = ((EPMNDStructReplaceAnnotation)annotation).getReplaceByMasterId();
                    		EPMDocumentMaster replaceByMaster = replaceByOid==null?null:(EPMDocumentMaster)PersistenceHelper.manager.refresh(replaceByOid);

                    		ObjectIdentifier replaceUsingOid = ((EPMNDStructReplaceAnnotation)annotation).getReplaceUsingMasterId();
                    		EPMDocumentMaster replaceUsingMaster=replaceUsingOid==null?null:(EPMDocumentMaster)PersistenceHelper.manager.refresh(replaceUsingOid);

                    		// Interchange and layout replacements need all three values: a CAD
                    		// name, a replace-by master and a replace-using master.
                    		if (cadName == null || replaceByMaster == null || replaceUsingMaster == null) {
                    			messageArgs = new Object[] { 
                    					type, IdentityFactory.getDisplayIdentity(structAnnotatable)};
                    			errorList.add(new WTException(EPMRESOURCE, EPMResource.ANNOTATION_INTERFACE_NOT_FOUND, messageArgs));
                    		}else{
                    			EPMStructAnnotationReplaceData rep=EPMStructAnnotationReplaceData.newEPMStructAnnotationReplaceData();
                    			rep.setReplaceBy(replaceByMaster);
                    			rep.setReplaceUsing(replaceUsingMaster);
                    			dataToSave.add(rep);
                    			structAnnotLink.setData(rep);
                    		}  
                    	}catch(WTPropertyVetoException wtpve){
                    		throw new WTException(wtpve);                    		
                    	}
                    }
                    savedAnnotationLink.add(structAnnotLink);
                }
                addedObjects.put(structAnnotatable, savedAnnotationLink);
			}
			// All annotations are built first so every invalid entry is reported together. The
			// whole transaction is rolled back when any invalid entry is found.
			if (errorList.size() > 0) {
				throw new EPMNonOverrideableConflictException(errorList,
						new WTMessage(EPMRESOURCE, EPMResource.CREATE_ANNOTATIONS_FAILED, null));
			}			
			
			
			// Must run before sequences are assigned, because new member links are persisted here
			// and the sequence query needs their object identifier.
			try {
				processedObjects = processAnnotatable(addedObjects);
			}catch(WTPropertyVetoException e){
				throw new WTException(e);
			}
			
			
            itrAddedMap = addedObjects.wtKeySet().persistableIterator();            
            while (itrAddedMap.hasNext()) {
                EPMStructureAnnotatable structAnnotatable = (EPMStructureAnnotatable) itrAddedMap.next();
                ArrayList annotationLink = (ArrayList) addedObjects.get(structAnnotatable);
                // The maximum sequence is read from the database once per annotatable. The new
                // annotations are saved only after this loop, so later ones continue from it.
                int seq=getLastestAnnotationSeq(structAnnotatable);
                Iterator itrAL = annotationLink.iterator();
                while (itrAL.hasNext()) {
                    EPMStructureAnnotation annotation =  (EPMStructureAnnotation)itrAL.next();
                    // Add one to the max annotation sequence, and use that for the value of this
                    // new annotation
                    seq++;
                    
                    try {
                        annotation.setAnnotationSeq(seq);
                        annotation.setAnnotatable(structAnnotatable);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                    linksToSave.add(annotation);
                }
            }
            
            // Data rows are saved before the annotations that reference them through setData.
            if(dataToSave.size()>0){
            	PersistenceHelper.manager.save(dataToSave);
            }
            if(linksToSave.size()>0){
            	PersistenceHelper.manager.save(linksToSave);
            }
            
			trx.commit();
			trx = null;

		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}		
		return processedObjects;
	}
	

	/**
	 * Removes the annotations from an EPM object.
	 * <p>
	 * This method delegates to {@link #abortAnnotation(WTCollection)}.
	 *
	 * @param structAnnotatable  EPM object to abort annotation for
	 *
	 * @return  the EPM object associated with the aborted annotation
	 *
	 * @exception  WTException
	 *                 If the object has no annotation or an unexpected error occurs.
	 */
	public EPMStructureAnnotatable abortAnnotation(
			EPMStructureAnnotatable structAnnotatable) throws WTException {

		WTCollection structAnnotatables = new WTHashSet();
		structAnnotatables.add(structAnnotatable);

		structAnnotatables = abortAnnotation(structAnnotatables);

		Iterator itrAtables = structAnnotatables.persistableIterator(
				EPMStructureAnnotatable.class, true);

		// Assumes the single object comes back. The batch method throws for objects without
		// annotations, so next() is not reached on an empty result.
		return (EPMStructureAnnotatable) itrAtables.next();
	}

	/**
	 * Removes the annotations from EPM objects.
	 * <p>
	 * The specified collection must contain EPMStructureAnnotatable objects,
	 * each of which must already have at least one annotation.
	 * <p>
	 * If an object has an "add" annotation, the annotated object itself is
	 * deleted. Otherwise all of its annotations are deleted and, if the object
	 * is an instance of {@link EPMMemberLink}, its "annotated" attribute is set
	 * to false and persisted.
	 *
	 * @param annotatables  instance of {@link WTCollection} that holds EPM objects
	 *                      to abort annotation for
	 *
	 * @return  the processed EPMStructureAnnotatable objects
	 *
	 * @exception  WTException
	 *                 If an object has no annotation or an unexpected error occurs.
	 */
	public WTCollection abortAnnotation(WTCollection annotatables)
			throws WTException {
		Object[] argArray;
		Iterator itrAtables;

		// Get map of structure annotations for the EPMStructureAnnotatable
		// objects.
		WTKeyedMap keyedMap = getStructureAnnotations(annotatables);

		// Collect the EPMStructureAnnotatable objects without annotations.
		WTHashSet objectsWithoutAnnotations = new WTHashSet();

		itrAtables = annotatables.persistableIterator(
				EPMStructureAnnotatable.class, true);
		while (itrAtables.hasNext()) {
			EPMStructureAnnotatable obj = (EPMStructureAnnotatable) itrAtables
					.next();

			EPMStructureAnnotation[] annotations = (EPMStructureAnnotation[]) keyedMap
					.get(obj);
			// A missing map entry and an empty array are treated alike: both count as "no
			// annotation" and abort the whole call before any transaction starts.
			if (annotations == null || annotations.length == 0) {
				objectsWithoutAnnotations.add(obj);				
			}
		}

		if (!objectsWithoutAnnotations.isEmpty()) {
			argArray = new Object[] { new LocalizableMessageCollection(
					Arrays.asList(IdentityFactory
							.getDisplayIdentifiers(objectsWithoutAnnotations))) };
			throw new WTException(EPMRESOURCE, EPMResource.OBJECTS_WITHOUT_ANNOTATIONS, argArray);
        }  

		Transaction trx = null;
		try {
			// Start System-Level Transaction
			trx = new Transaction();
			trx.start();

			// The objects returned by this method.
			WTHashSet abortedObjs = new WTHashSet();
			WTHashSet uaobjsToSave = new WTHashSet();
			WTHashSet annotationsToDelete = new WTHashSet();
			WTHashSet objectsToUnannotated = new WTHashSet();

			itrAtables = annotatables.persistableIterator(
					EPMStructureAnnotatable.class, true);

			while (itrAtables.hasNext()) {
				EPMStructureAnnotatable sa = (EPMStructureAnnotatable) itrAtables
						.next();

				EPMStructureAnnotation[] annotations = (EPMStructureAnnotation[]) keyedMap
						.get(sa);

				// Iterate over each annotation for sa.
				boolean hasAddAnnotation = false;
				for (int i = 0; i < annotations.length; i++) {
					EPMStructureAnnotationType type = annotations[i]
							.getAnnotationType();

					// An object with an "add" annotation is deleted as a whole.
					if (isAddAnnotation(type)) {
						hasAddAnnotation = true;
						uaobjsToSave.add(sa);
					}
				} // for
				if (!hasAddAnnotation) {
					annotationsToDelete.addAll(Arrays.asList(annotations));
					if (sa instanceof EPMMemberLink) {
						try {
							((EPMMemberLink) sa).setAnnotated(false);
							objectsToUnannotated.add(sa);
						} catch (WTPropertyVetoException e) {
							throw new WTException(e);
						}
					}
				}
				abortedObjs.add(sa);
			} // while

			// Delete all structure annotations that were successfully aborted.
			if (!annotationsToDelete.isEmpty()) {
				// Annotation rows are deleted before the annotated objects, and unannotated links
				// are saved last.
				PersistenceHelper.manager.delete(annotationsToDelete);
			}

			// Delete the annotated objects that had an "add" annotation.
			if (!uaobjsToSave.isEmpty()) {
				PersistenceHelper.manager.delete(uaobjsToSave);
			}

			// Save the member links that are no longer annotated.
			if (!objectsToUnannotated.isEmpty()) {
				PersistenceHelper.manager.save(objectsToUnannotated);
			}			

			trx.commit();
			trx = null;

			return abortedObjs;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
	}

	/**
	 * Changes the annotation information of previously annotated EPM objects.
	 * <p>
	 * The specified map cannot be null.
	 * <p>
	 * The keys of the specified map are the annotated EPM objects. The values
	 * are maps from an existing EPMStructureAnnotation of that object to the
	 * new EPMNDStructureAnnotation that should replace it.
	 * <p>
	 * To successfully change the annotation information, each existing
	 * annotation must belong to the annotated object, its type must be
	 * ADD_UNPLACED and the type of the new annotation must be ADD_PACKAGED.
	 * The existing annotations are deleted and the new ones are added.
	 *
	 * @param map  a map of annotated EPM objects to their annotation changes
	 *
	 * @return collection containing the EPM objects processed by this method
	 *
	 * @exception  EPMNonOverrideableConflictException  If a requested change
	 *      is not valid.
	 * @exception  WTException  If an unexpected error occurs.
	 */
	public WTCollection changeStructureAnnotations(WTKeyedMap map)
			throws WTException {

		Transaction trx = null;
		Object[] messageArgs;

		try {

			// This marker lets validateAnnotationData accept add annotations on already persisted
			// objects during the nested addStructureAnnotations call. It is removed in finally so
			// it never leaks into later calls on the same method context.
			MethodContext.getContext().put(
					CHANGE_STRUCTURE_ANNOTATION_KEY,
					CHANGE_STRUCTURE_ANNOTATION_KEY);
			// Start System-Level Transaction
			trx = new Transaction();
			trx.start();
			ArrayList errors = new ArrayList();
			WTCollection output = new WTHashSet();

			Iterator iterator = null;

            WTCollection deleteObjects = new WTHashSet();          
			WTKeyedHashMap addObjects = new WTKeyedHashMap();
            
            WTKeyedMap allAnnotations = getStructureAnnotations(map.wtKeySet());
            
            iterator = map.wtKeySet().persistableIterator(
							EPMStructureAnnotatable.class, true);
			while (iterator.hasNext()) {
				EPMStructureAnnotatable structAnnotatable = (EPMStructureAnnotatable) iterator
						.next();
 	            
				WTHashSet existingObjs = new WTHashSet();
				if(allAnnotations.get(structAnnotatable) != null){
					existingObjs.addAll(Arrays.asList((EPMStructureAnnotation[])allAnnotations.get(structAnnotatable)));
				}	
				
                WTKeyedHashMap annotationLink = (WTKeyedHashMap) map.get(structAnnotatable);
                Iterator itrAL = annotationLink.wtKeySet().persistableIterator();
                while (itrAL.hasNext()) {
                	EPMStructureAnnotation existingAnnotation =  (EPMStructureAnnotation)itrAL.next();
                	
                	// The existing annotation must be one that is currently linked to this
                	// annotatable; otherwise the pair is reported and skipped.
                	if(!existingObjs.contains(existingAnnotation)){
                		messageArgs = new Object[] { 
				                IdentityFactory.getDisplayIdentity(structAnnotatable)};
                		errors.add(new WTException(EPMRESOURCE, EPMResource.ANNOTATION_NOT_ON_ANNOTATABLE, messageArgs));
                		continue;
                	}
                	
                	EPMNDStructureAnnotation newAnnotation =  (EPMNDStructureAnnotation) annotationLink.get(existingAnnotation);
                	EPMStructureAnnotationType existingType = existingAnnotation.getAnnotationType();
                    EPMStructureAnnotationType newType = newAnnotation.getType();
                    
                    // Only an ADD_UNPLACED to ADD_PACKAGED change is accepted; any other pair is
                    // reported as an error.
                    if (!existingType.equals(
                                    EPMStructureAnnotationType.toEPMStructureAnnotationType("ADD_UNPLACED"))
                                    || !newType.equals(
                                    EPMStructureAnnotationType.toEPMStructureAnnotationType("ADD_PACKAGED"))){
                        messageArgs = new Object[] { 
		                		IdentityFactory.getDisplayIdentity(structAnnotatable)};
                        errors.add(new WTException(EPMRESOURCE, EPMResource.ANNOTATION_CHANGE_NOT_ALLOWED, messageArgs));
                        continue;
                    }
                    	
                    deleteObjects.add(existingAnnotation);
                    ArrayList ao=(ArrayList) addObjects.get(structAnnotatable);
                    if(ao==null){
                    	ao=new ArrayList();
                    	addObjects.put(structAnnotatable, ao);
                    }
                	ao.add(newAnnotation);
                	                	
                }
                
			} // while

			if (errors.size() > 0) {
				throw new EPMNonOverrideableConflictException(errors,
						new WTMessage(EPMRESOURCE, EPMResource.CHANGE_ANNOTATIONS_FAILED, null));
			}

			// Delete the annotations being replaced.
			if(deleteObjects.size()>0){
				// Replaced annotations are deleted before the new ones are added, inside the same
				// transaction. A failure in the nested add therefore rolls back the delete as
				// well.
				PersistenceHelper.manager.delete(deleteObjects);
			}

			if (addObjects.size() > 0) {
				// Add any modified annotations
				output.addAll(addStructureAnnotations(addObjects));
			}
			trx.commit();
			trx = null;

			return output;

		} finally {
			MethodContext.getContext().remove(CHANGE_STRUCTURE_ANNOTATION_KEY);
			if (trx != null) {
				trx.rollback();
			}
		}

	}

	private int getMinIdentifier(EPMDocument doc) throws QueryException {
		ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(doc);
		String queryString = "select min(ml.identifier) from wt.epm.structure.EPMMemberLink ml where ml.roleAObjectRef.key.id = :id";
		Query query = new Query(queryString);
		query.setParam("id", oid.getId() );
		QueryResult result = query.execute();
		int minIdentifier = 0;
		int defaultIdentifier = 0;
		// An aggregate query returns one row. With no matching links the value is null, and the
		// result then falls back to 0.
		if (result.size() == 1 && result.hasMoreElements()) {
			Object[] prop = (Object[]) result.nextElement();
			minIdentifier = prop[0] == null ? defaultIdentifier: ((BigDecimal) prop[0]).intValue();
		} 
		return minIdentifier;
	}
	
	private int getMaxIdentifier(EPMDocument doc) throws QueryException {
		ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(doc);
		String queryString = "select max(ml.identifier) from wt.epm.structure.EPMMemberLink ml where ml.roleAObjectRef.key.id = :id";
		Query query = new Query(queryString);
		query.setParam("id",oid.getId());
		QueryResult result = query.execute();
		int maxIdentifier = 0;
		int defaultIdentifier = 0;
		if (result.size() == 1 && result.hasMoreElements()) {
			Object[] prop = (Object[]) result.nextElement();
			maxIdentifier = prop[0] == null ? defaultIdentifier: ((BigDecimal) prop[0]).intValue(); 
		}
		return maxIdentifier;
	}

	
	private void validateAnnotationData(WTKeyedMap structAnnotationData) throws WTException {
		Iterator iterator = null;
		Object[] messageArgs;

		ArrayList errorList = new ArrayList();

		iterator = structAnnotationData.wtKeySet().persistableIterator();
		while (iterator.hasNext()) {
			EPMStructureAnnotatable structAnnotatable = (EPMStructureAnnotatable) iterator
					.next();
			ArrayList annotationLink = (ArrayList) structAnnotationData
					.get(structAnnotatable);
			Iterator itrAL = annotationLink.iterator();
			while (itrAL.hasNext()) {
				EPMNDStructureAnnotation annotationData = (EPMNDStructureAnnotation) itrAL
						.next();
				EPMStructureAnnotationType type = annotationData.getType();
				boolean annotatablePersisted = PersistenceHelper
						.isPersistent(structAnnotatable);
				// Outside a change operation, add annotations are allowed only on objects that are
				// not yet persisted. Persisted objects must go through changeStructureAnnotations.
				if (!isChangeStructureAnnotationInProcess()) {
					if (isAddAnnotation(type)) {
						// already persisted - should use changeStructureAnnotation method
						if (annotatablePersisted) {
							messageArgs = new Object[] { type,
									IdentityFactory.getDisplayIdentity(structAnnotatable) };
							errorList
									.add(new WTException(EPMRESOURCE, EPMResource.ANNOTATABLE_ALREADY_PERSISTED,
											messageArgs));
						}
					} 
				}
			}
		}
		
		if (errorList.size() > 0) {
			throw new EPMNonOverrideableConflictException(errorList,
					new WTMessage(EPMRESOURCE, EPMResource.CREATE_ANNOTATIONS_FAILED, null));
		}
		// We put this check outside of the for loop above since we are making a bulk prepareForModification 
		//call to process all the roleA objects at once rather than individually when requested from the loop
		validatePermission(structAnnotationData.wtKeySet());
	}

	private WTKeyedMap getStructureAnnotations(WTCollection structAnnotatables) throws WTException {
		
		NavigateCollectors.OtherSideObjects collector = new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(),false);
		WTKeyedMap temp=(WTKeyedMap)EPMSrvStructureHelper.service.navigate(structAnnotatables,
	                EPMStructureAnnotationAnnotatableLink.class, "annotation", null, collector);
		
		WTKeyedHashMap structAnnotations=new WTKeyedHashMap(temp.size());
		
		for(final Iterator itr=temp.entrySet().iterator();itr.hasNext();){
			WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry)itr.next();
            final WTCollection vect = (WTCollection)entry.getValue();
            // The size-1 array is only a type hint; toArray returns a correctly sized array.
            final EPMStructureAnnotation[] annotations =(EPMStructureAnnotation[]) vect.toArray(new EPMStructureAnnotation[1]);
            //the annotations are sorted by the annotationSeq value in order to ensure
            //consistent order.
            Arrays.sort(annotations, ANNOTATION_SEQ_COMPARATOR);
            // Keys are added by reference. Annotatables with no annotations get no entry, so
            // callers see null for them.
            structAnnotations.put(entry.getKeyAsReference(), (Object)annotations);
		}
		return structAnnotations;
	}

	public WTKeyedMap getEPMStructureAnnotationType(WTCollection structAnnotatables) throws WTException {

		// Get map of structure annotations for the EPMStructureAnnotatable objects.
		WTKeyedMap structAnnotations = getStructureAnnotations(structAnnotatables);
		WTKeyedHashMap resultMap = new WTKeyedHashMap(structAnnotatables.size());
		Iterator itr = structAnnotations.wtKeySet().persistableIterator();
		while (itr.hasNext()) {
			EPMStructureAnnotatable obj = (EPMStructureAnnotatable) itr.next();
			EPMStructureAnnotation[] annotations = (EPMStructureAnnotation[]) structAnnotations.get(obj);
			if (annotations != null) {
				for (int i = 0; i < annotations.length; i++) {
					// With several annotations, each put replaces the previous one, so the
					// highest-sequence type in sorted order is kept.
					resultMap.put(obj, annotations[i].getAnnotationType());
				}
			} else {
				resultMap.put(obj, null);
			}
		}
		return resultMap;
	}
	
	private int getLastestAnnotationSeq(EPMStructureAnnotatable structAnnotatable) throws WTException {
        int seq=0;
        final String query="select max(an.annotationSeq) from "+ EPMStructureAnnotation.class.getName()+ " an where an.annotatableReference.key.id = :id";
        final Query queryObj=new Query(query);
        queryObj.setParam("id", PersistenceHelper.getObjectIdentifier(structAnnotatable).getId());
        final QueryResult qr=queryObj.execute();
        // Returns 0 when the annotatable has no annotations, so the first annotation gets sequence
        // 1.
        if (qr.hasMoreElements()){
                final Object[] a=(Object[]) qr.nextElement();
                if (a[0]!=null){
                        seq=((Number)a[0]).intValue();
                }
        }
        return seq;
	}	

	private void setUniqueNDIdOnStore(WTCollection coll)throws WTException {
		Iterator itr=coll.subCollection(EPMMemberLink.class).persistableIterator();
		while(itr.hasNext()){
			EPMMemberLink link=(EPMMemberLink)itr.next();
			try {
				//Perform these modifications only for links being annotated
				if(link.isAnnotated() && link.getUniqueNDId()==null){
					link.setUniqueNDId("PDM_"+link.getUniqueLinkID());
				}
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
		}
	}


	/**
	 * Only annotation objects in the event trigger the check, which requires modify access on the
	 * parent document of each member-link annotatable.
	 */
	private void validateAnnotationPermissions(WTCollection targetObjects) throws WTException {
		// Annotations require modify access on the objects their annotatables belong to.
			if(targetObjects.containsInstance(EPMStructureAnnotation.class)){
				WTCollection annotatables = getAnnotatableForAnnotation(targetObjects.subCollection(EPMStructureAnnotation.class));	
				validatePermission(annotatables);
			}
	}
	
	private void validatePermission(WTCollection annotatables) throws WTException{
		//Now we are processing all the objects together
		WTCollection roleAObjectIds = new WTHashSet();
		Iterator iter=annotatables.persistableIterator();
		while(iter.hasNext()){
			EPMStructureAnnotatable annotatable = (EPMStructureAnnotatable)iter.next();
			if(annotatable instanceof EPMMemberLink){
				roleAObjectIds.add(((EPMMemberLink) annotatable).getRoleAObjectId());
			}
		}
		PersistenceHelper.manager.prepareForModification(roleAObjectIds);
	}

	private WTCollection getAnnotatableForAnnotation(
			WTCollection allannotations) throws WTException {
		// Collect the annotatable object of each annotation.
		WTCollection coll = new WTHashSet();
		Iterator itr = allannotations.persistableIterator();
		int size=0;
		while (itr.hasNext()) {
			EPMStructureAnnotation annotation = (EPMStructureAnnotation) itr.next();
			size++;
			coll.add(annotation.getAnnotatable());
		}
		return coll;
	}

	/**
	 * ADD_UNPLACED, ADD_PACKAGED and ADD_MATCHING count as add annotations. UPDATE_MATCHING and
	 * the replace types do not.
	 */
	private boolean isAddAnnotation(EPMStructureAnnotationType type) {
		if (type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("ADD_UNPLACED"))
				|| type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("ADD_PACKAGED"))
				|| type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("ADD_MATCHING"))) 
			return true;
		return false;
	}

    /**
     * Saves member links before any annotation row is written. The caller relies on this because
     * annotation sequences are then read per annotatable and each annotation is linked to it.
     */
    private WTCollection processAnnotatable(WTKeyedMap map) throws WTException, WTPropertyVetoException{    
        // For member links with "add" annotations, assign an identifier per used-by document:
        // links with a stable component id get the next identifier after the current maximum,
        // links with a temporary component id get negative identifiers starting at -2001.
        WTCollection memberLinks = new WTHashSet();
        WTCollection usedBysToSave = new WTHashSet();	

        WTKeyedHashMap minIdentifier = new WTKeyedHashMap();
        WTKeyedHashMap maxIdentifier = new WTKeyedHashMap();
        	
        WTCollection annotatables = map.wtKeySet().subCollection(EPMStructureAnnotatable.class, true);
        // Component ids are generated once for every annotatable in the batch. Each link falls
        // into the stable, temporary or no-id group, and an absent group is treated as empty.
        Map generatedIds = (new EPMOperationWrapper()).generateComponentIDs(annotatables);
        WTCollection stableIds = generatedIds.containsKey(EPMOperationDelegate.GeneratedCompIdType.STABLE_COMPONENT_ID) ? 
                (WTCollection)generatedIds.get(EPMOperationDelegate.GeneratedCompIdType.STABLE_COMPONENT_ID) : new WTHashSet();
        WTCollection temporaryIds = generatedIds.containsKey(EPMOperationDelegate.GeneratedCompIdType.TEMPORARY_COMPONENT_ID) ? 
                (WTCollection)generatedIds.get(EPMOperationDelegate.GeneratedCompIdType.TEMPORARY_COMPONENT_ID) : new WTHashSet();
        WTCollection noIds = generatedIds.containsKey(EPMOperationDelegate.GeneratedCompIdType.NO_COMPONENT_ID) ? 
                (WTCollection)generatedIds.get(EPMOperationDelegate.GeneratedCompIdType.NO_COMPONENT_ID) : new WTHashSet();
        
        Iterator iter=map.wtKeySet().persistableIterator();
        while (iter.hasNext()) {
            EPMStructureAnnotatable annotatable = (EPMStructureAnnotatable) iter.next();           
            ArrayList annotationLink = (ArrayList) map.get(annotatable);
            Iterator itrAL = annotationLink.iterator();
            while (itrAL.hasNext()) {
                EPMStructureAnnotation annotation = (EPMStructureAnnotation) itrAL.next();
                EPMStructureAnnotationType type = annotation.getAnnotationType();
                if (annotatable instanceof EPMMemberLink) {                    	
                	EPMDocument document=((EPMMemberLink) (annotatable)).getUsedBy();
                    if (isAddAnnotation(type)) {                              
                    	if (stableIds.contains(annotatable)){
                    		if (isAddAnnotation(type)) {               
                    			if (!PersistenceHelper.isPersistent(annotatable)) {                            
                    				// Only links that are not yet persistent get a new stable
                    				// identifier. The first one for a document is the database
                    				// maximum plus one, and later ones in this call continue from
                    				// the cached value. For example, a maximum of 7 gives 8, then
                    				// 9.
                    				Integer identifier = (Integer) maxIdentifier.get(document);  
                    				if (identifier == null)                            
                    					identifier = Integer.valueOf(getMaxIdentifier(document));      
                    				((EPMMemberLink) (annotatable)).setIdentifier(Integer.valueOf(identifier.intValue() + 1));
                    				maxIdentifier.put(document, ((EPMMemberLink) (annotatable)).getIdentifier());
                    				if (logger.isDebugEnabled())
                                        logger.debug("setting identifier of memberlink as :: " + ((EPMMemberLink) (annotatable)).getIdentifier());
                    			}
                    		}                            
                    	} else if(temporaryIds.contains(annotatable)){
                    		// The per-document cache means several new links under the same
                    		// used-by document in one call get consecutive identifiers, not the
                    		// same value read back from the database, which does not yet hold the
                    		// earlier ones.
                    		Integer identifier = (Integer) minIdentifier.get(document);                       
                    		if (identifier == null)  
                    			identifier = Integer.valueOf(getMinIdentifier(document));
                    		// Temporary identifiers occupy the range at or below -2001. If the
                    		// current minimum is already in that range, the next one is one lower;
                    		// otherwise the sequence restarts at -2001. For example, a minimum of
                    		// -2003 gives -2004, and a minimum of 5 or 0 gives -2001.
                    		if (identifier.intValue() <= -2001)
                    			((EPMMemberLink) (annotatable)).setIdentifier(Integer.valueOf(identifier.intValue() - 1));
                    		else                            
                    			((EPMMemberLink) (annotatable)).setIdentifier(Integer.valueOf(-2001));
                    		minIdentifier.put(document, ((EPMMemberLink) (annotatable)).getIdentifier());                            
                    	}else if (noIds.contains(annotatable)){                         
                    	}
						((EPMMemberLink) (annotatable)).setAnnotated(true); 
						memberLinks.add(annotatable);
                    }else{
                    	// Non-add annotations only mark the link as annotated. A link that is
                    	// already marked is not saved again.
                    	if(!((EPMMemberLink) (annotatable)).isAnnotated()){
                    		((EPMMemberLink) (annotatable)).setAnnotated(true);                    	
                    		memberLinks.add(annotatable);
                    	}
                    }
                    // Any annotation on a member link clears the verified flag of its used-by
                    // document. The document is saved only when the flag actually changes.
                    if (document.isVerified()) {
						document.setVerified(false); 
						usedBysToSave.add(document);
                    }               
                } else {                    
                    if (isAddAnnotation(type)) {   
                    	memberLinks.add(annotatable);
                    }
                }                    
            }
        }
        if (memberLinks.size() > 0) {
			PersistenceHelper.manager.save(memberLinks);
		}        
		if (usedBysToSave.size() > 0) {
			PersistenceHelper.manager.save(usedBysToSave);
		}
		 // Returns every key of the map, including annotatables that needed no save.
		 return map.wtKeySet();
	}
	
	private WTKeyedMap getStructureAnnotationsData(WTCollection structAnnotationLinks) throws WTException {
		
		NavigateCollectors.OtherSideObjects collector = new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(),false);
	    return  (WTKeyedMap)EPMSrvStructureHelper.service.navigate(structAnnotationLinks,
	                EPMStructureAnnotationDataLink.class, "data", null, collector);
		
	}
	
	private void processCopyAnnotatableEvent(WTValuedMap map)throws WTException {
				
		if(map.wtValues().containsInstance(EPMStructureAnnotatable.class)){
			WTHashSet copyAnnotations=new WTHashSet();
			WTHashSet copyData=new WTHashSet();
			
			//0.Get all annotations from old annotatable objects
			WTKeyedMap annotations=getStructureAnnotations(map.wtKeySet());
			// The data lookup is done in one navigation for all annotations, not once per
			// annotatable.
			WTHashSet all=new WTHashSet();
	    	//1.Navigate the annotations to get their related annotation data
	        for(final Iterator itr=annotations.wtKeySet().persistableIterator();itr.hasNext();){
	        	EPMStructureAnnotatable annotatable=(EPMStructureAnnotatable)itr.next();
	        	EPMStructureAnnotation []annotation=(EPMStructureAnnotation [])annotations.get(annotatable);
	        	if(annotation!=null){
		        	for(int j=0;j<annotation.length;j++){
		        		all.add(annotation[j]);
		        	}
	        	}
	        }
	        WTKeyedMap data=getStructureAnnotationsData(all);
	        
	        //2.Make annotation copies
	        for(final Iterator itr=annotations.wtKeySet().persistableIterator();itr.hasNext();){
	            
	            EPMStructureAnnotatable annotatable =(EPMStructureAnnotatable)itr.next();
	            // Each original maps to its copy; the copied annotation points to the new
	            // annotatable and keeps the original sequence.
	            EPMStructureAnnotatable newAnnotatable =(EPMStructureAnnotatable)map.getPersistable(annotatable);            
	            EPMStructureAnnotation []annotation=(EPMStructureAnnotation [])annotations.get(annotatable);            
	            if(annotation==null)continue;
	            for(int i=0;i<annotation.length;i++){
	                EPMStructureAnnotation orig=(EPMStructureAnnotation)annotation[i];
	                EPMStructureAnnotation copy=EPMStructureAnnotation.newEPMStructureAnnotation();
	                try{
	                    copy.setAnnotationType(orig.getAnnotationType());
	                    copy.setAnnotationSeq(orig.getAnnotationSeq());
	                    copy.setAnnotatable(newAnnotatable);
	                }catch(WTPropertyVetoException wtpve){
	                    throw new WTException(wtpve);
	                }
	                copyAnnotations.add(copy);
	                
	                WTCollection col=(WTCollection)data.get(orig);
	                // An annotation without data is still copied, just without data.
	                if(col==null)continue;
	                
	                for(final Iterator itr2=col.persistableIterator();itr2.hasNext();){
	                    EPMStructureAnnotationData dat=(EPMStructureAnnotationData)itr2.next();
	                    try{
	                        if(orig.getAnnotationType().equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("ADD_MATCHING"))
	                        		|| orig.getAnnotationType().equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("UPDATE_MATCHING"))){
	                        	String sourceInterface = ((EPMStructAnnotationAddMatchingData)dat).getSourceInterface();
	                        	String targetInterface = ((EPMStructAnnotationAddMatchingData)dat).getTargetInterface();
	                        	EPMStructAnnotationAddMatchingData addMatchingData1=EPMStructAnnotationAddMatchingData.newEPMStructAnnotationAddMatchingData();
	                            addMatchingData1.setSourceInterface(sourceInterface);
	                            addMatchingData1.setTargetInterface(targetInterface);
	                            
	                            copyData.add(addMatchingData1);
	                            copy.setData(addMatchingData1);
	                        }
	                        else if(orig.getAnnotationType().equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("REPLACE_AUTOMATIC")) 
                            		|| (orig.getAnnotationType().equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("REPLACE_BY_FT")))){
	                            EPMDocumentMaster replaceByMaster1 = ((EPMStructAnnotationReplaceData)dat).getReplaceBy();
	                            EPMDocumentMaster replaceUsingMaster1 = ((EPMStructAnnotationReplaceData)dat).getReplaceUsing();                        
	                            EPMStructAnnotationReplaceData replaceData1=EPMStructAnnotationReplaceData.newEPMStructAnnotationReplaceData();
	                            replaceData1.setReplaceBy(replaceByMaster1);
	                            replaceData1.setReplaceUsing(replaceUsingMaster1);
	                            
	                            copyData.add(replaceData1);
	                            copy.setData(replaceData1);
	                        }else if(orig.getAnnotationType().equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("REPLACE_BY_INTCHGRP")) 
                            		|| (orig.getAnnotationType().equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("REPLACE_BY_LAYOUT")))){

	                            EPMDocumentMaster replaceByMaster1 = ((EPMStructAnnotationReplaceData)dat).getReplaceBy();
	                            EPMDocumentMaster replaceUsingMaster1 = ((EPMStructAnnotationReplaceData)dat).getReplaceUsing();
	                            EPMStructAnnotationReplaceData replaceData1=EPMStructAnnotationReplaceData.newEPMStructAnnotationReplaceData();
	                            replaceData1.setReplaceBy(replaceByMaster1);
	                            replaceData1.setReplaceUsing(replaceUsingMaster1);
	                            
	                            copyData.add(replaceData1);
	                            copy.setData(replaceData1);
	                        }
	                        
	                    }catch(WTPropertyVetoException wtpve){
	                        throw new WTException(wtpve);
	                    }
	                }
	            }
	        }
	        
	        
            // Data rows are inserted before the annotations that reference them. These inserts go
            // through the server helper, not the save path.
            if(copyData.size()>0){
                PersistenceServerHelper.manager.insert(copyData);
            }
            if(copyAnnotations.size()>0){
                PersistenceServerHelper.manager.insert(copyAnnotations);
            }
	    }
	}

	private static boolean isChangeStructureAnnotationInProcess() throws WTException {
		boolean changeStructureAnnotationInProcess = false;

		MethodContext mcontext = MethodContext.getContext();
		// Only the presence of the key matters; its value is not read.
		if (mcontext.containsKey(CHANGE_STRUCTURE_ANNOTATION_KEY)) {
			changeStructureAnnotationInProcess = true;
		}
		return changeStructureAnnotationInProcess;
	}
}
