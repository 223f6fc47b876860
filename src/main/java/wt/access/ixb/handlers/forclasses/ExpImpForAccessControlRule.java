/*
 * Exports and imports access control rules as XML, writing one rule element per rule even though
 * export receives the WTAclEntry objects that make those rules up. On export, prepareForExport
 * groups the entries into rules and loads them, and exportObject then writes each rule once, both
 * working through shared fields. On import, each element is loaded into an AccessControlRule and
 * matched to a stored rule, either by the exported entry oids (BAC) or by rule identity.
 * checkConflicts reports problems, and importElements updates the matches and creates the rest.
 * Synchronized and tracked BAC imports then copy the exported modify stamps onto the entries.
 */
package wt.access.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.beans.PropertyVetoException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlRule;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AccessPolicyRule;
import wt.access.AccessSelector;
import wt.access.WTAclEntry;
import wt.access.ixb.handlers.forattributes.ExpImpForAdHocAclEntrySetAttr;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.inf.container.ContainerPathException;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.pom.Transaction;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * Import/export handler for access control rules. Outside BAC, an imported rule whose permissions
 * differ from an existing rule with the same identity only overwrites it when the importer context
 * sets 'wt.access.policy.enable.overwrites' to true.
 */
@ExportableType(
        handlerType = "Class", className = WTAclEntry.class, generateCode = false,
        rootTag = "AccessControlRule")
public class ExpImpForAccessControlRule extends _ExpImpForAccessControlRule {

    /**
     * Element and value names shared by export and import; import reads exactly the names export
     * writes, so a change on one side must be made on the other.
     */
    public static final String ACCESS_CONTROL_RULE_NAME = "AccessControlRule";
    public static final String DOMAIN_NAME = "domainName";
    public static final String PERSISTED_TYPE = "persistedType";
    public static final String GRANT_PERMISSION_SET = "grantPermissionSet";
    public static final String DENY_PERMISSION_SET = "denyPermissionSet";
    public static final String ABSOLUTE_DENY_PERMISSION_SET = "absoluteDenyPermissionSet";
    /**
     * allExceptPrincipal is written as a bare element, and its optional value attribute is read by
     * getAllExceptPrincipal, where a missing attribute means true.
     */
    public static final String ALL_EXCEPT_PRINCIPAL = "allExceptPrincipal";
    public static final String ALL_EXCEPT_PRINCIPAL_VALUE = "value";
    
    /**
     * Paths to the local id that exportRulePermissionSet writes under each permission set element;
     * getRuleXMLToOidsMap reads them to match BAC imports to stored entries.
     */
    private static final String GRANT_OID_PATH = GRANT_PERMISSION_SET + "/ObjectID/localId";
    private static final String DENY_OID_PATH = DENY_PERMISSION_SET + "/ObjectID/localId";
    private static final String ABSDENY_OID_PATH = ABSOLUTE_DENY_PERMISSION_SET + "/ObjectID/localId";
    
    private static final String CLASSNAME = ExpImpForAccessControlRule.class.getName();
    private static final String CONFLICT_RESOURCE = "wt.access.ixb.handlers.forclasses.forclassesResource";
    
    /**
     * conflict resource bundle
     */
    protected static final String IXB_CONFLICT_RESOURCE = "wt.ixb.publicforhandlers.imp.IXBImpConflictRB";
    
    private static final Logger LOG = LogR.getLogger(CLASSNAME);
    /**
     * Export state filled by prepareForExport and consumed by exportObject, so prepareForExport
     * must run before any exportObject call; entryToIndex stays null until then.
     */
    private HashMap<ObjectIdentifier, Integer> entryToIndex=null;
    /**
     * Rule keys rebuilt from the export set; after fetchPACRs it holds the stored rules at the
     * same positions, and exportObject sets a slot to null once that rule is written.
     */
    private List<AccessControlRule> cachedRuleList=null;
    /**
     * Maps an entry oid to the entry itself, or to the bare oid for entries reached only through
     * their rule; _exportAttributes reads BAC stamps from it and exportObject removes entries as
     * their rules are written.
     */
    private WTValuedHashMap oidToEntryMap = null;
    /**
     * Local ids of entries whose rule has been written; it is created with the instance and not
     * cleared by prepareForExport, so it carries over across repeated prepareForExport calls on
     * the same handler.
     */
    private HashSet<Long> exportedOidSet = new HashSet<Long>();
    /**
     * Key looked up in the importer's generalContext; the value is compared case-insensitively
     * with true, so TRUE also enables overwrites.
     */
    public static String ENABLE_ACCESS_CONTROL_RULE_OVERWRITES = "wt.access.policy.enable.overwrites";

    @Override
    protected String getRootTag() {
        return ACCESS_CONTROL_RULE_NAME;
    }
    
    /**
     * Builds one AccessControlRule key per entry from the selector of the entry's policy rule, the
     * entry's principal and its allExceptPrincipal flag, dedupes these keys, then swaps them for
     * the stored rules found by findAccessControlRules. For example, a grant entry and a deny
     * entry with the same domain, type, state, principal and flag produce equal keys, so both oids
     * map to index 0.
     */
    @Override
    public void prepareForExport(WTCollection objectSet, Exporter exporter) throws WTException {
        /*
         * Several WTAclEntries can belong to the same AccessControlRule. entryToIndex maps every entry oid
         * to its rule in cachedRuleList, and oidToEntryMap holds the entries of those rules by oid so that
         * their BAC info can be exported with the rule.
        */
        entryToIndex = new HashMap<ObjectIdentifier, Integer>();
        cachedRuleList = new ArrayList<AccessControlRule>();
        oidToEntryMap = new WTValuedHashMap();
        WTValuedHashMap tmpMap=new WTValuedHashMap();
        Iterator itor = objectSet.persistableIterator();
        while(itor.hasNext()) {
            WTAclEntry entry=(WTAclEntry)itor.next();
            tmpMap.put(entry, entry.getAclReference());        
            oidToEntryMap.put(entry.getPersistInfo().getObjectIdentifier(), entry);
        }
        
        // Loads every referenced policy rule in one call, so getPersistable below can cast the
        // result to AccessPolicyRule and read its selector.
        CollectionsHelper.inflate((WTCollection) tmpMap.values()); 
        itor = tmpMap.wtKeySet().persistableIterator();
        while(itor.hasNext()) {
            WTAclEntry entry=(WTAclEntry)itor.next();
            AccessPolicyRule rule=(AccessPolicyRule)tmpMap.getPersistable(entry);
            AccessSelector sel = rule.getSelector();   
            State state = null;
            // handle the case that state name stored as ALL in the db
            if(!sel.getStateName().equalsIgnoreCase("ALL")) {
                state = State.toState(sel.getStateName());
            }
            // The selector keeps an internal type id; the key uses the external identifier, the
            // same form loadRuleFromElement builds on import.
            String typeId = TypedUtility.getExternalTypeIdentifier(sel.getTypeId());
            AccessControlRule tmpRule= new AccessControlRule(AdminDomainRef.newAdminDomainRef(sel.getOwnerRef().getObjectId()), typeId, state, entry.getPrincipalReference());           
            tmpRule.setAllExceptPrincipal(entry.isAllExceptPrincipal());
            // indexOf relies on AccessControlRule.equals, so whether two entries share a rule
            // depends on the fields that method compares; no permissions are set on these keys.
            int indx=cachedRuleList.indexOf(tmpRule);
            if(indx>-1){
                entryToIndex.put(entry.getPersistInfo().getObjectIdentifier(), indx);
            } else {
                cachedRuleList.add(tmpRule);
                indx=cachedRuleList.size()-1;
                entryToIndex.put(entry.getPersistInfo().getObjectIdentifier(), indx);
            }
        } 
        
        // The indexes stored above are reused against the returned list, so each position is read
        // as the stored counterpart of the key at that position; an empty key list gives an empty
        // list.
        cachedRuleList=fetchPACRs(cachedRuleList);
        if(cachedRuleList!= null){
            Iterator<AccessControlRule> ruleItor= cachedRuleList.iterator();
            while(ruleItor.hasNext()){
                AccessControlRule tmp=ruleItor.next();
                ObjectIdentifier grantEntryOID=tmp.getGrantEntryId();
                ObjectIdentifier denyEntryOID=tmp.getDenyEntryId();
                ObjectIdentifier absoluteDenyEntryOID=tmp.getAbsoluteDenyEntryId();
                // Entries of a rule that were not in the export set are added with their oid as
                // the value so the refresh below loads them too; entries already present keep
                // their object.
                if(grantEntryOID!=null && !oidToEntryMap.containsKey(grantEntryOID)){
                    oidToEntryMap.put(grantEntryOID, grantEntryOID);
                } 
                if(denyEntryOID!=null && !oidToEntryMap.containsKey(denyEntryOID)) {
                    oidToEntryMap.put(denyEntryOID, denyEntryOID);
                }
                if(absoluteDenyEntryOID!=null && !oidToEntryMap.containsKey(absoluteDenyEntryOID)) {
                    oidToEntryMap.put(absoluteDenyEntryOID, absoluteDenyEntryOID);
                }
            }
        }
        
        // Refreshes every value, including the entries passed in, so _exportAttributes reads
        // current persist info for the BAC ids and stamps.
        CollectionsHelper.manager.refresh(oidToEntryMap.wtValues());       
    }

    /**
     * Looks up the stored rules matching the given rule keys; null or empty input returns an empty
     * list without a server call, and a property veto is rethrown wrapped in WTException.
     */
    private List<AccessControlRule> fetchPACRs(List<AccessControlRule> tmpCachedRuleList) throws WTException {
        List<AccessControlRule> acls=new ArrayList<AccessControlRule>();
        if(tmpCachedRuleList!=null && !tmpCachedRuleList.isEmpty()){
             try {
                 acls = AccessControlServerHelper.manager.findAccessControlRules(tmpCachedRuleList);
             } catch (WTPropertyVetoException e){
                 throw new WTException(e);
             }
        }
        return acls;
    }

