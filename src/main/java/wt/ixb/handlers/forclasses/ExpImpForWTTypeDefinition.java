package wt.ixb.handlers.forclasses;

import com.ptc.core.meta.common.AnalogSet;
import com.ptc.core.meta.common.ApplicationIdentifier;
import com.ptc.core.meta.common.ApplicationTypeIdentifier;
import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.ConstraintIdentifier;
import com.ptc.core.meta.common.DataSet;
import com.ptc.core.meta.common.DiscreteSet;
import com.ptc.core.meta.common.ElementIdentifier;
import com.ptc.core.meta.common.EmptySet;
import com.ptc.core.meta.common.FloatingPoint;
import com.ptc.core.meta.common.Hyperlink;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.Ratio;
import com.ptc.core.meta.common.WildcardSet;
import com.ptc.core.meta.container.common.AttributeContainer;
import com.ptc.core.meta.container.common.ConstraintContainer;
import com.ptc.core.meta.container.common.ConstraintData;
import com.ptc.core.meta.container.common.ConstraintObjectFactory;
import com.ptc.core.meta.container.common.StandardConstraintObjectFactory;
import com.ptc.core.meta.type.admin.common.impl.TypeAdminHelper;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionNodeView;
import com.ptc.core.meta.type.mgmt.server.TypeDefinition;
import com.ptc.core.meta.type.mgmt.server.TypeDefinitionCache;
import com.ptc.core.meta.type.mgmt.server.impl.AdminTypeDefinitionCache;
import com.ptc.core.meta.type.mgmt.server.impl.StandardTypeDefinitionCache;
import com.ptc.core.meta.type.mgmt.server.impl.TypeDefinitionNodeLoader;
import com.ptc.core.meta.type.mgmt.server.impl.TypeDefinitionObjectsFactory;
import com.ptc.core.meta.type.mgmt.server.impl.TypeDomainHelper;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.conflict.ConflictType;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.BooleanDefinition;
import wt.iba.definition.FloatDefinition;
import wt.iba.definition.IntegerDefinition;
import wt.iba.definition.RatioDefinition;
import wt.iba.definition.StringDefinition;
import wt.iba.definition.TimestampDefinition;
import wt.iba.definition.URLDefinition;
import wt.iba.definition.UnitDefinition;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.IBAHolder;
import wt.inf.container.WTContainerRef;
import wt.ixb.actor.Actor;
import wt.ixb.actor.ActorFactory;
import wt.ixb.actor.ActorTemplateForTypeDefinition;
import wt.ixb.actor.actions.IxbActionsHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.handlers.forattributes.ExpImpForDomainFolderAttr;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForIconAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForLogicalIdAttr;
import wt.ixb.publicforapps.ExpImporter;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.ExpImpForExternalResourceObjectIfc;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.type.Typed;
import wt.type.TypedUtilityServiceHelper;
import wt.units.FloatingPointWithUnits;
import wt.units.Unit;
import wt.units.display.DefaultUnitDisplayInfo;
import wt.units.display.DefaultUnitRenderer;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.range.InclusiveAboveBoundaryPoint;
import wt.util.range.InclusiveBelowBoundaryPoint;
import wt.util.range.Range;

/**
 * This handler defines, for import/export, how to
 * 1. write a WTTypeDefinition with its attributes and constraints to XML,
 * 2. build or update a WTTypeDefinition from the XML specs, and
 * 3. for a given name and path, determine if a WTTypeDefinition already exists
 * in the Windchill database.
 */

public class ExpImpForWTTypeDefinition extends ClassExporterImporterTemplate implements ExpImpForExternalResourceObjectIfc
{
	/**
	 * Absolute codebase directory. Icon names in the XML are relative to it, and each icon file
	 * read, compared or written here is located as codebaseLocation plus the file separator plus
	 * that relative name.
	 */
	private static String codebaseLocation = null;
    static
    {
        // The property is read once, when the class loads. If reading it throws,
        // ExceptionInInitializerError is raised, so the class fails to initialise instead of
        // working with a null codebase location.
        try
        {
            codebaseLocation = WTProperties.getServerProperties().getProperty("wt.codebase.location");
        }catch(Throwable e)
        {
            System.err.println("Error in locating the codebase properties at: " 
            		+ ExpImpForWTTypeDefinition.class.getName());
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }
    }    

    //key words
 	public static final String TYPE_DEFINITION_IBA = "TYPE_DEFINITION_IBA";
 	public static final String TYPE_DEFINITION_IBA_OBJID = "TYPE_DEFINITION_IBA_OBJID";
 	/**
 	 * Prefix of generalContext keys: this prefix plus a full type path such as R/P/T maps to a
 	 * Vector of that type's encoded constraints. TYPE_DEFINITION_IBA works the same way for
 	 * encoded IBA values, and both are read by descendants as their inherited set.
 	 */
 	public static final String TYPE_DEFINITION_CONSTRAINTS = "TYPE_DEFINITION_CONSTRAINTS";
 	/**
 	 * Prefix plus the object identifier string of an exported type maps to that same string;
 	 * exportAttributes adds one entry per exported type, after all its parts are written.
 	 */
 	public static final String EXPORTED_TYPE_DEFINITIONS = "EXPORTED_TYPE_DEFINITIONS";
 	/**
 	 * Prefix plus the current object display ID maps to Boolean true once
 	 * turnOveridableConflictsFlagOn has run for that object, which every processConflict call with
 	 * registerOverridableConflict set triggers.
 	 */
 	public static final String TYPE_DEFINITION_NON_OVERRIDALE_CONFLICTS_FLAG = "TYPE_DEFINITION_NON_OVERRIDALE_CONFLICTS_FLAG";
	public static final String TYPE_DEFINITION_EXCLUDED_IBAS = "TYPE_DEFINITION_EXCLUDED_IBAS";
	/**
	 * Handed to processAddedExpectedIBAConflict as its contextKey argument for database IBA values
	 * that no XML element matched.
	 */
	public static final String TYPE_DEFINITION_NEWLY_ADDED_IBAS = "TYPE_DEFINITION_NEWLY_ADDED_IBAS";
	/**
	 * Prefix plus a full type path maps to a HashSet of IBA paths. With the PickExistingObject
	 * action, paths whose XML values did not match are added, a child copies its parent's set, and
	 * paths that have leftover database values are taken out again.
	 */
	public static final String IBA_DEFINITIONS_TO_IGNORE = "IBA_DEFINITIONS_TO_IGNORE";
 	/**
 	 * Import property read by getValidImportActionName; when it reads as false, any action other
 	 * than those mapped earlier in that method becomes PickExistingObject.
 	 */
 	public static final String ALLOW_TYPE_DEFINITION_UPDATE = "wt.ixb.import.allowTypeDefinitionUpdate";
 	
   /**
    * This export priority is to assure the base type definition is exported before any softtype
    */
 	@Override
 	public int getAdditionalExportPriority(Object ob) throws WTException {
 		// The priority is the number of ancestors, found by following getParent until it returns
 		// null: a type with parent P and grandparent R gets 2, a root type 0. This equals the
 		// segment count that getAdditionalImportPriority derives from the exported path.
 		LogHelper.assertValue(ob instanceof WTTypeDefinition);
 		if (!(ob instanceof WTTypeDefinition)){
 			return super.getAdditionalExportPriority(ob);//default implementation
 		}
 		
 		WTTypeDefinition wtt = (WTTypeDefinition)ob;
 		int count = 0;
 		TypeDefinition parent = wtt.getParent();
		while (parent!=null){
			count++;
			parent = parent.getParent();
		}
 		return count;
 	}
 	
 	@Override
 	public boolean hasAdditionalExportPriority() throws WTException {
 		return true;
 	}
 	
    @Override
    protected String getRootTag(){
       return "WTTypeDefinitions";
    }

    @Override
    protected void exportAttributes(Object ob, IxbDocument xmlDoc, Exporter exporter) throws WTException {
        PP("++++ entering ExpImpForWTTypeDefinition/exportAttributes......object is "+ob);
        WTTypeDefinition typeDef = (WTTypeDefinition)ob;
        
        //export WTTypeDefinition general workable information
		IxbHndHelper.exportAttribute
        	( ExpImpForLocalIdAttr.class, typeDef, xmlDoc, exporter);
		//export ContainerRef info
		String definitionDomainName = TypeDomainHelper.getDomain(typeDef.getName());
		// The domain is taken from the type's own name and written as containerDomainName; the
		// same value is passed on so that inherited constraints are looked up in this domain.
		addContainerInfo(definitionDomainName, xmlDoc);		
		//export domain folder
		IxbHndHelper.exportAttribute
			(ExpImpForDomainFolderAttr.class, typeDef, xmlDoc, exporter);
		//export IterationInfo
		xmlDoc.addValue("iterationId", typeDef.getIterationInfo().getIdentifier().getValue());
		// Writes name, path, display keys and flags; findAmongExistingObjects,
		// createTypeDefinition, importTypeAttributes and getObjectDisplayID read these same tag
		// names back.
		exportTypeAttributes(typeDef, xmlDoc, exporter);
		IxbHndHelper.exportAttribute
        	( ExpImpForLogicalIdAttr.class, typeDef, xmlDoc, exporter);
		IxbHndHelper.exportAttribute
    		( ExpImpForIconAttr.class, typeDef, xmlDoc, exporter); 
		// The view returned here is reused for the constraints, so for a checked-out type the
		// constraints come from the original copy's cached view, and for a non-instantiable type
		// from the unrefreshed view.
		TypeDefinitionDefaultView defView = exportAttributesContainer(typeDef, xmlDoc, exporter);
		exportConstraintsContainer(defView, xmlDoc, exporter, definitionDomainName);
		//record all type definitions exported
		exporter.generalContext.put(EXPORTED_TYPE_DEFINITIONS+PersistenceHelper.getObjectIdentifier(typeDef).toString(),
			PersistenceHelper.getObjectIdentifier(typeDef).toString());
    }
    
 	/**
	* for useful extensibility (as in the case of SoftType), we export the domain in which the
	* WTTypeDefinition is created. 
	*/
	protected void addContainerInfo(String definitionDomainName, IxbDocument xmlDoc) throws WTException {
		xmlDoc.addValue("containerDomainName", definitionDomainName);
	}
	
    /**
     * Writes the general fields as text. A null or blank description, display or hierarchy key,
     * and a blank parent path, are written as the placeholder " ((null))", which the import
     * methods turn back into null.
     */
    private void exportTypeAttributes(WTTypeDefinition typeDefinition, IxbDocument xmlDoc, Exporter exporter) throws WTException {
    	boolean userAttributeableV = typeDefinition.isUserAttributeable();	
    	boolean instantiableV = typeDefinition.isInstantiable();
    	String descriptionKeyV = typeDefinition.getDescriptionKey();
    	String displayNameKeyV = typeDefinition.getDisplayNameKey();
    	String hierarchyDisplayNameKeyV = typeDefinition.getHierarchyDisplayNameKey();
    	String nameV = typeDefinition.getName();
    	boolean isDeletedV = typeDefinition.isDeleted();
		// A key made only of spaces trims to length 0, so "   " is exported as the placeholder
		// rather than as spaces.
		String descriptionKey = (descriptionKeyV == null || descriptionKeyV.trim().length() < 1) ?
			" ((null))" : descriptionKeyV;
		String displayNameKey = (displayNameKeyV == null || displayNameKeyV.trim().length() < 1) ?
			" ((null))" : displayNameKeyV;
		String hierarchyDisplayNameKey = (hierarchyDisplayNameKeyV == null || hierarchyDisplayNameKeyV.trim().length() < 1) ?
			" ((null))" : hierarchyDisplayNameKeyV;		
    	// The path holds the parent chain only, e.g. "R/P" for type T under P under root R; T
    	// itself goes into the name tag, and a root type gets the placeholder.
    	String pathV = getWTTypeDefinitionPath(typeDefinition); 	
    	String path = (pathV == null || pathV.trim().equals("")) ? " ((null))" : pathV;
		
		xmlDoc.addValue("name", nameV);
		xmlDoc.addValue("path", path);
		xmlDoc.addValue("displayName", displayNameKey);
		xmlDoc.addValue("description", descriptionKey);
		// The tag is spelled hierachyDisplayName; createTypeDefinition, importTypeAttributes and
		// the conflict check read exactly this spelling, so a change must be made in all of them
		// at once.
		xmlDoc.addValue("hierachyDisplayName", hierarchyDisplayNameKey);
		// Flags are written as "true" or "false"; the import side compares them with
		// equalsIgnoreCase("true"), so any other text imports as false.
		xmlDoc.addValue("userAttributeable", ""+userAttributeableV);
		xmlDoc.addValue("instantiable", ""+instantiableV);
		xmlDoc.addValue("deleted", ""+isDeletedV);
    }
    
  /**
  * Attributes container is only exported for instantiable WTTypeDefinition objects.
  */
    private TypeDefinitionDefaultView exportAttributesContainer(WTTypeDefinition typeDefinition, IxbDocument root, 
    	Exporter exporter) throws WTException {
    	PP("+++ entering ExpImpForWTTypeDefinition/exportIBAtAttribute, typeDef is "+typeDefinition.getName());
        try{   
		   	// Built from the persisted object, this view is only a starting point: for
		   	// instantiable types it is replaced below by the original copy's cached view or by a
		   	// refreshed view before any value is read.
		   	TypeDefinitionDefaultView defView = 
		   		TypeDefinitionObjectsFactory.newTypeDefinitionDefaultView(typeDefinition); 
		   	// Non-instantiable types write no iba elements; the caller still uses the returned
		   	// view for the constraints.
		   	if (!typeDefinition.isInstantiable())
		        return defView;		   	 
		   	// A checked-out view is swapped for the view cached in StandardTypeDefinitionCache
		   	// under its original-copy branch id, so values are read from that view, not from the
		   	// working copy.
		   	if (defView.isCheckedout()){
		   		Long typeDefBranchId = new Long(defView.getOriginalCopyBranchId());
		   		TypeDefinitionCache tc = StandardTypeDefinitionCache.getInstance();
		   		defView = tc.getTypeDefinition(typeDefBranchId);
		  	}else{
		  		// Otherwise the view is refreshed through TypeAdminHelper with the context locale
		  		// before its attributes are read.
		  		defView = TypeAdminHelper.service.refreshTypeDefDefaultView(defView,
		        	WTContext.getContext().getLocale());
			}
			// The full path, e.g. R/P/T, is computed from the persisted object and keys this
			// type's entries in generalContext.
			String fullTypePath = getFullPath(typeDefinition);   	
		    // To avoid cycling inheritance, we only export/import the declared IBA definitions.
	    	if (exporter.generalContext.get(TYPE_DEFINITION_IBA + fullTypePath)==null){
	    		// The Vector is created only when absent, so a second export of the same path
	    		// appends to the existing one.
	    		exporter.generalContext.put(TYPE_DEFINITION_IBA + fullTypePath, new Vector());
	    	}    	
	    	// Collects encoded values of every ancestor path; a value found there counts as
	    	// inherited and is neither written nor recorded for this type.
	    	Vector inheritedVector = new Vector<>();
	    	getAllInheritedAttributes(fullTypePath, inheritedVector,
	    			new Vector(), exporter, TypeDomainHelper.getDomain(typeDefinition.getName())); 
			AttributeTypeIdentifier[] attrTypeIdentifiers = defView.getAttributeTypeIdentifiers();
			PP("   size of AttributeTypeIdentifier is "+ (attrTypeIdentifiers == null ? "0" : ""+attrTypeIdentifiers.length));
	    	if(attrTypeIdentifiers != null){
				for(int i=0; i<attrTypeIdentifiers.length; i++){
		            AttributeTypeIdentifier atti = attrTypeIdentifiers[i];
		            String typeName = atti.getAttributeName(); 
		            // Attribute names separate segments with '|' in the view and with '/' in the
		            // XML, so a|b is written as a/b.
		            typeName = typeName.replace('|', '/');
		            Object value = defView.get(atti);
		            // The IBA type name, such as FloatValue or RatioValue, is resolved from the
		            // path and is part of the encoded key, so the same path and text under another
		            // type counts as a different value.
		            String type = ExpImpForIBAAttr.getIbaDefType(typeName, exporter);
		            // A multi-valued attribute arrives as Object[]; each element is encoded and
		            // filtered on its own, so of an inherited value and a declared value of one
		            // attribute only the declared one is written.
		            if (value instanceof Object[]){
		        		Object[] values = (Object [])value;
		        		for (int k=0; k<values.length; k++){
		    	    		String attrValue = IxbHndHelper.getAttributeValueAsString(values[k]);        		
		    	       		// Example key: FloatValue,,,x/y,,,1.5. It must be built the same way
		    	       		// as in getEncodedIbaAttributes and in the conflict check, or
		    	       		// inherited values stop matching.
		    	       		String valueWithPathAndType = encodeIBAValue(type, typeName, attrValue); 
		    	    		// Written values are also appended to this type's Vector under
		    	    		// TYPE_DEFINITION_IBA plus the full path, which descendants processed
		    	    		// afterwards read as inherited.
		    	    		if (!inheritedVector.contains(valueWithPathAndType)){
		    	    			storeIBAValueToXmlFile(typeDefinition, typeName, attrValue, type, 
		    	                    root, exporter);
		    	    			((Vector)exporter.generalContext.get(TYPE_DEFINITION_IBA + fullTypePath))
		    	    				.addElement(valueWithPathAndType);
		    	    		}
		    	    	}
		        	}else if (value != null){
			    		// A single value follows the same filter as each array element above; a
			    		// null value is neither written nor recorded.
			    		String attrValue = IxbHndHelper.getAttributeValueAsString(value);		    		
			    		String valueWithPathAndType = encodeIBAValue(type, typeName, attrValue); 
			    		if (!inheritedVector.contains(valueWithPathAndType)){
			    			storeIBAValueToXmlFile(typeDefinition, typeName, attrValue, type, 
			                    root, exporter);
			    			((Vector)exporter.generalContext.get(TYPE_DEFINITION_IBA + fullTypePath))
			    				.addElement(valueWithPathAndType);
			    		}
		        	}
		        	// we only export ibaDefinition when user requests to do so. 
		        	if (exporter.getContextData().isExportIBADefinition()) {
	    	        	// The IBA definition handler is looked up once and kept in ibaDefHandler;
	    	        	// every attribute of the view, inherited or declared, and whether or not a
	    	        	// value was written, is handed to it.
	    	        	if (ibaDefHandler == null)
	    	        		ibaDefHandler = (ExpImpForIBADefinition)exporter.ixbHandlersManager
	    	        				.getClassExporterByClass(ExpImpForIBADefinition.class);
	    	       		ibaDefHandler.addIBADefinitionForExport(typeName, exporter);
		        	}
				}
 		    }
            PP("++++ leaving ExpImpForWTTypeDefinition/exporIBAtAttribute..");
            return defView;
        }
        catch(RemoteException remExc){
           // A RemoteException is logged and null is returned instead of the view.
           LogHelper.devExc(remExc, "ExpImpForWTTypeDefinition/exportIBAtAttribute: could not export attribute "
           		+ "for AttributeContainer for type definition: <"+typeDefinition.getName()+">");
           return null;
        }
    }
    
