package wt.epm.upload;

import com.ptc.windchill.option.model.Choice;
import com.ptc.windchill.option.model.ChoiceMappableChoiceLink;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.conflict.MessageElement;
import wt.conflict.MessageServerHelper;
import wt.enterprise.Master;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMasterKey;
import wt.epm.alternaterep.AlternateRepContainer;
import wt.epm.alternaterep.AlternateRepContainerLink;
import wt.epm.alternaterep.AlternateRepresentation;
import wt.epm.alternaterep.EPMDefinitionRule;
import wt.epm.alternaterep.EPMResultRule;
import wt.epm.annotation.EPMStructAnnotationAddMatchingData;
import wt.epm.annotation.EPMStructAnnotationReplaceData;
import wt.epm.annotation.EPMStructureAnnotation;
import wt.epm.annotation.EPMStructureAnnotationData;
import wt.epm.attributes.EPMParameterData;
import wt.epm.attributes.EPMParameterMap;
import wt.epm.attributes.EPMParameterUnitInfo;
import wt.epm.build.EPMBuildRule;
import wt.epm.build.EPMDerivedRepRule;
import wt.epm.conflict.EPMConflictStoreHelper;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMErrorType;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.familytable.EPMFamilyTableAttribute;
import wt.epm.familytable.EPMFamilyTableCell;
import wt.epm.familytable.EPMFamilyTableCellDependency;
import wt.epm.familytable.EPMFamilyTableColumn;
import wt.epm.familytable.EPMFamilyTableFeature;
import wt.epm.familytable.EPMFamilyTableMaster;
import wt.epm.familytable.EPMFamilyTableMember;
import wt.epm.familytable.EPMFamilyTableParameter;
import wt.epm.familytable.EPMFamilyTableReference;
import wt.epm.familytable.EPMFeatureContainer;
import wt.epm.familytable.EPMFeatureDefinition;
import wt.epm.familytable.EPMFeatureValue;
import wt.epm.familytable.EPMParameterContainer;
import wt.epm.familytable.EPMParameterDefinition;
import wt.epm.familytable.EPMParameterValue;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.familytable.EPMSepFamilyTableMaster;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainer;
import wt.epm.modelitems.ModelItemHelper;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.modelitems.link.ModelItemPartLink;
import wt.epm.ndi.EPMNDDerivedFrom;
import wt.epm.ndi.EPMNDDerivedRepSet;
import wt.epm.ndi.EPMNDDerivedRepresentation;
import wt.epm.ndi.EPMNDDocument;
import wt.epm.query.Query;
import wt.epm.query.QueryException;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMDependencyLink;
import wt.epm.structure.EPMDescribeLink;
import wt.epm.structure.EPMIDSpaceContainer;
import wt.epm.structure.EPMIDSpaceHelper;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMVariantLink;
import wt.epm.util.EPMCacheInterface;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMException;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMCheckpoint;
import wt.epm.workspaces.EPMInitialCheckinData;
import wt.epm.workspaces.EPMWorkspace;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.iba.value.IBAHolder;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.option.ChoiceMappable;
import wt.part.WTPartMaster;
import wt.pds.StatementSpec;
import wt.preference.PreferenceHelper;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.Baselineable;
import wt.vc.wip.WorkInProgressState;

/**
 * The class holds and manages a cache of Persistables. It is designed for upload purposes.
 */
public class Cache implements EPMCacheInterface, CacheObjectOwner {

    // Constants
    private static final String RESOURCE = "wt.epm.epmResource";        // Constant for the error messages
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
    private static final String ALLOW_UPLOAD_NUM_CONFLICT="AllowUploadWithNumberingConflict";


    // the workspace the cache is associated with
    private EPMWorkspace workspace = null;

    // if set, dependent documents are also queried with the latest config spec
    private boolean isNonLatest = false;

    // a map to store CacheObjects by their cacheIds.
    private Map objectsByCacheId = new HashMap();
    private IteratedCacheHandler iteratedCacheHandler = new IteratedCacheHandler();
    private NamedCacheHandler namedCacheHandler = new NamedCacheHandler();
    private MasteredCacheHandler masteredCacheHandler = new MasteredCacheHandler();
    private IDManagedCacheHandler idManagedCacheHandler = new IDManagedCacheHandler();

    // a map to keep track of new model items and their containers (EPMDocuments) in this session.
    // This can not be retrieved from CacheModelItem entries as the container link can be added by a model item link before creating the corresponding model item.
    private Map<ModelItem, EPMDocument> newRootModelItemsToContainer = new HashMap<ModelItem, EPMDocument>();

    // a map to keep a record of new to old document numbers for duplicate numbers
    private Map<String, String> newNumber2OldNumber = new HashMap<String, String>();

    // a set to keep track of all the Family Table names that should not be updated.
    private Collection<String> ftNamesNotToBeUpdated;

    // logger
    private static final EPMLogger logger = EPMLogger.getLogger(Cache.class);

    // a map to store cache handlers by classes of the objects they manage.
    private Map cacheHandlers = new HashMap();

    // a map to store FTMasters by name
    private Map nameFTMasterMap = new HashMap();

    /**
     * Adds a family table name that should not be updated.
     */
    public void addFtNameNotToBeUpdated(String ftNameNotToBeUpdated){
    	if(ftNamesNotToBeUpdated == null){
    		ftNamesNotToBeUpdated=new HashSet<String>();
    	}
    	ftNamesNotToBeUpdated.add(ftNameNotToBeUpdated);
    }

    /**
     * Checks if a family table name should not be updated.
     */
    public boolean isFtNameNotToBeUpdated(String ftName){
   	 	if(ftNamesNotToBeUpdated != null && ftNamesNotToBeUpdated.contains(ftName)){
   		 return true;
   	 	}
   	 	return false;
    }

    /**
     * notify model item to container relationship to this session.
     */
    public void addNewRootModelItem(ModelItem item, EPMDocument document) {
    	newRootModelItemsToContainer.put(item, document);
    }

    /**
     * register a CacheHandler for objects of a given class (or a base class).
     */
    public void registerCacheHandler(Class clazz, CacheHandler cacheHandler) throws WTException {
    	// A null handler is ignored silently. A non-null handler is initialized before it is
    	// stored, so it always holds its cache reference by the time cacheObject() reaches it.
    	if (cacheHandler != null) {
    		cacheHandler.init(this);

    		// get the existing cache handlers for clazz
    		Collection c = (Collection) cacheHandlers.get(clazz);
    		if (c == null) {
    			// create the collection for clazz if there isn't any
    			c = new ArrayList();
    			cacheHandlers.put(clazz, c);
    		}
    		// The same handler can be added twice for one class, and it is then called twice for
    		// each object. Registering it under two related classes also makes it fire once per
    		// matching key.
    		c.add(cacheHandler);
    	}
    }

    /**
     * removes a CacheHandler from those registered for objects of a given class (or a base class).
     */
    public void removeCacheHandler(Class clazz, CacheHandler cacheHandler) throws WTException {
    	if (cacheHandler != null) {
    		// get the existing cache handlers for clazz
    		Collection c = (Collection) cacheHandlers.get(clazz);
    		if (c != null) {
    			// release() is called only when the handler was actually found and removed, so a
    			// second removal of the same handler does not release it again.
    			if (c.remove(cacheHandler)) {
    				cacheHandler.release();
    			}
    		}
    	}
    }

    /**
     * all CacheHandlers need to implements this interface.
     */
    public interface CacheHandler {
    	void init(Cache cache) throws WTException;
    	void release() throws WTException;
    	void cacheObject(CacheObject cacheObject) throws WTException;
    	void releaseObject(CacheObject cacheObject) throws WTException;
    }

    /**
     * convenience implementation of CacheHandler with just a cache reference.
     */
    abstract static public class CacheHandlerAdapter implements CacheHandler {

    	private Cache cache = null;

    	public void init(Cache cache) throws WTException {
    		this.cache = cache;
    	}

    	public void release() throws WTException {
    	}

    	public Cache getCache() {
    		return cache;
    	}
    }

    /**
     * CacheHandler for iterated objects
     */
    static public class IteratedCacheHandler extends CacheHandlerAdapter {

    	private Map objectsByMasterCacheId = new HashMap();

    	public void cacheObject(CacheObject cacheObject) throws WTException {
    		// This cast relies on the handler being registered under Iterated.class, so that only
    		// Iterated objects are passed in. Registering it under a wider class would throw
    		// ClassCastException here.
    		CacheId masterCacheId = ((Iterated) cacheObject).getMasterCacheId();
    		if (masterCacheId != null) {
    			// There is one entry per master. A later iteration of the same master replaces the
    			// earlier one, and lookups by master return only the most recently cached object.
    			objectsByMasterCacheId.put(masterCacheId, cacheObject);
    		}
    	}

    	public void releaseObject(CacheObject cacheObject) throws WTException {
    		CacheId masterCacheId = ((Iterated) cacheObject).getMasterCacheId();
    		if (masterCacheId != null) {
    			// The removal goes by master key only. If another iteration of the same master
    			// replaced this object, that other entry is dropped as well.
    			objectsByMasterCacheId.remove(masterCacheId);
    		}
    	}

    	public CacheObject getCacheObjectByMasterObjectIdentifier(ObjectIdentifier moid) throws WTException {
    		return (moid == null) ? null : (CacheObject) objectsByMasterCacheId.get(CacheId.create(moid));
    	}

    	public CacheObject getCacheObjectByMaster(Persistable master) throws WTException {
    		return (master == null) ? null : (CacheObject) objectsByMasterCacheId.get(CacheId.create(master));
    	}

    	public CacheObject getCacheObjectByMasterReference(WTReference masterRef) throws WTException {
    		return (masterRef == null) ? null : (CacheObject) objectsByMasterCacheId.get(CacheId.create(masterRef));
    	}
    }

    /**
     * CacheHandler that applies to objects governed by mastered classes
     */
    static public class MasteredCacheHandler extends CacheHandlerAdapter {

    	private Map objectsByMasterCacheId = new HashMap();

    	public void cacheObject(CacheObject cacheObject) throws WTException {
    		// This cast relies on registration under Mastered.class, as in the constructor.
    		CacheId masterCacheId = ((Mastered) cacheObject).getMasterCacheId();
    		if (masterCacheId != null) {
    			objectsByMasterCacheId.put(masterCacheId, cacheObject);
    		}
    	}

    	public void releaseObject(CacheObject cacheObject) throws WTException {
    		CacheId masterCacheId = ((Mastered) cacheObject).getMasterCacheId();
    		if (masterCacheId != null) {
    			objectsByMasterCacheId.remove(masterCacheId);
    		}
    	}

    	public CacheObject getCacheObjectByMasterObjectIdentifier(ObjectIdentifier moid) throws WTException {
    		return (moid == null) ? null : (CacheObject) objectsByMasterCacheId.get(CacheId.create(moid));
    	}

    	public CacheObject getCacheObjectByMaster(Persistable master) throws WTException {
    		return (master == null) ? null : (CacheObject) objectsByMasterCacheId.get(CacheId.create(master));
    	}

    	public CacheObject getCacheObjectByMasterReference(WTReference masterRef) throws WTException {
    		return (masterRef == null) ? null : (CacheObject) objectsByMasterCacheId.get(CacheId.create(masterRef));
    	}
    }

    /**
     * CacheHandler for objects with properties that uniquely identify them within a scope
     */
    static public class NamedCacheHandler extends CacheHandlerAdapter {

    	// a map of maps. Top level maps scopes to name maps. Name maps map names to cache objects.
    	private Map objectsByName = new HashMap();

    	public void cacheObject(CacheObject cacheObject) throws WTException {
    		Named named = (Named) cacheObject;
    		String scope = named.getCacheScope();
    		String name = named.getCacheName();
    		// Objects with a null scope or a null name are never indexed, so getCacheObjectByName
    		// cannot find them.
    		if ((scope != null) && (name != null)) {
    			Map objectsByLocalName = (Map) objectsByName.get(scope);
    			if (objectsByLocalName == null) {
    				objectsByLocalName = new HashMap();
    				objectsByName.put(scope, objectsByLocalName);
    			}
    			// A second object with the same scope and name replaces the first one in the
    			// index. objectsByCacheId still holds both objects.
    			objectsByLocalName.put(name, cacheObject);
    		}
    	}

    	public void releaseObject(CacheObject cacheObject) throws WTException {
    		Named named = (Named) cacheObject;
    		String scope = named.getCacheScope();
    		String name = named.getCacheName();
    		if ((scope != null) && (name != null)) {
    			Map objectsByLocalName = (Map) objectsByName.get(scope);
    			if (objectsByLocalName != null) {
    				objectsByLocalName.remove(name);
    			}
    		}
    	}

    	/**
    	 * A null scope cannot match any entry, because cacheObject never stores one. The lookup
    	 * returns null in that case.
    	 */
    	public CacheObject getCacheObjectByName(String scope, String name) {
    		Map objectsByLocalName = (Map) objectsByName.get(scope);
    		return (objectsByLocalName != null) ? (CacheObject) objectsByLocalName.get(name) : null;
    	}
    }

    /**
     * CacheHandler for objects that are managed by an object id (String). The identifier is only locally unique and has no meaning outside this cache.
     */
    static public class IDManagedCacheHandler extends CacheHandlerAdapter {

    	// a map of local ids to cache objects.
    	private Map objectsByID = new HashMap();

    	public void cacheObject(CacheObject cacheObject) throws WTException {

    		String id = ((IDManaged) cacheObject).getCacheID();
    		if (id != null) {
    			// A duplicate id replaces the earlier object. The ids only have meaning within
    			// this cache.
    			objectsByID.put(id, cacheObject);
    		}
    	}

    	public void releaseObject(CacheObject cacheObject) throws WTException {
    		String id = ((IDManaged) cacheObject).getCacheID();
    		if (id != null) {
    			objectsByID.remove(id);
    		}
    	}

    	public CacheObject getCacheObjectByID(String id) {
    		return (CacheObject) objectsByID.get(id);
    	}
    }

    /**
     * interface for filters to be used by the getCacheObjects() or getPersistables() methods below.
     */
    public interface Filter {
    	/**
    	 * @param cacheObject - the cacheObject to check
    	 */
    	public boolean accept(CacheObject cacheObject) throws WTException;
    }

    /**
     * filter to extract objects based on their class or base classes
     */
    static public class ClassFilter implements Filter {
    	private Class clazz = null;
    	public ClassFilter(Class clazz) {
    		this.clazz = clazz;
    	}
    	public boolean accept(CacheObject cacheObject) throws WTException {
    		// return true if cacheObject or its persistableObject are instances of the filter's class
    		return clazz.isInstance(cacheObject) || clazz.isInstance(cacheObject.getPersistableObject());
    	}
    }

    /**
     * extracts all cacheObjects from a collection based on their class or base classes
     */
    static public Collection getCacheObjects(Collection cacheObjects, Class clazz) throws WTException {
    	return filterObjects(cacheObjects, clazz, true);
    }

    /**
     * extracts all persistables from a collection based on their class or base classes
     */
    static public Collection getPersistableObjects(Collection cacheObjects, Class clazz) throws WTException {
    	return filterObjects(cacheObjects, clazz, false);
    }

    /**
     * extracts all cacheObjects or persistables (depending on the value of the returnCacheObjects parameter) from a collection based on their class or base classes
     */
    static public Collection filterObjects(Collection cacheObjects, Class clazz, boolean returnCacheObjects) throws WTException {
    	// A null class means no filtering, and every object is returned.
    	return filterObjects(cacheObjects, (clazz == null) ? null : new ClassFilter(clazz), returnCacheObjects);
    }

    /**
     * extracts all cacheObjects from a collection for which the filter returns true
     */
    static public Collection getCacheObjects(Collection cacheObjects, Filter filter) throws WTException {
    	return filterObjects(cacheObjects, filter, true);
    }

    /**
     * extracts all persistables from a collection for which the filter returns true
     */
    static public Collection getPersistableObjects(Collection cacheObjects, Filter filter) throws WTException {
    	return filterObjects(cacheObjects, filter, false);
    }
	
    /**
     * extracts all cacheObjects or persistables (depending on the value of the returnCacheObjects parameter) from a collection for which the filter returns true
     */
    static public Collection filterObjects(Collection cacheObjects, Filter filter, boolean returnCacheObjects) throws WTException {

    	// The result stays null when the input is null. Callers that iterate the result must allow
    	// for that.
    	Collection results = null;

    	if (cacheObjects != null) {
    		if (filter == null) {
    			// return all objects
    			// return either the cached objects or the persistables depending on the returnCacheObjects flag
    			if (returnCacheObjects) {
    				// The result is a copy, so the caller can change it without touching the
    				// cache's own map values.
    				results = new ArrayList(cacheObjects);
    			}
    			else {
    				results = new ArrayList();
    				Iterator i = cacheObjects.iterator();
    					while (i.hasNext()) {
    						results.add(((CacheObject) i.next()).getPersistableObject());
    					}
    			}
    		}
    		else {
    		    results = new ArrayList();
    		    Iterator i = cacheObjects.iterator();
    		    while (i.hasNext()) {
    		        CacheObject cacheObject = (CacheObject) i.next();
    		        if (filter.accept(cacheObject)) {
    		            if (returnCacheObjects) {
    		                results.add(cacheObject);
    		            }
    		            else {
    		                results.add(cacheObject.getPersistableObject());
    		            }
    		        }
    		    }
    		}
    	}
    	return results;
    }

    // CacheObjectOwner related methods

    /**
     * returns this cache
     */
    public Cache getCache() throws WTException {
    	return this;
    }

    /**
     * does nothing. required to satisfy the CacheObjectOwner interface.
     */
    public void releaseChildObject(CacheObject child) throws WTException {
    }

    // internal method called only from CacheObject.release()
    void releaseObject(CacheObject cacheObject) throws WTException {

    	if (cacheObject != null) {
    		// get the classes
    		Class cacheClass = cacheObject.getClass();
    		// This throws NullPointerException if the cache object has no persistable.
    		// cacheObject() makes the same assumption.
    		Class persistableClass = cacheObject.getPersistableObject().getClass();

    		Iterator entries = cacheHandlers.entrySet().iterator();
    		while (entries.hasNext()) {
    			Map.Entry entry = (Map.Entry) entries.next();
    			Class clazz = (Class) entry.getKey();

    			// compare clazz to the object's actual classes
    			if (clazz.isAssignableFrom(cacheClass) || clazz.isAssignableFrom(persistableClass)) {
    				// iterate through the list of cache handlers registered on this class or a super class
    				Iterator i = ((Collection) entry.getValue()).iterator();
    				while (i.hasNext()) {
    					CacheHandler cacheHandler = (CacheHandler) i.next();
    					cacheHandler.releaseObject(cacheObject);
    				}
    			}
    		}

    		// remove the cacheObject from the objectsByCacheId map
    		CacheId cacheId = cacheObject.getCacheId();
    		objectsByCacheId.remove(cacheId);
    	}
    }

    // Methods

    /**
     * Constructor. Registers the default cache handlers.
     *
     *  @param isNonLatest - whether dependent documents are also queried with the latest config spec
     */
    public Cache(boolean isNonLatest) throws WTException {
        // Handlers are keyed by class and matched with isAssignableFrom against both the
        // CacheObject class and its persistable's class, so one object can reach several handlers.
        // For example, a CacheDocument that implements Iterated and Named is indexed by master id
        // and also by scope and name.
        this.isNonLatest = isNonLatest;
        registerCacheHandler(Iterated.class, iteratedCacheHandler);
    	registerCacheHandler(Named.class, namedCacheHandler);
    	registerCacheHandler(Mastered.class, masteredCacheHandler);
    	registerCacheHandler(IDManaged.class, idManagedCacheHandler);
    }