    /**
     * Writes the rule of the given entry the first time any of its entries arrives and skips the
     * rest. Once a rule is written, all three of its entry oids are removed from entryToIndex, so
     * a later deny entry of the same rule returns at the containsKey check; the index slot is also
     * set to null, which the tmp null check catches.
     */
    @Override
    public void exportObject(Object obj, Exporter exporter) throws WTException {
        WTAclEntry entry = (WTAclEntry) obj;
        ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(entry);
        long longOid=oid.getId();
        // A principal that cannot be exported stops the export only in BAC; outside BAC the whole
        // block below is skipped and nothing is written for this entry.
        boolean exportable = ExpImpForAdHocAclEntrySetAttr.isPrincipalExportable(entry.getPrincipalReference());
        if (!exportable && BACIXBHelper.isBAC(exporter)) {
            // in BAC a principal that cannot be exported is reported as an error
            throw new WTException(CONFLICT_RESOURCE, forclassesResource.RULE_REFERS_TO_DISABLED_PRINCIPAL, null);
        }
        if (exportable) {
            if(!entryToIndex.containsKey(oid)) return;
            int indx= entryToIndex.get(oid);
            AccessControlRule tmp=cachedRuleList.get(indx);
            if(tmp==null){
                LOG.error("PACR not found for oid " + oid);
                return;
            }
            ObjectIdentifier grantEntryOID=tmp.getGrantEntryId();
            ObjectIdentifier denyEntryOID=tmp.getDenyEntryId();
            ObjectIdentifier absoluteDenyEntryOID=tmp.getAbsoluteDenyEntryId();
            entryToIndex.remove(grantEntryOID);
            entryToIndex.remove(denyEntryOID);
            entryToIndex.remove(absoluteDenyEntryOID);          
            cachedRuleList.set(indx,  null);
            // The rule is written only if this entry's own local id was not already recorded as
            // exported, while the rule's entries are marked below either way.
            if(!exportedOidSet.contains(longOid)){
                super.exportObject(tmp, exporter);
            }
            // mark the entries of the rule as exported
            if(grantEntryOID!=null) {
                exportedOidSet.add(grantEntryOID.getId());
                oidToEntryMap.remove(grantEntryOID);
            }
            if(denyEntryOID!=null) {
                exportedOidSet.add(denyEntryOID.getId());
                oidToEntryMap.remove(denyEntryOID);
            }
            if(absoluteDenyEntryOID!=null) {
                exportedOidSet.add(absoluteDenyEntryOID.getId());
                oidToEntryMap.remove(absoluteDenyEntryOID);
            }            
        }
    }

    /**
     * Outside BAC, compares each element's permission sets with the stored rule of the same
     * identity and adds an EXISTING_OBJECT_CONFLICT when any of the three differ and overwrites
     * are off. existingRules is read by position, so element i is checked against the stored rule
     * found for element i; elements with no stored rule add no conflict.
     */
    @Override
    public void checkConflicts(List<IxbElement> list, Importer importer) throws WTException {

        if (BACIXBHelper.isBAC(importer)) {
            checkConflictsForBAC(list, importer);
            return;
        }

        // non bac scenario
        List existingRules = findExistingObjects(list, importer, true);
        
        for (int i = 0; i < list.size(); i++) {
            // get the existing rule and the incoming data
            AccessControlRule loadedEntry = (AccessControlRule) existingRules.get(i);
            IxbElement data = list.get(i);
            if(loadedEntry != null) {
            boolean isAllExceptPrincipal = getAllExceptPrincipal(data);
            // Compare Permissions
            AccessPermissionSet grantPermissions = importPermissionSet(GRANT_PERMISSION_SET, data, importer);
            AccessPermissionSet denyPermissions = importPermissionSet(DENY_PERMISSION_SET, data, importer);
            AccessPermissionSet absoluteDenyPermissions = importPermissionSet(ABSOLUTE_DENY_PERMISSION_SET, data, importer);
            // create a dummy selector object to use in conflict object
            State state = loadedEntry.getState();
            // A null state means the rule applies to all states, and the selector needs the
            // literal ALL for that case, matching what the export writes.
            String stateString = state == null ? "ALL" : state.toString();
            
            AccessSelector sel = AccessSelector.newAccessSelector(loadedEntry.getDomainRef(), loadedEntry.getTypeId(), stateString);

            // Example: incoming grant READ and stored grant READ, with incoming deny absent and
            // stored deny empty, compare equal, so no conflict is added; adding MODIFY to the
            // incoming grant fails the first test, and a conflict is added unless overwrites are
            // enabled.
            if ((!equalOrBothNull (grantPermissions, loadedEntry.getGrantPermissions()) || !equalOrBothNull (denyPermissions, loadedEntry.getDenyPermissions()) || !equalOrBothNull (absoluteDenyPermissions, loadedEntry.getAbsoluteDenyPermissions()))
                    && !"true".equalsIgnoreCase((String)importer.generalContext.get(ENABLE_ACCESS_CONTROL_RULE_OVERWRITES))) {
                PP("checkConflicts: Existing permissions don't match for: " + sel + " and principal: " + loadedEntry.getPrincipalRef() + " and allExceptPrincipal=" + isAllExceptPrincipal);
                IXBImpConflict conflict = new IXBImpConflict (CONFLICT_RESOURCE, forclassesResource.NON_MATCHING_PERMISSIONS, new Object[] {loadedEntry.getPrincipalRef(), sel}, "", false);
                importer.generalConflictSet.addConflict (IXBConflictType.EXISTING_OBJECT_CONFLICT, conflict, data, importer, null);
            }
            }
            importer.generalConflictSet.setCurrentObjectID("");
            }
        }

    /**
     * Checks BAC conflicts in three steps. Loading with reporting flags missing containers,
     * domains, types and principals. Synchronized imports then flag rules found only by identity
     * as already existing. Synchronized and tracked imports then flag rules whose stored entries
     * changed after export. Entries are looked up here without value matching, so oid hits are not
     * checked against the permission sets present.
     */
    private void checkConflictsForBAC(List<IxbElement> list, Importer importer) throws WTException {
        //check to see if PACR can be imported
        HashMap<IxbElement, AccessControlRule> data = loadRulesFromElements(list, importer, true);
        // find objects, that already exist
        HashMap<IxbElement, ObjectIdentifier[]> existingOids = null;
        // existingOids stays null for one-way BAC imports, and both blocks below that read it are
        // guarded by the same synchronized or tracked test.
        if (BACIXBHelper.isSynchronized(importer) || BACIXBHelper.isTracked(importer)) {
            existingOids = findExistingWTAclEntriesBAC(list, data, importer, false);
        }
        // by identity
        HashMap<IxbElement, AccessControlRule> existingRules = findByIdentity(data);
        // when sync
        if (BACIXBHelper.isSynchronized(importer)) {
            // see if there are any rules found only by identity
            HashSet<IxbElement> newSet = new HashSet<IxbElement>();
            HashSet<IxbElement> byOIDs = new HashSet<IxbElement>();
            for (Map.Entry<IxbElement, AccessControlRule> entry : existingRules.entrySet()) {
                if (entry.getValue() != null)
                    newSet.add(entry.getKey());
            }
            // byOIDs collects the elements whose exported entry ids were matched; removing them
            // leaves the elements matched only by identity.
            for (Map.Entry<IxbElement, ObjectIdentifier[]> entry : existingOids.entrySet()) {
                if (entry.getValue() != null)
                    byOIDs.add(entry.getKey());
            }
            newSet.removeAll(byOIDs);
            if (!newSet.isEmpty()) {
                // this set will contain rules that have been found only by identity
                // add conflicts on all of them
                for (IxbElement xml : newSet) {
                    String cid = getObjectDisplayID(xml, importer);
                    importer.setCurrentObjId(xml);
                    importer.generalConflictSet.setCurrentObjectID(cid);
                    if (data.get(xml) != null) {
                        Object[] identity = getRuleIdentity(xml);
                        IXBImpConflict conflict =
                                new IXBImpConflict(IXB_CONFLICT_RESOURCE, "ACCESS_CONTROL_RULE_ALREADY_EXISTS", identity, "objectContainerPath", null, cid, true);
                        importer.generalConflictSet.addConflict(IXBConflictType.ACCESS_CONTROL_RULE_ALREADY_EXISTS, conflict, xml, importer, null);
                    }
                }
            }
        }
        // when two way/sync
        if (BACIXBHelper.isSynchronized(importer) || BACIXBHelper.isTracked(importer)) {
            WTHashSet setOfEntries = new WTHashSet();// acl entries of the existing rules
            for (AccessControlRule rule : existingRules.values()) {
                if (rule == null) continue;
                if (rule.getGrantEntryId() != null)
                    setOfEntries.add(rule.getGrantEntryId());
                if (rule.getDenyEntryId() != null)
                    setOfEntries.add(rule.getDenyEntryId());
                if (rule.getAbsoluteDenyEntryId() != null)
                    setOfEntries.add(rule.getAbsoluteDenyEntryId());
            }
            // Loads the stored entries of the identity matches in one call, so
            // isACROnTargetModified can read their modify stamps from setOfEntries.
            CollectionsHelper.manager.refresh(setOfEntries);
            for (Map.Entry<IxbElement, ObjectIdentifier[]> entry : existingOids.entrySet()) {
                IxbElement xml = entry.getKey();
                ObjectIdentifier[] oids = entry.getValue();
                if (oids == null) continue;
                AccessControlRule rule = existingRules.get(xml);
                // An element matched by oids must also match a stored rule by identity; otherwise
                // the whole check stops with ACCESS_CONTROL_RULE_ID_NOT_UNIQUE instead of adding a
                // conflict.
                if (rule == null)
                    throw new WTException(CONFLICT_RESOURCE, forclassesResource.ACCESS_CONTROL_RULE_ID_NOT_UNIQUE, null);
                // get objectIdentifiers
                oids = new ObjectIdentifier[3];
                oids[0] = rule.getGrantEntryId();
                oids[1] = rule.getDenyEntryId();
                oids[2] = rule.getAbsoluteDenyEntryId();
                String cid = getObjectDisplayID(xml, importer);
                importer.setCurrentObjId(xml);
                importer.generalConflictSet.setCurrentObjectID(cid);
                if (isACROnTargetModified(xml,
                                          oids, setOfEntries)) {
                    Object[] identity = getRuleIdentity(xml);
                    IXBImpConflict conflict =
                            new IXBImpConflict(IXB_CONFLICT_RESOURCE, "ACCESS_CONTROL_RULE_ON_TARGET_HAS_BEEN_UPDATED", identity, "name", null, cid, true);
                    importer.generalConflictSet.addConflict(IXBConflictType.OBJECT_ON_TARGET_HAS_BEEN_UPDATED, conflict, xml, importer, null);
                }
            }
        }
    }

    /**
     * Formats the identity for messages: domain /D, type T, state ALL, principal P and flag false
     * give AccessControlRule[/D,T,ALL,P,false], and StringUtils.join writes a null slot as an
     * empty string.
     */
    String getRuleIdentityAsString(IxbElement data) throws WTException {
        return new StringBuilder(ACCESS_CONTROL_RULE_NAME).append("[").append(StringUtils.join(getRuleIdentity(data), ',')).append("]")
                .toString();
    }

