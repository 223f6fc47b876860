package wt.fc;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.doc.WTDocumentMaster;
import wt.epm.EPMDocumentMaster;
import wt.events.summary.ChangeIdentitySummaryEvent;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.introspection.ChangeableKind;
import wt.introspection.WTIntrospectionException;
import wt.notify.Notifiable;
import wt.org.UserNotFoundException;
import wt.org.WTPrincipalReference;
import wt.part.WTPartMaster;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.query.AttributeRange;
import wt.query.ClassTableExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * <code>StandardIdentityService</code> is a Service class which provides functionality in support of <code>IdentityService</code>.
 */
public class StandardIdentityService extends StandardManager implements IdentityService, Serializable
{
	////////////
	// Static //
	////////////
	
	private static final String RESOURCE = "wt.fc.fcResource";
	private static final String CLASSNAME = StandardIdentityService.class.getName();
	
	private static final String SEMANTIC_KEY_UNIQUELY_IDENTIFIED_REF = "theUniquelyIdentifiedReference.key.id";
	
	// Cache of attribute names stored as a key/value pair of the implementation classname as the key and an
	// array of AttributeInfo objects as the value. It is concurrent, so the fast path reads it
	// without the lock.
	private static ConcurrentHashMap<String, AttributeInfo[]> attributeCache = new ConcurrentHashMap<String, AttributeInfo[]>();

    protected static final boolean VERBOSE;
    static
    {
        boolean verbose = false;
        try
        {
        	verbose = WTProperties.getLocalProperties().getProperty("wt.fc.identity.verbose", verbose);
        }
        catch(Throwable t)
        {
            t.printStackTrace();  // allow all subclasses and end users to see this...
        }
        finally
        {
            VERBOSE = verbose;
        }
    }
	
