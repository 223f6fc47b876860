/*
 * Gives callers a reflection-only bridge to the optional MPMLink module, so type checks, attribute
 * reads and structure-generation calls can be made without compiling against its classes. Each
 * nested enum turns its class names into Class objects when the enum is initialized, but only when
 * the installed flag is set; otherwise classObject stays null and the type tests report false. The
 * structure, location and loading-check methods look up a target class and Method on first use and
 * cache them in static fields shared by all callers, then invoke them with the caller's arguments.
 * Most failures in those calls are logged rather than thrown, so callers get a default value
 * (nothing, false or null) instead of an exception.
 */
package wt.facade.mpmlink;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.preference.PreferenceHelper;
import wt.representation.Representable;
import wt.representation.Representation;
import wt.representation.RepresentationHelper;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTStringUtilities;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.viewmarkup.DerivedImage;

public abstract class MPMLinkFacade {
   
  private static Logger log = LogR.getLogger(MPMLinkFacade.class.getName());
    
    /**
     * Package prefixes checked with startsWith before any class test, so a class named
     * "com.ptc.windchill.mpml.resource.MPMTooling" is accepted by its name alone, without loading
     * anything.
     */
    private static final String[] MPMLINK_PACKAGES = {"com.ptc.windchill.mpml"};

	/**
	 * Read once, when the class is initialized; the enum constructors read it too, so when it is
	 * false no MPMLink class is ever loaded through the enums.
	 */
	private static final boolean MPMLINK_INSTALLED = InstalledProperties.isInstalled( "Windchill.MPMLink") ;

	  /**
	   * Cached reflective handles, null until the first call that needs them; once set they are
	   * reused by every later call in the JVM.
	   */
	  private static Method operationHoderStructureResolverMethod = null;
	  private static Method relatedAssemblyStructureMethod = null;
	  private static Method isOpenRelatedAssemblyMethod = null;
	  private static Method isOpenResourceStructureMethod = null;
	  private static Method isMAPSBMethod=null;
	  /**
	   * Also serves as the only guard in getOperationHolderStructure: the class and its resolver
	   * method are looked up together while this is null.
	   */
	  private static Class operationHolderStructureResolverClass;
	  /**
	   * Shared by getResourceStructure and isResourceLoadingInMRB, so whichever of the two runs
	   * first may load it for the other.
	   */
	  private static Class resourceStructureClass;
	  private static Method isResourceLoadingInMRBMethod = null;
	  private static Method getResourceStructureMethod = null;
	private static final String MPMLINK_STRUCTURE_GENERATOR_FINDER_CLASS_NAME = "com.ptc.windchill.baseclient.server.viz.MPMLinkStructureGeneratorFinder";
			private static Class mpmLinkStructureGeneratorFinderClass;
	private static Method mpmlinkStructureGeneratorFinderMethod;
	private static Method mpmLocationUpdateMethod = null;
	private static final String RESOURCE_GENERIC_STRUCTURE_CLASS_NAME = "com.ptc.windchill.mpml.mrb.server.viz.ResourceStructureGenerator";
	private static final String OPERATION_HOLDER_GENERIC_STRUCTURE_RESOLVER_CLASS_NAME = "com.ptc.windchill.mpml.ppb.server.internal.ResolveMPMLinkStructureGenerator";
	private static final String MPM_LOCATION_UPDATE_STRUCTURE_CLASS_NAME = "com.ptc.windchill.mpml.server.internal.MPMLocationUpdateForStructure";
	private static final String RELATED_ASSEMBLY_PART_GENERIC_STRUCTURE_CLASS_NAME = "com.ptc.windchill.mpml.ppb.server.internal.RelatedAssemblyPartGenericStructure";
	private static final String MAPSB_APP_NAME_HANDLER_CLASS_NAME = "com.ptc.windchill.enterprise.associativity.part.mpml.mapsb.client.MAPSBApplicationNameHandler";
	private static final String MPM_APP_NAME_HANDLER_CLASS_NAME = "com.ptc.windchill.mpml.client.MPMLApplicationNameHandler";

