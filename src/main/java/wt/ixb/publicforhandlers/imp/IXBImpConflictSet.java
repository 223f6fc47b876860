/*
 * Collects and resolves the conflicts that handlers report while objects are imported. A call to
 * addConflict picks a resolver service keyed on the actor name and conflict type. The private
 * addConflictImpl then records the conflict in confHash, which maps a descriptor to object ids,
 * and chooses a resolution. With a resolution it resolves the conflict on the spot; without one it
 * stores the conflict element in conflictMap, keyed per object, or throws at once when
 * conflictAsError is set. After the handlers have checked their conflicts,
 * finalizeCheckConflictsForAttributes calls processConflicts, which either logs a warning or
 * throws one exception carrying every stored element. A per-thread map supplies the current object
 * id that goes into each log entry.
 */
package wt.ixb.publicforhandlers.imp;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import wt.conflict.ConflictServerHelper;
import wt.conflict.ConflictType;
import wt.conflict.ResolutionType;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictElement;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictResolution;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictResolver;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.conflictFramework.conflictResolution.IXConflictException;
import wt.ixb.conflictFramework.conflictResolution.IXConflictResolverFactory;
import wt.ixb.conflictFramework.conflictResolution.IXResolutionConfigHelper;
import wt.ixb.conflictFramework.conflictResolution.conflictResolutionResource;
import wt.ixb.conflictFramework.conflictResolution.resolver.IXConflictResolverIfc;
import wt.ixb.conflictFramework.conflictResolution.resolver.IXDefaultConflictResolver;
import wt.ixb.conflictFramework.conflictResolution.resolver.IXGenericConflictResolver;
import wt.ixb.logging.IxLoggingIfc;
import wt.ixb.logging.LoggableConflict;
import wt.ixb.logging.LoggingIfc;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.AttributeExporterImporter;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHandlersManager;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.util.IXBConflictException;
import wt.services.ac.DefaultServices;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * The mutating methods lock this instance, so one set can be shared by importer threads while
 * conflicts are recorded and processed.
 */
public class IXBImpConflictSet {
    /**
     * Set for every conflict that reaches addConflictImpl, including ones resolved at once or
     * thrown as errors, and never cleared.
     */
    private boolean isConf = false;
    /**
     * Set once a non-overridable conflict is recorded; processConflicts reads it to decide whether
     * to throw when override is on.
     */
    private boolean isNotOvConf = false;

    /**
     * When true, an overridable conflict with no configured resolution falls back to the default
     * resolution. Outside the BAC context it also stops processConflicts from throwing for
     * overridable-only conflicts.
     */
    private boolean isOverride = false;
    /**
     * Read only by toString: when true, each descriptor prints a single object id instead of every
     * id recorded for it.
     */
    private boolean shouldAggregate = true;
    /**
     * When true, an unresolved conflict throws an IXBConflictException at once instead of being
     * stored for processConflicts.
     */
    private boolean conflictAsError = false;
    
    /**
     * Each descriptor maps to the ids of the objects that raised it. Descriptors that are equal
     * under IXBImpConflict equality share one vector, so a repeat only appends its id. Resolved
     * conflicts are recorded here as well.
     */
    private Hashtable<IXBImpConflict, Vector<String>> confHash = new Hashtable<IXBImpConflict, Vector<String>>();
    /**
     * Holds only unresolved conflict elements, one list per object key, with at most one element
     * per conflict type in a list. The wrapper is synchronized, but the compound read-modify-put
     * steps also rely on the instance lock.
     */
    private Map<String, ArrayList<IXBConflictElement>> conflictMap = Collections.synchronizedMap(new HashMap<String, ArrayList<IXBConflictElement>>());
    /**
     * Shared by all sets; getObjectClass uses it to find the element importer for a tag name under
     * the standard DTD.
     */
    private static IxbHandlersManager handlersManager = new IxbHandlersManager();

    /**
     * Entries are keyed by the Thread object and stay until that thread overwrites them.
     */
    private Hashtable<Thread, String> htThreadToCurrentObjectID = new Hashtable<Thread, String>();

    private static final String RESOURCE = conflictResolutionResource.class.getName();
    public static final String CONFLICT_RB = IXBImpConflictRB.class.getName();

    private static final String STR_BLANK = "";

    public IXBImpConflictSet(boolean override) {
        isOverride = override;
        // Reading the properties after the flag leaves isOverride independent of any property
        // failure.
        initialize();
    }

    public IXBImpConflictSet() {
        initialize();
    }

    /**
     * Any failure, including a missing property source, is printed and leaves the field defaults
     * in place: conflictAsError false and shouldAggregate true.
     */
    private void initialize() {
        try {
            conflictAsError = WTProperties.getServerProperties().getProperty("wt.ixb.conflictAsError", false);
            shouldAggregate = IxbHndHelper.getIxbProperty("import.aggregateConflicts", true);
        } catch (Throwable e) {
            System.err.println("Error initializing "+IXBImpConflictSet.class.getName());
            e.printStackTrace(System.err);
        }
    }

