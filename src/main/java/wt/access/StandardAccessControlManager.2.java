package wt.access;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.PolicyRuleDoesNotExistException;
import wt.events.summary.ModifyAccessPolicySummaryEvent;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/** 
  * Standard implementation of AccessControlManager and AccessControlManagerSvr:
  * manages access control rules and their WTAclEntry objects and checks
  * whether a principal may perform some action upon an object.
  */

public class StandardAccessControlManager extends StandardManager implements AccessControlManager
    , AccessControlManagerSvr, Serializable
{

    private final static Logger API_CALLER_LOGGER = LogR.getLogger("wt.access.API.caller");
    
    private final static Logger API_PARAMETERS_LOGGER = LogR.getLogger("wt.access.API.parameters");
    
    private final static String ACCESSPOLICYRULE_CLASSNAME = AccessPolicyRule.class.getName();
    
    private final static Logger LOGGER = LogR.getLogger(CLASSNAME);
    
    // Set to DEBUG to log the time taken to create access control rules.
    private final static Logger LOGGER_PERFORMANCE = LogR.getLogger(CLASSNAME + ".Performance");
    
    /**
     * Delegates with allExceptPrincipal false and an empty absolute-deny set, so this overload can
     * only grant or deny, never absolutely deny.
     */
    @Override
    public void createAccessControlRule(AdminDomainRef domainRef, String typeId
        , State state, WTPrincipalReference principalRef
        , AccessPermissionSet grantMask, AccessPermissionSet denyMask) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled()) 
        {
            logCaller();
        }           
        this.createAccessControlRule(domainRef, typeId, state
            , principalRef, false, grantMask, denyMask
            , new AccessPermissionSet());
    }
    
    //===========================================================================
    // Begin methods related to AccessControlManager interface    
    @Override
    public void deleteAccessControlRule(AdminDomainRef domainRef, String typeId
        , State state, WTPrincipalReference principalRef, boolean allExceptPrincipal) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled()) 
        {
            logCaller();
        }          
    	// The parameter string is built only when trace is enabled. A leading "!" marks
    	// allExceptPrincipal.
    	if (API_PARAMETERS_LOGGER.isTraceEnabled()) 
        {
	        StringBuffer buffer = new StringBuffer();
	        buffer.append("deleteAccessControlRule: ");
	        buffer.append(domainRef);
	        buffer.append(", ");
	        buffer.append(typeId);
	        buffer.append(", ");
	        if (state == null) 
	        {
	        	buffer.append("NULL");
	        } 
	        else 
	        {
	        	// Locale.US keeps the logged state name the same whatever the server locale.
	        	buffer.append(state.getDisplay(Locale.US));
	        }
	        buffer.append("\n    ");
	        if (allExceptPrincipal) 
	        {
	        	buffer.append("!");
	        }
	        buffer.append(principalRef);
	        API_PARAMETERS_LOGGER.trace(buffer.toString());
        }
        if (principalRef == null) 
        {
            Object[] args = { "principal_ref" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }
        // OWNER and ALL cannot be inverted with allExceptPrincipal, so that combination is
        // rejected before any lookup.
        if ((principalRef.equals(WTPrincipalReference.OWNER) || principalRef.equals(WTPrincipalReference.ALL)) && allExceptPrincipal) 
        {
            Object[] args = { "all_except_principal", principalRef.getName() };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "41", args);
        }  
        AccessSelector selector = getRuleSelector(domainRef, typeId, state, false);
        AccessPolicyRule rule = getAccessPolicyRule(selector);
        if (rule == null) 
        {   
            String domainName = AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef);
            Object typeName = TypedUtility.getExternalTypeIdentifier(selector.getTypeId());
            Object theState = state == null ? new WTMessage("wt.admin.adminResource", "16", null) : state;
            Object thePrincipal = principalRef.getUniqueDisplayIdentifier();
            Object theEntry = allExceptPrincipal 
                ? new WTMessage("wt.access.accessResource", "40", (Object[]) null)
                : new WTMessage("wt.access.accessResource", "39", (Object[]) null);
            Object[] args = { domainName, typeName, theState, thePrincipal, theEntry };
            throw new PolicyRuleDoesNotExistException("wt.access.accessResource", "38", args);
        }
        checkAccess(rule, AccessPermission.DELETE);
        Transaction trans = new Transaction();        
        try 
        {
            trans.start();
            // The rule is restored again inside the transaction so that the entry set edited below
            // is the one read in this transaction.
            rule = (AccessPolicyRule) PersistenceServerHelper.manager.restore(rule, false, true, false, true);
            // Look up the rule's entries for the given principal.
            WTCollection entries = new WTArrayList(getPolicyEntries(rule, principalRef, allExceptPrincipal));
            Collection persisEntries = entries.persistableCollection();
            // A rule that exists but has no entry for this principal is reported with the same
            // exception as a missing rule.
            if (persisEntries.size() == 0) 
            {
                String domainName = AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef);
                Object typeName = TypedUtility.getExternalTypeIdentifier(selector.getTypeId());
                Object theState = state == null ? new WTMessage("wt.admin.adminResource", "16", null) : state;
                Object thePrincipal = principalRef.getUniqueDisplayIdentifier();
                Object theEntry = allExceptPrincipal 
                    ? new WTMessage("wt.access.accessResource", "40", (Object[]) null)
                    : new WTMessage("wt.access.accessResource", "39", (Object[]) null);
                Object[] args = { domainName, typeName, theState, thePrincipal, theEntry };
                throw new PolicyRuleDoesNotExistException("wt.access.accessResource", "38", args);
            }
            Map entries2Delete = new HashMap();
            List deleteList = new ArrayList(persisEntries);            
            String typeName_ = TypedUtility.getExternalTypeIdentifier(selector.getTypeId());
            AccessControlRule rule_ = new AccessControlRule(domainRef, typeName_, state, principalRef);
            rule_.setAllExceptPrincipal(allExceptPrincipal);
            entries2Delete.put(rule_, deleteList);
            AccessControlEvent event = new AccessControlEvent("DELETE_POLICY_RULE",
                entries2Delete);
            // The vetoable event is dispatched before any entry is removed. A listener that vetoes
            // by throwing leaves nothing deleted, and the finally block rolls the transaction
            // back.
            getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
            ModifyAccessPolicySummaryEvent summaryEvent = ModifyAccessPolicySummaryEvent.getSummaryEvent();
            AdminDomainRef dRef = AdminDomainRef.newAdminDomainRef(domainRef);
            // Enforcement is switched off only to read the domain object for the summary event.
            // The finally block restores the previous setting even if getObject throws.
            boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
            AdministrativeDomain domain = null;
            try
            {
                domain = (AdministrativeDomain) dRef.getObject();
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(enforce);
            }
            AclEntrySet entrySet = rule.getEntrySet();            
            Iterator<WTAclEntry> iter = persisEntries.iterator();
            while (iter.hasNext()) 
            {
            	WTAclEntry entry = iter.next();
                // Each entry is removed from the rule's in-memory entry set and from the database,
                // so the isEmpty test below sees the remaining entries.
                entrySet.removeEntry(entry);
                PersistenceServerHelper.manager.remove(entry);
                summaryEvent.contribute(domain, typeId, state, principalRef, allExceptPrincipal, 
                    entry.getAccessPermissionType(), 0L);
            }                        
            // Removing the last entry deletes the whole rule. Otherwise the shrunk rule is saved
            // with access enforcement off.
            if (entrySet.isEmpty()) 
            {
                PersistenceHelper.manager.delete(rule);
            } 
            else 
            {
                boolean enforce2 = SessionServerHelper.manager.setAccessEnforced(false);
                try
                {
                    PersistenceHelper.manager.modify(rule);
                }
                finally
                {
                    SessionServerHelper.manager.setAccessEnforced(enforce2);
                }
            }            
            // The policy ACLs are rebuilt inside the transaction, so a failure here also undoes
            // the entry removals.
            updatePolicyAcls(selector);
            trans.commit();
            // Clearing trans marks a successful commit, so the finally block rolls back only when
            // an exception skipped the commit.
            trans = null;
        }
        finally 
        {
            if (trans != null) 
            {
                trans.rollback();
            }
        }
    }    
	
    @Override
    public void createAccessControlRules(List<AccessControlRule> accessControlRules) throws WTException, WTPropertyVetoException
    {        
        if (API_CALLER_LOGGER.isTraceEnabled()) 
        {
            logCaller();
        }
        
        long start = System.currentTimeMillis();
        
        // A null or empty list returns before any transaction is started.
        if (accessControlRules == null || accessControlRules.isEmpty()) 
        {
        	if (API_PARAMETERS_LOGGER.isDebugEnabled()) 
            {
        		API_PARAMETERS_LOGGER.debug(" SACM.createAccessControlRules >>> Null or Empty List, return doing nothing");
        	}
            return;
        }
        
        if (API_PARAMETERS_LOGGER.isTraceEnabled()) 
        {
        	API_PARAMETERS_LOGGER.trace("SACM.createAccessControlRules:  A list of " + accessControlRules.size()
    			+ " AccessControlRules are passed in to be created");
    	}

        //MAP with key:  AccessSelector, value:  List<Index of the object in accessControlRules>
        Map<AccessSelector, List<Integer>> selectorMap = new HashMap<AccessSelector, List<Integer>>();
        
        // Resolve the principal and domain references of the rules
        inflatePrincipalAndDomainRefs(accessControlRules);
        for (int i = 0; i < accessControlRules.size(); i++) 
        {
            AccessControlRule accessControlRule = accessControlRules.get(i); 
            // Null elements are skipped, but indexes still refer to the original list, which is
            // read again with get(index) below.
            if (accessControlRule == null)
            {
                if (LOGGER.isDebugEnabled()) 
                {
                    LOGGER.debug(" SACM.createAccessControlRule >>> Skipping the null rule");
                }
                continue;
            }

            // validate and get the String type from the typeIdentifier in the aclRule object
            accessControlRule = validateAccessControlRule(accessControlRule);
            
            // check the access
            checkAccess(accessControlRule.getDomainRef(), ACCESSPOLICYRULE_CLASSNAME, AccessPermission.CREATE);           
                       
            // Rules sharing a selector share one AccessPolicyRule. For example, with three rules
            // where 0 and 2 have the same domain, type and state, selectorMap holds two keys, one
            // mapping to [0, 2].
            AccessSelector accessSelector = getRuleSelector(accessControlRule.getDomainRef()
                , accessControlRule.getTypeId(), accessControlRule.getState());
            if ((selectorMap.containsKey(accessSelector)) && selectorMap.get(accessSelector) != null) 
            {
                (selectorMap.get(accessSelector)).add(Integer.valueOf(i));
            } 
            else 
            {
                List indexList = new ArrayList<Integer>();
                indexList.add(Integer.valueOf(i));
                selectorMap.put(accessSelector, indexList); 
            }         
        }
        
        Set<AccessSelector> accessSelectors = selectorMap.keySet();
        LookupAprsProcessor processor = new LookupAprsProcessor(accessSelectors);
        QuerySpec querySpec = AccessControlServerHelper.createLookupAprsQuerySpec(accessSelectors);
        if (LOGGER.isDebugEnabled()) 
        {
            LOGGER.debug(" SACM.createAccessControlRules >>> QuerySpec to find AccessPolicyRules " + querySpec);
        }
        Map<AccessControlRule, Map<Integer, WTAclEntry>> entryMaps = new HashMap<AccessControlRule, Map<Integer, WTAclEntry>>();
                
        Transaction trans = new Transaction();        
        try 
        {
            trans.start();

            // APRs are retrieved within a sync block first, new APRs are created inside the sync block; 
            // APRs are then refreshed outside the sync block for creating the entries.
			
            WTCollection persistentPolicyRules = new WTArrayList();
            WTCollection newAprs = new WTArrayList();
            // Finding and inserting the missing policy rules is serialized on this manager
            // instance. Two concurrent callers of the same instance therefore cannot both insert a
            // rule for one selector.
            synchronized (this) 
            {
            	PersistenceHelper.manager.find(querySpec, processor);

            	Map<AccessSelector, AccessPolicyRule> selectorRuleMap = processor.getSelectorsToAccessPolicyRuleMap();
            	Set<AccessSelector> keys = selectorRuleMap.keySet();            	
            	for (AccessSelector key : keys) 
            	{            		
            		AccessPolicyRule apr = (AccessPolicyRule) selectorRuleMap.get(key);
            		
            		// A new APR can be inserted right away as it is in the critical block
                    if (apr == null) 
                    {
                    	apr = AccessPolicyRule.newAccessPolicyRule(key);                        
                        newAprs.add(apr);
                    } 
                    else 
                    {
                        persistentPolicyRules.add(apr);
                    }
                }            	
                if (!newAprs.isEmpty()) 
                {
                    PersistenceServerHelper.manager.insert(newAprs);
                }
            }
            if (!newAprs.isEmpty()) 
            {
                persistentPolicyRules.addAll(newAprs);
            }
            WTCollection forModification = new WTArrayList();
            // The copy is taken before the refresh, so rules the refresh drops can be found by
            // difference.
            forModification.addAll(persistentPolicyRules);
            RefreshSpec refreshSpec = new RefreshSpec();
            refreshSpec.setLock(true);
            refreshSpec.setDisableAccess(true);
            refreshSpec.setDeleteAction(1);
            refreshSpec.setStaleAction(8);
            CollectionsHelper.manager.refresh(persistentPolicyRules, refreshSpec);

            // rules dropped by the refresh (deleted meanwhile) are left in
            // 'forModification' and inserted again
            forModification.removeAll(persistentPolicyRules);
            if (forModification.size() != 0) 
            {                
                // Re-inserted rules are refreshed with the same spec, so they are locked like the
                // others before their entries are added.
                PersistenceServerHelper.manager.insert(forModification);
                persistentPolicyRules.addAll(forModification);                 
                CollectionsHelper.manager.refresh(forModification, refreshSpec);
            }
            WTCollection allAROS = new WTArrayList();
            ModifyAccessPolicySummaryEvent summaryEvent = ModifyAccessPolicySummaryEvent.getSummaryEvent();
            Iterator iter = persistentPolicyRules.persistableIterator();
            AccessControlRule accessControlRule;
            AccessPolicyRule rule;
            Map<Integer, WTAclEntry> entries;
            List<Integer> indexOfAclRules;
            
            while (iter.hasNext()) 
            {
                rule = (AccessPolicyRule) iter.next();                                
                // This lookup needs the persisted rule's selector to be equal to the key built by
                // getRuleSelector. Otherwise the index list is null.
                indexOfAclRules = selectorMap.get(rule.getSelector());
                for(Integer index : indexOfAclRules) 
                {
                    accessControlRule = accessControlRules.get(index);
                    entries = validateAndConstructWTAclEntries(accessControlRule, rule);
                    allAROS.addAll(entries.values());
                    entryMaps.put(accessControlRule, entries);
                    contributeToModifySummaryEvent(summaryEvent, accessControlRule, entries, false, false);
                } // end of accessControlRules for loop               
            }
            
            // All entries of all rules are inserted in one batch before the policy rules are
            // modified.
            PersistenceServerHelper.manager.insert(allAROS);
            
            // The rules are modified with enforcement off, and the previous setting is restored in
            // finally.
            boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
            try 
            {
                PersistenceHelper.manager.modify(persistentPolicyRules);               
            } 
            finally 
            {
                SessionServerHelper.manager.setAccessEnforced(enforce);
            }
            // ACLs are rebuilt for every selector in the request before commit, so a failure rolls
            // back the rules and entries as well.
            updatePolicyAcls(accessSelectors);
            trans.commit();
            trans = null;
        } 
        catch (WTPropertyVetoException vet) 
        {
            // A property veto is rethrown as WTException after the finally block has rolled back.
            throw new WTException(vet);
        } 
        finally 
        {
            if (trans != null) 
            {
                trans.rollback();
            } 
            else 
            {
                 // entry keys: 0 grant, 1 deny, 2 absolute deny
                 for (AccessControlRule key : entryMaps.keySet()) 
                 {
                    Map<Integer, WTAclEntry> values = entryMaps.get(key);
                    if (values.get(0) != null) 
                    {
                        key.setGrantEntryId(PersistenceHelper.getObjectIdentifier(values.get(0)));
                    }
                    if (values.get(1) != null) 
                    {
                        key.setDenyEntryId(PersistenceHelper.getObjectIdentifier(values.get(1)));
                    }
 
                    if (values.get(2) != null) 
                    {
                        key.setAbsoluteDenyEntryId(PersistenceHelper.getObjectIdentifier(values.get(2)));
                    }
                }    
                long end = System.currentTimeMillis();
                // The elapsed time is logged only for a committed call.
                if (LOGGER_PERFORMANCE.isDebugEnabled()) 
                {
                    LOGGER_PERFORMANCE.debug("SACM.createAccessControlRules >>> Total time taken to create " + accessControlRules.size() + " AccessControlRules is " + (end - start));
                }
            }
        }
    }

}