    public Cache() throws WTException {
    	this(false);
    }

    /**
     * Returns the workspace the Cache associated with
     * @return EPMWorkspace object
     */
    public EPMWorkspace getWorkspace() {
        return workspace;
    }

    /**
     * sets the workspace that the Cache associated with
     * @param workspace - the workspace that the Cache associated with
     */
    public void setWorkspace(EPMWorkspace workspace) {
        this.workspace = workspace;
    }

    // object look up methods

    public CacheObject getCacheObjectByCacheId(CacheId cacheId) throws WTException {
        return cacheId == null ? null : (CacheObject) objectsByCacheId.get(cacheId);
    }

    public CacheObject getCacheObjectByPersistable(Persistable persistable) throws WTException {
        return persistable == null ? null : getCacheObjectByCacheId(CacheId.create(persistable));
    }

    public CacheObject getCacheObjectByReference(WTReference reference) throws WTException {
        return reference == null ? null : getCacheObjectByCacheId(CacheId.create(reference));
    }

    public CacheObject getCacheObjectByObjectIdentifier(ObjectIdentifier objectId) throws WTException {
        return objectId == null ? null : getCacheObjectByCacheId(CacheId.create(objectId));
    }

    // methods that apply to Iterated and Mastered instances
    public CacheObject getCacheObjectByMaster(Persistable master) throws WTException {
		// Iterated objects are looked up before Mastered ones. When both indexes hold the same
		// master, the Iterated entry wins.
		CacheObject cacheObject = iteratedCacheHandler.getCacheObjectByMaster(master);
		if (cacheObject == null) {
			cacheObject = masteredCacheHandler.getCacheObjectByMaster(master);
		}
		return cacheObject;
    }

    public CacheObject getCacheObjectByMasterReference(WTReference masterRef) throws WTException {
		CacheObject cacheObject = iteratedCacheHandler.getCacheObjectByMasterReference(masterRef);
		if (cacheObject == null) {
			cacheObject = masteredCacheHandler.getCacheObjectByMasterReference(masterRef);
		}
		return cacheObject;
    }

    public CacheObject getCacheObjectByMasterObjectIdentifier(ObjectIdentifier masterId) throws WTException {
		CacheObject cacheObject = iteratedCacheHandler.getCacheObjectByMasterObjectIdentifier(masterId);
		if (cacheObject == null) {
			cacheObject = masteredCacheHandler.getCacheObjectByMasterObjectIdentifier(masterId);
		}
		return cacheObject;
    }

    // methods that will only apply to Named instances
    public CacheObject getCacheObjectByName(String scope, String name) {
        return namedCacheHandler.getCacheObjectByName(scope, name);
    }

    // methods that will only apply to IDManaged instances
    public CacheObject getCacheObjectByID(String id) {
    	return idManagedCacheHandler.getCacheObjectByID(id);
    }

    // convenience Persistable based methods
    public Persistable getPersistableByObjectIdentifier(ObjectIdentifier identifier) throws WTException {
        CacheObject cacheObject = getCacheObjectByObjectIdentifier(identifier);
        return cacheObject == null ? null : cacheObject.getPersistableObject();
    }

    // convenience Persistable based methods
    public Persistable getPersistableByMasterObjectIdentifier(ObjectIdentifier masterIdentifier) throws WTException {
        CacheObject cacheObject = getCacheObjectByMasterObjectIdentifier(masterIdentifier);
        return cacheObject == null ? null : cacheObject.getPersistableObject();
    }

    public Persistable getPersistableByName(String scope, String name) {
    	CacheObject cacheObject = getCacheObjectByName(scope, name);
        return cacheObject == null ? null : cacheObject.getPersistableObject();
    }

    public Persistable getPersistableByID(String id) throws WTException {
    	CacheObject cacheObject = getCacheObjectByID(id);
        return cacheObject == null ? null : cacheObject.getPersistableObject();
    }

    // convenience caches object/persistables finders
    public Collection getCacheObjects(Class clazz) throws WTException {
    	// The null-safe variant of filterObjects is used here, but objectsByCacheId is never null,
    	// so the result is always a non-null list.
    	return (Collection) getCacheObjects(objectsByCacheId.values(), clazz);
    }

    public Collection getPersistables(Class clazz) throws WTException {
    	return (Collection) getPersistableObjects(objectsByCacheId.values(), clazz);
    }

    public Collection getCacheObjects(Filter filter) throws WTException {
    	return (Collection) getCacheObjects(objectsByCacheId.values(), filter);
    }

    public Collection getPersistables(Filter filter) throws WTException {
    	return (Collection) getPersistableObjects(objectsByCacheId.values(), filter);
    }

    // methods used in cache initialization

    public CacheObject cacheObject(CacheObject cacheObject) throws WTException {

    	if (cacheObject != null) {
    		CacheId cacheId = cacheObject.getCacheId();
    		CacheObject cached = getCacheObjectByCacheId(cacheId);
    		if (cached != null) {
    			return cached;
    		}

    		// first cache by cacheId
    		objectsByCacheId.put(cacheId, cacheObject);

    		// get the classes
    		Class cacheClass = cacheObject.getClass();
    		Class persistableClass = cacheObject.getPersistableObject().getClass();

    		Iterator entries = cacheHandlers.entrySet().iterator();
    		while (entries.hasNext()) {
    			Map.Entry entry = (Map.Entry) entries.next();
    			Class clazz = (Class) entry.getKey();

    			// compare clazz to the object's actual classes
    			if (clazz.isAssignableFrom(cacheClass) || clazz.isAssignableFrom(persistableClass)) {
    				// iterate through the list of cache handlers registered on this class or a super class
    				Iterator i = ((Collection) entry.getValue()).iterator();
    				while (i.hasNext()) {
    					CacheHandler cacheHandler = (CacheHandler) i.next();
    					cacheHandler.cacheObject(cacheObject);
    				}
    			}
    		}
    	}
    	return cacheObject;
    }

    /**
     * This overload always returns null and caches nothing. Callers that want a persistable cached
     * must wrap it in a CacheObject first.
     */
    public CacheObject cacheObject(Persistable persistable) throws WTException {
    	return null;
    }

    // release
    public CacheObject releaseObject(ObjectIdentifier objectId) throws WTException {
    	// There is no null check: an unknown id causes a NullPointerException on release().
    	CacheObject cacheObject = getCacheObjectByObjectIdentifier(objectId);
    	cacheObject.release();
    	return cacheObject;
    }

    static public void releaseObjects(Collection cacheObjects) throws WTException {
    	if (cacheObjects != null) {
    		Iterator i = cacheObjects.iterator();
    		while (i.hasNext()) {
    			CacheObject cacheObject = (CacheObject) i.next();
    			cacheObject.release();
    		}
    	}
    }

    static public void releaseObjects(Map cacheObjectMap) throws WTException {
    	if (cacheObjectMap != null) {
    		// The values are copied first, because release() calls back into releaseObject, which
    		// changes the cache maps while they would otherwise be iterated.
    		releaseObjects(new ArrayList(cacheObjectMap.values()));
    	}
    }

    /**
     * returns a Collection with all previously cached CacheDocument objects
     */
    public Collection getCacheDocuments() {
    	Collection cacheDocuments = null;
    	try {
    		cacheDocuments = getCacheObjects(CacheDocument.class);
    	}
    	catch (WTException wte) {
    		// A query failure is only printed, and null is returned. Callers such as dump() and
    		// queryAndCacheNewInWorkspace then fail on the null.
    		wte.printStackTrace();
    	}
    	return cacheDocuments;
    }

    /**
     * returns the EPMDocument with the given OID in the current cache
     */
    public EPMDocument getDocumentByObjectIdentifier(ObjectIdentifier identifier) throws WTException {
    	return (EPMDocument) getPersistableByObjectIdentifier(identifier);
    }

    /**
     * returns the CacheDocument with the given OID in the current cache
     */
    public CacheDocument getCacheDocumentByObjectIdentifier(ObjectIdentifier identifier) throws WTException {
        return (CacheDocument) getCacheObjectByObjectIdentifier(identifier);
    }

    /**
     * returns the EPMDocument with the given CADName within the current namespace
     */
    public EPMDocument getDocumentByCADName(String cadName) {
    	// "epmDocument" is the scope under which documents are indexed by CAD name. It must match
    	// the value that the document cache objects give as their scope.
    	return (EPMDocument) getPersistableByName("epmDocument", cadName);
    }

    /**
     * returns the CacheDocument with the given CADName within the current namespace
     */
    public CacheDocument getCacheDocumentByCADName(String cadName) {
    	return (CacheDocument) getCacheObjectByName("epmDocument", cadName);
    }

    /**
     * returns the EPMDocument for the given EPMDocumentMaster OID
     */
    public EPMDocument getDocumentByMasterObjectIdentifier(ObjectIdentifier masterId) throws WTException {
    	return (EPMDocument) getPersistableByMasterObjectIdentifier(masterId);
    }

    /**
     * returns the CacheDocument for the given EPMDocumentMaster OID
     */
    public CacheDocument getCacheDocumentByMasterObjectIdentifier(ObjectIdentifier masterId) throws WTException {
    	return (CacheDocument) getCacheObjectByMasterObjectIdentifier(masterId);
    }

    /**
     * returns a Collection with all previously cached CacheFamilyTable objects
     */
    public Collection getCacheFamilyTables() {
    	Collection cacheFamilyTables = null;
    	try {
    		cacheFamilyTables = getCacheObjects(CacheFamilyTable.class);
    	}
    	catch (WTException wte) {
    		wte.printStackTrace();
    	}
    	return cacheFamilyTables;
    }

    /**
     * returns the EPMFamilyTable with the given OID in the current cache
     */
    public EPMFamilyTable getFamilyTableByObjectIdentifier(ObjectIdentifier identifier) {
    	try{
    		return (EPMFamilyTable) getPersistableByObjectIdentifier(identifier);
    	}
    	catch (WTException wte){
    		wte.printStackTrace();
    	}
    	return null;
    }

    /**
     * returns the CacheFamilyTable with the given OID in the current cache
     */
    public CacheFamilyTable getCacheFamilyTableByObjectIdentifier(ObjectIdentifier identifier) {
    	try{
    		return (CacheFamilyTable) getCacheObjectByObjectIdentifier(identifier);
    	}
    	catch (WTException wte){
    		wte.printStackTrace();
    	}
    	return null;
    }


    /**
     * returns the EPMFamilyTable for the given EPMFamilyTableMaster OID
     */
    public EPMFamilyTable getFamilyTableByMasterObjectIdentifier(ObjectIdentifier masterId) throws WTException {
    	return (EPMFamilyTable) getPersistableByMasterObjectIdentifier(masterId);
    }

    /**
     * returns the CacheFamilyTable for the given EPMFamilyTableMaster OID
     */
    public CacheFamilyTable getCacheFamilyTableByMasterObjectIdentifier(ObjectIdentifier masterId) throws WTException {
    	return (CacheFamilyTable) getCacheObjectByMasterObjectIdentifier(masterId);
    }
    
    /**
     * returns the EPMFamilyTableMaster for the given FT Master name
     */
    public EPMFamilyTableMaster getFamilyTableMasterByName(String name) {
    	// This map is filled only by findAdditionalProminentFamilyTables. Family tables cached by
    	// other means cannot be found here.
    	return (EPMFamilyTableMaster) nameFTMasterMap.get(name);
    }

    /**
     * returns a Choice for the given ObjectIdentifier
     */
    public Choice getChoiceByObjectIdentifier(ObjectIdentifier identifier) throws WTException {
    	return (Choice) this.getPersistableByObjectIdentifier(identifier);
    }

    /**
     * returns the CacheChoice for the given ObjectIdentifier
     */
    public CacheChoice getCacheChoiceByObjectIdentifier(ObjectIdentifier identifier) throws WTException {
        return (CacheChoice) this.getCacheObjectByObjectIdentifier(identifier);
    }
    
    // utility methods

    protected static ObjectIdentifier reference2ObjectId(ObjectReference ref) {
    	// The key is cast without a check, so the reference must be keyed by an ObjectIdentifier.
    	return ((ref == null) ? null : (ObjectIdentifier) ref.getKey());
    }

    protected static List queryResult2List(QueryResult qr) {
    	return ((qr == null) ? null : qr.getObjectVectorIfc().getVector());
    }

    /*********************
     * Queries
     *
     */

    /**
     * Initial query and caching of the documents to upload and their dependents
     * @param documentsToUpload - a Map of CAD names to EPMNDDocuments
     * @param topItems - the names of the top generic documents
     */
    public void queryAndCacheDocumentsWithDependents(Map documentsToUpload, Collection topItems) throws WTException {

        // keep a copy of the original document names in the input map for later use
        Set originalDocumentNames = new HashSet(documentsToUpload.keySet());

        logger.debug("UPLOAD: " + originalDocumentNames);

        // 1. Get the matching CadDocuments
        String qString =
            "select d " +
            "  from wt.epm.EPMDocument d, " +
            "       wt.epm.EPMDocumentMaster m, " +
            "       (m, wt.epm.MasterIteration l, d) " +
            " where m.CADName in (:names) " +
            "config spec d " +
            "       workspace(:ws)";
        Query query = new Query(qString);
        // The documents are matched by CAD name in the workspace config spec. Names that are not
        // found fall through to loadOtherDocumentOids, which goes by OID.
        query.setParam("names", documentsToUpload.keySet());
        query.setParam("ws", workspace);
        // Authorization is turned off, so every matching document is seen whatever the session's
        // read access.
        query.setUseAuthorization(false);
        List documents = query.executeList("d");

       // We get some known documents - remove them from the names to query

       Collection matchedDocuments = new HashSet(documents);
       // The iterator is taken before the size check. Only the loop inside the check uses it.
       Iterator documentsIt = matchedDocuments.iterator();

       // For found and cached docs we remove the entry from the names map:
       // we do not need to fetch them
       if (matchedDocuments != null && matchedDocuments.size() > 0) {
           cacheDocuments(matchedDocuments);
           while (documentsIt.hasNext()) {
               EPMDocument doc = (EPMDocument) documentsIt.next();
               // Removing found names means that loadOtherDocumentOids only looks by OID for
               // documents that were not matched by name. The caller's map is changed.
               documentsToUpload.remove(doc.getCADName()); // remove the document name from the names map
           }
        }

       // Load and cache the remaining documents by their OIDs
       loadOtherDocumentOids(documentsToUpload);

       // Find the Family Tables of the cached generics and instances

       Collection genericAndInstances = getPersistables(
            new Filter() {
            public boolean accept(CacheObject cacheObject){
               Persistable p = cacheObject.getPersistableObject();
               if (p instanceof EPMDocument) {
                   EPMDocument epmDoc=(EPMDocument)p;
                   return (epmDoc.isGeneric() || epmDoc.isInstance() );
               } else {
                   return false;
               }
            }
      });

       List familyTables = null;
       // The family table query runs only when some cached document is a generic or an instance.
       // Otherwise familyTables stays null, and addTo below handles that.
       if (genericAndInstances.size() > 0) {

            // Only family tables that are members of the workspace checkpoint baseline are taken,
            // not every iteration of them.
            EPMCheckpoint workspaceCheckpoint = getWorkspace().getCheckpoint();

        // Get the family tables of the generics and instances in the workspace checkpoint

            qString = "select ft " +
                      "  from wt.epm.familytable.EPMSepFamilyTable ft " +
                      " where ft in ( " +
                      "               select distinct ft0.id " +
                      "               from wt.epm.EPMDocument d, " +
                      "                  wt.epm.familytable.EPMSepFamilyTable ft0, " +
                      "                  (d, wt.epm.structure.EPMContainedIn l, ft0), " +
                      "                  (wt.epm.workspaces.EPMCheckpoint bl, " +
                      "                     wt.vc.baseline.BaselineMember no descendants blLink, " +
                      "                     ft0) " +
                      "              where d in (:ids) and bl.id=:blId " +
                      "              )";

            query = new Query(qString);
            query.setParam("ids", genericAndInstances);
            query.setParam("blId", workspaceCheckpoint);
            familyTables = query.executeList("ft");
        }


       // Find additional family tables of the top items that are checked out
       // in the workspace

       Collection fts2GetObjects = addTo(familyTables,
           findAdditionalProminentFamilyTables(topItems, familyTables));


       // If there are any Family Tables: load their configuration data

       if (fts2GetObjects != null && fts2GetObjects.size() > 0) {


          // The family tables must be cached first. Definitions and columns below attach to cached
          // CacheFamilyTables, and entries for tables that are not cached are dropped.
          cacheFamilyTables(fts2GetObjects);

          QueryResult qr = null;
          List list = null;

          qr = EPMQueryHelper.lookupParameterDefinitions(fts2GetObjects);
          list = queryResult2List(qr);
          cacheParameterDefinitions(list);

          qr = EPMQueryHelper.lookupFeatureDefinitions(fts2GetObjects);
          list = queryResult2List(qr);
          cacheFeatureDefinitions(list);

          qr = EPMQueryHelper.lookupFamilyTableColumns(fts2GetObjects);

          // Map to cache Family Table columns.
          // Columns are cached only for their parent Family Table.
          // But when the family table cells for a document are cached we need to refer to the columns.
          // So we build a map so we can resolve a column when resolving the attached cell.

          Map familyTableColumnByObjectId = new HashMap();
          list = queryResult2List(qr);
          // Columns are cached on their family table and also collected into this map.
          // cacheFamilyTableCells needs the map to resolve a cell's column by OID.
          cacheFamilyTableColumns(list, familyTableColumnByObjectId);

          query = new Query("select d, cl " +
            "  from wt.epm.EPMDocument d, " +
            "       wt.epm.familytable.EPMSepFamilyTable ft, " +
            "       (d, wt.epm.structure.EPMContainedIn cl, ft) " +
            " where ft in (:ids)");
          query.setParam("ids", fts2GetObjects);
          // Authorization is turned off here as well, so members of these family tables are loaded
          // even when the user cannot read them.
          query.setUseAuthorization(false);

          // Load membership data for Family Tables

          Collection collection = query.executeList();

          if (collection != null && collection.size() > 0) {

            // Create a tmp collection to prepare the input for cacheFamilyTableCells
            Collection cellcells = new ArrayList(collection.size());

            // The first pass caches every member document and removes its name from the pending
            // set. The second pass then finds each document already cached and only adds its
            // contained-in link.
            Iterator it = collection.iterator();
            while (it.hasNext()) {
              Persistable persistables[] = (Persistable[]) it.next();
              EPMDocument document = (EPMDocument) persistables[0];
              cacheDocument(document);

              // keep track of the matched document names
              String cadName = document.getCADName();
              documentsToUpload.remove(cadName); // remove the document name from the names map
            }

            it = collection.iterator();
            while (it.hasNext()) {
                Persistable persistables[] = (Persistable[]) it.next();
                EPMDocument document = (EPMDocument) persistables[0];
                EPMContainedIn containedIn = (EPMContainedIn) persistables[1];
                cellcells.add(containedIn);
                // cacheDocument returns the instance that is already cached, so the link is added
                // to the same CacheDocument that the first pass created.
                CacheDocument cacheDocument = (CacheDocument) cacheDocument(document);
                cacheDocument.createCacheContainedInLink(containedIn);
            }

            if (cellcells.size() > 0) {
               qr = EPMQueryHelper.lookupFamilyTableCells(cellcells);
               list = queryResult2List(qr);
               // The cells attach through the cached contained-in links. For that reason this call
               // must come after the createCacheContainedInLink calls above.
               cacheFamilyTableCells(list, familyTableColumnByObjectId);
            }

        }
      }

    // mark all documents as part of upload
    markDocumentsAsPartOfUpload(originalDocumentNames);

        // 2.1. Member structure
        loadDependencies(EPMMemberLink.class.getName());

        // 2.1. Reference structure
        loadDependencies(EPMReferenceLink.class.getName());

        // 2.2. Caching Document annotations

        loadAnnotations();

        // 2.3. Model items
        loadModelItems();
        // The model item links are selected by the model items cached just before, so this order
        // is required.
        loadModelItemLinks();

        // 2.4. Variant links
        loadVariantLinks();

        // 2.5. Caching Document Parameters and Features

    queryAndCacheParameters();
    queryAndCacheFeatures();
    // The IBA holders here include documents and links that were cached by every step above.
    queryAndCacheIBAS(); // Loads IBA attributes
    queryAndCacheParamData(); // Loads parameter maps and unit infos
    }