    /**
     * Master types, read only by getMPMLinkRepresentableSubCollection to find masters whose
     * versions should be gathered.
     */
    public enum MPMLinkMasterClass {
        MPMPROCESSPLANMASTER("com.ptc.windchill.mpml.processplan.MPMProcessPlanMaster"),
        MPMOPERATIONHOLDERMASTER("com.ptc.windchill.mpml.processplan.operation.MPMOperationHolderMaster"),
        MPMOPERATIONMASTER("com.ptc.windchill.mpml.processplan.operation.MPMOperationMaster"),
        MPMSEQUENCEMASTER("com.ptc.windchill.mpml.processplan.sequence.MPMSequenceMaster"),
        MPMRESOURCEMASTER("com.ptc.windchill.mpml.resource.MPMResourceMaster"),
        MPMMFGPROCESSMASTER("com.ptc.windchill.mpml.mfgprocess.MPMMfgProcessMaster"),
        MPMMFGSTANDARDGROUPMASTER("com.ptc.windchill.mpml.mfgprocess.MPMMfgStandardGroupMaster"),
        MPMTOOLINGMASTER("com.ptc.windchill.mpml.resource.MPMToolingMaster"),
        MPMSKILLMASTER("com.ptc.windchill.mpml.resource.MPMSkillMaster"),
        MPMPROCESSMATERIALMASTER("com.ptc.windchill.mpml.resource.MPMProcessMaterialMaster"),
        MPMCONTROLCHARACTERISTICMASTER("com.ptc.windchill.mpml.pmi.MPMControlCharacteristicMaster"),
        MPMPLANTMASTER("com.ptc.windchill.mpml.resource.MPMPlantMaster"),
        MPMRESOURCEGROUPMASTER("com.ptc.windchill.mpml.resource.MPMResourceGroupMaster"),
        MPMWORKCENTERMASTER("com.ptc.windchill.mpml.resource.MPMWorkCenterMaster");

        private final String className;

        /**
         * Null when the module is not installed or the class could not be found; every reader in
         * this class tests it for null first.
         */
        private Class classObject;

        private MPMLinkMasterClass(final String className) {
            this.className = className;

            try {
                if (MPMLINK_INSTALLED) {
                    // A ClassNotFoundException is swallowed below, so a missing class leaves only
                    // this constant unresolved and the other constants still load.
                    this.classObject = Class.forName(this.className);
                }   // End if
            } catch (ClassNotFoundException ignored) {
            }
        }
    }


    /**
     * Concrete MPMLink types, used by isMPMLinkType, the two-argument isMPMLinkInstance and
     * getMPMLinkRepresentableSubCollection; assignability tests mean subclasses of these also
     * match.
     */
    public enum MPMLinkClass {
        MPMPROCESSPLAN("com.ptc.windchill.mpml.processplan.MPMProcessPlan"),
        MPMOPERATIONHOLDER("com.ptc.windchill.mpml.processplan.operation.MPMOperationHolder"),
        MPMOPERATION("com.ptc.windchill.mpml.processplan.operation.MPMOperation"),
        MPMSEQUENCE("com.ptc.windchill.mpml.processplan.sequence.MPMSequence"),
        MPMRESOURCE("com.ptc.windchill.mpml.resource.MPMResource"),
        MPMMFGPROCESS("com.ptc.windchill.mpml.mfgprocess.MPMMfgProcess"),
        MPMMFGSTANDARDGROUP("com.ptc.windchill.mpml.mfgprocess.MPMMfgStandardGroup"),
        MPMTOOLING("com.ptc.windchill.mpml.resource.MPMTooling"),
        MPMSKILL("com.ptc.windchill.mpml.resource.MPMSkill"),
        MPMPROCESSMATERIAL("com.ptc.windchill.mpml.resource.MPMProcessMaterial"),
        MPMCONTROLCHARACTERISTIC("com.ptc.windchill.mpml.pmi.MPMControlCharacteristic"),
        MPMPLANT("com.ptc.windchill.mpml.resource.MPMPlant"),
        MPMRESOURCEGROUP("com.ptc.windchill.mpml.resource.MPMResourceGroup"),
        MPMWORKCENTER("com.ptc.windchill.mpml.resource.MPMWorkCenter");

        private final String className;

        private Class classObject;

        private MPMLinkClass(final String className) {
            this.className = className;

            try {
                if (MPMLINK_INSTALLED) {
                    this.classObject = Class.forName(this.className);
                }   // End if
            } catch (ClassNotFoundException ignored) {
            }
        }
      
    }

    /**
     * Logical attribute names; getAttributeValue turns each one into a getter name and calls that
     * getter by reflection.
     */
    public enum MPMLinkAttribute {
        NAME("name"),
        NUMBER("number"),
        CONTAINER_NAME("containerName"),
        VIEW_NAME("viewName"),
        ORGANIZATION_NAME("organizationName"),
        DESCRIPTION("description");

        private final String attributeName;

