package wt.epm.util;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.ConstraintIdentifier;
import com.ptc.core.meta.common.DataSet;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.OperationIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.common.impl.AbstractAttributeIdentifier;
import com.ptc.core.meta.common.impl.IBRTypeIdentifier;
import com.ptc.core.meta.common.impl.InstanceBasedAssociationTypeIdentifier;
import com.ptc.core.meta.common.impl.InstanceBasedAttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.container.common.ConstraintData;
import com.ptc.core.meta.container.common.ConstraintException;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.command.typemodel.common.GetSchemaAttributesCommand;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.server.TypeDefinition;
import com.ptc.core.meta.type.mgmt.server.TypeDefinitionCacheFactoryInterface;
import com.ptc.core.meta.type.mgmt.server.impl.StandardTypeDefinitionCache;
import com.ptc.core.meta.type.mgmt.server.impl.TypeDomainHelper;
import com.ptc.core.meta.type.runtime.server.TypeModel;
import com.ptc.core.meta.type.server.TypeInstanceUtility;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import wt.conflict.MessageServerHelper;
import wt.epm.EPMDocument;
import wt.epm.attributes.EPMUploadOperationIdentifier;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMErrorType;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.modelitems.ModelItem;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.DefaultAttributeContainerHelper;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.AbstractValueViewMap;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.iba.value.service.IBAValueHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.org.WTOrganization;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.type.ClientTypedUtility;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.type.TypedUtility;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;

/**
 * Defines utility methods for Soft Type Definition operations for EPM.
 */

public class EPMSoftTypeServerUtilities {
    public static final IdentifierFactory IDENTIFIER_FACTORY = (IdentifierFactory) DefaultServiceProvider.getService(IdentifierFactory.class, "logical");
    public static final TypeModel TYPE_MODEL = (TypeModel) DefaultServiceProvider.getService(TypeModel.class, null);
    public static final TypeDefinitionCacheFactoryInterface TYPEDEF_CACHE_FACTORY;

    public static final String DYNAMICDOC_TYPE_BASENAME = "DynamicDocument";
    public static final String BURSTCONF_TYPE_BASENAME = "BurstConfiguration";
    public static final String NOTE_TYPE_BASENAME = "Note";
    /**
     * Used to enable onDemand mode for EPM typed classes. This property drives 'getFirstTypeDefinitionReference' method usage.
     */
    public static final boolean ON_DEMAND_MODE;
    private static final String DEFAULTDOCUMENTTYPE = "DefaultEPMDocument";
    public static final String SKIP_REQUIRED_ATTR_CHECK = EPMSoftTypeServerUtilities.class.getName() + ".SKIP_REQUIRED_ATTR_CHECK";

    private static final boolean VERBOSE;

    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

    private static final EPMLogger logger;

    static {
        try {
            TYPEDEF_CACHE_FACTORY = (TypeDefinitionCacheFactoryInterface) Class.forName("com.ptc.core.meta.type.mgmt.server.impl.TypeDefinitionCacheFactory").newInstance();
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.epm.util.EPMSoftTypeServerUtilities.verbose", false);
            ON_DEMAND_MODE = WTProperties.getLocalProperties().getProperty("wt.inf.container.onDemand", false);
            logger = EPMLogger.getLogger(EPMSoftTypeServerUtilities.class);
            if (logger.isTraceEnabled()) {
    			logger.trace(" ON_DEMAND is: " + ON_DEMAND_MODE);
    		}
            
        }
        catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Validates attribute set the attributes of a typed object.  The objects
     * are melded with the typedefinition containers prior to constraint validation.
     *
     * @param objects collection of objects to validate.
     * @return  None.
     */
    public static void validateOnCheckin(WTCollection objects) throws WTException, WTPropertyVetoException 
    {
		WTCollection epmDocs = objects.subCollection(EPMDocument.class);
		WTCollection toValidate = new WTArrayList(epmDocs.size()); 
		
		if (logger.isTraceEnabled()) {
			logger.trace(" validateOnCheckin :: Number of documents to process= " + epmDocs.size());
		}
		if (!epmDocs.isEmpty()) {		 
		  	// Documents are validated per type definition so the constraints and attribute list of
		  	// each type are looked up once per group rather than once per object.
		  	Iterator iter = groupByTypeDef(epmDocs, EPMDocument.class).entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				WTCollection epmDocs1 = (WTCollection) entry.getValue();
				TypeDefinitionReference typeDefRef = getTypeDefinitionReference((Long) entry.getKey());
				toValidate.addAll(getToValidateCollection(epmDocs1, EPMDocument.class, typeDefRef));
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug(" validateOnCheckin :: Objects to validate= " + toValidate.size());
			} 
			
			QuerySpec qs = new QuerySpec();
			int idx = qs.appendClassList(EPMMemberLink.class, true);
			int idx1 = qs.appendClassList(TypeDefinition.class, false);
		   			
			// Only links whose role A is one of the checked-in documents are read; all documents
			// are used here, not just the filtered ones, because the filter says nothing about
			// their links.
			qs.appendWhere(new SearchCondition (EPMMemberLink.class, "roleAObjectRef.key.id", epmDocs.toIdArray()));
			
			qs.appendAnd();
			// Joins on branch id so that each link is matched with the latest iteration of its
			// type definition, as selected by the next condition.
			qs.appendWhere(new SearchCondition(TypeDefinition.class, "iterationInfo.branchId", EPMMemberLink.class, "typeDefinitionReference.key.branchId"), new int[]{idx1, idx});
			qs.appendAnd();
			qs.appendWhere(VersionControlHelper.getSearchCondition(TypeDefinition.class, true), new int[] { idx1 });
				
			qs.appendAnd();	
			// Excludes links whose stored reference already equals the latest iteration of its
			// type definition; only links whose type definition was iterated since they were saved
			// are revalidated.
			qs.appendWhere(new SearchCondition (new ClassAttribute(TypeDefinition.class, "thePersistInfo.theObjectIdentifier.id"), "<>", new ClassAttribute(EPMMemberLink.class, "typeDefinitionReference.key.id")), idx1, idx);
			
			
			if (logger.isDebugEnabled()) {
				logger.debug(" validateOnCheckin :: Query to get member link= " + qs);
			} 
			QueryResult rs = PersistenceHelper.manager.find(qs);
			if (logger.isDebugEnabled()) {
				logger.debug(" validateOnCheckin :: no of Links found= " + rs.size());
			} 
           	toValidate.addAll(rs);
           	
    		
           	QuerySpec qs1 = new QuerySpec();
           	int idx2 = qs1.appendClassList(EPMReferenceLink.class, true);
           	int idx3 = qs1.appendClassList(TypeDefinition.class, false);
        		
        	qs1.appendWhere(new SearchCondition (EPMReferenceLink.class, "roleAObjectRef.key.id", epmDocs.toIdArray()));
        	qs1.appendAnd();
        	qs1.appendWhere(new SearchCondition(TypeDefinition.class, "iterationInfo.branchId", EPMReferenceLink.class, "typeDefinitionReference.key.branchId"), new int[]{idx3, idx2});
        	qs1.appendAnd();
        	qs1.appendWhere(VersionControlHelper.getSearchCondition(TypeDefinition.class, true), new int[] { idx3 });
        		
        	qs1.appendAnd();	
        	qs1.appendWhere(new SearchCondition(new ClassAttribute(TypeDefinition.class, "thePersistInfo.theObjectIdentifier.id"), "<>", new ClassAttribute(EPMReferenceLink.class,"typeDefinitionReference.key.id")), idx3, idx2);
        	
        	     	
        	if (logger.isDebugEnabled()) {
        		logger.debug(" validateOnCheckin :: Query to get Reference link= " + qs1);
        	}    		
        	QueryResult rs1 = PersistenceHelper.manager.find(qs1);
        	if (logger.isDebugEnabled()) {
        		logger.debug(" validateOnCheckin :: no of Links found= " + rs1.size());
        	}     		  		
        	toValidate.addAll(rs1);             
			// Filtering was already done above, so validate is told not to filter again;
			// descendant handling and default type assignment are off for check-in.
			validate(toValidate, false, false, false);
		}
	}

