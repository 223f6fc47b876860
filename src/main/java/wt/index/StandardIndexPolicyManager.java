/*
 * Server manager that forwards indexing requests to an IndexingServiceImpl and rule and policy
 * requests to an IndexingPolicyServiceImpl; both are created in performStartupProcess. Indexing
 * methods do nothing, or return null, while indexingService is still null. Policy methods call
 * indexingPolicyService without a check. The static updateIndexer and deleteAttachments are the
 * targets that queued entries name. Startup always registers a domain listener and creates both
 * services. Only when indexing is enabled does it also register the index listeners and create the
 * queues as the administrator.
 */
package wt.index;

import com.ptc.core.meta.common.AttributeDefinitionReadViewInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.admin.Selector;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceManagerEvent;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.org.UserNotFoundException;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.EnumeratorVector;
import wt.util.WTException;

public class StandardIndexPolicyManager extends StandardManager implements IndexPolicyManager, Serializable {

	private static final String CLASSNAME = StandardIndexPolicyManager.class.getName();
    private static final Logger indexLogger = LogR.getLogger(CLASSNAME);

    /**
     * Null until performStartupProcess runs, hence the null checks in the indexing methods.
     */
    private IndexingServiceImpl indexingService;
    private IndexingPolicyServiceImpl indexingPolicyService;

    @Override
    @Deprecated
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    @Override
    public void removeAttachments(WTCollection workflowWTCollection,String coreName) throws WTException {
        if(indexingService !=null ){
            indexingService.removeAttachments(workflowWTCollection,coreName);
        }
    }


    /**
     * Static queue target for entries added by IndexingServiceImpl.removeAttachments; it forwards
     * to the static method there.
     */
    public static void deleteAttachments(WTCollection workflowWTCollection,String coreName) throws WTException {
        IndexingServiceImpl.deleteAttachments(workflowWTCollection,coreName);
    }
    
    /**
     * Static queue target for the updateIndexer entries queued by IndexingServiceImpl; the boxed
     * Boolean parameters match the types array those entries declare.
     */
    public static void updateIndexer(WTCollection targetCollection, String libraryName, Boolean isComplete, Boolean refreshCollection) throws WTException {
    	IndexingServiceImpl.updateIndexer(targetCollection, libraryName, isComplete, refreshCollection);
    } 

    @Override
    protected void performStartupProcess() throws ManagerException {

    	// Listen for domain changes and deletions
        DomainListener domainListener = new DomainListener(getConceptualClassname(), this);
        // The domain listener is registered before the enabled check, so domain changes and
        // deletions are heard even while indexing is disabled.
        getManagerService().addEventListener(domainListener, AdministrativeDomainManagerEvent.generateEventKey("POST_CHANGE_DOMAIN"));
        getManagerService().addEventListener(domainListener, PersistenceManagerEvent.generateEventKey("POST_DELETE"));
        indexLogger.debug("StandardIndexPolicyManager: Registered for Events:");
        indexLogger.debug("\tDomainListener" + AdministrativeDomainManagerEvent.generateEventKey("POST_CHANGE_DOMAIN"));
        indexLogger.debug("\tDomainListener" + PersistenceManagerEvent.generateEventKey("POST_DELETE"));

        // Both services are created before the enabled check, so policy methods work when indexing
        // is off; index calls still return early inside IndexingServiceImpl.
        indexingPolicyService = new IndexingPolicyServiceImpl();
        indexingService = new IndexingServiceImpl(indexingPolicyService);
        IndexServiceDelegateFactory delegateFactory = new IndexServiceDelegateFactory();
        IndexServiceDelegate indexServiceDelegate = delegateFactory.getIndexServiceDelegate(); 
        indexServiceDelegate.registerIndexingExternalTypeValidator();
       
        
        // When indexing is disabled, startup ends here, and the index listeners and queues are not
        // set up.
        if (!IndexConstants.INDEX_ENABLED) {
            indexLogger.debug("INDEX SERVICE DISABLED");
            return;
        } else {

            indexLogger.debug("INDEX: PERFORMSTARTUPPROCESS");
        }

        registerEventListeners();
        // The context returned by newContext is restored in finally, so setting the administrator
        // does not change the caller's session.
        SessionContext sessioncontext = SessionContext.newContext();
        try {
            try {
                SessionHelper.manager.setAdministrator();
            } catch (UserNotFoundException UNFE) {
                indexLogger.error("Index Policy Manager: failed to set Administrator (ok if installation)");
                return;
            }
            indexLogger.debug("Getting and starting queue");
            IndexQueueController.createQueues();
        } catch (WTException wtexception) {
            // Other failures while setting the administrator or creating queues make the manager
            // fail to start.
            throw new ManagerException(this, wtexception, "Couldn't initialize Index manager.");
        } finally{
       	 SessionContext.setContext(sessioncontext);
       }
    }