        private MPMLinkAttribute(final String attributeName) {
            this.attributeName = attributeName;
        }
      
    }
    
    /**
     * The three types that count as operation holders in isMPMLinkOperationHolder, tested with
     * isAssignableFrom so subclasses match too.
     */
    public enum MPMOperationHolderClass {
        MPMPROCESSPLAN("com.ptc.windchill.mpml.processplan.MPMProcessPlan"),
        MPMOPERATION("com.ptc.windchill.mpml.processplan.operation.MPMOperation"),
        MPMSEQUENCE("com.ptc.windchill.mpml.processplan.sequence.MPMSequence");
        
        private final String className;

        private Class classObject;

        private MPMOperationHolderClass(final String className) {
            this.className = className;

            try {
                if (MPMLINK_INSTALLED) {
                    this.classObject = Class.forName(this.className);
                }   // End if
            } catch (ClassNotFoundException ignored) {
            }
        }
    }

    private static boolean VERBOSE = false;
    
    //======================================================================================================================
    // static logic
    //======================================================================================================================
    public static boolean isInstalled() {
        return MPMLINK_INSTALLED;
    }

    /**
     * A null object is rejected here; otherwise the runtime class is classified by isMPMLinkType.
     */
    public static boolean isMPMLinkInstance(final Object object) {
        if (object == null) {
            return false;
        }

        return isMPMLinkType(object.getClass());
    }

    /**
     * Two tests in turn: the package prefix of the runtime class name, then assignability to one
     * of the operation-holder classes.
     */
    public static boolean isMPMLinkOperationHolder(final Object obj) {
        if (obj == null) {
            return false;
        }
        boolean valid = false;
        final Class clazz = obj.getClass();
        final String className = clazz.getName();
        if (MPMLINK_PACKAGES != null) {
          for (final String handledPackageName : MPMLINK_PACKAGES) {
              if (className.startsWith(handledPackageName)) {
                  valid = true;
                  break;
              }
          }   // End for (...)
      }   // End if
        
        // Reached only for classes outside the listed packages, for example a subclass declared
        // elsewhere that extends one of the holder types.
        if (!valid) {
            for (final MPMOperationHolderClass operationHolderClass : MPMOperationHolderClass.values()) {
                if ((operationHolderClass.classObject != null) && operationHolderClass.classObject.isAssignableFrom(clazz)) {
                    return true;
                }
            } 
        } 
        
        return valid;
    }

    /**
     * Unlike the one-argument overload, object is dereferenced without a null test, so callers
     * must pass a non-null object; the result is false whenever type's class was not loaded.
     */
    public static boolean isMPMLinkInstance(final MPMLinkClass type, final Object object) {
        boolean isNum = false;

        if ((type.classObject != null) && type.classObject.isAssignableFrom(object.getClass())) {
            isNum = true;
        }

        return isNum;
    }

    /**
     * clazz must be non-null. The name prefix is tried first, then assignability to each concrete
     * MPMLink class, which lets subclasses from other packages match.
     */
    public static boolean isMPMLinkType(final Class clazz) {
    	boolean valid = false;
        String className = clazz.getName();
        if (MPMLINK_PACKAGES != null) {
            for (String handledPackageName : MPMLINK_PACKAGES) {
                if (className.startsWith(handledPackageName)) {
                    valid = true;
                    break;
                }
            }   // End for (...)
        }   // End if
        
        if (!valid) {
            for (MPMLinkClass mfgLinkClass : MPMLinkClass.values()) {
                if ((mfgLinkClass.classObject != null) && mfgLinkClass.classObject.isAssignableFrom(clazz)) {
                    return true;
                }
            }   // End for (...)
        }   // End if
        
        return valid;
    }

    /**
     * Resolves the reference string through ReferenceFactory and classifies the object it points
     * to; a WTException during resolution is printed and the result is false.
     */
    public static boolean isMPMLinkRepresentable(final String ref) {

        boolean repres = false;

        try {
            final ReferenceFactory rf = new ReferenceFactory();
            final WTReference theReference = rf.getReference(ref);
            final Object theObject = theReference.getObject();
            repres = isMPMLinkRepresentable(theObject);
        } catch (WTException vex) {
            vex.printStackTrace();
        }
        return repres;
    }

    /**
     * Requires all three: the module is installed, the object is an MPMLink type, and it
     * implements Representable.
     */
    public static boolean isMPMLinkRepresentable(final Object object) {
        boolean mpmLinkRepresentable = false;
        if (isInstalled() && isMPMLinkInstance(object)) {
            if (object instanceof Representable) {
                mpmLinkRepresentable = true;
            }   // End if
           
        } 
        return mpmLinkRepresentable;
    }