    /**
     * Builds the five identity values (domain, type, state, principal and allExceptPrincipal) from
     * the raw XML without resolving them against the database. The type is the first of logicalId,
     * externalTypeId and persistedType that is present, the same order importTypeId follows.
     */
    private Object[] getRuleIdentity(IxbElement data) throws WTException {
        Object[] identity = new Object[5];
        identity[0] = data.getValue(DOMAIN_NAME).trim();
        String typeIdentifier=null;
        typeIdentifier = trim(data.getValue("logicalId"));  
        if(typeIdentifier==null)typeIdentifier= trim(data.getValue("externalTypeId"));
        if(typeIdentifier==null)typeIdentifier= trim(data.getValue(PERSISTED_TYPE));               
        identity[1] = typeIdentifier;
        identity[2] = trim(data.getValue("lifecycleState"));
        String name = "";
        IxbElement elem = data.getElement("WTPrincipalReference");
        if (elem != null)
            name = BACIXBHelper.getPrincipalStr(elem);
        identity[3] = name;
        // An absent allExceptPrincipal element reports false here, while a present one passes its
        // attribute through unparsed.
        String allExceptPrincipal = Boolean.FALSE.toString();
        elem = data.getElement(ALL_EXCEPT_PRINCIPAL);
        if (elem != null) {
            allExceptPrincipal = elem.getAttribute(ALL_EXCEPT_PRINCIPAL_VALUE);
        }
        identity[4] = allExceptPrincipal;// can be null and can be true/false
        return identity;
    }

    /**
     * Returns true when the target changed after export: a permission set present in the XML has
     * no stored entry, or that entry's modify stamp is later than the exported one. Sets absent
     * from the XML are not checked. Example: exported grant stamp T and stored grant stamp T plus
     * one second give true.
     */
    private boolean isACROnTargetModified(IxbElement xmlrule, ObjectIdentifier[] oids,
            WTHashSet setOfEntries) throws ObjectNoLongerExistsException, WTException {
        IxbElement grantElement = xmlrule.getElement(GRANT_PERMISSION_SET);
        IxbElement denyElement = xmlrule.getElement(DENY_PERMISSION_SET);
        IxbElement absoluteDenyElement = xmlrule.getElement(ABSOLUTE_DENY_PERMISSION_SET);
        if (grantElement != null) {
            if (oids[0] == null) return true;
            WTAclEntry aclEntry = (WTAclEntry) setOfEntries.getReference(oids[0]).getObject();
            if (greater(aclEntry, grantElement)) return true;
        }
        if (denyElement != null) {
            if (oids[1] == null) return true;
            WTAclEntry aclEntry = (WTAclEntry) setOfEntries.getReference(oids[1]).getObject();
            if (greater(aclEntry, denyElement)) return true;
        }
        if (absoluteDenyElement != null) {
            if (oids[2] == null) return true;
            WTAclEntry aclEntry = (WTAclEntry) setOfEntries.getReference(oids[2]).getObject();
            if (greater(aclEntry, absoluteDenyElement)) return true;
        }
        return false;
    }

    /**
     * Timestamp.valueOf parses the text that exportRulePermissionSet writes with
     * Timestamp.toString, so the format must stay as exported; equal stamps give false because
     * after is strict.
     */
    private boolean greater(Persistable target, IxbElement element) throws WTException {

        Timestamp modifyKK = target.getPersistInfo().getModifyStamp();
        Timestamp modifyElement = Timestamp.valueOf(element.getValue("BACInfo/modifyStamp"));
        return modifyKK.after(modifyElement);
    }

    /**
     * Splits the loaded rules into updates and creations, runs updateRules before createRules, and
     * returns element and rule pairs for both. In BAC an element counts as an update when
     * findExistingWTAclEntriesBAC found entry oids for it, and those oids are copied onto the
     * incoming rule. Outside BAC it counts as one when a stored rule has the same identity, and
     * the outcome then depends on the permissions and the overwrite flag.
     */
    @Override
    public List<ElementObjectPair> importElements(List<IxbElement> list, Importer importer, String elementContext, String objectContext) throws WTException {
        
        boolean debug = LOG.isTraceEnabled();
        ArrayList<ElementObjectPair> pairs = null;
        LOG.trace("Number of AccessControlRules to process :" + list.size());
        // validate input to what we can support
        HashMap<IxbElement, AccessControlRule> data = loadRulesFromElements(list, importer, false);
        HashMap<IxbElement, ObjectIdentifier[]> existingOids = null;
        HashMap<IxbElement, AccessControlRule> existingRules = null;
        // in bac scenario find by oids
        if(BACIXBHelper.isBAC(importer)){
            existingOids = findExistingWTAclEntriesBAC(list, data, importer, true);
        }else{
            // in non bac scenario find by identity
            existingRules = findByIdentity(data);
        }
        // now we know what needs to be created/updated
        HashMap<IxbElement, AccessControlRule>  existingData = new HashMap<IxbElement, AccessControlRule>();
        HashMap<IxbElement, AccessControlRule>  newData = new HashMap<IxbElement, AccessControlRule>();
        for (IxbElement xml : data.keySet()) {
            boolean update = false;
            if(BACIXBHelper.isBAC(importer)) {
                // do we have oids for it
                update = existingOids.get(xml) != null;
            }else{
                //do we have existing rule for this identity
                update = existingRules.get(xml) != null;
            }
            if(update) {
                // we are updating this rule
                AccessControlRule rule = data.get(xml);
                if(BACIXBHelper.isBAC(importer)){
                    // then we already have the oids for rule
                    ObjectIdentifier[] oids = existingOids.get(xml);
                    setOIDs(rule, oids[0],oids[1],oids[2]);
                    existingData.put(xml, rule);
                } else {
                    // in this case we need to get the oids from the existing rule
                    AccessControlRule loadedRule = existingRules.get(xml);
                    // Equal permissions leave nothing to write, so the element is neither updated
                    // nor included in the returned pairs.
                    if (equalOrBothNull(rule.getGrantPermissions(), loadedRule.getGrantPermissions()) && equalOrBothNull(rule.getDenyPermissions(), loadedRule.getDenyPermissions()) &&
                            equalOrBothNull(rule.getAbsoluteDenyPermissions(), loadedRule.getAbsoluteDenyPermissions())) {
                        if(LOG.isDebugEnabled()){
                            LOG.debug("**** importElement: imported rule duplicates an existing one: " + getRuleAsString(loadedRule));
                        }
                    }else if("true".equalsIgnoreCase((String) importer.generalContext.get(ENABLE_ACCESS_CONTROL_RULE_OVERWRITES))) {
                        setOIDs(rule, loadedRule);
                        existingData.put(xml, rule);
                    } else if(LOG.isDebugEnabled()) {
                        LOG.debug("Not updating existing AccessControlRule " +   getRuleAsString(loadedRule) + " because " + "\"" + 
                                                                                 ENABLE_ACCESS_CONTROL_RULE_OVERWRITES + "\"" + 
                                                                                 " is not \"true\"");
                    }
                    // Each identity match that is skipped, whether because the permissions are
                    // equal or because overwrites are off, is counted as an existing object here
                    // and is left out of the returned pairs.
                    if (!existingData.containsKey(xml)) {
                        importer.increaseCountOfOldObjects();
                    }
                }
            }else{
                // we are creating this rule
                newData.put(xml, data.get(xml));
            }
        }
        pairs = new ArrayList<ElementObjectPair>();
        // existing rules are updated first, then new rules are created,
        // then the entry modifystamps are updated
        
        if (existingData != null && !existingData.isEmpty()) {
            // needs to be updated
            existingData = updateRules(existingData, importer);
            if(debug){
                LOG.trace("The following PACR were updated");
                logRules(existingData.values(), Level.TRACE);
            }
            pairs.addAll(getElementObjectPairs(existingData));
        }else{
            LOG.debug("No rules to update ");
        }
        
        if (newData != null && !newData.isEmpty()) {
            // needs to be created
            newData = createRules(newData);
            if(debug){
                LOG.trace("The following PACR were created ");
                logRules(newData.values(), Level.TRACE);
            }
            pairs.addAll(getElementObjectPairs(newData));
        }else{
            LOG.debug("No new rules to create");
        }
        // Only synchronized and tracked imports copy the exported stamps onto the entries and
        // dispatch the collaboration event; newData and existingData hold the rules as they are
        // after the create and update calls.
        if (BACIXBHelper.isSynchronized(importer) || BACIXBHelper.isTracked(importer)) {
            Map<IxbElement, AccessControlRule> changedRules = new HashMap<IxbElement, AccessControlRule>();
            changedRules.putAll(newData);
            changedRules.putAll(existingData);
            updateModifystamp(changedRules);
            dispatchCollaborationInfoEvent(pairs, importer);
        }
        return pairs;
    }

    /**
     * Turns the rule pairs into entry and permission-set pairs and hands them to
     * dispatchCreateCollInfoEvent; with no pairs, getPermissionOIDPairs returns null and nothing
     * is dispatched.
     */
    private void dispatchCollaborationInfoEvent(ArrayList<ElementObjectPair> pairs, Importer importer) throws WTException {
        List<ElementObjectPair> dataList = getPermissionOIDPairs(pairs);
        if (LOG.isTraceEnabled()) {
            List<Object> objList = null;
            if (dataList != null) {
                objList = new ArrayList<Object>();
                for (ElementObjectPair data : dataList)
                    objList.add(data.object);
            }
            LOG.trace("Dispatching collaboration info event for: " + objList);
        }
        // dataList pairs every acl entry of the imported rules with its permission set element
        assert dataList != null : "Pairs cannot be null in BAC";
        if (dataList != null) {
            dispatchCreateCollInfoEvent(dataList, importer);
        }
    }

    /**
     * Wraps each map entry as an ElementObjectPair; the order follows HashMap iteration, not the
     * input order.
     */
    private ArrayList<ElementObjectPair> getElementObjectPairs(HashMap<IxbElement, AccessControlRule> existingData) {
        ArrayList<ElementObjectPair>  elObjList = new ArrayList<ElementObjectPair>();
        
        for (Map.Entry<IxbElement,AccessControlRule> entry : existingData.entrySet()) {
            ElementObjectPair elObj = new ElementObjectPair(entry.getKey(), entry.getValue());
            elObjList.add(elObj);
        }
        return elObjList;
    }