    /**
     * Validates attribute set the attributes of a typed object based
     * on a new TypeDefinitionReference.  A change of the local Type Definition Reference
     * modifies the constraints that apply for an object.  Constraint data
     * may need to be updated so attributes are evaluated properly.
     *
     * @param objects collection of objects to validate.
     * @param rf the new reference to merge with objects.
     * @return  None.
     */
    protected static void validateOnTypeChange(WTCollection objects, TypeDefinitionReference rf) throws WTException, WTPropertyVetoException {
		Collection errors = new ArrayList();
		validate(objects, rf, true, false, false, false, EPMDocument.class, errors);
		if (!errors.isEmpty()) throw new EPMNonOverrideableConflictException(errors);
	}
	
    

    /**
     * Validates the attributes of typed objects against the constraints
     * of their current type definitions.
     *
     * @param objects collection of objects to validate.
     * @return  None.
     */
    public static void validate(WTCollection objects) throws WTException, WTPropertyVetoException {
        validate(objects, false, false, true);
    }

    /**
     * Sets the type definition reference of each object to the type definition
     * it is grouped under and validates its attributes against that type.
     *
     * @param objects the collection of items to validate using default Typing
     * @return None.
     */
    public static void setDefaultTypeDefAndValidate(WTCollection objects) throws WTException, WTPropertyVetoException {
		validate(objects, true, true, true);
	}

    /**
     * You can use this method when you know the typed instance does not have it's tdr already set,
     * or changed the tdr and want to reflect new type on the in-memory instance.
     * Pls make sure you have current type definition ref available on Typed before you call this API.
     *
     * Converts a Typed object to a TypeInstance holding its IBA values.  For a persistent
     * object whose attribute container was never refreshed from the server, the values
     * from the database are merged with the values of the working copy.
     *
     * @see com.ptc.core.meta.type.server.TypeInstanceUtility
     * @see com.ptc.core.meta.type.common.TypeInstance
     * @param typed the object to be converted to a TypeInstance.
     * @return returns a TypeInstance.
     */
    public static TypeInstance convertToTypeInstance(Typed typed) throws WTException {
    	DefaultAttributeContainer attributeContainer = (DefaultAttributeContainer)typed.getAttributeContainer();
		if (logger.isDebugEnabled()) {
			logger.debug("Attribute Container before processing in convertToTypeInstance : " + attributeContainer);
		}
        try {
            //if object is persistent and has attribute values in the server database then
            //validate by comparing database TypeInstance and TypeInstance of working copy
            if (PersistenceHelper.isPersistent(typed)) {
				// A persistent object with no container has not loaded its IBA values yet;
				// refreshing reads them from the database so the values are validated rather than
				// an empty container.
				if (attributeContainer == null) typed = (Typed)IBAValueHelper.service.refreshAttributeContainer(typed, null, null, null);
				else if (attributeContainer.getFromServer() == null) { //never refreshed from the server
					//so anything set by user is in the typeinstance of the working copy, lets grab
					//it to compare with the one from database.
					TypeInstance wcti = TypeInstanceUtility.getIBAValues(typed);
					typed = (Typed) IBAValueHelper.service.refreshAttributeContainer(typed, null, null, null);
					TypeInstance dbti = TypeInstanceUtility.getIBAValues(typed);
					if (logger.isDebugEnabled()) {
						logger.debug("database TypeInstance :"+dbti);
					}
					if (logger.isDebugEnabled()) {
						logger.debug("TypeInstance of working copy :"+wcti);
					}
					// Merge order matters: working copy values are laid over the database values
					// so user edits win over stored ones.
					dbti.merge(wcti);
					if (logger.isDebugEnabled()) {
						logger.debug("Merged TypeInstance after processing in convertToTypeInstance:" + dbti);
					}
					//write the merged values back to the refreshed object
					Map errorMap = TypeInstanceUtility.updateIBAValues(typed, dbti);
					// When a multi-object IBA service has put a value map on the method context,
					// each value that failed to update is re-keyed under every map entry whose
					// context is the same type instance, so that service sees the replacement
					// value.
					if (errorMap!=null && MethodContext.getContext().containsKey("MultiObjIBAValueDBService.METHOD_CONTEXT_KEY")) {
						AbstractValueViewMap valuesMap = (AbstractValueViewMap)MethodContext.getContext().get("MultiObjIBAValueDBService.METHOD_CONTEXT_KEY");
						Map attrValueMap = valuesMap.toMap();
						Iterator iter = errorMap.entrySet().iterator();
						 while(iter.hasNext()) {
							Map.Entry entry = (Map.Entry) iter.next();
							for (Object ai :attrValueMap.keySet()) {
						    	if(((AbstractAttributeIdentifier)ai).getContext().isEquivalentTypeInstanceIdentifier(((AbstractAttributeIdentifier)entry.getKey()).getContext())){
						    		valuesMap.putKey((AbstractValueView)entry.getValue(),ai);
							   	}
							}
						}
					}
					// The merged instance is returned directly; the object's own container has
					// been updated but is not read again.
					return dbti;
				}
            } else if (typed.getAttributeContainer() == null) {
                // A new object with no container gets an empty one so getIBAValues has something
                // to read.
                typed.setAttributeContainer(new DefaultAttributeContainer());
            }
            //if object is not persistent or has no attribute values in the server database then
            //validate by TypeInstance of working copy
            TypeInstance ti = TypeInstanceUtility.getIBAValues(typed);
            return ti;
        } catch (RemoteException re) {
            throw new WTException(re);
        }
    }

    /**
     * Returns the instance based attributes of the type. A null reference or a type with none
     * gives an empty array, never null.
     */
    public static AttributeTypeIdentifier[] getSoftSchemaAttributes(TypeDefinitionReference tdr) throws WTException {
   	 	Collection ibas = getIBAsOnType(tdr);
   	 	// Always return an array even if it isn't populated
   	 	if (ibas != null && ibas.size() > 0) {
   	 		return (AttributeTypeIdentifier[]) ibas.toArray(new AttributeTypeIdentifier[ibas.size()]);
   	 	}
   	 	return (AttributeTypeIdentifier[]) (new AttributeTypeIdentifier[0]);
    }

