package wt.ixb.objectset.handlers.navigator;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.ixb.objectset.ObjectSetHelper;
import wt.ixb.objectset.ObjectVisitor;
import wt.ixb.objectset.PagedObjectVisitor;
import wt.ixb.objectset.WTHashSet;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionReference;

/**
 * Used to iterate a pbo navigation
 * 
 */
public class GeneralNavigatorIterator {
	
	private GeneralNavigator navigator;
	private Vector visitedObs;
	private WTHashSet newObs;
	private Hashtable rulesForClass;
	private static ConcurrentHashMap<String, Boolean> VERSION_REF_CACHE = null;
	private static final Lock lock = new ReentrantLock();
	
	public GeneralNavigatorIterator(GeneralNavigator navigator) {
		this.navigator = navigator;
	}
	
	/**
	 * Navigate the pbo tree with the navigation rulesets defined in the pbo definition,
	 * starting at the top level object.
	 * Every found object is passed to the visitor.
	 * 
	 * @param visitor a visitor that is called for every found object
	 */
	protected Enumeration iterate(ObjectVisitor visitor) throws WTException {
		
				visitedObs = new Vector();
				newObs = new WTHashSet();

				// init
				initRulesForClass();
				
				// put top level obj on newObj set.
				newObs.add(navigator.topLevelObject);
				Persistable obj;

				// while newObs set is not empty
				while (true) {
					// A fresh iterator is taken each pass because newObs is modified during the
					// loop; the loop ends only when newObs is empty.
					Iterator iterator = newObs.iterator();
					if (!iterator.hasNext())
						break;

					obj = (Persistable) iterator.next();
					LogHelper.userLog("28", IxbHndHelper.getDisplayIdentityForIxb(obj), 10);
					// remove from newObj set
					newObs.remove(obj);

					// run visitor
					if (visitor != null)
						visitor.visit(obj);

					// put on elaborated set
					visitedObs.addElement(PersistenceHelper.getObjectIdentifier(obj).getStringValue());
					
					// traverse links and fk to find related object.
					// add the found objects on newObs set
					// newObj set will be traversed in the main loop
					navigate(obj);
				}

				// The enumeration holds object identifier strings in visiting order, not the
				// objects themselves.
				return visitedObs.elements();

	}
	
	/**
	 * Traverses the pbo with the navigation rulesets defined in the pbo definition one steps
	 * If the found object is not in the visited object list then it is called.
	 * 
	 * @param visitor a visited that is called for every found object
	 */
	protected Enumeration iterateOneLevel(ObjectVisitor visitor, Persistable obj) throws WTException {
		// init Data Structure
		visitedObs = new Vector();
		newObs = new WTHashSet();
		
		// parse ixb and init
		initRulesForClass();
		
		// traverse one links and fk to find related object.
		// add the found objects on newObs set
		// newObj set will be traversed in the main loop
		navigate(obj);
		
		// run visitor
		if (visitor != null) {
			// Only objects found one step from obj are visited, and obj itself is not; visitedObs
			// stays empty, so the returned enumeration is empty.
			for (Persistable foundObject : (Iterable<Persistable>) newObs) {
				visitor.visit(foundObject);
			}
		}
		
		return visitedObs.elements();

	}
	
	/**
	 * Traverses the pbo with the navigation rulesets defined in the pbo definition.
	 * If the found object is not in the visited object list then it is added to the new objects.
	 * 
	 * @param obj the object to navigate from
	 */
	protected void navigate(Persistable obj) throws WTException {
		logDev("++++++ entering GeneralNavigatorIterator/navigate(), obj is " + obj + "; navigator: " + navigator);
		// invoke external custom java code. 
		Enumeration navigateResultElmnts = navigator.navigate(obj);
		
		// if custom java is specified, put the result to be elaborated list.
		if (navigateResultElmnts != null)
			elaborateNewObjects(navigateResultElmnts);
		
		// navigate object through links and fk. rules are specified by ixb
		else {
			// Rules come from every registered class the object's class is assignable to, so rules
			// for a superclass or interface also apply.
			Enumeration rules = getRulesForClass(obj.getClass());
			while (rules.hasMoreElements()) {
				IxbElement rule = null;
				// The lock guards access to the shared IxbElement structures; it is static, so it
				// serializes such access across all instances.
				lock.lock();
                try {
                	rule = (IxbElement) rules.nextElement();
                } finally {
                	lock.unlock();
                }
				Iterator result = navigateBy(obj, rule).iterator();

				// elaborate result and find further object to process
				elaborateNewObjects(iteratorToEnum(result));
			}
		}
	}
	