    /**
     * Creates all new rules in one createAccessControlRules call, then puts each list element back
     * under its XML element. Both lists are filled in the same loop, so position i pairs element i
     * with its rule. A property veto is rethrown as WTException.
     */
    private HashMap<IxbElement, AccessControlRule> createRules(HashMap<IxbElement, AccessControlRule> newData) throws WTException {
        if(newData == null || newData.size() == 0){
            return newData;
        }
        List<IxbElement> elemList = new ArrayList<IxbElement>();
        List<AccessControlRule> objList= new ArrayList<AccessControlRule>();
        for( IxbElement elem:  newData.keySet()){
            elemList.add(elem);
            objList.add(newData.get(elem));
        }

        try {
            if(objList!=null && !objList.isEmpty()){
                AccessControlServerHelper.manager.createAccessControlRules(objList);
            }
        } catch (PropertyVetoException e) {
            throw new WTException(e);
        }
       
        for(int i=0; i < objList.size(); i++){
            if(LOG.isDebugEnabled()){
                LOG.debug("Adding the Ixbelement to acr pair to the map: " + elemList.get(i) +  ":" + objList.get(i).toString());
            }
            newData.put(elemList.get(i), (AccessControlRule) objList.get(i));
        }
        return newData;
    }

    /**
     * Updates all matched rules in one updateAccessControlRules call. The incoming rules carry the
     * entry oids copied onto them by setOIDs in importElements, and positions pair elements with
     * rules as in createRules.
     */
    private HashMap<IxbElement, AccessControlRule> updateRules(HashMap<IxbElement, AccessControlRule> existingData, Importer importer) throws WTException {
        if(existingData == null || existingData.isEmpty()){
            return existingData;
        }
        
        Iterator<IxbElement>  elem = existingData.keySet().iterator();
        List<IxbElement> elemList = new ArrayList<IxbElement>();
        List<AccessControlRule> objList= new ArrayList<AccessControlRule>();
        while(elem.hasNext()){
            IxbElement e =elem.next();
            elemList.add(e);
            objList.add(existingData.get(e));
        }
        try {
            AccessControlServerHelper.manager.updateAccessControlRules(objList);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        for(int i=0; i < objList.size(); i++){
            IxbElement key=elemList.get(i);
            AccessControlRule value=objList.get(i);
            if(LOG.isDebugEnabled()){
                LOG.debug("Adding the Ixbelement to acr pair to the map: " + key +  ":" + value.toString());
            }
            existingData.put(key, value);
        }
        return existingData;
    }

    // this is only used in BAC scenario
    @SuppressWarnings("deprecation")
    HashMap<IxbElement, ObjectIdentifier[]> findExistingWTAclEntriesBAC(List<IxbElement> list, HashMap<IxbElement, AccessControlRule> data,
            Importer importer, boolean valueMatch) throws WTException {
        // Every element starts at null, meaning no stored entries, and later steps overwrite that.
        // Lookup runs by common identity for synchronized and tracked imports, then by local id
        // for synchronized imports only. With valueMatch, anything still unmatched or only partly
        // matched is then looked up by identity, so a one-way import relies on identity alone.
        HashMap<IxbElement, ObjectIdentifier[]> result = new HashMap<IxbElement, ObjectIdentifier[]>();
        // initialize the result with nulls
        for (IxbElement xml : data.keySet()) {
            result.put(xml, null);
        }
        // now we get a map from xml to array of localids (length 3)
        Map<IxbElement, String[]> inValues = getRuleXMLToOidsMap(data.keySet());
        if (BACIXBHelper.isSynchronized(importer) || BACIXBHelper.isTracked(importer)) {
            // lookup by common identity only when we are integrating using synch/two way
            Map<IxbElement, ObjectIdentifier[]> byUnique = new HashMap<IxbElement, ObjectIdentifier[]>();
            byUnique = findOidsByCI(inValues, importer);
            Set<IxbElement> set = byUnique.keySet();
            for (IxbElement xml : set) {
                result.put(xml, byUnique.get(xml));
                inValues.remove(xml);// if found then remove from input map
            }
        }
        if (!inValues.isEmpty() && BACIXBHelper.isSynchronized(importer)) {
            // lookup by localids only when we are integrating using synch and did not find
            // them by common identity
            Map<IxbElement, ObjectIdentifier[]> byOides = new HashMap<IxbElement, ObjectIdentifier[]>();
            byOides = findExistingOids(inValues, importer);
            Set<IxbElement> set = byOides.keySet();
            for (IxbElement xml : set) {
                result.put(xml, byOides.get(xml));
                inValues.remove(xml);// if found then remove from input map
            }
        }
        if (valueMatch) {
            // found oids must cover every permission set of the xml, otherwise look the rule up by identity
            Set<IxbElement> set = result.keySet();
            if (set != null) {
                for (IxbElement xml : set) {
                    ObjectIdentifier[] objectIds = result.get(xml);
                    if (objectIds == null) continue;
                    // Example: the XML has grant and deny sets but only the grant entry was found,
                    // giving g, null, null. The element is queued for identity lookup and keeps g,
                    // null, null if that lookup finds nothing.
                    if (!doPermissionsMatch(xml, objectIds))
                        inValues.put(xml, new String[objectIds.length]);
                }
            }
        }
        if (!inValues.isEmpty() && valueMatch) {
            // lookup by identity
            Map<IxbElement, AccessControlRule> valueMap = new HashMap<IxbElement, AccessControlRule>();
            for (IxbElement xml : inValues.keySet()) {
                valueMap.put(xml, data.get(xml));
            }

            // findByIdentity returns only elements with a stored rule, and their three entry oids
            // replace whatever the earlier steps found.
            Map<IxbElement, AccessControlRule> identityMap = findByIdentity(valueMap);
            if (identityMap != null && !identityMap.isEmpty()) {
                // for found items, put their entry oids in the result
                for (Map.Entry<IxbElement, AccessControlRule> entry : identityMap.entrySet()) {
                    AccessControlRule rule = entry.getValue();
                    ObjectIdentifier[] oids = new ObjectIdentifier[3];
                    oids[0] = rule.getGrantEntryId();
                    oids[1] = rule.getDenyEntryId();
                    oids[2] = rule.getAbsoluteDenyEntryId();
                    result.put(entry.getKey(), oids);
                }
            }
        }
        return result;

    }

    /**
     * True when each permission set present in the XML has a found oid in the same slot; found
     * oids for sets missing from the XML are allowed.
     */
    private boolean doPermissionsMatch(IxbElement xml, ObjectIdentifier[] oids) throws WTException {
        // so do we have permissions defined in xml
        IxbElement grantElement = xml.getElement(GRANT_PERMISSION_SET);
        IxbElement denyElement = xml.getElement(DENY_PERMISSION_SET);
        IxbElement absoluteDenyElement = xml.getElement(ABSOLUTE_DENY_PERMISSION_SET);
        if (grantElement != null && oids[0] == null) return false;
        if (denyElement != null && oids[1] == null) return false;
        if (absoluteDenyElement != null && oids[2] == null) return false;
        return true;
    }

    /**
     * Sets the three entry oids in grant, deny and absolute deny order, the same order as the
     * arrays built by findOidsInMap.
     */
    private void setOIDs(AccessControlRule rule, ObjectIdentifier oid1, ObjectIdentifier oid2, ObjectIdentifier oid3) {
        rule.setGrantEntryId(oid1);
        rule.setDenyEntryId(oid2);
        rule.setAbsoluteDenyEntryId(oid3);
    }
    
    /**
     * Copies the entry oids of the second rule onto the first; importElements passes the incoming
     * rule first and the stored rule second, so the update is aimed at the stored entries.
     */
    private void setOIDs(AccessControlRule existingRule, AccessControlRule importedRule) {
        setOIDs(existingRule, importedRule.getGrantEntryId(), importedRule.getDenyEntryId(), importedRule.getAbsoluteDenyEntryId());
    }

    // this is used both in checkConflicts and importElements
    private HashMap<IxbElement, AccessControlRule> findByIdentity(Map<IxbElement, AccessControlRule> data) throws WTException {
        // Looks up stored rules for the loaded ones and keeps only the hits, so an absent key
        // means no match. The lookup result is read by position against elemList, which is built
        // in the same pass over data, so elemList.get(i) pairs with the i-th result.
        LOG.trace("findByIdentity, no of rules to search" + ((data!=null)?data.size():null));
        HashMap<IxbElement, AccessControlRule> result = new HashMap<IxbElement, AccessControlRule>();
        List<IxbElement>  elemList = new ArrayList<IxbElement>();
        List<AccessControlRule> objList= new ArrayList<AccessControlRule>();
        
        for( IxbElement elem:  data.keySet()){
            elemList.add(elem);
            objList.add(data.get(elem));
        }
       
        if(objList!=null && !objList.isEmpty()){
            objList=fetchPACRs(objList);
           
            if (LOG.isTraceEnabled()) {
                LOG.trace("Items found in DB " + objList);
            }
        }
        
        if(objList==null || objList.isEmpty()) return result;
        
        for(int i=0; i < objList.size(); i++){
           if(objList.get(i)!=null){
               result.put(elemList.get(i), (AccessControlRule) objList.get(i));            
           }
        }      
        
        return result;
    }

    // for bac
    private Map<IxbElement, ObjectIdentifier []> findExistingOids(Map<IxbElement, String[]> inMap, Importer importer) throws WTException {
        // Resolves the exported ids of all elements through BACIXBHelper.findObjectsByLocalId in
        // one call, then keeps each element for which at least one of its three ids was found.
        HashMap<IxbElement, ObjectIdentifier[]> result= new HashMap<IxbElement,ObjectIdentifier[]>();
        if(inMap == null || inMap.isEmpty()) return result;
        HashSet<String> oids = getAllOids(inMap.values());
        Map<Object, WTReference> inOids = BACIXBHelper.findObjectsByLocalId(oids, importer);
        for(IxbElement xml: inMap.keySet()){
            String[] inOidArray = inMap.get(xml);
            ObjectIdentifier[] resultObjIds = findOidsInMap(inOidArray, inOids);
            if(ruleFoundByIDs(resultObjIds)) {
              result.put(xml, resultObjIds);
            }
        }
        return result;
    }

    // for BAC
    private Map<IxbElement, ObjectIdentifier[]> findOidsByCI(Map<IxbElement, String[]> inMap, Importer importer) throws WTException {
        // Works like findExistingOids but resolves the ids through BACIXBHelper.findObjectsByCI,
        // which findExistingWTAclEntriesBAC tries before local ids.
        HashMap<IxbElement, ObjectIdentifier[]> result= new HashMap<IxbElement,ObjectIdentifier[]>();
        if(inMap == null || inMap.isEmpty()) return result;
        HashSet<String> oids = getAllOids(inMap.values());
        Map<Object, WTReference> inOids = BACIXBHelper.findObjectsByCI(oids, importer);
        for(IxbElement xml: inMap.keySet()){
            String[] inOidArray = inMap.get(xml);
            ObjectIdentifier[] resultObjIds = findOidsInMap(inOidArray, inOids);
            if(ruleFoundByIDs(resultObjIds)) {
              result.put(xml, resultObjIds);
            }
        }
        return result;
    }

    // returns the set of local ids from map <IxbElement,String[]>
    private HashSet<String> getAllOids(Collection<String[]> values) {
        // Collects the distinct non-null ids of all elements into one set for a single lookup, so
        // duplicates across elements collapse. A null array, or one without exactly three slots,
        // throws WTRuntimeException.
        HashSet<String> allOids = new HashSet<String>();
        if(values == null || values.isEmpty()) return allOids;
        // oids are in order grant,deny,absoluteDeny
        for (String[] ids : values) {
            if(ids ==null || ids.length != 3) throw new WTRuntimeException("Unexpected oid array length");
            for(int i = 0; i<3 ; i++){
                if(ids[i] != null) allOids.add(ids[i]);
            }
        }
        return allOids;
    }

    // ids parameter is the array of 3 strings representing the local ids of the grant, deny and absolute deny entries
    // objMap maps those ids to the references of the found objects
    private ObjectIdentifier[] findOidsInMap(String[] ids, Map<Object, WTReference> objMap) {
        // Maps each of the three exported ids to the key of the reference found for it, leaving
        // null where nothing was found, so the slots keep grant, deny, absolute deny order.
        ObjectIdentifier[] objectIds = new ObjectIdentifier[3];
        // element at 0 is grant oid
        WTReference ref = objMap.get(ids[0]);
        if (ref != null)
            objectIds[0] = (ObjectIdentifier) ref.getKey();
        ref = objMap.get(ids[1]);
        if (ref != null)
            objectIds[1] = (ObjectIdentifier) ref.getKey();
        ref = objMap.get(ids[2]);
        if (ref != null)
            objectIds[2] = (ObjectIdentifier) ref.getKey();
        return objectIds;
    }

    // returns a Map<IxbElement, String[]> ,(that is, IxbElement to array of oids having length 3)
    // order of ids is significant. is grant,deny,absolute oids in this respective order
    private Map<IxbElement, String[]> getRuleXMLToOidsMap(Set<IxbElement> set) throws WTException {
        // An element without a given permission set, or without a local id in it, gets null in
        // that slot, which getAllOids skips.
        HashMap<IxbElement, String[]> result = new HashMap<IxbElement, String[]>();
        if (set == null || set.isEmpty()) return result;
        Iterator<IxbElement> itr =set.iterator();
        while (itr.hasNext()) {
            String[] oids = new String[3];
            IxbElement xml = itr.next();
            String grantoid = xml.getValue(GRANT_OID_PATH);
            String denyoid = xml.getValue(DENY_OID_PATH);
            String absdenyoid = xml.getValue(ABSDENY_OID_PATH);
            oids[0] = grantoid;// 0: grant, 1: deny, 2: absolutedeny
            oids[1] = denyoid;
            oids[2] = absdenyoid;
            result.put(xml, oids);
        }
        return result;
    }

    /**
     * Pairs each entry oid of each rule with the matching permission set element of its XML,
     * skipping sets missing on either side. The WTKeyedHashMap keyed by oid collapses repeats, and
     * its keys are read back as Persistable objects for the result. Empty input returns null.
     */
    private List<ElementObjectPair> getPermissionOIDPairs(List<ElementObjectPair> pairs) throws WTException {
        if (pairs == null || pairs.isEmpty()) return null;
        WTKeyedHashMap map = new WTKeyedHashMap();
        for (ElementObjectPair pair : pairs) {
            AccessControlRule pacr = (AccessControlRule) pair.object;
            IxbElement pacrXML = pair.element;
            if (pacr.getGrantEntryId() != null) {
                IxbElement xml = pacrXML.getElement(GRANT_PERMISSION_SET);
                ObjectIdentifier oid = pacr.getGrantEntryId();
                if (oid != null && xml != null)
                    map.put(oid, xml);
            }
            if (pacr.getDenyEntryId() != null) {
                IxbElement xml = pacrXML.getElement(DENY_PERMISSION_SET);
                ObjectIdentifier oid = pacr.getDenyEntryId();
                if (oid != null && xml != null)
                    map.put(oid, xml);
            }
            if (pacr.getAbsoluteDenyEntryId() != null) {
                IxbElement xml = pacrXML.getElement(ABSOLUTE_DENY_PERMISSION_SET);
                ObjectIdentifier oid = pacr.getAbsoluteDenyEntryId();
                if (oid != null && xml != null)
                    map.put(oid, xml);
            }
        }
        Iterator pItr = map.wtKeySet().persistableIterator();
        ArrayList<ElementObjectPair> result = new ArrayList<ElementObjectPair>();
        while (pItr.hasNext()) {
            Persistable obj = (Persistable) pItr.next();
            ElementObjectPair pair = new ElementObjectPair();
            pair.object = obj;
            pair.element = (IxbElement) map.get(obj);
            result.add(pair);
        }
        return result;
    }

    /**
     * A rule counts as found when any of its three slots was resolved: null, d, null is found and
     * three nulls are not; anything other than a three-slot array is not found.
     */
    private boolean ruleFoundByIDs(ObjectIdentifier[] ids) {
        if (ids == null || ids.length != 3) return false;
        for (ObjectIdentifier oid : ids) {
            if (oid != null) return true;
        }
        return false;
    }

    // this is used both in checkConflicts and importElement
    private HashMap<IxbElement, AccessControlRule> loadRulesFromElements(List<IxbElement> elements, Importer importer, boolean reportConflicts) throws WTException {

        // Keeps only elements that load to a rule, dropping ignored elements and those whose
        // selector or principal did not resolve, so maps keyed by element may be smaller than the
        // input list.
        HashMap<IxbElement, AccessControlRule> data = new HashMap<IxbElement, AccessControlRule>();
        if (elements.isEmpty()) return data;
        for (IxbElement element: elements) {
            AccessControlRule rule= loadRuleFromElement(element, importer, reportConflicts);
            if(rule!= null)
                data.put(element, rule);
        }
        return data;
    }

    // this is used both in checkConflicts and importElement
    private AccessControlRule loadRuleFromElement(IxbElement elem, Importer importer, boolean reportConflicts) throws WTException {

        // Check the action name
        String actionName = IxbHndHelper.getActionName(elem, importer);
        // An Ignore action marks the handler's object as ignored, which outputLog counts, and
        // produces no rule.
        if ("Ignore".equals(actionName)) {
            setObjectIgnored(true);
            return null;
        }
        WTContainerRef containerRef = null;
        // Container problems only add conflicts here; the rule is still built if the selector and
        // principal resolve.
        if (BACIXBHelper.isBAC(importer)) {
            containerRef = getContainer(elem);
            if (reportConflicts)
                checkContainerConflict(elem, containerRef, importer);// checkContainerConflict
                                                                     // will add a
                                                                     // CONTAINER_DOES_NOT_EXIST
                                                                     // conflict when no container
                                                                     // was found
        }
        // the container is used as the context for finding the principal in BAC

        AccessSelector selector = importPermissionsSelector(elem, importer, reportConflicts);
        WTPrincipalReference principalReference = null;
        if (BACIXBHelper.isBAC(importer)) {
            principalReference = importWTPrincipalReferenceBAC(elem, importer, reportConflicts, containerRef);
        } else {
            principalReference = importWTPrincipalReference(elem, importer, reportConflicts);
        }
        boolean isAllExceptPrincipal = getAllExceptPrincipal(elem);
        AccessPermissionSet grantPermissions = importPermissionSet(GRANT_PERMISSION_SET, elem, importer);
        AccessPermissionSet denyPermissions = importPermissionSet(DENY_PERMISSION_SET, elem, importer);
        AccessPermissionSet absoluteDenyPermissions = importPermissionSet(ABSOLUTE_DENY_PERMISSION_SET, elem, importer);
        // The rule is built only when the selector and principal both resolved; permission sets
        // may be null, which stands for an absent set.
        if(selector != null && principalReference != null) {
            State state = null;
            String stateStr = selector.getStateName();
            // ALL becomes a null State on the rule, as in prepareForExport, though the match here
            // is case-sensitive; importState already returns exactly ALL for blank or ALL input.
            if (stateStr != null && !stateStr.equals("ALL")) {
               state = State.toState(stateStr); 
            }
            String type = TypedUtility.getExternalTypeIdentifier(selector.getTypeId());
            AccessControlRule objectToCreate = new AccessControlRule((AdminDomainRef)selector.getOwnerRef(), type, state, principalReference);
            objectToCreate.setAllExceptPrincipal(isAllExceptPrincipal);
            objectToCreate.setGrantPermissions(grantPermissions);
            objectToCreate.setDenyPermissions(denyPermissions);
            objectToCreate.setAbsoluteDenyPermissions(absoluteDenyPermissions);
            return objectToCreate;
        }
        return null;
    }


    /**
     * Adds CONTAINER_DOES_NOT_EXIST when no container resolved. When the container exists but the
     * session principal cannot read it, it adds NO_READ_ACCESS_TO_CONTAINER and logs a
     * not-authorized entry. Both conflicts carry the raw objectContainerPath text and the
     * importer's current object id.
     */
    private void checkContainerConflict(IxbElement element, WTContainerRef containerRef, Importer importer) throws WTException {
        WTPrincipal user = SessionHelper.getPrincipal();
        WTContainer container=null;
        String conflictId = importer.generalConflictSet.getCurrentObjectID();
        String invalidPath = element.getElement("objectContainerPath").getValue();
        if (containerRef != null)
            container = (WTContainer) containerRef.getReferencedContainer();
        else {
            // null containerRef means no container found
            IXBImpConflict conflict =
                    new IXBImpConflict(IXB_CONFLICT_RESOURCE, "CONTAINER_DOES_NOT_EXIST", new Object[] { invalidPath }, "objectContainerPath",
                            invalidPath, conflictId, true);
            importer.generalConflictSet.addConflict(IXBConflictType.CONTAINER_DOES_NOT_EXIST, conflict, element, importer, null);
        }

        if (container != null && !AccessControlHelper.manager.hasAccess(container, AccessPermission.READ)) {
            // the the user does not have read access to the container
            // add a conflict
            IXBImpConflict conflict =
                    new IXBImpConflict(IXB_CONFLICT_RESOURCE, "NO_READ_ACCESS_TO_CONTAINER", new Object[] {}, "objectContainerPath", invalidPath,
                            conflictId, true);
            importer.generalConflictSet.addConflict(IXBConflictType.NO_READ_ACCESS_TO_CONTAINER, conflict, element, importer, null);
            AccessControlServerHelper.manager.logNotAuthorized(container, user, AccessPermission.READ);
        }
    }

    /**
     * Passes the entry map built by prepareForExport so BAC exports can attach entry ids and
     * stamps.
     */
    @Override
    protected void exportAttributes(Object obj, IxbDocument elem, Exporter exporter) throws WTException {

        _exportAttributes(obj, elem, exporter, oidToEntryMap);

    }

    /**
     * Writes the rule fields in a fixed order: container path in BAC, domain path, external type,
     * state, principal, the allExceptPrincipal marker, then the grant, deny and absolute deny
     * sets. Entry ids and stamps are attached only in BAC and only for entries found in
     * oidToEntryMap; exportRule passes null for the map.
     */
    protected static void _exportAttributes(Object obj, IxbElement elem, Exporter exporter, WTValuedHashMap oidToEntryMap) throws WTException {
        AccessControlRule rule = (AccessControlRule) obj;
        
        State state = rule.getState();
        String stateStr = state == null ? "ALL" : state.toString();
        AccessSelector selector = AccessSelector.newAccessSelector(rule.getDomainRef(), rule.getTypeId(), stateStr);

        if(BACIXBHelper.isBAC(exporter)){
            // add the AdministrativeDomain container
            AdminDomainRef aRef = rule.getDomainRef();
            AdministrativeDomain ad = (AdministrativeDomain) aRef.getObject();
            WTContainerRef cRef = ad.getContainerReference();
            elem.addValue("objectContainerPath", WTContainerHelper.getPath(cRef));
        }
        
        exportDomainName(selector, elem, exporter);
        exportTypeIdentifier(selector, elem, exporter);
        exportState(selector, elem, exporter);
        // principalRef and allExceptPrincipal are exported before the permission sets
        IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, rule.getPrincipalRef(), elem, exporter);
       
        // Only a true flag is written, as a bare element without a value attribute;
        // getAllExceptPrincipal reads such an element as true and its absence as false.
        if(rule.isAllExceptPrincipal()){
            elem.addElement(ALL_EXCEPT_PRINCIPAL);
        }
        WTAclEntry grantEntry=null;
        WTAclEntry denyEntry=null;
        WTAclEntry absoluteDenyEntry=null;
        if(BACIXBHelper.isBAC(exporter)){
            if(rule.getGrantEntryId() != null)
                grantEntry = (WTAclEntry) oidToEntryMap.getPersistable(rule.getGrantEntryId());
            if(rule.getDenyEntryId() != null)
                denyEntry = (WTAclEntry) oidToEntryMap.getPersistable(rule.getDenyEntryId());
            if(rule.getAbsoluteDenyEntryId() != null)
                absoluteDenyEntry = (WTAclEntry) oidToEntryMap.getPersistable(rule.getAbsoluteDenyEntryId());
        }
        exportRulePermissionSet(GRANT_PERMISSION_SET, rule.getGrantPermissions(), elem, exporter, grantEntry);
        exportRulePermissionSet(DENY_PERMISSION_SET, rule.getDenyPermissions(), elem, exporter, denyEntry);
        exportRulePermissionSet(ABSOLUTE_DENY_PERMISSION_SET, rule.getAbsoluteDenyPermissions(), elem, exporter, absoluteDenyEntry);
    }
 