    /**
     * Passed to addConflict as an EnumSet; only UPDATE is consulted, and only in the package
     * context for objects being updated.
     */
    public static enum ImportOperationType {
        CREATE, UPDATE;
    }

    @Deprecated
    public synchronized void addConflictDesc(IXBImpConflict confDesc) throws WTException {
        // With no element, importer or arguments, the resolver key is just the conflict type name.
        addConflict(IXBConflictType.DEFAULT_IXB_CONFLICT,confDesc, null,null,null);
    }

    @SuppressWarnings("rawtypes")
    private HashMap classToObjectTypeCache = new java.util.HashMap();
    private static IxLoggingIfc logger = LogHelper.getLogger(IXBImpConflictSet.class);

    /**
     * Resolves the class name from the id, then instantiates and caches that class. If
     * instantiation fails (for example an abstract class or one with no public no-arg
     * constructor), it falls back to a reference built from the class and id; that fallback is not
     * cached. If that fallback also fails, its WTException propagates.
     */
    private synchronized Object getObjectForConflict_getResolver(String objType, IxbElement element)
            throws WTException {

        Object returnObject = null;

        String objClass = getObjectClass(objType,element);

        try {
            returnObject = classToObjectTypeCache.get(objClass);

            if (null == returnObject) {
                returnObject = Class.forName(objClass).newInstance();
                classToObjectTypeCache.put(objClass,returnObject);
            }

        } catch (Exception e) {
            returnObject = getObjectReference(objClass, objType);
        }

        return returnObject;
    }

    /**
     * A non-overridable conflict always gets the generic resolver. Otherwise the service is looked
     * up for the full key, for example "actorA|TYPE_X"; if none is found, it is looked up again
     * with "TYPE_X", and then the default resolver is used. The result is therefore never null.
     */
    protected IXConflictResolverIfc getResolver(String objType, String resolveKey, IXBImpConflict confDesc, IxbElement element)
            throws WTException {

        IXConflictResolverIfc resolver = null;

        Object objForconflict = getObjectForConflict_getResolver(objType, element);

        if (!confDesc.isOverridable())
            resolver = new IXGenericConflictResolver();
        else {

            resolver = (IXConflictResolverIfc) DefaultServices.getService(objForconflict,
                    IXConflictResolverIfc.class, resolveKey);

            // Requiring the bar past position 0 means a key with an empty actor, such as
            // "|TYPE_X", skips the fallback lookup.
            if (resolveKey.indexOf("|") > 0 && null == resolver) {
                String subKey = resolveKey.substring(resolveKey.indexOf("|") + 1);
                resolver = (IXConflictResolverIfc) DefaultServices.getService(objForconflict,
                        IXConflictResolverIfc.class, subKey);
            }

            if (null == resolver)
                resolver = new IXDefaultConflictResolver();
        }

        return resolver;
    }
    
    /**
     * If the importer is in the 'preview' mode,  the method does not attempt to resolve the conflict, or to add to confHash. 
     * It hands the conflict details to the importer for logging, and returns - new Object().
     *     
     */
    public Object addConflict(ConflictType conflictType, IXBImpConflict confDesc, IxbElement element,Importer importer,Object[] objArray) throws WTException {
        // An empty operation set means the package-update rule in addConflictImpl never applies to
        // calls made through this overload.
        return addConflict(conflictType, confDesc, element, importer, objArray, EnumSet.<ImportOperationType>noneOf(ImportOperationType.class));
    }