	/**
	 * Traverses the find objects according the given rule
	 * 
	 * @param obj current object
	 * @param ruleElem ruleset for finding related objects
	 */
	protected WTHashSet navigateBy(Persistable obj, IxbElement ruleElem) throws WTException {
		Enumeration traversors;
		lock.lock();
		
		try {
			traversors = ruleElem.getElement("go").getElements();
		} finally {
			lock.unlock();
		}

		// parse object with traversor list, the seed is obj;
		WTHashSet seed = new WTHashSet();
		seed.add(obj);
		// Each traversor maps the whole current seed set to a new set, so the traversors of one
		// rule form a chained path starting at obj.
		while (traversors.hasMoreElements()) {
			IxbElement traversor = null;
			String tag = null;
			lock.lock();
			
			try {
				traversor = (IxbElement) traversors.nextElement();
				tag = traversor.getTag();
			} finally {
				lock.unlock();
			}

			if (tag.equals("fromForeignKey"))
				seed = navigateFromForeignKey(seed, traversor);
			else if (tag.equals("toForeignKey"))
				seed = navigateToForeignKey(seed, traversor);
			else if (tag.equals("byLink"))
				seed = navigateByLink(seed, traversor);
			else if (tag.equals("byMethod"))
				seed = navigateByMethod(seed, traversor);
			else
				LogHelper.devError("Unknown tag=<" + tag + ">");
		}

		return seed;
	}
	
	/**
	 * Follows the foreign key getter of each start object to its target object.
	 * After traversing, the target object will be put in WTHashSet result;
	 * 
	 * @param seed the start objects
	 * @param ixbElm contains the target class and getter method name
	 */
	private WTHashSet navigateFromForeignKey(WTHashSet seed, IxbElement ixbElm)
			throws WTException {

		WTHashSet resultSet = new WTHashSet();

		for (Persistable obj : (Iterable<Persistable>) seed) {
			// find target object via fk
			Enumeration result = navigateFromForeignKey(obj, ixbElm);
			putAll(resultSet, result);
		}

		return resultSet;
	}
	