    /**
     * Example: a value attribute of TRUE with surrounding spaces parses as true, while any other
     * text parses as false through Boolean.parseBoolean.
     */
    protected boolean getAllExceptPrincipal(IxbElement data) throws WTException {
        boolean isAllExceptPrincipal=false;
        IxbElement allExceptPrinEl=data.getElement(ALL_EXCEPT_PRINCIPAL); 
        if(allExceptPrinEl!=null){
            String temp=allExceptPrinEl.getAttribute(ALL_EXCEPT_PRINCIPAL_VALUE);
            if(temp==null) isAllExceptPrincipal=true; 
            else isAllExceptPrincipal=Boolean.parseBoolean(temp.trim());
        }
        return isAllExceptPrincipal;
    }
    
    /**
     * Writes the domain path, which importAdminDomainRef resolves against the target container,
     * and fails the export when the domain has no path.
     */
    protected static void exportDomainName(AccessSelector selector, IxbElement data, Exporter exporter) throws WTException {
        AdministrativeDomain domain = (AdministrativeDomain)selector.getOwnerRef().getObject();
        AdminDomainRef domainRef = AdminDomainRef.newAdminDomainRef(domain);
        String domainPath = AdministrativeDomainHelper.manager.getPathOfDomain(domainRef);
        PP("exportDomainName: domain=" + domain + " path = " + domainPath);
        if (domainPath == null) throw new WTException("Could not find domain from domainRef: " + domainRef);
        data.addValue(DOMAIN_NAME, domainPath);
    }