     public Object addConflict(ConflictType conflictType, IXBImpConflict confDesc, IxbElement element,Importer importer,Object[] objArray, EnumSet<ImportOperationType> importOperationTypes) throws WTException {

         if (importer != null && importer.isLightPreview()) {
             return handleConflictInPreview(conflictType, confDesc, element, importer);
         }
         
         // A conflict with RB key "50" is dropped when confHash already holds a non-overridable
         // conflict for the same object id under key "116" or "117". A dropped conflict is neither
         // recorded nor resolved, and the flags are left alone. The key set is copied first so the
         // scan works on a snapshot of the table.
         if (confHash.size() > 0 && "50".equals(confDesc.getRBKey())) {
             for (IXBImpConflict confDescr : new ArrayList<IXBImpConflict>(confHash.keySet())) {         
                 if (confDescr != null 
                         && confDescr.isOverridable() == false 
                         && confDesc.getObjectId().equals(confDescr.getObjectId()) 
                         && ("116".equals(confDescr.getRBKey()) || "117".equals(confDescr.getRBKey()))) {
                     return new Object();
                 }
             }
         }
        
        // The empty array is only the type template for toArray below.
        ResolutionType[] olds = new ResolutionType[] {};
        ResolutionType oldDefault = null;

        // Example: actor "actorA" and type TYPE_X give "actorA|TYPE_X"; without an importer the
        // key is just "TYPE_X".
        String requestKey = importer != null ? importer.getActorName() + "|" + conflictType.toString() : conflictType.toString();

        IXConflictResolverIfc resolver = getResolver(confDesc.getObjectId(), requestKey, confDesc, element);

        if (null != resolver) {
            // The resolver's default and its allowed resolutions, both computed for this importer,
            // become the default and the legal types of the stored element.
            oldDefault = resolver.getDefaultResolution(importer);
            olds = (ResolutionType[]) resolver.getAllResolutions(importer).toArray(olds);
        }

        // issuedFromNew is true here, so resolution goes through the resolver service and is
        // checked against the resolutions the resolver allows.
        return addConflictImpl(confDesc.getObjectId(), conflictType, olds, oldDefault, confDesc.getRBName(), confDesc
                .getRBKey(), confDesc.getParams(), confDesc.isOverridable(), element, importer, true,objArray, importOperationTypes);
    }

     /**
      * Builds a log record without touching confHash, conflictMap or the flags. The cast needs an
      * IXBConflictType, and importer must be non-null, which the only caller guarantees. The
      * resolution is looked up against a fresh Object, so only a type-wide configured resolution
      * is found; blank is logged when none is set.
      */
     private Object handleConflictInPreview(ConflictType conflictType, IXBImpConflict confDesc, IxbElement element,
            Importer importer) throws WTException {
        LoggableConflict conflictDetails = new LoggableConflict();        
        conflictDetails.setConflictType((IXBConflictType) conflictType);
        conflictDetails.setConflictAttrName(confDesc.getConflictingAttrName());
        conflictDetails.setConflictValue(confDesc.getConflictingValue());
        conflictDetails.setConflictDescription(confDesc.getConflictDescr());
        int contextType = getContextType(conflictType, confDesc.getConflictingAttrName());
        conflictDetails.setContextType(contextType);
        conflictDetails.setContext(getContextBasedOnType(contextType, element, importer));  
        ResolutionType resolutionType = ConflictServerHelper.getResolution(new Object(), conflictType);        
        String resolution = resolutionType == null ? STR_BLANK : resolutionType.toString();        
        conflictDetails.setResolution(resolution);
        importer.logCommonAttrConflict(conflictDetails);
        return new Object();
    }
    
     
     // 2 = organization, 4 = library, 8 = product context
     private int getContextType(ConflictType conflictType, String conflictingAttrName) {
         int contextType = 8;         
         if(IXBConflictType.VIEW_NOT_FOUND.equals(conflictType) 
                 || IXBConflictType.ORGANIZATION_NOT_FOUND.equals(conflictType)) {
             contextType = 2;
         } else if (IXBConflictType.CONTEXT_NOT_FOUND.equals(conflictType) 
                 || IXBConflictType.TYPE_DEFINITION_NOT_EXIST.equals(conflictType)) {
             contextType = 4;
         } else if(IXB_SEC_LABEL_SECTION_NAME.equals(conflictingAttrName)) {
             contextType = 2;
         }
         return contextType;
     }

    private static final String IXB_SEC_LABEL_SECTION_NAME = "SecurityLabels";

    /**
     * For 2 it returns the name of the target container's organization container; for 4, the
     * target container's organization name. For any other value it returns the product name from
     * the element's objectContainerPath, or else the target container's name. The result is null
     * when the needed container is absent.
     */
    private String getContextBasedOnType(int contextType, IxbElement element, Importer importer) throws WTException {
        String context = null;
         if (2 == contextType) {
                WTContainerRef targetContainerRef = importer.getTargetContainerRef();            
                if (targetContainerRef != null) {
                    WTContainer referencedContainer = targetContainerRef.getReferencedContainer();
                    if (referencedContainer != null) {
                        WTContainerRef containerReference = referencedContainer.getOrganization().getContainerReference();
                        if (containerReference != null) {
                            context = containerReference.getName();
                        }
                    }
                }
            } else if (4 == contextType) {
                WTContainerRef targetContainerRef = importer.getTargetContainerRef();
                if (targetContainerRef != null) {
                    WTContainer referencedContainer = targetContainerRef.getReferencedContainer();
                    if (referencedContainer != null) {
                        context = referencedContainer.getOrganizationName();
                    }
                }
            }else {
                // This branch reads the element, so it needs a non-null element.
                String objectContainerPath = element.getValue("objectContainerPath");
                if (objectContainerPath != null) {
                    context = IxbHndHelper.getProductNameFromContainerPath(objectContainerPath);
                } else {
                    if (importer.getTargetContainerRef() != null) {
                        context = importer.getTargetContainerRef().getName();
                    }
                }
            }
        
        return context;
    }

