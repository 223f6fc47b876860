package wt.access;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.PolicyRuleAlreadyExistsException;
import wt.admin.PolicyRuleDoesNotExistException;
import wt.events.summary.ModifyAccessPolicySummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.services.StandardManager;
import wt.type.TypedUtility;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * The implementation of the AccessControlManager interface provides methods for
 * creating and managing the policy-based and ad hoc access control lists (ACLs)
 * that control object behavior.
 */
@SuppressWarnings({"unchecked" , "rawtypes"})
public class StandardAccessControlManager extends StandardManager
    implements AccessControlManager, AccessControlManagerSvr, Serializable
{
    private static final Logger LOGGER = LogR.getLogger(CLASSNAME);
    private static final Logger LOGGER_PERFORMANCE = LogR.getLogger(CLASSNAME+".Performance");


    ///////////////////////////////////////////////////////////////////////////////
    // Private helper methods
    ///////////////////////////////////////////////////////////////////////////////
    /**
     * Reinstates the ad hoc acl entry set for a collection of AdHocControlled
     * objects. For internal use only.
     * @param objectCollection the set of objects for which to update the acl entry set
     **/
    private void updateAdHocAcls (WTSet objectCollection) throws WTException {
        if (objectCollection.isEmpty())
            return;
        // Nested as ACL id, then principal class name, then principal id, mapping to the OR of
        // every ad hoc mask that principal holds on that ACL. Several entries for one principal
        // collapse into one positive entry; masks 1 and 4 become 5.
        final Map aclMap = new HashMap();
        ResultProcessor resultProcessor = new ResultProcessor() {
            public void addElement (Object result) throws WTException {
                // Each query row is an array whose first element is the WTAclEntry.
                WTAclEntry aclEntry = (WTAclEntry) ((Object [])result)[0];
                Long aclId = new Long (((ObjectIdentifier)aclEntry.getAclReference().getKey()).getId());
                WTPrincipalReference principalRef = aclEntry.getPrincipalReference();
                String principalType =
                    ((ObjectIdentifier) principalRef.getKey()).getClassname();
                Long principalId =
                    new Long (((ObjectIdentifier)principalRef.getKey()).getId());
                Map map = (Map) aclMap.get(aclId);
                if (map == null) {
                    map = new HashMap();
                    aclMap.put (aclId, map);
                }
                Map principalMap = (Map) map.get(principalType);
                if (principalMap == null) {
                    principalMap = new HashMap();
                    map.put(principalType, principalMap);
                }
                long subMask = aclEntry.getPermissionMask();
                Long permissionMask = (Long) principalMap.get(principalId);
                if (permissionMask != null)
                    subMask = subMask | permissionMask.longValue();
                principalMap.put(principalId, new Long(subMask));
            }
            public int size () {return 0;}
        };
        // A null principal reference asks for the entries of every principal, because the whole
        // entry set is rebuilt here.
        processAdHocEntries(objectCollection, (WTPrincipalReference) null,
            resultProcessor);
        Iterator iterator = objectCollection.persistableIterator();
        while (iterator.hasNext()) {
            AdHocControlled controlled = (AdHocControlled) iterator.next();
            Map map = (Map) aclMap.get(new Long(PersistenceHelper.getObjectIdentifier(controlled).getId()));
            // An object with no ad hoc entries at all ends up with a null entry set rather than an
            // empty one.
            if (map == null || map.isEmpty()) {
                controlled.setEntrySet(null);
                continue;
            }
            // The entry set is replaced rather than merged, so principals that no longer have
            // entries drop out.
            AclEntrySet entrySet = new AclEntrySet();
            controlled.setEntrySet (entrySet);
            for (Iterator mEntries = map.entrySet().iterator();
                mEntries.hasNext(); ) {
                Map.Entry mEntry = (Map.Entry) mEntries.next();
                String principalType = (String)mEntry.getKey();
                Map principalMap = (Map)mEntry.getValue();
                for (Iterator pMapEntries = principalMap.entrySet().iterator();
                    pMapEntries.hasNext(); ) {
                    Map.Entry pMapEntry = (Map.Entry) pMapEntries.next();
                    entrySet.setPositiveEntry (principalType,
                        (Long) pMapEntry.getKey(),
                        (Long) pMapEntry.getValue());
                }
            }
        }
    }

    /**
     * Update the ad hoc ACL entry for an object. For internal use only.
     * @param controlled the object for which to update the acl entry set
     **/
    private void updateAdHocAcl (AdHocControlled controlled, WTPrincipalReference principalRef)
    throws WTException {
        QueryResult qr = getAdHocEntries(controlled, principalRef);
        // OR of every ad hoc entry this principal holds on the object; entries with masks 2 and 8
        // give 10.
        long permissionMask = 0;
        while (qr.hasMoreElements())
            permissionMask =
                permissionMask |
                    ((WTAclEntry)qr.nextElement()).getPermissionMask();
        AclEntrySet entrySet = controlled.getEntrySet();
        // A zero mask removes only this principal's positive entry. Once nothing else remains, the
        // set is cleared to null, so an empty set is never left on the object.
        if (permissionMask == 0) {
            if (entrySet != null) {
                entrySet.removePositiveEntry (principalRef, false);
                if (entrySet.isEmpty())
                    controlled.setEntrySet (null);
            }
        } else {
            if (entrySet == null) {
                entrySet = new AclEntrySet();
                controlled.setEntrySet (entrySet);
            }
            entrySet.setPositiveEntry (principalRef, permissionMask);
        }
    }

    /**
     * Update the ad hoc acl entry set for a collection of AdHocControlled
     * objects. For internal use only.
     * @param objectCollection the collection of objects for which to update the
     * acl entry set
     **/
    private void updateAdHocAcls (WTCollection objectCollection,
        final WTPrincipalReference principalRef)
            throws WTException
    {
        if (objectCollection.isEmpty())
            return;
        // Maps an object ACL id to the OR of this principal's masks. Objects with no entries for
        // the principal get no key.
        final Map aclMap = new HashMap();
        ResultProcessor resultProcessor = new ResultProcessor() {
            public void addElement (Object result) throws WTException {
                WTAclEntry aclEntry = (WTAclEntry) ((Object [])result)[0];
                Long aclId = new Long (((ObjectIdentifier)aclEntry.getAclReference().getKey()).getId());
                long permissionMask = aclEntry.getPermissionMask();
                Long subMask = (Long) aclMap.get(aclId);
                if (subMask != null)
                    permissionMask = permissionMask | subMask.longValue();
                aclMap.put(aclId, new Long(permissionMask));
            }
            public int size () {return 0;}
        };
        processAdHocEntries (objectCollection, principalRef, resultProcessor);
        Iterator iterator = objectCollection.persistableIterator();
        while (iterator.hasNext()) {
            AdHocControlled controlled = (AdHocControlled) iterator.next();
            Long permissionMask = (Long) aclMap.get(new Long(PersistenceHelper.getObjectIdentifier(controlled).getId()));
            AclEntrySet entrySet = controlled.getEntrySet();
            // No key means the principal has no ad hoc entries left on this object. This is
            // handled the same way as a zero mask in updateAdHocAcl.
            if (permissionMask == null) {
                if (entrySet != null) {
                    entrySet.removePositiveEntry (principalRef, false);
                    if (entrySet.isEmpty())
                        controlled.setEntrySet (null);
                }
            } else {
                if (entrySet == null) {
                    entrySet = new AclEntrySet();
                    controlled.setEntrySet (entrySet);
                }
                entrySet.setPositiveEntry
                    (principalRef, permissionMask.longValue());
            }
        }
    }

    private void updatePolicyAcls (AccessSelector ruleSelector)
        throws WTException
    {
        // The single selector is wrapped in a set so that both overloads share one update path.
        // The checked veto exception is rethrown as WTException because this overload declares
        // only WTException.
        Set selectors = new HashSet();
        selectors.add(ruleSelector);
        try {
            updatePolicyAcls(selectors);
        } catch (WTPropertyVetoException wpve) {
            throw new WTException(wpve);
        }
    }

    /**
     * Update the ACLs of policy-based access controlled objects affected by
     * updates to the policy rules in an administrative domain. For internal use
     * only.
     * @param ruleSelectors access selectors for identifying the objects whose
     *                    access rights may be affected by policy rule changes
     **/
    private void updatePolicyAcls (Set <AccessSelector> ruleSelectors)
        throws WTException, WTPropertyVetoException
    {
        new UpdatePolicyAcls(getAclCache()).updatePolicyAcls(ruleSelectors);
    }

    /**
     * Update the ACLs of policy-based access controlled objects affected by
     * updates to policy rules in an administrative domain. For internal use
     * only.
     * @param domainRef the reference of an administrative domain whose default
     *                  access policy may have changed
     **/
    private void updatePolicyAcls (AdminDomainRef domainRef)
        throws WTException
    {
        // Rooting the selector at WTObject makes every object type in the domain a candidate for
        // recomputation.
        updatePolicyAcls (AccessSelector.newAccessSelector
            (domainRef,
             WTObject.class.getName(),
             "ALL"));
    }

    /**
     * Validates an AccessControlRule by applying the following constraints.
     * 1. AdminDomainRef should not be null.
     * 2. PrincipalRef should not be null.
     * 3. PrincipalRef should not be disabled.
     * 4. PrincipalRef should not be either Everyone or Owner if allExceptPrincipal
     *    flag is set to true.
     * 5. PrincipalRef should not be either Everyone or Owner if absoluteDenyPermissions
     *    are specified.
     * 6. At least one of grantPermissions, denyPermissions and absoluteDenyPermissions
     *    should contain applicable permissions.
     * @param rule AccessContolRule that needs to be validated and filtered
     * @return AccessControlRule after validating and filtering non applicable permissions
     **/
    private AccessControlRule validateAccessControlRule (AccessControlRule rule)
    throws WTException
    {
        WTPrincipalReference principalRef = rule.getPrincipalRef();
        AdminDomainRef domainRef = rule.getDomainRef();
        String typeId = rule.getTypeId();
        State state = rule.getState();
        boolean allExceptPrincipal = rule.isAllExceptPrincipal();
        AccessPermissionSet grantPermissions = rule.getGrantPermissions();
        AccessPermissionSet denyPermissions  = rule.getDenyPermissions();
        AccessPermissionSet absoluteDenyPermissions = rule.getAbsoluteDenyPermissions();

        if(LOGGER.isDebugEnabled())
            LOGGER.debug("validating AccessControlRule: "+rule);

        // check for bogus AdminDomainRef
        if ( domainRef == null ) {
            Object[] args = new Object[]{"domain_ref"};
            throw new WTInvalidParameterException (null,
                "wt.admin.adminResource", "19", args);
        }

        // check for bogus PrincipalRef
        if ( principalRef == null ) {
            Object[] args = new Object[]{"principal_ref"};
            throw new WTInvalidParameterException (null,
                "wt.admin.adminResource", "19", args);
        }

        //check if PrincipalRef is disabled.
        if ( principalRef.isDisabled()) {
            Object[] args = new Object[]{"principal_ref", principalRef};
            throw new WTInvalidParameterException (null,
                "wt.access.accessResource", "25", args);
        }

        //check if PrincipalRef is either The owner or Everyone. In this case,
        //allExceptPrincipalis a meaningless flag and should not be set to true.
        if ( principalRef.equals(
            WTPrincipalReference.OWNER) ||
                principalRef.equals(WTPrincipalReference.ALL) ) {
            if ( allExceptPrincipal ) {
                Object[] args = new Object[]{"all_except_principal",
                                              principalRef.getName()};
                throw new WTInvalidParameterException (null,
                    "wt.access.accessResource", "41", args);
            }
            //Also in this case, absoluteDenyPermissions flag is meaningless and
            //should not be specified.
            if (absoluteDenyPermissions != null && !absoluteDenyPermissions.isEmpty() ) {
                Object[] args = new Object[]{"absolute_deny_permissions",
                                              principalRef.getName()};
                throw new WTInvalidParameterException (null,
                    "wt.access.accessResource", "42", args);
            }
        }

        // Applicable permissions are looked up for the type id of the resolved selector, not for
        // the rule's raw typeId.
        AccessSelector ruleSelector = getRuleSelector(domainRef, typeId, state);
        AccessPermissionSet applicablePermissions =
            getPermissionsForType(ruleSelector.getTypeId());

        //Filter 'all' permissions and remove non applicable permissions
        if ( grantPermissions != null && !grantPermissions.isEmpty() &&
             !grantPermissions.contains(AccessPermission.ALL) ) {
            grantPermissions = grantPermissions.getIntersection(applicablePermissions);
            rule.setGrantPermissions(grantPermissions);
        }
        if ( denyPermissions != null && !denyPermissions.isEmpty() &&
             !denyPermissions.contains(AccessPermission.ALL) ) {
            denyPermissions = denyPermissions.getIntersection(applicablePermissions);
            rule.setDenyPermissions(denyPermissions);
        }
        if ( absoluteDenyPermissions != null && !absoluteDenyPermissions.isEmpty() &&
             !absoluteDenyPermissions.contains(AccessPermission.ALL) ) {
            absoluteDenyPermissions = absoluteDenyPermissions.getIntersection(applicablePermissions);
            rule.setAbsoluteDenyPermissions(absoluteDenyPermissions);
        }

        //debug for permissions filtering
        if(LOGGER.isDebugEnabled())
            LOGGER.debug("... filtered permissions: "+
                "\n    applicable "+
                (applicablePermissions == null ? "NULL" : applicablePermissions.getDisplay())+
                "\n    grant "+
                (grantPermissions == null ? "NULL" : grantPermissions.getDisplay())+
                "\n    deny "+
                (denyPermissions == null ? "NULL" : denyPermissions.getDisplay())+
                "\n    absolute deny "+
                (absoluteDenyPermissions == null ? "NULL" : absoluteDenyPermissions.getDisplay()) );

        //Atleast one of the permission flags should specify applicable permissions.
        if ( (grantPermissions == null || grantPermissions.isEmpty())&&
             (denyPermissions == null || denyPermissions.isEmpty()) &&
             (absoluteDenyPermissions == null || absoluteDenyPermissions.isEmpty()) ) {
            Object[] args = new Object[]{"grant_permissions", "deny_permissions",
                                          "absolute_deny_permissions"};
            throw new WTInvalidParameterException (null,
                "wt.access.accessResource", "43", args);
        }

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(" SACM.validateAccessControlRule >>> "+
                "returning AccessControlRule "+rule+ " after validating and filtering out"+
                " non applicable permissions");
        }

        return rule;
    }

    /**
     * From the given AccessControlRule the corresponding grant, deny and absolute deny
     * WTAclEntries are created. It checks whether entries for the principal reference
     * already exist and creates the WTAclEntries after associating them with the
     * AccessPolicyRule and its entry set.
     * @param rule AccessControlRule from which the corresponding
     * positive/negative WTAclEntries are created.
     * @param policyRule AccessPolicyRule the entries are associated with.
     * @return Map<Integer, WTAclEntry> of the grant, deny and absolute deny permissions.
     * The key is either 0, 1 or 2 which corresponds to AccessPermissionType GRANT, DENY
     * and ABSOLUTE_DENY respectively.
     **/
    private Map<Integer, WTAclEntry> validateAndConstructWTAclEntries
                (AccessControlRule rule, AccessPolicyRule policyRule)
    throws WTException, WTPropertyVetoException
    {
        if(LOGGER.isDebugEnabled()) {
        LOGGER.debug(" SACM.validateAndConstructWTAclEntries >>> For AccessControlRule "+rule+
                 " and corresponding AccessPolicyRule "+policyRule);
        }

        // Keys are 0 for grant, 1 for deny and 2 for absolute deny. contributeToModifySummaryEvent
        // reads entries back by these same numbers.
        Map<Integer, WTAclEntry> entries = new HashMap<Integer, WTAclEntry>();

        AdminDomainRef domainRef = rule.getDomainRef();
        State state = rule.getState();
        String typeId = rule.getTypeId();
        WTPrincipalReference principalRef = rule.getPrincipalRef();
        boolean allExceptPrincipal = rule.isAllExceptPrincipal();
        AccessPermissionSet grantPermissions = rule.getGrantPermissions();
        AccessPermissionSet denyPermissions  = rule.getDenyPermissions();
        AccessPermissionSet absoluteDenyPermissions = rule.getAbsoluteDenyPermissions();
        WTAclEntry grantEntry = null;
        WTAclEntry denyEntry = null;
        WTAclEntry absoluteDenyEntry = null;

        // An entry is built only for a kind that has at least one permission. The returned map can
        // therefore hold one, two or three keys, but never a key whose permission set was empty.
        if ( grantPermissions != null && grantPermissions.size() > 0 )
            grantEntry = createPolicyEntry
                             (0,
                              principalRef,
                              allExceptPrincipal,
                              grantPermissions);
        if ( denyPermissions != null && denyPermissions.size() > 0 )
            denyEntry = createPolicyEntry
                            (1,
                             principalRef,
                             allExceptPrincipal,
                             denyPermissions);
        if ( absoluteDenyPermissions != null && absoluteDenyPermissions.size() > 0 )
            absoluteDenyEntry = createPolicyEntry
                                    (2,
                                     principalRef,
                                     allExceptPrincipal,
                                     absoluteDenyPermissions);

        //entrySet null check
        long grants = 0;
        long denies = 0;
        long absDenies = 0;
        AclEntrySet entrySet = policyRule.getEntrySet();
        if ( entrySet != null ) {
            // The three masks come back in the same 0, 1, 2 order as the keys of the returned map:
            // grant, deny, absolute deny.
            long[] permissionMasks =
                entrySet.getPermissionMasks (principalRef, allExceptPrincipal);
            grants = permissionMasks[0];
            denies = permissionMasks[1];
            absDenies = permissionMasks[2];
            if(LOGGER.isDebugEnabled())
                LOGGER.debug("SACM.validateAndConstructWTAclEntries >>>  existing_grants: " +
                     grants+ " existing_denies " + denies + " existing_absDenies " + absDenies);
        }
        else {
            // A policy rule with no entry set gets a fresh one here, so the setters below always
            // have a set to write into.
            entrySet = new AclEntrySet();
            policyRule.setEntrySet(entrySet);
        }

        // Any nonzero mask already stored for this principal and allExceptPrincipal flag means a
        // rule already exists for this domain, type and state. Creation is refused, and the
        // message lists the existing grants, denies and absolute denies. The new entries built
        // above are dropped without being attached to the policy rule.
        if ( grants != 0 || denies != 0 || absDenies!= 0 ) {
            //PolicyRuleAlreadyExistsException.
            String adminDomainDisplayName =
                AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef);
            Object[] args = new Object[]{
                adminDomainDisplayName,
                TypedUtility.getExternalTypeIdentifier(typeId) != null ?
                    TypedUtility.getExternalTypeIdentifier(typeId) : typeId,
                state == null ? new WTMessage("wt.admin.adminResource", "16", null) : (Object) state,
                principalRef.getUniqueDisplayIdentifier(),
                allExceptPrincipal ? new WTMessage("wt.access.accessResource", "40", (Object[]) null)
                    : new WTMessage("wt.access.accessResource", "39", (Object[]) null),
                new LocalizableMessageCollection(new AccessPermissionSet(grants)),
                new LocalizableMessageCollection(new AccessPermissionSet(denies)),
                new LocalizableMessageCollection(new AccessPermissionSet(absDenies))};

            throw new PolicyRuleAlreadyExistsException (
                "wt.access.accessResource",
                "37",
                args);
        }
        else {
            // Entries are tied to the policy rule only after the duplicate check has passed.
            if ( grantEntry != null ) {
                entrySet.setPositiveEntry
                    (principalRef,
                     allExceptPrincipal,
                     grantEntry.getPermissionMask());

                grantEntry.setAcl(policyRule);
                entries.put(Integer.valueOf(0),grantEntry);
            }
            if ( denyEntry != null ) {
                entrySet.setNegativeEntry
                    (principalRef,
                     allExceptPrincipal,
                     denyEntry.getPermissionMask());

                    denyEntry.setAcl(policyRule);
                    entries.put(Integer.valueOf(1),denyEntry);
            }
            if ( absoluteDenyEntry != null ) {
                entrySet.setAbsNegativeEntry
                    (principalRef,
                     allExceptPrincipal,
                     absoluteDenyEntry.getPermissionMask());

                    absoluteDenyEntry.setAcl(policyRule);
                    entries.put(Integer.valueOf(2), absoluteDenyEntry);
            }

            if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(" SACM.validateAndConstructWTAclEntries >>> "+
                         "WTAclEntries created "+entries);
            }

            return entries;
        } //end of entry creation else block

    }

    /**
     * Contribute change details to the summary event being constructed.
     * @param summaryEvent which the details of the AccessControlRule need to be
     * contributed to
     * @param  rule AccessControlRule that needs to be contributed to the summary event
     * @param  entries Map of WTAclEntries corresponding to the AccessControlRule
     * @param  isUpdate flag to indicate the contribution is part of update
     * @param  isDelete flag to indicate the contribution is part of delete
     */
    private void contributeToModifySummaryEvent(ModifyAccessPolicySummaryEvent summaryEvent,
        AccessControlRule rule, Map<Integer, WTAclEntry> entries,
        boolean isUpdate, boolean isDelete)
    throws WTException {

        if(LOGGER.isDebugEnabled()) {
        LOGGER.debug(" SACM.contributeToModifySummaryEvent >>>  For AccessControlRule " + rule +
                     " with WTAclEntrys " + entries);
        }

        //Rejects conflicting update and delete flags
        if (isUpdate && isDelete)
            throw new WTInvalidParameterException(" Invalid values for isUpdate " +
                "and isDelete, both cannot be set to true");

        WTPrincipalReference principalRef = rule.getPrincipalRef();
        boolean allExceptPrincipal = rule.isAllExceptPrincipal();
        String typeId = rule.getTypeId();
        AdminDomainRef domainRef = rule.getDomainRef();
        State state = rule.getState();
        // The domain is read through the reference; inflatePrincipalAndDomainRefs can load such
        // references in bulk beforehand.
        AdministrativeDomain domain = (AdministrativeDomain) domainRef.getObject();
        // A mask of 0 tells the summary event that the kind was removed. On delete, all three
        // kinds are reported as 0. On update, a kind with no new entry is reported as 0 only when
        // the rule's set is null and the rule still carries the id of an existing entry. On
        // create, a kind with no entry is not reported at all.
        if ( isDelete || entries.get(0) == null ) {
            if((isUpdate && rule.getGrantPermissions() == null && rule.getGrantEntryId() != null) ||
               isDelete ) {
                summaryEvent.contribute(domain, typeId, state,
                    principalRef, allExceptPrincipal,
                    AccessPermissionType.GRANT, 0L);
            }
        }
        else {
            summaryEvent.contribute(domain, typeId, state,
                principalRef, allExceptPrincipal, AccessPermissionType.GRANT,
                ((WTAclEntry)entries.get
                    (Integer.valueOf(0))).getPermissionMask());
        }

        if ( isDelete || entries.get(1) == null ) {
            if((isUpdate && rule.getDenyPermissions() == null  && rule.getDenyEntryId() != null) ||
               isDelete ) {
                summaryEvent.contribute(domain, typeId, state,
                    principalRef, allExceptPrincipal,
                    AccessPermissionType.DENY, 0L);
            }
        }
        else {
            summaryEvent.contribute(domain, typeId, state,
                principalRef, allExceptPrincipal, AccessPermissionType.DENY,
                ((WTAclEntry)entries.get
                    (Integer.valueOf(1))).getPermissionMask());
        }

        if ( isDelete || entries.get(2) == null ) {
            if( (isUpdate && rule.getAbsoluteDenyPermissions() == null && rule.getAbsoluteDenyEntryId() != null) ||
                 isDelete ) {
                summaryEvent.contribute(domain, typeId, state,
                    principalRef, allExceptPrincipal,
                    AccessPermissionType.ABSOLUTE_DENY, 0L);
            }
        }
        else {
            summaryEvent.contribute(domain, typeId, state,
                principalRef, allExceptPrincipal, AccessPermissionType.ABSOLUTE_DENY,
                ((WTAclEntry)entries.get
                    (Integer.valueOf(2))).getPermissionMask());
        }
   }


    /**
     * Method inflates given PrincipalReferences and AdminDomainRefs.
     * @param rules List of AccessControlRules for which the PrincipalRefs need to be inflated.
     **/
    private void inflatePrincipalAndDomainRefs(List<AccessControlRule> rules)
    throws WTException {
        long start = System.currentTimeMillis();

        // Using WTHashSets means a reference shared by several rules is inflated once, and each
        // set is inflated in one batch instead of one call per rule.
        WTSet refList = new WTHashSet();
        WTSet adminList = new WTHashSet();
        Iterator iterator = rules.iterator();
        while ( iterator.hasNext() ) {
            AccessControlRule rule = (AccessControlRule) iterator.next();
            if(LOGGER.isDebugEnabled())
            LOGGER.debug(" SACM.inflatePrincipalAndDomainRefs >>> Iterating over AccessControlRule "+rule);

            // Null rules in the list are skipped. A rule missing its domain or principal, however,
            // stops the whole call before anything is inflated.
            if ( rule == null )
                continue;

            AdminDomainRef domainRef = rule.getDomainRef();
            if ( domainRef == null ) {
                // must have at least an AdminDomainRef
                Object[] args = new Object[]{"domain_ref"};
                throw new WTInvalidParameterException (null,
                    "wt.admin.adminResource", "19", args);
            }
            else {
                adminList.add(domainRef);
            }

            WTPrincipalReference principalRef = rule.getPrincipalRef();
            if ( principalRef == null ) {
                Object[] args = new Object[]{"principal_ref"};
                throw new WTInvalidParameterException (null,
                    "wt.admin.adminResource", "19", args);
            }
            else {
                // The shared owner and everyone references are left out of the principal batch.
                if ( !principalRef.equals (WTPrincipalReference.ALL) &&
                     !principalRef.equals (WTPrincipalReference.OWNER) ) {
                    refList.add(principalRef);
                }
            }
        }

        // Inflate is skipped when a set is empty.
        if ( refList.size() > 0 )
            refList.inflate();

        if ( adminList.size() > 0 )
            adminList.inflate();

        if(LOGGER_PERFORMANCE.isDebugEnabled()) {
            long elapsed = System.currentTimeMillis() - start;
            LOGGER_PERFORMANCE.debug(
                "SACM.inflatePrincipalAndDomainRefs >>> Time take to inflate principal and domain refs "+
                elapsed);
        }
    }


    /**
     * There are three different type of entries (grant, deny, absolute deny)
     * depending on the PermissionType being GRANT, DENY or ABSOLUTE_DENY
     * respectively. This method processes each of them. If the AccessControlRule
     * has a non-empty AccessPermissionSet then creates or updates the corresponding
     * WTAclEntry. If the AccessPermissionSet happens to be null or empty and there is
     * a corresponding WTAclEntry then removes that WTACLEntry.
     * @param rule the AccessControlRule to be updated from
     * @param permissionType the PermissionType to be GRANT, DENY or ABSOLUTE_DENY
     * @param policyRule is the corresponding AccessPolicyRule
     * @param aclEntry is the corresponding WTAclEntry
     * @return WTAclEntry[] containing inserted, updated and deleted WTAclEntry if
     * any
     */
    private WTAclEntry[]  processWTAclEntryForUpdate
                    (AccessControlRule rule,
                     int permissionType,
                     AccessPolicyRule policyRule,
                     WTAclEntry aclEntry)
    throws WTException, WTPropertyVetoException
    {
        if(LOGGER.isDebugEnabled()) {
        LOGGER.debug(" SACM.processWTAcLEntryForUpdate >>> For rule " + rule +
            ", Policy Rule " + policyRule + " permissionType " + permissionType + " WTAclEntry " + aclEntry);
        }

        // Slot 0 holds a created entry, slot 1 an updated one and slot 2 one to delete. At most
        // one slot is filled, and all three stay null when the rule has no permissions of this
        // kind and no entry existed.
        WTAclEntry[] entries = new WTAclEntry[3];
        AccessPermissionSet permissionSet = null;
        // The policy rule must already have an entry set whenever this call creates, updates or
        // removes an entry, because the set is used without a null check.
        AclEntrySet entrySet = policyRule.getEntrySet();
        WTPrincipalReference principalRef = rule.getPrincipalRef();
        boolean allExceptPrincipal = rule.isAllExceptPrincipal();

        // Any permissionType other than 0, 1 or 2 leaves permissionSet null, which is then handled
        // like an empty set.
        if ( permissionType == 0 )
            permissionSet = rule.getGrantPermissions();
        else if ( permissionType == 1 )
            permissionSet = rule.getDenyPermissions();
        else if ( permissionType == 2 )
            permissionSet = rule.getAbsoluteDenyPermissions();

        if ( permissionSet != null && permissionSet.size() > 0 ) {

            if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(" SACM.processWTAclEntryForUpdate >>> " +
                         "AccessPermissionSet  " + permissionSet.getDisplay());
            }

            if (aclEntry == null) {
                aclEntry = createPolicyEntry
                     (permissionType,
                      principalRef,
                      allExceptPrincipal,
                      permissionSet);

                 entrySet.setEntry(aclEntry);

                 aclEntry.setAcl(policyRule);
                 entries[0] = aclEntry;

                if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(" SACM.processWTAclEntryForUpdate >>> " +
                    "WTAclEntry to be created " + aclEntry);
                }
            }
            else {
                // The existing entry keeps its identity; only its mask is replaced by the full
                // mask of the new set, and the entry set is refreshed with it.
                aclEntry.setPermissionMask
                    (AccessPermission.getPermissionMask(permissionSet));
                entrySet.setEntry(aclEntry);
                 entries[1] = aclEntry;
                    if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" SACM.processWTAclEntryForUpdate >>> " +
                        "WTAclEntry to be updated " + aclEntry);
                    }
            }
        }
        else if (aclEntry != null) {
            // A null or empty set for this kind, when an entry exists, means the kind was cleared
            // in the rule, so its entry leaves the policy rule's entry set.
            entrySet.removeEntry(aclEntry);
            entries[2] = aclEntry;
            if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(" SACM.processWTAclEntryForUpdate >>> " +
                "WTAclEntry to be deleted " + aclEntry);
            }
        }

        return entries;
    }

    /**
     * A PolicyRuleDoesNotExistException is thrown.
     * This method simply creates the appropriate
     * exception with a similar signature as PolicyRuleAlreadyExistsException.
     *  @param rule the AccessControlRule to form message for the exception
     */

    private void throwPolicyRuleDoesNotExistException(AccessControlRule rule)
    throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("SACM.throwPolicyRuleAlreadyExistsException >>> For AccessControlRule "+rule);
        }
        AdminDomainRef domainRef = rule.getDomainRef();
        String typeId = rule.getTypeId();
        State state = rule.getState();
        WTPrincipalReference principalRef = rule.getPrincipalRef();
        boolean allExceptPrincipal = rule.isAllExceptPrincipal();

        String adminDomainDisplayName =
            AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef);
        Object[] args = new Object[]{
            adminDomainDisplayName,
            typeId,
            state == null ? new WTMessage("wt.admin.adminResource", "16", null) : (Object) state,
            principalRef.getUniqueDisplayIdentifier(),
            allExceptPrincipal ? new WTMessage("wt.access.accessResource", "40", (Object[]) null)
                : new WTMessage("wt.access.accessResource", "39", (Object[]) null)};

        // Always throws. The arguments match the first five of PolicyRuleAlreadyExistsException,
        // without the permission lists, and typeId is shown as given rather than as an external
        // type identifier.
        throw new PolicyRuleDoesNotExistException("wt.access.accessResource",
            "38", args);
    }

}
