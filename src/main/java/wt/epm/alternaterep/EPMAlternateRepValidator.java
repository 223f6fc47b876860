package wt.epm.alternaterep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.epm.EPMDocSubType;
import wt.epm.EPMDocument;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMResource;
import wt.fc.ObjectReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;

/**
 * The <code>EPMAlternateRepValidator</code> is a {@link wt.pom.TransactionCommitListener}
 * implementation that ensures that the post delete or post store constraints regarding
 * alternate representation are satisfied.
 */
class EPMAlternateRepValidator implements TransactionCommitListener {

    /**
     * Resource bundle for the exception thrown at the end of validateRepresentations when
     * representations lack an end-item rule.
     */
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
    /**
     * Identity key for the transaction global map; because it is a private object, only
     * getValidator can find the per-transaction validator.
     */
    private static Object ALTERNATE_REP_VALIDATOR = new Object();

    /**
     * Representations to check at transaction end; members are removed as soon as they are known
     * to need no check.
     */
    private WTSet repsToValidate = new WTHashSet();
    /**
     * Only whether this is empty is used: a non-empty set makes validation first drop
     * representations that have no remaining container.
     */
    private WTSet repContainersForDelete = new WTHashSet();
    private WTSet representationsForDelete = new WTHashSet();

    public EPMAlternateRepValidator() {}
    
    /**
     * A rule with a null unique NDID is an end-item rule. Losing one puts its representation up
     * for checking, unless that representation is in the same batch or already marked for
     * deletion.
     */
    void processPreDeleteEventForResultRules(WTCollection epmRenderedDocuments) throws WTException {
        WTCollection epmResultRules = epmRenderedDocuments.subCollection(EPMResultRule.class);
        ObjectReference rep = null;
        Iterator iter = epmResultRules.persistableIterator();
        while (iter.hasNext()) {
            EPMResultRule epmReRule = (EPMResultRule) iter.next();
            if (epmReRule.getUniqueNDID() == null) {
                rep = epmReRule.getRepresentationReference();
                if (!epmRenderedDocuments.contains(rep) && !representationsForDelete.contains(rep))
                    repsToValidate.add(rep);
            }
        }
    }
    
    void processPreDeleteEventForRepContainers(WTCollection epmdocuments) throws WTException {
    	EPMDocument renderedDocument = null;
        Iterator iter = epmdocuments.persistableIterator();
        while (iter.hasNext()) {
            renderedDocument = (EPMDocument) iter.next();
            if (renderedDocument.getDocSubType() == EPMDocSubType.toEPMDocSubType("EXTERNALSIMPREP"))
        		repContainersForDelete.add(renderedDocument);
        } // while (iter.hasNext()) ...
    }
    
    /**
     * Works whichever delete comes first. A representation already queued by a rule deletion is
     * dequeued here. Recording it also stops later rule deletions from queuing it again.
     */
    void processPreDeleteEventForRepresentations(WTCollection epmRenderedDocuments) throws WTException {
    	AlternateRepresentation altRep = null;
        Iterator iter = epmRenderedDocuments.persistableIterator();
        while (iter.hasNext()) {
            altRep = (AlternateRepresentation) iter.next();
            if (repsToValidate.contains(altRep))
                repsToValidate.remove(altRep);
            representationsForDelete.add(altRep);
        }
    }

    /**
     * Every newly stored representation must pass the end-item rule check.
     */
    void processPreStoreEventForRepresentations(WTCollection epmRenderedDocuments) throws WTException {
        repsToValidate.addAll(epmRenderedDocuments);
    }
    
    /**
    * This factory method returns a singleton instance of this class, scoped to the
    * current transaction. Typically, calling this method will also register this
    * instance on the current transaction.
    **/
    static EPMAlternateRepValidator getValidator() throws WTException {
        Map gd = Transaction.getGlobalMap();
        EPMAlternateRepValidator m = (EPMAlternateRepValidator)gd.get(ALTERNATE_REP_VALIDATOR);
        if (m == null) {
            m = new EPMAlternateRepValidator();
            // Registered once per transaction, so finishTransaction runs a single validation over
            // everything recorded.
            Transaction.addTransactionListener(m);
            gd.put(ALTERNATE_REP_VALIDATOR, m);
        }
        return m;
    }