    /**
     * Recomputes the resolver with the same key rules as addConflict. A null resolution lets the
     * resolver choose through its own resolve overload.
     */
    private synchronized Object newResolve(String objType, ConflictType conflictType, ResolutionType solutionType,
            IxbElement element, Importer importer, Object[] objArray, IXBImpConflict confDesc) throws WTException {
        IXConflictResolverIfc resolver = getResolver(objType, importer != null ? importer.getActorName() + "|"
                + conflictType.toString() : conflictType.toString(), confDesc, element);

        if (resolver == null)
            throw new WTException(RESOURCE, conflictResolutionResource.NO_RESOLVER, new Object[] { solutionType.toString() });

        if (null == solutionType)
            return resolver.resolve(element, importer, objArray);
        else
            return resolver.resolve((IXBConflictResolution) solutionType, element, importer, objArray);
    }

    @Deprecated
    public void addConflict(String objId, ConflictType conflictType, ResolutionType[] legalSolutionsTypes,
            ResolutionType defaultType, String RB, String RBKey, Object[] params, boolean isConVisible,
            IxbElement element,Importer importer) throws WTException {

        addConflictImpl(objId, conflictType, legalSolutionsTypes, defaultType, RB, RBKey, params, isConVisible,
                element, importer, false, null,EnumSet.<ImportOperationType>noneOf(ImportOperationType.class));
    }
    