    /**
     * A Representation is judged by the object it represents, which RepresentationHelper looks up;
     * any other object, or a failed lookup, gives false.
     */
    public static boolean isMPMLinkOperationHolderRepresentation(final Persistable object) {
      if (object == null) {
         return false;
      }
      if (object instanceof Representation) {
         Representation rep = (Representation) object;
         try {
			return isMPMLinkOperationHolder(RepresentationHelper.service.getRepresentable(rep));
		} catch (WTException e) {
			log.error("Unexpected exception", e);
		}
      }
         
      return false;
    }
    
    /**
     * Concrete MPMLink objects are copied as they are. Masters are replaced by the latest iteration
     * of each of their versions, and only when the flag is set. The masters themselves are not added.
     */
    public static WTCollection getMPMLinkRepresentableSubCollection(final WTCollection objects,
        final boolean extractLatestIterationOfMasters) throws WTException {

        if (isInstalled()) {
            // A new collection is built on each call, so the caller's collection is only read,
            // never changed here.
            WTCollection rtnColl = new WTArrayList();

            for (final MPMLinkClass structClass : MPMLinkClass.values()) {
                if (structClass.classObject != null) {
                    // subCollection picks the members assignable to each concrete class, so this
                    // step gathers every non-master MPMLink object the caller passed.
                    rtnColl.addAll(objects.subCollection(structClass.classObject));
                }   // End if
            }   // End for (...)

            if (extractLatestIterationOfMasters) {
                for (final MPMLinkMasterClass masterClass : MPMLinkMasterClass.values()) {
                    if (masterClass.classObject != null) {
                        // Walks only the members that are instances of this master class; masters
                        // of other types are handled on later turns of the loop.
                        Iterator iterator = objects.persistableIterator(masterClass.classObject, true);

                        while (iterator.hasNext()) {
                            Persistable master = (Persistable) iterator.next();

                            if (master instanceof Mastered) {
                                // Each master is expanded through the version-control service; a
                                // null QueryResult is skipped instead of failing the whole call.
                                QueryResult qr = VersionControlHelper.service.allVersionsOf((Mastered) master);

                                if (qr != null) {
                                    rtnColl.addAll(qr);
                                }   // End if
                            }   // End if
                        }   // End while (...)
                    }   // End if
                }   // End for (...)
            }   // End if

            return rtnColl;
        }

        // When the module is absent, the shared empty list from CollectionsHelper is returned
        // instead of a new collection.
        return CollectionsHelper.EMPTY_LIST;
    }

    // --------------------------------------------------------------------------------------------------------------------
    // Generic behavior
    // --------------------------------------------------------------------------------------------------------------------

    /** Extract the name for a MfgLink instance.
     *
     * @param object The instance.
     * @throws NoSuchMethodException If something goes wrong.
     */
    public static String getName(final Object object) throws NoSuchMethodException {
        // Null is returned when the getter yields null or a non-String value; a missing getter
        // surfaces as NoSuchMethodException from getAttributeValue.
        String name = null;

        Object rtnObj = getAttributeValue(MPMLinkAttribute.NAME.attributeName, object);

        if ((rtnObj != null) && (rtnObj instanceof String)) {
            name = (String) rtnObj;
        }   // End if

        return name;
    }

    /** Extract the number for a MfgLink instance.
     *
     * @param object The instance.
     * @throws NoSuchMethodException If something goes wrong.
     */
    public static String getNumber(final Object object) throws NoSuchMethodException {
        // Same pattern as getName: only a String result is kept, and anything else gives null.
        String number = null;

        Object rtnObj = getAttributeValue(MPMLinkAttribute.NUMBER.attributeName, object);

        if ((rtnObj != null) && (rtnObj instanceof String)) {
            number = (String) rtnObj;
        }   // End if

        return number;
    }