    /**
     * Normalises the selector type id to its persisted type and then to its external identifier,
     * which importTypeId accepts and converts back with getPersistedType.
     */
    protected static void exportTypeIdentifier(AccessSelector selector, IxbElement data, Exporter exporter) throws WTException {
        data.addValue("externalTypeId", TypedUtility.getExternalTypeIdentifier(TypedUtility.getPersistedType(selector.getTypeId())));
    }


    /**
     * The state name is written as stored, including ALL, which importState maps back to ALL.
     */
    protected static void exportState(AccessSelector selector, IxbElement data, Exporter exporter) throws WTException {
        data.addValue("lifecycleState", selector.getStateName());
    }


    /**
     * Skips null or empty sets entirely, so on import importPermissionSet returns null for them
     * and equalOrBothNull treats that as equal to an empty stored set. With an entry, the local id
     * and persist stamps are written before the permissions, for BAC matching and stamp checks.
     */
    protected static void exportRulePermissionSet (String permissionSetName, AccessPermissionSet set, IxbElement data, Exporter exporter, WTAclEntry entry)
            throws WTException {
        if(set == null || set.isEmpty())return;
        IxbElement permissionSetData = data.addElement(permissionSetName);
        if(entry != null){
            permissionSetData.addValue("ObjectID/localId", entry.getPersistInfo().getObjectIdentifier().toString());
            permissionSetData.addValue("BACInfo/createStamp", entry.getPersistInfo().getCreateStamp().toString());
            permissionSetData.addValue("BACInfo/modifyStamp", entry.getPersistInfo().getModifyStamp().toString());
            permissionSetData.addValue("BACInfo/updateCount", entry.getPersistInfo().getUpdateCount());
        }
        ExpImpForAdHocAclEntrySetAttr.exportAccessPermissionSet(set, permissionSetData, exporter);
    }

  
    @Override
    public Object createObject(IxbElement element, Importer importer) throws WTException {
        // rules are created in importElements
        return null;
    }
    
    @Override
    public int getImportPriority() throws WTException {
        return 50;
    }

    /**
     * Builds a display id from the element tag plus name and path: tag AccessControlRule, name R
     * and path /P give AccessControlRule - /P/R, and without a path AccessControlRule - R. With no
     * name the tag alone is returned, and a path equal to the text tested here counts as no path.
     */
    @Override
    public String getObjectDisplayID(IxbElement elem, Importer importer) throws WTException {
        String ruleIdentifier = elem.getTag();
        String ruleName = elem.getValue("name");
        String containerPath = elem.getValue("path");
        if(" ((null))".equals(containerPath))containerPath=null;
        if(ruleName!=null){
            if(containerPath != null){
                containerPath+="/"+ruleName;
            } else {
                containerPath=ruleName;
            }
            ruleIdentifier+= " - " + containerPath;
        }
        return ruleIdentifier;
    }
    
    /**
     * Counts and logs one result by the handler's ignored and new flags, counting anything neither
     * ignored nor new as existing; a null result is logged as the word null.
     */
    @Override
    public void outputLog(Object result, Importer importer) throws WTException {
        AccessControlRule rule = (AccessControlRule) result;
        String valueToLog = result == null ? "null" : ExpImpForAccessControlRule.ACCESS_CONTROL_RULE_NAME + ": " + rule.toString();
        if (isObjectIgnored()) {
            importer.increaseCountOfIgnoredObjects();
            LogHelper.userLog("109", valueToLog, 10);
        } else if (isObjectNew()) {
            importer.increaseCountOfNewObjects();
            LogHelper.userLog("54", valueToLog, 10);
        } else {
            importer.increaseCountOfOldObjects();
            LogHelper.userLog("55", valueToLog, 10);
        }
    }
    
    /**
     * Public lookup without conflict reporting; see findExistingObjects for the positional result.
     */
    public Object findAmongExistingObjects(List<IxbElement> list, Importer importer) throws WTException {
        return findExistingObjects(list, importer, false);
    }

    /**
     * Returns a list aligned with the input: each element is loaded into a rule, which may be
     * null, and the whole list goes to fetchPACRs, whose result checkConflicts reads by the same
     * index. Null or empty input returns null.
     */
    private List<AccessControlRule> findExistingObjects(List<IxbElement> list, Importer importer, boolean reportConflicts) throws WTException {

        if (list == null || list.isEmpty())
            return null;
        IxbElement tmp=null;
        List<AccessControlRule> existingRules = new ArrayList<AccessControlRule>();
        
        Iterator<IxbElement> lItor=list.iterator();
        while(lItor.hasNext()){
            tmp=lItor.next();
            AccessControlRule rule= loadRuleFromElement(tmp, importer, reportConflicts);
            existingRules.add(rule);
           
        }
        if (existingRules != null && !existingRules.isEmpty()) {
            existingRules=fetchPACRs(existingRules);
        }
        return existingRules;
    }
    
    /**
     * Debug logging with the class name as the message prefix.
     */
    private static void PP(String stg){
        if(LOG.isDebugEnabled()){
            LOG.debug("ExpImpForAccessControlRule: " + stg);
        }
    }