    /**
     * Synchronized since it updates conflictMap and confHash together.
     */
    private synchronized Object addConflictImpl(String objId, ConflictType conflictType,
            ResolutionType[] legalSolutionsTypes, ResolutionType defaultType, String RB, String RBKey, Object[] params,
            boolean isConVisible, IxbElement element, Importer importer, boolean issuedFromNew, Object[] objArray, EnumSet<ImportOperationType> importOperationTypes) throws WTException {

        String objectType = IXBImpConflictSet.STR_BLANK;
        String keyConf = null;
        Boolean result = Boolean.FALSE;
        IXBConflictElement conflictElement = null;

        // The reference is synthetic, built from the class and the id's hash. It is used to look
        // up a configured resolution and as the stored object of a new element.
        String objectClass = getObjectClass(objId,element);
        ObjectReference objectReference = getObjectReference(objectClass, objId);

        // A real reference from the importer's context replaces the synthetic one, and the map key
        // becomes conflict type plus reference. Otherwise the key is class plus id: id "Foo:1"
        // with no importer for "Foo" gives "wt.fc.WTObjectFoo:1".
        if (importer != null
                && importer.getContextData().getWTObjectReference() != null) {
            objectReference = importer.getContextData().getWTObjectReference();
            objectType = conflictType + objectReference.toString();
        } else {  
            objectType = objectClass + objId;
        }  
        
        // A resolution configured for this reference and conflict type; it takes precedence over
        // the default in getValidResolution.
        ResolutionType toolSolution = ConflictServerHelper.getResolution(objectReference, conflictType);
        keyConf = objId;

        // set for any kind of conflict, i.e. both errors and warnings
        isConf = true;

        // save flag for all real errors
        if (!isConVisible) {
            isNotOvConf = true;
        }

        // The descriptor is rebuilt from the arguments, so grouping in confHash depends only on
        // RB, key, params, id and overridability as IXBImpConflict compares them.
        IXBImpConflict confDesc = new IXBImpConflict(RB, RBKey, params, keyConf, isConVisible);

        if (confHash.containsKey(confDesc)) {
            ((Vector<String>) confHash.get(confDesc)).addElement(confDesc.getObjectId());
        } else {
            Vector<String> new_vec = new Vector<String>();
            new_vec.addElement(confDesc.getObjectId());
            confHash.put(confDesc, new_vec);            
        }
        

        // Reusing an element of the same conflict type makes repeats under one key merge into one
        // element instead of adding a second one.
        ArrayList imList = (ArrayList) conflictMap.get(objectType);

        if (imList != null) {
            Iterator it = imList.iterator();
            while (it.hasNext()) {
                IXBConflictElement ixbConflictElement = (IXBConflictElement) it.next();
                if (ixbConflictElement.getCode().equals(conflictType)) {
                    conflictElement = ixbConflictElement;
                    break;
                }
            }
        }

        if (conflictElement == null) {
            conflictElement = new IXBConflictElement(conflictType, legalSolutionsTypes, defaultType, objectReference,
                    RB, RBKey, params);
        } else if(objectReference.getClass().toString() == objectClass) {
            conflictElement.getObjectCollection().add(objectReference);
        }

        ResolutionType currentSolution = null;
        
        // Decides whether the element describes an existing object being updated; this is needed
        // for the package rule below.
        boolean forUpdate = IxbHndHelper.isObjectForUpdate(element, importer);
        
        //the package context and bulk import for update, default resolution - row level needs to be considered. 
        if (importer != null && IXApplicationContext.PACKAGE.equals(importer.getContextData().getIXApplicationContext())
                && forUpdate && importOperationTypes != null && importOperationTypes.contains(ImportOperationType.UPDATE)) {
            currentSolution = defaultType;
        } else {
            currentSolution = getValidResolution(toolSolution, importer, conflictType, objId, issuedFromNew, confDesc, defaultType, element);
        }
            
        if (importer != null && IXApplicationContext.BAC.equals(importer.getContextData().getIXApplicationContext())
                && currentSolution != null && currentSolution == IXBConflictResolution.RETRY_IMPORT) {
            // a retry resolution is dropped so the conflict stays unresolved
            currentSolution = null;
        }

        // A resolved conflict is logged at INFO and never stored in conflictMap. A null result
        // from the resolver is reported as TRUE so callers can tell it from the FALSE of the
        // unresolved path.
        if (currentSolution != null) {
            logConflict(conflictType, conflictElement, element, importer, params, currentSolution);
            try {
                Object retObj = null;
                if (issuedFromNew)
                    retObj = newResolve(objId, conflictType, currentSolution, element, importer, objArray, confDesc);
                else
                    retObj = resolve(currentSolution, element, importer, null, objectClass);

                return (null == retObj) ? Boolean.TRUE : retObj;
            } catch (Exception e) {
                // The resolver's own message replaces the element's, the element is logged at
                // ERROR, and it is rethrown in a new IXBConflictException. The element is still
                // not stored, so processConflicts will not report it again.
                if (e instanceof IXBConflictException) {
                    IXBConflictException conEx = (IXBConflictException) e;
                    String subRB = conEx.getRb();
                    String subKey = conEx.getKey();
                    Object[] subParams = conEx.getParams();
                    conflictElement.setRB(subRB);
                    conflictElement.setKey(subKey);
                    conflictElement.setParams(subParams);
                    try {
                        conflictElement.setMessage(new WTMessage(subRB, subKey, subParams));
                    } catch (WTPropertyVetoException ve) {
                        throw new WTException(e);
                    }
                    logConflict(conflictType, conflictElement, element, importer, params, null);
                    throw new IXBConflictException(new IXBConflictElement[] { conflictElement });
                } else {
                    throw new WTException(e);
                }
            }
        }
        
        // Thrown before logging and storing, but after isConf and confHash have been updated; the
        // exception carries the descriptor's message and this element.
        if(conflictAsError) {
            IXBConflictElement[] conflictElems = new IXBConflictElement[] { conflictElement };
            IXBConflictException conException = new IXBConflictException(confDesc.getRBName(),confDesc.getRBKey(),confDesc.getParams());
            try {
                conException.setConflictElements(conflictElems);
            } catch (WTPropertyVetoException ignored) {
            }
            throw conException;
        }

        // A null resolution logs this entry at ERROR severity.
        logConflict(conflictType, conflictElement, element, importer, params, null);

        // The map is read again and the list put back so that a first conflict creates the list.
        // If the element was found at the lookup above, it is already in the list, so a second
        // conflict of the same type under the same key appends its message to it.
        imList = conflictMap.get(objectType);
        if (imList == null) {
            imList = new ArrayList();
        }
        if (imList.contains(conflictElement) == false) {
            imList.add(conflictElement);
            conflictMap.put(objectType, imList);
        } else {
            conflictElement.appendMessage(RB, RBKey, params);
        }


        // FALSE tells the caller the conflict is stored unresolved.
        return result;

    }

    /**
     * A null result leaves the conflict unresolved. On the legacy path, a configured tool
     * resolution wins, then the default when override is on and the conflict is overridable. On
     * the new path, the tool resolution is used only if the resolver allows it; otherwise the
     * resolver's default is used under the same override rule.
     */
    private ResolutionType getValidResolution(ResolutionType toolSolution, Importer importer,
            ConflictType conflictType, String objId, boolean issuedFromNew, IXBImpConflict confDesc,
            ResolutionType defaultType, IxbElement element) throws WTException {
        ResolutionType currentSolution = null;
        // not issued by the new mechanism: the resolution is taken unchecked
        if (!issuedFromNew) {
            if (toolSolution != null) {
                currentSolution = toolSolution;
            } else if (isOverride && confDesc.isOverridable()) {
                currentSolution = defaultType;
            }
        }
        // issued by the new mechanism: the resolution must be one the resolver allows
        else {
            IXConflictResolverIfc resolver = getResolver(objId, importer != null ? importer.getActorName() + "|"
                    + conflictType.toString() : conflictType.toString(), confDesc, element);

            // Example: with allowed resolutions A and B and a tool resolution C, C is ignored and
            // the resolver's default applies under override, or null otherwise.
            if (null != toolSolution && resolver.getAllResolutions(importer).contains(toolSolution))
                currentSolution = toolSolution;
            else if (isOverride && confDesc.isOverridable())
                currentSolution = resolver.getDefaultResolution(importer);
        }
        return currentSolution;
    }