    /**
     * set the upload status of the cached documents with the given names
     */
    private void markDocumentsAsPartOfUpload(Set docNames) throws WTException{

		Iterator docNamesItr = docNames.iterator();
		CacheDocument cacheDocument = null;
		while (docNamesItr.hasNext()) {
			String docCADName =(String) docNamesItr.next();
			cacheDocument = getCacheDocumentByCADName(docCADName);
			if (cacheDocument != null) {
				// STATUS_PART_OF_UPLOAD is set only on documents that were requested in the original input,
				// not on documents that were pulled in as dependents.
				cacheDocument.setStatus(CacheDocument.STATUS_PART_OF_UPLOAD);
			}
		}
	}
    /**
     * loads and caches the documents by the OIDs given in the EPMNDDocuments.
     * Throws a conflict if a document found by OID has a different CAD name.
     * @param uplMastersCache - a Map of EPMNDDocuments to load
     */
    private Collection loadOtherDocumentOids(Map uplMastersCache) throws WTException {

    	// The result stays an empty immutable list unless an OID query runs.
    	Collection matched = Collections.EMPTY_LIST;

    	if (uplMastersCache != null && uplMastersCache.size() > 0) {

    		// Map Oid to EPMNDDocument - it has name
    		Map oids2Docs = new HashMap(uplMastersCache.size());
    		Iterator it = uplMastersCache.values().iterator();
    		while (it.hasNext()) {
    			EPMNDDocument doc = (EPMNDDocument) it.next();
    			ObjectIdentifier oid = doc.getObjectId();

    			// Entries without an OID are skipped. Only documents that the client already knew
    			// by OID are looked up here.
    			if (oid != null) {
    				oids2Docs.put(oid, doc);
    			}
    		}

    		if (oids2Docs.size() > 0) {
	    		String qString =
		            "select d " +
		            "  from wt.epm.EPMDocument d " +
		            " where d in (:ids) ";

		    	Query query = new Query(qString);
		    	query.setParam("ids", oids2Docs.keySet());
		    	query.setUseAuthorization(false);
		    	List list = query.executeList("d");
		    	matched = list;

		    	if (list != null && !list.isEmpty()) {

		    		// We match by oid, but still check the names

		    		WTCollection unmatched = null;
		    		Iterator listIt = list.iterator();
		    		while (listIt.hasNext()) {
		    			EPMDocument doc = (EPMDocument) listIt.next();
		    			ObjectIdentifier oid = doc.getPersistInfo().getObjectIdentifier();
		    			EPMNDDocument ndDoc = (EPMNDDocument) oids2Docs.get(oid);
		    			// A document found by OID is accepted only when its CAD name still equals
		    			// the requested name. A null CAD name in the request throws
		    			// NullPointerException.
		    			if (ndDoc != null && ndDoc.getCadName().equals(doc.getCADName())) {
		    				// matched the name
		    				cacheDocument(doc);
		    			}
		    			else {
		    				// found by oid but wrong name - issue
		    				if (unmatched == null) {
		    					unmatched = new WTArrayList();
		    				}
		    				unmatched.add(doc);
		    			}
		    		}

		    		if (unmatched != null) {
		    			// A name mismatch cannot be overridden. The whole upload stops, and every
		    			// mismatched document is reported at once. Documents matched before the
		    			// throw stay cached.
		    			throw new EPMUploadNonoverridableConflictException(unmatched,
		    	    			EPMUploadConflictsRB.class.getName(),
		    	    			"19");
		    		}

		    	}
    		}
    	}

    	return matched;

    }

    /**
     * Queries the family tables of the given top generics that are checked out in the workspace,
     * excluding the masters of the given family tables.
     */
    private Collection findAdditionalProminentFamilyTables(

        Collection namesAdjustedMap, Collection fts) throws WTException {

        Collection wfts = new ArrayList();

        // With no top items there is nothing to query, and an empty list is returned.
        if (namesAdjustedMap != null && !namesAdjustedMap.isEmpty()) {

            // Master IDs of the FT Masters already queried.

            HashSet masterIDs = new HashSet();
            // The exclusion clause is dropped when there are no family tables to exclude, because
            // the :excludeFTMasters parameter would otherwise have no value.
            String forFts = "and m.id not in (:excludeFTMasters)";
            if ((fts != null) && !fts.isEmpty()){
                for (Iterator i = fts.iterator(); i.hasNext();) {
                    EPMSepFamilyTable ft = (EPMSepFamilyTable) i.next();
                    masterIDs.add((ObjectIdentifier) ft.getFamilyTableMasterReference().getKey());
                }
            } else {
                // no family tables to exclude
                forFts = "";
            }


            // The query is limited to the workspace checkpoint baseline. The workspace and its
            // checkpoint must not be null.
            ObjectIdentifier blID = getWorkspace().getCheckpoint().getPersistInfo().getObjectIdentifier();

            // select FT that corresponds to top items and that is in Checkout state in the baseline
            String qString;

            qString = "select ft "
                    + "  from (wt.epm.workspaces.EPMCheckpoint bl, "
                    + "         wt.vc.baseline.BaselineMember no descendants blLink, "
                    + "          wt.epm.familytable.EPMSepFamilyTable ft ) "
                    + " where ft.mid in (select distinct m.id "
                    + "                  from "
                    + "                     (wt.epm.EPMDocumentMaster docMaster, "
                    + "                        wt.epm.MasterIteration docMasterLink, "
                    + "                          wt.epm.EPMDocument d), "
                    + "                     (d, "
                    + "                        wt.epm.structure.EPMContainedIn cl, "
                    + "                          wt.epm.familytable.EPMSepFamilyTable f ), "
                    + "                      (wt.epm.familytable.EPMSepFamilyTableMaster m, "
                    + "                        wt.epm.familytable.EPMFamilyTableMasterFamilyTableLink ml, f)"
                    + "                   where  docMaster.CADName in (:topGenericNames) "
                    + forFts
                    + "                 ) and "

                    + "       bl.id=:blId and "
                    + "       ft.checkoutInfo.state in ('" + WorkInProgressState.WORKING + "','"
                    + WorkInProgressState.PRIVATE_WORKING + "','"
                    + WorkInProgressState.TO_DELETED + "','"
                    + WorkInProgressState.PRIVATE_TO_DELETED + "','"
                    + WorkInProgressState.TO_CHECKED_IN + "')  ";

            Query query = new Query(qString);
            query.setParam("topGenericNames", namesAdjustedMap);
            if ((fts != null) && !fts.isEmpty()){
                query.setParam("excludeFTMasters", masterIDs);
            }
            query.setParam("blId", blID);

            wfts = query.executeList("ft");

            // Remember the FT Masters by name

            for (Iterator i = wfts.iterator(); i.hasNext();) {
            	EPMSepFamilyTable fte = (EPMSepFamilyTable) i.next();
            	EPMFamilyTableMaster ftm = fte.getFamilyTableMaster();
            	String mname = ftm.getName();
            	// A later family table master with the same name replaces the earlier entry in
            	// nameFTMasterMap.
            	nameFTMasterMap.put(mname, ftm);
            }
        }

        return wfts;
    }

    /**
     * loads the ModelItems of the cached documents into the cache.
     */
    private void loadModelItems() throws WTException {

    	Collection documents = getPersistables(EPMDocument.class);

    	// Load model items for the documents and cache them

    	if (documents != null && documents.size() > 0) {
    		// The query returns each model item together with its container document id, so the
    		// item can be attached to the right cached document.
    		String qString = "select m, l.aid " +
    	                     "  from wt.epm.modelitems.ModelItem m, " +
    	                     "       wt.epm.modelitems.ModelItemContainedIn l " +
    	                     " where m.id = l.bid " +
    	                     "   and l.aid in (:docs)";

    		Query query = new Query(qString);
    		query.setParam("docs", documents);
    		query.setUseAuthorization(false);

    		List list = query.executeList();

    		if (list.size()>0){
    		    Iterator i = list.iterator();
    		    while (i.hasNext()) {
    		        Object[] objs = (Object[])i.next();
    		        ModelItem m=(ModelItem)objs[0];
    		        // Ids come back as a Number of an unfixed type, so they are read through
    		        // longValue() and not cast to Long.
    		        Long containerId=((Number)objs[1]).longValue();
    		        ObjectIdentifier containerIdentifier = ObjectIdentifier.newObjectIdentifier(EPMDocument.class, containerId.longValue());
    		        cacheModelItem(m, containerIdentifier);
    		    }

    		}
    	}
    }

    /**
     * loads the ModelItemLinks of the cached model items into the cache. Must be called after loading ModelItems.
     */
    private void loadModelItemLinks() throws WTException {

    	Collection modelItems = getPersistables(ModelItem.class);
    	List<Object[]> list = getModelItemLinks(getPersistables(EPMDocument.class), modelItems);

    	// Load model item links for the model items and cache them

    	if (list != null && !list.isEmpty()){
            Iterator i = list.iterator();
            while (i.hasNext()) {
                Object[] objs = (Object[])i.next();
                ModelItemLink mi=(ModelItemLink)objs[0];
                Long containerId=((Number)objs[1]).longValue();
                ObjectIdentifier containerIdentifier = ObjectIdentifier.newObjectIdentifier(EPMDocument.class, containerId.longValue());
                cacheModelItemLink(mi, containerIdentifier);
            }

        }
    }

    /**
     * Loads the ModelItemLinks of the supplied ModelItems that are contained in the provided Document.
     *
     * @param epmDoc
     * @param modelItems
     * @return pairs of link and document id, or null if nothing was queried
     * @throws QueryException
     */
    public static List<Object[]> getModelItemLinks(EPMDocument epmDoc, Collection modelItems) throws QueryException {
    	Collection epmDocs = new ArrayList(1);
    	epmDocs.add(epmDoc);
    	return getModelItemLinks(epmDocs, modelItems);
    }

    /**
     * Loads the ModelItemLinks of the supplied ModelItems that are contained in the provided Documents.
     *
     * @param epmDocs
     * @param modelItems
     * @return pairs of link and document id, or null if nothing was queried
     * @throws QueryException
     */
    public static List<Object[]> getModelItemLinks(Collection epmDocs, Collection modelItems) throws QueryException {

    	List<Object[]> list = null;
    	// This returns null, not an empty list, when nothing is queried. A null modelItems causes
    	// a NullPointerException here.
    	if (modelItems.size() > 0 && epmDocs != null && epmDocs.size() > 0) {
    		String qString = "select ml, l.aid " +
    						 "  from wt.epm.modelitems.ModelItemLink ml, " +
    						 "       wt.epm.modelitems.ModelItem m, " +
    						 "       wt.epm.modelitems.ModelItemContainedIn l " +
    						 " where m.id = l.bid " +
    						 " and ml.aid = m.id " +
    						 " and m.id in (:models)" +
    						 " and l.aid in (:docs) ";

            Query query = new Query(qString);
            query.setParam("models", modelItems);
            query.setParam("docs", epmDocs);
            list = query.executeList();
    	}

    	return list;
    }

    /**
     * loads the links of a given type from the cached documents and their child documents into the cache.
     * @param linkClassName - the class name of the link to load
     */
    private void loadDependencies(String linkClassName) throws WTException {

        // 1.1. Get all document ids

        Collection lineDocuments = getPersistables(EPMDocument.class);

        // 1.2. Query and cache link data - parent, child

        if (lineDocuments != null && lineDocuments.size() > 0) {

            // The first query only collects child master ids, so that the next step can decide
            // which children are resolved by the workspace and which by latest.
            StringBuffer qBuffer = new StringBuffer("select distinct l.bid ");

            qBuffer.append("from " + linkClassName + " l ");
            qBuffer.append("where l.aid in (:ids) ");

            Query query = new Query(qBuffer.toString());
            query.setParam("ids", lineDocuments);

            // The result map's keys are the ids. Adding them to a set of longs makes them
            // comparable with mid.getId() below.
            Map oidMap = query.execute(Number.class, "l.bid");
            Set oidSet = new HashSet();
            Iterator it = oidMap.keySet().iterator();
            while (it.hasNext()) {
                Number n = (Number) it.next();
                oidSet.add(n.longValue());
            }

            if (!oidSet.isEmpty()) {

                // 1.2.1 Query the links to the children in the workspace

                Collection listNonLatest = loadDependenciesInWorkspace(linkClassName, lineDocuments, oidSet);

                // Cache documents and links
                cacheDependencies(listNonLatest);


                // Remove from oid Set those entries found in the workspace
                // so we do not load them on latest
                if (listNonLatest != null && listNonLatest.size() > 0) {
                  it = listNonLatest.iterator();
                  while (it.hasNext()) {
                    Persistable[] prs = (Persistable[]) it.next();
                    EPMDocument doc = (EPMDocument) prs[1];
                    ObjectIdentifier mid = (ObjectIdentifier) doc.getMasterReference().getKey();
                    // Every master resolved in the workspace is removed, so that
                    // loadDependenciesLatest does not fetch a second iteration of the same master.
                    oidSet.remove(mid.getId());
                  }
                }

                // query the rest on latest

                if (!oidSet.isEmpty()) {

                    // 1.2.2. Query and cache link data - parent, child on latest config spec


                    Collection listLatest = loadDependenciesLatest(linkClassName, lineDocuments, oidSet);

                    // Cache documents and links
                    cacheDependencies(listLatest);
                }
            }
        }
    }

    /**
     * Helper method to load link data in workspace
     * @param oidSet - the child master ids
     * @return pairs of link and child document
     * @throws WTException
     */
    private Collection loadDependenciesInWorkspace(String linkClassName, Collection lineDocuments, Set oidSet) throws WTException {

        StringBuffer qBuffer = new StringBuffer("select l, i ");

        qBuffer.append(" from ");

        // In on-demand mode the query is further limited to masters owned by the workspace
        // container's organization. The join and its condition are added as a pair.
        if (EPMUpload.isOnDemandMode()) {
            qBuffer.append(" wt.epm.EPMDocumentMaster m, ");
        }

        qBuffer.append("  (select child_i.mid child_m_id, child_i.id child_id ");
        qBuffer.append("    from wt.epm.EPMDocument child_i, ");
        qBuffer.append("    wt.vc.baseline.BaselineMember no descendants bl ");
        // The inline view q1 holds the checkpoint's member iterations by master. q2 holds the
        // distinct parent-to-child-master link pairs. Joining the two yields the workspace
        // iteration of each child.
        qBuffer.append("    where bl.aid = (:bl) ");
        qBuffer.append("    and bl.bid = child_i.id HINTS NO_MERGE ) q1, ");

        qBuffer.append("  (select distinct l_i.aid parent_id, l_i.bid child_m_id");
        qBuffer.append("    from " + linkClassName + " l_i ");
        qBuffer.append("    where l_i.aid in (:ids) ");
        qBuffer.append("    and l_i.bid in (:masters) ) q2, ");

        qBuffer.append("    wt.epm.EPMDocument i, ");

        qBuffer.append(linkClassName + " l ");
        qBuffer.append("  where q1.child_m_id = q2.child_m_id ");
        qBuffer.append("  and i.id = q1.child_id ");
        qBuffer.append("  and l.aid = q2.parent_id ");
        qBuffer.append("  and l.bid = q2.child_m_id ");

        if (EPMUpload.isOnDemandMode()) {
            qBuffer.append("     and (m.id = i.mid) and (m.organizationReference.key.id = :org_id) ");
        }

        Query q = new Query(qBuffer.toString());
        q.setParam("bl", workspace.getCheckpoint());
        q.setParam("ids", lineDocuments);
        q.setParam("masters", oidSet);
        // isOnDemandMode() already added :org_id to the query. If the workspace is null here, the
        // parameter is never set.
        if (EPMUpload.isOnDemandMode() && workspace != null) {
            q.setParam("org_id", Long.valueOf(
                    PersistenceHelper.getObjectIdentifier(workspace.getContainer().getOrganization()).getId()));
        }
        q.setUseAuthorization(false);
        Collection res = q.executeList();

        return res;
    }


    /**
     * Helper method to load link data on latest version
     * @param oidSet - the child master ids to query
     * @return pairs of link and child document
     * @throws WTException
     */
    private Collection loadDependenciesLatest(String linkClassName, Collection lineDocuments, Set oidSet) throws WTException {

        StringBuffer qBuffer = new StringBuffer("select l, i ");

        qBuffer.append(" from ");

        if (EPMUpload.isOnDemandMode()) {
            qBuffer.append(" wt.epm.EPMDocumentMaster m, ");
        }

        qBuffer.append("     wt.epm.EPMDocument i, ");
        qBuffer.append(linkClassName + " l " +
                "where l.aid in (:ids) " +
                "   and l.bid in (:masters) " +
                "   and l.bid = i.mid ");
        if (EPMUpload.isOnDemandMode()) {
            qBuffer.append("     and (m.id = i.mid) and (m.organizationReference.key.id = :org_id) ");
        }
        // The latest config spec picks one iteration of each child master that the workspace did
        // not resolve.
        qBuffer.append("config spec i ");
        qBuffer.append("       latest");

        Query q = new Query(qBuffer.toString());
        q.setParam("ids", lineDocuments);
        q.setParam("masters", oidSet);
        if (EPMUpload.isOnDemandMode() && workspace != null) {
            q.setParam("org_id", Long.valueOf(
                    PersistenceHelper.getObjectIdentifier(workspace.getContainer().getOrganization()).getId()));
        }
        q.setUseAuthorization(false);
        Collection listLatest = q.executeList();

        return listLatest;
    }

    /**
     * helper method to cache a collection of link/CadDocument pairs
     * @param listLinkDocPairs - the collection to be cached
     */
    private void cacheDependencies(Collection listLinkDocPairs) throws WTException {

		// Each pair is [link, child document]. Role A of the link is the parent.
		if (listLinkDocPairs != null && listLinkDocPairs.size() > 0) {
			// construct the containers array before creating the CacheDocument objects
			Collection containers = new ArrayList();
			Iterator iterator = listLinkDocPairs.iterator();

			// collect any containers and store them in the containers list
			while (iterator.hasNext()) {
				Persistable[] persistables = (Persistable[])iterator.next();
				Persistable container = persistables[0];
				// Containers of ID spaces among the links are refreshed in one batch before any
				// document is cached.
				if (container instanceof EPMIDSpaceContainer) {
					containers.add((EPMIDSpaceContainer)container);
				}
			}

			// refresh all of ID Spaces belonging to the containers in the containers list
			if (!containers.isEmpty()) {
				EPMIDSpaceHelper.manager.refreshIDSpaceContainers(containers);
			}

			// create the CacheObjects
			iterator = listLinkDocPairs.iterator();
			while(iterator.hasNext()) {
				Persistable persistables[] = (Persistable[]) iterator.next();
				EPMDependencyLink ndMemLink = (EPMDependencyLink)persistables[0];
				// The link attaches to its parent, which is cached under role A. The parent was
				// already cached as a line document. The child document is cached after the link.
				cacheDependencyLink(ndMemLink);
				EPMDocument cadDocument = (EPMDocument) persistables[1];
				cacheDocument(cadDocument);
			}
		}
	}