    /**
     * Resolves the domain path against the element's container in BAC or the importer's target
     * container otherwise, adding a leading slash if missing, so Default becomes /Default. If that
     * fails and the path is exactly /, the root domain is used. An unresolved domain adds a
     * conflict when reporting, throws outside BAC otherwise, and just returns null in BAC without
     * reporting.
     */
    private AdminDomainRef importAdminDomainRef(IxbElement data, Importer importer, boolean reportConflicts) throws WTException {
        
        String domainPath = data.getValue(DOMAIN_NAME).trim();
        if(!domainPath.startsWith("/")){
            domainPath="/"+domainPath;
        }
        WTContainerRef cRef = null;
        if (BACIXBHelper.isBAC(importer)) {
            cRef =getContainer(data);
        } else {
            cRef = importer.getTargetContainerRef();
        }
        AdministrativeDomain domain = null;
        if(cRef != null){
            domain = AdministrativeDomainHelper.manager.getDomain(domainPath, cRef);
        }
        
        if (domain == null && domainPath.equals("/")) {
            domain = (AdministrativeDomain) AdministrativeDomainHelper.getRootDomainReference().getObject();
        }
        AdminDomainRef ref = null;
        if (domain != null) {
            ref = AdminDomainRef.newAdminDomainRef(domain);
        }
        if (ref == null) {
            PP("importAdminDomainRef, Domain not found: " + domainPath);
            if (reportConflicts) {
                IxbElement el = data.getElement(DOMAIN_NAME);
                String ruleDomain = el == null ? "null" : el.getValue();
                if (BACIXBHelper.isBAC(importer)) {
                    String cid = importer.generalConflictSet.getCurrentObjectID();
                    IXBImpConflict conflict = new IXBImpConflict(CONFLICT_RESOURCE, forclassesResource.DOMAIN_PATH_NOT_FOUND, new Object[] {ruleDomain}, null, null, cid, true);
                    importer.generalConflictSet.addConflict(IXBConflictType.DOMAIN_DOES_NOT_EXIST, conflict, data, importer, null);
                }else{
                    IXBImpConflict conflict= new IXBImpConflict (CONFLICT_RESOURCE, forclassesResource.DOMAIN_PATH_NOT_FOUND, new Object[] {ruleDomain}, "", false);
                    importer.generalConflictSet.addConflict (IXBConflictType.DOMAIN_NOT_FOUND, conflict, data, importer, null);
                }
                
            } else if(!BACIXBHelper.isBAC(importer)){
                throw new WTException(CONFLICT_RESOURCE, forclassesResource.DOMAIN_PATH_NOT_FOUND, new Object[] {domainPath});
            }
        }
        return ref;
    }