    /**
     * The element is wrapped in an exception only to reuse getLoggingParamsMap. Entries go to the
     * "Conflict" channel, at INFO when resolved and at ERROR otherwise; a null element logs
     * nothing.
     */
    private void logConflict(ConflictType conflictType, IXBConflictElement conflictElement, IxbElement element,
            Importer importer, Object[] params, ResolutionType currentSolution) throws WTException {
        if (conflictElement != null) {
            IXConflictException exceptionTest = new IXConflictException(new IXBConflictElement[] { conflictElement } );
            LoggableConflict logParamsMap = getLoggingParamsMap(exceptionTest, conflictType, importer, currentSolution, null, element);
            LoggingIfc.Severity severity = currentSolution == null ? LoggingIfc.Severity.ERROR : LoggingIfc.Severity.INFO;
            logger.getLogger("Conflict").log(logParamsMap, severity);
        }
    }

    /**
     * The identity comes from the current object id of this thread in the importer's general set.
     * The resolution shown is the chosen one's display text, or else all allowed ones joined by
     * "|". The description is localized in the context locale from the element's current RB, key
     * and params.
     */
    private LoggableConflict getLoggingParamsMap(IXConflictException exc, ConflictType conflictType, Importer importer, ResolutionType resolution , String attrName, IxbElement element) throws WTException {

        LoggableConflict conflictDetails = new LoggableConflict();
        
        if (importer!= null && importer.generalConflictSet != null) {
            conflictDetails.setIdentity(importer.generalConflictSet.getCurrentObjectID());
        }
        conflictDetails.setRefId(getRefUfId(element));
        conflictDetails.setConflictType(IXBConflictType.toIXBConflictType(conflictType.toString()));
        
        final IXBConflictElement conflictElement = (IXBConflictElement) exc.getConflictElements()[0];

        String resolutionDisplay = getResolutionsString(conflictElement.getResolverSet());

        if (resolution != null && resolution.getDisplay() != null) {
            conflictDetails.setResolution(resolution.getDisplay());
        } else {
            conflictDetails.setResolution(resolutionDisplay);
        }

        WTMessage message = new WTMessage(conflictElement.getRB(), conflictElement.getKey(),  conflictElement.getParams());

        conflictDetails.setConflictDescription(message.getLocalizedMessage(WTContext.getContext().getLocale()));
        
        return conflictDetails;

    }

    /**
     * Example: displays "A" and "B" give "A|B". An empty array gives null, not an empty string.
     */
    private String getResolutionsString(ResolutionType[] resolutions) {

        String resolutionsString = null;
        if (resolutions.length > 0) {
            resolutionsString = resolutions[0].getDisplay();
            for (int i = 1; i < resolutions.length; i++) {
                resolutionsString += "|" + resolutions[i].getDisplay();
            }
        }
        return resolutionsString;
    }

    private String getRefUfId(IxbElement element) throws WTException{
        String refUfId = null;
        if (null != element) {
            // This is null when no element is given or the element has no ObjectID/ufid value.
            refUfId = element.getValue("ObjectID/ufid");
        }
        return refUfId;
    }

    /*
     * Ideally imp should provide a reference to the object instance rather
     * than this guessing
     */
    public synchronized String getObjectClass(String identifier, IxbElement element) throws WTException {
        
        String typeName = null;
        if (identifier.indexOf(":")!=-1) {
            typeName = identifier.substring(0, identifier.indexOf(":"));
        } else {
            typeName = identifier;
        }
        
        ElementImporter importer = (ElementImporter) handlersManager.getElementImporter(typeName, IxbHelper.STANDARD_DTD);
        
        String objectClass = "wt.fc.WTObject";
        if (importer != null) {
            objectClass = importer.getObjectClassName();        
        }
        
        if ((null == objectClass || objectClass.isEmpty()) && null != element) {

            String ufId = element.getValue("ObjectID/localId"); 
            if (ufId != null) {
                int ix = ufId.indexOf(":");
                if (ix != -1)
                    objectClass = ufId.substring(0, ix);
            }
        }

        return objectClass;

    }

