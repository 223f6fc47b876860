package wt.access;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainServerHelper;
import wt.events.summary.ModifyAccessPolicySummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTSet;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class StandardAccessControlManager extends StandardManager implements AccessControlManager , AccessControlManagerSvr, Serializable {
    /**
     * Index of the query's single from-class, used for every appendWhere here.
     */
    private static final int[] FROM_INDEX = {0};
    
    /**
     * Trace on this logger makes the public entry points log their caller.
     */
    private static final Logger API_CALLER_LOGGER = LogR.getLogger("wt.access.API.caller");

    
    private static final Logger LOGGER = LogR.getLogger(CLASSNAME);
    
    private static final Logger LOGGER_PERFORMANCE = LogR.getLogger(CLASSNAME
            + ".Performance");

    /**
     * Removes the given ACL entries from each policy rule, deletes rules left without entries and
     * modifies the rest, all in one transaction. A null map, an empty map or a rule mapped to a
     * null or empty entry set is rejected before anything is read.
     */
    @Override
    public void deleteAccessControlRules(WTKeyedHashMap rulesMap,
            AccessControlManagerSvr.DeleteResolution deleteResolution) throws WTException,
            WTPropertyVetoException {

        long startTime = System.currentTimeMillis();

        if (rulesMap == null) {
            throw new WTInvalidParameterException(null,
                    "wt.admin.adminResource", "19",
                    new Object[] { "rulesMap" });
        }
        if (rulesMap.isEmpty()) {
            throw new WTInvalidParameterException(null,
                    "wt.admin.adminResource", "18",
                    new Object[] { "rulesMap" });
        }

        Map<AccessControlRuleSelector, Map<Integer, WTAclEntry>> aclEntriesByRule = new HashMap<AccessControlRuleSelector, Map<Integer, WTAclEntry>>();
        Map<AccessSelector, Set<AccessControlRule>> rulesBySelector = new HashMap<AccessSelector, Set<AccessControlRule>>();
        Map<AccessControlRuleSelector, AccessPolicyRule> policyRuleBySelector = new HashMap<AccessControlRuleSelector, AccessPolicyRule>();
        Set<AccessSelector> selectorsToUpdate = new HashSet<AccessSelector>();
        
        WTSet rulesSet = rulesMap.wtKeySet();
        Collection<AccessPolicyRule> rules = rulesSet.persistableCollection();
        WTSet entriesSet;     
        WTHashSet entries = new WTHashSet();
 	
        for (AccessPolicyRule rule : rules) {
        	entriesSet = (WTSet) rulesMap.get(rule);
            
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(" SACM.deleteAccessControlRules >>> Input AccessPolicyRule: "+ rule);
              LOGGER.debug(" SACM.deleteAccessControlRules >>>   Input entriesSet: "+ entriesSet);
            }
        	
            if (entriesSet == null || entriesSet.isEmpty()) {
                throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18",
                        new Object[] { "rulesMap.entriesSet" });
            }
            entries.addAll(entriesSet);
        }

        // Access is checked before the transaction starts, so a refused caller never takes row
        // locks.
        checkAccess(rules, AccessPermission.DELETE);

        ModifyAccessPolicySummaryEvent summaryEvent = ModifyAccessPolicySummaryEvent
                .getSummaryEvent();

        Transaction t = new Transaction();
        try {
            t.start();

            // Rows are locked for the rest of the transaction, so concurrent edits wait until
            // commit or rollback; access checks are off here because DELETE was checked above.
            RefreshSpec refreshSpec = new RefreshSpec();
            refreshSpec.setLock(true);
            refreshSpec.setDisableAccess(true);
            refreshSpec.setDeleteAction(1);
            refreshSpec.setStaleAction(8);

            CollectionsHelper.manager.refresh(rulesSet, refreshSpec);
            
            CollectionsHelper.manager.refresh(entries, refreshSpec);

            String typeInternalName;
            String selectorState;
            AdminDomainRef domainRef;
            State state;
            AccessSelector selector;
            
            for (AccessPolicyRule rule : rules) {
            	typeInternalName = TypedUtility.getExternalTypeIdentifier(rule.getSelector().getTypeId());
            	selector = rule.getSelector();
            	selectorsToUpdate.add(selector);
            	
                entriesSet = (WTSet) rulesMap.get(rule);
                
                domainRef = rule.getDomainRef();
                
                state = null;

                selectorState = selector.getStateName();
                // A selector state of ALL is kept as a null state, which the rule constructor
                // reads as every state.
                if (!selectorState.equals("ALL")) {
                    state = State.toState(selectorState);
                }

                if (entriesSet.size() == 0) {
                    //Delete set is empty
                    String postId = AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef);
                    Object[] inputArgs = new Object[] {
                            postId,
                            TypedUtility.getExternalTypeIdentifier(selector.getTypeId()),
                            selectorState == null ? new WTMessage("wt.admin.adminResource", "16", null) : selectorState,
                            null, //principal name is not available at this point
                            null, //permission type
                            new WTMessage("wt.access.accessResource", "39", (Object[]) null)
                    };
                    throw new WTInvalidParameterException("wt.access.accessResource", "18", inputArgs);
                }

                Iterator iter = entriesSet.persistableIterator();
                WTAclEntry entry;
                Object principal_ref = null;
                while (iter.hasNext()) {
                    entry = (WTAclEntry) iter.next();
                    
            		AccessControlRule aRule;
            		WTPrincipalReference principalRef = entry.getPrincipalReference();

                    // Use this AccessControlRule constructor to account for all-except-principal.
                    aRule = new AccessControlRule(domainRef, typeInternalName, state, principalRef);
                    aRule.setAllExceptPrincipal(entry.isAllExceptPrincipal());

                    AccessControlRuleSelector aclRuleSelector = aRule.getAccessControlRuleSelector();
                    policyRuleBySelector.put(aclRuleSelector, rule);
                    
                    if (rulesBySelector.get(selector) == null) {
                    	Set<AccessControlRule> ruleSet = new HashSet<AccessControlRule>();
                    	ruleSet.add(aRule);
                    	rulesBySelector.put(selector, ruleSet);
                    } else {
                    	rulesBySelector.get(selector).add(aRule);
                    }
                    
                    Map<Integer, WTAclEntry> aDiffAclEntryMap;
                    
                    // One entry per permission type per selector; a second entry of the same type
                    // for the same principal replaces the first in this map.
                    if ((aDiffAclEntryMap = aclEntriesByRule.get(aclRuleSelector)) == null) {
                    	aDiffAclEntryMap = new HashMap<Integer, WTAclEntry>();
                    	aDiffAclEntryMap.put(entry.getPermissionType(), entry);
                    	aclEntriesByRule.put(aclRuleSelector, aDiffAclEntryMap);
                    } else {
                    	aclEntriesByRule.get(aclRuleSelector).put(entry.getPermissionType(), entry);
                    }
                }
            }
            
            // The lookup needs the selector of each policy rule keyed by its object id.
            Map<Long, AccessSelector> selectorsById = new HashMap<Long, AccessSelector>();
            
            // Map each policy rule id to its selector
            Iterator iter = rulesSet.persistableIterator();
            while (iter.hasNext()) {
            	AccessPolicyRule rule = (AccessPolicyRule) iter.next();
            	long ruleId = rule.getPersistInfo().getObjectIdentifier().getId();
            	selector = rule.getSelector();
            	selectorsById.put(ruleId, selector);
            }
 
            // Look up the current ACL entries of the policy rules.
            Set<AccessControlRuleSelector> rulesInMap = new HashSet<AccessControlRuleSelector>();
            // A copy is passed so later removals from aclEntriesByRule do not change the set the
            // lookup got.
            rulesInMap.addAll(aclEntriesByRule.keySet());
            
            Map<AccessControlRuleSelector, Map<Integer, WTAclEntry>> policyAclMap =
        			AccessControlServerHelper.lookupAclEntriesByApr(rulesBySelector, rulesInMap, selectorsById);
            
            /* 
             * Check that the ACLs of each Access Control Rule about to be deleted match the
             * current ACLs of the rule in the database. On a mismatch the resolution decides
             * what happens.
             */
            Set<AccessControlRule> misMatchingRules = new HashSet<AccessControlRule>();
            
            
        	Set<AccessControlRuleSelector> rulesToRemove = new HashSet<AccessControlRuleSelector>();
            Map<Integer, WTAclEntry> aDiffAclEntryMap;
        	Map<Integer, WTAclEntry> aCurrentAclEntryMap;
        	
            for (AccessControlRuleSelector aRuleSelector : aclEntriesByRule.keySet()) {
            	aDiffAclEntryMap = aclEntriesByRule.get(aRuleSelector);
            	aCurrentAclEntryMap = policyAclMap.get(aRuleSelector);
                
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" SACM.deleteAccessControlRules >>> AccessControlRule: "+ aRuleSelector);
                    LOGGER.debug(" SACM.deleteAccessControlRules >>>   aclsToDelete: " + aDiffAclEntryMap);
                    LOGGER.debug(" SACM.deleteAccessControlRules >>>   existingAcls: " + aCurrentAclEntryMap);
                }
                
            	if (aCurrentAclEntryMap == null) {
            		// Does not exist, so ignore this.
            		if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(" SACM.deleteAccessControlRules >>> Access Control Rule does not exist, so ignore it: " + aRuleSelector);
                    }
            		// A selector with no ACL entries in the database is dropped silently and
            		// counts as neither a mismatch nor a deletion.
            		aclEntriesByRule.remove(aRuleSelector);
            		continue;
            	} else if (aDiffAclEntryMap.entrySet().equals(aCurrentAclEntryMap.entrySet())) {
                    // The requested ACLs are the same as those currently in the DB, so the rule can be deleted.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(" SACM.deleteAccessControlRules >>> Delete: "+ aRuleSelector);
                    }   		    		
                    continue;
    		    }
                
                // There is a mismatch, so need to check resolution. 
        	    switch (deleteResolution) {
            	// OVERWRITE_RULE keeps the requested entries, so only those are removed and any
            	// other current entries stay.
            	case OVERWRITE_RULE:
  	                if (LOGGER.isDebugEnabled()) {
  	                    LOGGER.debug(" SACM.deleteAccessControlRules >>> OVERWRITE_RULE: "+ aRuleSelector);
  	                }
  	    		    break;		            		
        		
	            case FORCE_DELETE:
	                if (LOGGER.isDebugEnabled()) {
	                    LOGGER.debug(" SACM.deleteAccessControlRules >>> FORCE_DELETE: "+ aRuleSelector);
	                }
	                // FORCE_DELETE swaps the requested entries for the ones now stored, so every
	                // current entry of the selector is removed, even ones the caller did not pass.
	                aDiffAclEntryMap.clear();
	                aDiffAclEntryMap.putAll(aCurrentAclEntryMap);
	                break;
	
	            case SKIP_DELETE:
	                if (LOGGER.isDebugEnabled()) {
	                    LOGGER.debug(" SACM.deleteAccessControlRules >>> SKIP_DELETE: "+ aRuleSelector);
	                }
	
	                // Removal is deferred to after the loop and applies only when no
	                // THROW_EXCEPTION mismatch was found.
	                rulesToRemove.add(aRuleSelector);
	                break;
	
	            case THROW_EXCEPTION:

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(" SACM.deleteAccessControlRules >>> THROW_EXCEPTION: "+ aRuleSelector);
                    }

            		AccessControlRule aRule = new AccessControlRule();
            		aRule.setAccessControlRuleSelector(aRuleSelector);

            		// permission type 0 = grant, 1 = deny, 2 = absolute deny
            		WTAclEntry grantEntry = aDiffAclEntryMap.get(0);
            		if ((grantEntry != null) && (grantEntry.getPermissionType() == 0)) {
	            		aRule.setGrantPermissions(grantEntry.getPermissionSet());
	                	aRule.setGrantEntryId(PersistenceHelper.getObjectIdentifier(grantEntry));
            		}
            		
            		WTAclEntry denyEntry = aDiffAclEntryMap.get(1);
            		if ((denyEntry != null) && (denyEntry.getPermissionType() == 1)) {
	            		aRule.setDenyPermissions(denyEntry.getPermissionSet());
	                	aRule.setDenyEntryId(PersistenceHelper.getObjectIdentifier(denyEntry));
            		}

            		WTAclEntry absoluteDenyEntry = aDiffAclEntryMap.get(2);
            		if ((absoluteDenyEntry != null) && (absoluteDenyEntry.getPermissionType() == 2)) {
	            		aRule.setAbsoluteDenyPermissions(absoluteDenyEntry.getPermissionSet());
	                	aRule.setAbsoluteDenyEntryId(PersistenceHelper.getObjectIdentifier(absoluteDenyEntry));
            		}            			
            		
                    misMatchingRules.add(aRule);
                    break;
	
	            default:

	                if (LOGGER.isDebugEnabled()) {
	                    LOGGER.debug(" SACM.deleteAccessControlRules >>> default "+ aRuleSelector);
	                }

                	 throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18",
	                         new Object[] { "deleteResolution" });

        	    }
            }

            // See if any mismatches require us to throw a MismatchedAccessControlRulesException.
            if (!misMatchingRules.isEmpty()) {
            	MismatchedAccessControlRulesException e = new MismatchedAccessControlRulesException(null, "wt.access.accessResource", "57", (Object[]) null);
            	e.setAccessControlRules(misMatchingRules);
            	throw e;
            } else if ( !rulesToRemove.isEmpty()) {
            	// SKIP_DELETE case: drop the skipped rules from the map.
            	for (AccessControlRuleSelector ruleToRemove : rulesToRemove) {
            		aclEntriesByRule.remove(ruleToRemove);
            	}
            }

            WTSet policiesToModify = new WTHashSet();
            WTSet policiesToDelete = new WTHashSet();
            WTSet aclsToRemove = new WTHashSet();
            // Map for the AccessControlEvent.
            Map<AccessControlRule, List<WTAclEntry>> aclEntriesToRemoveByRule = new HashMap<AccessControlRule, List<WTAclEntry>>();
            AccessControlRule accessControlRule;
            List<WTAclEntry> allEntries;
       	
            for (AccessControlRuleSelector aRuleSelector : aclEntriesByRule.keySet()) {
                aDiffAclEntryMap = aclEntriesByRule.get(aRuleSelector);
                // At most one entry per permission type (grant, deny, absolute deny).
                allEntries = new ArrayList<WTAclEntry>(3);
                WTSet aclsOfRule = new WTHashSet();
                
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("SACM.updateAccessControlRules >>  WTAclEntrys for AccessControlRule  " + aRuleSelector + " are : "
                            + aDiffAclEntryMap);
                }
                                
                if (aDiffAclEntryMap != null && aDiffAclEntryMap.values() != null) {
                	aclsToRemove.addAll(aDiffAclEntryMap.values());
                	aclsOfRule.addAll(aDiffAclEntryMap.values());
                }
                
                AccessPolicyRule policyRuleToUpdate = policyRuleBySelector.get(aRuleSelector);
                AclEntrySet currentEntries = policyRuleToUpdate.getEntrySet();

                Iterator iterator = aclsOfRule.persistableIterator();
                while (iterator.hasNext()) {
					WTAclEntry wtAclEntry = (WTAclEntry) iterator.next();
					currentEntries.removeEntry(wtAclEntry);
					allEntries.add(wtAclEntry);
                }

                // Several selectors can map to the same policy rule, so an earlier pass may have
                // queued it for modify; once its entry set is empty it moves to the delete set
                // instead.
                if (currentEntries.isEmpty()) {
                	policiesToModify.remove(policyRuleToUpdate);
                	policiesToDelete.add(policyRuleToUpdate);                	
                } else {
                	policiesToModify.add(policyRuleToUpdate);
                }
                
                // This is the key into the map for the Event
            	accessControlRule = new AccessControlRule();
            	accessControlRule.setAccessControlRuleSelector(aRuleSelector);
            	
            	// Put the WTAclEntries and accessControlRule into the map
            	aclEntriesToRemoveByRule.put(accessControlRule, allEntries);
            	
            	contributeToModifySummaryEvent(summaryEvent, accessControlRule,
                        aDiffAclEntryMap, false, true);
            }
            
            // generate a DELETE_POLICY_RULE event if the map is not empty
            if (!(aclEntriesToRemoveByRule.isEmpty())) {
            
			// The vetoable event is dispatched before any removal, so a listener that vetoes stops
			// the deletion while the transaction can still roll back.
			AccessControlEvent aclEvent = new AccessControlEvent("DELETE_POLICY_RULE",
							aclEntriesToRemoveByRule);
			getManagerService().dispatchVetoableMultiObjectEvent(aclEvent,
							aclEvent.getEventKey());
            }
           
            
            // In the FORCE_DELETE case, refresh the entries to remove that were not refreshed yet.
            if (deleteResolution == AccessControlManagerSvr.DeleteResolution.FORCE_DELETE){
                WTHashSet staleACLs = new WTHashSet();
                staleACLs.addAll(aclsToRemove);
                staleACLs.removeAll(entries);

            	if (! staleACLs.isEmpty()) {
                    CollectionsHelper.manager.refresh(staleACLs, refreshSpec);
                }
            }
 		    
            
            
 	        if (!aclsToRemove.isEmpty()) {
                PersistenceServerHelper.manager.remove(aclsToRemove);
            }

            if (!policiesToDelete.isEmpty()) {
            	PersistenceHelper.manager.delete(policiesToDelete);
            }
            
 	        if (!policiesToModify.isEmpty()) {
	                // Disable access control on modify.
	                boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
	                try {
	                    PersistenceHelper.manager.modify(policiesToModify);
	                } finally {
	                    SessionServerHelper.manager.setAccessEnforced(isEnforced);
	                }
	            }
 	        
 	        // Update the policy ACLs of the affected selectors
 	        if (!selectorsToUpdate.isEmpty()) {
 	        	// Runs after the policy rows change so the rebuilt ACLs reflect the deletions.
 	        	updatePolicyAcls(selectorsToUpdate);
 	        }
 	        
            // Clearing t after commit makes the finally block roll back only when something threw
            // first.
            t.commit();
            t = null;
        } finally {
            if (t != null) {
                t.rollback();
            }
            // Timing is logged on failure too; the count covers only rules still in the map after
            // filtering.
            long endTime = System.currentTimeMillis();

            if (LOGGER_PERFORMANCE.isDebugEnabled()) {
                LOGGER_PERFORMANCE
                        .debug("SACM.deleteAccessControlRules >>> Total time taken to delete "
                                + aclEntriesByRule.size()
                                + " AccessControlRules is "
                                + (endTime - startTime));
            }

        }
    }

    @Override
    public void deleteAccessControlRules(AdminDomainRef domainref) throws WTException {

        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }
        if ( domainref == null )  {
            throw new WTInvalidParameterException(null,
                    "wt.admin.adminResource", "19",
                    new Object[] { "domain_ref" });
        }
        checkAccess( domainref, AccessPolicyRule.class.getName(), AccessPermission.DELETE ) ;

        Transaction t = new Transaction();
        try {
            t.start();
            // The table lock keeps new policy rules for this domain from appearing between the
            // query and the delete.
            PersistenceServerHelper.manager.lock( AccessPolicyRule.class );
            QuerySpec qsPol = new QuerySpec( AccessPolicyRule.class );
            SearchCondition condition =
                    new SearchCondition( AccessPolicyRule.class, "selector.ownerRef.key",
                            "=", (ObjectIdentifier) domainref.getKey() );
            qsPol.appendWhere( condition, FROM_INDEX );

            QueryResult qrPol = PersistenceServerHelper.manager.query( qsPol );
            WTSet polIds = new WTHashSet( qrPol ) ;
            // A domain without policy rules commits with no changes.
            if( !polIds.isEmpty() ) {
                QuerySpec qsAcl = new QuerySpec( WTAclEntry.class );
                qsAcl.setQueryLimit(-1) ;
                SearchCondition scPolIds =
                        new SearchCondition( WTAclEntry.class, "aclReference.key.id", polIds.toIdArray() );
                qsAcl.appendWhere( scPolIds, FROM_INDEX );
                QueryResult qrACLs = PersistenceServerHelper.manager.query( qsAcl );
                WTKeyedHashMap policyRuleToAclEntryMap = new WTKeyedHashMap() ;
                // Entries are grouped under the reference of their owning policy rule, which is
                // the map shape the bulk delete expects.
                while( qrACLs.hasMoreElements() ) {
                    WTAclEntry aclEntry = (WTAclEntry)qrACLs.nextElement() ;
                    ObjectReference objRef = aclEntry.getAclReference() ;
                    if( policyRuleToAclEntryMap.get( objRef ) == null ) {
                        WTSet aclSet = new WTHashSet() ;
                        aclSet.add( aclEntry ) ;
                        policyRuleToAclEntryMap.put( objRef, aclSet );
                    } else {
                        WTSet aclSet = (WTSet)policyRuleToAclEntryMap.get( objRef ) ;
                        aclSet.add( aclEntry ) ;
                    }

                }

                try {
                    // Policy rules that own no ACL entries never enter the map, so they are left
                    // in place.
                    if( !policyRuleToAclEntryMap.isEmpty() ) {
                        // The nested call starts its own transaction inside this one; the outer
                        // commit or rollback decides the outcome.
                        deleteAccessControlRules( policyRuleToAclEntryMap,
                                AccessControlManagerSvr.DeleteResolution.FORCE_DELETE );
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("SACM.deleteAccessControlRules >>  policyRuleToAclEntryMap is empty");
                        }
                    }
                } catch (WTPropertyVetoException e) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("SACM.deleteAccessControlRules >>  Error deleting domainRef =  " + domainref );
                    }
                    // The veto is rethrown as WTException, since this method does not declare
                    // WTPropertyVetoException.
                    throw new WTException( e ) ;
                }    
            }

            
            t.commit();
            t = null;
        } finally {
            if (t != null) {
                t.rollback();
            }
        }

    }

    /**
     * Gets a access control rule.
     * @param domainRef The domain reference.
     * @param typeName The type identifier.
     * @param state The state, ALL if null.
     * @param principal_ref The principal reference.
     * @param allExceptPrincipal set to true to lookup all-except-principal ACL entries.
     * @throws wt.util.WTException
     */
    @Override
    public AccessControlRule getAccessControlRule(AdminDomainRef domainRef,
                                                  String typeName,
                                                  State state,
                                                  WTPrincipalReference principal_ref,
                                                  boolean allExceptPrincipal) throws WTException {

        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (principal_ref == null) {
            throw new WTInvalidParameterException(null,
            "wt.admin.adminResource", "19",
                new Object[] { "principal_ref" });
        }
        // OWNER and ALL cannot be combined with all-except-principal.
        if ((principal_ref.equals(WTPrincipalReference.OWNER) ||
             principal_ref.equals(WTPrincipalReference.ALL)) && allExceptPrincipal) {
            Object[] inputs = new Object[] {
                "all_except_principal",
                principal_ref.getName()
            };
            throw new WTInvalidParameterException(null, "wt.access.accessResource",
                "41", inputs);
        }

        // obtain the internal selector
        AccessSelector selector = getRuleSelector(domainRef, typeName, state);

        // obtain the corresponding access policy rule
        AccessPolicyRule apr = getAccessPolicyRule(selector);
        // Returns null when the selector has no policy rule or the principal has no entries in it.
        if ( apr == null ) return null;

        // look for the acl entries for the given principal in the
        // given apr
        QueryResult qr = getPolicyEntries( apr, principal_ref, allExceptPrincipal );
        if (qr.size() == 0) {
            return null;
        }

        AccessControlRule acr =
            new AccessControlRule( selector, principal_ref, allExceptPrincipal );

        AccessPermissionSet effSet = null ;

        while (qr.hasMoreElements()) {
            WTAclEntry entry = (WTAclEntry) qr.nextElement();
            AccessPermissionSet permSet = entry.getPermissionSet();

            // restrict permissions to those authorized for the
            // given resource
            if ( !permSet.contains( AccessPermission.ALL ) ) {
                if ( effSet == null ) {
                    effSet = getPermissionsForType( selector.getTypeId() );
                }
                permSet = permSet.getIntersection( effSet );
            }

            // permission type 0 = grant, 1 = deny, 2 = absolute deny
            if ( entry.getPermissionType() == 0 ) {
                acr.setGrantPermissions( permSet );
                acr.setGrantEntryId(
                PersistenceHelper.getObjectIdentifier(entry) );
            } else if ( entry.getPermissionType() == 1 ) {
                acr.setDenyPermissions( permSet );
                acr.setDenyEntryId(
                PersistenceHelper.getObjectIdentifier(entry) );
            } else if ( entry.getPermissionType() == 2 ) {
                acr.setAbsoluteDenyPermissions( permSet );
                acr.setAbsoluteDenyEntryId(
                    PersistenceHelper.getObjectIdentifier(entry) );
            }
        }

        return acr;
    }

    @Override
    public Collection<AccessControlRule> getAccessControlRules(AdminDomainRef domainRef) throws WTException {
        return getAccessControlRules(domainRef, false);
    }
}