	/**
	 * Returns the TypeDefinitionReference for the specified Typed Class.
	 * Use the EPMOperationDelegate.getSoftTypeInfos(persistables[]) API when Typed Instances are available.
	 * You cannot trust this API to return CURRENT DEFAULT TYPE from Type Manager Wizard,
	 * as this API returns the first child Type Definition of the class.
	 *
	 * @param objectClass - Class for which Default Type Definition is needed.
	 * @return TypeDefinitionReference of default type definition for the specified ObjectClass, null if the class is not Typed.
	 *
	 * @throws WTException - Exception occurred during obtaining default type definition for the specified ObjectClass.
	 */
	public static TypeDefinitionReference getDefaultTypeDefinitionReference(Class objectClass) throws WTException {
		return getDefaultTypeDefinitionReference(objectClass, null);
	}

	/**
	 * Returns the TypeDefinitionReference for the specified Typed Class and Container Reference.
	 * Use the EPMOperationDelegate.getSoftTypeInfos(persistables[]) API when Typed Instances are available.
	 * You cannot trust this API to return CURRENT DEFAULT TYPE from Type Manager Wizard,
	 * as this API returns the first child Type Definition of the class.
	 *
	 * @param objectClass - Class for which Default Type Definition is needed.
	 * @param orgContainerRef - WTContainerRef of the object.
	 * @return TypeDefinitionReference of default type definition for the specified ObjectClass, null if the class is not Typed.
	 *
	 * @throws WTException - Exception occurred during obtaining default type definition for the specified ObjectClass.
	 */
	public static TypeDefinitionReference getDefaultTypeDefinitionReference(Class objectClass, WTContainerRef orgContainerRef) throws WTException {
		TypeDefinitionReference tdr;
		// Non-typed classes and null yield null with a warning, but a typed class outside the EPM
		// typed set is an error.
		if (objectClass==null || !Typed.class.isAssignableFrom(objectClass)) {
			logger.warn("getDefaultTypeDefinitionReference: Returning null as "+objectClass+", is not a class/subclass of wt.type.Typed");
			return null;
		}
		if (!TypedEPMClass.isTypedClass(objectClass)) {
			throw new WTException("getDefaultTypeDefinitionReference method not designed to handle classes other then EPM typed classes");
		}
		// Both branches resolve the same way; the flexible soft typing case only logs that the
		// caller should use the soft type info API instead.
		if (isFlexibleSoftTypingSupported(objectClass)) {
			//please make sure Applications don't use this method over EPMOperationDelegate.getSoftTypeInfos(persistables[]) API.
			logger.error("This API is not designed to handle "+objectClass+". Pl use EPMOperationDelegate.getSoftTypeInfos() API instead.");
			tdr = getFirstTypeDefinitionReference(objectClass, orgContainerRef);
		} else {
			tdr = getFirstTypeDefinitionReference(objectClass, orgContainerRef);
		}
		return tdr;
	}

	/**
     * Returns all the constraint definitions for all the attributes defined
     * in this Type Definition.
     *
     * @param ref the TypeDefinitionReference used to get associated TypeIdentifier.
     * @return returns a collection of EPMAttributeConstraints.
     * @see #getTypeIdentifier(TypeDefinitionReference)
     */
    public static EPMAttributeConstraints[] getAttributeConstraints(TypeDefinitionReference ref) throws WTException {
        TypeInstance ti = getTypeInstance(ref, null);
        return ti != null ? getAllConstraints(ti, ref) : new EPMAttributeConstraints[0];
    }

    /**
     * Returns TypeInstance prepared through TypedUtility for the IBAs of the type.
     * The locale of the current context is used if no locale is given.
     * Returns null if the TypeDefinitionReference is null.
     *
     * @see com.ptc.core.meta.type.common.TypeInstance
     * @param ref the TypeDefinitionReference used to get associated TypeIdentifier.
     * @param locale the locale to use, or null for the locale of the current context.
     * @return returns a TypeInstance with attributes included.
     * @see #getTypeIdentifier(TypeDefinitionReference)
     */
    private static TypeInstance getTypeInstance(TypeDefinitionReference ref, Locale locale) throws WTException {
	    // Called before the null check on the type identifier; a null reference gives a null
	    // collection here, and the early return below keeps it from being used.
	    Collection ibas = getIBAsOnType(ref);
	    TypeIdentifier ti = getTypeIdentifier(ref);
     	if (ti==null) return null;
	    if (locale==null)
	            locale = WTContext.getContext().getLocale();
        EPMUploadOperationIdentifier opId = new EPMUploadOperationIdentifier();
        // Attributes and constraints are prepared for the EPM upload operation in the given or
        // context locale.
        return TypedUtility.prepare(ti, (AttributeTypeIdentifier[]) ibas.toArray(new AttributeTypeIdentifier[ibas.size()]), opId, locale, true, true);
    }

    /**
     * Returns the TypeIdentifier for a TypeDefinitionReference.
     * Returns null if TypeDefinitionReference is null.
     *
     * @see com.ptc.core.meta.common.TypeIdentifier
     * @param ref the TypeDefinitionReference used to get associated TypeIdentifier.
     * @return returns a TypeIdentifier based on the given TypeDefinitionReference.
     */
    public static TypeIdentifier getTypeIdentifier(TypeDefinitionReference ref) {
	    if (ref == null) return null;
        return TypedUtility.getTypeIdentifier(ref);
    }

    /**
     * Returns whether two TypeDefinitionReference's refer to the same TypeDefinition.
     * Returns false if either reference is null.
     *
     * @see wt.type.TypeDefinitionReference
     * @param ref1 the TypeDefinitionReference used to compare with ref2.
     * @param ref2 the TypeDefinitionReference used to compare with ref1.
     * @return returns 'true' if both TypeDefinitionReference's refer to the same TypeDefinition.
     */
    public static boolean sameTypeDefinition(TypeDefinitionReference ref1, TypeDefinitionReference ref2) {
		if (ref1 == null || ref2 == null) {
			if (logger.isTraceEnabled()) {
				String nullRef = (ref1==null)?"ref1":"ref2";
				logger.trace(" sameTypeDefinition:: returning false as "+nullRef+" is null");
			}
            return false;
        }			
        // Both branch id and iteration id must match, so two iterations of the same type
        // definition compare as different.
        return (ref1.getKey().getBranchId() == ref2.getKey().getBranchId() && ref1.getKey().getId() == ref2.getKey().getId()) ? true : false;
	}
  
    /**
     * Does nothing.
     * @param td the TypeDefinition to add the constraint.
     * @param attribute the AbstractAttributeDefinition to apply a constraint.
     * @param constraintType the type of constraint to add.
     * @return none.
     */
    public static void addConstraint(TypeDefinitionDefaultView td, AbstractAttributeDefinition attribute, int constraintType, String minimum, String maximum) throws WTException {
    }

    /**
     * Gets the external Hid of the AttributeTypeIdentifier.
     * @param attrtid the AttributeTypeIdentifier to get external Hid.
     * @return returns the external Hid of the given AttributeTypeIdentifier.
     */
    public static String getExternalHid(AttributeTypeIdentifier attrtid) {
	    // For a plain instance based attribute the external Hid comes from the identifier itself;
	    // for an association it comes from the data type of the context. Any other kind gives
	    // null.
	    if(attrtid instanceof InstanceBasedAttributeTypeIdentifier) {
	    	return ((InstanceBasedAttributeTypeIdentifier)attrtid).getExtHID();
	    }
	    if(attrtid instanceof InstanceBasedAssociationTypeIdentifier) {
	    	WCTypeIdentifier wcttid = (WCTypeIdentifier)((InstanceBasedAssociationTypeIdentifier)attrtid).getDataType();
	    	IBRTypeIdentifier ibttid = (IBRTypeIdentifier)((InstanceBasedAssociationTypeIdentifier)attrtid.getContext()).getDataType();
	    	return ibttid.getExtHID();
	    }
	    return null;
	}    