    /**
     * The numeric part of the identifier is the id's hashCode, so equal ids always give equal
     * references within a class. An unknown class name surfaces as a WTException.
     */
    public synchronized ObjectReference getObjectReference(String oClass, String identifier) throws WTException {

        ObjectReference objectReference = null;

        if (identifier == null || identifier.equals(""))
            identifier = "wt.fc.WTObject";

        try {
            ObjectIdentifier objectIdentifier = ObjectIdentifier.newObjectIdentifier(Class.forName(oClass),
                    identifier.hashCode());
            objectReference = ObjectReference.newObjectReference(objectIdentifier);
        } catch (Exception e) {
            throw new WTException(e);
        }

        return objectReference;

    }

    /**
     * The array is sized before enumerating and follows the table's own order.
     */
    public IXBImpConflict[] getConflictDescriptionsArrayAgg() {
        int hashSize = confHash.size();
        IXBImpConflict[] result = new IXBImpConflict[hashSize];
        Enumeration<IXBImpConflict> conKeys = confHash.keys();
        for (int i = 0; i < hashSize; i++) {
            result[i] = (IXBImpConflict) conKeys.nextElement();
        }
        return result;
    }

    public Enumeration<IXBImpConflict> getConflictDescriptionsAgg() {
        return confHash.keys();
    }

    /**
     * Returns the live table, so the caller sees and shares later additions.
     */
    public Hashtable<IXBImpConflict, Vector<String>> getFullConfInfo () {
        return confHash;
    }

    @Override
    public String toString() {
        String result = WTMessage.getLocalizedMessage(IXBImpConflictSet.CONFLICT_RB, "13", null) + "\n\n";
        
        Enumeration<IXBImpConflict> conKeys = confHash.keys();
        while (conKeys.hasMoreElements()) {

            IXBImpConflict confDesc = (IXBImpConflict) conKeys.nextElement();
            String descTxt = WTMessage.getLocalizedMessage(confDesc.getRBName(), confDesc.getRBKey(), confDesc.getParams());
            String idsTxt = null; 
            if (shouldAggregate) {
                idsTxt = "   "+WTMessage.getLocalizedMessage(CONFLICT_RB, IXBImpConflictRB.OBJECT_ID_NAME, new Object[] { confDesc.getObjectId() }) + "\n";
            } else {
                Enumeration<String> vecEnum = ((Vector<String>) confHash.get(confDesc)).elements();
                while (vecEnum.hasMoreElements()) {
                    String idTxt = (String) vecEnum.nextElement();
                    if (idsTxt == null) {
                        idsTxt = "   "+WTMessage.getLocalizedMessage(CONFLICT_RB, IXBImpConflictRB.OBJECT_ID_NAME, new Object[] { idTxt }) + "\n";
                    } else
                        idsTxt += "   "+WTMessage.getLocalizedMessage(CONFLICT_RB, IXBImpConflictRB.OBJECT_ID_NAME, new Object[] { idTxt }) + "\n";
                }
            }

            result += descTxt + idsTxt;

        }
        return result;
    }

    public void printSet(PrintStream outputStream) {
        outputStream.print(toString());
    }

    public boolean didConflictsOccur() {
        return isConf;
    }

    /*
     * Checks whether at least one non-overridable conflict occurred.
     */
    public boolean didNotOvConflictsOccur() {
        return isNotOvConf;
    }

    /*
     * Constructs the conflict header: the error header, or the warning
     * telling that there are no conflicts.
     */
    public static IXBImpConflict getConflictsHeader(boolean isWarn) {
        IXBImpConflict msg = null;

        if (isWarn) {
            msg = new IXBImpConflict(CONFLICT_RB, IXBImpConflictRB.CONFLICTS_FOUND_ABORT, new Object[] {}, STR_BLANK, false);
        } else {
            msg = new IXBImpConflict(CONFLICT_RB, IXBImpConflictRB.CONFLICTS_FOUND_WARN, new Object[] {}, STR_BLANK, true);
        }
        return msg;
    }

    // The method returns a confDesc template to construct entries
    public static IXBImpConflict getObjectIdTemplate() {
        IXBImpConflict msg = null;
        msg = new IXBImpConflict(CONFLICT_RB, IXBImpConflictRB.OBJECT_ID_NAME, null, null, true);
        return msg;
    }

    public synchronized void finalizeMessagesForCheckConflicts() throws WTException {


    }


    /**
     * Every key must be an AttributeExporterImporter, since the cast sits outside the try. A
     * failing handler is logged and skipped so the rest still run. The BAC context always asks
     * processConflicts to throw; other contexts ask only when override is off.
     */
    public void finalizeCheckConflictsForAttributes(Importer imp, Enumeration keys) throws WTException {
        while (keys.hasMoreElements()) {
            AttributeExporterImporter expImp = (AttributeExporterImporter) keys.nextElement();
            try {
                expImp.finalizeCheckConflicts(imp);
            } catch (Exception e) {
                LogHelper.devExc(e, "finalizeCheckConflicts handler=" + expImp);
            }
        }
        if (null != imp && IXApplicationContext.BAC.equals(imp.getContextData().getIXApplicationContext())) {
            processConflicts(true);
        } else {
            processConflicts(!isOverride);
        }
    }