    private void exportConstraintsContainer(TypeDefinitionDefaultView defV, IxbDocument root, 
    	    Exporter exporter, String domainName) throws WTException {
		    PP("+++ entering ExpImpForWTTypeDefinition/exportIBAtAttribute, defView is "+defV.getName());
 		   	// To avoid cycling inheritance, we only export/import the declared constraints.
		    String fullTypePath = getFullPath(defV);
		    // As for IBA values, an empty Vector is registered for this path before the ancestors'
		    // constraints are gathered.
		    if (exporter.generalContext.get(TYPE_DEFINITION_CONSTRAINTS + fullTypePath)==null){
		    	exporter.generalContext.put(TYPE_DEFINITION_CONSTRAINTS + fullTypePath, new Vector());
		    }
	    	Vector inheritedVector = new Vector<>();
	    	// Inherited constraints come from the ancestors' cached Vectors or, when absent, from
	    	// their views looked up in domainName.
	    	getAllInheritedConstraints(fullTypePath, inheritedVector, exporter, domainName);
		    ConstraintIdentifier constraintId = null;
		    String ibaPath = null;
		    ConstraintContainer cc = defV.getConstraintContainer();
		    // Without a constraint container nothing is written, while the empty Vector registered
		    // above stays in place.
		    if (cc == null) 
		        return; 
		    // Only the identifiers selected by argument 2 are exported; getEncodedConstraints
		    // passes the same argument, so export filtering and the conflict comparison see the
		    // same set.
		    ConstraintIdentifier[] cids = cc.getConstraintIdentifiers(2);
		    if(cids != null){  
		      for(int i=0; i<cids.length; i++)
		      {
		          constraintId = cids[i];
		          String bindingRuleClassName = constraintId.getBindingRuleClassname();
		          String enforcementRuleClassName = constraintId.getEnforcementRuleClassname();
		          ConstraintData cd = cc.get(constraintId);
		          // the attribute path sits between the binding and the enforcement rule class names
		          String defIdEx = constraintId.getDefinitionIdentifier().toExternalForm();
		          // The attribute path is taken from between the binding and enforcement class
		          // names in the identifier's external form, dropping one separator character on
		          // each side. When substring throws, devError, which always throws, ends the
		          // export.
		          int startIdx = defIdEx.indexOf(bindingRuleClassName)+bindingRuleClassName.length();
		          int endIdx = defIdEx.indexOf(enforcementRuleClassName);
		          try{		          
		          // Worked example: for an external form B|x|y|E with binding B and enforcement E,
		          // startIdx is 1, endIdx is 6, substring(2, 5) gives x|y, and the written path is
		          // x/y.
		          ibaPath = defIdEx.substring(startIdx+1, endIdx-1).replace('|','/');
		          }catch (Exception e){
		        	LogHelper.devError(" DefinitionIdentifier is of illegal format: "+defIdEx);
		          }
		          // A blank path becomes null so encodeConstraint omits the fourth field for this
		          // constraint.
		          if (ibaPath != null && ibaPath.trim().length()<1)
		        	  ibaPath = null;
		          
		          String constrData = IxbHndHelper
		          	.getConstrRuleDataAsString(cd.getEnforcementRuleData());
		          // The size is the count of '|'-separated tokens, e.g. a|b|c gives 3. Data
		          // without any '|' is exported with size 0, and on import a size of 0 skips both
		          // the comma conversion and the count check.
		          int ruleDataSize = 0;
		          if(constrData.contains("|")){
		        	  StringTokenizer constrDataT = new StringTokenizer(constrData, "|");
		        	  ruleDataSize = constrDataT.countTokens();
		          }		          
		          String valueWithPathAndType = encodeConstraint(enforcementRuleClassName, bindingRuleClassName, 
		          	constrData, ibaPath);
		          // Same filter as for IBA values: a constraint whose encoded key is found on an
		          // ancestor is neither written nor recorded for this type.
		          if (!inheritedVector.contains(valueWithPathAndType)){
		        	  storeConstraintToXmlFile(enforcementRuleClassName, bindingRuleClassName, 
		                constrData, ruleDataSize, ibaPath, root, exporter);
		              ((Vector)exporter.generalContext.get(TYPE_DEFINITION_CONSTRAINTS + fullTypePath))
		                .addElement(valueWithPathAndType);
		          }
		     }
		    }
    }  
    
    public static void getAllInheritedAttributes(String fullPath, Vector attrVector, Vector objIdVector,
    	ExpImporter importer, String currentContainerDomain) throws WTException {
    	// Walks up one segment at a time: for A/B/C it merges the values of A/B, then of A, and
    	// stops at A since it has no '/'. A path whose only '/' is at index 0 also stops, because
    	// the index must be above 0.
    	int index1 = fullPath==null? -1 : fullPath.lastIndexOf("/");
    	String parentFullPath = index1>0? fullPath.substring(0, index1) : null;
    	if (parentFullPath == null)
    		return;
    	// A cached Vector for the parent is used as is; if the parent was exported or checked
    	// before, it holds only the parent's declared values, and the recursion adds those of the
    	// grandparents.
    	Vector ibaValueVector = (Vector)importer.generalContext.get(TYPE_DEFINITION_IBA + parentFullPath);      
        if (ibaValueVector==null){
        	// Without a cache entry the parent view is looked up in the current domain, in export
        	// mode when the caller is an Exporter. A view not associated with that domain is
        	// dropped, and the name rewritten by adjustFullName is tried instead.
        	TypeDefinitionDefaultView parentDefView = getTypeDefinitionDefaultViewByPath2(parentFullPath, 
    			currentContainerDomain, true, importer instanceof Exporter); 
        	if (parentDefView != null && currentContainerDomain != null && 
        		!TypeDomainHelper.isAssociatedWith(parentFullPath, currentContainerDomain, false, true))
        			parentDefView = null;
        	if (parentDefView == null)
        		parentDefView = getTypeDefinitionDefaultViewByPath2(adjustFullName(parentFullPath,currentContainerDomain),
        				currentContainerDomain, true, importer instanceof Exporter);        
    		Vector parentIbaDefVec = getEncodedIbaAttributes(parentDefView, importer);
    		Vector tempVec = new Vector<>();
    		//parentIbaDefVec holds String[] pairs; keep only the encoded value of each pair
    		for (int i=0; i<parentIbaDefVec.size(); i++){
    		    tempVec.add( ((String[])parentIbaDefVec.get(i))[0] );		
    		}    
    		ibaValueVector = tempVec;
    		// The parent's full value set is cached under its path, so later siblings skip the
    		// lookup; it may include values the parent itself inherited, which the union below
    		// absorbs.
    		importer.generalContext.put(TYPE_DEFINITION_IBA + parentFullPath, ibaValueVector);
        }
        // Union into attrVector without duplicates, in first-seen order.
        for (int i = 0; i < ibaValueVector.size(); i++) {
        	if (!attrVector.contains(ibaValueVector.elementAt(i))) {
        		attrVector.addElement(ibaValueVector.elementAt(i));	
        	}
        }
        getAllInheritedAttributes(parentFullPath, attrVector, objIdVector, importer, currentContainerDomain);
    }
    
    private void getAllInheritedConstraints(String fullPath, Vector constrVector, 
    	ExpImporter importer, String currentContainerDomain) throws WTException {
    	// Same upward walk as getAllInheritedAttributes, but for constraints and without the
    	// domain check or the retry with a rewritten name.
    	int index1 = fullPath==null? -1 : fullPath.lastIndexOf("/");
    	String parentFullPath = index1>0? fullPath.substring(0, index1) : null;
    	if (parentFullPath == null)
    		return;
    	Vector constraintsVector = (Vector)importer.generalContext
    		.get(TYPE_DEFINITION_CONSTRAINTS + parentFullPath);
        if (constraintsVector==null){
      		// The parent view is looked up once per path and its encoded constraints cached under
      		// TYPE_DEFINITION_CONSTRAINTS plus that path.
      		constraintsVector = getEncodedConstraints( 
      		getTypeDefinitionDefaultViewByPath2(parentFullPath, currentContainerDomain, 
      			true, importer instanceof Exporter));  
    		importer.generalContext.put(TYPE_DEFINITION_CONSTRAINTS + parentFullPath, constraintsVector);
        }
        for (int i = 0; i < constraintsVector.size(); i++) {
        	if (!constrVector.contains(constraintsVector.elementAt(i))) {
        		constrVector.addElement(constraintsVector.elementAt(i));	
        	}
        }
        getAllInheritedConstraints(parentFullPath, constrVector, importer, currentContainerDomain);
    }
    
    private void storeIBAValueToXmlFile(WTTypeDefinition typeDefinition, String pathWithoutOrg, String attrValue, 
            String type, IxbElement xmlDoc, Exporter exporter) throws WTException {
		PP("****entering storeIBAValueToXmlFile, pathWithoutOrg: "+pathWithoutOrg+"; attrValue: "+ attrValue
		 		+"; type: "+type);
    	// Writes one iba element: type-specific extras first, then path, value and type through
    	// addIBAtoXML, and for ReferenceValue also the referenced object.
    	IxbElement ibaValueElement = xmlDoc.addElement("iba");
        if (type.equals("RatioValue")) {
            // For a ratio 3:4 the text after ':' (4) is written as denominator, while the whole
            // text 3:4 still goes into ibaValue.
            String denominator = attrValue.substring(attrValue.indexOf(':') + 1);
            ibaValueElement.addValue("denominator", ("" + denominator));
        } else if (type.equals("FloatValue")) {
             // Float and unit values carry a fixed precision of 10; the conflict check reads it
             // back but compares numbers with testEquivalentDoubles, whose tolerance is 1E-10.
             ibaValueElement.addValue("precision", "10");
        } else if (type.equals("UnitValue")) {
            ibaValueElement.addValue("precision", "10");
        }
    	// A null value is written as the placeholder; the conflict check and
    	// importAttributesContainer read the placeholder as an empty string.
    	if (attrValue == null) attrValue = " ((null))";
    	addIBAtoXML(pathWithoutOrg, attrValue, type, ibaValueElement, exporter);   
    	// for ReferenceValue, the referenced objects are exported as well
        if (type.equals("ReferenceValue"))
           ExpImpForIBAAttr.exportIBAReferenceable(typeDefinition, attrValue, exporter);
    }

   /**
    * This method enables other soft type related class to add more information into XML from Windchill
    */
	protected void addIBAtoXML(String pathWithoutOrg, String ibaValue, String type, IxbElement ibaValueDefView, 
		Exporter exporter) throws WTException{
		// Subclasses can append more values after these three; ibaPath, ibaValue and ibaType are
		// read back by name in the conflict check and in importAttributesContainer.
		ibaValueDefView.addValue("ibaPath", pathWithoutOrg);
        ibaValueDefView.addValue("ibaValue", ibaValue);
        ibaValueDefView.addValue("ibaType", type);
	}
	
    private void storeConstraintToXmlFile(String enforcementRuleClassName, String bindingRuleClassName, 
    	String enforcementRuleData, int enforcementRuleSize, String attrPath, IxbElement xmlDoc, Exporter exporter) 
    	throws WTException  {
        PP("****entering storeConstraintToXmlFile, enforcementRuleClassName: "+enforcementRuleClassName
        		+"; bindingRuleClassName: "+bindingRuleClassName);
        PP("    enforcementRuleData: "+enforcementRuleData+";  attributeDefinitionPath: "+attrPath);
        // Each constraint becomes one constraint element; importConstraintsContainer and the
        // constraint conflict check read these same five tags.
        IxbElement constraintValueDefView	= xmlDoc.addElement("constraint");
        constraintValueDefView.addValue("enforcementRuleClassName", enforcementRuleClassName);
        constraintValueDefView.addValue("bindingRuleClassName", bindingRuleClassName);
        constraintValueDefView.addValue("enforcementRuleData", enforcementRuleData);
        constraintValueDefView.addValue("enforcementRuleDataSize", enforcementRuleSize);
        constraintValueDefView.addValue("ibaPath", attrPath);
    }
	
	/**
	 * Set on the first attribute exported with IBA definitions enabled and reused for the rest of
	 * this handler instance's life.
	 */
	private ExpImpForIBADefinition ibaDefHandler = null;
    
	//The first element is filled with unique resource id(resource key) and second -
    //-icon image file's full path
	//for details look into the ExpImpForExternalResourceObjectIfc interface
	@Override
	public Vector getExternalResourceMetaData(Object ob, Locale loc, Exporter exporter, int resourceType) 
					throws WTException {
		// Resource type 1 is handled as the icon: when an icon is set, one entry holding the
		// relative icon name as key and its absolute codebase path is added; any other resource
		// type gives an empty Vector.
		Vector fileMD = new Vector();	
		TypeDefinition wtTypeDefinition = (TypeDefinition)ob;
		switch (resourceType){
		   case 1 : {
				if (wtTypeDefinition.getIcon() != null &&
					!wtTypeDefinition.getIcon().trim().equals("")){
					Vector fileData = new Vector(2);
					// icons use relative paths
					fileData.addElement(wtTypeDefinition.getIcon());
					// E.g. icon img/t.gif under codebase /cb gives key img/t.gif and file /cb plus
					// the separator plus img/t.gif.
					fileData.addElement(codebaseLocation+File.separator+wtTypeDefinition.getIcon());
					fileMD.addElement(fileData);
				}
				break;
			}
			default : {
			 break;
			}
		}
		return fileMD;
	}
	