    /**
     * Gets the external Hid (type name) of the TypeDefinitionReference.
     *
     * @see com.ptc.core.meta.common.TypeIdentifier
     * @param ref the TypeDefinitionReference to extract the external form.
     * @return returns the external Hid of the given TypeDefinitionReference.
     * @see #getTypeIdentifier(TypeDefinitionReference)
     */
    public static String getExternalHid(TypeDefinitionReference ref) throws WTException {
        // Unlike getTypeIdentifier, this does not check for a null reference.
        return TypeIdentifierUtility.getTypeIdentifier(ref).getTypename();
	}

    /**
     * Always returns an empty array of TypeDefinitionDefaultView.
     *
     * @param ref the TypeDefinitionReference representing a node.
     * @param inFull 'true' indicates to return all descendents from the current node.
     * @return returns an empty array of TypeDefinitionDefaultView.
     */
    public static TypeDefinitionDefaultView[] getTypeDefinitions(TypeDefinitionReference ref, boolean inFull) throws WTException {
        return getTypeDefinitions(ref, null, inFull);
    }

    /**
     * Always returns an empty array of TypeDefinitionDefaultView.
     *
     * @param ref the TypeDefinitionReference to query for children.
     * @param org the organization Ref for filtering.
     * @param inFull 'true' indicates return all TypeDefinitionReference's.
     * @return returns an empty array of TypeDefinitionDefaultView.
     */
    public static TypeDefinitionDefaultView[] getTypeDefinitions(TypeDefinitionReference ref, WTOrganization org, boolean inFull) throws WTException {
        return new TypeDefinitionDefaultView[0];
    }

    private static void validate(WTCollection objects, boolean setDefaultTypeDef, boolean includeDescendantClasses, boolean filterToValidate) throws WTException, WTPropertyVetoException {
        Collection errors = new ArrayList();
        TypedEPMClass[] clazz = TypedEPMClass.values();
        for (int i=0; i<clazz.length; i++) {
        	TypedEPMClass tClazz = clazz[i];
        	Class thisClass = tClazz.getTypedClass();
    		// Each EPM typed class is handled in turn, and errors from all classes are collected
    		// and thrown together at the end as one conflict exception.
    		if (objects.containsInstance(thisClass)) {
            	Iterator iter = groupByTypeDef(objects.subCollection(thisClass), thisClass).entrySet().iterator();
            	while(iter.hasNext()) {
            		Map.Entry entry = (Map.Entry) iter.next();
            		WTCollection epmDocs = (WTCollection) entry.getValue();
						TypeDefinitionReference typeDefRef = getTypeDefinitionReference((Long) entry.getKey());
						validate(epmDocs, typeDefRef, setDefaultTypeDef, includeDescendantClasses, filterToValidate, true, thisClass, errors);
            	}
    		}
        }
        if (!errors.isEmpty()) throw new EPMNonOverrideableConflictException(errors);
    }

    private static void validate(WTCollection objects, TypeDefinitionReference typeDefRef, boolean setDefaultTypeDef, boolean includeDescendantClasses, boolean filterToValidate, boolean handleUpperAndLowerCaseAttrs, Class objectClass, Collection errors) throws WTException, WTPropertyVetoException {
        TypeIdentifier typeId = TypeIdentifierUtility.getTypeIdentifier(typeDefRef);	
        // Exchange types are not checked against the document's container domain below.
        boolean isExchangeTypeReference = TypeDomainHelper.isExchangeType(typeId.getTypename());
        if (logger.isTraceEnabled()) {
			logger.trace(" validate :: objectClass= " + objectClass);
		}
  		
        // Replaced by one of the branches below; the initial list is never used.
        WTCollection toValidate = new WTArrayList(1);
		if (filterToValidate) {
			toValidate = getToValidateCollection(objects, objectClass, typeDefRef);
    	}
		else {
  			toValidate = objects;  
  		}    
        if (logger.isTraceEnabled()) {
			logger.trace(" validate :: toValidate size= " + toValidate.size());
		}          
        if (!toValidate.isEmpty()) {

            Collection ibas = getIBAsOnType(typeDefRef);

            TypeDefCache cacheEntry = getCacheEntry(objectClass, typeDefRef, ibas);
            
            Iterator iter = toValidate.persistableIterator();
			WTCollection vcc = new WTArrayList();
			Typed scratch = null;
		 	while (iter.hasNext()) {
		    	scratch = (Typed)iter.next();
		    	// Persistent objects with no attribute container are refreshed in one batch call,
		    	// which avoids one server call per object in convertToTypeInstance.
		    	if (PersistenceHelper.isPersistent(scratch) && scratch.getAttributeContainer()==null) {
		    		// connect replaces the element in place within objects, so the refreshed
		    		// container is seen through toValidate as well.
		    		vcc.connect(scratch, objects);
		    	}
			} 
		 	if (!vcc.isEmpty()) {
				try {
					logger.trace(" validate :: Refreshing Attribute container ");
					IBAValueHelper.service.refreshAttributeContainer(vcc);
				}
				catch (RemoteException re) {
					throw new WTException(re);
				}
			} 
		 	iter = toValidate.persistableIterator();
		 	scratch = null;
            while (iter.hasNext()) {
                Typed obj = (Typed)iter.next(); 
                // Only new EPM documents are checked for domain: their type must be associated
                // with the domain of their container, otherwise an error is recorded and the
                // object is skipped.
                if (!isExchangeTypeReference && obj instanceof EPMDocument && !PersistenceHelper.isPersistent(obj)) {
                	EPMDocument epmDoc =(EPMDocument)obj;
                	if (!TypeDomainHelper.isAssociatedWith(typeId.getTypename(),
                			TypeDomainHelper.getDomain(epmDoc.getContainerReference()), false, true)) {
                		Object[] objs = {typeId.getTypename(), epmDoc.getDisplayIdentity().toString()};
                		WTMessage msg = new WTMessage(EPMRESOURCE, "206", objs);
 	            		errors.add(new EPMErrorElement(obj, msg));
 	            		continue;
                	}
                }
				if (setDefaultTypeDef) {
	  					//check whether the object can be set to the specified type
		 				if (typeId.isDescendedFrom(TypeIdentifierUtility.getTypeIdentifier(getTypeDefinitionReference(obj.getClass().getName())))) {
							obj.setTypeDefinitionReference(typeDefRef);
  						} 
  						else {
			            	Object[] objs = new Object [] {typeId.getTypename(), obj};
    	        			WTMessage msg = new WTMessage(EPMRESOURCE, "228", objs);    		        
    	        			//the collected errors are thrown by the caller
        	    	    	errors.add(new EPMErrorElement(obj, msg));
        	    		}
				}
                // Case constraints are applied before the type instance is built, so the corrected
                // values are the ones validated.
                if (handleUpperAndLowerCaseAttrs) {
					handleUpperAndLowerCaseAttr(obj, cacheEntry);
				}
                TypeInstance ti = convertToTypeInstance(obj);
                validateConstraints(obj, ti, errors);    
				checkExtraIBAs(obj, ti, ibas, errors);
            }
        }        
    }
    private static void validateConstraints(Typed obj, TypeInstance ti, Collection errors) throws WTException {
        // drop any existing constraints; a new constraint container is populated below
        if (ti.getConstraintContainer() != null)
            ti.setConstraintContainer(null);
        if (logger.isDebugEnabled()) {
			logger.debug(" TypeInstance in validateConstraints ="+ ti.getIdentifier());
		}
        OperationIdentifier oi = null;
        // An initialized identifier means an existing object, validated under the update
        // operation; otherwise the create operation's constraints apply.
        if(ti.getIdentifier().isInitialized()){
			 oi= OperationIdentifier.newOperationIdentifier("STDOP|com.ptc.windchill.update");
        }else{
			oi = OperationIdentifier.newOperationIdentifier("STDOP|com.ptc.windchill.create");
        }
		TypeInstanceUtility.populateConstraints(ti, oi);
        EPMConstraintValidator validator = EPMConstraintValidator.getInstance();
        try {
            validator.isValid(ti, ti.getConstraintContainer());
        } catch (ConstraintException ce) {
        	// With no error collection the constraint exception goes to the caller; otherwise it
        	// is recorded and validation continues.
        	if (errors == null) throw ce;
            errors.add(new EPMErrorElement(EPMErrorType.toEPMErrorType("INVALID_ATTR_VALUE"), obj, ce));
        }
    }
	private static void checkExtraIBAs(Typed obj, TypeInstance ti, Collection ibas, Collection errors) throws WTException {
		String errStr = null;
		AttributeTypeIdentifier[] attrtids = ti.getAttributeTypeIdentifiers();
		if (attrtids != null) {
			for (int i=0; i<attrtids.length; i++) {
				// An instance based attribute on the object that the type does not define is
				// reported; names are joined into one message per object.
				if (attrtids[i] instanceof InstanceBasedAttributeTypeIdentifier
						&& !ibas.contains(attrtids[i])) {
					if (errStr != null) {
						errStr += " ," + attrtids[i].getAttributeName();
					}
					else errStr = attrtids[i].getAttributeName();
				}	
				if (logger.isDebugEnabled()) {
					logger.debug(" checkExtraIBAs:: Extra Attributes that does not exists in Type Definition : "+errStr);
				}
			}
			if (errStr != null) {
				String objName = obj.toString();
				if (obj instanceof WTObject) {
					objName = ((WTObject)obj).getDisplayIdentity().toString();
				}
         		Object[] errArg = new Object[]{ objName, errStr };
         		// With no error collection the extra attributes fail at once; otherwise one error
         		// per object is recorded.
         		if (errors == null) throw new WTException(EPMRESOURCE, "130", errArg);
         	    WTMessage msg = new WTMessage(EPMRESOURCE, "130", errArg);
         		errors.add(new EPMErrorElement(EPMErrorType.toEPMErrorType("ATTR_NOT_IN_SOFTTYPE"), obj, msg));         		
			}
		}
	}
	