    /** Extract the default values set for PVImageType, PVImageWidth and PVImageHeight
     *
     *@param oid - reference string of an object, typically a wt.viewmarkup.DerivedImage
     *@return PVImage parameters as a comma seperated string
     */
    public static String getDefaultPVImageParameters(final String oid) throws WTException {
        // The reference string must resolve to an ObjectReference, because the cast below assumes
        // it.
        ReferenceFactory rf = new ReferenceFactory();
        WTReference theReference = rf.getReference(oid);
        Persistable theObject = ((ObjectReference) theReference).getObject();

        // Fallback values, kept only if the preference lookup below throws before overwriting
        // them; with no lookup at all the result would be "520,520,gif".
        Integer imageWidth = (Integer) 520;
        Integer imageHeight = (Integer) 520;
        String imageType = "gif";
        // Stays null unless the object is a DerivedImage, in which case its container scopes the
        // preference lookups.
        WTContainerRef containerRef = null;

        try {
            if (theObject instanceof DerivedImage) {
                DerivedImage image = (DerivedImage) theObject;
                containerRef = image.getContainerReference();
            }

            // Width, height and extension are read in that order; a WTException partway leaves the
            // values already read and the defaults for the rest.
            imageWidth = (Integer) PreferenceHelper.service.getValue(containerRef,
                    "com/ptc/windchill/mpml/pv/image/Width", "WINDCHILL", null);
            imageHeight = (Integer) PreferenceHelper.service.getValue(containerRef,
                    "com/ptc/windchill/mpml/pv/image/Height", "WINDCHILL", null);
            imageType = (String) PreferenceHelper.service.getValue(containerRef,
                    "com/ptc/windchill/mpml/pv/image/Extension", "WINDCHILL", null);
        } catch (WTException wte) {
            log.error("Error in retrieving PVImage Parameters", wte);
        }

        if (log.isDebugEnabled()) {
            log.debug("Preference value for the PV image width is "
                    + imageWidth);
            log.debug("Preference value for the PV image height is "
                    + imageHeight);
            log.debug("Preference value for the PV image type is "
                    + imageType);
        }

        // Builds "width,height,type" in that order, for example "520,520,gif" from the defaults.
        final StringBuffer buffer = new StringBuffer();
        buffer.append(imageWidth);
        buffer.append(",");
        buffer.append(imageHeight);
        buffer.append(",");
        buffer.append(imageType);

        return buffer.toString();
    }

    // --------------------------------------------------------------------------------------------------------------------
    // Utility methods
    // --------------------------------------------------------------------------------------------------------------------
    public static Object getAttributeValue(final MPMLinkAttribute attribute, final Object object)
        throws NoSuchMethodException {

        // Passes the enum's attribute name to the string overload.
        return getAttributeValue(attribute.attributeName, object);
    }