    /**
     * Looks the container up with access enforcement off and restores the previous setting in
     * finally, even when the catch returns. An unknown path is logged and yields null, which
     * callers treat as a missing container.
     */
    private WTContainerRef getContainer(IxbElement data) throws WTException {
        IxbElement cElem = data.getElement("objectContainerPath");
        String path = cElem.getValue();
        // get by path
        WTContainerRef cRef = null;
        boolean bac = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            cRef = WTContainerHelper.service.getByPath(path);
        } catch (ContainerPathException cpe) {
            LOG.error(cpe.getLocalizedMessage());
            return null;
        } finally {
           SessionServerHelper.manager.setAccessEnforced(bac);
        }
        return cRef;
    }

    /**
     * Returns null when the element has no such set, which equalOrBothNull treats like an empty
     * set.
     */
    private AccessPermissionSet importPermissionSet(String policyTag, IxbElement data, Importer importer) throws WTException {
        AccessPermissionSet result = null;
        IxbElement permData = data.getElement(policyTag);
        if (permData == null)
            return result;
        result = ExpImpForAdHocAclEntrySetAttr.importPermissionSet(permData, importer);
        return result;
    }

    /**
     * Copies each exported BACInfo modifyStamp onto the stored entry with the matching oid,
     * touching only sets present in both the rule and the XML. Afterwards the stored stamp equals
     * the exported one, so the strict after test in isACROnTargetModified does not fire for these
     * entries when the same data is imported again.
     */
    private void updateModifystamp(Map<IxbElement, AccessControlRule> changedRules) throws WTException{
        Map<Persistable, Timestamp> modifyStampMap = new HashMap<Persistable, Timestamp>();
        WTSet set = new WTHashSet();
        WTArrayList ruleList = new WTArrayList();
        Map<IxbElement, ObjectReference> refs = new HashMap<IxbElement, ObjectReference>();
        
        if(changedRules== null || changedRules.isEmpty()) return;
        ObjectReference ref;
        for(IxbElement elem: changedRules.keySet()){
            AccessControlRule rule = changedRules.get(elem); 
            ObjectIdentifier grantEntryId = rule.getGrantEntryId();
            ObjectIdentifier denyEntryId = rule.getDenyEntryId();
            ObjectIdentifier absDenyEntryId = rule.getAbsoluteDenyEntryId();
            
            IxbElement grantEntryEl = elem.getElement(GRANT_PERMISSION_SET);
            IxbElement denyEntryEl = elem.getElement(DENY_PERMISSION_SET);
            IxbElement absDenyEntryEl = elem.getElement(ABSOLUTE_DENY_PERMISSION_SET);
            if(grantEntryId != null&& grantEntryEl != null){
                ref = ObjectReference.newObjectReference(grantEntryId);
                refs.put(elem.getElement(GRANT_PERMISSION_SET), ref);
            }if(denyEntryId != null && denyEntryEl != null){
                ref = ObjectReference.newObjectReference(denyEntryId);
                refs.put(elem.getElement(DENY_PERMISSION_SET), ref);
            }if(absDenyEntryId != null && absDenyEntryEl != null){
                ref = ObjectReference.newObjectReference(absDenyEntryId);
                refs.put(elem.getElement(ABSOLUTE_DENY_PERMISSION_SET), ref);
            }
        }
            
            // Keyed by oid because the inflated list is iterated apart from refs, so positions
            // cannot pair entries with stamps.
            Map<ObjectIdentifier, Timestamp> modifyStampById = new HashMap<ObjectIdentifier, Timestamp>();
            
            for(IxbElement mst: refs.keySet()){
                IxbElement modifyStampElem = mst.getElement("BACInfo/modifyStamp");
                // Each permission set element that has an oid must carry BACInfo/modifyStamp in
                // Timestamp.toString form, as exportRulePermissionSet writes it.
                Timestamp aclModifyStamp = Timestamp.valueOf(modifyStampElem.getValue());
                modifyStampById.put((ObjectIdentifier) refs.get(mst).getKey(), aclModifyStamp);
                ruleList.add(refs.get(mst)); 
            }
            ruleList.inflate();
            Iterator itor = ruleList.persistableIterator();
            while(itor.hasNext()){
                // Each entry gets the stamp exported for its own oid.
                WTAclEntry entry=(WTAclEntry)itor.next();
                Timestamp time = modifyStampById.get(entry.getPersistInfo().getObjectIdentifier());
                entry.getPersistInfo().setModifyStamp(time);
                modifyStampMap.put(entry, time);
                set.add(entry);
            }
            
           
            // The modify runs in its own transaction; tr is set to null only after commit, so the
            // finally block rolls back on any exception before that point.
            Transaction tr = new Transaction();
            try{
                tr.start();
                PersistenceServerHelper.modify(set, modifyStampMap);
                tr.commit();
                tr=null;
                LOG.info("Modifystamp is updated for the ACRs: " +set.toString()  );  
            }finally{
                if(tr!=null) tr.rollback();
            }
        
        
    }

    /**
     * Resolves domain, type and state one after another even when an earlier one fails, so each
     * can report its own conflict, and builds the selector only when all three resolved.
     */
    private AccessSelector importPermissionsSelector(IxbElement data, Importer importer, boolean reportConflicts) throws WTException {
        AccessSelector selector=null;
        AdminDomainRef domainRef=importAdminDomainRef(data, importer, reportConflicts);
        if(domainRef == null){
            PP("importPermissionsSelector:  AdministrativeDomain not found");
        }
        String typeId=importTypeId(data, importer, reportConflicts);
        if(typeId==null){
            PP("importPermissionsSelector: invalid type identifier = null");
        }
        String state=importState(data, importer, reportConflicts);
        if(state==null){
            PP("importPermissionsSelector: invalid state = null");
        }
        if(domainRef!=null && typeId!=null && state!=null){
            selector=AccessSelector.newAccessSelector(domainRef, typeId, state);
        }
        return selector;
    }

    /**
     * Resolves the principal with access enforcement off and without creating principals, using
     * the container as the search context; finally restores enforcement and removes the context
     * keys. A principal the session user cannot read is logged as not authorized and treated as
     * not found, and a principal not found adds PARTICIPANT_NOT_FOUND when reporting.
     */
    private WTPrincipalReference importWTPrincipalReferenceBAC(IxbElement data, Importer importer, boolean reportConflicts, WTContainerRef cRef) throws WTException {

        WTPrincipalReference prinRef = null;
        IxbElement prinElement = data.getElement("WTPrincipalReference");
        if (prinElement != null) {
            boolean bac = SessionServerHelper.manager.setAccessEnforced(false); 
            try {
                if (BACIXBHelper.isBAC(importer)) {
                    // principals are not created during BAC import
                    importer.generalContext.put("PRINCIPAL_REF_CREATE_IF_NEEDED", Boolean.FALSE);
                    if(cRef != null) MethodContext.getContext().put(OrganizationServicesHelper.IXB_CONTAINER_REFERENCE, cRef); // set the container context for searching principals
                }
                prinRef = (WTPrincipalReference) IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, prinRef, prinElement, importer);
                if(prinRef != null){
                    // Inflated while access enforcement is still off, before the read check below.
                    prinRef.inflate(); 
                }
            } finally {
                SessionServerHelper.manager.setAccessEnforced(bac);
                MethodContext.getContext().remove(OrganizationServicesHelper.IXB_CONTAINER_REFERENCE);
                if (BACIXBHelper.isBAC(importer)) {
                    importer.removeKeyFromContext("PRINCIPAL_REF_CREATE_IF_NEEDED");  
                }
            }
        }
        if (prinRef != null) {
            WTPrincipal prin = prinRef.getPrincipal();
            if (!AccessControlHelper.manager.hasAccess(prin, AccessPermission.READ)) {
                // log error and do not import the principal
                AccessControlServerHelper.manager.logNotAuthorized(prin, SessionHelper.getPrincipal(), AccessPermission.READ);
                prinRef = null; // do not import
            }
        }
        if (prinRef == null && reportConflicts) {
            String message[] = BACIXBHelper.getPrincipalNotFoundMsg(prinElement, getRuleIdentityAsString(data));
            String cid = getObjectDisplayID(data, importer);
            importer.setCurrentObjId(data);
            importer.generalConflictSet.setCurrentObjectID(cid);
            IXBImpConflict conflict = new IXBImpConflict(IXB_CONFLICT_RESOURCE, "PARTICIPANT_NOT_FOUND", message, prinElement.getParent().getTag(), null, cid, true);
            importer.generalConflictSet.addConflict(IXBConflictType.PRINCIPAL_REF_PARTICIPANT_NOT_FOUND, conflict, data, importer, null);
            importer.generalConflictSet.setCurrentObjectID("");
        }
        return prinRef;
    }

    
    /**
     * Outside BAC the conflict message depends on which identifying value the principal element
     * has: name first, then groupName with groupType, then ufid. The miss is logged in every case,
     * but a conflict is added only when reporting.
     */
    private WTPrincipalReference importWTPrincipalReference(IxbElement data, Importer importer, boolean reportConflicts) throws WTException {

        WTPrincipalReference prinRef = null;
            IxbElement prinElement = data.getElement("WTPrincipalReference");
            if (prinElement != null) {
                prinRef = (WTPrincipalReference) IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, prinRef, prinElement, importer);
            }
            if (prinRef == null) {
               IXBImpConflict conflict = null;
                // if required report this as a conflict
                String name = prinElement.getValue("name");
                if (name != null) {
                    if(reportConflicts)
                        conflict = new IXBImpConflict(CONFLICT_RESOURCE, forclassesResource.PRINCIPAL_NAME_NOT_FOUND, new Object[] {name}, "",true);
                    PP("WTPrincipalReference not found for name: "+ name +". Incoming fileXML: " + data.store(""));
                } else {
                    String groupName = prinElement.getValue("groupName");
                    String groupType = prinElement.getValue("groupType");

                    if (groupName != null) {
                        if(reportConflicts) conflict = new IXBImpConflict(CONFLICT_RESOURCE, forclassesResource.GROUP_NOT_FOUND, new Object[] {groupName, groupType}, "",true);
                        PP("WTPrincipalReference not found for groupName: "+groupName+" and groupType: "+groupType +". Incoming fileXML: " + data.store(""));
                    } else {
                        String ufid = prinElement.getValue("ufid");
                        if(reportConflicts) conflict = new IXBImpConflict(CONFLICT_RESOURCE, forclassesResource.UFID_NOT_FOUND, new Object[] {ufid}, "",true);
                        PP("WTPrincipalReference not found for ufid: "+ufid +". Incoming fileXML: " + data.store(""));
                    }
                }
                if(conflict != null) {
                    importer.generalConflictSet.addConflict(IXBConflictType.DEFAULT_IXB_CONFLICT, conflict, data, importer,null);
                }
            }
        return prinRef;
    }

    /**
     * Blank, missing or ALL states give ALL. A name that State.toState rejects, by returning null
     * or throwing, throws LIFECYCLE_STATE_NOT_FOUND unless reporting in a non-BAC import, where a
     * conflict is added and the unresolved name is still returned.
     */
    private String importState(IxbElement data, Importer importer, boolean reportConflicts) throws WTException {
        
        String state = trim(data.getValue("lifecycleState"));
        if(state==null || state.length()==0 || "ALL".equals(state)){
            return "ALL";
        }
        State tmpState = null;
        
        try {
            tmpState= State.toState(state);
        }catch(Throwable t){
            tmpState =null;
        }
        
        if (tmpState == null) {
            if(!reportConflicts) {
                throw new WTException(CONFLICT_RESOURCE, forclassesResource.LIFECYCLE_STATE_NOT_FOUND, new Object[] {state});
            }
            else {
             // in BAC an exception is thrown instead of adding a conflict
                if (BACIXBHelper.isBAC(importer)) {
                     throw new WTException(CONFLICT_RESOURCE, forclassesResource.LIFECYCLE_STATE_NOT_FOUND, new Object[] {state});
                }else {
            IXBImpConflict conflict = new IXBImpConflict(CONFLICT_RESOURCE, forclassesResource.LIFECYCLE_STATE_NOT_FOUND, new Object[] {state}, "",false);
            importer.generalConflictSet.addConflict(IXBConflictType.LC_STATE_NOT_FOUND, conflict, data, importer, null);
                }
               }
            }
        
        return state;
    }

    /**
     * Takes the first of logicalId, externalTypeId and persistedType; the first two are converted
     * with getPersistedType, while persistedType is used as given. An empty result adds a BAC or
     * non-BAC conflict when reporting, throws outside BAC otherwise, and is returned as is in BAC
     * without reporting.
     */
    private String importTypeId(IxbElement data, Importer importer, boolean reportConflicts) throws WTException {
        String typeValue=null;
        String typeId=null;
        
        typeId=trim(data.getValue("logicalId"));
        if(typeId == null) {
            typeId = trim(data.getValue("externalTypeId"));
        }
        
        if(typeId==null){
            typeId = trim(data.getValue(PERSISTED_TYPE));
            typeValue = typeId;
        }else typeValue=TypedUtility.getPersistedType(typeId);
        
        if (typeValue == null || typeValue.length() == 0) {
            if (reportConflicts) {
                if (BACIXBHelper.isBAC(importer)) {
                    // checkConflict for bac
                    String cid = importer.generalConflictSet.getCurrentObjectID();
                    IXBImpConflict conflict = new IXBImpConflict(CONFLICT_RESOURCE, forclassesResource.TYPE_NOT_FOUND, new Object[] {typeId}, null, null, cid, true);
                    importer.generalConflictSet.addConflict(IXBConflictType.TYPE_DOES_NOT_EXIST, conflict, data, importer, null);
                } else {
                    // report a conflict to user and let him fix
                    IXBImpConflict conflict = new IXBImpConflict(CONFLICT_RESOURCE, forclassesResource.TYPE_NOT_FOUND, new Object[] {typeId}, "", false);
                    importer.generalConflictSet.addConflict(IXBConflictType.TYPE_DEFINITION_NOT_EXIST, conflict, data, importer, null);
                }
            } else if(!BACIXBHelper.isBAC(importer)) {
                // non bac throw exception
                throw new WTException(CONFLICT_RESOURCE, forclassesResource.TYPE_NOT_FOUND, new Object[] {typeId});
            }
        }
        return typeValue;
    }

    /**
     * Trims only non-null values, so null stays null while a blank value becomes an empty string.
     */
    private String trim(String value) {
        if(value != null) value = value.trim();
        return value;
    }


    /**
     * Treats null and empty as the same: null versus empty gives true, and READ versus null gives
     * false. Otherwise the first set's equals decides.
     */
    protected boolean equalOrBothNull (AccessPermissionSet perm1, AccessPermissionSet perm2) {
        return perm1 != null && !perm1.isEmpty() ? perm1.equals(perm2) :
            perm2 == null || perm2.isEmpty();
    }


    /**
     * Writes a whole rule element without BAC entry data, skipping rules whose principal cannot be
     * exported or that have no permissions in any set.
     */
    protected static void exportRule (AccessControlRule rule, IxbElement doc, Exporter exporter) throws WTException {
        if(!ExpImpForAdHocAclEntrySetAttr.isPrincipalExportable(rule.getPrincipalRef()))return;
        if((rule.getGrantPermissions()==null || rule.getGrantPermissions().isEmpty()) && (rule.getDenyPermissions()==null || rule.getDenyPermissions().isEmpty())
                && (rule.getAbsoluteDenyPermissions()==null || rule.getAbsoluteDenyPermissions().isEmpty()))return; // no permissions to export
        IxbElement ruleData = doc.addElement(ACCESS_CONTROL_RULE_NAME);
        _exportAttributes(rule, ruleData, exporter, null);
    }


    /**
     * Exports every rule of one domain; a null collection exports nothing.
     */
    public static void exportDomainRules (AdminDomainRef domRef, IxbElement data, Exporter exporter) throws WTException {
        Collection<AccessControlRule> rules = AccessControlHelper.manager.getAccessControlRules(domRef);
        if (rules != null) {
            for (AccessControlRule rule : rules) {
                exportRule(rule, data, exporter);
            }
        }
    }


    /**
     * Gathers the rules of all domains returned by allDomainRefs with false for the exporter's
     * source container, then exports them in that order.
     */
    public static void exportContainerRules (IxbElement data, Exporter exporter) throws WTException {
        WTContainerRef cRef = exporter.getSourceContainerRef();
        Collection<AdminDomainRef> domains = AdministrativeDomainHelper.manager.allDomainRefs(cRef, false);
        Iterator<AdminDomainRef> domainIt=domains.iterator();
        ArrayList<AccessControlRule> acls=new ArrayList<AccessControlRule>();
        
        while(domainIt.hasNext()){
            AdminDomainRef domainRef=domainIt.next();
            Collection<AccessControlRule> ruleList= AccessControlHelper.manager.getAccessControlRules(domainRef);
            if(ruleList!=null) acls.addAll(ruleList);
        }
        Iterator<AccessControlRule> ruleIt=acls.iterator();
        while(ruleIt.hasNext()){
            AccessControlRule aRule=ruleIt.next();
            exportRule(aRule, data, exporter);
        }
    }
    
    /**
     * Formats the rule key and its three entry oids in brackets for log messages; a null rule
     * gives null.
     */
    private String getRuleAsString(AccessControlRule rule) {
        String result = null;
        if (rule != null) {
            // AdminDomainRef domainRef, String typeId, State state, WTPrincipalReference pRef,
            // ObjectIdentifier grantEntryId, ObjectIdentifier denyEntryId, ObjectIdentifier absoluteDenyEntryId
            AdminDomainRef domainRef = rule.getDomainRef();
            String typeId = rule.getTypeId();
            State state = rule.getState();
            WTPrincipalReference pRef = rule.getPrincipalRef();
            ObjectIdentifier grantEntryId = rule.getGrantEntryId();
            ObjectIdentifier denyEntryId = rule.getDenyEntryId();
            ObjectIdentifier absDenyEntryId = rule.getAbsoluteDenyEntryId();
            StringBuilder sb = new StringBuilder().append("[");
            sb.append(domainRef).append(",");
            sb.append(typeId).append(",");
            sb.append(state).append(",");
            sb.append(pRef).append(",");
            sb.append(grantEntryId).append(",");
            sb.append(denyEntryId).append(",");
            sb.append(absDenyEntryId).append("]");
            result = sb.toString();
        }
        return result;
    }

    /**
     * Logs one line per rule at the given level; a null level or collection logs nothing.
     */
    private void logRules(Collection<AccessControlRule> rules, Level logLevel) {
        if(logLevel == null) return;
        if(rules == null) return;
        for (AccessControlRule rule : rules) {
            LOG.log(logLevel, getRuleAsString(rule));
        }
    }
    /**
     * Names AccessControlRule as this handler's object class, while exportObject receives
     * WTAclEntry objects.
     */
    @Override
    public String getObjectClassName() {
        return AccessControlRule.class.getName();
    }
}