	private static void initializeTypeDefCache(TypeDefCache cacheEntry, Collection ibas) throws WTException {
        TypeDefinitionReference ref = cacheEntry.typeDefRef;
        TypeInstance ti = getTypeInstance(ref, null);
        if (logger.isTraceEnabled()) {
			// The Hid is only looked up when a type instance exists, just for the trace line.
			String refHid = ti == null ? null : getExternalHid(ref);
			logger.trace(" initializeTypeDefCache:: Updating cache for Type Definition : "+refHid);
		}
        // Sets are created empty before any constraint check, so callers can test isEmpty even for
        // a type with no constraints.
        cacheEntry.upperCaseAttributes = new HashSet();
        cacheEntry.lowerCaseAttributes = new HashSet();
        cacheEntry.immutableAttributes = new HashSet();
        // check for null (no constraints)
        if (ti.getConstraintContainer() != null) {
        	if (ibas == null) {
            	ibas = getIBAsOnType(ref);
        	}
            AttributeTypeIdentifier[] attrids = (AttributeTypeIdentifier[]) ibas.toArray(new AttributeTypeIdentifier[ibas.size()]);
            if (attrids != null) {
	            // retrieve all our constraints associated with this attribute
	            for (int i = attrids.length - 1; i >= 0; --i) {
					if (logger.isDebugEnabled()) {
						logger.debug(" initializeTypeDefCache:: Updating attribute : "+attrids[i].getAttributeName());
					}
	
	                ConstraintIdentifier[] cids = ti.getConstraintContainer().getConstraintIdentifiers(attrids[i], 1);
	                if (cids != null) {
		                for (int y = cids.length - 1; y >= 0; --y) {
		                
		                	cacheEntry.hasConstraints = true;
		                	
		                    ConstraintIdentifier cid = cids[y];
		                    String constraintClazz = cid.getEnforcementRuleClassname();
		                    if (constraintClazz != null) {
								// use hid format from constraint manager
		                        if (constraintClazz.equals("com.ptc.core.meta.container.common.impl.UpperCaseConstraint")) {
		                            // Case sets hold external Hids, the form matched against
		                            // attribute definition names in handleUpperAndLowerCaseAttr,
		                            // while the immutable set holds identifiers.
		                            cacheEntry.upperCaseAttributes.add(getExternalHid(attrids[i]));
		                        } else if (constraintClazz.equals("com.ptc.core.meta.container.common.impl.LowerCaseConstraint")) {
		                            cacheEntry.lowerCaseAttributes.add(getExternalHid(attrids[i]));
		                        } else if (constraintClazz.equals("com.ptc.core.meta.container.common.impl.ImmutableConstraint")) {
		                            cacheEntry.immutableAttributes.add(attrids[i]);
		                        }
		                    }
		                }
	                }
	            }
            }
        }
    }
    