    /**
     * Throws a WTException naming each representation that has no end-item rule. Representations
     * with no container left are exempt when containers are being deleted.
     */
    private void validateRepresentations() throws WTException {
        if (repsToValidate.isEmpty()) {
            return;
        } // if (repsToValidate.isEmpty()) ...
        
        WTKeyedMap containers = null;

        // If we are dealing with deleted objects, first verify that no alt rep 
        // containers are left
        if (!repContainersForDelete.isEmpty()) {
	        // Kept so the failure path at the end need not expand containers again.
	        containers = getAlternateRepContainers(repsToValidate);
	        // If we have no remaining containers, we can delete the representation
	        // without checking for rules
	        if (containers == null || containers.isEmpty()) {
	            // No representation has a container left, so none needs rules.
	            repsToValidate.clear();
	            return;
	        } // if (containers == null || containers.isEmpty()) ...
	        
	        AlternateRepresentation key = null;
	        WTCollection values = null;
	        WTCollection noContainer = new WTArrayList();
	        Iterator iter = repsToValidate.persistableIterator();
	        while (iter.hasNext()) {
	            key = (AlternateRepresentation) iter.next();
	            values = (WTCollection) containers.get(key);
	            if (values == null || values.isEmpty())
	                noContainer.add(key);
	        } // while (iter.hasNext()) {                       
	        repsToValidate.removeAll(noContainer);
        } // if (!repContainersForDelete.isEmpty()) ...
        
        if (repsToValidate.isEmpty()) {
            return;
        } // if (repsToValidate.isEmpty()) ...
        
        // Map keyed by representation, each value holding that representation's result rules.
        Map rules = EPMStandardAlternateRepManager.getAlternateRepRules(repsToValidate, EPMResultRule.class);
        WTCollection missingRules = null;
        
        // If we have no rules, then per our validation criteria, we must throw a
        // WTException with the alt rep names that don't have rules.  If we do have
        // rules, then we must verify that we at least have one endItem rule for
        // each alt rep or throw an exception with all of the alt rep names lacking
        // end item rules.
        if (rules != null) {
	        AlternateRepresentation key = null;
	        Collection reRules = null;
	        boolean existsEndItemRule = false;
	        Iterator iter = repsToValidate.persistableIterator();
	        while (iter.hasNext()) {
	            key = (AlternateRepresentation) iter.next();
	            reRules = (Collection) rules.get(key);
	            if (reRules == null || reRules.isEmpty()) {
	                if (missingRules == null) 
	                    missingRules = new WTArrayList();
	                missingRules.add(key);
	            } // if (reRules == null || reRules.isEmpty()) ...
	            else {
	                existsEndItemRule = false;
	                Iterator iter2 = reRules.iterator();
	                AlternateRepRule rule = null;
	                while (iter2.hasNext()) {
	                	rule = (AlternateRepRule) iter2.next();
	                	// One end-item rule is enough for the representation to pass.
	                	if (((EPMResultRule) rule).getUniqueNDID() == null) {
		                    existsEndItemRule = true;
	                        break;
	                    } // if (((EPMResultRule) rule).getUniqueNDID() == null) ...
	                } // while (iter2.hasNext()) ...
	                
	                if (!existsEndItemRule) {
	                    if (missingRules == null) 
	                        missingRules = new WTArrayList();
	                    missingRules.add(key);
	                } // if (!existsEndItemRule) ...
	            } // else
	        } // while (iter.hasNext()) {
        } // if (rules != null) ...
        else {
        	// With no rule map at all, every pending representation fails.
        	missingRules = new WTArrayList();
        	missingRules.addAll(repsToValidate);
        } // else
        
        if (missingRules != null && !missingRules.isEmpty()) {
            // Containers are expanded only here, on failure, when the delete path did not already
            // load them.
            if (containers == null) 
                containers = getAlternateRepContainers(missingRules);
            List repNames = new ArrayList();            
            AlternateRepresentation key = null;
            Iterator iter = missingRules.persistableIterator();
            while (iter.hasNext()) {
            	key = (AlternateRepresentation) iter.next();
            	// Each failing representation is reported by the display identity of the first
            	// container in its collection.
            	EPMDocument value = (EPMDocument) ((WTCollection) containers.get(key)).persistableIterator().next();   
                repNames.add(value.getDisplayIdentity());
            } // while (iter.hasNext()) ...

            Object objs[] = { new LocalizableMessageCollection(repNames)};
            throw new WTException(EPMRESOURCE, EPMResource.REPRESENTATIONS_WITHOUT_RULES, objs);   
        } // if (missingRules != null && !missingRules.isEmpty()) ...      
    }
    
    /**
     * Validation waits until now so every store and delete in the transaction has been recorded.
     */
    public void finishTransaction() throws WTException {
        validateRepresentations();
    }

    public void beforeCompletion() throws WTException {}
    public void notifyCommit() {}
    public void notifyRollback() {}
    
    /**
     * Maps each representation to the objects on the other side of its AlternateRepContainerLink,
     * navigated through the "containedin" role.
     */
    private WTKeyedMap getAlternateRepContainers(WTCollection representations) throws WTException {
    	return (WTKeyedHashMap) EPMSrvStructureHelper.service.expand(representations,
                AlternateRepContainerLink.class,
                "containedin",
                null, 
                new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(), false));
    }

}
