package wt.inf.template.containercopy;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.template.ContainerCopyHandler;
import wt.inf.template.ContainerCopyWorklist;
import wt.inf.template.WTContainerTemplateException;
import wt.inf.template.WorklistDrivenCopier;
import wt.pds.PDSObjectInput;
import wt.projmgmt.admin.Project2;
import wt.util.WTException;

/**
 * Aggregates and manages state across successive calls to <CODE>copyObjects</CODE>. This
 * <CODE>wt.inf.template.WorklistDrivenCopier</CODE> plugs the items of a
 * <CODE>wt.inf.template.ContainerCopyWorklist</CODE> into the ordered series of
 * <CODE>wt.inf.template.ContainerCopyHandler</CODE>s as dictated by the registered script.
 *
 */
public abstract class AbstractWorklistDrivenCopier implements WorklistDrivenCopier, Externalizable {
	private static final java.lang.String RESOURCE = "wt.inf.template.containercopy.containercopyResource";
	private static final java.lang.String CLASSNAME = AbstractWorklistDrivenCopier.class.getName();

	/** UID uniquely specifing the Class  */
	static final long serialVersionUID = 1L;

	/** Version uniquely specifing the Class  */
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	/** Version uniquely specifing a previous Class version  */
	protected static final long OLD_FORMAT_VERSION_UID = 3117718221301779893L;

	/**
	 * The registry is built once when this class loads and is shared by every copier instance, so
	 * all copiers see the same script orders and handler classes.
	 */
	private final static FileBasedCopyRegistry registry;
	private Class contClass;
	private String currScript;

	//Translate the execution context's source object into the
	//target objects - mapped by their symbols.
	private Object oidLock = new Object();
	private Map oidMap = new HashMap();

	//A single symbol's target can result in a collection
	//objects. This facilitates that collection.
	private Object listLock = new Object();
	private Map listMap = new HashMap();

	//The worklist items can store Objects for each item of their
	//processing whether or not those objects are persisted.
	//This facilitates the caching of those items explicitly.
	//This way the item can refer back to the unsaved object in a
	//subsequent step.
	private Object cacheLock = new Object();
	private Map cacheMap = new HashMap();

	static {
		// If reading the registry files fails, this class cannot be initialized: the first use
		// throws ExceptionInInitializerError and later uses get NoClassDefFoundError.
		try {
			registry = new FileBasedCopyRegistry();
		} catch (Throwable throwable) {
			throwable.printStackTrace(System.err);
			throw new ExceptionInInitializerError(throwable);
		}
	}

	public AbstractWorklistDrivenCopier() {
	}

/** Evolution logic for older Versions of the Class   */