    public static Set getFileBasedAttributes(TypeDefinitionReference ref) throws WTException
        {
		if( ref == null )
        {
			Set fileBasedAttributes = new HashSet(1);
			return fileBasedAttributes;
        }

    	Collection ibas = getIBAsOnType(ref);

            
         AttributeTypeIdentifier[] attrids =
            (AttributeTypeIdentifier[])ibas.toArray(new AttributeTypeIdentifier[ibas.size()]);
         if (attrids != null)
         {
                 Set nonFileBasedAttributes = null;
                 Set fileBasedAttributes = new HashSet(attrids.length);
                 String hid = null;
                 nonFileBasedAttributes = getNonFileBasedAttributes(ref);
                 for(int x=0; x<attrids.length; x++)
                 {
                     hid = getExternalHid(attrids[x]);
                     // Any attribute of the type without a hidden constraint counts as file based.
                     if(!nonFileBasedAttributes.contains(hid))
                     {
                         fileBasedAttributes.add(hid);

                     }
                 }
                 return fileBasedAttributes;

         }
         Set fileBasedAttributes = new HashSet(1);
         return fileBasedAttributes;
     }
    public static Set getNonFileBasedAttributes(TypeDefinitionReference ref) throws WTException
    {
		if( ref == null )
        {
			Set nonFileBasedAttributes = new HashSet(1);
			return nonFileBasedAttributes;
        }

        TypeInstance ti = getTypeInstance(ref, null);
    	if (ti.getConstraintContainer() != null) {

            Collection ibas = getIBAsOnType(ref);
            AttributeTypeIdentifier[] attrids =
                (AttributeTypeIdentifier[])ibas.toArray(new AttributeTypeIdentifier[ibas.size()]);
            if (attrids != null) {
                Set returnSet = new HashSet(attrids.length);
                ConstraintIdentifier[] cids = null;
                ConstraintIdentifier cid = null;
                for (int i = attrids.length - 1; i >= 0; --i) {
                    cids = ti.getConstraintContainer().
                            getConstraintIdentifiers(attrids[i], 1);
                    if (cids != null) {
                        for (int y = cids.length - 1; y >= 0; --y) {
                            cid = cids[y];
                            String constraintClazz = cid.
                                                     getEnforcementRuleClassname();
                            if (constraintClazz != null && constraintClazz.
                                    equals(
                                            "com.ptc.core.meta.container.common.impl.HiddenConstraint")) {

                                Serializable cdata =
                                        ti.getConstraintContainer().get(cid).
                                        getEnforcementRuleData();
                                // Any non-null hidden constraint data marks the attribute as not
                                // file based.
                                if (cdata != null || cdata instanceof DataSet) {
                                    returnSet.add(getExternalHid(attrids[i]));
                                }

                            }

                        }
                    }

                }

                return returnSet;
            }
        }
        Set nonFileBasedAttributes = new HashSet(1);
        return nonFileBasedAttributes;
    }

    public static Collection<AttributeTypeIdentifier> getIBAsOnType(TypeDefinitionReference tdr) throws WTException {
    	TypeIdentifier ti = getTypeIdentifier(tdr);
	     if (ti == null) {
	     	return null;
	    }
		GetSchemaAttributesCommand gsac = new GetSchemaAttributesCommand();
	    gsac.setType_id(ti);
	    // Only instance based attributes whose context is a WC type are kept, so modeled
	    // attributes are left out. A null reference gives null, not an empty collection.
	    Set<AttributeTypeIdentifier> ibas = ((GetSchemaAttributesCommand) (Object) gsac.execute()).getAttributes();
	    return getInstanceBasedAttributeTypeIdentifiers(ibas);		
    }

			
	private static Collection<AttributeTypeIdentifier> getInstanceBasedAttributeTypeIdentifiers(Set<AttributeTypeIdentifier> atis) {
    	Collection<AttributeTypeIdentifier> ibas = new ArrayList<AttributeTypeIdentifier>();
    	if (atis != null) {
    		for (AttributeTypeIdentifier ati : atis) {
    			if (ati instanceof InstanceBasedAttributeTypeIdentifier) {
    				if (ati.getContext() instanceof WCTypeIdentifier) {
    					ibas.add(ati);
    				}				
    			}
    		}
    	}
		return ibas;
	}

    private static EPMAttributeConstraints[] getAllConstraints(TypeInstance ti, TypeDefinitionReference ref) throws WTException {
        if (logger.isTraceEnabled()) {
            String tdName = ti != null && ti instanceof TypeDefinitionDefaultView ? ((TypeDefinitionDefaultView) ti).getName() : ti.toString();
            logger.trace(" getAllConstraints:: TypeDefinition " + tdName);
        }
        List constraintList = new ArrayList();
        if (ti.getConstraintContainer() != null) {
            Collection ibas = getIBAsOnType(ref);
            AttributeTypeIdentifier[] attrids = (AttributeTypeIdentifier[]) ibas.toArray(new AttributeTypeIdentifier[ibas.size()]);
            if (attrids != null) {
                for (int i = attrids.length - 1; i >= 0; --i) {
                    if (logger.isDebugEnabled()) {
                        String attrName = attrids[i] == null ? null : attrids[i].getAttributeName();
                        logger.debug(" getAllConstraints:: Attribute Name " + attrName);
                    }
                    // Constraints of every attribute are listed; an attribute with none still gets
                    // an entry without constraints.
                    ConstraintIdentifier[] cids = ti.getConstraintContainer().getConstraintIdentifiers(attrids[i], 2);
                    if (cids != null) {
                        ConstraintData[] cdata = new ConstraintData[cids.length];
                        for (int y = cids.length - 1; y >= 0; --y) {
                            cdata[y] = ti.getConstraintContainer().get(cids[y]);
                        }
                        constraintList.add(new EPMAttributeConstraints(attrids[i], cids, cdata));
                    } else {
                        constraintList.add(new EPMAttributeConstraints(attrids[i]));
                    }
                }
            }
        }
        if (constraintList.size() == 0) {
            return new EPMAttributeConstraints[0];
        }
        return (EPMAttributeConstraints[]) constraintList.toArray(new EPMAttributeConstraints[constraintList.size()]);
    }
	
    private static WTCollection getToValidateCollection(WTCollection objects, Class objectClass, TypeDefinitionReference typeDefRef) throws WTException {
	  	WTCollection toValidate = new WTArrayList(objects.size());
		WTCollection vcc = new WTArrayList(objects.size());
		
		// Identify objects that should be included in the toValidate Collection based on their attribute container status
		Iterator iter = objects.persistableIterator();
		
		while (iter.hasNext()) {
		    IBAHolder obj = (IBAHolder) iter.next();
		    DefaultAttributeContainer  deConta = 
		    	(DefaultAttributeContainer) obj.getAttributeContainer();
		  
		    // New objects and objects with a dirty container are always validated; clean
		    // persistent ones are validated only if their stored type differs from the group type.
		    if (!PersistenceHelper.isPersistent((Persistable) obj)) {
				// include all new objects in the to validate collection
		    	toValidate.add(obj);
		    }
		    else if (deConta!=null && deConta.isContainerDirty()) {
				// included dirty objects in the to validate collection
                toValidate.add(obj);
            }
		    else {
				// add all potential clean objects that may require refresh from database
				vcc.add(obj);
		    }
		}
	    
		// Include clean objects whose stored type definition differs from typeDefRef
        if (!vcc.isEmpty()) {
        		QuerySpec qsp = new QuerySpec();
        		qsp.addClassList(objectClass, false);
        		qsp.appendSelect(new ClassAttribute(objectClass,"thePersistInfo.theObjectIdentifier.id"), false);
    		    qsp.appendWhere(EPMQueryHelper.buildExpression(objectClass, 
    		    			"thePersistInfo.theObjectIdentifier.id", vcc.toIdArray()));
    		    qsp.appendAnd();
	            qsp.appendWhere(new SearchCondition(objectClass,
												"typeDefinitionReference.key.id",
												"<>", typeDefRef.getKey().getId()));				          	                    		            
                QueryResult result = PersistenceHelper.manager.find(qsp);
	            while (result.hasMoreElements()) {
	                Object[] row = (Object[]) result.nextElement();
	                long id = ((Number) row[0]).longValue();
	                ObjectIdentifier obj = new ObjectIdentifier(objectClass, id);
	                // connect puts the object from objects into the list, so the in-memory
	                // instance is validated, not a fresh copy from the query.
	                toValidate.connect(obj, objects);
	            } 
			}
			return toValidate;  
    }