	@Override
	public InputStream getExternalResourceContent(Object ob, Object resKey, Locale loc,
												 Exporter exp, int resourceType) throws WTException {
	  InputStream resContent = null;
	  TypeDefinition wtTypeDefinition = (TypeDefinition)ob;
	  switch (resourceType){
		  case 1 : {
			  // For resource type 1 the key is the absolute path from the metadata above, opened
			  // as a FileInputStream that the caller owns and must close; a file that does not
			  // exist yields null, not an error.
			  String filePath = (String)resKey;
			  if (filePath != null){
				  try{
					  resContent = new FileInputStream(filePath);
				  }
				  catch (FileNotFoundException fnfExc){
					  return null;
				  }
				  catch (IOException ioExc){
					  throw new WTException(ioExc);
				  }
			  }
			  break;
		  }
		  default : {
			break;
		  }
	  }
	  return resContent ;
	}
    
    /**
     * populates conflict table after comparing export data from
     * IxbElement to objects in the Windchill database
     */
    @Override
    public void checkConflicts
    		( IxbElement dTypeDefinition, Importer importer) throws WTException {
    	
   	 PP("==== entering ExpImpForWTTypeDefinition/checkConflicts...."+dTypeDefinition.getTag());
        String action = dTypeDefinition.getValue("actionInfo/action");
   		action = validateImportActionName(action, dTypeDefinition);
   		PP("     actionName: "+action);	
   		// An ignored element is counted and logged when it is imported, so no conflicts are checked for it.
   		if(action.equals("Ignore")){
   			return;
   		}	
   		// True for every action except ImportNonVersionedAttr; it is passed as the nonOverridable
   		// argument of the IBA value conflicts, so only that action makes them overridable.
   		boolean importNonVersionedAttrsOnly = !action.equals("ImportNonVersionedAttr");
   		// The display ID, e.g. "tag - R/P/T", becomes the current object ID, so each conflict
   		// registered below is filed under it; it is reset to "" after the checks.
   		String dTypeDefinitionDisplayID = getObjectDisplayID(dTypeDefinition, importer);
        importer.generalConflictSet.setCurrentObjectID(dTypeDefinitionDisplayID);          
        // UpdateInPlace searches with findNonWorkingCopyOnly false, which uses
        // AdminTypeDefinitionCache; every other action uses StandardTypeDefinitionCache.
        TypeDefinitionDefaultView dbTypeDefinition = (TypeDefinitionDefaultView)
        	findAmongExistingObjects(dTypeDefinition, importer, 
        		!"UpdateInPlace".equals(action));
        
        if (dbTypeDefinition == null){
     	   // processConflict returns true on every call, so a type absent from the database ends
     	   // the check after one conflict of type TYPE_DEFINITION_NOT_EXIST.
     	   if (processConflict(IXBConflictType.TYPE_DEFINITION_NOT_EXIST, 
     			    "wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "type_def_not_exist", 
     				new Object[] {dTypeDefinitionDisplayID}, dTypeDefinitionDisplayID, true, false, 
     				dTypeDefinition, importer)) 
    		   return;
       }
        TypeDefinition dbTypeDefinitionObj = null;      
        if (dbTypeDefinition == null) 
       	 dbTypeDefinitionObj = null;
        else{
        	// The persisted object is what the logical id handler compares; the default view is
        	// what the IBA comparison below reads.
        	dbTypeDefinitionObj = (TypeDefinition)
        		PersistenceHelper.manager.refresh(dbTypeDefinition.getObjectID());
        }
        ExpImpForLogicalIdAttr logicalIdHnd = (ExpImpForLogicalIdAttr)
    		importer.attributeExporterImporterManager.
    		getAttributeExporterImporter(ExpImpForLogicalIdAttr.class);
        logicalIdHnd.checkConflictForAttribute(dbTypeDefinitionObj, dTypeDefinition, importer, action);        
    	// The target domain comes from the element and the importer and decides which ancestors'
    	// values count as inherited.
    	checkConflictForAttributesContainer(dbTypeDefinition, dTypeDefinition, importer, importNonVersionedAttrsOnly,
        	ActorTemplateForTypeDefinition.getTargetContainerFromImporter(dTypeDefinition, importer));
        importer.generalConflictSet.setCurrentObjectID("");
    }
    
	/**
	 * register conflict in the conflict set
	 * @return true - if conflict is detected
	 *		   false - if conflict was not detected
	 */
	protected boolean processConflict(String conflictBundle, String conflictMessageKey,
		Object[] messageParms, String currentObjectID,	 boolean nonOverridableConflict, 
		boolean registerOverridableConflict, Importer importer) throws WTException{
		
   		// Adds a conflict description without a conflict type; with registerOverridableConflict
   		// the per-object flag in generalContext is set too. Returns true on every call.
   		importer.generalConflictSet.addConflictDesc(new IXBImpConflict(conflictBundle, conflictMessageKey,
				messageParms, currentObjectID, nonOverridableConflict));
		if (registerOverridableConflict)
			turnOveridableConflictsFlagOn(importer, currentObjectID);
		return true;
	}
	
	
	/**
	 * register conflict in the conflict set
	 * @return true - if conflict is detected
	 *		   false - if conflict was not detected
	 */
	protected boolean processConflict
		(ConflictType conftype, String conflictBundle, String conflictMessageKey,
		Object[] messageParms, String currentObjectID,	 boolean nonOverridableConflict, 
		boolean registerOverridableConflict, IxbElement elem, Importer importer) throws WTException{
		
   		// Like the overload above, but files the conflict under a ConflictType together with the
   		// element through addConflict.
   		importer.generalConflictSet.addConflict(conftype, new IXBImpConflict
   			(conflictBundle, conflictMessageKey, messageParms, currentObjectID, nonOverridableConflict), 
   			elem, importer, null);
		if (registerOverridableConflict)
			turnOveridableConflictsFlagOn(importer, currentObjectID);
		return true;
	}
	