	private boolean readOldVersion(ObjectInput is, long oldVersion, boolean rowRequest, boolean jdbcRequest)
	    throws IOException, ClassNotFoundException  {

	boolean foundOldVersion = true;
	// The old format wrote only its version number, so there is nothing more to read. Any other
	// unknown version is rejected with InvalidClassException.
	if ( oldVersion == OLD_FORMAT_VERSION_UID) {
	 // the old format carries no further data
       }
	else  {
	throw new InvalidClassException ( CLASSNAME,
	                "Local class not compatible: " +
	                "stream classdesc externalizationVersionUID=" + oldVersion +
	                " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

	return foundOldVersion;
	}

	/**
	 * Only the version marker is written. The container class, the script id and the three maps
	 * are not serialized, so a deserialized copier starts with empty maps and no script.
	 */
	public void writeExternal(ObjectOutput out)  throws IOException  {
		out.writeLong(EXTERNALIZATION_VERSION_UID);

	}

	public void readExternal(ObjectInput is)
       throws IOException, ClassNotFoundException {

       // The leading long selects the evolution path in readVersion.
       long oldVersion = is.readLong();
       readVersion((AbstractWorklistDrivenCopier)this, is , oldVersion,
                             false /*rowRequest */, false /* jdbcRequest */);
       }


/** * Evolution logic for version = EXTERNALIZATION_VERSION_UID  */

		private boolean readVersion957977401221134810L(ObjectInput is, long readVersion, boolean rowRequest)
       throws IOException, ClassNotFoundException {
           boolean foundReadVersion = true;
           return foundReadVersion;
	}


	protected boolean readVersion ( AbstractWorklistDrivenCopier wdc, ObjectInput is,
	        long readVersion, boolean rowRequest, boolean jdbcRequest)
	                                throws IOException, ClassNotFoundException  {
	        boolean foundReadVersion = true;
	        if 	(readVersion == EXTERNALIZATION_VERSION_UID) {
	        	foundReadVersion = this.readVersion957977401221134810L(is,
				readVersion, jdbcRequest);
						} else  {
				//For previous external versions of the same class
				foundReadVersion =	readOldVersion(is,
				readVersion, rowRequest, jdbcRequest);
				// When an old-format object is read from persistent storage, a rewrite in the
				// current format is requested.
				if (is instanceof PDSObjectInput) {
	              EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();}
			}

	return foundReadVersion;
                }

	public WTContainerRef copyObjects(WTContainerRef from,
					   WTContainerRef to,
					   ContainerCopyWorklist worklist)  throws WTException {
		// The worklist's own to-do list is changed in place, so items appended here remain in it
		// after this call.
		List toDo = worklist.getToDoList();
		WTContainer realContainer = (WTContainer)from.getObject();
		// Team managed containers also copy the shared team.
		if ( realContainer instanceof ContainerTeamManaged  ) {
	       // Appending ignores position, because the final order comes from the script's
	       // registered order. Items that the script does not list are dropped.
	       toDo.add("doSharedTeam");
		}
		// Projects whose project plan is copied also copy the plan.
		if  ( realContainer instanceof Project2) {
		// "doPlan" is added only when "doProjectPlan" was already requested for a Project2 source.
		if( toDo.contains("doProjectPlan")) {
		   toDo.add("doPlan");
           }}

		// initializeScript must have run first so that contClass and currScript select the right
		// script.
		List massagedList = registry.massageToDoList(contClass, currScript,toDo);

		WTContainerRef newCont = to;
		// Each handler receives the container reference returned by the previous handler, and the
		// last one returned is the result.
		for(Iterator iterator = massagedList.iterator(); iterator.hasNext();)
		{
			String workItem = (String)iterator.next();
			ContainerCopyHandler copyHandler = registry.getCopyHandler(contClass, workItem.trim(), currScript);
			// Each item gets a new handler instance. All of them share this copier, so values
			// stored in one step can be read in later steps.
			copyHandler.setCopier(this);
			copyHandler.setWorklist(worklist);
			//The same copier is plugged into each copy handler to maintain state.
			newCont = copyHandler.copyObjects(from, newCont, worklist);
		}
		return newCont;

	}

	/**
	 * Used to hold data from one item to the next during processing of an execution context.
	 *
	 * @exception WTException if the operation could not be performed.
	 */
	public void cacheValue(Object key, Object value) throws WTException {

		synchronized(cacheLock) {
			// Any earlier value for the key is replaced, so a later item overwrites an earlier
			// one.
			cacheMap.remove(key);
			cacheMap.put(key, value);
		}
	}

	/**
	 * Retreives an object cached from a previous <CODE>ContainerCopyWorkitem</CODE>.
	 *
	 * @exception WTException if the operation could not be performed.
	 */
	public Object getCacheValue(Object key) throws WTException {
		synchronized(cacheLock) {
			return cacheMap.get(key);
		}
	}

	/**
	 * Returns the <CODE>ObjectIdentifier</CODE> of the target Object
	 * that a ContainerCopyHandler generated for the given source key.
	 *
	 * The <CODE>ObjectIdentifier</CODE> values are maintained by this class.
	 *
	 * @exception WTException if the operation could not be performed.
	 */
	public ObjectIdentifier getTargetOid(Object key) throws WTException {
		synchronized(oidLock) {
			return (ObjectIdentifier)oidMap.get(key);
		}
	}

	/**
	 * Stores the <CODE>ObjectIdentifier</CODE> Object value later retrieved
	 * through <CODE>getTargetOid(Object key)</CODE>.
	 *
	 * @exception WTException if the operation could not be performed.
	 */
	public void putTargetOid(Object key, ObjectIdentifier oid) throws WTException {
		synchronized(oidLock) {
			// The last write for a key wins.
			oidMap.put(key, oid);
		}
	}

	/**
	 * Provides a list into the worklist runtime environment for ContainerCopyHandler instances
	 * that migrate persisted objects via their WTObject service api. This a place for those items
	 * to provide a collection of return values that reference those newly created wtObjects.
	 *
	 * The new <CODE>Object</CODE> value is maintained by this class.
	 *
	 * @exception WTException if the operation could not be performed.
	 */
	public void addValueToList(Object key, Object value) throws WTException {
		synchronized(listLock) {
			// Values collect per key in insertion order, and the first add creates the list.
			List list = (List)listMap.get(key);
			if(list == null) {
				list = new ArrayList();
			} else {
				listMap.remove(key);
			}
			list.add(value);
			listMap.put(key, list);
		}
	}

	/**
	 * Allows a ContainerCopyHandler to get a list of target instances that have been migrated
	 * from an old persisted wtObject. This allows the cross handler communication necessary when
	 * a source item brings over more than one.
	 *
	 *
	 * @exception WTException if the operation could not be performed.
	 */
	public List getValueList(Object key) throws WTException {
		synchronized(listLock) {
			//Unsafe unless List is copied out.
			return	(List)listMap.get(key);
		}
	}

	/**
	 * Called at the beginning of process inorder to set the container class for registry lookups.
	 * Approp WTContainer type for ContainerCopyHandler Class for each item.
	 *
	 * @exception WTException if the operation could not be performed.
	 */
	public void initializeScript(WTContainerRef contRef, String scriptId) throws WTException {
		try {
			// This stores the concrete runtime class of the referenced container, not a supertype.
			// Registry lookups match the class name given in the script file exactly.
			contClass = Class.forName(contRef.getReferencedContainer().getClass().getName());
			currScript = scriptId;
		} catch(ClassNotFoundException e) {
			throw new WTContainerTemplateException(e);
		}

	}

}