    private static TypeDefinitionReference getFirstTypeDefinitionReference(Class objectClass, WTContainerRef orgContainerRef) throws WTException {
		if (logger.isTraceEnabled()) {
			String orgCtrName = orgContainerRef==null ? null : orgContainerRef.getName();
			logger.trace(" getFirstTypeDefinitionReference: For Class : "+objectClass+", For Organization Container: "+orgCtrName);
		}
		TypeIdentifier rootTypeID = null;
        rootTypeID = (TypeIdentifier) IDENTIFIER_FACTORY.get(objectClass.getName());
        if (logger.isDebugEnabled()) {
			logger.debug(" TypeIdentifier of root = "+rootTypeID);
		}
		TypeIdentifier[] children = null;
		// In on-demand mode with an organization container, children are taken for that container
		// and, when there is more than one, filtered to its domain; otherwise all children of the
		// class type are used.
		if (ON_DEMAND_MODE && orgContainerRef!=null) {
			TypeInstanceIdentifier thisTypeInst = TypeIdentifierUtility.getTypeInstanceIdentifier(orgContainerRef);
			children = TYPE_MODEL.getChildren(rootTypeID, thisTypeInst);
			if (children != null && children.length > 1) {
				children = TypeDomainHelper.filterForDomain(children, orgContainerRef, false, false);
			}
		}
		else {
			children = TYPE_MODEL.getChildren(rootTypeID);
		}
		if (children != null && children.length > 0) {
			// The first child becomes the default, so the result depends on the order the type
			// model returns and need not be the default chosen in the type manager.
			TypeDefinitionReference tdr = TypedUtility.getTypeDefinitionReference(children[0].getTypename());
			return tdr;
		}
		else {
			throw new WTException("Default type definition for "+objectClass.getName()+" not found.");
		}
	}
	    
    protected static TypeDefinitionReference getDefaultTypeDefRefForPreX20EPMDocs() throws WTException {
		String exchangeContext = TypeDomainHelper.getExchangeDomain();
		// Builds a name of the form class|exchange domain.DefaultEPMDocument; it is never null, so
		// the check below always runs the lookup.
		String rootTypeId = EPMDocument.class.getName()+"|"+exchangeContext+".";
		String defaultDocumentType = rootTypeId + DEFAULTDOCUMENTTYPE;
	
        if (logger.isDebugEnabled()) {
			logger.debug("getDefaultTypeDefRefForPreX20EPMDocs::Getting default soft type "+defaultDocumentType);
		}        	
		
        TypeDefinitionReference tdr = null;
		if (defaultDocumentType!=null) {
		    tdr = TypedUtility.getTypeDefinitionReference(defaultDocumentType); 							
		}	
		if (tdr == null) {
			throw new WTException(EPMRESOURCE, EPMResource.DEFAULT_DOCUMENT_TYPE_NOT_FOUND, new Object [] {defaultDocumentType});
		}
		return tdr;
	}
	
	
    private static boolean handleUpperAndLowerCaseAttr(Typed obj, TypeDefCache cacheEntry) throws WTException {
		boolean needsUpdate = false;
        if (!cacheEntry.lowerCaseAttributes.isEmpty()
        		|| !cacheEntry.upperCaseAttributes.isEmpty()) {
        	DefaultAttributeContainer deConta =
				(DefaultAttributeContainer) obj.getAttributeContainer();
        	// Values are changed in place on the uncloned views, then written back with
        	// updateAttributeValue.
        	AbstractValueView[] ibavals = DefaultAttributeContainerHelper.getUnclonedAttributeValues(deConta);
        	for (int i = 0; i < ibavals.length; i++) {
        		if (ibavals[i] instanceof StringValueDefaultView) {
		        	String attrName = ibavals[i].getDefinition().getName();
		        	String value = ((StringValueDefaultView)ibavals[i]).getValue();
		        	// A lower case rule wins if an attribute is in both sets. Each corrected value
		        	// adds a warning for the object.
		        	if (cacheEntry.lowerCaseAttributes.contains(attrName)) {
		        		if (!value.equals(value.toLowerCase())) {
		                    try {
		                        ((StringValueDefaultView)ibavals[i]).setValue(value.toLowerCase());
		                        WTArrayList errorObj = new WTArrayList(1);
		                        errorObj.add(obj);
		                        WTMessage warning = new WTMessage(EPMRESOURCE, "171",
		                            new Object[] {ibavals[i].getDefinition().getDisplayName()});
		                        MessageServerHelper.addWarningMessage(warning, errorObj);
		                    } catch (WTPropertyVetoException we) {
		                        throw new WTException(we);
		                    }
		                    deConta.updateAttributeValue(ibavals[i]);
		                    needsUpdate = true;
		        		}
		            } else if (cacheEntry.upperCaseAttributes.contains(attrName)) {
		            	if (!value.equals(value.toUpperCase())) {
		                    try {
		                        ((StringValueDefaultView)ibavals[i]).setValue(value.toUpperCase());
		                        WTArrayList errorObj = new WTArrayList(1);
		                        errorObj.add(obj);
		                        WTMessage warning = new WTMessage(EPMRESOURCE, "172",
		                            new Object[] {ibavals[i].getDefinition().getDisplayName()});
		                        MessageServerHelper.addWarningMessage(warning, errorObj);
		                    }
		                    catch (WTPropertyVetoException we) {
		                        throw new WTException(we);
		                    }   
		                    deConta.updateAttributeValue(ibavals[i]);
		                    needsUpdate = true;
		            	}
		            }
        		}
        	}	
        }
		return needsUpdate;
    }

    private static boolean isFlexibleSoftTypingSupported(Class typedClass) {
		return (EPMDocument.class.isAssignableFrom(typedClass)
				|| ModelItem.class.isAssignableFrom(typedClass));
	}
	    