    /**
     * loads the annotations of the cached annotated member links into the cache.
     */
    private void loadAnnotations() throws WTException {

        // Filter member link annotations

        Collection memberLinks = getPersistables(EPMMemberLink.class);

        Collection flaggedML = new HashSet();
        String linkClassName = EPMMemberLink.class.getName();

        if (memberLinks != null && memberLinks.size() > 0) {

            Iterator it = memberLinks.iterator();
            while (it.hasNext()) {
                EPMMemberLink ml = (EPMMemberLink) it.next();
                // Only links marked as annotated are queried, which keeps the annotation query to
                // the links that can have annotations.
                if (ml.isAnnotated()) {
                    flaggedML.add(ml);
                }
            }
        }


        // Get annotations for memberLinks

        if (flaggedML.size() > 0) {
            String qString = "select a from wt.epm.annotation.EPMStructureAnnotation a, " +
                    linkClassName + " l,  " +
                    "(l, wt.epm.annotation.EPMStructureAnnotationAnnotatableLink ml, a)" +
                    "where l in (:ids) ";

            Query q = new Query(qString);
            q.setParam("ids", flaggedML);
            Collection collection = q.executeList();
            Iterator it2 = collection.iterator();

            while (it2.hasNext()) {
                Persistable pers[] = (Persistable[]) it2.next();
                EPMStructureAnnotation a = (EPMStructureAnnotation) pers[0];
                EPMStructureAnnotationData data = a.getData();

                // The annotation is attached to its cached dependency link. It must come after
                // loadDependencies.
                cacheAnnotation(a, data);
            }
        }
    }

    /**
     * loads the variant links of the cached documents into the cache
     */
    private void loadVariantLinks() throws WTException {

    	Collection lineDocuments = getPersistables(EPMDocument.class);

    	if (lineDocuments != null && lineDocuments.size() > 0) {

			String qString = "select vl " +
			                 " from wt.epm.structure.EPMVariantLink vl " +
			                 " where vl.aid in (:ids) ";

	    	Query query = new Query(qString);
	    	query.setParam("ids", lineDocuments);
	    	Collection collection = query.executeList("vl");

            if (collection != null && collection.size() > 0) {

    	    	Iterator it = collection.iterator();
    	    	while (it.hasNext()) {
    	    		EPMVariantLink link = (EPMVariantLink) it.next();
    	    		// Links whose role B master is not cached are skipped inside cacheVariantLink.
    	    		cacheVariantLink(link);
            }
        }
    	}
    }


    /**
     * Queries and caches the alternate representations of the cached containers.
     * Assumes there are cache documents
     */
    public void queryAndCacheAlternateRepresentations() throws WTException {

    	// Every cached AlternateRepContainer is taken, not only documents.
    	WTCollection documents = new WTArrayList((Collection) getPersistables(AlternateRepContainer.class));
    	if (documents != null && documents.size() > 0) {
    		Object[] rep2LinkMap = null;
    		long[] tOids = EPMQueryHelper.extractIds(documents);
        String qString = "select rep, link " +
        				 "  from wt.epm.alternaterep.AlternateRepContainerLink link, " +
        				 "       wt.epm.alternaterep.AlternateRepresentation rep " +
        				 " where link.bid=rep.id " +
        				 " and link.aid in (:docs) ";
        Query query = new Query(qString);
        // The ids are passed as a single long[] inside an Object[], so the query binds them as one
        // array parameter.
        query.setParam("docs", new Object[] {tOids});
        Map rep2Link = query.execute(AlternateRepresentation.class, AlternateRepContainerLink.class, "rep", "link");

        if (logger.isDebugEnabled())
        {
        	logger.debug("queryAndCacheAlternateRepresentations::rep2Link - " + rep2Link);
        }

        if (rep2Link != null && rep2Link.size() > 0) {

        	// Map AlternateRep to CacheDocument

        	Map rep2Doc = new HashMap();
        	ObjectIdentifier objectIdentifier = null;
        	CacheDocument cacheDocument = null;


        	Iterator keysIt = rep2Link.keySet().iterator();
        	while (keysIt.hasNext()) {
        		AlternateRepresentation rep = (AlternateRepresentation) keysIt.next();

        		AlternateRepContainerLink link = (AlternateRepContainerLink) rep2Link.get(rep);
                WTReference containerRef = link.getRoleAObjectRef();
                objectIdentifier = containerRef == null ? null : (ObjectIdentifier) containerRef.getKey();

                if (objectIdentifier != null) {

                	cacheDocument = getCacheDocumentByObjectIdentifier (objectIdentifier);
                    // Representations whose container is not a cached CacheDocument are left out
                    // of every later step.
                    if (cacheDocument != null) {
                    	rep2Doc.put(rep, cacheDocument);
                    }
                }
        	}


        	if (logger.isDebugEnabled()){
        		logger.debug ("queryAndCacheAlternateRepresentations::rep2Doc - " + rep2Doc);
        	}

        	WTSet representations = new WTHashSet();
        	Map rep2DefinitionRules = null, rep2ResultRules = null;

        	representations.addAll(rep2Doc.keySet());

        	qString = "select rule.representationReference.key.id, rule from " +
						EPMDefinitionRule.class.getName() + " rule " +
						" where rule.representationReference.key.id in (:ids)";
        	query = new Query(qString);
        	query.setParam("ids", EPMHelper.wrapWithPersistableIterator(representations), "rule.representationReference.key.id");
        	// executeNoDistinct groups all rules by representation id. Each value is a collection,
        	// and a representation can have none.
        	rep2DefinitionRules = query.executeNoDistinct(AlternateRepresentation.class, EPMDefinitionRule.class, "rule.representationReference.key.id", "rule");



        	qString = "select rule.representationReference.key.id, rule from " +
				EPMResultRule.class.getName() + " rule " +
				" where rule.representationReference.key.id in (:ids)";

        	query = new Query(qString);
        	query.setParam("ids", EPMHelper.wrapWithPersistableIterator(representations), "rule.representationReference.key.id");
        	rep2ResultRules = query.executeNoDistinct(AlternateRepresentation.class, EPMResultRule.class, "rule.representationReference.key.id", "rule");

        	if (logger.isDebugEnabled())
        	{
        		logger.debug ("queryAndCacheAlternateRepresentations::rep2DefinitionRules - " + rep2DefinitionRules);
        		logger.debug ("queryAndCacheAlternateRepresentations::rep2ResultRules - " + rep2ResultRules);
        	}



        	// Now - cache the representations with their link and rules
        	Collection definitionRules = null, resultRules = null;

        	keysIt = rep2Doc.keySet().iterator();
        	while (keysIt.hasNext()) {
        		AlternateRepresentation rep = (AlternateRepresentation) keysIt.next();
        		CacheDocument.CacheAlternateRepresentation cacheAlternateRep = ((CacheDocument) rep2Doc.get(rep)).createCacheAlternateRepresentation(rep);

        		cacheAlternateRep.createCacheAlternateRepContainerLink((AlternateRepContainerLink) rep2Link.get(rep));

        		if ((rep2DefinitionRules != null) && (rep2DefinitionRules.size() > 0)) {


        			// This value may be null for a representation with no definition rules, and it
        			// is passed on as null.
        			definitionRules = (Collection) rep2DefinitionRules.get(rep);
        			cacheAlternateRep.createCacheDefinitionRules(definitionRules);

        		}

        		if ((rep2ResultRules != null) && (rep2ResultRules.size() > 0)) {


        			resultRules = (Collection) rep2ResultRules.get(rep);
        			cacheAlternateRep.createCacheResultRules(resultRules);
        		}
        	}


        }

    	}
    }


    // Query parameters

    /**
     * Caches the parameter values of all cached parameter containers
     */
    private void queryAndCacheParameters() throws WTException {

    	Collection docs = getPersistables(EPMParameterContainer.class);

    	if (docs != null && docs.size() > 0) {
    		Query query = null;
    		String qString = "select v " +
            " from wt.epm.familytable.EPMParameterContainer c, " +
            "      wt.epm.familytable.EPMParameterValue v, " +
            "      (c, wt.epm.familytable.EPMParameterValueContainerLink l, v) " +
            "where c in (:ids)";

    		query = new Query(qString);
    		query.setParam("ids", docs);

    		List qres = query.executeList("v");

    		// Go and cache
    		Iterator it2 = qres.iterator();
    		while (it2.hasNext()) {
    			EPMParameterValue pval = (EPMParameterValue) it2.next();
    			WTReference wtr = pval.getContainerReference();
    			ObjectIdentifier oid = (wtr == null) ? null : (ObjectIdentifier) wtr.getKey();

    			// Values without a container reference, or whose container is not a cached
    			// CacheDocument, are dropped.
    			if (oid != null) {
    				CacheDocument cacheDocument = null;
    				cacheDocument = getCacheDocumentByObjectIdentifier (oid);
    				if (cacheDocument != null) {
    					cacheDocument.createCacheParameterValue(pval);
    				}
    			}
    		}
    	}
    }

    // Query features

    /**
     * Caches the feature values of all cached feature containers
     */
    private void queryAndCacheFeatures() throws WTException {

    	Collection docs = getPersistables(EPMFeatureContainer.class);

    	if (docs != null && docs.size() > 0) {
    		Query query = null;
    		String qString = "select v " +
                " from wt.epm.familytable.EPMFeatureContainer c, " +
                "      wt.epm.familytable.EPMFeatureValue v, " +
                "      (c, wt.epm.familytable.EPMFeatureValueContainerLink l, v) " +
                "where c in (:ids)";

    		query = new Query(qString);
    		query.setParam("ids", docs);

    		List qres = query.executeList("v");

    		// Go and cache
    		Iterator it2 = qres.iterator();
    		while (it2.hasNext()) {
    			EPMFeatureValue pval = (EPMFeatureValue) it2.next();
    			WTReference wtr = pval.getContainerReference();
    			ObjectIdentifier oid = (wtr == null) ? null : (ObjectIdentifier) wtr.getKey();

    			if (oid != null) {
    				CacheDocument cacheDocument = null;
    				cacheDocument = getCacheDocumentByObjectIdentifier (oid);
    				if (cacheDocument != null) {
    					cacheDocument.createCacheFeatureValue(pval);
    				}
    			}
    		}
    	}
    }

    /**
     * Loads the IBAs of all cached IBAHolders.
     */
     private void queryAndCacheIBAS() throws WTException {

        Collection ibaHolders = (Collection) getPersistables(IBAHolder.class);
        if (ibaHolders != null && ibaHolders.size() > 0) {

            // This caches IBA values on the holders themselves. Nothing is added to this cache.
            EPMQueryHelper.lookupIBAs(ibaHolders);

        }

     }

     /**
      * Caches the ParameterUnitInfos and ParameterMaps of all cached IBAHolders
      */

     private void queryAndCacheParamData() throws WTException {

         Collection ibaHolders = (Collection) getPersistables(IBAHolder.class);

         if (ibaHolders != null && ibaHolders.size() > 0) {

             QueryResult qr = EPMQueryHelper.lookupEPMParameterUnitInfoAndParameterMap(ibaHolders);

             if (qr != null) {
                 EPMParameterData paramData = null;
                 while (qr.hasMoreElements()) {
                     paramData = (EPMParameterData) qr.nextElement();
                     // The lookup returns both parameter maps and unit infos. Other
                     // EPMParameterData subtypes are ignored.
                     if (paramData instanceof EPMParameterMap) {
                         EPMParameterMap pmap = (EPMParameterMap) paramData;
                         cacheParameterMap(pmap);
                     }
                     else if (paramData instanceof EPMParameterUnitInfo) {
                         EPMParameterUnitInfo puinfo = (EPMParameterUnitInfo) paramData;
                         cacheParameterUnitInfo(puinfo);
                     }
                 }
             }
         }
     }

    // other query methods

    /**
     * Queries and caches the documents with the given names (and master oids) that are not already cached.
     *
     * @param keyForDependentDocuments - a map of CAD names to master oids (the oid may be null)
     */
    public void queryAndCacheDependentDocuments(HashMap<String, ObjectIdentifier> keyForDependentDocuments) throws WTException {

        if (keyForDependentDocuments != null) {

            // 1. Collect the names of the documents that have not been cached yet.

            Collection documentsToUpload = new ArrayList();
            Map mids = new HashMap();

            for (Iterator i = keyForDependentDocuments.keySet().iterator(); i.hasNext();) {
                String name = (String) i.next();
                // Names that are already cached are skipped. Only the missing ones are queried,
                // and only their master ids are tracked.
                if (getCacheDocumentByCADName(name) == null) {
                    // The document was not found => we need to get it.
                    documentsToUpload.add(name);
                    ObjectIdentifier oid = keyForDependentDocuments.get(name);

                    if (oid != null) {
                        mids.put(name, oid);
                    }
                }
            }

            // 2. Query documents by names and master oids
            if (documentsToUpload.size()>0){

	            StringBuffer qString1 = new StringBuffer();
	            StringBuffer docQuery;
	            // Without master ids the query goes by name only. With master ids, the union
	            // matches documents by master or by name, so a renamed master is still found.
	            if (mids.isEmpty()) {
		            docQuery = qString1.append("SELECT d " +
		                    "  FROM wt.epm.EPMDocument d, " +
		                    "       wt.epm.EPMDocumentMaster m, " +
		                    "       (m, wt.epm.MasterIteration l, d) " +
		                    " WHERE m.CADName in (:names) " );
		        }
	            else {
	            	 docQuery = qString1.append("select d " +
	            			 "  from wt.epm.EPMDocument d " +
	            			 " where d.mid in ( " +
	            			 "           select d1.mid from wt.epm.EPMDocument d1 where d1.mid in (:moids) " +
	            			 "           UNION " +
	            			 "           select m.id from wt.epm.EPMDocumentMaster m where m.CADName in (:names)) " );
	            }

	            docQuery = docQuery.append("config spec d " +
	                    "       workspace(:ws)");

	            // With isNonLatest the latest config spec is added as a fallback after the
	            // workspace.
	            if(isNonLatest) {
	            	docQuery = docQuery.append(" ,latest");
	            }
	            Query query = new Query(docQuery.toString());
	            query.setParam("names", documentsToUpload);
	            if (!mids.isEmpty()) {
	                query.setParam("moids", mids.values());
	            }
	            query.setParam("ws", workspace);
	            query.setUseAuthorization(false);
	            Collection c = query.executeList("d");

	        	// Documents are cached before the names are checked, so a thrown error leaves them
	        	// in the cache.
	        	cacheDocuments(c);
	            if (c != null && c.size() > 0) {
	                Iterator it = c.iterator();
	                // Iterate over the documents returned by the query and remove their
	                // CADNames from the master oids map.

	                while (it.hasNext()) {
	                    EPMDocument document = (EPMDocument) it.next();

	                    String cadName = document.getCADName();
	                    // The master id is dropped from mids when a returned name was requested by
	                    // master. Whatever is left in mids is loaded on latest below. A name that
	                    // was requested without a master is accepted.
	                    if (mids.remove(cadName) == null
	                            && (!keyForDependentDocuments.containsKey(cadName) || keyForDependentDocuments.get(cadName) != null)) {
	                        // Unexpected document name
	                        String key = cadName;
	                        // try to get the requested name by master
	                        for (Iterator iter = keyForDependentDocuments.entrySet().iterator(); iter.hasNext();) {
	                            Map.Entry entry = (Map.Entry) iter.next();
	                            // A null value in keyForDependentDocuments throws
	                            // NullPointerException here. Such entries are possible, because
	                            // masters are optional.
	                            if (((ObjectIdentifier) entry.getValue()).equals((ObjectIdentifier) document.getMasterReference().getKey())) {
	                                key = (String) entry.getKey();
	                                break;
	                            }
	                        }

	                        Object objs[] = new Object[1];
	                        objs[0] = key;

	                        throw new WTException("wt.epm.util.EPMResource", "290", objs);
	                    }
	                }
	            }
            }

            // 3. Load and cache the remaining documents on latest

            if (mids.size()>0){

	            // Masters that did not resolve in the workspace are loaded at their latest
	            // iteration. No name check is done for these.
	            String qString = new String("select d " +
	                    "  from wt.epm.EPMDocument d " +
	                    "  where d.mid in (:mids) " +
	                    "  config spec d " +
	                    "       latest");

	            Query query = new Query(qString);
	            query.setParam("mids", mids.values());
	            query.setUseAuthorization(false);
	            Collection objs = query.executeList("d");

	            cacheDocuments(objs);
            }
        }
    }

    /**
     * Queries which of the persisted cached documents are new in the workspace and marks them accordingly.
     */
    public void queryAndCacheNewInWorkspace() throws WTException {
        // create a collection of document persistables.
    	Collection cacheDocuments = getCacheDocuments();
        // getCacheDocuments may return null on a query error, and this line would then throw.
        WTCollection persistables = new WTArrayList(cacheDocuments.size());
        Iterator i = cacheDocuments.iterator();
        while (i.hasNext()) {
            CacheDocument cacheDocument = (CacheDocument) i.next();
            // only documents that are not marked as created
            if (!cacheDocument.isCreated()) {
            	persistables.add(cacheDocument.getPersistableObject());
            }
        }

        // determine which documents are new in the workspace and mark them accordingly
        if (persistables.size() > 0) {
            WTSet s = EPMWorkspaceHelper.manager.getNewObjects(persistables);
            if (s != null) {
                Iterator keys = s.queryKeyIterator();
                while (keys.hasNext()) {
                    ObjectIdentifier oid = (ObjectIdentifier) keys.next();
                    CacheDocument cacheDocument = getCacheDocumentByObjectIdentifier(oid);
                    if (cacheDocument != null) {
                    	cacheDocument.setNewInWorkspace(true);
                    }
                }
            }
        }
    }