    /**
     * Keys that are not element importers are skipped. Unlike the attribute variant, a handler
     * failure propagates and ends the loop, and processConflicts is not called.
     */
    public void finalizeCheckConflictsForClasses(Importer imp, Enumeration keys) throws WTException {
        while (keys.hasMoreElements()) {
            ElementImporter eImp = null;
            Object next = keys.nextElement();
            if (next instanceof ElementImporter) {
                eImp = (ElementImporter) next;
            } else {
                continue;
            }
            eImp.finalizeCheckConflicts(imp);
        }
    }

    /**
     * A thread that never set an id gets the blank string.
     */
    public String getCurrentObjectID() {
        Thread thread = Thread.currentThread();
        if (htThreadToCurrentObjectID.containsKey(thread)) {

            return htThreadToCurrentObjectID.get(thread);

        } else {
            return IXBImpConflictSet.STR_BLANK;
        }
    }

    /**
     * Only the calling thread's entry changes, so parallel imports keep separate ids.
     */
    public void setCurrentObjectID(String objectID) {
        Thread thread = Thread.currentThread();
        htThreadToCurrentObjectID.put(thread, objectID);

    }

    public boolean shouldOverride() {
        return isOverride;
    }

    private static String getKey(String OID, String tail, ConflictType conflictID) {
        String result = null;
        if (OID != null && conflictID != null) {
            result = OID + tail + conflictID;
        }
        return result;
    }

    private static synchronized String getKey(String OID, String mark) {
        String result = OID + mark;
        return result;
    }

    /**
     * The legacy resolution path: the resolver id is looked up with a blank object id, and the map
     * given by the caller is passed through to the resolver.
     */
    private static synchronized ArrayList resolve(ResolutionType code, IxbElement element, Importer imp, Map map,
            String typeName) throws WTException {

        String id = STR_BLANK;
        IXBConflictResolver resolver = getConflictResolver(id, code, element, imp);
        if (resolver == null) {
            throw new WTException(RESOURCE, conflictResolutionResource.NO_RESOLVER, new Object[] { code.toString() });
        } else {
            return resolver.resolve(code, typeName, element, imp, map);
        }

    }

    /**
     * Any lookup or factory failure is wrapped in a WTException, so callers only see WTException.
     */
    private static synchronized IXBConflictResolver getConflictResolver(String OIO, ResolutionType code,
            IxbElement element, Importer imp) throws WTException {
        IXBConflictResolver conflictResolverObject = null;

        String resolverID = null;
        try {
            resolverID = IXResolutionConfigHelper.getResolverId(OIO, element, imp, code.toString());
            conflictResolverObject = (IXBConflictResolver) IXConflictResolverFactory
                    .getConflictResolver(resolverID);
        } catch (Exception e) {
            throw new WTException(e);
        }
        return conflictResolverObject;
    }

    /*
     * Synchronized since it reads conflictMap while conflicts may be added.
     */
    private synchronized void processConflicts(boolean throwException) throws WTException {

        if (conflictMap.isEmpty()) {
            return;
        }
        
        ArrayList<IXBConflictElement> list = new ArrayList<IXBConflictElement>();
        
        for (ArrayList<IXBConflictElement> ixbConflictElementList : conflictMap.values()) {
            for (IXBConflictElement ixbConflictElement : ixbConflictElementList) {
                if (ixbConflictElement != null) {
                    list.add(ixbConflictElement);
                }
            }
        }
        
        if ((!throwException && !this.didNotOvConflictsOccur()) || list.isEmpty()) {
            LogHelper.userLog(CONFLICT_RB, IXBImpConflictRB.CONFLICTS_FOUND_WARN, (Object[]) null);
            return;
        }

        IXBConflictElement[] conflictElements = (IXBConflictElement[]) list
                .toArray(new IXBConflictElement[list.size()]);

        IXBConflictException e = new IXBConflictException(CONFLICT_RB, IXBImpConflictRB.CONFLICTS_FOUND_ABORT, (Object[]) null);
        try {
            e.setConflictElements(conflictElements);
        } catch (WTPropertyVetoException ve) {
        }
        throw e;

    }

    /**
     * True as soon as any object key has a stored list, since only unresolved elements are ever
     * stored.
     */
    public synchronized boolean hasUnresolvedConflicts() {
        if (conflictMap.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

	public boolean isConflictAsError() {
		return conflictAsError;
	}

	/**
	 * The new value applies to later unresolved conflicts only; conflicts already stored stay in
	 * conflictMap.
	 */
	public void setConflictAsError(boolean conflictAsError) {
		this.conflictAsError = conflictAsError;
	}

    
}