	private static HashMap groupByTypeDef(WTCollection objects, Class objectClass) throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace(" groupByTypeDef :: for class " + objectClass + "; no of Objects = " + objects.size());
		}
		//using long instead of TypeDefinitionReference to save the cost of this method  
		HashMap _groupByTdr = new HashMap();
		TypeDefinitionReference _tdr = null;
		long _defaultDefBId = 0;
		// Branch id of the type definition named after the class itself, the root of the soft type
		// tree. Objects still typed at this root are regrouped under their default type.
		long _branchId = getTypeDefinitionReference(objectClass.getName()).getKey().getBranchId();
		Iterator iter = objects.persistableIterator();
  		// Objects are keyed by type definition branch id: a type other than the class root keeps
  		// its own branch; a null reference or the class root maps to the object's default type.
  		// Each group is a WTHashSet, so a duplicate object is grouped once.
  		while (iter.hasNext()) {
			Typed _obj = (Typed) iter.next();
			Long typeDefBId = null;
			// The default branch id is reset for every object because the default type can differ
			// per object (per organization container or per soft type info), so it is never reused
			// across iterations.
			_defaultDefBId = 0;
			_tdr = _obj.getTypeDefinitionReference();
			if (logger.isTraceEnabled()) {
				logger.trace(" groupByTypeDef :: TypeDefinitionReference for obj " + _obj + " is = " + _tdr );
			}
			if (_tdr != null) {	
				// A type other than the class root is kept as the group key even if it is not the
				// object's default.
				if (_tdr.getKey().getBranchId() != _branchId) {
					//if the current type definition of the object defined in middle of the tree use it.
					//otherwise use default type definition reference of that object.
					typeDefBId = new Long(_tdr.getKey().getBranchId());
				}
				else {
					if (_defaultDefBId == 0) {
	  					_defaultDefBId = getDefaultTypeDefinitionReference(_obj).getKey().getBranchId();
  					}
				  	typeDefBId = new Long (_defaultDefBId);
				}
			}
			else {
				if (_defaultDefBId == 0) {
  					_defaultDefBId = getDefaultTypeDefinitionReference(_obj).getKey().getBranchId();
 				}
			  	typeDefBId = new Long (_defaultDefBId);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(" groupByTypeDef :: defaultDefBId= " + _defaultDefBId + ", branchId= " + typeDefBId);
			}
			WTSet s = (WTSet) _groupByTdr.get(typeDefBId);
			if (s == null) {
				s = new WTHashSet();
				_groupByTdr.put(typeDefBId, s);
			}
			s.add(_obj);
		} 
		return _groupByTdr;
	}
	
	private static TypeDefinitionReference getDefaultTypeDefinitionReference(Typed obj) throws WTException {
		TypeDefinitionReference defaultTdr = null;
		Class clazz = obj.getClass();
		if (isFlexibleSoftTypingSupported(clazz)) {
			WTCollection wTemp = new WTArrayList(2);
			wTemp.add(obj);		
			// EPM documents and model items take their default from the soft type info API; other
			// classes use the first child type, within the org container in on-demand mode.
			Map typedReferences = EPMOperationWrapper.getSoftTypeInfos(wTemp);
			defaultTdr = (TypeDefinitionReference) typedReferences.get(obj);
		}
		else {
			WTContainerRef orgContainerRef = null;
			if (ON_DEMAND_MODE) {
				orgContainerRef = getEPMOrgContainerRef(obj);
			}
			defaultTdr = getDefaultTypeDefinitionReference(clazz, orgContainerRef);
		}	
		if (defaultTdr == null) {
			throw new WTException("Unable to get default type definition for : "+obj);
		}
		return defaultTdr;
	}

	public static WTContainerRef getEPMOrgContainerRef(Persistable obj) throws WTException {
		WTContainerRef orgRef = null;
		TypedEPMClass tClazz = TypedEPMClass.toTypedClass(obj.getClass());
		if (tClazz != null) {
			orgRef = tClazz.getOrgContainer(obj);
		}
		return orgRef;
	}

	    
	private static TypeDefinitionDefaultView getTypeDefinition(Long branchId) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug(" getTypeDefinition:: for Branch ID = " + branchId);
		}
		return (TypeDefinitionDefaultView) StandardTypeDefinitionCache.getInstance().getTypeDefinition(branchId);
	}

    /**
     * Returns the TypeDefinitionDefaultView for a given TypeDefinitionReference.  A Default View
     * is designed for the UI.  The returned object is a cached and shared instance.  Operations
     * should be read-only on this object.
     *
     * @see com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView
     * @see com.ptc.core.meta.type.mgmt.server.impl.StandardTypeDefinitionCache
     * @param ref the TypeDefinitionReference to return a TypeDefinitionDefaultView.
     * @return the TypeDefinitionDefaultView equivalent to the given TypeDefinitionReference.
     */
    public static TypeDefinitionDefaultView getTypeDefinition(TypeDefinitionReference ref) throws WTException {
        if (ref == null) return null;
	    return getTypeDefinition(Long.valueOf(ref.getKey().getBranchId()));
    }
    
    public static TypeDefinitionReference getTypeDefinitionReference(String cTypeId) throws WTException {
       try {
            String id = cTypeId;
            if (logger.isTraceEnabled()) {
				logger.trace(" getTypeDefinitionReference:: For string = "+cTypeId);
			}
            // Only strings starting with WCTYPE and holding a separator are parsed to a type name;
            // other strings are taken as external Hids already.
            if (cTypeId.indexOf("|") != -1 && cTypeId.startsWith("WCTYPE")) {
	            TypeIdentifier typeId = (TypeIdentifier) IDENTIFIER_FACTORY.get(cTypeId);
	            id = typeId.getTypename();
				if (logger.isTraceEnabled()) {
					logger.trace(" getTypeDefinitionReference:: extHid = "+id);
				}
            }
            return ClientTypedUtility.getTypeDefinitionReference(id);
       } catch (RemoteException re) {
        	throw new WTException(re);
    	}
     	
    }
    
    /**
     * Returns null when the branch id has no type definition in the cache; a remote failure of
     * the lookup is thrown as a WTException.
     */
    private static TypeDefinitionReference getTypeDefinitionReference(Long branchId) throws WTException {
		TypeDefinitionDefaultView defaultDef = getTypeDefinition(branchId);
		if (logger.isTraceEnabled()) {
			logger.trace(" getTypeDefinitionReference:: For branchID = " + branchId);
		}
		try {
            if (defaultDef == null) return null;
			// Type definitions are loaded into the client utility before the lookup by external
			// Hid.
			ClientTypedUtility.initTypeDefinitions();
			return ClientTypedUtility.getTypeDefinitionReference(defaultDef.getExtHid());
		} catch (RemoteException re1) {
			throw new WTException(re1);
		}
	}
	
	
    /**
     * A new entry is built on every call; nothing is kept between calls.
     */
    private static TypeDefCache getCacheEntry(Class objectClass, TypeDefinitionReference ref, Collection ibas) throws WTException {
        TypeDefCache cacheEntry = new TypeDefCache();
        cacheEntry.typeDefRef = ref;
        initializeTypeDefCache(cacheEntry, ibas);
        return cacheEntry;
    }
	

	/**
	 * Returns the TypeDefinitionDefaultView for the specified ObjectClass.
	 *
	 * @param objectClass - Class for which Default Type Definition is needed.
	 * @return TypeDefinitionDefaultView of default type definition for the specified ObjectClass.
	 *
	 * @throws WTException - Exception occurred during obtaining default type definition for the specified ObjectClass.
	 */
	public static TypeDefinitionDefaultView getDefaultTypeDefinition(Class objectClass) throws WTException {
	    return getDefaultTypeDefinition(objectClass, null);
	}

	private static TypeDefinitionDefaultView getDefaultTypeDefinition(Class objectClass, WTContainerRef orgContainerRef) throws WTException {
		TypeDefinitionReference tdr = getDefaultTypeDefinitionReference(objectClass, orgContainerRef);
		if (tdr == null) return null;
		TypeDefinitionDefaultView dtdv = getTypeDefinition(tdr);
		if (dtdv == null) return null;
		return dtdv;
	}

    /**
     * Per-call record of case and immutable constraints of one type definition; hasConstraints and
     * constraints are set only where shown.
     */
    static class TypeDefCache {

        public TypeDefinitionReference typeDefRef = null;

        public boolean hasConstraints = false;

        public Collection immutableAttributes = null;

        public Collection lowerCaseAttributes = null;

        public Collection upperCaseAttributes = null;
        
        public EPMAttributeConstraints[] constraints = null;
    }

}