	private static Object cacheSynchronizer = new Object();
	
	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}
	
	@Override
	protected void performStartupProcess() throws ManagerException
	{
		ManagerService managerService = getManagerService();
		managerService.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException
			{
				// The event target is the whole batch being stored; only the UniquelyIdentified
				// members get semantic keys.
				WTCollection collection = (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();
				if(collection.containsInstance(UniquelyIdentified.class))
				{
					// Keys are stored with access enforcement off, because storing the business
					// object was already authorized; the previous setting is restored in finally.
					boolean currentAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
					try
					{
						storeSemanticKeys(collection.subCollection(UniquelyIdentified.class));
					}
					catch(Exception e)
					{
						// If some exception is encountered then just rethrow
						// the exception as a WTException
						throw new WTException(e);
					}
					finally
					{
						SessionServerHelper.manager.setAccessEnforced(currentAccessEnforced);
					}
				}
			}
		}
		, PersistenceManagerEvent.generateEventKey("POST_STORE"));
		
		managerService.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException
			{
				WTCollection collection = (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();
				if(collection.containsInstance(UniquelyIdentified.class))
				{
					// Keys are deleted before the objects are removed so that the rows referencing
					// them are gone first.
					deleteSemanticKeys(collection.subCollection(UniquelyIdentified.class));
				}
			}
		}
		, PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));
	}
	
	/**
	 * Registers the event branches fired by this <code>Manager</code>.  Invoked at startup.
	 *
	 * @param service The <code>ManagerService</code> with which events are to be registered
	 */
	public void registerEvents(ManagerService service)
	{
		service.addEventBranch(IdentityServiceEvent.generateEventKey("PRE_CHANGE_IDENTITY")
		,	IdentityServiceEvent.class.getName()
		,	"PRE_CHANGE_IDENTITY"
		);
		service.addEventBranch(IdentityServiceEvent.generateEventKey("POST_CHANGE_IDENTITY")
		,	IdentityServiceEvent.class.getName()
		,	"POST_CHANGE_IDENTITY"
		);
	}

	/**
	 * Returns a new <code>IdentityService</code> which is the
	 * default implementation for the interface.  The new
	 * service is initialized and ready for use.
	 *
	 * @return A new, initialized <code>StandardIdentityService</code>
	 *
	 * @exception wt.util.WTException Encapsulates all errors
	 */
	public static StandardIdentityService newStandardIdentityService() throws WTException
	{
		StandardIdentityService isvc = new StandardIdentityService();
		isvc.initialize();

		return isvc;
	}
	
	////////////////
	// Public API //
	////////////////
	
	/**
	 * Completely replaces one <code>Identity</code> with another.
	 *
	 * @param to The <code>Identified</code> object on which the identity change
	 * will occur
	 * @param with The <code>IdentificationObject</code> with which
	 * the <code>Identified</code> object is changed
	 * @return The <code>Identified</code> object that was affected
	 * @exception wt.util.WTException If insufficient privileges
	 * or if the new identity is invalid or not unique
	 */
	public Identified changeIdentity(Identified to, IdentificationObject with) throws WTException
	{
		WTKeyedMap idenSet = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(1));
		idenSet.put(to, with);

		WTCollection results = changeIdentities(idenSet);

		// The single-entry map yields a one-element collection, so next() returns the object
		// passed as to.
		return (Identified) results.persistableIterator().next();
	}

	/**
	 * Changes the identities of the <code>Identified</code> objects
	 * that are keys in the contained set.
	 *
	 * @param idenSet A <code>WTKeyedMap</code> whose keys are the <code>Identified</code>
	 * objects whose identities are to be changed and whose values are <code>IdentificationObject</code>s
	 * which hold the new identity information.
	 * @return The <code>WTCollection</code> affected by the changes
	 * @exception wt.util.WTException
	 */
	public WTCollection changeIdentities(WTKeyedMap idenSet) throws WTException
	{
	    if ( VERBOSE )
            System.out.println( "*** Entering changeIdentities " + idenSet.toString() );        
	    
		WTArrayList modifiedObjects = new WTArrayList();
		
		// Map<IdentityHistoryChange history, AccessPermission permission>
		Map<IdentityChangeHistory,AccessPermission> changes = findChanges(idenSet, modifiedObjects);

		// Map<AccessPermission permission, WTCollection collection>
		Map<AccessPermission,WTCollection> permissionMap = getPermissionMap(changes);

		// Check access for the correct permissions
		for ( AccessPermission permission : permissionMap.keySet() )
		{
			AccessControlHelper.manager.checkAccess(permissionMap.get(permission), permission);
		}

		// For objects that have no changes, check MODIFY just like prior to identity change.
		AccessControlHelper.manager.checkAccess(modifiedObjects, AccessPermission.MODIFY);
		
		// Verify that the new identities are valid
		for(WTKeyedMap.WTEntry entry: (Set<WTKeyedMap.WTEntry>) idenSet.entrySet())
			((IdentificationObject) entry.getValue()).checkIdentity((Identified) entry.getKeyAsPersistable());
		
		// Persist the changes
		Transaction trx = new Transaction();
	    
	    try
	    {
	        trx.start();
	        
			// Create and place new values in notification event
			WTCollection modifyIden = (WTCollection) permissionMap.get(AccessPermission.MODIFY_IDENTITY);
			// Only objects needing MODIFY_IDENTITY contribute to the summary event; the duplicate
			// is taken before changeIdentity mutates the object, so it holds the old values.
			if(modifyIden != null)
			{
				ChangeIdentitySummaryEvent event = ChangeIdentitySummaryEvent.getSummaryEvent();
				Iterator iterator = modifyIden.subCollection(Notifiable.class).persistableIterator();
				while(iterator.hasNext())
				{
					Notifiable nb = (Notifiable) iterator.next();
					event.contribute(nb, (Notifiable)((WTObject)nb).duplicate());
				}
			}

	        // Listeners may veto here; the veto surfaces as a WTException and the finally block
	        // rolls the whole transaction back.
	        dispatchVetoableMultiObjectEvent(new IdentityServiceEvent("PRE_CHANGE_IDENTITY", idenSet, permissionMap));

	    	WTKeyedMap postEventMap = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(idenSet.size()));
	    	WTCollection uniqueObjects = idenSet.wtKeySet().subCollection(UniquelyIdentified.class);
	        WTCollection semanticKeys = new WTArrayList(uniqueObjects.size());

			for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>) idenSet.entrySet())
	        {
	            Identified identified = (Identified) entry.getKeyAsPersistable();
	            IdentificationObject ido = (IdentificationObject) entry.getValue();
	            
				// The post event records the identification object read from the persistable now,
				// before changeIdentity runs further down.
				postEventMap.put(entry.getKeyAsReference(), identified.getIdentificationObject());
	            
	            if (identified instanceof UniquelyIdentified)
	            {
	                // The new key is built from the target identification object, not the object's
	                // current one, so it reflects the identity being assigned.
	                SemanticKey semanticKey = ido.getSemanticKey((UniquelyIdentified)identified);
	                semanticKeys.add(semanticKey);
	            }
	        }

	        if (uniqueObjects.size() > 0)
	        {
	            // delete the semantic keys for all of the uniquely identified objects
	            // we'll store a replacement ones if everything is successful
	            deleteSemanticKeys(uniqueObjects);
	
	            // create all semantic keys with a transaction savepoint then
	            // commit all other work that was done in this transaction
	            Transaction savepointTrx = new Transaction();
	            // The savepoint lets a uniqueness failure undo only the key inserts while the
	            // outer transaction stays usable for the per-key retry below.
	            savepointTrx.setSavepoint();
	            try
	            {
	                savepointTrx.start();
	
	                PersistenceServerHelper.manager.insert(semanticKeys);
	
	                savepointTrx.commit();
	                // Setting the reference to null marks success so the finally block does not
	                // roll back a committed savepoint.
	                savepointTrx = null;
	            }
	            catch (UniquenessException usvc)
	            {
	                // rollback to savepoint
	                savepointTrx.rollback();
	                // Nulled after an explicit rollback so the finally block does not roll back a
	                // second time.
	                savepointTrx = null;
	
	                // With a single object the failing key is known, so the message is built
	                // directly from that object and its requested identity.
	                if (idenSet.size() == 1)
	                {
	                    WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry)idenSet.entrySet().iterator().next();
	                    Identified identified = (Identified) entry.getKeyAsPersistable();
	                    IdentificationObject ido = (IdentificationObject) entry.getValue();
	
	                    DisplayIdentity dispIdentity = IdentityFactory.getDisplayIdentity(identified);
	
	                    Object[] exceptionParameters = {
	                        new WTMessage(RESOURCE,fcResource.IDENTITY_NOT_UNIQUE, new Object[]{
	                            dispIdentity.getDisplayType(),
	                            dispIdentity.getDisplayIdentifier(),
	                            ido.getIdentity() }).getLocalizedMessage(SessionHelper.getLocale())                    
	                    };
	
	                    throw new UniquenessException(exceptionParameters);
	                }
	                else
	                {
	                    // in case there are other objects in the collection that couldn't be stored
	                    // we need to log all of them and return an exception with all of the names
	
	                    WTCollection failedSemanticKeys = new WTArrayList(semanticKeys.size());
	                    // Retries each key alone under its own savepoint to find exactly which
	                    // ones collide; keys that succeed stay inserted in the outer transaction,
	                    // which is rolled back anyway by the exception thrown below.
	                    Iterator iter = semanticKeys.persistableIterator();
	                    while (iter.hasNext())
	                    {
	                        SemanticKey key = (SemanticKey) iter.next();
	                        
	                        // create all semantic keys with a transaction savepoint then
	                        // commit all other work that was done in this transaction
	                        Transaction failedSavepointTrx = new Transaction();
	                        failedSavepointTrx.setSavepoint();
	                        try
	                        {
	                            failedSavepointTrx.start();
	
	                            PersistenceServerHelper.manager.insert(key);
	
	                            failedSavepointTrx.commit();
	                            // Nulled on success; on failure it stays set so the finally block
	                            // rolls back to this key's savepoint.
	                            failedSavepointTrx = null;
	                        }
	                        catch (UniquenessException usvc2)
	                        {
	                            failedSemanticKeys.add(key);
	                        }
	                        finally
	                        {
	                            if (failedSavepointTrx!=null)
	                                failedSavepointTrx.rollback();
	                        }
	                    }
	
	                    // there should be at least 1 member
	                    Object[] exceptionParameters = new Object[failedSemanticKeys.size()];
	                    // Each failed key yields one localized message naming the object's type,
	                    // current identifier and the requested identity.
	                    int index = 0;
	                    iter = failedSemanticKeys.persistableIterator();
	                    while (iter.hasNext())
	                    {
	                        SemanticKey key = (SemanticKey) iter.next();
	                        UniquelyIdentified identified = key.getUniquelyIdentified();
	
	                        DisplayIdentity disp = IdentityFactory.getDisplayIdentity(identified);
	
	                        exceptionParameters[index] = new WTMessage(RESOURCE,fcResource.IDENTITY_NOT_UNIQUE, new Object[]{
	                                disp.getDisplayType(),
	                                disp.getDisplayIdentifier(),
	                                ((IdentificationObject) idenSet.get(identified)).getIdentity() }).getLocalizedMessage(SessionHelper.getLocale());
	                        
	                        index++;
	                    }
	
	                    // Thrown even when failedSemanticKeys turned out empty; the outer finally
	                    // then rolls back the main transaction.
	                    throw new UniquenessException(exceptionParameters);
	                }
	            }
	            finally
	            {
	                if (savepointTrx!=null)
	                    savepointTrx.rollback();
	            }
	        }
	
			// Identities are applied in memory only after all new keys were inserted, so a
			// uniqueness failure leaves the objects untouched.
			for(WTKeyedMap.WTEntry entry: (Set<WTKeyedMap.WTEntry>) idenSet.entrySet())
				((IdentificationObject) entry.getValue()).changeIdentity((Identified) entry.getKeyAsPersistable());
	
			// Change the identity of the business object without any authorization checking
			boolean currentAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
			try
			{
				PersistenceHelper.manager.modify(idenSet.wtKeySet());
			}
			finally
			{
				SessionServerHelper.manager.setAccessEnforced(currentAccessEnforced);
			}
			
            if ( VERBOSE )
                System.out.println( "Persisted identity changes " + idenSet.toString() );
            
			// Store the changes in the identity change history
			PersistenceHelper.manager.store(new WTHashSet(changes.keySet()));
            
            if ( VERBOSE )
                System.out.println( "Persisted history " + changes.toString() );
            
	        // Dispatched before commit so a veto from a post-change listener still rolls back
	        // every change.
	        dispatchVetoableMultiObjectEvent(new IdentityServiceEvent("POST_CHANGE_IDENTITY", postEventMap));
	        
		    trx.commit();
		    // Nulled after commit so the finally block rolls back only when some step above threw.
		    trx = null;
	    }
	    finally
	    {
		    // Any exception between start and commit, including vetoes and uniqueness failures,
		    // rolls back all identity, key and history changes.
		    if (trx!=null)
		    {
		        trx.rollback();
		    }
	    }
	    
	    if ( VERBOSE )
            System.out.println( "*** Leaving changeIdentities " );        
		
		// Returns the same persistables that were passed in as keys, now holding their new
		// identities.
		return idenSet.wtKeySet();
	}

	/**
	 * Queries the identity change history for changes with the given criteria
	 *
	 * @param attrNames The names of the attributes that should match those that changed
	 * @param after The lower bound of change history to search
	 * @param before The upper bound of change history to search
	 * @return A <code>QueryResult</code> of the change history meeting the criteria
	 * @exception wt.util.WTException If the operation failed.
	 */
	public QueryResult getHistory( String[] attrNames, Timestamp after, Timestamp before ) throws WTException
	{
		try
		{
			QuerySpec query = new QuerySpec(IdentityChangeHistory.class);
			
			// Add the filter on attribute names
			query.appendWhere(new SearchCondition(IdentityChangeHistory.class, "attributeName", attrNames, false)
			,	new int[] { 0 });
			query.appendAnd();
			
			// WHERE the creation stamp lies in the range after/before
			query.appendWhere(new SearchCondition(IdentityChangeHistory.class, "thePersistInfo.createStamp"
			,	true, new AttributeRange( after, before )), new int[] { 0 });

			return PersistenceHelper.manager.find((StatementSpec) query);
		}
		catch( Exception e )
		{
			throw new WTException( e );
		}
	}

	/**
	 * Queries the identity change history for changes with the given criteria
	 *
	 * @param attrNames The names of the attributes that should match those that changed
	 * @param ref <code>ObjectReference</code> used to determine which object's changes to get
	 * @return A <code>QueryResult</code> of the change history meeting the criteria
	 * @exception wt.util.WTException If the operation failed.
	 */
	public QueryResult getHistory( String[] attrNames, ObjectReference ref ) throws WTException
	{
		try
		{
			QuerySpec query = new QuerySpec(IdentityChangeHistory.class);
			
			// Add the filter on attribute names
			query.appendWhere(new SearchCondition(IdentityChangeHistory.class, "attributeName", attrNames, false)
			,	new int[] { 0 });
			query.appendAnd();
			
			// WHERE identity change history is associated to the object specified
			query.appendWhere(new SearchCondition(IdentityChangeHistory.class, "object.key", "="
			,	(ObjectIdentifier) ref.getKey()), new int[]{ 0 });

			return PersistenceHelper.manager.find((StatementSpec) query);
		}
		catch( Exception e )
		{
			throw new WTException( e );
		}
	}
	
	/**
	 * Returns the names of the attributes used to determine <code>Identity</code>.
	 * @param identified The <code>Identified</code> object for which
	 * identity attributes are desired
	 * @param all Flag indicating whether all identity attributes are to be returned.
	 * If false, only those attributes which require <code>MODIFY_IDENTITY</code>
	 * to be changed will be returned.
	 * @return The array of identity attribute names
	 * @exception wt.util.WTException If the operation failed.
	 */
	public String[] getIdentificationAttributesName( Identified identified, boolean all ) throws WTException
	{
		// Attribute metadata comes from the per-class cache, so repeated calls for one class cost
		// no introspection.
		AttributeInfo[] fields = getIdentificationAttributes(identified);
		
		ArrayList<String> names = new ArrayList<String>();
		
		for(int i = 0; i < fields.length; ++i)
			if(all || fields[i].permission == AccessPermission.MODIFY_IDENTITY)
				names.add(fields[i].name);
		
		return names.toArray(new String[0]);
	}
	
	
	/////////////////
	// Implemetors //
	/////////////////
	
    /**
	 * Store semantic keys for the objects in the collection
	 * @param objects the objects for which we want to store its
	 * semantic key
	 * @throws UniquenessException
	 * @throws WTException
	 */
	protected void storeSemanticKeys(WTCollection objects) throws WTException
	{
		// Create a SemanticKey object for each object
		WTCollection semanticKeys = new WTArrayList(objects.size());
		// Each key is derived from the object's own current identification object, as it is being
		// stored for the first time.
		for(Iterator iter = objects.persistableIterator(); iter.hasNext();)
		{
	        UniquelyIdentified uid = (UniquelyIdentified)iter.next();
	        SemanticKey semanticKey = uid.getIdentificationObject().getSemanticKey(uid);
	        
	        semanticKeys.add(semanticKey);
		}
    	
    	// create all semantic keys with a transaction savepoint then
    	// commit all other work that was done in this transaction
		Transaction trx = new Transaction();
        // The savepoint confines a uniqueness failure to the key inserts so the caller's
        // transaction can continue with the per-key retry.
        trx.setSavepoint();
        try
        {
            trx.start();

            PersistenceServerHelper.manager.insert(semanticKeys);
            
        	trx.commit();
            trx = null;
        }
        catch (UniquenessException usvc)
        {
            // rollback to savepoint
        	trx.rollback();
        	trx = null;

            // A single object can be reported directly without probing each key.
            if (objects.size() == 1)
            {
                throw new UniquenessException((UniquelyIdentified)objects.persistableIterator().next());
            }
            else
            {
                // in case there are other objects in the collection that couldn't be stored
                // we need to log all of them and return an exception with all of the names

                WTCollection failedSemanticKeys = new WTArrayList(semanticKeys.size());
                // Each key is retried under its own savepoint to collect every colliding key into
                // one exception.
                Iterator iter = semanticKeys.persistableIterator();
                while (iter.hasNext())
                {
                    SemanticKey key = (SemanticKey) iter.next();
                    
                    // create all semantic keys with a transaction savepoint then
                    // commit all other work that was done in this transaction
                    Transaction failedSavepointTrx = new Transaction();
                    failedSavepointTrx.setSavepoint();
                    try
                    {
                        failedSavepointTrx.start();

                        PersistenceServerHelper.manager.insert(key);

                        failedSavepointTrx.commit();
                        failedSavepointTrx = null;
                    }
                    catch (UniquenessException usvc2)
                    {
                        failedSemanticKeys.add(key);
                    }
                    finally
                    {
                        if (failedSavepointTrx!=null)
                            failedSavepointTrx.rollback();
                    }
                }

                // there should be at least 1 member
                Object[] exceptionParameters = new Object[failedSemanticKeys.size()];
                int index = 0;
                // Reuses the iterator variable to walk only the keys that failed.
                iter = failedSemanticKeys.persistableIterator(); // re-using
                while (iter.hasNext())
                {
                    SemanticKey key = (SemanticKey) iter.next();
                    UniquelyIdentified identified = key.getUniquelyIdentified();

                    // Each message wraps the display identity of the object whose key collided.
                    exceptionParameters[index] = new WTMessage("wt.pds.pdsResource","32", new Object[]{
                        IdentityFactory.getDisplayIdentity(identified)
                    });
                    
                    index++;
                }

                // The exception vetoes the triggering store, so keys that succeeded in the retry
                // roll back with it.
                throw new UniquenessException(exceptionParameters);
            }
        }
        finally
        {
            // rollback to savepoint
            if (trx!=null)
                trx.rollback();
        }
	}
	
    /**
	 * Delete the semantic keys of the objects in the collection
	 * @param objects the objects for which we want to delete the 
	 * semantic keys.
	 * @throws WTException
	 */
	protected void deleteSemanticKeys(WTCollection objects) throws WTException
	{
		HashMap classMap = new HashMap();
		
	    // find all of the key classes, and group them by the implementation classname
	    boolean currentEnforced = SessionServerHelper.manager.setAccessEnforced(false);
	    try
	    {
			// One representative object per concrete class decides the key class, which assumes
			// every instance of a class uses the same key class name.
			for(Iterator iter = objects.classIterator(); iter.hasNext();)
			{
				Class cls = (Class) iter.next();
				UniquelyIdentified obj = (UniquelyIdentified) objects.subCollection(cls).persistableIterator().next();
				IdentificationObject ido = obj.getIdentificationObject();
	            String keyClassname = ido.getKeyClassName();
	            ArrayList clsList = (ArrayList) classMap.get(keyClassname);
	            if (clsList==null)
	            {
	                // no entry yet for this key classname so create it
	                clsList = new ArrayList();
	                classMap.put(keyClassname,clsList);
	            }
	            
	            // Several business classes may share one key class, so they are grouped to issue
	            // one batch delete per key table.
	            clsList.add(cls);
			}
	    }
	    finally
	    {
	        SessionServerHelper.manager.setAccessEnforced(currentEnforced);
	    }
	    
	    for(Iterator iterKeys = classMap.keySet().iterator(); iterKeys.hasNext();)
	    {
	        Class cls = null;
	        String className = (String)iterKeys.next();
	        try
	        {
		        // The key class name comes from the identification object and must be loadable,
		        // otherwise the delete fails with a wrapped ClassNotFoundException.
		        cls = Class.forName(className);
	        }
	        catch (ClassNotFoundException cnfe)
	        {
	        	throw new WTException(cnfe);
	        }
	        
	        // Collects every object whose class maps to this key class, so their ids can go into
	        // one IN condition.
	        WTArrayList deleteSemanticKeys = new WTArrayList(objects.size());
	        ArrayList clsList = (ArrayList) classMap.get(className);
	        for(Iterator iter = clsList.iterator(); iter.hasNext();)
			{
				deleteSemanticKeys.addAll(objects.subCollection((Class) iter.next()));
			}
	        
			try
	        {
		        // Deletes key rows directly by the referenced object id, without loading them, in
		        // a single statement per key table.
		        PersistenceServerHelper.manager.execute(new DeleteBatchSpec(new ClassTableExpression(cls)
	            ,	new SearchCondition(cls, SEMANTIC_KEY_UNIQUELY_IDENTIFIED_REF, deleteSemanticKeys.toIdArray())));
	        }
	        catch(WTPropertyVetoException e)
	        {
	        	throw new WTException(e);
	        }
	    }
	}
	
	/**
	 * Dispatches a vetoable multi-object event using the event's own event key.
	 *
	 * @param evt The <code>IdentityServiceEvent</code> to dispatch
	 * @exception wt.util.WTException if the event is vetoed.
	 */
	private void dispatchVetoableMultiObjectEvent(IdentityServiceEvent evt) throws WTException
	{
		ManagerService service = getManagerService();
		service.dispatchVetoableMultiObjectEvent(evt, evt.getEventKey());
	}
    
  /**
   * Finds the changes in a given set of objects.
   * @param idenSet  The set of objects to check
   * @param modifiedObjects Output: The objects for which no identity change was found
   * @return The map of objects and permissions required to change that object
   */
  public Map<IdentityChangeHistory,AccessPermission> findChanges(WTKeyedMap idenSet, WTList modifiedObjects) throws WTException
  {
		// Check for modified attributes, needs MODIFY_IDENTITY
		Map<IdentityChangeHistory,AccessPermission> changes = new HashMap<IdentityChangeHistory,AccessPermission>();
		for(WTKeyedMap.WTEntry entry: (Set<WTKeyedMap.WTEntry>) idenSet.entrySet())
		{
			Identified from = (Identified) entry.getKeyAsPersistable();
			IdentificationObject fromIden = from.getIdentificationObject();
			IdentificationObject targetIden = (IdentificationObject) entry.getValue();
            
			boolean hasModifiedIdentity = false;
			Object old, now;
			
			// An object whose class has no identity attributes produces no history and is treated
			// as unchanged.
			AttributeInfo[] attributes = getIdentificationAttributes(from);
            
			for(int i = 0; attributes != null && i < attributes.length; ++i)
			{
				// Only check attributes that have a read method
				if(attributes[i].readMethod != null)
                {
					try
					{
				          old = attributes[i].readMethod.invoke(fromIden, (Object[]) null);
				          now = attributes[i].readMethod.invoke(targetIden, (Object[]) null);
					}
					catch(Exception e)
					{
						throw new WTException(e);
					}
	            
				    // A null target value never counts as a change, so clearing an attribute is
				    // not recorded; a null old value is recorded as an empty string.
				    if(now != null && !now.equals(old))
					{
					    hasModifiedIdentity = true;

					    WTPrincipalReference principal;
					    try
					    {
					        // Without an authenticated user the history is stored with a null
					        // principal instead of failing.
					        principal = SessionHelper.manager.getPrincipalReference();
					    }
					    catch (UserNotFoundException e)
					    {
					        // in this case there is no authenticated principal
					        principal = null;
					    }
					    
					    // Store the changes and what permission is required for that change
					    // in the IdentityHistoryChange object
					    changes.put(IdentityChangeHistory.newIdentityChangeHistory(
                              				ObjectReference.newObjectReference(from)
                              			,	attributes[i].name
                              			,	old == null ? "" : old.toString()
                              			,	now.toString()
					                    ,   principal
                              			)
                              		,	attributes[i].permission);
					}
                }
			}
			
			// Only objects with no changed attribute at all are added, so each object ends up
			// either in the history or in modifiedObjects, never both.
			if(!hasModifiedIdentity)
				modifiedObjects.add(from);

            if ( VERBOSE )
            {
                System.out.println( "Identity changes: " + changes.toString() );
                System.out.println( "Modified Objects: " + modifiedObjects.toString() );
            }		
		}
    
		return changes;
  }
	
  /**
   * Get a map that will map permissions to the objects that will require them
   * @param changes This is the map of changes that where completed
   * @return Map[AccessPermission permission, WTCollection objects]
   */
  public Map<AccessPermission,WTCollection> getPermissionMap(Map<IdentityChangeHistory,AccessPermission> changes) throws WTException
  {
      // Create a map of objects and permissions
	  Map<AccessPermission,WTCollection> permissionMap = new HashMap<AccessPermission,WTCollection>();
		
  		// Several history records for one object with the same permission add that object more
  		// than once to its collection.
  		for(Map.Entry entry: changes.entrySet())
  		{
  		  AccessPermission permission = (AccessPermission) entry.getValue();
		
  			// Get the collection of objects that have the same permission
  			WTCollection collection = (WTCollection) permissionMap.get(permission);
  			// The collection is put back on every pass, which also stores a newly created one.
  			if(collection == null) collection = new WTArrayList();
  			collection.add(((IdentityChangeHistory) entry.getKey()).getObject());
		
  			// Put the modified object collection in the map keyed by the permission
  			permissionMap.put(permission, collection);
  		}
    
	  return permissionMap;
  }

	/**
	 * Cached classname with identity fields info
	 */
	private static class AttributeInfo
	{
		/**
		 * Identity field name
		 */
		String name;
		
		/**
		 * The <code>java.lang.reflect.Method</code> for the read
		 * method of the identity field.  This provide access to
		 * old and changed values
		 */
		Method readMethod;
		
		/**
		 * The permission required to change this field via the
		 * <code>IdentityService</code>.
		 * There are two permissions that are used
		 * <ul>
		 * <li>AccessPermission.MODIFY - for all other attributes</li>
		 * <li>AccessPermission.MODIFY_IDENTITY - for attributes marked VIA_OTHER_MEANS</li>
		 * </ul>
		 */
		AccessPermission permission;
		
		public String toString()
		{
			// Assumes readMethod and permission are set, which holds for every entry built in
			// getIdentificationAttributes.
			return name + ":" + readMethod.toString() + ":" + permission.getAbbreviatedDisplay();
		}
	}		
	
	/**
	 * This method caches the Identity field names, read methods and required permissions
	 */
	private AttributeInfo[] getIdentificationAttributes(Identified identified) throws WTException
	{
		// Execute the synchronized codeblock to determine the cached identity attributes
		String classname = identified.getClassInfo().getClassname();
        
        // check to see if this class is already cached
		AttributeInfo[] attributes = (AttributeInfo[]) attributeCache.get(classname);

		// Fast path without the lock; only non-null arrays are ever put in the cache.
		if(attributes != null)
		{
            if ( VERBOSE )
            {
                System.out.println( "Attributes cached: " );
                for(int x = 0; x < attributes.length; x++ )
                    System.out.println( attributes[ x ].toString() );
            }
            
			return attributes;
		}

		// The class wasn't cached so we need to update the cache.
		// We synchronize to prevent multiple threads from doing the same thing at the same time.
		synchronized(cacheSynchronizer)
		{
			// Make sure another thread didn't calculate the same identity field cache
			// while I was waiting for the lock
			attributes = (AttributeInfo[]) attributeCache.get(classname);
            // Let's do it one more time so the cache does not contain any null arrays
            if ( attributes != null )
            {
                if ( VERBOSE )
                {
                    System.out.println( "Attributes cached (synched call): " );
                    for(int x = 0; x < attributes.length; x++ )
                        System.out.println( attributes[ x ].toString() );
                }

                return attributes;
            }

			ArrayList fieldList = new ArrayList();
			
    		// Find all the property descriptors with attributes changeable 
    		// via changeIdentity and add them to the identity field list
    		PropertyDescriptor[] descriptors = identified.getClassInfo().getPropertyDescriptors();
    		// The empty-descriptor check and its exception happen only in verbose mode; otherwise
    		// a class with no descriptors caches an empty array.
    		if( VERBOSE && descriptors.length == 0 )
            {
                System.out.println( "*** Warning.  No property descriptors were returned for: " + classname );
                throw new WTException( "No property descriptors were returned for: " + classname );
            }
            
    		IdentificationObject identificationObject = identified.getIdentificationObject();
    		
    		for(int i = 0; i < descriptors.length; ++i)
    		{
				// A business attribute counts toward identity only when it is changeable only
				// through other means, that is through this service.
				if(descriptors[i].getValue("Changeable") == ChangeableKind.VIA_OTHER_MEANS)
    			{
    				AttributeInfo info = new AttributeInfo();
    				try
    				{
    					info.name = descriptors[i].getName();
    					// The permission comes from the identification object's descriptor for the
    					// same name, not from the business class.
    					PropertyDescriptor descriptor = identificationObject.getClassInfo().getPropertyDescriptor(info.name);
    					info.readMethod = descriptor.getReadMethod();
                
    					// Set the permission based on the changeability of this attribute in the
    					// IdentificationObject class
    					if(descriptor.getValue("Changeable") == ChangeableKind.VIA_OTHER_MEANS)
    						info.permission = AccessPermission.MODIFY_IDENTITY;
    					else
    						info.permission = AccessPermission.MODIFY;
                
    					fieldList.add(info);
    				}
    				catch(WTIntrospectionException ex)
    				{
    					// Skip this attribute, it isn't supported in the identification object
    					// nothing needs to be done (no action!)
    				}
    			}
    		}
    		
    		// In verbose mode, if none was found and this is the class of a Master object, dump the
    		// descriptors and throw an exception.
            //
            // We are only throwing this exception for EPM, WTDocument, and WTPart as some
            // of our standard managers return Associations without IdentificationObjects and this code does
            // attempt to access them.
    		if( VERBOSE &&
                fieldList.isEmpty() &&
                ( identified instanceof EPMDocumentMaster 
                || identified instanceof WTPartMaster 
                || identified instanceof WTDocumentMaster ) )
            {
                try
                {
                    System.out.println( "*** Warning:  No identity attributes were found for type " + classname );

                    // Print out this from the Master
                    System.out.println( "@@@1 These are the Master class property descriptors:" );
                    for(int i = 0; i < descriptors.length; ++i)
                    {
                        if( descriptors[i].getName().equals( "name" ) ||
                            descriptors[i].getName().equals( "number" ) )
                        {
                            System.out.println( "@@@2 attribute name" + i + ": " + descriptors[i].getName() );
                            System.out.println( "@@@3 changeable" + i + ": " + descriptors[i].getValue( "Changeable" ) );
                            System.out.println( "@@@4 readMethod" + i + ": " + descriptors[i].getReadMethod() );
                        }
                    }
                    
                    // Now, this from the IdentificationObject
                    PropertyDescriptor[] identificationObjectDescriptors = identificationObject.getClassInfo().getPropertyDescriptors();
                    System.out.println( "@@@11 These are the IdentificationObject property descriptors:" );
                    for(int i = 0; i < identificationObjectDescriptors.length; ++i)
                    {
                        if( identificationObjectDescriptors[i].getName().equals( "name" ) ||
                            identificationObjectDescriptors[i].getName().equals( "number" ) )
                        {
                            System.out.println( "@@@12 attribute name" + i + ": " + identificationObjectDescriptors[i].getName() );
                            System.out.println( "@@@13 changeable" + i + ": " + identificationObjectDescriptors[i].getValue( "Changeable" ) );
                            System.out.println( "@@@14 readMethod" + i + ": " + identificationObjectDescriptors[i].getReadMethod() );
                        }
                    }
                }
                catch( Exception ex )
                {
                    ex.printStackTrace();
                }

                throw new WTException( "No identity attributes were found for type " + classname );
            }
            
    		// Convert the identity field list to an array of
    		// field info and place the array in the cache.
    		attributes = (AttributeInfo[]) fieldList.toArray(new AttributeInfo[0]);

            if ( VERBOSE )
                System.out.println( "Found attributes: " + fieldList.toString() );

    		// An empty array is cached too, so classes with no identity attributes are not
    		// introspected again.
    		attributeCache.put(classname, attributes);
    	}
        
		return attributes;
	}
}