   /**
   * If the target type definition already exists, compares some of the predefined general attributes.
   */	 
	private void checkConflictForTypeAttributes(TypeDefinitionDefaultView defV, IxbElement dTypeDefinition, Importer importer)
		throws WTException{
		 if (defV == null){
	        return;
	     }
		 String currentObjectID = importer.generalConflictSet.getCurrentObjectID();
		 // Both results are unboxed below, so the element must carry instantiable and deleted
		 // tags.
		 Boolean instantiable = dTypeDefinition.getBooleanValue("instantiable");
		 Boolean isDeleted = dTypeDefinition.getBooleanValue("deleted");
		 // Instantiable and deleted differences are registered with nonOverridable false and
		 // without the per-object flag; the three text differences below use true for both.
		 if (instantiable.booleanValue() != defV.isInstantiable()){
			 processConflict(IXBConflictType.TYPE_DEF_INSTANTIABLE_INCOMPARTIBLE, 
	     			   "wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "type_def_instantiable_incompartible", 
	     				 new Object[] {currentObjectID, instantiable , ""+defV.isInstantiable()}, 
	     				 currentObjectID, false, false, dTypeDefinition, importer);  
		 }
		 if (isDeleted.booleanValue() != defV.isDeleted()){
			 processConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "type_def_deleted_incompartible", 
	     			 new Object[] {currentObjectID, isDeleted , ""+defV.isDeleted()}, 
	     			 currentObjectID, false, false, importer);  
		 }
		 String dispN = dTypeDefinition.getValue("displayName");
		 String desc = dTypeDefinition.getValue("description");
		 String hierarchyDisN = dTypeDefinition.getValue("hierachyDisplayName");
		 if (!dispN.equals(defV.getDisplayName())){
			 processConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "general_attr_diff", 
	     			 new Object[] {currentObjectID, dispN , defV.getDisplayName(), "displayName"}, 
	     			 currentObjectID, true, true, importer);  
		 }			
		 if (!desc.equals(defV.getDescription())){
			 processConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "general_attr_diff", 
	     			 new Object[] {currentObjectID, desc , defV.getDescription(), "description"}, 
	     			 currentObjectID, true, true, importer);  
		 }			
		 if (!hierarchyDisN.equals(defV.getHierarchyDisplayName())){
			 processConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "general_attr_diff", 
	     			 new Object[] {currentObjectID, hierarchyDisN , defV.getHierarchyDisplayName(), "hierachyDisplayName"}, 
	     			 currentObjectID, true, true, importer);  
		 }			
	}
	
		@Override
		public void checkConflictForExternalResources
		(Object ob, IxbElement dTypeDef, Importer importer, int resourceType) throws WTException {
		
		 WTTypeDefinition wtTypeDef = (WTTypeDefinition)ob;
		 try{
			 //check whether an icon file of the same name is already used, although even of the same name, the actual 
			// icon file can be different.
		  switch (resourceType)
		  {
			  case 1 : {            	
				    // Each icon element is checked only when it has both a content id and an icon
				    // name; a blank or placeholder content id, or a placeholder icon name, skips
				    // it.
				    Enumeration enu = dTypeDef.getElements("icon");
				    while (enu.hasMoreElements()){
				      IxbElement dIcon = (IxbElement) enu.nextElement();
				      String resKey = dIcon.getValue("contentId");
				      resKey = resKey==null ? null : 
				    	  (" ((null))".equals(resKey) || resKey.trim().equals("")) ? null : resKey;
				      String iconName = dIcon.getValue("iconName");
				      iconName = " ((null))".equals(iconName) ? null : iconName;
				      if (iconName == null || resKey == null)
				    	  continue;
				      // A regular file of the same relative name already in the codebase registers
				      // ICON_FILE_EXIST even if its bytes match; importExternalResources later
				      // compares contents and picks a free name.
				      File iconFile = new File(codebaseLocation + File.separator + iconName);
				      if (iconFile.exists() && !iconFile.isDirectory()){
				   			String currentObjectID = importer.generalConflictSet.getCurrentObjectID();
				   		   processConflict(IXBConflictType.ICON_FILE_EXIST, 
						   		"wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "icon_file_exist", 
								 new Object[] {iconName}, currentObjectID, true, true, dTypeDef, importer);  
				      }	      
				    }            	  
				 }break;
			  default: break;
		  }
		}catch(Exception exc){
		   // Any other exception is wrapped, so callers only see WTException.
		   if (exc instanceof WTException)
			  throw (WTException)exc;
			throw new WTException(exc);
		}
	} 
	
   private void checkConflictForAttributesContainer(	TypeDefinitionDefaultView defV, IxbElement dTypeDefinition, 
   	Importer importer, boolean importNonVersionedAttrsOnly, String targetDomainName) throws WTException{
		PP("==== entering ExpImpForWTTypeDefinition/checkConflictForAttributesContainer....defV: "
				+(defV == null ? "null" : defV.getName()));
		
		// Nothing is compared for an absent or non-instantiable database type, matching the
		// export, which writes no iba elements for non-instantiable types.
		if (defV == null) return;
		if (!defV.isInstantiable()) return;
		try{
		     // The database view is refreshed through TypeAdminHelper before its values are
		     // encoded; a RemoteException is wrapped in WTException.
		     defV = TypeAdminHelper.service.refreshTypeDefDefaultView(defV, 
		    		WTContext.getContext().getLocale());
	    }catch(RemoteException remExc){
		    throw new WTException(remExc);
		}	
	    // The database type's full path keys the same generalContext entries the export uses, so
	    // parents checked earlier supply their declared values as inherited.
	    String dTypeDefPath = getFullPath(defV);
	    // To avoid cycling inheritance, we only export/import the declared IBA definitions.
	    if (importer.generalContext.get(TYPE_DEFINITION_IBA + dTypeDefPath)==null){
	    	importer.generalContext.put(TYPE_DEFINITION_IBA + dTypeDefPath, new Vector());
	    }
	    // Key of this type's set of IBA paths to leave out, built from the same prefix and
	    // full-path scheme as the parent's key below.
	    String inheritedIBAExclusiveKey = IBA_DEFINITIONS_TO_IGNORE+dTypeDefPath;
		// Returns the action stored by the validateImportActionName call in checkConflicts; it
		// validates the element itself only while nothing has been stored yet on this instance.
		String actionName = getAdjustedActionName(dTypeDefinition);			
		// When picking an existing child type, the paths recorded for its parent are copied into
		// this type's set, so mismatches found on the parent carry down to the child.
		if("PickExistingObject".equals(actionName) &&
			   defV.getParentID() != null){
			TypeDefinition parentTD = (TypeDefinition)PersistenceHelper.manager.refresh(defV.getParentID());
			String parentPath = getFullPath(parentTD);
			String parentIbaToAvoid = IBA_DEFINITIONS_TO_IGNORE+parentPath;
			if (importer.generalContext.get(parentIbaToAvoid)!=null){
				HashSet toAvoid = (HashSet)importer.generalContext.get(parentIbaToAvoid);
				if (importer.generalContext.get(inheritedIBAExclusiveKey)==null)
			    	importer.generalContext.put(inheritedIBAExclusiveKey, new HashSet());
				((HashSet)importer.generalContext.get(inheritedIBAExclusiveKey)).addAll(toAvoid);
			}
		}
    	// Inherited values are gathered for the target domain, not for the database type's own
    	// domain.
    	Vector inheritedVector = new Vector<>();
    	getAllInheritedAttributes(dTypeDefPath, inheritedVector, new Vector(), importer, targetDomainName); 
    	// Database values come as pairs of encoded key and IBA definition oid, kept in two
    	// parallel Vectors; only values not found on an ancestor are compared and recorded for
    	// this path.
    	Vector attrValueDefs = getEncodedIbaAttributes(defV, importer);
        Vector attrValueDefsToCompare = new Vector();
    	Vector attrValuesToCompare = new Vector();
        String attrPath = null;
        for (int i=0; i<attrValueDefs.size(); i++){
        	String[] pairElem = (String[])attrValueDefs.elementAt(i);
        	String encodedValue = pairElem[0];
        	String ibaDefOid = pairElem[1];
        	if (!inheritedVector.contains(encodedValue)){
        		attrValueDefsToCompare.addElement(encodedValue);
        		attrValuesToCompare.addElement(ibaDefOid);
        		((Vector)importer.generalContext.get(TYPE_DEFINITION_IBA + dTypeDefPath)).addElement(encodedValue);
        	}
        }	 
        String currentObjectID = (String)importer.generalConflictSet.getCurrentObjectID();
		String type = null;
	    String attrValue = null;
		// Each iba element of the XML is matched against the remaining database values; a match
		// removes that value, so two identical XML values need two identical database values.
		Enumeration enu = dTypeDefinition.getElements("iba");
		String ibaOid;
		
		while (enu.hasMoreElements()){
	      IxbElement object = (IxbElement) enu.nextElement();
	      type = object.getValue("ibaType");
	      attrPath = object.getValue("ibaPath");
	      attrValue = object.getValue("ibaValue");
	      // A null or placeholder value compares as the empty string, the text a null database
	      // value is expected to produce.
	      attrValue = attrValue==null||" ((null))".equals(attrValue) ? "" : attrValue;
	      ibaOid = object.getValue("ibaOid"); 

	      // Elements without an ibaPath are skipped entirely.
	      if (attrPath == null) continue;
	      // Precision and denominator are read here but do not affect the comparison.
	      if (type.equals("UnitValue") || type.equals("FloatValue"))
           	 object.getValue("precision");
	      else if (type.equals("RatioValue"))  {
	           object.getValue("denominator");
	           // ratio values are imported as float values
	           type = "FloatValue";
	           // Worked example: a ratio 3:4 is compared as FloatValue 0.75, and the element's own
	           // ibaType is rewritten to FloatValue through setValue.
	           int p = attrValue.indexOf(':');
	           double numD = Double.parseDouble(attrValue.substring(0, p));
	           double denoD = Double.parseDouble(attrValue.substring(p+1));
	           attrValue = "" + (numD/denoD);
	           object.setValue("ibaType", type);
	           LogHelper.userLog("value_changed_ratio_to_float", currentObjectID);
	      }
	           
	      // An exact match of the encoded key is tried first; only when it fails are the numeric
	      // comparisons by type below tried.
	      String attrValueDefToCompare = encodeIBAValue(type, attrPath, attrValue);
	      if (attrValueDefsToCompare.contains(attrValueDefToCompare))
	      {
	    	  attrValueDefsToCompare.removeElement(attrValueDefToCompare);
	    	  attrValuesToCompare.removeElement(ibaOid);
	    	  continue;
	      }else{
			   boolean hasME = false;
		       // A float matches a remaining database value for the same type and path when the
		       // two differ by less than 1E-10, e.g. 0.1 and 0.10000000001; the database number is
		       // the text after the last ",,,".
		       if (type.equals("FloatValue")){        
				    for (int i=0; i<attrValueDefsToCompare.size(); i++){				   
						 String TADTC = (String)attrValueDefsToCompare.elementAt(i);
						 if (TADTC.startsWith(type + ",,," + attrPath+",,,")){
							 if (testEquivalentDoubles(attrValue, 
							    TADTC.substring(TADTC.lastIndexOf(",,,")+3))){
								hasME = true;
						 	    attrValueDefsToCompare.removeElement(TADTC);
						 	    attrValuesToCompare.removeElement(ibaOid);
						 	    break;
						 }
						}
					}
		       }else if (type.equals("UnitValue")) {
				    for (int i=0; i<attrValueDefsToCompare.size(); i++){				   
						 String TADTC = (String)attrValueDefsToCompare.elementAt(i);						
						 if (TADTC.startsWith(type + ",,," + attrPath+",,,")){
							 String TADTCW = TADTC.substring(TADTC.lastIndexOf(",,,")+3).trim();
							 // Unit values split at the first space into number and unit, e.g.
							 // "2.5 m" into 2.5 and m; a value without a space has no unit, which
							 // devError reports.
							 int posB = TADTCW.indexOf(' ');
							 int posA = attrValue.indexOf(' ');
							 String numberB = posB>0 ? TADTCW.substring(0, posB) : TADTCW;
							 String numberA = posA>0 ? attrValue.substring(0, posA) : attrValue;	
							 String baseAtt = posB>0 ? TADTCW.substring(posB+1) : null;
							 String baseValueAtt = posA>0 ? attrValue.substring(posA+1) : null;
							 if( baseAtt==null || baseValueAtt==null)
							 {
								 LogHelper.devError("Can not find the base unit for "
										 +TADTCW+" OR "+attrValue);
							 }
							// When the units differ, the database number is rendered through
							// DefaultUnitRenderer in the XML value's unit, and the text before the
							// first space of the result becomes the number compared.
							if (!baseAtt.equals(baseValueAtt)) {							    
							    //need to convert to the unit of the imported value for comparison
								Unit unitv = new Unit(numberB, baseAtt);
								DefaultUnitDisplayInfo defaultDisplayInfo = new DefaultUnitDisplayInfo();
								try {
									defaultDisplayInfo.setDisplayUnitString(baseValueAtt);
								} catch (WTPropertyVetoException wtPVExc) {
									throw new WTException(wtPVExc);
								}
								String renderedV = new DefaultUnitRenderer().renderValue(unitv, defaultDisplayInfo);
								int posR = renderedV.indexOf(' ');
								numberB = posR>=0 ? renderedV.substring(0, posR) : renderedV;	
							}
							// Numbers in the same unit are then compared with the same 1E-10
							// tolerance as floats.
							if (testEquivalentDoubles(numberA, numberB)){							    
								 hasME = true;
						 	     attrValueDefsToCompare.removeElement(TADTC);
						 	     attrValuesToCompare.removeElement(ibaOid);
						 	     break;
						 }
						}
					}
				}else if(type.equals("RatioValue")) {
                    // Ratios match when both quotients agree within 1E-10, so 1:2 and 2:4 match
                    // because both give 0.5.
                    for (int i=0; i<attrValueDefsToCompare.size(); i++){
				        String TADTC = (String)attrValueDefsToCompare.elementAt(i);
				        if (!TADTC.startsWith(type + ",,," + attrPath+",,,"))
				        	continue;
						 int p1 = TADTC.lastIndexOf(",,,");
						 String numAndDeno2 = TADTC.substring(p1+3);
						 int p2 = numAndDeno2.indexOf(':');
						 double numD1 = Double.parseDouble(numAndDeno2.substring(0, p2));
						 double denoD1 = Double.parseDouble(numAndDeno2.substring(p2+1));
						 int p3 = attrValue.indexOf(':');
						 double numD2 = Double.parseDouble(attrValue.substring(0, p3));
						 double denoD2 = Double.parseDouble(attrValue.substring(p3+1));
						 if (testEquivalentDoubles ("" + (numD2/denoD2), "" + (numD1/denoD1))){
							 hasME = true ;
					 	     attrValueDefsToCompare.removeElement(TADTC);
					 	     attrValuesToCompare.removeElement(ibaOid);
					 	     break;
						 }
					 }
				}

				 // This version of shouldRemoveObjIdMatch returns false, so a conflict is raised
				 // whenever neither an exact nor a numeric match was found.
				 boolean removeObjIdMatch = shouldRemoveObjIdMatch(attrValuesToCompare, attrValueDefsToCompare, ibaOid);
				 if (!removeObjIdMatch && !hasME){
					 // The XML value is reported as expected but not present, and the per-object
					 // flag is set; overridability follows importNonVersionedAttrsOnly.
					 processConflict(IXBConflictType.IBA_VALUE_EXPECTED_FOR_TYPE_DEF, 
	     				   "wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "ibavalue_expected_for_type_def", 
						 new Object[] {currentObjectID, type, attrPath, attrValue}, currentObjectID, 
						 importNonVersionedAttrsOnly, true, dTypeDefinition, importer);     		   
		             // With PickExistingObject the mismatched path is remembered for this type,
		             // from where child types copy it during their own check.
		             if("PickExistingObject".equals(actionName)){                          
	                     if (importer.generalContext.get(inheritedIBAExclusiveKey)==null)
	                   	  importer.generalContext.put(inheritedIBAExclusiveKey, new HashSet());
	                     ((HashSet)importer.generalContext.get(inheritedIBAExclusiveKey)).add(attrPath);     	
					 }
				 }
	      }
        }
        
        // The database values still left were matched by no XML element and are reported as extra
        // below.
        HashSet inheritedIbaToIgnore = null;
        if("PickExistingObject".equals(actionName)){        
        	inheritedIbaToIgnore = (HashSet)importer.generalContext.get(inheritedIBAExclusiveKey);
        }
     // the leftover IBA values exist in the target object, but not in the source object
        for (int i=0; i<attrValueDefsToCompare.size(); i++){        	
         String objectValue = (String) attrValueDefsToCompare.elementAt(i);
         // The fields are split at each ",,," sequence; a missing field is left null.
         String[] valueStrings = objectValue.split(",,,", 3);
         // E.g. FloatValue,,,x/y,,,1.5 splits into FloatValue, x/y and 1.5; the limit of 3 keeps
         // any further ",,," inside the last field.
         type = valueStrings[0];
         attrPath = valueStrings.length > 1 ? valueStrings[1] : null;
         attrValue = valueStrings.length > 2 ? valueStrings[2] : null;

        // Each leftover goes through processAddedExpectedIBAConflict, which registers
        // extra_ibavalue_for_type_def with the per-object flag set.
        processAddedExpectedIBAConflict(type, attrPath, attrValue, 
	        currentObjectID, dTypeDefPath, objectValue, importNonVersionedAttrsOnly, "extra_ibavalue_for_type_def", 
        	TYPE_DEFINITION_NEWLY_ADDED_IBAS, importer);
        
	    // A path that still has a database value is taken out of this type's ignore set again.
	    if (inheritedIbaToIgnore != null && inheritedIbaToIgnore.contains(attrPath))
	    	inheritedIbaToIgnore.remove(attrPath);		
	   }
   }
      
   protected boolean shouldRemoveObjIdMatch(Vector ibaOids, Vector encodedValues, String ibaOid) {
	   // Hook given the unmatched oids, the unmatched encoded values and the element's oid; this
	   // version returns false, so every unmatched XML value raises a conflict.
	   return false;
   }
   
   protected void processAddedExpectedIBAConflict(String type, String attrPath, String attrValue,
		   String currentObjectID, String typeDefPath, String encodedValue, boolean nonOverridableConflict,
		   String conflictMessageKey, String contextKey, Importer importer) throws WTException {
	   // Registers the leftover database value under the given message key and sets the per-object
	   // flag; typeDefPath, encodedValue and contextKey reach subclasses that override this
	   // method.
	   processConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", conflictMessageKey,
			   new Object[] {currentObjectID, type, attrPath, attrValue}, currentObjectID, nonOverridableConflict, true,
			   importer);
   }
   
   private void checkConflictForConstraintsContainer(TypeDefinitionDefaultView defV, IxbElement dTypeDefinition, 
		   Importer importer, boolean importNonVersionedAttrsOnly, String targetDomainName) throws WTException{
	   PP("==== entering ExpImpForWTTypeDefinition/checkConflictForConstraintsContainer....defV: "
			   +(defV == null ? "null" : defV.getName()));
	   // Same structure as the IBA check: only instantiable database types are compared, and
	   // against their refreshed view.
	   if (defV == null) return;
	   if (!defV.isInstantiable()) return;
	   TypeDefinitionDefaultView refreshedDefV;
	   try{
		   refreshedDefV = TypeAdminHelper.service.refreshTypeDefDefaultView(defV, 
				   WTContext.getContext().getLocale());
	   }catch(RemoteException remExc){
		   throw new WTException(remExc);
	   }
	   // The refreshed view's full path keys this type's Vector of declared constraints in
	   // generalContext.
	   String dTypeDefPath = getFullPath(refreshedDefV);
	   if (importer.generalContext.get(TYPE_DEFINITION_CONSTRAINTS + dTypeDefPath)==null){
		   importer.generalContext.put(TYPE_DEFINITION_CONSTRAINTS + dTypeDefPath, new Vector());
	   }
	   Vector inheritedVector = new Vector<>();
	   getAllInheritedConstraints(dTypeDefPath, inheritedVector, importer, targetDomainName);
	   Vector constraintsToCompare = new Vector();
	   // Database constraints not found on any ancestor are compared and recorded for this path.
	   Vector encodedConstraints = getEncodedConstraints(refreshedDefV);
	   for (int i=0; i<encodedConstraints.size(); i++){
		   String encoded = (String)encodedConstraints.elementAt(i);
		   if (!inheritedVector.contains(encoded)){
			   constraintsToCompare.addElement(encoded);
			   ((Vector)importer.generalContext.get(TYPE_DEFINITION_CONSTRAINTS + dTypeDefPath)).addElement(encoded);
		   }
	   }
	   String currentObjectID = importer.generalConflictSet.getCurrentObjectID();
	   Enumeration enu = dTypeDefinition.getElements("constraint");
	   while (enu.hasMoreElements()){
		   IxbElement dConstraint = (IxbElement) enu.nextElement();
		   String enforcementRuleClassName = dConstraint.getValue("enforcementRuleClassName");
		   String bindingRuleClassName = dConstraint.getValue("bindingRuleClassName");
		   String enforcementRuleData = dConstraint.getValue("enforcementRuleData");
		   String ibaPath = dConstraint.getValue("ibaPath");
		   // A placeholder path becomes null, giving a three-field key that matches how
		   // getEncodedConstraints encodes constraints without a path.
		   if (" ((null))".equals(ibaPath))
			   ibaPath = null;
		   // The five-argument overload passes the element to subclasses; this version encodes
		   // without it.
		   String encoded = encodeConstraint(enforcementRuleClassName, bindingRuleClassName, enforcementRuleData,
				   ibaPath, dTypeDefinition);
		   // A match removes one occurrence; an unmatched XML constraint is reported as expected,
		   // with overridability following importNonVersionedAttrsOnly.
		   if (constraintsToCompare.contains(encoded)){
			   constraintsToCompare.remove(encoded);
			   continue;
		   }
		   processConflict(IXBConflictType.TYPE_CONSTRAINT_EXPECTED_FOR_TYPE_DEF, 
				   "wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "constraint_expected_for_type_def", 
				   new Object[] {currentObjectID, enforcementRuleClassName, bindingRuleClassName, enforcementRuleData, ibaPath},
				   currentObjectID, importNonVersionedAttrsOnly, true, dTypeDefinition, importer);
	   }
	   for (int i=0; i<constraintsToCompare.size(); i++){
		   String encoded = (String)constraintsToCompare.elementAt(i);
		   // E.g. E,,,B,,,data,,,x/y splits into four parts; without a path the fourth part stays
		   // "", and the limit of 4 keeps further ",,," inside the last part.
		   String[] valueStrings = encoded.split(",,,", 4);
		   String part1 = valueStrings[0];
		   String part2 = valueStrings.length > 1 ? valueStrings[1] : "";
		   String part3 = valueStrings.length > 2 ? valueStrings[2] : "";
		   String part4 = valueStrings.length > 3 ? valueStrings[3] : "";
		   processConflict(IXBConflictType.EXTRA_TYPE_CONSTRAINT_FOR_TYPE_DEF, 
				   "wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "extra_constraint_for_type_def", 
				   new Object[] {currentObjectID, part1, part2, part3, part4}, currentObjectID,
				   importNonVersionedAttrsOnly, true, dTypeDefinition, importer);
	   }
   }
   
    @Override
    public Object findAmongExistingObjectsInternal(IxbElement dTypeElement, 
    	Importer importer) throws WTException{
      // The internal lookup passes true for findNonWorkingCopyOnly, so it searches
      // StandardTypeDefinitionCache.
      return findAmongExistingObjects(dTypeElement, importer, true);
    }
    
	public Object findAmongExistingObjects(IxbElement docObj, Importer importer, 
		boolean findNonWorkingCopyOnly) throws WTException {
		PP("--- entring ExpImpForWTTypeDefinition/findAmongExistingObjects, nonWorkingCopyOnly? "+
				findNonWorkingCopyOnly);
		
		IxbElement dTypeDefinition = (IxbElement)docObj;
		String nameValue = dTypeDefinition.getValue("name");
		String pathValue = dTypeDefinition.getValue("path");
		pathValue = " ((null))".equals(pathValue) ? null : pathValue;
		String domainName = ActorTemplateForTypeDefinition.getTargetContainerFromImporter
							(dTypeDefinition, importer);  
		// The full name is path/name, e.g. path R/P and name T give R/P/T; without a path it is
		// the name alone.
		String fullTypeName = (pathValue == null || pathValue.trim().equals("")) ? 
				nameValue : pathValue +"/"+ nameValue;
		// The first lookup uses the names as exported; a result not associated with the target
		// domain is dropped.
		TypeDefinitionDefaultView defV = getTypeDefinitionDefaultViewByPath2(fullTypeName, 
				domainName, findNonWorkingCopyOnly);
		if (defV != null && domainName != null && 
				!TypeDomainHelper.isAssociatedWith(fullTypeName, domainName, false, true))
			defV = null;		
		// The retry renames every segment below the root into the target domain, e.g. R/a.b.T with
		// domain d becomes R/d.T.
		if (defV == null)
			defV = getTypeDefinitionDefaultViewByPath2(adjustFullName(fullTypeName,domainName), 
					domainName, findNonWorkingCopyOnly);		   		
       PP("    TypeDefinitionDefaultView found from Database: "+ (defV==null ? "null" : defV.getName()));
       return defV;
	}
	

   /**
    * previews the import of a WTTypeDefinition from the XML specs.
    */  
    @Override
    public void previewElement(IxbElement dTypeDefinition,  Importer importer) throws WTException {
    	
       PP("--- entring ExpImpForWTTypeDefinition/previewElement....");
       String actionName = dTypeDefinition.getValue("actionInfo/action");
       // The action is normalised first; only Ignore skips the preview, and the actor for the
       // normalised action previews the element.
       actionName = validateImportActionName(actionName, dTypeDefinition);
       if(actionName.equals("Ignore")){
     	 return;  	
       }
       ActorFactory.createActor(actionName,dTypeDefinition.getTag())
             .previewObject (this, dTypeDefinition, importer);       
    }
    
   /**
    * Holds the result of the latest validateImportActionName call on this instance;
    * getAdjustedActionName validates anew only while it is null.
    */
   private String adjustedActionName = null;
    
	private String validateImportActionName
		(String actionName, IxbElement dTypeDef) throws WTException {
		adjustedActionName = getValidImportActionName(actionName, dTypeDef, true);
		return adjustedActionName;
	}
	
    public static String getValidImportActionName
        (String actionName) throws WTException {
		// Public variant without an element: the same mapping, but no warnings are logged and
		// nothing is written back.
		return getValidImportActionName(actionName, null, false);
    }
    
    private static String getValidImportActionName
            (String actionName, IxbElement dTypeDef,  boolean showMessage) throws WTException {
        // Mapping: null, blank, placeholder or PickExistingObject give PickExistingObject;
        // NewVersion gives PickExistingObject with a warning; any other action stays only when the
        // update property is enabled.
        String adjustedActionName = actionName;
        String actorDisplayName = "";
        boolean isImportEnabled = IxbHndHelper.getIxbProperty
        				( ALLOW_TYPE_DEFINITION_UPDATE, false);
        if(actionName == null || actionName.trim().equals("") ||
             " ((null))".equals(actionName) || 
             "PickExistingObject".equals(actionName))
        {
        	adjustedActionName = "PickExistingObject";
        }
        else if(actionName.equals("NewVersion"))
        {
        	adjustedActionName = "PickExistingObject";
	        if (showMessage) {
	        	actorDisplayName = IxbActionsHelper.getActorDisplayName(actionName);
	        	LogHelper.userWarning("imp_action_not_appl_and_changed", 
        			new Object[] {actorDisplayName, dTypeDef.getTag()});
	        }
        }
        else if (!isImportEnabled)
        {
        	// This branch also catches Ignore and UpdateInPlace, so with the property off an
        	// element marked Ignore is picked rather than ignored, and a warning is logged when
        	// showMessage is set.
        	adjustedActionName = "PickExistingObject";
	        if (showMessage) {
	        	actorDisplayName = IxbActionsHelper.getActorDisplayName(actionName);
        		LogHelper.userWarning("type_definition_update_not_allowed", 
        			new Object[] {actorDisplayName, dTypeDef.getTag()});
	        }
        }
        
        // record the adjusted action in the element
        if (dTypeDef != null && !adjustedActionName.equals(actionName))
		     dTypeDef.setValue("actionInfo/action", adjustedActionName);
        return adjustedActionName;
    }
    
   /*****
    * the priority for the import of a new WTTypeDefinition is 30. 
    */
    @Override
    public int getImportPriority() throws WTException {
	   // Fixed base priority for this handler; getAdditionalImportPriority orders type definitions
	   // among themselves by path depth.
	   return 30; 
    }
    
    /**
     * export/import priority is used to allow automatic handling of 
     * object dependencies for objects which form a tree, like TypeDefinition
     */
    @Override
    public int getAdditionalImportPriority( 
        IxbElement dTypeDefinition ) throws WTException {
   	
        int priority = 0;
     	String pathValue = dTypeDefinition.getValue("path");
     	pathValue = (pathValue == null || pathValue.trim().equals("") || pathValue.equals(" ((null))")) 
     		? null : pathValue;    
     	// Counts path segments: for R/P the search finds '/' at 1, then none, giving 2; R gives 1;
     	// no path gives 0. The search starts after index 0, and the count equals the ancestor
     	// count used for export priority.
     	int pos = 0;
     	if (pathValue!=null) 
     	while (pos>=0){
     	  pos = pathValue.indexOf('/',pos+1);
     	  priority++;
     	}
        return priority;
    }

    
    /**
     * The object is created by the actor, so nothing is created here.
     */
    @Override
    public Object createObject(IxbElement dTypeDefinition, Importer importer) throws WTException {
    	PP("==== entering ExpImpForWTTypeDefinition/createObject....");
    	// Returning null leaves creation to the actor that importElement calls.
    	return null;
    }
    
    
    @Override
    public Object importElement(IxbElement dTypeDefinition,  Importer importer) throws WTException {
    	PP("==== entering ExpImpForWTTypeDefinition/importElement....: "+dTypeDefinition.getTag());

    	String actionName = dTypeDefinition.getValue("actionInfo/action");
    	actionName = validateImportActionName(actionName, dTypeDefinition);
    	// Ignored elements are only counted and logged.
    	if(actionName.equals("Ignore")){
     	  importer.increaseCountOfIgnoredObjects();
     	  LogHelper.userLog("109", "null", 10);
     	  return null;
    	}
    	// The actor for the normalised action creates or finds the view and then stores it; both
    	// steps receive this handler and the element.
    	Actor actor = ActorFactory.createActor(actionName,dTypeDefinition.getTag());
      	PP("     actor after adjus : "+actor);
       	TypeDefinitionDefaultView defView = (TypeDefinitionDefaultView)actor.createObject(this, dTypeDefinition, importer);
      	defView = (TypeDefinitionDefaultView)actor.storeObject(this, defView, dTypeDefinition, importer);
      	// The local id is imported after storing, except under SubstituteObject and under
      	// PickExistingObject for an existing object; a view newly created under PickExistingObject
      	// still gets it.
      	if ( defView!=null && (!actionName.equals("PickExistingObject") || isObjectNew(defView)) 
      		&& !actionName.equals("SubstituteObject") )
      		defView = (TypeDefinitionDefaultView)importObjectAttributesAfterStore(defView, dTypeDefinition, importer);
    	// finalizeImportObject is told whether the stored view is new, the same test outputLog
    	// uses for its counts.
    	return (TypeDefinitionDefaultView)finalizeImportObject(isObjectNew(defView), defView, dTypeDefinition, importer); 
    }
    
	/**
	* imports the icon files of the type definition and stores them under the codebase.
	* 1. ob - the type definition being imported
	* 2. dWtPart - element read from the XML file
	* 3. importer - import engine, utilized to easy access to the context during import
	*/
	@Override
	public Object importExternalResources(Object ob, IxbElement dWtPart, Importer importer, 
		int resourceType) throws WTException
	{
	  WTTypeDefinition wtTypeDef = (WTTypeDefinition)ob;
	  try{
		  switch (resourceType)
		  {
		   case 1 : {                	  
			     // Resource type 1 handles icon elements; an element is copied only when it has an
			     // icon name and its content id yields a stream from the application import
			     // handler.
			     Enumeration enu = dWtPart.getElements("icon");
			   	  while (enu.hasMoreElements()){
			   		 IxbElement dIcon = (IxbElement) enu.nextElement();
		             String resourceId = dIcon.getValue("contentId");
		             String iconName = dIcon.getValue("iconName");
		             iconName  = " ((null))".equals(iconName) ? null : iconName;
					 InputStream resourceStream = (!" ((null))".equals(resourceId) && resourceId != null) ?
					     importer.getApplicationImportHandler().getContentAsInputStream(resourceId) : null;
					 if (iconName != null && resourceStream != null){
						 // Buffered so the content can be marked and reset while compared against
						 // existing files and then still copied in full.
						 resourceStream = new BufferedInputStream(resourceStream);
						 // Resolved first so that a name leading outside the canonical codebase
						 // directory fails with an IOException before any comparison or write.
						 resolveCodebaseFile(iconName);
						 // pick a file name which is not used by a different icon
					     File actualIcon = new File(codebaseLocation + File.separator + iconName);
					     // The file name splits at its last dot, e.g. t.gif into t and .gif; a
					     // name with no dot, or only a leading one, gets an empty extension.
					     int iPos = actualIcon.getName().lastIndexOf(".");
					     String actualFileType = iPos > 0 ? actualIcon.getName().substring(iPos) : "";
					     String actualFilePrefix = iPos > 0 ? actualIcon.getName().substring(0, iPos) : actualIcon.getName();
					     String realPathPrefix = actualIcon.getParent()+File.separator+actualFilePrefix;
					     String fnamePostfix = null;
					     int ocrenceNum = 0;
					     String realPath = realPathPrefix+actualFileType;
					       // Candidates are tried in order t.gif, t_1.gif, t_2.gif and so on; the
					       // loop stops at the first name with no regular file or with a file
					       // holding the same bytes, which is then overwritten with the same
					       // content.
					       while(true){
					    	   File orig = new File(realPath);
					    	   if (!orig.exists() || orig.isDirectory())
					    		   break; 
					    	   else if (testIconFileAndInputStreamEquivalent(orig, resourceStream))
					    		   break;
					    	   ocrenceNum++;
					    	   fnamePostfix="_"+ocrenceNum;
					           realPath = realPathPrefix+fnamePostfix+actualFileType;
					       }
					       // When a suffix was needed, the icon name set on the type changes as
					       // well, e.g. img/t.gif becomes img/t_1.gif, and the old and new names
					       // are logged.
					       if (ocrenceNum>0){//renamed as name_N.ext
					    	   String iconArray[] = new String[2];
					    	   iconArray[0] = new String(iconName);
					    	   if (iPos>0){
					    		   int p = iconName.lastIndexOf(".");
					    		   iconName = iconName.substring(0,p)+"_"+ocrenceNum+actualFileType;
					    	   }else
					    		   iconName = iconName+"_"+ocrenceNum;
					    	   iconArray[1] = new String(iconName);
	       					   LogHelper.userLog(LogHelper.RESOURCE, "icon_renamed", iconArray);
					       }
					       wtTypeDef.setIcon(iconName);
						   // The stream, reset to its mark after the last comparison, is copied
						   // into the resolved file; try-with-resources closes both streams even
						   // when copying fails.
						   try (InputStream is = resourceStream;
						   	OutputStream os = new FileOutputStream(resolveCodebaseFile(iconName))){
				 			copyStream(is, os);
						   }
				 		    // The content id is reported as imported only after the copy
				 		    // completed.
				 		    importer.addContentFilesImported(resourceId);  
					 }else if (iconName != null){
					   // Without content, only the icon name is set on the type, and no file is
					   // written.
					   wtTypeDef.setIcon(iconName);
					 }
				   }
				   break;
		    }
		    default : break;
		  }
		} catch (Exception exc){
         if (exc instanceof WTException)
        	  throw (WTException)exc;
          else 
          	throw new WTException(exc);
        }
        return wtTypeDef;
	}
    
    public TypeDefinitionDefaultView createTypeDefinition(IxbElement dWtTypeDef, Importer importer,
    	String targetDomainName) throws WTException {
    	String nameValue = dWtTypeDef.getValue("name");
    	String pathValue = dWtTypeDef.getValue("path");
    	PP("==== entering ExpImpForWTTypeDefinition/createTypeDefinition(), name: "+nameValue
    		+ "; path: "+pathValue+"; target domain name is "+targetDomainName);
	    String descriptionValue = dWtTypeDef.getValue("description");
    	String displayNameValue = dWtTypeDef.getValue("displayName");
    	String hierarchyDisplayNameValue = dWtTypeDef.getValue("hierachyDisplayName");
    	String instantiableValue = dWtTypeDef.getValue("instantiable");
    	String deletedValue = dWtTypeDef.getValue("deleted");
    	// Placeholders from the export are turned back into null before they are set on the node.
    	descriptionValue = " ((null))".equals(descriptionValue) ? null : descriptionValue;
    	displayNameValue = " ((null))".equals(displayNameValue) ? null : displayNameValue;
    	hierarchyDisplayNameValue = " ((null))".equals(hierarchyDisplayNameValue) ? null : hierarchyDisplayNameValue;
    	pathValue = " ((null))".equals(pathValue) ? null : pathValue;
    	try{
    	  ObjectIdentifier parentOid = null;
    	  TypeDefinitionDefaultView parentDefV = null;
    	  // The parent is looked up by path in the target domain with working copies allowed;
    	  // failing that, in AdminTypeDefinitionCache with '|' separators, e.g. R/P as R|P.
    	  if (pathValue != null && !pathValue.equals(" ((null))")){
    	        parentDefV = getTypeDefinitionDefaultViewByPath2(pathValue, 
					targetDomainName, false);
    	        if (parentDefV == null){
    	        	String parentPath = pathValue.replace('/', '|');
    	        	parentDefV = AdminTypeDefinitionCache.getInstance()
    	      	  		.getTypeDefinition(parentPath, true);  
    	        	if (parentDefV == null)
    	        		LogHelper.devError("ExpImpForWTTypeDefinition/createTypeDefinition: can not find parent view of "
    	        			+ parentPath);    	        	
    	        }
    	        parentOid = parentDefV.getObjectID();
    	      }
          String theNewName = null;
		  // The new name keeps the last dot-separated part and prefixes the target domain: a.b.T
		  // with domain d becomes d.T, and T also becomes d.T.
		  int pos = nameValue.lastIndexOf(".");
		  if (pos >= 0)
			  theNewName =  targetDomainName+"."+ nameValue .substring(pos+1);
		  else
			  theNewName =  targetDomainName+"." + nameValue;
    	  TypeDefinitionNodeView typeDefNodeView = new TypeDefinitionNodeView(theNewName, parentOid);
    	  TypeDefinitionNodeView theExistingNodeView = null;
   	  	  typeDefNodeView.setDescription(descriptionValue);
   	  	  typeDefNodeView.setDisplayName(displayNameValue);
   	  	  typeDefNodeView.setHierarchyDisplayName(hierarchyDisplayNameValue);
   	  	  typeDefNodeView.setDeleted(deletedValue.equalsIgnoreCase("true"));
   	  	  typeDefNodeView.setInstantiable(instantiableValue.equalsIgnoreCase("true"));
   	    	
          // Refreshing a node that does not exist yet throws, and that exception is swallowed; a
          // node that is found makes devError report the name as taken.
          try{
           theExistingNodeView = TypeAdminHelper.service.refreshTypeNode
           					(typeDefNodeView, WTContext.getContext().getLocale());
          }catch(Exception exc){
           // the node does not exist yet
          }
          if (theExistingNodeView != null)
   	        LogHelper.devError("ExpImpForWTTypeDefinition/createTypeDefinition: can not create TypeDefinitionNodeView "
    		     +"because it exists: "+ theNewName);
    	  
       	  // The node is created in the target domain, and the default view of the created node is
       	  // what this method returns.
       	  TypeDefinitionNodeView typeDefNodeView2 = TypeAdminHelper.service.createTypeNode(
   	  			targetDomainName, typeDefNodeView, WTContext.getContext().getLocale());
    	  if (typeDefNodeView2 == null)
   	        LogHelper.devError("ExpImpForWTTypeDefinition/createTypeDefinition: can not create TypeDefinitionNodeView: "
     		     + theNewName);
    	  
    	  TypeDefinitionDefaultView defV = TypeAdminHelper.service.getTypeDefDefaultView
    	  		(typeDefNodeView2, WTContext.getContext().getLocale());
	      return defV;
    	  }catch(RemoteException remExc){
    		  // Remote and property-veto failures are rethrown wrapped in WTException.
    		  throw new WTException (remExc);
    	  }catch(WTPropertyVetoException wtpVetoExc){
    		  throw new WTException (wtpVetoExc);
    	  } 
      }
	
    public TypeDefinitionDefaultView importTypeAttributes(TypeDefinitionNodeView typeDefNodeView, IxbElement dWtTypeDef, 
    	Importer importer, String targetDomainName) throws WTException {
    	PP("==== entering ExpImpForWTTypeDefinition/importTypeAttributes....: "+dWtTypeDef.getTag());
	    String descriptionValue = dWtTypeDef.getValue("description");
    	String displayNameValue = dWtTypeDef.getValue("displayName");
    	String hierarchyDisplayNameValue = dWtTypeDef.getValue("hierachyDisplayName");
    	String instantiableValue = dWtTypeDef.getValue("instantiable");
    	String deletedValue = dWtTypeDef.getValue("deleted");
    	descriptionValue = " ((null))".equals(descriptionValue) ? null : descriptionValue;
    	displayNameValue = " ((null))".equals(displayNameValue) ? null : displayNameValue;
    	hierarchyDisplayNameValue = " ((null))".equals(hierarchyDisplayNameValue) ? null : hierarchyDisplayNameValue;
    	try{
   	  	  // Loads the node's current default view, overwrites its description, display texts and
   	  	  // flags from the element, and saves it in the target domain; the saved view is returned.
   	  	  TypeDefinitionDefaultView defV = TypeAdminHelper.service.getTypeDefDefaultView
   	    	  		(typeDefNodeView, WTContext.getContext().getLocale());
   	      defV.setDescription(descriptionValue);
   	      defV.setDisplayName(displayNameValue);
   	      defV.setHierarchyDisplayName(hierarchyDisplayNameValue);
   	      // As on export, only text equal to "true", ignoring case, sets a flag; other text clears
   	      // it.
   	      defV.setDeleted(deletedValue.equalsIgnoreCase("true"));
   	      defV.setInstantiable(instantiableValue.equalsIgnoreCase("true"));
   	    	  
   	      defV = TypeAdminHelper.service.updateTypeDefDefaultView(targetDomainName,
   	    		  defV, WTContext.getContext().getLocale());
   	      typeDefNodeView = defV.toTypeDefinitionNodeView();
  	      return defV;
    	
    	  }catch(RemoteException remExc){
    		  throw new WTException (remExc);
    	  }catch(WTPropertyVetoException wtpVetoExc){
    		  throw new WTException (wtpVetoExc);
    	  }
     }
    
    public TypeDefinitionDefaultView importAttributesContainer(TypeDefinitionDefaultView defView, IxbElement dWtTypeDef,
    	Importer importer, String targetDomainName) throws WTException {
    	PP("==== entering ExpImpForWTTypeDefinition/importAttributesContainer....: "+defView.getName());
    	try{
    		// A null element yields no iba elements: the loop is skipped and, because enu stays
    		// null, the refreshed view is returned without an update.
    		Enumeration enu = dWtTypeDef == null ? null : dWtTypeDef.getElements("iba");
    		TypeDefinitionDefaultView defV = TypeAdminHelper.service.refreshTypeDefDefaultView(defView,
    				WTContext.getContext().getLocale());
    		AttributeContainer attrCont = defV.getAttributeContainer();
    		Hashtable valuesToPut = new Hashtable();
    		while (enu != null && enu.hasMoreElements()){
    			IxbElement dIba = (IxbElement) enu.nextElement();
    			String attrPath = dIba.getValue("ibaPath");
    			String type = dIba.getValue("ibaType");
    			String attrValueV = dIba.getValue("ibaValue");
    			String attrValue = attrValueV != null && !" ((null))".equals(attrValueV) ? attrValueV : "";
    			// E.g. a RatioValue of 3:4 is stored as the text 0.75; the division binds before
    			// the string concatenation.
    			if ("RatioValue".equals(type)){
    				// ratio values are imported as float values
    				int p = attrValue.indexOf(':');
    				attrValue = "" + Double.parseDouble(attrValue.substring(0, p))
    						/ Double.parseDouble(attrValue.substring(p+1));
    				LogHelper.userLog("value_changed_ratio_to_float", defV.getName());
    			}
    			Object value = null;
    			if (" ((null))".equals(attrPath))
    				attrPath = null;
    			// The IBA definition is looked up by path in the container resolved for that path;
    			// a definition created earlier in the same import is found under
    			// NEW_IBA_DEFINITION_VIEW plus the path in generalContext.
    			WTContainerRef containerRef = ExpImpForIBADefinition.getContainerRef(attrPath, importer);
    			AttributeDefDefaultView attrDefView = attrPath == null ? null
    					: ExpImpForIBADefinition.getAttributeDefDefaultView(attrPath, containerRef, 1);
    			if (attrDefView == null && attrPath != null)
    				attrDefView = (AttributeDefDefaultView)importer.generalContext.get("NEW_IBA_DEFINITION_VIEW"+attrPath);
    			if (attrDefView == null)
    				LogHelper.devError("ExpImpForWTTypeDefinition/importAttributesContainer: AttributeDefDefaultView is null for "
    						+ attrPath);
    			// The class of the persisted definition decides how the value text is parsed
    			// below.
    			AbstractAttributeDefinition attDef = (AbstractAttributeDefinition)
    					PersistenceHelper.manager.refresh(attrDefView.getObjectID());
    			if (attDef == null)
    				LogHelper.devError("ExpImpForWTTypeDefinition/importAttributesContainer: AbstractAttributeDefinition is null for "
    						+ attrPath);
    			String valueStr = attrValue != null && !attrValue.equals(" ((null))") ? attrValue : "";
    			if (attDef instanceof StringDefinition){
    				value = new String(valueStr);
    			}else if (attDef instanceof UnitDefinition){
    				value = FloatingPointWithUnits.valueOf(valueStr);
    			}else if (attDef instanceof FloatDefinition){
    				value = FloatingPoint.valueOf(valueStr);
    			}else if (attDef instanceof TimestampDefinition){
    				// An empty timestamp is replaced with the current time; any other text must be
    				// in the form Timestamp.valueOf accepts.
    				value = valueStr.trim().equals("") ? new Timestamp(System.currentTimeMillis()) : Timestamp.valueOf(valueStr);
    			}else if (attDef instanceof RatioDefinition){
    				value = Ratio.valueOf(valueStr);
    				// Ratio definitions are parsed, then reported through devError.
    				LogHelper.devError("Ratio Definition and ratio value are no longer supported. RatioDefinition: "
    						+ attrPath + "; RatioValue: " + valueStr);
    			}else if (attDef instanceof URLDefinition){
    				value = Hyperlink.valueOf(valueStr);
    			}else if (attDef instanceof BooleanDefinition){
    				value = Boolean.valueOf(valueStr);
    			}else if (attDef instanceof IntegerDefinition){
    				value = Long.valueOf(valueStr);
    			}
    			// The definition's own name replaces the XML path, and its '/' become '|', the
    			// separator the attribute identifier uses.
    			if (attDef != null)
    				attrPath = attDef.getName();
    			String attrName = attrPath.replace('/', '|');
    			// Each value is put under the identifier IBA|name within this view's context; a
    			// later element with the same name replaces the earlier value.
    			if (attrName != null)
    				attrCont.put(constructAttributeIdentifier(attrName, defV.getIdentifier()), value);
    		}
    		Enumeration keys = valuesToPut.keys();
    		while (keys.hasMoreElements()){
    			AttributeIdentifier ai = (AttributeIdentifier) keys.nextElement();
    			attrCont.put(ai, valuesToPut.get(ai));
    		}
    		// The view is saved in the target domain whenever an element was given, even if it
    		// held no iba elements.
    		if (valuesToPut.size() > 0 || enu != null)
    			defV = TypeAdminHelper.service.updateTypeDefDefaultView(targetDomainName, defV,
    					WTContext.getContext().getLocale());
    		return defV;
    	}catch(RemoteException remExc){
    		throw new WTException(remExc);
    	}
    }
    
    public TypeDefinitionDefaultView removeAttributesContainer(TypeDefinitionDefaultView defV, String targetDomainName)
    	throws WTException {
    	PP("==== entering ExpImpForWTTypeDefinition/removeAttributesContainer: "+defV.getName());
    	try{
    		// Removes every attribute from the view's container and saves the view, returning the
    		// saved copy.
    		AttributeContainer attrCont = defV.getAttributeContainer();
    		AttributeTypeIdentifier[] ati = attrCont.getAttributeTypeIdentifiers();
    		if (ati != null){
    			for (int i=0; i<ati.length; i++)
    				attrCont.remove(ati[i]);
    		}
    		return TypeAdminHelper.service.updateTypeDefDefaultView(targetDomainName, defV,
    				WTContext.getContext().getLocale());
    	}catch(RemoteException remExc){
    		throw new WTException(remExc);
    	}
    }
    
    public TypeDefinitionDefaultView importConstraintsContainer(TypeDefinitionDefaultView defV, IxbElement dWtTypeDef,
    	Importer importer, String targetDomainName) throws WTException {
    	PP("==== entering ExpImpForWTTypeDefinition/importConstraintsContainer....: "+defV.getName());
    	try{
    		Enumeration enu = dWtTypeDef == null ? null : dWtTypeDef.getElements("constraint");
    		AttributeContainer attrCont = defV.getAttributeContainer();
    		while (enu != null && enu.hasMoreElements()){
    			IxbElement dConstraint = (IxbElement) enu.nextElement();
    			String ibaPath = dConstraint.getValue("ibaPath");
    			if (" ((null))".equals(ibaPath))
    				ibaPath = null;
    			String bindingRuleClassName = dConstraint.getValue("bindingRuleClassName");
    			String enforcementRuleClassName = dConstraint.getValue("enforcementRuleClassName");
    			String enforcementRuleData = dConstraint.getValue("enforcementRuleData");
    			// The exported size drives the separator conversion and the count check in
    			// determineEnforcementRuleDataSeparator.
    			String enforcementRuleDataSize = dConstraint.getValue("enforcementRuleDataSize");
    			// binding rule type: 0 - single attribute, 1 - hierarchical, 2 - container
    			int bindingType = 0;
    			ConstraintData cd;
    			// Container bindings carry an empty set and no attribute type; any other binding
    			// needs an attribute definition found by ibaPath, and an unknown binding class is
    			// reported through devError.
    			if (bindingRuleClassName.endsWith("ContainerConstraintBindingRule")){
    				bindingType = 2;
    				cd = new ConstraintData(new EmptySet(false), null);
    			}else{
    				if (bindingRuleClassName.endsWith("SingleAttributeConstraintBindingRule"))
    					bindingType = 0;
    				else if (bindingRuleClassName.endsWith("HierarchicalConstraintBindingRule"))
    					bindingType = 1;
    				else
    					LogHelper.devError("ExpImpForWTTypeDefinition/importConstraintsContainer: Not recognized bindingRuleClassName: "
    							+ bindingRuleClassName);
    				// The lookup mirrors importAttributesContainer, including the fallback to
    				// definitions created earlier in this import.
    				WTContainerRef containerRef = ExpImpForIBADefinition.getContainerRef(ibaPath, importer);
    				AttributeDefDefaultView attrDefView = ibaPath == null ? null
    						: ExpImpForIBADefinition.getAttributeDefDefaultView(ibaPath, containerRef);
    				if (attrDefView == null && ibaPath != null)
    					attrDefView = (AttributeDefDefaultView)importer.generalContext.get("NEW_IBA_DEFINITION_VIEW"+ibaPath);
    				if (attrDefView == null)
    					LogHelper.devError("ExpImpForWTTypeDefinition/importConstraintsContainer: AttributeDefDefaultView is null ...."
    							+ ibaPath);
    				AbstractAttributeDefinition attDef = (AbstractAttributeDefinition)
    						PersistenceHelper.manager.refresh(attrDefView.getObjectID());
    				if (attDef != null)
    					ibaPath = attDef.getName();
    				AttributeIdentifier ai = constructAttributeIdentifier(ibaPath.replace('/', '|'), defV.getIdentifier());
    				// The data set is built from the rule class, the definition's value class, the
    				// exported data and its size.
    				DataSet dataSet = createDataSet(enforcementRuleClassName, attDef, enforcementRuleData,
    						enforcementRuleDataSize);
    				if (dataSet == null)
    					LogHelper.devError("ExpImpForWTTypeDefinition/importConstraintsContainer: Can Nnt construct DataSet: "
    							+ enforcementRuleClassName + ";  and " + enforcementRuleData);
    				cd = new ConstraintData(dataSet, (AttributeTypeIdentifier)ai.getDefinitionIdentifier());
    			}
    			// The identifier combines the binding type, the enforcement class and the
    			// '|'-separated attribute name under the type management application identifier.
    			ConstraintIdentifier cid = constructConstraintIdentifier(bindingType, enforcementRuleClassName,
    					ibaPath == null ? ibaPath : ibaPath.replace('/', '|'));
    			attrCont.getConstraintContainer().put(cid, cd);
    			// Immutable constraints are stored disabled.
    			if (enforcementRuleClassName.indexOf("ImmutableConstraint") != -1)
    				attrCont.getConstraintContainer().setEnabled(false, cid);
    			try{
    				// The container is set back on the view after each constraint; the view itself
    				// is saved once, after the loop.
    				defV.setAttributeContainer(attrCont);
    			}catch(WTPropertyVetoException wtpVetoExc){
    				throw new WTException(wtpVetoExc);
    			}
    		}
    		// The view is saved even when the element has no constraint elements.
    		return TypeAdminHelper.service.updateTypeDefDefaultView(targetDomainName, defV,
    				WTContext.getContext().getLocale());
    	}catch(RemoteException remExc){
    		throw new WTException(remExc);
    	}
    }
    
    public TypeDefinitionDefaultView removeConstraintsContainer(TypeDefinitionDefaultView defV, int constraintType,
    	String targetDomainName) throws WTException {
    	// Saves the view after removal; the four-argument form with update false returns the
    	// modified view unsaved.
    	return removeConstraintsContainer(defV, constraintType, targetDomainName, true);
    }
    
    public TypeDefinitionDefaultView removeConstraintsContainer(TypeDefinitionDefaultView defV, int constraintType,
    	String targetDomainName, boolean update) throws WTException {
    	PP("==== entering ExpImpForWTTypeDefinition/removeConstraintsContainer: "+defV.getName());
    	try{
    		// Removes every constraint selected by constraintType from the view's container.
    		ConstraintContainer cc = defV.getConstraintContainer();
    		ConstraintIdentifier[] cids = cc.getConstraintIdentifiers(constraintType);
    		if (cids != null){
    			for (int i=0; i<cids.length; i++)
    				cc.remove(cids[i]);
    		}
    		if (update)
    			defV = TypeAdminHelper.service.updateTypeDefDefaultView(targetDomainName, defV,
    					WTContext.getContext().getLocale());
    		return defV;
    	}catch(RemoteException remExc){
    		throw new WTException(remExc);
    	}
    }
    
    @Override
    public Object importObjectAttributesAfterStore(Object ob, IxbElement dTypeDefinition, Importer importer)
    	throws WTException {
    	TypeDefinitionDefaultView defV = (TypeDefinitionDefaultView)ob;
    	// Only the local id is imported after storing; a null view passes a null object to the
    	// attribute handler.
    	TypeDefinition typeDef = defV == null ? null
    			: (TypeDefinition)PersistenceHelper.manager.refresh(defV.getObjectID());
    	IxbHndHelper.importAttribute(ExpImpForLocalIdAttr.class, typeDef, dTypeDefinition, importer);
    	return defV;
    }
    
    private AttributeIdentifier constructAttributeIdentifier(String attrName, ElementIdentifier context)
    	throws WTException {
    	// Looks up the default IdentifierFactory and turns IBA|name, e.g. IBA|a|b, into an
    	// attribute identifier within the given context.
    	return (AttributeIdentifier)((IdentifierFactory)DefaultServiceProvider.getService(IdentifierFactory.class,
    			"default")).get("IBA|" + attrName, context);
    }
    
    private ConstraintIdentifier constructConstraintIdentifier(int bindingType, String enforcementRuleClassName,
    	String attrName) throws WTException {
    	// The application identifier comes from a fixed type management application string; its
    	// definition identifier is the application type of the new runtime constraint type.
    	ApplicationIdentifier appId = (ApplicationIdentifier)((IdentifierFactory)DefaultServiceProvider.getService(
    			IdentifierFactory.class, "default"))
    			.get("WCAPP|TypeManagementApplication~~WCAPPI|TypeManagementApplication");
    	ConstraintObjectFactory factory = StandardConstraintObjectFactory.getInstance();
    	return factory.newRuntimeConstraintIdentifier(factory.newRuntimeConstraintTypeIdentifier(bindingType,
    			enforcementRuleClassName, attrName, (ApplicationTypeIdentifier)appId.getDefinitionIdentifier()),
    			null, appId);
    }
    
    private DataSet createDataSet(String enforcementRuleClassName, AbstractAttributeDefinition attDef,
    	String enforcementRuleData, String enforcementRuleDataSize) throws WTException {
    	PP("--- entering createDataSet, enforcementRuleData is "+enforcementRuleData);
    	// Starts as an empty set, which is what is returned for a rule class not matched below, or
    	// for an immutable or hidden rule with empty data.
    	Object dataSet = new EmptySet(false);
    	// Range rules: the data loses its surrounding brackets, parseDataSetStrings yields two
    	// bounds, and these are parsed by definition class into an inclusive lower and upper
    	// limit.
    	if (enforcementRuleClassName.indexOf("RangeConstraint") > -1){
    		Object lower = null;
    		Object upper = null;
    		String ruleData = determineEnforcementRuleDataSeparator(enforcementRuleData, enforcementRuleClassName,
    				enforcementRuleDataSize);
    		if (ruleData.startsWith("["))
    			ruleData = ruleData.substring(1);
    		if (ruleData.endsWith("]"))
    			ruleData = ruleData.substring(0, ruleData.length()-1);
    		String[] bounds = TypeDefinitionNodeLoader.parseDataSetStrings(2, ruleData);
    		if (attDef instanceof StringDefinition){
    			lower = bounds[0];
    			upper = bounds[1];
    		}else if (attDef instanceof UnitDefinition){
    			lower = FloatingPointWithUnits.valueOf(bounds[0]);
    			upper = FloatingPointWithUnits.valueOf(bounds[1]);
    		}else if (attDef instanceof FloatDefinition){
    			lower = FloatingPoint.valueOf(bounds[0]);
    			upper = FloatingPoint.valueOf(bounds[1]);
    		}else if (attDef instanceof TimestampDefinition){
    			lower = Timestamp.valueOf(bounds[0]);
    			upper = Timestamp.valueOf(bounds[1]);
    		}else if (attDef instanceof RatioDefinition){
    			lower = Ratio.valueOf(bounds[0]);
    			upper = Ratio.valueOf(bounds[1]);
    		}else if (attDef instanceof URLDefinition){
    			lower = Hyperlink.valueOf(bounds[0]);
    			upper = Hyperlink.valueOf(bounds[1]);
    		}else if (attDef instanceof IntegerDefinition){
    			lower = Long.valueOf(bounds[0]);
    			upper = Long.valueOf(bounds[1]);
    		}
    		Range range = new Range(new InclusiveAboveBoundaryPoint((Comparable)lower),
    				new InclusiveBelowBoundaryPoint((Comparable)upper));
    		if (range != null)
    			dataSet = new AnalogSet(range);
    	}else if (enforcementRuleClassName.indexOf("WildcardConstraint") > -1){
    		// Wildcard rules on strings need three parts, read as a boolean, an integer and the
    		// pattern; non-string definitions get a fixed empty-pattern wildcard set.
    		if (attDef instanceof StringDefinition){
    			String[] parts = TypeDefinitionNodeLoader.parseDataSetStrings(1, enforcementRuleData);
    			if (parts == null || parts.length < 3)
    				LogHelper.devError("ExpImpForWTTypeDefinition/createDataSet: incorrect format for WildcardConstraint: "
    						+ enforcementRuleData);
    			dataSet = new WildcardSet(parts[2], Integer.parseInt(parts[1]), Boolean.valueOf(parts[0]));
    		}else{
    			dataSet = new WildcardSet("", 4, false);
    		}
    	}else if (enforcementRuleClassName.indexOf("DiscreteSetConstraint") > -1
    			|| enforcementRuleClassName.indexOf("SuggestedValuesConstraint") > -1){
    		// Discrete and suggested-value rules parse every element with the definition's value
    		// class; a null parse result gives an empty set.
    		String ruleData = determineEnforcementRuleDataSeparator(enforcementRuleData, enforcementRuleClassName,
    				enforcementRuleDataSize);
    		if (ruleData.startsWith("["))
    			ruleData = ruleData.substring(1);
    		if (ruleData.endsWith("]"))
    			ruleData = ruleData.substring(0, ruleData.length()-1);
    		String[] elems = TypeDefinitionNodeLoader.parseDataSetStrings(0, ruleData);
    		if (elems == null){
    			dataSet = new DiscreteSet(new Object[0]);
    		}else{
    			Object[] values = new Object[elems.length];
    			if (attDef instanceof StringDefinition){
    				for (int i=0; i<elems.length; i++)
    					values[i] = elems[i];
    			}else if (attDef instanceof UnitDefinition){
    				for (int i=0; i<elems.length; i++)
    					values[i] = FloatingPointWithUnits.valueOf(elems[i]);
    			}else if (attDef instanceof FloatDefinition){
    				for (int i=0; i<elems.length; i++)
    					values[i] = FloatingPoint.valueOf(elems[i]);
    			}else if (attDef instanceof TimestampDefinition){
    				for (int i=0; i<elems.length; i++)
    					values[i] = Timestamp.valueOf(elems[i]);
    			}else if (attDef instanceof RatioDefinition){
    				for (int i=0; i<elems.length; i++)
    					values[i] = Ratio.valueOf(elems[i]);
    			}else if (attDef instanceof URLDefinition){
    				for (int i=0; i<elems.length; i++)
    					values[i] = Hyperlink.valueOf(elems[i]);
    			}else if (attDef instanceof IntegerDefinition){
    				for (int i=0; i<elems.length; i++)
    					values[i] = Long.valueOf(elems[i]);
    			}
    			dataSet = new DiscreteSet(values);
    		}
    	}else if (enforcementRuleClassName.indexOf("StringLengthConstraint") > -1){
    		// String length limits are parsed as longs whatever the definition class is.
    		String ruleData = determineEnforcementRuleDataSeparator(enforcementRuleData, enforcementRuleClassName,
    				enforcementRuleDataSize);
    		if (ruleData.startsWith("["))
    			ruleData = ruleData.substring(1);
    		if (ruleData.endsWith("]"))
    			ruleData = ruleData.substring(0, ruleData.length()-1);
    		String[] bounds = TypeDefinitionNodeLoader.parseDataSetStrings(2, ruleData);
    		Long lower = Long.valueOf(bounds[0]);
    		Long upper = Long.valueOf(bounds[1]);
    		Range range = new Range(new InclusiveAboveBoundaryPoint(lower), new InclusiveBelowBoundaryPoint(upper));
    		if (range != null)
    			dataSet = new AnalogSet(range);
    	}else if (enforcementRuleClassName.indexOf("StringFormatConstraint") > -1){
    		// Format rules keep their elements as strings for string definitions.
    		String ruleData = determineEnforcementRuleDataSeparator(enforcementRuleData, enforcementRuleClassName,
    				enforcementRuleDataSize);
    		if (ruleData.startsWith("["))
    			ruleData = ruleData.substring(1);
    		if (ruleData.endsWith("]"))
    			ruleData = ruleData.substring(0, ruleData.length()-1);
    		String[] elems = TypeDefinitionNodeLoader.parseDataSetStrings(0, ruleData);
    		// A null parse result gives an empty set, as in the discrete-set branch above.
    		if (elems == null)
    			elems = new String[0];
    		Object[] values = new Object[elems.length];
    		if (attDef instanceof StringDefinition){
    			for (int i=0; i<elems.length; i++)
    				values[i] = elems[i];
    		}
    		dataSet = new DiscreteSet(values);
    	}else if (enforcementRuleClassName.indexOf("ImmutableConstraint") > -1
    			|| enforcementRuleClassName.indexOf("HiddenConstraint") > -1){
    		// Immutable and hidden rules keep their trimmed, unbracketed data as a one-element set
    		// when it is not empty.
    		if (enforcementRuleData.startsWith("["))
    			enforcementRuleData = enforcementRuleData.substring(1);
    		if (enforcementRuleData.endsWith("]"))
    			enforcementRuleData = enforcementRuleData.substring(0, enforcementRuleData.length()-1);
    		String ruleData = enforcementRuleData.trim();
    		if (!"".equals(ruleData))
    			dataSet = new DiscreteSet(new String[] {ruleData});
    	}
    	return (DataSet)dataSet;
    }
    
    private boolean checkEnforcementRuleDataIntegrity(String ruleData, String separator, int expectedSize) {
    	// StringTokenizer skips empty tokens, so a||b counts 2; null data fails the check.
    	if (ruleData != null && new StringTokenizer(ruleData, separator).countTokens() == expectedSize)
    		return true;
    	return false;
    }
    
    /**
     * Converts comma separated rule data to "|" separated data and checks the number of elements.
     */
    private String determineEnforcementRuleDataSeparator(String ruleData, String enforcementRuleClassName,
    	String ruleDataSize) throws WTException {
    	// With a size above 1, commas become '|' when no '|' is present, e.g. 1,2,3 becomes 1|2|3,
    	// and a token count other than the size logs constraint_data_size_mismatch with the short
    	// class name. A size of 0 or 1 leaves the data as is; without a size, commas are converted
    	// but nothing is counted.
    	if (ruleDataSize != null && !"".equals(ruleDataSize.trim())){
    		int size = Integer.parseInt(ruleDataSize);
    		String separator = "|";
    		if (size > 1){
    			if (ruleData.contains(",") && !ruleData.contains("|"))
    				ruleData = ruleData.replace(',', '|');
    			if (!checkEnforcementRuleDataIntegrity(ruleData, separator, size))
    				LogHelper.userError("constraint_data_size_mismatch",
    						enforcementRuleClassName.substring(enforcementRuleClassName.lastIndexOf(".")+1,
    								enforcementRuleClassName.length()));
    		}
    	}else if (ruleData.contains(",") && !ruleData.contains("|")){
    		ruleData = ruleData.replace(',', '|');
    	}
    	return ruleData;
    }
    
    @Override
    public void outputLog(Object ob, Importer importer) throws WTException {
    	TypeDefinitionDefaultView defV = (TypeDefinitionDefaultView)ob;
    	String objStr = ob == null ? "null" : "WTTypeDefinition: " + getFullPath(defV);
    	PP("------entering outputLog(), ob is " + objStr);
    	// New views count as new, or as checked out when the view is a working copy; existing
    	// views count as old.
    	if (isObjectNew(ob)){
    		if (!defV.isCheckedout()){
    			importer.increaseCountOfNewObjects();
    			LogHelper.userLog("54", objStr, 10);
    		}else{
    			importer.increaseCountOfCheckedOutObjects();
    			LogHelper.userLog("checkout_object", objStr, 10);
    		}
    	}else{
    		importer.increaseCountOfOldObjects();
    		LogHelper.userLog("55", objStr, 10);
    	}
    }
    
    public static String encodeIBAValue(String type, String attrPath, String attrValue) {
    	// Joins type, path and value with ",,,"; a null value appears as the text null.
    	return type + ",,," + attrPath + ",,," + attrValue;
    }
    
    protected String encodeConstraint(String enforcementRuleClassName, String bindingRuleClassName,
    	String enforcementRuleData, String ibaPath, IxbElement dTypeDefinition) {
    	// Overridable form that receives the element; this version encodes without it.
    	return encodeConstraint(enforcementRuleClassName, bindingRuleClassName, enforcementRuleData, ibaPath);
    }
    
    private static String encodeConstraint(String enforcementRuleClassName, String bindingRuleClassName,
    	String enforcementRuleData, String ibaPath) {
    	// E.g. E,,,B,,,data without a path or E,,,B,,,data,,,x/y with one; callers split on ",,,"
    	// with a limit to recover the parts.
    	return enforcementRuleClassName + ",,," + bindingRuleClassName + ",,," + enforcementRuleData
    			+ (ibaPath == null ? "" : ",,," + ibaPath);
    }
    
    private static String getWTTypeDefinitionPath(TypeDefinition typeDef) throws WTException {
    	// Prepends each ancestor's name with a leading '/', then drops the first '/'; a root type
    	// yields an empty string.
    	String path = "";
    	TypeDefinition td = typeDef.getParent();
    	while (td != null){
    		path = "/" + td.getName() + path;
    		td = td.getParent();
    	}
    	if (path.startsWith("/"))
    		path = path.substring(1);
    	return path;
    }
	  
   	private static TypeDefinitionDefaultView getTypeDefinitionDefaultViewByPath(String softTypePath, 
   		String typeDomain) throws WTException {
   		PP(" getTypeDefinitionDefaultViewByPath softTypePath "+softTypePath+"; typeDomain "+typeDomain);
   		try{
   		  // The first segment must equal a root node's name; each later segment must match a child
   		  // either as is or in its domain form, e.g. a.b.T or d.T for domain d.
   		  TypeDefinitionNodeView typeNodeRoots[] = TypeAdminHelper.service.getTypeNodeRoots(WTContext.getContext().getLocale());
   		  TypeDefinitionNodeView returnTypeNode = null;
   		  StringTokenizer tk = new StringTokenizer(softTypePath,"/",false);
   		  String tempName = tk.hasMoreElements() ? (String)tk.nextElement() : null;
   		  if (typeNodeRoots != null){
		        for (int i=0; i<typeNodeRoots.length; i++){
     	              TypeDefinitionNodeView tempNode = (TypeDefinitionNodeView)typeNodeRoots[i];   
   	    	          if (tempNode.getName().equals(tempName)){
   	    	        	  returnTypeNode = tempNode;
   	    	        	  break;   	    	        	  
   	    	          }
   		        }
   		  }
   		  if (returnTypeNode == null) return null;
	      TypeDefinitionNodeView currentNode;
	      tempName = null;
      	  while (tk.hasMoreElements()){
	    	  tempName = (String)tk.nextElement();
	    	  int pos = tempName.lastIndexOf(".");
	    	  String domainName;
	    	  if (pos >= 0)
	    		  domainName = typeDomain + "." + tempName.substring(pos+1);
	    	  else
	    		  domainName = typeDomain + "." + tempName;
	    	  TypeDefinitionNodeView[] typeNodeChildren = TypeAdminHelper.service.
	    	  					getTypeNodeChildren(typeDomain, returnTypeNode, WTContext.getContext().getLocale());
	    	  currentNode = null;
	    	  for (int i=0; i<typeNodeChildren.length; i++){
	    		  TypeDefinitionNodeView tempNode = (TypeDefinitionNodeView)typeNodeChildren[i];
	    	      if (tempNode.getName().equals(tempName) || tempNode.getName().equals(domainName)){
	    	       	  currentNode = tempNode;
	    	            break;
	    	      }
	          }
	          if (currentNode == null) 
	    	     return null;
	          returnTypeNode = currentNode;	    	  
	      }
   		  // Returns the default view of the last matched node; any unmatched segment gives null.
   		  return TypeAdminHelper.service.getTypeDefDefaultView(returnTypeNode,
   		    		WTContext.getContext().getLocale());   		 
   		}catch(RemoteException remExc){
   			throw new WTException(remExc);
   		}
   	}
   	
   	public static TypeDefinitionDefaultView getTypeDefinitionDefaultViewByPath2(String softTypePath, 
   		String typeDomain, boolean findNonWorkingCopyOnly) throws WTException {
   		// Delegates with isExport false.
   		return getTypeDefinitionDefaultViewByPath2(softTypePath, typeDomain, findNonWorkingCopyOnly, false);
   			
   	}
   	
    /** Finds the type definition by its hierarchical path, searching the super container
     * levels when it is not found in the given domain.
     */
   	public static TypeDefinitionDefaultView getTypeDefinitionDefaultViewByPath2(String softTypePath, 
   		String typeDomain, boolean findNonWorkingCopyOnly, boolean isExport) throws WTException {
        String baseTypeName = null;
   		PP("--- entering getTypeDefinitionDefaultViewByPath2 "+softTypePath+"; typeDomain "+typeDomain);
   		try{
           StringTokenizer tk = new StringTokenizer(softTypePath,"/",false);
           // The first segment is the base type and must exist in the chosen cache:
           // StandardTypeDefinitionCache when only non-working copies are wanted,
           // AdminTypeDefinitionCache otherwise.
           String baseTypeNameWrapped = (String)tk.nextElement();
           TypeDefinitionCache cache = findNonWorkingCopyOnly ?
            StandardTypeDefinitionCache.getInstance() : AdminTypeDefinitionCache.getInstance();   		
           TypeDefinitionDefaultView typeDefV = cache.getTypeDefinition(baseTypeNameWrapped, true);
           if (typeDefV == null){
        	   baseTypeName =  baseTypeNameWrapped;
         	   LogHelper.devError("The base type definition can not be found: "+ baseTypeName);   			
        	   return null;
           }else{
        	 if (TypeAdminHelper.service.isModeledType(typeDefV))
        	  	baseTypeName =  typeDefV.getName();
        	  else
        		  LogHelper.devError(" The base type is not a modeled type: "+baseTypeNameWrapped);
        	  }
        	  String tempTypeName = null;
          // the last modeled type in the path is the base of the soft type path
          while (tk.hasMoreElements()){
        	   // Later segments move the base down while they are modeled types; the first unknown
        	   // or non-modeled segment ends it, so in WTPart/Sub the base stays WTPart when Sub
        	   // is not modeled.
        	   typeDefV = cache.getTypeDefinition((String)tk.nextElement(), true);
        	   if (typeDefV==null || !TypeAdminHelper.service.isModeledType(typeDefV))
        		   break;
        	   tempTypeName =  typeDefV.getName();
        	   baseTypeName = tempTypeName; 
          }
          // The path is cut to start at the base type's name and '/' become '|', e.g. R/WTPart/Sub
          // becomes WTPart|Sub, the form looked up in the cache.
          softTypePath = softTypePath.substring(softTypePath.indexOf(baseTypeName));
          softTypePath = softTypePath.replace('/', '|');
          PP("  fullTypeName is "+softTypePath+"; typeDomain "+typeDomain);
          typeDefV = cache.getTypeDefinition(softTypePath, true);
   	  	  // some soft type' typeDefinition is not in the same domain. So, this level needs to be search too.
          String superContainerDomain = new String(typeDomain);
          // While nothing is found, the names are rewritten into the current domain and tried
          // again, and the domain moves to that of the parent container; the loop stops at a
          // container without a parent or whose parent domain equals the current one.
          while (typeDefV == null){
        	    PP("     defV is null..for "+softTypePath + "; typeDomain "+superContainerDomain+"; try to search it from super container level...");
        	    // E.g. WTPart|a.T with domain d becomes WTPart/d.T, then WTPart|d.T after the
        	    // replace below.
        	    softTypePath = adjustFullName(softTypePath,superContainerDomain);
         	    softTypePath = softTypePath.replace('/', '|');
        	    typeDefV = cache.getTypeDefinition(softTypePath, true); 
   	  	  	    WTContainerRef superContainerRef = TypeDomainHelper.getContainerRef(superContainerDomain).getParentRef();
 		        String superContainerDomain2 = (superContainerRef == null)? null : TypeDomainHelper.getDomain(superContainerRef);
 		        if (superContainerDomain2 == null || superContainerDomain.equals(superContainerDomain2)) 
 		    	    break;
 		        superContainerDomain = superContainerDomain2;
          }
          // A found type not associated with the originally given domain, under the rules isExport
          // selects, is rejected.
          if (typeDefV!=null && !TypeDomainHelper.isAssociatedWith(typeDefV.getName(), typeDomain, isExport, true))
        	  typeDefV = null;
          
          PP("  defV "+(typeDefV == null ? "NULL" : typeDefV.getName() + "; object "+typeDefV.getObjectID()
          		+"; defV is checked out? "+typeDefV.isCheckedout()));
          return typeDefV;   		
   		}catch(RemoteException remExc){
   			throw new WTException(remExc);
   		}
   	}
   	
   	public static TypeDefinitionDefaultView getAssociatedWTTypeDefinition
   		(IBAHolder  ibaHolder) throws WTException {
   		// Only Typed holders are resolved: the text after the first '|' of the external type
   		// identifier, e.g. a.b.T from X|a.b.T, is looked up; other holders, or identifiers without
   		// '|', give null.
   		if (ibaHolder instanceof Typed ) {
   			String typeIdentifier = null;
   			try{
   			  typeIdentifier = TypedUtilityServiceHelper.service.getExternalTypeIdentifier( 
   			  	(Typed)ibaHolder );
   			}catch(RemoteException remExc){
   			  throw new WTException(remExc);
   			}
   			if (typeIdentifier != null ){
   	  		    // the type name follows the first '|'
			    int pos = typeIdentifier.indexOf('|');   				
   				if (pos >= 0 ){
   				    String typeStrWrapped = typeIdentifier.substring(pos+1);
   			        return StandardTypeDefinitionCache.getInstance().getTypeDefinition(typeStrWrapped, true);
   			    }
   			}
   		}
   		return null;
   	}
    
	@Override
	public String getObjectDisplayID(IxbElement dTypeDefinition, Importer importer) throws WTException {
		String type = ((IxbElement)dTypeDefinition).getTag();
		String name = dTypeDefinition.getValue("name");
		String path = dTypeDefinition.getValue("path");
		path = " ((null))".equals(path) ? null : path;
		String displayID = null;
		// E.g. tag T, path R/P and name N give "T - R/P/N"; without a path, "T - N".
		displayID = (path == null) ? name : (path+"/"+name);		
		return type + " - " +displayID;
	}
	
   /**
   * Get full path of a TypeDefinitionDefaultView. If the object is checked out, it does not return correct path.
   * So, to retrieve correct full path, we return path of its original copy. 
   */
	public static String getFullPath(TypeDefinitionDefaultView defView) throws WTException {
	    // A null view gives ""; a checked-out view is replaced by the original copy found through
	    // its branch id. In both cases the persisted object is refreshed and its ancestry walked,
	    // and an object that cannot be refreshed gives "".
	    if (defView == null)
	    	return "";
	    if (defView.isCheckedout()){
	    	PP(" @getFullPath, typeDefView is checked out: "+defView.getName());
	    	Long l =new Long(defView.getOriginalCopyBranchId());
	    	TypeDefinitionCache tc = StandardTypeDefinitionCache.getInstance();
	    	TypeDefinitionDefaultView tempDefView = tc.getTypeDefinition(l);
	    	ObjectIdentifier oid = (ObjectIdentifier)tempDefView.getObjectID();
	    	TypeDefinition typeDef = (TypeDefinition)PersistenceHelper.manager.refresh(oid);
	    	if (typeDef == null)
	    		return "";
	    	return getFullPath(typeDef);
	    }else {
	    	ObjectIdentifier oid = (ObjectIdentifier)defView.getObjectID();
	    	TypeDefinition typeDef = (TypeDefinition)PersistenceHelper.manager.refresh(oid);
	    	if (typeDef == null)
	    		return "";
		    return getFullPath(typeDef);	    	
	    }
	}
	
	public static String getFullPath(TypeDefinition typeDef) throws WTException {
		// Prepends each ancestor's name, e.g. T under P under R gives R/P/T.
		String fullPath = typeDef.getName();
	    TypeDefinition td = typeDef.getParent();
	    while (td != null){
	   	  fullPath = td.getName() +"/"+fullPath;
	   	  td = td.getParent();
	    }  
	    return fullPath;
	}
	
	/**
	 * Returns String[] pairs of the encoded IBA value and the IBA definition oid.
	 */
	public static Vector getEncodedIbaAttributes(TypeDefinitionDefaultView defView,
	 	ExpImporter expImporter) throws WTException {
	   // Each value of each attribute, array elements one by one, becomes a pair of its encoded
	   // key and the IBA definition oid for its path; all values of one attribute share that oid.
	   Vector attrValueDefsVec = new Vector();
	   Vector tempVec = new Vector();
	   AttributeTypeIdentifier ati[] = defView.getAttributeTypeIdentifiers();
	   if (ati != null){
	      for(int i=0; i<ati.length; i++) {
	          AttributeTypeIdentifier atti = ati[i];
	          String typeName = atti.getAttributeName();
	          typeName = typeName.replace('|', '/');
	          Object value = defView.get(atti);
	          // Type and oid are resolved per path through ExpImpForIBAAttr with the given
	          // exporter or importer.
	          String type = ExpImpForIBAAttr.getIbaDefType(typeName, expImporter);
	          String ibaDefOid = ExpImpForIBAAttr.getIbaDefOid(typeName, expImporter);
	          
	          if (value instanceof Object[]){
        		 Object[] values = (Object [])value;
        		 for (int k=0; k<values.length; k++){
    	             String valueWithPathAndType = encodeIBAValue(type, typeName,
    	            		 IxbHndHelper.getAttributeValueAsString(values[k]));
    	             if (!tempVec.contains(valueWithPathAndType)){
    	            	 String pairElem[] = new String[2];
    	            	 pairElem[0] = valueWithPathAndType;
    	            	 pairElem[1] = ibaDefOid;
    	            	 attrValueDefsVec.addElement(pairElem);
    	             }
    	         }
	          }else{
	        	 String valueWithPathAndType = encodeIBAValue(type, typeName,
	        			 IxbHndHelper.getAttributeValueAsString(value));
	        	 if (!tempVec.contains(valueWithPathAndType)){
	        		 String pairElem[] = new String[2];
	        		 pairElem[0] = valueWithPathAndType;
	        		 pairElem[1] = ibaDefOid;
	        		 attrValueDefsVec.addElement(pairElem);
	        	 }
	          }
	       }
	   }
	   return attrValueDefsVec;
	}
	
	  private Vector getEncodedConstraints(TypeDefinitionDefaultView defView) throws WTException {
		   // Encodes the constraints selected by argument 2 exactly as exportConstraintsContainer
		   // does, without duplicates; a view without a constraint container gives an empty
		   // Vector.
		   Vector attrValueDefsVec = new Vector();
		   ConstraintContainer cc = defView.getConstraintContainer();
		   if (cc == null) 
		      return attrValueDefsVec;
		   ConstraintIdentifier constraintId = null;
		   String ibaPath = null;
		   ConstraintIdentifier[] cids = cc.getConstraintIdentifiers(2);
		   if(cids != null){  
		      for(int i=0; i<cids.length; i++)
		      {
		          constraintId = cids[i];
		          String bindingRuleClassName = constraintId.getBindingRuleClassname();
		          String enforcementRuleClassName = constraintId.getEnforcementRuleClassname();
		          ConstraintData cd = cc.get(constraintId);
		          // the attribute path sits between the binding and the enforcement rule class names
		          String defIdEx = constraintId.getDefinitionIdentifier().toExternalForm();
		          int startIdx = defIdEx.indexOf(bindingRuleClassName)+bindingRuleClassName.length();
		          int endIdx = defIdEx.indexOf(enforcementRuleClassName);
		          try{		          
		          ibaPath = defIdEx.substring(startIdx+1, endIdx-1).replace('|','/');
		          }catch (Exception e){
		        	  LogHelper.devError(" DefinitionIdentifier is of illegal format: "+defIdEx);
		          }
		          if (ibaPath != null && ibaPath.trim().length()<1)
		        	  ibaPath = null;
		          String valueWithPathAndType = encodeConstraint(enforcementRuleClassName, bindingRuleClassName, 
		          	IxbHndHelper.getConstrRuleDataAsString(cd.getEnforcementRuleData()), ibaPath);		                
	    		  if (!attrValueDefsVec.contains(valueWithPathAndType)) 
	    			  attrValueDefsVec.addElement(valueWithPathAndType);
		     }
		   }
		   return attrValueDefsVec;
	  }

	  //accuracy 10^-10
	  public static boolean testEquivalentDoubles(String s1, String s2){
		  // The difference must be strictly below 1E-10: 1.0 and 1.00000000005 match, 1.0 and
		  // 1.0000000002 do not; text that does not parse throws NumberFormatException.
		  if (Math.abs(Double.parseDouble(s1)-Double.parseDouble(s2)) < 1E-10)
			  return true;
		  return false;
	  }	  

	public static final void copyStream(InputStream is, OutputStream os)
		            throws IOException {
		        // Copies in 4 KB chunks until read returns no bytes, then flushes; neither stream
		        // is closed here.
		        final int sz = 4 * 1024;
		        final byte b[] = new byte[sz];
		        int n = 0;
		        while( (n=is.read( b, 0, sz ) ) > 0 )
		            os.write( b, 0, n );
		        os.flush();
	 }
	
	private static File resolveCodebaseFile(String relativeName) throws IOException {
		// Both paths are made canonical, so ".." segments and links are resolved before comparing,
		// and ../x.gif resolving above the codebase throws. Path.startsWith compares whole name
		// elements, so a sibling directory whose name merely begins with the codebase name does
		// not pass.
		File base = new File(codebaseLocation + File.separator).getCanonicalFile();
		File target = new File(codebaseLocation + File.separator + relativeName).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath()))
			throw new IOException("Icon file name is outside the codebase: " + relativeName);
		return target;
	}
	
	/**
	 * Equivalent when the file length equals InputStream.available() and the file holds the same
	 * bytes as the rest of the stream. The stream is read from a mark and reset, so it must support
	 * mark and can still be copied afterwards.
	 */
	private boolean testIconFileAndInputStreamEquivalent(File iconFile, InputStream iconSream) throws IOException{
		// A length differing from available() fails at once, without reading either stream.
		if (iconFile.length() != iconSream.available())
			return false;
		// The stream reads one byte more than the file length, so a longer stream returns length
		// plus one bytes and compares unequal; the mark limit covers exactly that read, and the
		// reset in finally rewinds for the next candidate or the copy.
		iconSream.mark((int) iconFile.length() + 1);
		try (InputStream fileStream = new FileInputStream(iconFile)){
			return Arrays.equals(fileStream.readAllBytes(), iconSream.readNBytes((int) iconFile.length() + 1));
		} finally {
			iconSream.reset();
		}
	}
	
	//RootName/subName/SubSubName
	public static String adjustFullName(String softTypePath, String typeDomain) {
		  if (softTypePath == null) return null;
		  // Splits on both '/' and '|', keeps the first segment, and renames each later segment to
		  // the domain plus its last dot-separated part, joined with '/': R|a.b.T with domain d
		  // gives R/d.T, and a null path gives null.
		  StringTokenizer tk  = new StringTokenizer(softTypePath, "/|");
		  String oldPath = "";
		  if (tk.hasMoreElements())
			  oldPath +=(String)tk.nextElement();
		  while (tk.hasMoreElements()){
		    String tempName = (String)tk.nextElement();
		    int pos = tempName.lastIndexOf(".");
			String newName;
			if (pos >= 0){//e.g "wt.prodmgmt.resource.ProdMgmtRB.ProdMgmtRB"
				newName =  tempName .substring(pos+1);
			}else
				newName = tempName;
			String adjustedNewType = typeDomain+ "."+ newName;
			oldPath += "/" + adjustedNewType;
		  }
		  return oldPath;
	}
	
	private void turnOveridableConflictsFlagOn(Importer importer, String currentObjectID){
		// Stores Boolean true under the flag key for this object when nothing or false is stored;
		// once true, it stays true.
		Boolean nonOveridableConflictFlag = (Boolean)importer.generalContext
			.get(ExpImpForWTTypeDefinition.TYPE_DEFINITION_NON_OVERRIDALE_CONFLICTS_FLAG+currentObjectID);
		if (nonOveridableConflictFlag == null || !nonOveridableConflictFlag)
			importer.generalContext.put(ExpImpForWTTypeDefinition.
				TYPE_DEFINITION_NON_OVERRIDALE_CONFLICTS_FLAG+currentObjectID, new Boolean(true));
	}	
	
	private String getAdjustedActionName(IxbElement dTypeDefinition) throws WTException {
		   // Validates the element's action only when none has been stored yet on this instance;
		   // otherwise the stored result is returned as is, whichever element produced it.
		   if(adjustedActionName == null){
		   		adjustedActionName = validateImportActionName(dTypeDefinition.getValue("actionInfo/action"),
		   				dTypeDefinition);
		   }
		return adjustedActionName;   
	}	
	
     /**
      * Every trace line goes to LogHelper.devLog with the class name as prefix.
      */
     protected static void PP( String message )
    {
        //for trace and debug purposes
        LogHelper.devLog("ExpImpForWTTypeDefinition: "+message);
    }
}