    /**
     * Traverse all objects with foreign key.
     * After traversing, the target object will be put in WTHashSet result;
     * 
     * @param seed the start objects
     * @param ixbElm foreign key name and target class to use
     */
	private WTHashSet navigateToForeignKey(WTHashSet seed, IxbElement ixbElm)
			throws WTException {

		WTHashSet resultSet = new WTHashSet();

		for (Persistable obj : (Iterable<Persistable>) seed) {

			// find foreign objects via fk
			QueryResult foreignObjectResult = navigateToForeignKey(obj, ixbElm);
			WTSet foreignObjectSet = new wt.fc.collections.WTHashSet(foreignObjectResult);

			// if link is available, check whether the link is created in
			// personal cabinet or working copy or not
			WTCollection linkCollection = foreignObjectSet
					.subCollection(ObjectToObjectLink.class, true);

			// Links are refreshed before putAll inspects them, so the personal cabinet and working
			// copy checks see current link state.
			if (!linkCollection.isEmpty()) {

				// reload link to make sure the link analysis result is
				// up-to-dated and correct
				RefreshSpec refreshSpec = new RefreshSpec();
				try {
					// The numeric link action is passed to RefreshSpec unchanged; a veto is
					// rethrown as a WTException.
					refreshSpec.setLinkAction(64);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				linkCollection = CollectionsHelper.manager.refresh(
						linkCollection, refreshSpec);

				// find links which are not created from
				// personal cabinet nor working copy, put it into resultSet
				putAll(resultSet, Collections.enumeration(linkCollection
						.persistableCollection()));
			}
			
			// if link is unavailable, check whether the object is created in
			// personal cabinet or working copy or not
			foreignObjectSet.removeAll(linkCollection);
			
			// find objects not created from personal cabinet nor working copy,
			// put it into resultSet
			if (!foreignObjectSet.isEmpty())
				putAll(resultSet, Collections.enumeration(foreignObjectSet.persistableCollection()));
		}

		return resultSet;
	}

	/**
	 * Traverses by the method given from a set of start objects to end objects,
	 * and does a subtraction. 
	 * @param seed
	 * @param ixbElm
	 */
	private WTHashSet navigateByMethod(WTHashSet seed, IxbElement ixbElm)
			throws WTException {

		WTHashSet resultSet = new WTHashSet();

		for (Persistable obj : (Iterable<Persistable>) seed) {

			// find object by method
			Enumeration results = navigateByMethod(obj, ixbElm);
			
			// remove duplication objects
			putAll(resultSet, results);
		}

		return resultSet;

	}

	/**
	 * Traverses all link objects and their target objects
	 * from a set of start objects to end objects, and does a subtraction. 
	 * @param seed
	 * @param ixbElm
	 */
	private WTHashSet navigateByLink(WTHashSet seed, IxbElement ixbElm)
			throws WTException {

		WTHashSet resultSet = new WTHashSet();

		for (Persistable obj : (Iterable<Persistable>) seed) {

			// find object via link
			Enumeration results = navigateByLink(obj, ixbElm);
			putAll(resultSet, results);
		}
		return resultSet;
	}
	
	
	private void putAll(WTHashSet resultSet, Enumeration results)
			throws WTException {

		Persistable target;

		while (results.hasMoreElements()) {

			target = (Persistable) results.nextElement();

			// Links are filtered by the objects they join, plain objects by their own location; a
			// link is never tested with the object check.
			boolean isLinkLinkingObjInPersonalCabinetOrWorkingCopy = target instanceof ObjectToObjectLink ? ObjectSetHelper
					.isLinkLinkingObjInPersonalCabinetOrWorkingCopy((ObjectToObjectLink) target)
					: false;

			boolean isObjectInPersonalCabinetOrWorkingCopy = !(target instanceof ObjectToObjectLink)
					&& ObjectSetHelper.isWorkingCopyOrInPersonalCabinet(target);

			// Targets in a personal cabinet or that are working copies are never added, so
			// navigation does not continue through them.
			if (!isLinkLinkingObjInPersonalCabinetOrWorkingCopy
					&& !isObjectInPersonalCabinetOrWorkingCopy &&
					// make it unique with hashSet
					!resultSet.contains(target))

				resultSet.add(target);

		}

	}
	
	private Enumeration navigateFromForeignKey (Persistable obj, IxbElement ixbElm) throws WTException {
		String targetClassName = null;
		String getMethodName = null;

		lock.lock();
		try {
			targetClassName = ixbElm.getValue("targetClass");
			getMethodName = ixbElm.getValue("getMethodName");
		} finally {
			lock.unlock();
		}

		Enumeration result = null;
		try {
			result = navigateFromForeignKey(obj, Class
					.forName(targetClassName), getMethodName);
		} catch (Exception e) {
			LogHelper.devExc(e, "navigateFromForeignKey targetClassName="
					+ targetClassName + ".");
		}

		return result;
	}
	
	private QueryResult navigateToForeignKey (Persistable obj, IxbElement ixbElm) throws WTException {
		String targetClassName = null;
		String foreignKeyName = null;
		lock.lock();
		
		try {
            targetClassName = ixbElm.getValue("targetClass");
            foreignKeyName = ixbElm.getValue("foreignKeyName");
		} finally {
			lock.unlock();
		}

		QueryResult result = null;
		try {
			result = navigateToForeignKey(obj, Class
					.forName(targetClassName), foreignKeyName);
		} catch (Exception e) {
			LogHelper.devExc(e, "navigateToForeignKey targetClassName="
					+ targetClassName + ", foreignKeyName=" + foreignKeyName
					+ ".");
		}

		return result;
	}
	
	private Enumeration navigateByLink(Persistable obj, IxbElement ixbElm) throws WTException {
		String linkClassName = null;
		String roleName = null;

		lock.lock();
		
		try {
			linkClassName = ixbElm.getValue("linkName");
			roleName = ixbElm.getValue("roleName");
		} finally {
			lock.unlock();
		}

		Enumeration result = null;
		try {
			result = navigateByLink(obj, Class
					.forName(linkClassName), roleName);
		} catch (Exception e) {
			LogHelper.devExc(e, "navigateByLink linkClassName="
					+ linkClassName + ".");
		}

		return result;
	}
	
    private Enumeration navigateByMethod(Persistable obj, IxbElement ixbElm) throws WTException {
	   	String methodName = null;
    	lock.lock();
    	
        try {
            methodName = ixbElm.getValue("method");
        } finally {
        	lock.unlock();
        }
        
    	Enumeration result = null;
    	try {
    		Class[] parameterTypes = {Persistable.class};
    		Method method = navigator.getClass().getMethod(methodName, parameterTypes);
    		Object[] arguments = {obj};
    		result = (Enumeration) method.invoke(navigator, arguments);
    	} catch (Exception e) {
        	LogHelper.devExc(e, "navigateByMethod className=" + navigator.getClass().getName() + ", methodName="
                    + methodName + ".");
    	}
        return result;
    }

	/**
	 * Queries all objects of the target class whose foreign key refers to the given object.
	 * If the object is iterated and the foreign key is a version reference, the branch id is compared.
	 * 
	 * @param obj the referenced object
	 * @param targetClass the class holding the foreign key
	 * @param foreignKeyName name of the foreign key attribute
	 * 
	 * @return the referring objects
	 */
	private QueryResult navigateToForeignKey(Persistable obj, Class targetClass,
			String foreignKeyName) throws WTException {
		QuerySpec querySpec = new QuerySpec(targetClass);
		// A version reference is matched on branch id rather than object id, so referring objects
		// are found for every iteration of the same branch, not only the exact iteration passed
		// in.
		if (obj instanceof Iterated && isVersionReference(targetClass, foreignKeyName)) {
			querySpec.appendWhere(new SearchCondition(targetClass,
					foreignKeyName + "." + "key.branchId", "=",
					VersionControlHelper.getBranchIdentifier((Iterated) obj)), new int[] {0});
		} else {
			querySpec.appendWhere(new SearchCondition(targetClass,
					foreignKeyName + "." + "key", "=",
					PersistenceHelper.getObjectIdentifier(obj)), new int[] {0});
		}
		return PersistenceHelper.manager.find((StatementSpec) querySpec);
	}

	/**
	 * Checks whether the named field of the class or one of its superclasses is a version reference.
	 * Results are cached per class and field name.
	 */
	private static boolean isVersionReference(Class<?> cl, String fieldName) {
		if (cl != null && fieldName != null) {
			String cacheKey = cl.getName() + "|" + fieldName;
			// The cache is created lazily without the lock; two threads may each create a map and
			// one thread's entries may be lost, which only costs a repeated reflection lookup.
			if (VERSION_REF_CACHE == null) {
				VERSION_REF_CACHE = new ConcurrentHashMap<>();
			} else if (VERSION_REF_CACHE.containsKey(cacheKey)) {
				return VERSION_REF_CACHE.get(cacheKey).booleanValue();
			}
			boolean isVersionRef = false;
			try {
				Field field = null;
				// getDeclaredField only sees fields declared on one class, so the loop walks up
				// the superclasses until the field is found or Object's parent (null) is reached.
				while (cl != null && field == null) {
					try {
						field = cl.getDeclaredField(fieldName);
					} catch (NoSuchFieldException e) {
						cl = cl.getSuperclass();
					}
				}
				// A field that exists on no class in the chain counts as not a version reference,
				// and that negative result is cached too.
				isVersionRef = field != null && VersionReference.class.isAssignableFrom(field.getType());
			} catch (Throwable e) {
				// any reflection failure counts as no version reference
			}
			// Both outcomes are cached under "className|fieldName", so each class and field pair
			// is reflected at most once per cache.
			VERSION_REF_CACHE.put(cacheKey, isVersionRef);
			return isVersionRef;
		}
		return false;
	}

	/**
	 * Gets the object referenced by the given getter and queries it as the target class.
	 * A referenced object that no longer exists gives an empty result.
	 * 
	 * @param obj the start object
	 * @param targetClass the class of the referenced object
	 * @param getMethodName name of the getter returning the referenced object
	 * 
	 * @return the referenced object
	 */
	private QueryResult navigateFromForeignKey(Persistable obj, Class targetClass,
			String getMethodName) throws WTException {
		try {
			Method getMethod = obj.getClass().getMethod(getMethodName);
			Object[] arguments = new Object[0];
			Persistable target;
			try {
				target = (Persistable) getMethod.invoke(obj, arguments);
			} catch (Exception e) {
				// A referenced object deleted after the start object was loaded surfaces as an
				// ObjectNoLongerExistsException nested in a WTRuntimeException inside the
				// reflective InvocationTargetException; it gives an empty result instead of an
				// error.
				if (e instanceof InvocationTargetException) {
					Throwable targetException = ((InvocationTargetException) e).getTargetException();
					if (targetException instanceof WTRuntimeException && ((WTRuntimeException) targetException)
							.getNestedThrowable() instanceof ObjectNoLongerExistsException) {
						return new QueryResult();
					}
				}
				if (e instanceof WTException)
					throw (WTException) e;
				throw new WTException(e);
			}
			// A null from the getter means no reference is set and yields an empty result rather
			// than null.
			if (target != null) {
				QuerySpec querySpec = new QuerySpec(targetClass);
				// The target is re-queried as the target class, so when it is not of that class
				// the query finds nothing and the step drops it.
				querySpec.appendWhere(new SearchCondition(targetClass, "thePersistInfo.theObjectIdentifier", "=",
						PersistenceHelper.getObjectIdentifier(target)));
				return PersistenceHelper.manager.find(querySpec);
			}
			return new QueryResult();
		} catch (Exception e) {
			// Every other failure is logged and turned into null, which callers pass on as an
			// enumeration.
			LogHelper.devExc(e, "prepareRulesForClass");
			return null;
		}
	}
    
	/**
	 * Navigates all link objects from a start object to end objects which implement a specified link class
	 * 
	 * @param obj the start object
	 * @param linkClass the link class
	 * @param roleName role name of the linking object
	 * 
	 * @return the linked objects
	 */
	private Enumeration navigateByLink(Persistable obj, Class linkClass,
			String roleName) throws WTException {
		Enumeration resultEnum;

		try {
			resultEnum = PersistenceHelper.manager.navigate(obj, roleName,
					linkClass);
		} catch (Exception e) {
			LogHelper.devExc(e, "navigateByLink ob=" + obj + ", cl=" + linkClass
					+ ", role=" + roleName);
			resultEnum = null;
		}

		return resultEnum;
	}

	/**
	 * Constructs an enumeration from an iterator 
	 * @param iterator
	 */
	private Enumeration iteratorToEnum(Iterator iterator) {
		return new EnumOfIterator(iterator);
	}
	
	class EnumOfIterator implements Enumeration {

		Iterator iterator;

		public EnumOfIterator(Iterator iterator) {
			this.iterator = iterator;
		}

		/** Returns true if the iterator has more elements. */
		public boolean hasMoreElements() {
			return this.iterator.hasNext();
		}

		/**
		 * Called repeatedly, this enumerations generates the sequence of
		 * objects.
		 */
		public Object nextElement() {
			return this.iterator.next();
		}

	}

	/**
	 * Traverses the pbo with the navigation rulesets defined in the pbo
	 * definition. If the found object is not in the visited object list then it
	 * is called.
	 * 
	 * @param visitor
	 *            a visited that is called for every found object
	 * @return true if all objects have been processed, false if the page is full
	 */
	boolean iteratePerPage(ObjectVisitor visitor, int pageSize)
			throws WTException {

		// init Data Structure
		visitedObs = new Vector();
		newObs = new WTHashSet();

		// init
		logDev("--------- entring GeneralNavigatorIterator/iteratePerPage.");
		initRulesForClass();

		// put top level obj on newObj set.
		newObs.add(navigator.topLevelObject);
		Persistable newObj;

		// isFinished becomes true only when newObs is drained; a full page returns false and
		// leaves the remaining queue in newObs for the next call.
		boolean isFinished = false;
		// while newObs set is not empty
		while (!isFinished) {
			Iterator iterator = newObs.iterator();
			if (!iterator.hasNext()) {
				isFinished = true;
				break;
			}

			newObj = (Persistable) iterator.next();
			logDev("    processing newObj: " + newObj);
			LogHelper.userLog("28", IxbHndHelper
					.getDisplayIdentityForIxb(newObj), 10);
			// remove from newObj set
			newObs.remove(newObj);

			// run visitor
			if (visitor != null)
				visitor.visit(newObj);

			// put on elaborated set
			visitedObs.addElement(PersistenceHelper.getObjectIdentifier(newObj)
					.getStringValue());

			// traverse links and fk to find related object.
			// add the found objects on newObs set
			// newObj set will be traversed in the main loop
			if (navigatePerPage(newObj, visitor, pageSize)) {
				logDev("    page is full @ GeneratorNavigatorIterator/iteratePerPage.... break...");
				break;
			}
		}

		return isFinished;

	}
	
	
	/**
	 * Traverses the pbo with the navigation rulesets defined in the pbo definition.
	 * If processed object amount equals pageSize, then leave, remaining objects in newObs is the processing seed next run
	 * also return true to indicate page is full
	 * 
	 * @param visitor a visited that is called for every found object
	 */
	private boolean navigatePerPage(Persistable obj, ObjectVisitor visitor, int pageSize) throws WTException {
		logDev("++++++ entering GeneralNavigatorIterator/navigatePerPage(), obj is " + obj + "; navigator: " + navigator + "; pageSize: " + pageSize);
		// invoke external custom java code. 
		Enumeration navigateResultElmnts = navigator.navigate(obj);
		
		boolean isPageFull = false;
		// if custom java is specified, put the result to be elaborated list.
		if (navigateResultElmnts != null) {
			elaborateNewObjects(navigateResultElmnts);
		}
		
		// navigate object through links and fk. rules are specified by ixb
		else {
			Enumeration rules = getRulesForClass(obj.getClass());
			while (rules.hasMoreElements()) {

				IxbElement rule = null;
				lock.lock();
                try {
                	rule = (IxbElement) rules.nextElement();
                } finally {
                	lock.unlock();
                }
				// navigateByPerPage fills the seed set in place with the objects the rule's
				// traversors end at, so they are queued for the next steps.
				WTHashSet newSeeds = new WTHashSet();
				isPageFull = navigateByPerPage(obj, rule, visitor, pageSize, newSeeds);
                
				// elaborate result and find further object to process
				elaborateNewObjects(iteratorToEnum(newSeeds.iterator()));
				if (isPageFull) {
					break; // stop processing even if there are other rules
				}
			}
		}
		
		return isPageFull;
	}
	
	
	/**
	 * Traverses the find objects according the given rule
	 * If processed object amount equals pageSize, then leave, remaining objects in newObs is the processing seed next run
	 * also return true to indicate page is full
	 * 
	 * @param obj current object
	 * @param ruleElem ruleset for finding related objects
	 */
	private boolean navigateByPerPage (Persistable obj, IxbElement ruleElem, ObjectVisitor visitor, int pageSize, WTHashSet newSeeds) throws WTException {
		logDev("^^^^^ entering GeneralNavigatorIterator/navigatePerPage() obj is " + obj + "; ruleElem: " + ruleElem.getTag());
		Enumeration traversors;
		lock.lock();
		
		boolean isPageFull = false;
		try {
			traversors = ruleElem.getElement("go").getElements();
		} finally {
			lock.unlock();
		}
		
		// parse obj with traversor list, starting from obj;
		WTHashSet seed = new WTHashSet();
		seed.add(obj);
		while (traversors.hasMoreElements()) {
			IxbElement traversor = null;
			String tag = null;
			lock.lock();
			
			try {
				traversor = (IxbElement) traversors.nextElement();
				tag = traversor.getTag();
			} finally {
				lock.unlock();
			}

			if (tag.equals("fromForeignKey"))
				seed = navigateFromForeignKey(seed, traversor);
			else if (tag.equals("toForeignKey"))
				seed = navigateToForeignKey(seed, traversor);
			else if (tag.equals("byLink"))
				seed = navigateByLink(seed, traversor);
			else if (tag.equals("byMethod"))
				isPageFull = navigateByMethodPerPage(seed, traversor, visitor, pageSize);
			else
				LogHelper.devError("Unknown tag=<" + tag + ">");
			
			if (isPageFull)
				break; // ignore remaining traversors for the obj
		}

		newSeeds.addAll(seed);
		return isPageFull;
	}
	
	private boolean navigateByMethodPerPage(WTHashSet seed, IxbElement ixbElm, ObjectVisitor visitor, int pageSize)throws WTException {
		logDev("++++++ entering GeneralNavigatorIterator/navigateByMethodPerPage() 111, visitor + " + visitor + "; pageSize: "+ pageSize);
		WTHashSet newSeeds = new WTHashSet();

		boolean isPageFull = false;
		for (Persistable obj : (Iterable<Persistable>) seed) {

			// find object by method
			WTHashSet newSeeds2 = new WTHashSet();
			isPageFull = navigateByMethodPerPage(obj, ixbElm, visitor, pageSize, newSeeds2);
			// newSeeds2 is never filled by the callee, so nothing is collected here; only the
			// page-full flag matters.
			putAll(newSeeds, newSeeds2.elements());
			if (isPageFull) {
				break;
			}
		}
		
		return isPageFull;
    }
	
	private boolean navigateByMethodPerPage(Persistable obj, IxbElement ixbElm, ObjectVisitor visitor, int pageSize, WTHashSet newSeeds) throws WTException {
		logDev("++++++ entering GeneralNavigatorIterator/navigateByMethodPerPage() 222, ob + " + obj + "; pageSize: " + pageSize);
	   	String methodName = null;
	   	
	   	lock.lock();
	   	try {
	   		methodName = ixbElm.getValue("method");
	   	} finally {
	   		lock.unlock();
	   	}
        
    	boolean isPageFull = false;
		try {
			Class[] parameterTypes = {Persistable.class, PagedObjectVisitor.class};
			Method method = navigator.getClass().getMethod(methodName, parameterTypes);
    		Object[] arguments = {obj, visitor};
        	// The navigator method must take a Persistable and a PagedObjectVisitor and return
        	// Boolean; any failure is logged and treated as page not full.
        	isPageFull = (Boolean) method.invoke(navigator, arguments);
    		
    	} catch (Exception e) {
        	LogHelper.devExc(e, "navigateByMethod className=" + navigator.getClass().getName() + ", methodName="
                    + methodName + ".");
    	}
        return isPageFull;
    }

	// ------------------------- mis-cellaneous ------------------
	
	/**
	 * All found objects are analysed, if they are new and are not in the visited then, then they will be added to the new object list.
	 * 
	 * @param resultEnume all found objects
	 */
	private void elaborateNewObjects(Enumeration resultEnume) throws WTException {
		Persistable result;

		while (resultEnume.hasMoreElements()) {
			result = (Persistable) resultEnume.nextElement();

			// put new result to new set for further traverse and elaboration
			if (!visitedObs.contains(PersistenceHelper.getObjectIdentifier(
					result).getStringValue())
					&& !newObs.contains(result))
				newObs.add(result);
		}
	
	}
	
	/**
	 * Prepares for iterator
	 * 
	 * Initializes the rules for class table from the schema
	 */
	protected void initRulesForClass() throws WTException {

		lock.lock();
		try {
			// The rule table is rebuilt on each iteration start, so load conditions are
			// re-evaluated every run.
			rulesForClass = new Hashtable();
			IxbElement schema;
			Enumeration rules;
			IxbElement rule;
			String className;

			try {
				schema = navigator.xmlParameters.getElement("schema");
				if (schema != null) {
					rules = schema.getElements("rule");
					while (rules.hasMoreElements()) {
						rule = (IxbElement) rules.nextElement();
						if (shouldLoadRule(rule)) {
							className = rule.getValue("for");
							try {
								// A rule whose class cannot be loaded is logged and skipped; other
								// rules still load.
								addNewRuleForClass(Class.forName(className),
										rule);
							} catch (Exception e) {
								LogHelper.devExc(e,
										"prepareRulesForClass className="
												+ className + ".");
							}
						}
					}
				}
			} catch (Exception e) {
				LogHelper.devExc(e, "prepareRulesForClass");
			}
		} finally {
			lock.unlock();
		}
	}
	
	private boolean shouldLoadRule(IxbElement ixbElem) throws WTException {
		IxbElement condition = ixbElem.getElement("loadCondition");
		if (condition == null)
			return true;

		String className = condition.getValue("className");
		String methodName = condition.getValue("methodName");

		try {
			Class theClass = Class.forName(className);
			// The load condition must be a public static no-argument method returning Boolean; any
			// failure aborts the rule initialization.
			Method theMethod = theClass.getMethod(methodName, (Class[]) null);
			boolean shouldLoad = ((Boolean) theMethod.invoke(null, (Object[]) null))
					.booleanValue();
			return shouldLoad;
		} catch (Exception e) {
			LogHelper.devExc(e,
					"Executing rule loadCondition className.methodName="
							+ className + "." + methodName);
			throw new WTException(e);
		}
	}

	/**
	 * Adds a new rule to the rules for class list
	 * 
	 * @param cl
	 *            the class
	 * @param rule
	 *            the rule
	 */
	private void addNewRuleForClass(Class cl, IxbElement rule)
			throws WTException {
		Vector rules = (Vector) rulesForClass.get(cl);
		if (rules == null) {
			rules = new Vector();
			rulesForClass.put(cl, rules);
		}
		rules.addElement(rule);
	}

	/**
	 * Gets the rules for a specified class
	 * 
	 * @param cl
	 *            the class
	 * 
	 * @return the rules
	 */
	private Enumeration getRulesForClass(Class cl) throws WTException {
		Vector result = new Vector();
		Enumeration allRules = rulesForClass.keys();
		Class theClass;
		while (allRules.hasMoreElements()) {
			theClass = (Class) allRules.nextElement();
			// Rules are gathered in Hashtable key order, which is not defined, so the order
			// between rules of different classes is not fixed.
			if (theClass.isAssignableFrom(cl))
				result.addAll((Vector) rulesForClass.get(theClass));
		}
		return result.elements();
	}
	
	private static void logDev (String message) {
		LogHelper.devLog("GeneralNavigatorIterator: " + message);
	}
	// -------------- getter setter --------------
	
	protected Vector getVisitedObs() {
		// The getters create empty containers when no iteration has run yet, so callers never get
		// null.
		if(visitedObs== null) 
			visitedObs = new Vector();
		return visitedObs;
	}
	
	protected WTHashSet getNewObs() {
		if(newObs== null) 
			newObs = new WTHashSet();
		return newObs;
	}
	
}