    /**
     * Each listener is built with the service name and this manager; no reference to it is kept
     * here.
     */
    protected void registerEventListeners() {
        new GenericIndexEventListener(getConceptualClassname(), this);
        new WrkInProgressEventIndexListener(getConceptualClassname(), this);
        new PersistenceManagerEventIndexListener(getConceptualClassname(), this);
    }

    public StandardIndexPolicyManager() {
    }

    /**
     * Factory method that calls initialize on the new manager before returning it.
     */
    public static StandardIndexPolicyManager newStandardIndexPolicyManager() throws WTException {
        StandardIndexPolicyManager standardindexpolicymanager = new StandardIndexPolicyManager();
        standardindexpolicymanager.initialize();
        return standardindexpolicymanager;
    }

    @Override
    public void index(Indexable objectToIndex) throws WTException {

        // Every index overload funnels into the four-argument form; a null library name stands for
        // all libraries.
        index(objectToIndex, null);
    }

    @Override
    public void index(WTCollection targetCollection) throws WTException {

        index(targetCollection, null);
    }

    @Override
    public void index(Indexable objectToIndex, String libraryName) throws WTException {

        WTCollection target = new WTArrayList();
        target.add(objectToIndex);

        index(target, libraryName);
    }

    @Override
    public void index(WTCollection targetCollection, String libraryName) throws WTException {
        // Defaults used by the shorter overloads: isComplete true and refreshCollection false.
        index(targetCollection, libraryName, true, false);

    }

   @Override
   public void index(WTCollection targetCollection, String libraryName, boolean isComplete, boolean
    refreshCollection) throws WTException {
    	if (indexingService != null) 
    		indexingService.index(targetCollection, libraryName, isComplete, refreshCollection);
   }
    
   @Override
    public void createIndexingRule(AdminDomainRef domainRef, String libraryName, String policyProcessorName, Vector classNames) throws WTException {

        indexingPolicyService.createIndexingRule(domainRef, libraryName, policyProcessorName, classNames);
    }

    @Override
    public void deleteIndexingRule(AdminDomainRef domainRef, String policyProcessorName, String className) throws WTException {

        indexingPolicyService.deleteIndexingRule(domainRef, policyProcessorName, className);
    }

    public void deleteIndexingRules(AdminDomainRef domainRef) throws WTException {
        indexingPolicyService.deleteIndexingRules(domainRef);
    }

    @Override
    public void updateIndexingRule(AdminDomainRef domainRef, String policyProcessorName, String className, Vector classNames) throws WTException {
        indexingPolicyService.updateIndexingRule(domainRef, policyProcessorName, className, classNames);
    }

    @Override
    public void updateIndexingRule(AdminDomainRef domainRef, String policyProcessorName, String oldClassname, Vector classNames,  boolean identityType) throws WTException {
        indexingPolicyService.updateIndexingRule(domainRef, policyProcessorName, oldClassname, classNames,identityType);
        
    }

    public void updateIndexPolicyLists(Selector selector) throws WTException {
        indexingPolicyService.updateIndexPolicyLists(selector);
    }

    @Override
    public IndexPolicyRule addIndexPolicyRule(Selector selector) throws WTException {
        return indexingPolicyService.addIndexPolicyRule(selector);
    }

    @Override
    public IndexPolicyRule getIndexPolicyRule(Selector selector) throws WTException {
        return indexingPolicyService.getIndexPolicyRule(selector);
    }

    @Override
    public Enumeration getIndexPolicyRules(AdminDomainRef domainRef) throws WTException {

        return indexingPolicyService.getIndexPolicyRules(domainRef);
    }

    @Override
    public IndexPolicyRule removeIndexPolicyRule(Selector selector) throws WTException {

        return indexingPolicyService.removeIndexPolicyRule(selector);
    }

    @Override
    public Enumeration allIndexers() throws WTException {

        indexLogger.debug("Inside allIndexers");
        // Returns the configured federated libraries. When that list is null or empty, the result
        // holds only DEFAULT_CORE.
        List conf = IndexConstants.FEDERATED_LIBRARIES;
        if (conf == null) {
            conf = new ArrayList();
        }
        if (conf.size() <= 0) {
            conf.add(SolrIndexConstants.DEFAULT_CORE);
        }
        Vector allIndx = new Vector(conf);

        return new EnumeratorVector(allIndx);
    }

