package wt.index;

import com.ptc.core.meta.common.AttributeDefinitionReadViewInterface;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import wt.admin.AdminDomainRef;
import wt.admin.Selector;
import wt.fc.collections.WTCollection;
import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * Remote service for indexing rules, policy lists and queueing objects for indexing or index
 * removal.
 */
@RemoteInterface
public abstract interface IndexPolicyManager
{
	public abstract void createIndexingRule(AdminDomainRef domainRef, String objectType, String state, Vector indexers)
	    throws WTException;

    public abstract void deleteIndexingRule(AdminDomainRef domainRef, String objectType, String state)
        throws WTException;

    public abstract void deleteIndexingRules(AdminDomainRef domainRef)
        throws WTException;

    public abstract void updateIndexingRule(AdminDomainRef adminDomainRef, String ruleName, String allTypes, Vector targetTypesVect) throws WTException;
    
	/**
	 * When appendVect is true the target types are added to the rule rather than replacing it.
	 */
	public abstract void updateIndexingRule(AdminDomainRef adminDomainRef, String ruleName, String allTypes, Vector targetTypesVect, boolean appendVect) 
			throws WTException;
	/**
     * Method to update an index policy list with a new selector.
     **/
    public abstract void updateIndexPolicyLists(Selector selector)
        throws WTException;

    /**
     * Method to add a new index policy with a Selector to the persistent store.
     **/
    public abstract IndexPolicyRule addIndexPolicyRule(Selector selector)
        throws WTException;

    /**
     * Method to get a specific index policy rule using a unique selector.
     **/
    public abstract IndexPolicyRule getIndexPolicyRule(Selector selector)
        throws WTException;

    /**
     * Method to get all of the index policy rules of an administrative domain.
     */
    public abstract Enumeration getIndexPolicyRules(AdminDomainRef adminDomainRef)
        throws WTException;

    /**
     * Method to remove a specific index policy rule using a unique selector.
     **/
    public abstract IndexPolicyRule removeIndexPolicyRule(Selector selector)
        throws WTException;

    /**
     * Method to get all of the indexers.
     **/
    public abstract Enumeration allIndexers()
        throws WTException;

	/**
	 * Deprecated; prefer index(WTCollection, String, boolean, boolean).
	 */
	@Deprecated
	public abstract void index(WTCollection collection) throws WTException;

	@Deprecated
	public abstract void index(WTCollection workablesAndObjects,
			String eventType) throws WTException;
	
	/**
	 * Removes the given objects from the index under the supplied event type.
	 */
	public abstract void removeIndex(WTCollection objectsToRemoveFromIndex, String eventType) throws WTException;

	@Deprecated
	public abstract void removeIndex(WTCollection objectsToRemoveFromIndex, String eventType, boolean alsoCheckForDeletd) throws WTException;

	/**
	 * Removal driven by prebuilt delete info, usable when the objects themselves may already be
	 * deleted; the listener passes a null event type.
	 */
	public abstract void removeIndex(List<IndexDeleteInfo> selector, String eventType) throws WTException;

	@Deprecated
	public abstract void index(Indexable objectToIndex) throws WTException;   	
	
	@Deprecated
	public abstract void index(Indexable indexableObject, String eventType) throws WTException;
	
	public abstract void removeIndex(Indexable objectToRemove, String eventType) throws WTException;

	
	/**
	 * Gets the Index Policy list for the given selector.
	 * @param policySelector
	 * @return IndexPolicyList 
	 * @throws WTException
	 */
	public abstract IndexPolicyList getIndexPolicyList(Selector policySelector) throws WTException;
	
	/**
	 * The two flags choose whether indexing rules are checked and whether the queue is checked
	 * before indexing.
	 */
	public abstract void index(WTCollection indexableObjects, String eventType,
			boolean policyCheck, boolean queueCheck) throws WTException;
	
	public abstract HashMap processIndexRequest(WTCollection indexableObjects, String eventType,
			boolean policyCheck, boolean queueCheck) throws WTException;

	public abstract List<IndexDeleteInfo> getItemsListToRemoveIndex(WTCollection objectsToRemoveFromIndex) throws WTException;
	
	/**
	 * Returns the members allowed by indexing rules; the listener calls it with a null event type
	 * and true for removing previous entries.
	 */
	public abstract WTCollection checkIndexingRule(WTCollection indexableCollection, String eventType, boolean removePreviousEntries)
			throws WTException;
	
	public abstract void removeAttachments(WTCollection okbToProcess, String eventType) throws WTException;
	
	/**
	 * Queues removals and new indexing together, so both are handled in the same queue.
	 */
	public abstract void removeAndIndexInSameQueue(List<IndexDeleteInfo> objectsToRemoveFromIndex,	WTCollection objentsForIndexing) throws WTException;

	/**
	 * Re-indexes objects affected by changes to the given attribute definitions.
	 */
	public abstract void indexAffectedObjects(
			Set<AttributeDefinitionReadViewInterface> attrs)
			throws Exception;
}