    /**
     * Finds and caches the derivedRepRules of the cached derived documents.
     *
     * @param nddocsSet - a collection of EPMNDDocuments
     * @param derivedRepSet - a collection of derived representation sets
     */
    public void queryAndCacheDerivedRepRules(Collection nddocsSet, Collection<EPMNDDerivedRepSet> derivedRepSet) throws WTException{
        String qString;
        Query query;

        // the derived documents
        WTHashSet allDocs = new WTHashSet();


        if (derivedRepSet != null) {
        	// Get derived representation documents
        	Iterator keys = derivedRepSet.iterator();
        	while (keys.hasNext()) {
        		EPMNDDerivedRepSet drSet = (EPMNDDerivedRepSet) keys.next();
        		Collection dRepCol = drSet.getDerivedRep();

        		Iterator dRepColIt = dRepCol.iterator();

        		while (dRepColIt.hasNext()) {
        			EPMNDDerivedRepresentation dRep = (EPMNDDerivedRepresentation) dRepColIt.next();
        			CacheDocument cd = getCacheDocumentByCADName(dRep.getCADName());
        			// Only documents marked as derived are collected for the rule query.
        			if (cd != null && cd.getDocument().isDerived()) {
        				allDocs.add(cd.getDocument());
        			}
        		}
        	}
        }


        if (nddocsSet != null) {
        	Iterator keys = nddocsSet.iterator();
        	while (keys.hasNext()) {
        		EPMNDDocument ndDoc = (EPMNDDocument) keys.next();
        		CacheDocument cd = (CacheDocument) getCacheDocumentByCADName(ndDoc.getCadName());
    			if (cd != null && cd.getDocument().isDerived()) {
    				allDocs.add(cd.getDocument());
    			}
            }
        }


		if (derivedRepSet != null) {
			// Collect the source document OIDs
			WTHashSet derivFromSet = new WTHashSet();

			Iterator keys = derivedRepSet.iterator();

			EPMNDDerivedRepresentation dRep;
			EPMNDDerivedFrom dFrom;

			while (keys.hasNext()) {
				EPMNDDerivedRepSet drSet = (EPMNDDerivedRepSet) keys.next();
				Iterator dRepIt = drSet.getDerivedRep().iterator();

				while (dRepIt.hasNext()) {
					dRep = (EPMNDDerivedRepresentation) dRepIt.next();
					Iterator dFromIt = dRep.getDerivedFrom().iterator();

					while (dFromIt.hasNext()) {
						dFrom = (EPMNDDerivedFrom) dFromIt.next();
						if (dFrom.getIterationObjectId() != null) {
							// Found source OID
							derivFromSet.add(dFrom.getIterationObjectId());
						}
					}
				}
			}

			if (derivFromSet.size() > 0) {

				// Source iterations named by OID are inflated from the database and cached as
				// plain CacheObjects when they are not cached yet. The cached source documents are
				// also used to resolve rule targets.
				derivFromSet.inflate();
				Iterator it = derivFromSet.persistableIterator();

				while (it.hasNext()) {
					EPMDocument doc = (EPMDocument) it.next();
					ObjectIdentifier osid = (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(doc);

					CacheDocument cd = getCacheDocumentByObjectIdentifier(osid);

					if (cd == null) {
						// not cached yet
						cacheObject(new CacheObject(this, doc));
					}
				}

			}
		}

		if (allDocs.size() > 0) {
            // Get branch ids to query rules for all of them
            long[] tOids = EPMQueryHelper.extractBranchIds(allDocs);

            qString = "" +
            "select  r " +
            "from    wt.epm.build.EPMDerivedRepRule r " +
            "where   r.bbid in (:images) ";

            query = new Query(qString);
            query.setParam("images", new Object[] {tOids});
            query.setUseAuthorization(false);
            Collection drRules = query.executeList();


                WTHashSet issues = new WTHashSet();
                Iterator it = drRules.iterator();
                while (it.hasNext()){
                    EPMDerivedRepRule rule = (EPMDerivedRepRule) ((Object[]) it.next())[0];
                    issues.add(rule.getBuildTarget());
                }

                // The build targets are inflated in one batch. cacheDerivedRepRule then reads
                // getRoleBObject without loading each target on its own.
                issues.inflate();

                // Cache derived representation rules on caching documents
                it = drRules.iterator();
                while (it.hasNext()){
                    EPMDerivedRepRule rule = (EPMDerivedRepRule) ((Object[]) it.next())[0];
                    // Rules whose target is not cached are dropped by cacheDerivedRepRule.
                    cacheDerivedRepRule(rule);
                }
            }
    }

    /**
     * Caches the documents found at the given index of each array in a query result
     * @param qresult
     * @param sourceIndex - index of document in the array
     * @throws WTException
     */
    public void cacheDocumentsFromArray(Collection qresult, int sourceIndex) throws WTException{
        if (qresult != null && qresult.size() > 0) {
            Iterator it = qresult.iterator();
            while (it.hasNext()){
                Object[] objs = (Object[]) it.next();
                EPMDocument document = (EPMDocument) objs[sourceIndex];
                cacheDocument(document);
            }
        }
    }

    /*********************
     * Cache methods
     *
     * Cache methods are for caching configuration data from the entities referenced by loaded models
     *
     * Helpers return cache objects that can be used for further caching of dependent entities
     **/

    /**
     * Caches a collection of EPMDocuments.
     * Working on a query result is possible
     * @param qresult
     */
    public void cacheDocuments(Collection qresult) throws WTException{
    if (qresult != null && qresult.size() > 0) {
        Iterator it = qresult.iterator();
        while (it.hasNext()){
            EPMDocument document = (EPMDocument) it.next();
            cacheDocument(document);
        }
    }
}


    public CacheDocument cacheDocument(EPMDocument document) throws WTException{
        CacheDocument cacheDocument = null;

        if (document != null) {
            // cacheObject returns the instance already cached for this document. The new wrapper
            // is thrown away in that case.
            cacheDocument = (CacheDocument) cacheObject(new CacheDocument(this, document));
        }

        return cacheDocument;
    }

    /**
     * Caches a collection of EPMFamilyTables.
     * Working on a query result is possible
     * @param sourceIndex - index of family table in the array
     */
    public void cacheFamilyTablesFromArray(Collection qresult, int sourceIndex) throws WTException{
        if (qresult != null && qresult.size() > 0) {
            Iterator it = qresult.iterator();
            while (it.hasNext()){
                Object[] objs = (Object[]) it.next();
                EPMFamilyTable ft = (EPMFamilyTable) objs[sourceIndex];
                cacheFamilyTable(ft);
            }
        }
    }

    /**
     * Caches a collection of EPMFamilyTables.
     * Working on a query result is possible
     * @param qresult
     */
    public void cacheFamilyTables(Collection qresult) throws WTException{
        if (qresult != null && qresult.size() > 0) {
            Iterator it = qresult.iterator();
            while (it.hasNext()){
                EPMFamilyTable ft = (EPMFamilyTable) it.next();
                cacheFamilyTable(ft);
            }
        }
    }

    public CacheFamilyTable cacheFamilyTable(EPMFamilyTable ft) throws WTException{
    	CacheFamilyTable cacheFamilyTable = null;

        if (ft != null) {
        	// The new wrapper is returned even when cacheObject kept an existing one, so callers
        	// may receive an instance that is not in the cache.
        	cacheFamilyTable = new CacheFamilyTable(this, ft);
        	cacheObject(cacheFamilyTable);

            // cache the family table master as well
            EPMFamilyTableMaster familyTableMaster = ft.getFamilyTableMaster();
            if (familyTableMaster != null) {

            	// The master is cached as well, so that parameter and feature definitions, which
            	// are keyed by master, can be resolved.
            	cacheObject(new CacheObject(this, familyTableMaster));
            }
        }

        return cacheFamilyTable;
    }

    /**
     * Caches a map of member documents to their EPMContainedIn links.
     *
     * @param linkDocMap - a map of {document, containedIn link}
     * @param membersCache - a collection to put members to, may be null
     * @param linksCache - a collection to put links to, may be null
     */
    public void cacheMembersAndContainedInLinks(Map linkDocMap, Collection membersCache, Collection linksCache) throws WTException{

    	if (linkDocMap != null && linkDocMap.size() > 0) {

    		Iterator it = linkDocMap.entrySet().iterator();
    		while (it.hasNext()) {
    			Map.Entry entry = (Map.Entry) it.next();
    			EPMDocument document = (EPMDocument) entry.getKey();
    			if(membersCache!=null) {
    				membersCache.add(document);
    			}
    			EPMContainedIn containedIn = (EPMContainedIn) entry.getValue();
    			if(linksCache!=null) {
    				linksCache.add(containedIn);
    			}
    			cacheMemberAndContainedInLink(document, containedIn);
    		}
    	}
    }

    /**
     * Caches a collection of [containedIn link, member document] pairs. Collects the members and the links into another two collections
     *
     * @param memberLinks - a collection of [{@link wt.epm.structure.EPMContainedIn}, {@link wt.epm.EPMDocument}] arrays
     * @param members - a collection to put member {@link wt.epm.EPMDocument}s to, may be null
     * @param containerLinks - a collection to put {@link wt.epm.structure.EPMContainedIn} links to, may be null
     */
    public void cacheMembersAndContainedInLinks(Collection memberLinks, Collection members, Collection containerLinks) throws WTException {

    	if (memberLinks != null && memberLinks.size() > 0) {

    		Iterator it = memberLinks.iterator();
    		while (it.hasNext()) {
    			Persistable[] array = (Persistable[]) it.next();
    			EPMContainedIn containedIn = (EPMContainedIn) array[0];
    			if(containerLinks!=null) {
    				containerLinks.add(containedIn);
    			}
    			EPMDocument document = (EPMDocument) array[1];
    			if(members!=null) {
    				members.add(document);
    			}
    			cacheMemberAndContainedInLink(document, containedIn);
    		}
    	}
    }

    /**
     * Adds a CacheDocument for the EPMDocument member and a CacheContainedInLink for the EPMContainedIn link.
     *
     * @param member the document to work on.
     * @param containedIn the EPMContainedIn link.
     * @return the cached member document, or null if member or containedIn is null.
     */
    public CacheDocument cacheMemberAndContainedInLink(EPMDocument member, EPMContainedIn containedIn) throws WTException{
    	CacheDocument memberDocument = null;

        if (member != null && containedIn != null) {
        	// This is safe for a repeat call, because cacheDocument returns the cached instance.
        	// Only the contained-in link is added.
        	memberDocument = cacheDocument(member);
        	memberDocument.createCacheContainedInLink(containedIn);
        }

        return memberDocument;
    }

    /**
     * Caches a collection of [EPMVariantLink, EPMDocument] pairs.
     *
     * @param linkDocCol - a collection of [{link, document}]
     */
    public void cacheVariantLinks(Collection linkDocCol) throws WTException{

        if (linkDocCol != null && linkDocCol.size() > 0) {

            Iterator it = linkDocCol.iterator();
            while (it.hasNext()) {
                Persistable[] array = (Persistable[]) it.next();
                EPMVariantLink variantLink = (EPMVariantLink) array[0];
                EPMDocument document = (EPMDocument) array[1];
                cacheVariantLink(variantLink, document);
            }
        }
    }

    public void cacheVariantLink(EPMVariantLink link, EPMDocument document) throws WTException{

        if (document != null && link != null) {

        	CacheDocument memberDocument = (CacheDocument) getCacheObjectByPersistable(document);
            CacheDocument variantDocument = (CacheDocument) getCacheObjectByReference(link.getRoleAObjectRef());

            // Both ends must already be cached. Otherwise a WTException with message 50 is thrown.
            if (memberDocument == null || variantDocument == null)
            {
                Object[] objs = {};
                throw new WTException (WTMessage.getLocalizedMessage (RESOURCE, "50",  objs));
            }

            variantDocument.initCacheVariantLink(link);
        }
    }


    /**
     * Caches an EPMVariantLink on the cached variant document if its roleB master is cached.
     *
     * @param link the variant link.
     */
    public void cacheVariantLink(EPMVariantLink link) throws WTException{

        if (link != null) {
        	CacheDocument memberMaster = (CacheDocument) getCacheObjectByMasterReference(link.getRoleBObjectRef());

            // Links whose generic master is not cached are skipped without an error. Only a
            // missing variant document is an error.
            if (memberMaster != null){   // Generic must be cached already

                CacheDocument variantDocument = (CacheDocument) getCacheObjectByReference(link.getRoleAObjectRef());

                if (variantDocument == null)
                {
                    Object[] objs = {};
                    throw new WTException (WTMessage.getLocalizedMessage (RESOURCE, "50",  objs));
                }

                variantDocument.initCacheVariantLink(link);
            }
        }
    }

    /**
     * Caches a collection of FamilyTableCell(s).
     *
     * @param qresult - a query result
     * @param columns - a map of column oids to columns
     */
    public void cacheFamilyTableCells(Collection qresult, Map columns) throws WTException{
    // A null column map turns the call into a no-op. Cells need their column's name to be cached.
    if (qresult != null && qresult.size() > 0 && columns !=null) {
        Iterator it = qresult.iterator();
        while (it.hasNext()){
                EPMFamilyTableCell cell = (EPMFamilyTableCell) it.next();
            CacheDocument.CacheContainedInLink cacheContainedInLink = (CacheDocument.CacheContainedInLink) getCacheObjectByObjectIdentifier(reference2ObjectId(cell.getContainerReference()));

            EPMContainedIn containedIn = cacheContainedInLink == null ? null : cacheContainedInLink.getContainedInLink();
                // Cells whose contained-in link was not cached first are dropped.
                if (containedIn != null) {
                    EPMFamilyTableColumn column = (EPMFamilyTableColumn) columns.get(reference2ObjectId(cell.getColumnReference()));
                if (column != null) {
                    CacheDocument cacheDocument = (CacheDocument) getCacheObjectByReference(containedIn.getRoleAObjectRef());
                    if (cacheDocument != null) {
                        cacheDocument.createCacheFamilyTableCell(column.getName(),cell);
                    }
                }
            }

        }
    }
    }

    /**
     * Caches a collection of FamilyTableColumn(s).
     *
     * @param qresult - a query result
     * @param columnMap - a map of [column oid, column] to fill, may be null
     */
    public void cacheFamilyTableColumns(Collection qresult, Map columnMap) throws WTException{
    if (qresult != null && qresult.size() > 0) {
        Iterator it = qresult.iterator();
        while (it.hasNext()){
                EPMFamilyTableColumn column = (EPMFamilyTableColumn) it.next();
                if (columnMap !=null){
                   columnMap.put(PersistenceHelper.getObjectIdentifier(column), column);
                }
                ObjectIdentifier oid = reference2ObjectId(column.getFamilyTableReference());
                if (oid != null){
                CacheFamilyTable cacheFamilyTable = getCacheFamilyTableByObjectIdentifier (oid);
                if (cacheFamilyTable != null){
                    cacheFamilyTable.createCacheFamilyTableColumn(column);
                    }
                }
            }
    }
    }

    /**
     * Caches a collection of Parameter Definitions.
     *
     * @param qresult - a query result
     */
    public void cacheParameterDefinitions(Collection qresult) throws WTException{
        if (qresult != null && qresult.size() > 0) {
            Iterator it = qresult.iterator();
            while (it.hasNext()){
                    EPMParameterDefinition paramDef = (EPMParameterDefinition) it.next();
                ObjectIdentifier ref = reference2ObjectId(paramDef.getContainerReference());
                if (ref != null){
                    // Parameter definitions reference the family table master, so the lookup goes
                    // by master id.
                    CacheFamilyTable cft = getCacheFamilyTableByMasterObjectIdentifier(ref);
                    if(cft != null){
                        cft.createCacheParameterDefinition(paramDef);
                    }
                }
            }
        }
    }

    /**
     * Caches a collection of Feature Definitions.
     *
     * @param qresult - a query result
     */
    public void cacheFeatureDefinitions(Collection qresult) throws WTException{
        if (qresult != null && qresult.size() > 0) {
            Iterator it = qresult.iterator();
            while (it.hasNext()){
                    EPMFeatureDefinition featureDef = (EPMFeatureDefinition) it.next();
                ObjectIdentifier ref = reference2ObjectId(featureDef.getContainerReference());
                if (ref != null){
                    CacheFamilyTable cft = getCacheFamilyTableByMasterObjectIdentifier(ref);
                    if(cft != null){
                        cft.createCacheFeatureDefinition(featureDef);
                        }
                    }
            }
        }
    }

    /**
     * caches model items for a document
     * @param modelItem - the model item to cache
     * @param docId - the ObjectIdentifier of the containing document
     */
    public void cacheModelItem(ModelItem modelItem, ObjectIdentifier docId) throws WTException{
        if (modelItem != null) {
        	ObjectReference objectRef = ObjectReference.newObjectReference(docId);
            CacheDocument cacheDocument = (CacheDocument) getCacheObjectByReference(objectRef);
            // The document must already be cached. With assertions off, a missing document ends in
            // a NullPointerException on the next line.
            assert cacheDocument != null : "cacheDocument is null";

            boolean isRootItem = false;
            ObjectIdentifier rootItemOid = (ObjectIdentifier) cacheDocument.getDocument().getRootItemReference().getKey();
            ObjectIdentifier modelItemOid = (ObjectIdentifier) modelItem.getPersistInfo().getObjectIdentifier();
            // A model item is the root when its id equals the document's root item reference. A
            // document with no root item reference throws here.
            if (modelItemOid.equals(rootItemOid))
            {
            	// the model item is the root item of the document.
            	isRootItem = true;
            }
            cacheDocument.createCacheModelItem(modelItem, isRootItem);
        }
    }

    /**
     * caches model item links for a document
     * @param modelItemLink - the model item link to cache
     * @param docId - the ObjectIdentifier of the containing document
     */
    private void cacheModelItemLink(ModelItemLink modelItemLink, ObjectIdentifier docId) throws WTException{
        if (modelItemLink != null) {
        	ObjectReference objectRef = ObjectReference.newObjectReference(docId);
            CacheDocument cacheDocument = (CacheDocument) getCacheObjectByReference(objectRef);
            assert cacheDocument != null : "cacheDocument is null";
            cacheDocument.createCacheModelItemLink(modelItemLink);
        }
    }

    /**
     * caches links between documents
     * @param ndMemLink - the dependency link
     */
    public void cacheDependencyLink(EPMDependencyLink ndMemLink) throws WTException{

        if (ndMemLink != null) {
        	ObjectReference objRef = ((ObjectToObjectLink) ndMemLink).getRoleAObjectRef();
        	CacheDocument cacheDocument = (CacheDocument) getCacheObjectByReference(objRef);
            assert cacheDocument != null : "cacheDocument is null";
            cacheDocument.createCacheDependencyLink(ndMemLink);
        }
    }

    /**
     * caches an annotation for a cached dependency link
     * @param a - the EPMStructureAnnotation to cache
     * @param data - the annotation data (EPMStructureAnnotationData)
     */
    public void cacheAnnotation(EPMStructureAnnotation a, EPMStructureAnnotationData data) throws WTException{
        if (a != null) {
        	ObjectReference objRef = a.getAnnotatableReference();
            CacheObject cacheObject = getCacheObjectByReference(objRef);

            assert cacheObject != null : "cacheAnnotation is null";

            // The annotated object must be a cached dependency link. Any other type fails the
            // cast.
            CacheDocument.CacheAnnotation cacheAnnotation = ((CacheDocument.CacheDependencyLink) cacheObject).createCacheAnnotation(a);
            if (data!= null){
            	cacheAnnotation.createCacheAnnotationData(data);
            }
        }
    }

    /**
     * Caches a derived rep rule
     * @param rule - the rep rule
     */
    public void cacheDerivedRepRule(EPMDerivedRepRule rule) throws WTException{

        if (rule != null) {
            Persistable targetObject = rule.getRoleBObject();

            CacheDocument cacheDocument = getCacheDocumentByObjectIdentifier(PersistenceHelper.getObjectIdentifier(targetObject));
            if (cacheDocument == null){
            	// When the exact target iteration is not cached, the rule falls back to whichever
            	// cached iteration has the same master. This cast assumes the target is
            	// RevisionControlled.
            	cacheDocument = (CacheDocument) getCacheObjectByMaster((Master) ((RevisionControlled) targetObject).getMaster());
            }

            if (cacheDocument != null){
            	cacheDocument.createCacheDerivedRepRule(rule);
            }
        }
    }

    /**
     * caches an EPMParameterMap
     * @param paramMap - the map to cache
     */
    public void cacheParameterMap(EPMParameterMap paramMap) throws WTException{
        if (paramMap != null) {
        	ObjectReference objRef = paramMap.getIBAHolderReference();
            CacheObject cacheObject = getCacheObjectByReference(objRef);
            assert cacheObject != null : "cacheObject is null";
            // Parameter maps are attached only to documents and dependency links. Other holder
            // types are ignored.
            if (cacheObject instanceof CacheDocument) {
                ((CacheDocument) cacheObject).createCacheParameterMap(paramMap);
            }
            else if (cacheObject instanceof CacheDocument.CacheDependencyLink) {
            	((CacheDocument.CacheDependencyLink) cacheObject).createCacheParameterMap(paramMap);
            }
        }
    }

    /**
     * caches a parameter unit info
     * @param paramUnitInfo - the unit info to cache
     */
    public void cacheParameterUnitInfo(EPMParameterUnitInfo paramUnitInfo) throws WTException{
        if (paramUnitInfo != null) {
        	ObjectReference objRef = paramUnitInfo.getIBAHolderReference();
            CacheObject cacheObject = getCacheObjectByReference(objRef);
            assert cacheObject != null : "cacheObject is null";
            if (cacheObject instanceof CacheDocument) {
                ((CacheDocument) cacheObject).createCacheParameterUnitInfo(paramUnitInfo);
            }
            else if (cacheObject instanceof CacheDocument.CacheDependencyLink) {
            	((CacheDocument.CacheDependencyLink) cacheObject).createCacheParameterUnitInfo(paramUnitInfo);
            }
            else if (cacheObject instanceof CacheDocument.CacheModelItem) {
            	((CacheDocument.CacheModelItem) cacheObject).createCacheParameterUnitInfo(paramUnitInfo);
            }
            else if (cacheObject instanceof CacheDocument.CacheModelItemLink) {
            	((CacheDocument.CacheModelItemLink) cacheObject).createCacheParameterUnitInfo(paramUnitInfo);
            }
        }
    }

    /**
     * Queries and caches the ModelItemPartLinks of the cached model items.
     */
    public void queryAndCacheModelItemPartLink() throws WTException{

    	Collection items = getPersistables(ModelItem.class);

    	if (items != null && !items.isEmpty()) {

    		String qString = "select link " +
            " from wt.epm.modelitems.link.ModelItemPartLink link " +
            " where link.aid in (:models) ";

    		Query query = new Query(qString);
    		query.setParam("models", items);

    		Collection list = query.executeList("link");

    		if (list != null && !list.isEmpty()){

    			// Go through links and cache them on their model items
    			Iterator it = list.iterator();
    				while (it.hasNext()){
    					ModelItemPartLink link = (ModelItemPartLink) it.next();
    					CacheObject objCache = getCacheObjectByObjectIdentifier(PersistenceHelper.getObjectIdentifier(link.getRoleAObject()));
    					// Part links attach only to model items that are cached.
    					if (objCache instanceof CacheDocument.CacheModelItem){
    						((CacheDocument.CacheModelItem) objCache).createCacheModelItemPartLink(link);
    					}
    				}
    		}
		}
	}



    // Support methods

    /**
     * Helper method to get persistables from Cache objects
     */
    static public void cacheObjects2Persistables(Collection in, Collection out) {
    	if (in != null && out != null) {
	        for (Iterator i = in.iterator(); i.hasNext();) {
	            CacheObject object = (CacheObject) i.next();
	            out.add(object.getPersistableObject());
	        }
    	}
    }

    /**
     * Queries the ChoiceMappableChoiceLinks of the configurable cached documents and their member dependencies
     * and creates CacheChoiceMappableChoiceLinks on the appropriate CacheObjects.
     */
    public void queryAndCacheChoiceMappableChoiceLinks() throws WTException{

      // Get only configurable docs

     	Collection configurable = getCacheObjects(new Filter() {
            public boolean accept(CacheObject cacheObject) throws WTException{
            	if (cacheObject instanceof CacheDocument){
            		return ((CacheDocument) cacheObject).isConfigurable();
            	}
            	else{
            		return false;
            	}
            }
     	});

     	// The filter wraps the isConfigurable check, which can throw WTException.
     	if (configurable != null && !configurable.isEmpty()){

     		Collection entities = new ArrayList();
            Collection collection = null;

     		for (Iterator i = configurable.iterator(); i.hasNext();) {
     			CacheDocument cacheDocument = (CacheDocument) i.next();

     			// add the document
                entities.add(cacheDocument.getDocument());

                // add all the dependents
                Map memberDeps = cacheDocument.getMemberDependencies();
                if (memberDeps != null && !memberDeps.isEmpty()) {
                	for (Iterator iter = memberDeps.values().iterator(); iter.hasNext();){
                		CacheDocument.CacheDependencyLink link = (CacheDocument.CacheDependencyLink) iter.next();
                		// The member dependency links are ChoiceMappables as well, and they are
                		// queried in the same pass as their documents.
                		entities.add(link.getDependencyLink());
                    }
     		   }
     		}

     		// Execute query against all entities (documents, members)

     		if (!entities.isEmpty()) {

     			collection = getChoiceLinks(entities);

     			// Now - update cache items

     			if (!collection.isEmpty()) {

         			CacheObject cacheObject = null;
         			ChoiceMappableChoiceLink link = null;

     				for (Iterator i = collection.iterator(); i.hasNext();){
     					link = (ChoiceMappableChoiceLink) i.next();
     					cacheObject = getCacheObjectByReference(link.getRoleAObjectRef());

     					// This should never happen as we fetch all links that correspond to the objects we have in cache
     					if (cacheObject == null){
     						// Every link was fetched for a cached role A object, so a missing one
     						// means the cache changed while this ran.
     						throw new WTException("Cached ChoiceMappable not found for the fetched ChoiceMappableChoiceLink");
     					}
     					else {
     						if (cacheObject instanceof CacheDocument) {
		     					CacheDocument parentCache = (CacheDocument) cacheObject;
		     					parentCache.createCacheChoiceMappableChoiceLink(link);
     						}
     						else if (cacheObject instanceof CacheDocument.CacheDependencyLink) {
     							CacheDocument.CacheDependencyLink parentCache = (CacheDocument.CacheDependencyLink) cacheObject;
		     					parentCache.createCacheChoiceMappableChoiceLink(link);
     						}
     					}
     				}
     			}
     		}
     	}
    }

	/**
	 * Returns the ChoiceMappableChoiceLinks of the given ChoiceMappables.
	 * @param objects - the ChoiceMappables
	 * @return a collection of ChoiceMappableChoiceLinks, or null if objects is null
	 */
	private Collection<ChoiceMappableChoiceLink> getChoiceLinks(Collection<ChoiceMappable> objects) throws WTException {
		if (objects == null) {
			return null;
		}
		Collection<ChoiceMappableChoiceLink> links = new ArrayList<ChoiceMappableChoiceLink>();
		// The query is one QuerySpec with an IN list on role A ids.
		long[] tOids = EPMQueryHelper.extractIds(objects);

	    QuerySpec spec = new QuerySpec();
	    int a0 = spec.appendClassList(ChoiceMappableChoiceLink.class, true);
	    spec.appendWhere(new SearchCondition(ChoiceMappableChoiceLink.class, "roleAObjectRef.key.id", tOids), new int[] {
	        a0 });
	    QueryResult qrLink = PersistenceHelper.manager.find((StatementSpec) spec);

		while (qrLink.hasMoreElements()) {
		    ChoiceMappableChoiceLink lnk = (ChoiceMappableChoiceLink) ((Object[]) qrLink.nextElement())[0];
			links.add(lnk);
		}

             	return links;
    }

     /**
      * Caches a map of choices.
      *
      * @param choices -
      *            a map of names to choices to cache under the
      *            corresponding name.
      */
     protected void cacheChoices(Map<String, Choice> choices) throws WTException {

         // choices are cached with access enforcement turned off

         boolean accessOff = SessionServerHelper.manager.setAccessEnforced(false);

         try {

             if (choices != null && choices.size() > 0) {
            	for(Map.Entry<String, Choice> choiceEntry : choices.entrySet()){
                    cacheChoice(choiceEntry.getKey(), choiceEntry.getValue());
             	}
             }
         } finally {
             SessionServerHelper.manager.setAccessEnforced(accessOff);
         }
     }

     protected CacheChoice cacheChoice(String name, Choice choice) throws WTException{

         CacheChoice cacheChoice = null;

         if (choice != null) {
             cacheChoice = (CacheChoice) cacheObject(new CacheChoice(this, choice, name));
         }

         return cacheChoice;
     }

     /**
      * finds the build rules and describe links that have the given documents as source.
      *
      * @param documentsWithLatestReferences - a collection of documents.
      * @return a WTHashSet of links.
      */
     private static WTHashSet getLinks(WTCollection documentsWithLatestReferences) throws WTException {

         WTHashSet links = new WTHashSet();

         if (documentsWithLatestReferences.size() > 0) {
             // Build rules are matched on the source branch id. Describe links are matched on role
             // B, which is passed as a long array from the collection.
             long[] tOids = EPMQueryHelper.extractBranchIds(documentsWithLatestReferences);

             String qString = "" +
                     "select  r " +
                     "from    wt.epm.build.EPMBuildRule r " +
                     "where   r.abid in (:sources) ";

             Query query = new Query(qString);
             query.setParam("sources", new Object[] {tOids});
             links.addAll(query.executeList("r"));

             qString =
                     "select  r " +
                     "from    wt.epm.structure.EPMDescribeLink r " +
                     "where   r.bid in (:sources) ";

             query = new Query(qString);
             query.setParam("sources", new Object[] {documentsWithLatestReferences.toArray(new long[documentsWithLatestReferences.size()])});
             links.addAll(query.executeList("r"));
         }
         return links;
     }


	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//FLUSHER CLASS FOR CACHE OBJECTS
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static class Flusher {

        private Cache cache;

        private Collection cacheObjectsForDeletion = null;
		private Collection cacheObjectsForUndocheckout = null;
		private Collection cacheObjectsForAutoUndocheckout = null;
		private Collection cacheObjectsForCreating = null;
        private Collection cacheObjectsForUpdating = null;

        // cache objects to be ignored in the flush
        private Collection cacheObjectsForIgnoring = null;

        private WTSet objectsForDeletion = null;
		private WTValuedMap modelItemsForDeletion = null;
		private WTValuedMap modelItemsToMakeWorkable = new WTValuedHashMap();
		private Set<ModelItemLink> modelItemLinksToMakeWorkable = new HashSet<ModelItemLink>();
		private Set<ModelItemPartLink> modelItemPartLinksToMakeWorkable = new HashSet<ModelItemPartLink>();
        private WTSet objectsForUndocheckout = null;
        private Map objectsForCreating = null;
        private WTCollection objectsForCreatingList = null;
        private WTCollection objectsForUpdating = null;

		public Flusher(Cache cache) {
			this(cache, true, true, true);
		}



        /**
         * A disabled operation leaves its list null. addCacheObject then drops objects of that
         * kind, and the execute steps skip them.
         */
        public Flusher(Cache cache, boolean deleting, boolean creating, boolean updating) {
            this.cache = cache;

            if (deleting) {
                this.cacheObjectsForDeletion = new ArrayList();
			this.cacheObjectsForUndocheckout = new ArrayList();
        }


            if (creating) {
                this.cacheObjectsForCreating = new ArrayList();
        }

            if (updating) {
                this.cacheObjectsForUpdating = new ArrayList();
            }
        }


        // cache getting methods

        public Collection getCacheObjectsForDeletion() {
            return cacheObjectsForDeletion;
        }

		public Collection getCacheObjectsForUndocheckout() {
			return cacheObjectsForUndocheckout;
		}


        public Collection getCacheObjectsForDeletion(Class clazz) throws WTException {
            return Cache.getCacheObjects(cacheObjectsForDeletion, clazz);
        }

		public Collection getCacheObjectsForUndocheckout(Class clazz) throws WTException {
			return Cache.getCacheObjects(cacheObjectsForUndocheckout, clazz);
		}

        public Collection getCacheObjectsForCreating() {
            return cacheObjectsForCreating;
        }

        public Collection getCacheObjectsForCreating(Class clazz) throws WTException {
            return Cache.getCacheObjects(cacheObjectsForCreating, clazz);
        }

        public Collection getCacheObjectsForUpdating() {
            return cacheObjectsForUpdating;
        }

        public Collection getCacheObjectsForUpdating(Class clazz) throws WTException {
            return Cache.getCacheObjects(cacheObjectsForUpdating, clazz);
        }

        // object getter methods

        public WTSet getObjectsForDeletion() {
            return objectsForDeletion;
        }

		public WTValuedMap getModelItemsForDeletion() {
			return modelItemsForDeletion;
		}

		public WTSet getObjectsForUndocheckout() {
			return objectsForUndocheckout;
		}

        public WTCollection getObjectsForCreating() {
            return objectsForCreatingList;
        }

        public WTCollection getObjectsForUpdating() {
            return objectsForUpdating;
        }

        // methods to register objects

        public void addCacheObjects(Map cacheObjectsMap) throws WTException {
            if (cacheObjectsMap != null) {
        	        addCacheObjects(cacheObjectsMap.values());
            }
        }

        public void addCacheObjects(Collection cacheObjects) throws WTException {
        if (cacheObjects != null) {
        	    Iterator i = cacheObjects.iterator();
        	    while (i.hasNext()) {
        	        CacheObject cacheObject = (CacheObject) i.next();
        	        addCacheObject(cacheObject);
        	    }
        }
        }

    	public void addCacheObject(CacheObject cacheObject) throws WTException {
        if (cacheObject != null) {

            // first check if we will need to delete the object

			Persistable p = cacheObject.getPersistableObject();
			// Binary links other than derived rep rules are marked for deletion when an end is
			// missing from the cache or deleted. Ends are looked up by object first, then by
			// master.
			if (!(p instanceof EPMDerivedRepRule) && (p instanceof BinaryLink))
			{
				BinaryLink link = (BinaryLink) cacheObject.getPersistableObject();
				WTReference ref = link.getRoleAObjectRef();
				CacheObject ro = cache.getCacheObjectByReference(ref);
				if (ro == null)
				{
					ro = cache.iteratedCacheHandler.getCacheObjectByMasterReference(ref);
					if (ro == null)
					{
						ro = cache.masteredCacheHandler.getCacheObjectByMasterReference(ref);
					}
				}
				CacheObject b2o = null;

				// Choice links and model item part links have a role B outside this cache, so only
				// role A decides for them.
				if (!(p instanceof ChoiceMappableChoiceLink) && !(p instanceof ModelItemPartLink))
                {

					ref = link.getRoleBObjectRef();
					b2o = cache.getCacheObjectByReference(ref);
					if (b2o == null)
					{
						b2o = cache.iteratedCacheHandler.getCacheObjectByMasterReference(ref);
						if (b2o == null)
						{
							b2o = cache.masteredCacheHandler.getCacheObjectByMasterReference(ref);
						}
					}
				}



				// For choice links and part links b2o stays null, so this test is always true for
				// them. The branches below then decide using only ro.
				if ((ro == null || b2o == null) || (ro.isDeleted() || b2o.isDeleted()))
				{
					if (p instanceof ModelItemLink)
					{
						// If the roleA model item is deleted, the link is removed with it,
						// so we do not mark this link for deletion.
						if ((ro == null || !ro.isDeleted()))
						{
							cacheObject.markForDeletion();
						}
					}
					else if (p instanceof ChoiceMappableChoiceLink)
					{
						if(null == ro)
							cacheObject.markForDeletion();
					}
					else if(p instanceof ModelItemPartLink)
					{
						if (null == ro || ro.isDeleted())
						{
							cacheObject.markForDeletion();
						}
					}
					else
					{
						cacheObject.markForDeletion();
					}
				}
			}

			if (cacheObject.isMarkedForDeletion()) {
				// Objects that were never persisted are released, not deleted. Checked-out
				// Iterated objects have their checkout undone instead of being deleted.
				if (cacheObject.isPersisted()) {
                	if ( cacheObject instanceof Iterated && ((Iterated)cacheObject).isCheckedOut() ) {
				    	if (this.cacheObjectsForUndocheckout != null) {
							this.cacheObjectsForUndocheckout.add(cacheObject);
						}
					} else if (cacheObjectsForDeletion != null) {
						this.cacheObjectsForDeletion.add(cacheObject);
					}
				} else {
                    // ignore the object.
                    if (cacheObjectsForIgnoring == null) {
                        cacheObjectsForIgnoring = new ArrayList();
                    }
                    cacheObjectsForIgnoring.add(cacheObject);
				}
			} else {
        			// A new object is created. A persisted object is updated only when it is
        			// marked as modified.
        			if (!cacheObject.isPersisted()) {
                    if (cacheObjectsForCreating != null) {
					this.cacheObjectsForCreating.add(cacheObject);
					}
        			} else if (cacheObject.isModified()) {
        				if (cacheObjectsForUpdating != null) {
        					this.cacheObjectsForUpdating.add(cacheObject);
        			}
        		}
            }
        }
    }

        // the order to use for deletion/creation of object classes
        // classes will be deleted in the reverse order
        private static final Class[] classOrder  = {
    		EPMDocument.class,
    		EPMSepFamilyTableMaster.class,
    		EPMSepFamilyTable.class,
    		EPMMemberLink.class,
            EPMReferenceLink.class,
            EPMStructAnnotationAddMatchingData.class,
            EPMStructAnnotationReplaceData.class,
            EPMStructureAnnotation.class,
            EPMVariantLink.class,
            EPMContainedIn.class,
            EPMParameterDefinition.class,
            EPMFeatureDefinition.class,
            EPMFamilyTableAttribute.class,
            EPMFamilyTableParameter.class,
            EPMFamilyTableFeature.class,
            EPMFamilyTableMember.class,
            EPMFamilyTableReference.class,
            EPMFamilyTableCell.class,
            EPMFamilyTableCellDependency.class,
            EPMParameterMap.class,
            EPMParameterValue.class,
            EPMFeatureValue.class,
            EPMDerivedRepRule.class,
            AlternateRepresentation.class,
            AlternateRepContainerLink.class,
            EPMDefinitionRule.class,
            EPMResultRule.class,
            ModelItem.class,
            ModelItemLink.class,
            ChoiceMappableChoiceLink.class,
            EPMParameterUnitInfo.class,
            ModelItemPartLink.class,
        };

        /**
         * prepares all the collected cache objects for flushing
         */
        public void prepare() throws WTException {
        try {
            // Deletion is prepared first, so that needsToBeWorkable has filled
            // modelItemsToMakeWorkable before the links are checked again for creation and update.
            prepareDeletion();
            prepareCreating();
            prepareUpdating();

            // Complete update preparation for the links of model items made workable.
            completeUpdatePreparationForModelItemLinks();
            
        } catch (WTException wte) {
        	wte.printStackTrace();
            throw wte;
        } catch (Exception e) {
        	e.printStackTrace();
            throw new EPMException(e);
        }
        }

        protected void prepareDeletion() throws WTException {
			if (this.cacheObjectsForUndocheckout != null && this.cacheObjectsForUndocheckout.size() > 0) {

				this.objectsForUndocheckout = new WTHashSet(this.cacheObjectsForUndocheckout.size());
				Iterator it = this.cacheObjectsForUndocheckout.iterator();
				while (it.hasNext()) {
					CacheObject co = (CacheObject)it.next();
					co.prepareDeleting();
					this.objectsForUndocheckout.add(co.getPersistableObject());
				}

			}

        if (cacheObjectsForDeletion != null && cacheObjectsForDeletion.size() > 0) {

		this.objectsForDeletion = new WTHashSet(this.cacheObjectsForDeletion.size());

		this.modelItemsForDeletion = new WTValuedHashMap();

                Iterator it = cacheObjectsForDeletion.iterator();
                while (it.hasNext()) {
                    CacheObject co = (CacheObject) it.next();
                    co.prepareDeleting();
                    // Model items are removed by ModelItemHelper together with their owner
                    // document, not by a plain delete.
                    if (co instanceof CacheDocument.CacheModelItem) {
                    	// Model items are removed through the model item service
                        CacheDocument.CacheModelItem cmi = (CacheDocument.CacheModelItem) co;
					modelItemsForDeletion.put(cmi.getModelItem(), cmi.getOwnerDocument());
				} else if (((co instanceof CacheDocument.CacheModelItemLink) || (co instanceof CacheDocument.CacheModelItemPartLink))
					&& needsToBeWorkable(co)){
						// links of model items that are made workable are not deleted here
                } else {
					this.objectsForDeletion.add(co.getPersistableObject());
                    }
            }
        }
        }

        protected void prepareCreating() throws WTException {
        if (cacheObjectsForCreating != null && cacheObjectsForCreating.size() > 0) {
		this.objectsForCreating = new HashMap();
		this.objectsForCreatingList = new WTArrayList(this.cacheObjectsForCreating.size());

                Iterator it = cacheObjectsForCreating.iterator();
                while (it.hasNext()) {
                    CacheObject co = (CacheObject) it.next();
                    co.prepareCreating();
                    Persistable p = co.getPersistableObject();

				// Links of model items that are being made workable are not stored here.
				// makeWorkableAndStore stores them in executeUpdating.
				if (!((co instanceof CacheDocument.CacheModelItemLink) || (co instanceof CacheDocument.CacheModelItemPartLink))
					|| !needsToBeWorkable(co))
                    {
					this.objectsForCreatingList.add(p);
					// The map is keyed by the exact runtime class. executeCreating looks it up by
					// the classes in classOrder, so a subclass that is not listed there fails.
					Class clazz = p.getClass();
                    WTCollection c = (WTCollection) this.objectsForCreating.get(clazz);
		    		if (c == null) {
				    	c = new WTArrayList();
					this.objectsForCreating.put(clazz, c);
		    		}
                    c.add(p);
                    }
                }
            }
        }

        protected void prepareUpdating() throws WTException {


        if (cacheObjectsForUpdating != null && cacheObjectsForUpdating.size() > 0) {
		this.objectsForUpdating = new WTArrayList(this.cacheObjectsForUpdating.size());

                Iterator it = cacheObjectsForUpdating.iterator();
                while (it.hasNext()) {
                    CacheObject co = (CacheObject) it.next();
                    co.prepareUpdating();
				// Objects that need to become workable are left out of the plain modify, because
				// makeWorkableAndStore updates them.
				if(!needsToBeWorkable(co))
				{
					this.objectsForUpdating.add(co.getPersistableObject());
					if (co.isModifiedMaster() && co instanceof CacheDocument) {
						// the modified master is updated as well
						this.objectsForUpdating.add(((CacheDocument) co).getDocument().getMaster());
					}
				}
            }
        }
		}

		/**
		 * This has a side effect. Every call can record a model item in modelItemsToMakeWorkable,
		 * so it is called only once per object in each prepare step.
		 */
		private boolean needsToBeWorkable(CacheObject cacheObject){
			boolean returnValue = false;
			if (cacheObject instanceof CacheDocument.CacheModelItem){
				CacheDocument.CacheModelItem cmi = (CacheDocument.CacheModelItem) cacheObject;
                if (!cmi.isCreated() && !cmi.isDeleted() && !cmi.getModelItem().isWorkable()){
					modelItemsToMakeWorkable.put(cmi.getModelItem(), cmi.getOwnerDocument());
					returnValue = true;
                }
			}else if (cacheObject instanceof CacheDocument.CacheModelItemLink) {
				CacheDocument.CacheModelItem cmi = ((CacheDocument.CacheModelItemLink)cacheObject).getCacheParent();
				if (!cmi.isCreated() && !cmi.getModelItem().isWorkable()) {
					// If deleted - do nothing as it will later be removed
					// with model item, if not deleted, then make workable
					if (!cmi.isDeleted() && !modelItemsToMakeWorkable.containsKey(cmi.getModelItem())) {
						modelItemsToMakeWorkable.put(cmi.getModelItem(), cmi.getOwnerDocument());
					}
                returnValue = true;
            }
            }

			else if (cacheObject instanceof CacheDocument.CacheModelItemPartLink) {
				CacheDocument.CacheModelItem cmi = ((CacheDocument.CacheModelItemPartLink)cacheObject).getCachedModelItem();
				if (!cmi.isCreated() && !cmi.getModelItem().isWorkable()) {
					// If deleted - do nothing as it will later be removed
					// with model item, if not deleted, then make workable
					if (!cmi.isDeleted() && !modelItemsToMakeWorkable.containsKey(cmi.getModelItem())) {
						modelItemsToMakeWorkable.put(cmi.getModelItem(), cmi.getOwnerDocument());
                }
                returnValue = true;
            }
            }
			return returnValue;
        }

		private void completeUpdatePreparationForModelItemLinks() throws WTException{
			Iterator it = modelItemsToMakeWorkable.entrySet().iterator();
			while (it.hasNext()){
				WTValuedMap.WTValuedEntry wve = (WTValuedMap.WTValuedEntry) it.next();
				ModelItem modelItem = (ModelItem) wve.getKeyAsPersistable();
				CacheDocument.CacheModelItem cacheModelItem = (CacheDocument.CacheModelItem) cache.getCacheObjectByPersistable(modelItem);
				Map modelItemLinks = cacheModelItem.getModelItemLinks();
				if (modelItemLinks != null){
					Iterator linkIt = modelItemLinks.values().iterator();
					while (linkIt.hasNext()){
						CacheDocument.CacheModelItemLink cacheMIL = (CacheDocument.CacheModelItemLink) linkIt.next();
						// Do nothing if marked for deletion as it will later be removed
						if (!cacheMIL.isMarkedForDeletion()){
							modelItemLinksToMakeWorkable.add(cacheMIL.getModelItemLink());
						}
					}
				}
	            // getModelItemPartLinks() must not return null, because values() is called on it
	            // before the null check.
	            Collection modelItemPartLinks = cacheModelItem.getModelItemPartLinks().values();
				if (modelItemPartLinks != null && !modelItemPartLinks.isEmpty()){
					Iterator linkIt = modelItemPartLinks.iterator();
					while (linkIt.hasNext()){
						CacheObject cacheObject = (CacheObject) linkIt.next();
						// Do nothing if marked for deletion as it will later be removed
						if (!cacheObject.isMarkedForDeletion()){
							Persistable persistLink = cacheObject.getPersistableObject();
							modelItemPartLinksToMakeWorkable.add((ModelItemPartLink)persistLink);
						}
					}
				}
			}
		}

        /**
         * executes the flush process. it is assumed that the workspace is checked out.
         */
        public void execute() throws WTException {
        try {
        if (logger.isDebugEnabled()) {
		dumpObjects("IGNORE:", cacheObjectsForIgnoring);
        dumpObjects("UNDOCH:", getCacheObjectsForUndocheckout());
        dumpObjects("AUTOUN:", cacheObjectsForAutoUndocheckout);
        dumpObjects("DELETE:", getCacheObjectsForDeletion());
        dumpObjects("CREATE:", getCacheObjectsForCreating());
        dumpObjects("UPDATE:", getCacheObjectsForUpdating());
        }

            // release cache objects that are ignored.
            // these have no persistable counterparts anyway.
            cache.releaseObjects(cacheObjectsForIgnoring);

            executeDeletion();
            executeCreating();
            executeUpdating();
        } catch (WTException wte) {
            wte.printStackTrace();
            throw wte;
        } catch (Exception e) {
            e.printStackTrace();
            throw new EPMException(e);
        }
        }

        protected void executeDeletion() throws WTException {
        if (objectsForDeletion != null && objectsForDeletion.size() > 0) {

            // remove deletion candidates that have been deleted and group the rest by class
            Map objectsForDeletionMap = new HashMap();

            Iterator it = objectsForDeletion.persistableIterator();
            while (it.hasNext()) {
                Persistable p = (Persistable) it.next();
                    // Objects already deleted, for example by a cascade, are removed from the set
                    // so the delete does not fail on them.
                    if (PersistenceHelper.isDeleted(p)){
                        it.remove();
                    } else {

                    Class clazz = p.getClass();
			WTCollection c = (WTCollection) objectsForDeletionMap.get(clazz);
			if (c == null) {
		    	c = new WTHashSet();
					objectsForDeletionMap.put(clazz, c);
                    }
			c.add(p);
			}
                }

            // remove the baselineable objects being deleted from the workspace
            WTCollection baselineables = objectsForDeletion.subCollection(Baselineable.class);
            if (!baselineables.isEmpty()) {
                // Baselineables are removed from the workspace baseline before they are deleted,
                // so the checkpoint does not keep references to rows that no longer exist.
                EPMWorkspaceHelper.manager.removeFromWorkspace(cache.workspace, baselineables);
            }

            // get all the "dangling" build rules and delete them with a warning message. 
			// Get document objects from cache objects marked as new in workspace
			WTHashSet newDocument = new WTHashSet();
			Iterator toDeleteIt = getCacheObjectsForDeletion().iterator();
			while (toDeleteIt.hasNext()) {
				CacheObject co = (CacheObject) toDeleteIt.next();
				// Only documents that are new in the workspace take their build rules and describe
				// links with them. A warning names each source that lost one.
				if (co instanceof CacheDocument && ((CacheDocument) co).isNewInWorkspace()) {
					newDocument.add(co.getPersistableObject());
				}
			}
			if (newDocument.size() > 0) {
				// get the related build rules
				WTHashSet rules = Cache.getLinks(newDocument);
				
				if (rules.size() != 0) {
					ArrayList removedSourcesNames = new ArrayList();
					WTSet removedSources = new WTHashSet();
					
					Iterator i = rules.persistableIterator();
					while(i.hasNext()) {
						Persistable p = (Persistable) i.next();
						EPMDocument ownerDocumentVer = null;
						if (p instanceof EPMBuildRule) {							
							ownerDocumentVer = (EPMDocument) ((EPMBuildRule)p).getBuildSource();
						} else if (p instanceof EPMDescribeLink) {							
							ownerDocumentVer = ((EPMDescribeLink)p).getDescribedBy();
						}
						if (ownerDocumentVer != null) {
							removedSources.add(ownerDocumentVer);
							// add the name to report to the user through a warning
							removedSourcesNames.add(IdentityFactory.getDisplayIdentity(ownerDocumentVer));
						}	
					}

					// Delete the related build rules
					PersistenceHelper.manager.delete(rules);

					Object[] params = {new LocalizableMessageCollection(removedSourcesNames)};				
					WTMessage message = new WTMessage(RESOURCE, "280", params);
					MessageServerHelper.addWarningMessage( message, removedSources);
				}
			}
	    
            // delete in reverse class order
            for (int i=classOrder.length; i-- > 0;) {
                WTSet removeThese = (WTSet) objectsForDeletionMap.remove(classOrder[i]);
                if (removeThese != null) {
                    PersistenceHelper.manager.delete(removeThese);
                }
            }

            // we should be deleting everything we intended to by now.
            if (objectsForDeletionMap.size() > 0) {
                throw new WTException("Unexpected classes: " + objectsForDeletionMap.keySet());
            }
        }

		if (modelItemsForDeletion != null && modelItemsForDeletion.size() > 0) {
			ModelItemHelper.manager.removeModelItems(modelItemsForDeletion);
		}

		if (objectsForUndocheckout != null && objectsForUndocheckout.size() > 0) {

				EPMWorkspaceHelper.manager.undoCheckout(cache.getWorkspace(), objectsForUndocheckout);

		}

        // we are done with the cache objects for deletion.
        cache.releaseObjects(getCacheObjectsForDeletion());
			cache.releaseObjects(getCacheObjectsForUndocheckout());
			cache.releaseObjects(cacheObjectsForAutoUndocheckout);

		}

        protected void executeCreating() throws WTException {

        	if (objectsForCreating != null && objectsForCreating.size() > 0) {

        		for (int i=0; i<classOrder.length; i++) {
        			Class clazz = classOrder[i];


        			WTCollection c = (WTCollection) objectsForCreating.remove(clazz);
        			if (c != null) {
        				// Build source and target are set again on each rule before store, to
        				// refresh the role references from the cached objects.
        				if (clazz.equals(EPMDerivedRepRule.class)) {
        					Iterator iter= c.persistableIterator();
        					while(iter.hasNext()) {
        						Object persist=iter.next();
        						if (persist instanceof EPMDerivedRepRule) {
        							EPMDerivedRepRule dr = (EPMDerivedRepRule)persist;
        							try {
        								dr.setBuildSource(dr.getBuildSource());
        								dr.setBuildTarget(dr.getBuildTarget());
        							} catch (WTPropertyVetoException e) {
        								throw new WTException (e);
        							}
        						}
        					}
        				}

				PersistenceHelper.manager.store(c);
        				// definition and result rules are saved after being stored
        				if (clazz.equals(EPMResultRule.class) || clazz.equals(EPMDefinitionRule.class)){
        					PersistenceHelper.manager.save(c);
        				}
        				
        				// The preference is read once per class. Only EPMDocuments that carry a
        				// temporary number from querryAndCacheSameNumberInformation are recorded
        				// as numbering conflicts.
        				Boolean isAllowUploadWithNumConflictPref=(Boolean) PreferenceHelper.service.getValue(ALLOW_UPLOAD_NUM_CONFLICT, "WINDCHILL");
        				if(isAllowUploadWithNumConflictPref!=null && isAllowUploadWithNumConflictPref){
        				if(clazz.equals(EPMDocument.class)){
        					// collect the documents with a temporary number and their original number
        					WTKeyedMap doc2OldNumber =new WTKeyedHashMap();
        					Iterator it = c.persistableIterator();
        					while (it.hasNext()) {
        						EPMDocument doc = (EPMDocument)it.next();
								String docNumber = doc.getNumber();
        						if(logger.isDebugEnabled())
        						{
        							logger.debug("newNumber2OldNumber MAP : " + cache.newNumber2OldNumber);
        							logger.debug("incoming docNumber : " + docNumber);
        						}
        						// Temporary numbers are stored upper-cased as keys, so this
        						// matches only when the stored number equals the upper-cased
        						// temporary number.
        						if(!cache.newNumber2OldNumber.isEmpty() && cache.newNumber2OldNumber.containsKey(docNumber))
        						{
        							String oldNumber = cache.newNumber2OldNumber.get(docNumber);
        							if(logger.isDebugEnabled())
        							{
        								logger.debug("putting oldnumber in doc2OldNumber");
        								logger.debug("doc :"+doc+" | oldNumber :"+oldNumber);
        							}
        							doc2OldNumber.put(doc, oldNumber);
        						}
        					}
        					if(logger.isDebugEnabled())
        						logger.debug("doc2OldNumber :"+doc2OldNumber);
        					if(!doc2OldNumber.isEmpty())
        					{
        						setInitialCheckinData(doc2OldNumber);
        						storeNumberingConflictInformation(doc2OldNumber.wtKeySet());
        					}
						}
						}
        			}
        		}

        		// Classes missing from classOrder remain in the map and raise an error after the
        		// known classes have been stored.
        		if (objectsForCreating.size() > 0) {
        			throw new WTException("Unexpected classes: " + objectsForCreating.keySet());
        		}
        	}

        	if (cacheObjectsForCreating != null && cacheObjectsForCreating.size() > 0) {
        		Iterator it = cacheObjectsForCreating.iterator();
			while (it.hasNext()) {
                    CacheObject co = (CacheObject) it.next();
                    // After creation the objects count as persisted and unmodified. The saved flag
                    // keeps the "created" state for getCreatedDocuments.
                    co.setMarkedAsModified(false);
                    co.setMarkedAsCreated(false);


                    // mark document as newInWorkspace
                    if (co instanceof CacheDocument){
                    	((CacheDocument) co).setNewInWorkspace(true);
                    }
                    co.setSavedMarkedAsCreated(true);
                }
            }
        }

        protected void executeUpdating() throws WTException {
			if ((objectsForUpdating != null && objectsForUpdating.size() > 0) ||
				(modelItemsToMakeWorkable != null && modelItemsToMakeWorkable.size() > 0)) {
			   if (modelItemsToMakeWorkable != null && modelItemsToMakeWorkable.size() > 0 ){
					WTValuedMap markedForModifiedModelItems = ModelItemHelper.manager.makeWorkableAndStore(modelItemsToMakeWorkable, modelItemLinksToMakeWorkable, modelItemPartLinksToMakeWorkable);
					// When a root model item is made workable, its container's root reference is
					// moved to the new workable copy before the containers are modified.
					fixModelItemRootForUpdate(markedForModifiedModelItems);
				}

				if (objectsForUpdating != null && objectsForUpdating.size() > 0) {
                	PersistenceHelper.manager.modify(objectsForUpdating);
				}

                // cacheObjectsForUpdating may be null when updating is off but there are model
                // items to make workable, and there is then nothing to mark.
                Iterator it = (cacheObjectsForUpdating != null) ? cacheObjectsForUpdating.iterator() : Collections.emptyIterator();
                while (it.hasNext()) {
                    CacheObject co = (CacheObject) it.next();
                    co.setMarkedAsModified(false);
                    co.setSavedMarkedAsModified(true);
				}
			} 
			// This runs even when nothing was updated, so root items created in this session are
			// always attached to their containers.
			fixNewlyCreatedModelItemRoots();
		}

        private static void setInitialCheckinData(WTKeyedMap doc2OldNumber) throws WTException
        {
			if (doc2OldNumber.size() == 0) {
				return;
			}
        	try
        	{

        		WTCollection ids = getInitialCheckinData(doc2OldNumber.wtKeySet());
        		WTCollection updateVector = new WTArrayList();

        		Iterator iter = ids.persistableIterator();
        		while(iter.hasNext())
        		{
        			EPMInitialCheckinData  data = (EPMInitialCheckinData)iter.next();
        			// The entry is found by the new object's key, and the matching original number
        			// is recorded on its initial check-in data.
        			String oldNumber =(String)doc2OldNumber.get(data.getNewObjectReference().getKey());
        			data.setOriginalNumber(oldNumber);
        			updateVector.add(data);
				}
        		PersistenceHelper.manager.modify(updateVector);

        	}
        	catch(WTPropertyVetoException ex)
        	{
        		throw new WTException(ex);
        	}
        }

        /**
         * Queries {@link EPMInitialCheckinData} persistables associated
         * with given set of newly created objects
         * @return a collection of EPMInitialCheckinData objects matching the applied filter.
         **/
        protected static WTSet getInitialCheckinData(WTCollection objectsForCreatingList) throws WTException {
        	if (objectsForCreatingList.size() == 0) {
        		return new WTHashSet();
        	}
        	QuerySpec spec = new QuerySpec(EPMInitialCheckinData.class);
        	spec.appendWhere(EPMQueryHelper.buildExpression(EPMInitialCheckinData.class,"newObjectReference.key.id",objectsForCreatingList.toIdArray()), new int[] {0});
        	WTHashSet res = new WTHashSet();
        	PersistenceHelper.manager.find(spec, res);
        	return res;
        }
        
		private static void storeNumberingConflictInformation(WTCollection objectsForCreatingList) throws WTException
		{
			if ((objectsForCreatingList == null) || (objectsForCreatingList.size() == 0)) {
				return;
        }


			try
			{
				Collection mainConflictsCol = new ArrayList();

				Map problematicPropertyCache = new HashMap();

				Iterator objectsForCreatingListItr = objectsForCreatingList.persistableIterator();

				while(objectsForCreatingListItr.hasNext())
				{
					EPMDocument doc = (EPMDocument) objectsForCreatingListItr.next();

        		Object[] params = { doc.getCADName() };
				WTMessage message = new WTMessage(EPMRESOURCE, "376", params);
					MessageElement errMsgElem = new EPMErrorElement(EPMErrorType.toEPMErrorType("DUPLICATE_NUMBER_ERROR"),doc,message);

					Collection conflicts = new HashSet();

					String problematicProperty = "number";

					// The attribute identifier for "number" is resolved once and reused for every
					// document in this batch.
					String pp = (String)problematicPropertyCache.get(problematicProperty);

					if(logger.isDebugEnabled())
						logger.debug("problematicProperty fetched from map - " +pp );

					if(pp == null || pp.isEmpty())
					{
						pp = (String)EPMConflictStoreHelper.getAttributeIdentifier(doc, problematicProperty);
						if(logger.isDebugEnabled())
							logger.debug("ProblematicProperty :" + pp
								+ " is not present in prepopulated MAP ... so putting problematicProperty " + pp
								+" into map");
						problematicPropertyCache.put(problematicProperty, pp);
					}
					if(logger.isDebugEnabled())
						logger.debug("Problematic Property String for duplictae number " +pp);
				conflicts.add(pp);

					errMsgElem.setObjectPropertiesCollection(conflicts);
				    mainConflictsCol.add(errMsgElem);

				}
				if(!mainConflictsCol.isEmpty())
					EPMConflictStoreHelper.storeOrThrowConflicts(mainConflictsCol);


			}
			catch(WTPropertyVetoException | WTException wte)
			{
				throw new WTException(wte);
			}
		}
		
        private void fixModelItemRootForUpdate(WTValuedMap markedForModifiedModelItems) throws WTException{
        	Iterator it = modelItemsToMakeWorkable.entrySet().iterator();
			while (it.hasNext()){
				WTValuedMap.WTValuedEntry wve = (WTValuedMap.WTValuedEntry) it.next();
				ModelItem modelItem = (ModelItem) wve.getKeyAsPersistable();
				ModelItemContainer modelContainer = (ModelItemContainer) wve.getValueAsPersistable();
				ObjectReference rootItemRef =  modelContainer.getRootItemReference();
				if (rootItemRef== null)
					throw new WTException("rootModelRef is null for " + EPMLogHelper.toString(modelContainer));
				ObjectIdentifier rootItemId =  (ObjectIdentifier) rootItemRef.getKey();
				ObjectIdentifier mId =  (ObjectIdentifier) modelItem.getPersistInfo().getObjectIdentifier();
				if (mId.equals(rootItemId)){
					// The workable copy comes from the map that makeWorkableAndStore returned. It
					// becomes the container's new root.
					ModelItem workableModelItem = (ModelItem) markedForModifiedModelItems.getPersistable(modelItem);
					try{
						modelContainer.setRootItem(workableModelItem);
					}catch(WTPropertyVetoException wtpve){
						throw new WTException("Could not update Model Item root for container " + modelContainer.toString());
					}
					if (objectsForUpdating == null){
						objectsForUpdating = new WTArrayList();
					}
					objectsForUpdating.add(modelContainer);
				}
			}
        }

		private void fixNewlyCreatedModelItemRoots() throws WTException{

			WTSet modelMarkedForModify = null;
			Iterator it = cache.newRootModelItemsToContainer.entrySet().iterator();
			while (it.hasNext()){
				Map.Entry modToContainer = (Map.Entry) it.next();
				ModelItem modelItem = (ModelItem) modToContainer.getKey();
				ModelItemContainer modelContainer = (ModelItemContainer) modToContainer.getValue();
				ObjectReference rootModelRef = modelContainer.getRootItemReference();
				ObjectIdentifier rootIdentifier = null;
				if ( rootModelRef != null){
					rootIdentifier = (ObjectIdentifier) modelContainer.getRootItemReference().getKey();
				}
				ObjectIdentifier containerId =  (ObjectIdentifier) modelItem.getPersistInfo().getObjectIdentifier();
				// A container may get a new root only when it has none. Any existing root,
				// including this same item, is rejected by one of the two throws.
				if (rootIdentifier != null  && !containerId.equals(rootIdentifier)){
					throw new WTException("Internal error: Trying to set a new root model item to a Model Item Container that already has one");
				}
				if (rootIdentifier == null){
					try{
						modelContainer.setRootItem(modelItem);
					}catch(WTPropertyVetoException wtpve){
						throw new WTException("Could not update Model Item root for container " + modelContainer.toString());
					}
					if (modelMarkedForModify == null){
						modelMarkedForModify = new WTHashSet();
					}
					modelMarkedForModify.add(modelContainer);
					it.remove();
				}else{
					throw new WTException("Internal error: New root model item is already set as Model Item Container root.");
				}
			}
			if (modelMarkedForModify != null && modelMarkedForModify.size() > 0){
				PersistenceHelper.manager.modify(modelMarkedForModify);
			}
		}

    	public static Collection delete(Collection persistables) throws WTException {

    		Collection list2Return = new ArrayList();
    		if (persistables != null && persistables.size() > 0) {
    			Iterator it = EPMHelper.persistableIterator(persistables);
    			while (it.hasNext()) {
    				Persistable object = (Persistable) it.next();
    				Persistable p = PersistenceHelper.manager.delete(object);
    				list2Return.add(p);
    			}
    		}

    		return list2Return;
    	}


    	public static Collection modify(Collection persistables) throws WTException {

    		Collection list2Return = new ArrayList();
    		if (persistables != null && persistables.size() > 0) {
    			Iterator it = EPMHelper.persistableIterator(persistables);
    			while (it.hasNext()) {
    				Persistable object = (Persistable) it.next();
    				Persistable p = PersistenceHelper.manager.modify(object);
    				list2Return.add(p);
    			}
    		}

    		return list2Return;
    	}


    	public static Collection store(Collection persistables) throws WTException {

    		Collection list2Return = new ArrayList();
    		if (persistables != null && persistables.size() > 0) {
    			Iterator it = EPMHelper.persistableIterator(persistables);
    			while (it.hasNext()) {
    				Persistable object = (Persistable) it.next();
    				Persistable p = PersistenceHelper.manager.store(object);
    				list2Return.add(p);
    			}
    		}

    		return list2Return;
    	}

        // utility methods

        private void dumpObjects(String message, Collection objects) throws WTException{
            System.out.println(message);
            if (objects != null) {
            Iterator it = EPMHelper.persistableIterator(objects);
                while (it.hasNext()) {
                    System.out.println("" + it.next());
                }
            }
        }
    }

    /**
     * execute the flush process for all objects
     * @return flusher - the flusher used to flush the cache.
     */
    public Flusher flush() throws WTException{
    	return flush(null);
    }

    /**
     * execute the flush process for all objects of the given class (or sub-class)
     * @param clazz - the class to flush
     * @return flusher - the flusher used to flush the cache.
     */
    public Flusher flush(Class clazz) throws WTException{
    	return flush(clazz, true, true, true);
    }

    /**
     * @param deleting    - indicate whether to delete the removed objects
     * @param creating    - indicate whether to create the new objects
     * @param updating    - indicate whether to update the modified objects
     * @return flusher - the flusher used to flush the cache.
     */
    public Flusher flush(boolean deleting, boolean creating, boolean updating) throws WTException{
        return flush(null, deleting, creating, updating);
    }

    /**
     * @param clazz       - the class to flush - clazz == null for all objects
     * @param deleting    - indicate whether to delete the removed objects
     * @param creating    - indicate whether to create the new objects
     * @param updating    - indicate whether to update the modified objects
     * @return flusher - the flusher used to flush the cache.
     */
    public Flusher flush(Class clazz, boolean deleting, boolean creating, boolean updating) throws WTException{
        Flusher flusher = new Flusher(this, deleting, creating, updating);
        flusher.addCacheObjects(getCacheObjects(clazz));
        flusher.prepare();
        flusher.execute();
        return flusher;
    }

    /**
     * refreshes all cached objects that are not persisted.
     */
    public void refreshCreatedObjects() throws WTException {
    	// refresh
    	Iterator it = objectsByCacheId.values().iterator();
    	while (it.hasNext()) {
    		CacheObject cacheObject = (CacheObject)it.next();
    		if (!cacheObject.isPersisted()) {
    			cacheObject.refresh();
    		}
    	}
    }

    /**
     * Dumps all cached documents and family tables
     */
    public void dump() throws WTException{
        dump(System.out, null);
    }

    public void dump(String message) throws WTException{
    	dump(System.out, message);
    }

    public void dump(PrintStream out) throws WTException{
    	dump(out, null);
    }

    public void dump(PrintStream out, String message) throws WTException{

    	if (message != null) {
    		out.println(message);
    	}

    	// Dumping documents
		String tabs = "  ";
		out.println("documents {");
		Iterator cacheDocumentIt = getCacheDocuments().iterator();
		while (cacheDocumentIt.hasNext()){
			CacheDocument cacheDocument = (CacheDocument) cacheDocumentIt.next();
			cacheDocument.dump(out, tabs);
		}
		out.println("}");

		// dumping family tables
		out.println("familyTables {");
		Iterator cacheFamilyTableIt = getCacheFamilyTables().iterator();
		while (cacheFamilyTableIt.hasNext()){
			CacheFamilyTable cacheFamilyTable = (CacheFamilyTable) cacheFamilyTableIt.next();
			cacheFamilyTable.dump(out, tabs);
		}
		out.println("}");

    }

    // returns the EPMDocuments of the cached documents that are new

    public Collection getNewDocuments() throws WTException {

    	Collection newDocuments = new ArrayList();

        Iterator it = getNewCacheDocuments().iterator();

        while(it.hasNext()) {
    		CacheDocument cacheDocument = (CacheDocument) it.next();
    		newDocuments.add(cacheDocument.getDocument());
    	}

    	return newDocuments;
    }

    public Collection getNewCacheDocuments() throws WTException {

    	Collection newCacheDocuments = new ArrayList();

    	Iterator it = getCacheDocuments().iterator();

    	while(it.hasNext()) {
    		CacheDocument cacheDocument = (CacheDocument) it.next();
    		if (cacheDocument.isNew()) {
    			newCacheDocuments.add(cacheDocument);
    		}
    	}

    	return newCacheDocuments;
    }

    /**
     * abstract base class to be used for iterating over cache objects.
     * implementations provide the process() method that is called for each cache object.
     *
     * Example:
     *    CacheIterator iterator = new CacheIterator(cacheObjects) {
     *      public void process(CacheObject cacheObject) throws WTException {
     *      // do something with each object
     *      }
     *    };
     *    iterator.execute();
     */
    public static abstract class CacheIterator {

        private Collection cacheObjects = null;

        /**
         * Constructor.
         * @param cacheObjects - a collection of cache objects to iterate over.
         */
        public CacheIterator(Collection cacheObjects) {
            this.cacheObjects = cacheObjects;
        }

        /**
         * executes the iterator on all the cacheObjects.
         */
        public void execute() throws WTException{
            Iterator it = cacheObjects.iterator();
            while (it.hasNext()) {
                CacheObject cacheObject = (CacheObject) it.next();
                process(cacheObject);
            }
        }

        /**
         * abstract process method that implementations must override.
         * @param cacheObject - the object to process.
         */
        abstract public void process(CacheObject cacheObject) throws WTException;
    }

    /*
     ***
     * Inner classes
     ***/

    /**
     * Wraps an ObjectReference that is refreshed with the persistable of a CacheObject
     */
    public static class CacheObjectReference {

        private ObjectReference reference = null;
        private CacheObject target = null;


        /**
         * Constructs a new CacheObjectReference
         *
         * @param reference the ObjectReference to wrap
         * @param target the CacheObject to which the target refers
         *
         * @throws EPMException if <code>reference</code> or <code>target</code> is null.
         */
        public CacheObjectReference(ObjectReference reference, CacheObject target) throws WTException {
            if (reference == null)
                throw new EPMException("CacheObjectReference: reference can not be null.");
            if (target == null)
                throw new EPMException("CacheObjectReference: target can not be null.");

            this.reference = reference;
            this.target = target;
        }
        public static CacheObjectReference create(ObjectReference reference, CacheObject target) throws WTException {
        	return new CacheObjectReference(reference, target);
        }

        public CacheObject getTarget() {
            return target;
        }

        /**
         * Refreshes the wrapped ObjectReference's persistable object with the persisted counterpart
         * of the CacheObject target.
         *
         * @throws EPMException if the persistable target of the target cache object is not persistent.
         */
        public void refresh() throws WTException {
            Persistable persistable = target.getPersistableObject();
            if (!PersistenceHelper.isPersistent(persistable))
                throw new EPMException("CacheObjectReference.refresh(): target is not persistent.");

            reference.setObject(persistable);
        }

         // Object

        public String toString() {
            return target.toString();
        }
    }

    public static class CacheDocument extends wt.epm.upload.CacheDocument {


        /**
         * Constructor
         * @param document - the cached EPMDocument.
         */
        public CacheDocument(CacheObjectOwner owner, EPMDocument document) throws WTException{
            super(owner, document);
        }

        private String number;

        void setNumber(String param){
			this.number = param;		}
        String getNumber(){
        	return number;
        }
    }

    public static class CacheFamilyTable extends wt.epm.upload.CacheFamilyTable {

        /**
         * Constructor
         *
         * @param cacheOwner - cache that created it
         * @param doc - persistable family table
         */
        public CacheFamilyTable(Cache cacheOwner, EPMFamilyTable doc) throws WTException {

        	super(cacheOwner, doc);
        }

    }


    public static class CacheChoice extends wt.epm.upload.CacheChoice {
    	public CacheChoice(CacheObjectOwner owner, Choice choice, String choiceName) throws WTException {
            super(owner, choice, choiceName);
        }
    }

    public static class CacheWTPartMaster extends wt.epm.upload.CacheWTPartMaster {
    	public CacheWTPartMaster(CacheObjectOwner owner, WTPartMaster master) throws WTException {
    		super(owner, master);
    	}

    }


	void cacheWTPartMaster(WTCollection partMasters) throws WTException
	{
		Iterator it = partMasters.persistableIterator();
		while (it.hasNext())
		{
			WTPartMaster  master = (WTPartMaster) it.next();
			this.cacheObject(new CacheWTPartMaster(this, master));
		}
	}

    private Collection addTo(Collection col, Collection adj) {

    	Collection rescol = null;
    	// A null col together with a null adj throws NullPointerException. When col is non-null it
    	// is changed in place and returned.
    	if (col == null) {
    		rescol = new ArrayList(adj);
    	}
    	else {
    		if (adj != null) {
    			col.addAll(adj); // we do not guarantee that here there are no duplications
    		}
    		rescol = col;
    	}

    	return rescol;
    }

     public Collection getModifiedDocuments() throws WTException {
        return getCacheObjects(new Filter() {
            public boolean accept(CacheObject cacheObject) {
                if (cacheObject instanceof CacheDocument && cacheObject.isSavedMarkedAsModified()) {
                	return true;
                }
                return false;
            }
    });
}

    public Collection getCreatedDocuments() throws WTException {
        return getCacheObjects(new Filter() {
            public boolean accept(CacheObject cacheObject) {
                if (cacheObject instanceof CacheDocument && cacheObject.isSavedMarkedAsCreated() ) {
						return true;
                }
                return false;
            }
    });
    }

    /**
     * This is the core method for handling duplicate numbers.
     * If a new document has a number that already exists in the db, a temporary number is set on it to avoid the duplicate number db error.
     *
     * In addition, it keeps track of the temporary number and the duplicate number in a Map, which is needed later
     * */
    public Map<String, String> querryAndCacheSameNumberInformation() throws WTException
    {
		Collection docs = getCacheDocuments();
		Map <String, HashSet<CacheDocument>> number2Doc = new HashMap<String, HashSet<CacheDocument>>();
		HashSet<CacheDocument> lSet = null;

		Iterator cacheDocumentIt = docs.iterator();

		while(cacheDocumentIt.hasNext())
		{
			CacheDocument cacheDocument = (CacheDocument)cacheDocumentIt.next();

			// Documents already in the database keep their numbers. Only new documents are checked
			// for clashes.
			if((PersistenceHelper.isPersistent(cacheDocument.getDocument()))) {
				continue;
			}

			EPMDocument doc = cacheDocument.getDocument();
 			if (doc.getNumber()==null) {
 				if (logger.isDebugEnabled()) {
				logger.debug("Document number has been set to null");
				}continue;
			}
			if(number2Doc.get(doc.getNumber())==null)
			{
				lSet = new HashSet<CacheDocument>();
				lSet.add(cacheDocument);
				number2Doc.put(doc.getNumber(), lSet);
			}else {
				number2Doc.get(doc.getNumber()).add(cacheDocument);
			}
		}
		Collection<String> allNumbersSet = number2Doc.keySet();

		if(allNumbersSet!=null && !allNumbersSet.isEmpty()) {
			QuerySpec spec= new QuerySpec();
			int ndxDMK = spec.addClassList(EPMDocumentMasterKey.class, false);
			spec.appendSelect(new ClassAttribute(EPMDocumentMasterKey.class,"key"),new int[] { ndxDMK }, false);
			// The numbers are matched against the master keys in one namespace: the project
			// container for project workspaces, otherwise the exchange container.
			spec.appendSearchCondition(new SearchCondition(EPMDocumentMasterKey.class,"key",(String[])allNumbersSet.toArray(new String[allNumbersSet.size()]),false,false));
            if(EPMContainerHelper.isProject(WTContainerRef.newWTContainerRef((ObjectIdentifier) workspace.getContainerReference().getKey()))){
	            spec.appendAnd();
	            spec.appendSearchCondition
	                    (new SearchCondition
		                    (EPMDocumentMasterKey.class,"namespaceReference.key.id","=",
		                     PersistenceHelper.getObjectIdentifier(workspace.getContainerReference().getObject()).getId()));
            }else{
            	spec.appendAnd();
	            WTContainerRef wtContainerReference = WTContainerHelper.service.getExchangeRef();
	            spec.appendSearchCondition
	                    (new SearchCondition
		                    (EPMDocumentMasterKey.class,"namespaceReference.key.id","=",
		                    		wtContainerReference.getObjectId().getId()));
            }

			spec.setAdvancedQueryEnabled(true);
			QueryResult qr = PersistenceHelper.manager.find(spec);

			int startIndex = 0;
			String principal = null;
			String tempNumber = null;
			while(qr != null && qr.hasMoreElements()) {
				Object[] o = (Object[])qr.nextElement();
				String duplicateNumber = String.valueOf(o[0]);
				HashSet<CacheDocument> duplicateCDSet = number2Doc.get(duplicateNumber);
				principal = SessionHelper.manager.getPrincipal().getIdentity();
				// the temporary number is the principal name followed by the current time
				if (duplicateCDSet != null && duplicateCDSet.size() > 0) {
					// The temporary number is the principal's identity plus the current millis
					// plus a counter. For example, "jdoe" at 1000 ms with counter 0 gives
					// "jdoe1000", and the next clash gives "jdoe1001". The counter keeps numbers
					// distinct within one call.
					tempNumber = principal+(System.currentTimeMillis()+(startIndex++));
					if (logger.isDebugEnabled()) {
						logger.debug("generated tempNumber="+tempNumber +" for duplicate Number="+duplicateNumber);
					}
					for (CacheDocument document : duplicateCDSet) {
						try {
							newNumber2OldNumber.put(tempNumber.toUpperCase(), duplicateNumber);						
							if (logger.isDebugEnabled()) {
								logger.debug("newNumber2OldNumber="+newNumber2OldNumber);
							}
							// Every new document with the same duplicate number gets the same
							// temporary number.
							document.getDocument().setNumber(tempNumber);
						} catch (WTPropertyVetoException e) {
							throw new WTException(e);
						}
					}
				}
			}
		}
		return newNumber2OldNumber;
    }

    public interface IDManaged {
        String getCacheID() throws WTException;
    }

    public interface Named {
        String getCacheScope() throws WTException;

        String getCacheName() throws WTException;
    }

    public interface Mastered {
        CacheId getMasterCacheId() throws WTException;
    }

    public interface Iterated {
        CacheId getMasterCacheId() throws WTException;

        boolean isCheckedOut() throws WTException;
    }

    public interface UndoCheckoutDependent {
        boolean isUndoCheckoutDeleted(WTCollection objects) throws WTException;
    }
}