    public static Object getAttributeValue(final String attributeName, final Object object)
        throws NoSuchMethodException {

        Object value = null;

        try {
            // The getter name is derived from the attribute name, so the target class must expose
            // a public no-argument getter of that derived name.
            String getterName = WTStringUtilities.getterName(attributeName);
            // getMethod also finds inherited public methods; NoSuchMethodException is not caught
            // here and reaches the caller.
            Method theMethod = object.getClass().getMethod(getterName, null);
            // Reflection errors below are printed and leave value null, so a null result can mean
            // either a null attribute or a failed call.
            value = theMethod.invoke(object, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return value;
    }
    /**
     * This static method is used to find a generate a structure.
     *@param paramTypes classes types
     *@param args array of objects
     *@throws WTException, IOException
     */

    public static void findAndGenerateMPMStructure(Class[] paramTypes, Object... args) throws WTException, IOException {
    	   // Nothing happens when the module is not installed; otherwise the finder class and
    	   // method are resolved once and cached.
    	   if (isInstalled() ) 
    	    {
    	      // Lazily loading the generator finder class and method
    	      if (mpmLinkStructureGeneratorFinderClass == null) {
    	        try {
    	          mpmLinkStructureGeneratorFinderClass = Class.forName(MPMLINK_STRUCTURE_GENERATOR_FINDER_CLASS_NAME);
    	        } catch (ClassNotFoundException e) {
    	          log.error("in MPMLinkFacade.findAndGenerateStructure:: class mpmLinkStructureGeneratorFinderClass not found");
    	        }
    	      }
    	      // The method is looked up with the paramTypes of the first call only; later calls
    	      // reuse that Method whatever paramTypes they pass.
    	      if (mpmlinkStructureGeneratorFinderMethod == null) {
    	        try {
    	          mpmlinkStructureGeneratorFinderMethod = mpmLinkStructureGeneratorFinderClass.getMethod("mpmlinkStructureGeneratorFinder",
    	                  paramTypes);
    	        } catch (NoSuchMethodException e) {
    	          log.error("in MPMLinkFacade.findAndGenerateStructure:: method 'mpmlinkStructureGeneratorFinder' could not be found");
    	        }
    	      }
    	      // Calling mpmlinkStructureGeneratorFinder method
    	        try {
    	        	// A new finder instance is made on each call through its no-argument
    	        	// constructor, and args are passed as the method's arguments. Any exception,
    	        	// including one thrown by the finder, is logged without its cause and not
    	        	// rethrown.
    	        	mpmlinkStructureGeneratorFinderMethod.invoke(mpmLinkStructureGeneratorFinderClass.newInstance(), args);
    	        } catch (Exception e) {
    	          log.error("in MPMLinkFacade.findAndGenerateStructure:: method 'mpmlinkStructureGeneratorFinder' throw exception");
    	        }
    	    }
    }
    
  /**
   * This a public static method to get operation holders structure
   * @param paramTypes classes types
   * @param args array of objects
   * @throws WTException, IOException
   */
  public static void getOperationHolderStructure(Class[] paramTypes, Object... args) throws WTException, IOException {
    
    if (isInstalled()) {
      // The resolver's own signature is fixed as (Class[], Object[]), so the caller's paramTypes
      // and args are handed over as two arguments rather than spread into the call.
      if (operationHolderStructureResolverClass == null) {
        Class[] resolverParamTypes = {
              Class[].class,
              Object[].class
        };
        try {
          operationHolderStructureResolverClass = Class.forName(OPERATION_HOLDER_GENERIC_STRUCTURE_RESOLVER_CLASS_NAME);
          operationHoderStructureResolverMethod = operationHolderStructureResolverClass.getMethod(
                  "resolveMPMLinkStructureGenerator", resolverParamTypes);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
          log.error("in MPMLinkFacade.getOperationHolderStructure:: resolver class or method could not be found", e);
        }
      }

      // Calling the operationHoderStructureResolverMethod method
        try {
        	// Called on a fresh resolver instance. Every failure is logged and not rethrown.
        	operationHoderStructureResolverMethod.invoke(operationHolderStructureResolverClass.newInstance(), paramTypes, args);
        } catch (Exception e) {
          log.error("in MPMLinkFacade.getOperationHolderStructure:: method 'resolveMPMLinkStructureGenerator' throw exception", e);
        }
     }
   }
  
  /**
   * This a public static method to get resource structure
   * @param paramTypes classes types
   * @param args array of objects
   * @throws WTException, IOException
   */
  public static void getResourceStructure(Class[] paramTypes, Object... args) throws WTException, IOException {
    
    if (isInstalled()) {
        // Loaded only if neither this method nor isResourceLoadingInMRB has loaded it before.
        if (resourceStructureClass == null) {
          try {
            resourceStructureClass = Class.forName(RESOURCE_GENERIC_STRUCTURE_CLASS_NAME);
          } catch (ClassNotFoundException e) {
            log.error("in MPMLinkFacade.getResourceStructureForMRB:: class ResourcePVStructureGenerator not found");
          }
        }
        // As with the other lookups, the Method is bound to the first caller's paramTypes and
        // reused afterwards.
        if (getResourceStructureMethod == null) {
          try {
            getResourceStructureMethod = resourceStructureClass.getMethod("getResourceStructure", paramTypes);
          } catch (NoSuchMethodException e) {
            log.error("in MPMLinkFacade.getResourceStructureForMRB:: method 'getResourceStructureMethod' could not be found");
          }
        }
        // Calling getResourceStructure method
          try {
        	  // getResourceStructure is called on a new instance each time; failures are logged
        	  // without the exception and swallowed.
        	  getResourceStructureMethod.invoke(resourceStructureClass.newInstance(), args);
          } catch (Exception e) {
            log.error("in MPMLinkFacade.getResourceStructureForMRB:: method 'getResourceStructureMethod' throw exception");
          }
     }
   }
  
  /**
   * This a public static method to decide on resolving a resource as structure or table
   * @param refrenceString reference string
   * @throws WTException, IOException
   */
  public static boolean isResourceLoadingInMRB(String refrenceString) throws WTException, IOException {
    
	  // Stays false when the module is missing or when any step below fails.
	  boolean isLoadingInMRB = false;
	  Class[] paramTypes = {String.class};
    if (isInstalled()) {
        // The class is looked up again whenever this check's method is still missing, even if
        // getResourceStructure already loaded the class.
        if (resourceStructureClass == null || isResourceLoadingInMRBMethod == null) {
          try {
            resourceStructureClass = Class.forName(RESOURCE_GENERIC_STRUCTURE_CLASS_NAME);
            isResourceLoadingInMRBMethod = resourceStructureClass.getMethod("isResourceLoadingInMRB", paramTypes);
          } catch (ClassNotFoundException e) {
            log.error("in MPMLinkFacade.getResourceStructureForMRB:: class ResourcePVStructureGenerator not found");
          } catch (NoSuchMethodException e) {
            log.error("in MPMLinkFacade.getResourceStructureForMRB:: method 'isResourceLoadingInMRB' could not be found");
          }
        }
        // Calling isResourceLoadingInMRBMethod
          try {
        	  // Invoked as a static method, with null as the target; any failure, including one
        	  // inside the target, is silently turned into false.
        	  isLoadingInMRB = (boolean)isResourceLoadingInMRBMethod.invoke(null,refrenceString);
          } catch (Exception e) {
            // nothing to do here
          }
     }
    return isLoadingInMRB;
   }
  
  
  /**
   * Checks whether the part is loading in MAPSB
   * @param referenceString
   * @return boolean
   */
  public static boolean isOnlyForMAPSB(String referenceString) {
	 
	  // Runs whether or not the module is installed; it depends only on whether the handler class
	  // can be loaded.
	  Class[] paramTypes = {String.class};
	  if (isMAPSBMethod == null) {
		try {
		  isMAPSBMethod = Class.forName(MAPSB_APP_NAME_HANDLER_CLASS_NAME).getMethod("isPartLoadingInMAPSB",
		          paramTypes);
		} catch (ClassNotFoundException e) {
		  log.error("in MPMLinkStructureGeneratorFinder.isOnlyForMAPSB:: class " + MAPSB_APP_NAME_HANDLER_CLASS_NAME + " not found");
		} catch (NoSuchMethodException e) {
		  log.error("in MPMLinkStructureGeneratorFinder.isOnlyForMAPSB:: method 'isPartLoadingInMAPSB' could not be found");
		}
	  }
	  try {
		// Static call on the handler; an exception thrown inside isPartLoadingInMAPSB falls
		// through to the false at the end.
		return (boolean)isMAPSBMethod.invoke(null, referenceString);
	  } catch (IllegalAccessException e) {
		log.error("in MPMLinkStructureGeneratorFinder.isOnlyForMAPSB:: Do not have proper access right");
	  } catch (IllegalArgumentException e) {
		log.error("in MPMLinkStructureGeneratorFinder.isOnlyForMAPSB:: improper arguments are passed to 'isPartLoadingInMAPSB'");
	  } catch (InvocationTargetException e) {
		// nothing to do here
	  }
	return false;
  }
  /**
   * Update the location after Backing up the structure
   * @param paramTypes classes types
   * @param args array of objects 
   * @return integer array
   */
  public static int[] updateLocation(Class[] paramTypes, Object... args) throws WTException, IOException {
     
      // Returns the int array from the static locationUpdate method, or null when the module is
      // absent or any step fails, so callers must check for null.
      if (isInstalled()) {
          if (mpmLocationUpdateMethod == null) {
            try {
              mpmLocationUpdateMethod = Class.forName(MPM_LOCATION_UPDATE_STRUCTURE_CLASS_NAME).getMethod(
                      "locationUpdate", paramTypes);
            } catch (ClassNotFoundException e) {
              log.error("in MPMLinkFacade.updateLocation:: class" + MPM_LOCATION_UPDATE_STRUCTURE_CLASS_NAME + " not found");
            } catch (NoSuchMethodException e) {
              log.error("in MPMLinkFacade.updateLocation:: method 'locationUpdate' could not be found");
            }
          }
          // Calling locationUpdate
            try {
            	// The cast requires locationUpdate to return int[]; a ClassCastException is caught
            	// by the same handler and gives null.
            	return (int[])mpmLocationUpdateMethod.invoke(null, args);
            } catch (Exception e) {
              log.error("in MPMLinkFacade.updateLocation::", e);
            }
       }
     return null;
  }
  
  /**
   * Generate the Structure for RelatedAssembly
   * @param paramTypes classes types
   * @param args array of objects
   * @throws WTException, IOException
   */
  public static void getRelatedAssemblyStructure(Class[] paramTypes, Object... args) throws WTException, IOException {
   
	  if (isInstalled()) {
          // Static method resolved once with the first caller's paramTypes; the args are spread
          // into the call.
          if (relatedAssemblyStructureMethod == null) {
            try {
              relatedAssemblyStructureMethod = Class.forName(RELATED_ASSEMBLY_PART_GENERIC_STRUCTURE_CLASS_NAME).getMethod(
                      "getPartStructureED", paramTypes);
            } catch (ClassNotFoundException e) {
              log.error("in MPMLinkFacade.getRelatedAssemblyStructure:: class " + RELATED_ASSEMBLY_PART_GENERIC_STRUCTURE_CLASS_NAME + " not found");
            } catch (NoSuchMethodException e) {
              log.error("in MPMLinkFacade.getRelatedAssemblyStructure:: method 'getPartStructureED' could not be found");
            }
          }
          // Calling the getRelatedAssemblyStructure method
            try {
            	// Static call. An exception thrown inside getPartStructureED is logged.
            	relatedAssemblyStructureMethod.invoke(null, args);
            } catch (IllegalAccessException e) {
                log.error("in MPMLinkFacade.getRelatedAssemblyStructure:: Do not have proper access right");
            } catch (IllegalArgumentException e) {
            	log.error("in MPMLinkFacade.getRelatedAssemblyStructure:: improper arguments are passed to 'getPartStructureED'");
            } catch (InvocationTargetException e) {
            	log.error("in MPMLinkFacade.getRelatedAssemblyStructure:: method 'getPartStructureED' throw exception", e.getTargetException());
            }
       }
    
  }
  
  
  /**
   * Structure Generation for Related assembly
   * @param key
   * @return boolean
   */
  
  public static boolean isOnlyForRelatedAssembly(String key) {
	    // Uses the same handler class as isOnlyForResourceStructure but caches a separate Method
	    // for isRelatedAssemblyLoadingInTreePicker.
	    Class[] paramTypes = {String.class};
	    if (isOpenRelatedAssemblyMethod == null) {
	      try {
	        isOpenRelatedAssemblyMethod = Class.forName(MPM_APP_NAME_HANDLER_CLASS_NAME).getMethod(
	                "isRelatedAssemblyLoadingInTreePicker", paramTypes);
	      } catch (ClassNotFoundException e) {
	        log.error("in MPMLinkFacade.isOnlyForRelatedAssembly:: class com.ptc.windchill.mpml.server.MPMLApplicationNameHandler not found");
	      } catch (NoSuchMethodException e) {
	        log.error("in MPMLinkFacade.isOnlyForRelatedAssembly:: method 'isRelatedAssemblyLoadingInTreePicker' could not be found");
	      }
	    }
	   
	      // Calling isOpenRelatedAssemblyMethod method
	      try {
	        // Static call keyed by the given string; an exception thrown by the handler method
	        // ends in the false below without a log entry.
	        return (boolean) isOpenRelatedAssemblyMethod.invoke(null, key);
	      } catch (IllegalAccessException e) {
	        log.error("in MPMLinkFacade.isOnlyForRelatedAssembly:: Do not have proper access right");
	      } catch (IllegalArgumentException e) {
	        log.error("in MPMLinkFacade.isOnlyForRelatedAssembly:: improper arguments are passed to 'isRelatedAssemblyLoadingInTreePicker'");
	      } catch (InvocationTargetException e) {
	        // nothing to do here
	      }
	   
	   return false;
  }
  
  /**
   * Structure Generation for Resource structure
   * @param key
   * @return boolean
   */
  public static boolean isOnlyForResourceStructure(String key) {

	   
	    // Same pattern as isOnlyForRelatedAssembly, but for isBasicResourceStructureLoading; the
	    // result is false unless the handler call itself returns true.
	    Class[] paramTypes = {String.class};
	    if (isOpenResourceStructureMethod == null) {
	      try {
	        isOpenResourceStructureMethod = Class.forName(MPM_APP_NAME_HANDLER_CLASS_NAME).getMethod(
	                "isBasicResourceStructureLoading", paramTypes);
	      } catch (ClassNotFoundException e) {
	        log.error("in MPMLinkFacade.isBasicResourceStructureLoading:: class com.ptc.windchill.mpml.server.MPMLApplicationNameHandler not found");
	      } catch (NoSuchMethodException e) {
	        log.error("in MPMLinkFacade.isBasicResourceStructureLoading:: method 'isBasicResourceStructureLoading' could not be found");
	      }
	    }
	   
	    try {
	        // Calling isOpenResourceStructureMethod
	        return (boolean) isOpenResourceStructureMethod.invoke(null, key);
	      } catch (IllegalAccessException e) {
	        log.error("in MPMLinkFacade.isOnlyForResourceStructure:: Do not have proper access right");
	      } catch (IllegalArgumentException e) {
	        log.error("in MPMLinkFacade.isOnlyForResourceStructure:: improper arguments are passed to 'isResourceStructureLoadingInTreePicker'");
	      } catch (InvocationTargetException e) {
	        // nothing to do here
	      }
	   
	     return false;
  }
}