    @Override
    @Deprecated
    public void removeIndex(WTCollection removeReferenceCollection, String libraryName)
            throws WTException {

        // The deprecated two-argument form uses the newAPI behavior, true.
        removeIndex(removeReferenceCollection, libraryName, true);
    }

    /**
     * Builds one delete entry per reference. With newAPI true, the second field, named
     * modifyStamp, gets the object id from the reference key; with false it gets 0.
     */
    @SuppressWarnings("deprecation")
	@Override
    @Deprecated
    public void removeIndex(WTCollection removeReferenceCollection, String libraryName,
            boolean newAPI) throws WTException {

        if (indexingService != null) {
            Iterator iterator = removeReferenceCollection.iterator();
            List<IndexDeleteInfo> removeInfoList = new ArrayList<IndexDeleteInfo>();
            while (iterator.hasNext()) {
                WTReference reference = (WTReference) iterator.next();
                long modifyStamp = 0;
                if (newAPI) {
                    modifyStamp = ((ObjectIdentifier) reference.getKey()).getId();
                }
                IndexDeleteInfo indxInf = new IndexDeleteInfo(reference.toString(),modifyStamp);
                removeInfoList.add(indxInf);
            }
            indexingService.removeIndex(removeInfoList, libraryName);
        }

    }

    @Override
    public void removeIndex(Indexable targetCollection, String libraryName) throws WTException {
        // Wraps the single object in a collection and reuses the collection form.
        WTCollection target = new WTArrayList();
        target.add(targetCollection);
        removeIndex(target, libraryName);
    }

    public IndexPolicyList getIndexPolicyList(Selector selector)
            throws WTException {
        return indexingPolicyService.getIndexPolicyList(selector);
    }


    @Override
    public HashMap processIndexRequest(WTCollection targetCollection, String libraryName, boolean refreshCollection, boolean isComplete) throws WTException{

        // Returns null before startup has created indexingService.
        if(indexingService != null) {
            return indexingService.processIndexRequest(targetCollection, libraryName, refreshCollection, isComplete);
        } else {
            return null;
        }
    }

	@Override
	public List<IndexDeleteInfo> getItemsListToRemoveIndex(WTCollection  targetCollection) throws WTException{

	   if(indexingService != null) {
            return indexingService.getItemsToRemoveIndex(targetCollection);
        } else {
            return null;
        }

	}



	 @Override
	    public void removeAndIndexInSameQueue(List<IndexDeleteInfo> removeInfoList, WTCollection targetCollection)throws WTException{
	      
		 // Does nothing before startup; otherwise the removal and the indexing share one queue.
		 if(indexingService != null) {
	        	indexingService.removeAndIndexInSameQueue(removeInfoList, targetCollection);
	         }
	    }

	  public void removeIndex(List<IndexDeleteInfo> removeInfoList, String libraryName)
	            throws WTException {

	        if (indexingService != null) {
	        	indexingService.removeIndex(removeInfoList, libraryName);
	        }

	    }
	  
	  public void deleteIndexPolicyLists(AdminDomainRef logicalPartitionRef) throws WTException {
		  indexingPolicyService.deleteIndexPolicyLists(logicalPartitionRef);
	  }
	  
	  public void updateIndexPolicyLists(AdminDomainRef oldPartitionRef) throws WTException {
		  indexingPolicyService.updateIndexPolicyLists(oldPartitionRef);
	  }	
	
	   /**
	    * The third argument, named identityType here, is passed as removeNoIndexingPolicyObjects,
	    * so true also deletes objects with no policy from the index. Returns null before startup.
	    */
	   public WTCollection checkIndexingRule(WTCollection targetCollection, String libraryName, boolean identityType) throws WTException {

	        WTCollection indexCollection = null;
	        if (indexingService != null) {
	        	indexCollection = indexingService.checkIndexingRule(targetCollection,libraryName, identityType);
	        } 
	        return indexCollection;
	    }
	   
	   /**
	    * Builds its own factory and delegate on every call rather than going through
	    * indexingService.
	    */
	   public void indexAffectedObjects(Set<AttributeDefinitionReadViewInterface> definitions) throws Exception{
		   IndexServiceDelegateFactory delegateFactory = new IndexServiceDelegateFactory();
	       IndexServiceDelegate indexServiceDelegate = delegateFactory.getIndexServiceDelegate(); 
	       indexServiceDelegate.indexAffectedObjects(definitions);
		   
	   }
	   
	   
}
