/*
 * Builds preview table rows for pending creations, updates and deletions of policy access control
 * rules. getRows first loads the policy rules behind all create and update ACL entries into
 * objectStore. getAccessControlRule then reads that map to rebuild an AccessControlRule for each
 * entry. Rules are gathered in sets, so duplicate rules collapse, and a rule that is also being
 * updated is shown only as an update. populateRows emits one row per rule. Delete records are
 * grouped by their object info string and give one row each, with a placeholder identity when the
 * user lacks READ access.
 */
package wt.access.bac;

import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.PreviewAction;
import com.ptc.windchill.bac.PreviewTableRow;
import com.ptc.windchill.bac.delegates.BACReportDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlRule;
import wt.access.AccessPermission;
import wt.access.AccessPolicyRule;
import wt.access.WTAclEntry;
import wt.admin.AdminDomainRef;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.identity.IdentityFactory;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.WTException;

public final class BACPACRReportDelegate
  implements BACReportDelegate
{
  private static final String CLASSNAME = BACPACRReportDelegate.class.getName();
  private static final Logger logger = LogR.getLogger(CLASSNAME);
  private static final Logger perfLogger = LogR.getLogger(CLASSNAME + ".Performance");

  /**
   * Holds instance state shared between getRows and getAccessControlRule. It is rebuilt on every
   * getRows call and maps each ACL reference to its resolved policy rule.
   */
  private Map<ObjectReference, AccessPolicyRule> objectStore = new HashMap();

  public List<PreviewTableRow> getRows(WTCollection toCreate, WTCollection toUpdate, WTCollection toDelete, Locale locale) throws WTException
  {
    List rows = new ArrayList();
    Set updateRules = new HashSet();
    Set createRules = new HashSet();

    // Null collections are treated as empty, so a caller may pass null for any action it does not
    // have.
    toCreate = toCreate == null ? new WTHashSet() : toCreate;
    toUpdate = toUpdate == null ? new WTHashSet() : toUpdate;
    toDelete = toDelete == null ? new WTHashSet() : toDelete;

    long startTime = System.currentTimeMillis();

    if (perfLogger.isDebugEnabled()) {
      perfLogger.debug("START BACPACRReportelegate.getRows(): " + toCreate.size() + " to create, " + toUpdate.size() + " to update, " + toDelete.size() + " to delete. Start time = " + startTime);
    }

    // The union of update and create entries, so one refresh covers the rule lookups for both
    // loops.
    WTCollection aclEntries = new WTHashSet();
    aclEntries.addAll(toUpdate);
    aclEntries.addAll(toCreate);

    this.objectStore.clear();
    this.objectStore = refreshAclReferences(aclEntries);

    Iterator entryIterator = toUpdate.persistableIterator();
    Object aclEntry;
    while (entryIterator.hasNext()) {
      aclEntry = (WTAclEntry)entryIterator.next();
      AccessControlRule rule = getAccessControlRule((WTAclEntry)aclEntry);
      updateRules.add(rule);
    }

    entryIterator = toCreate.persistableIterator();
    while (entryIterator.hasNext()) {
      aclEntry = (WTAclEntry)entryIterator.next();
      AccessControlRule rule = getAccessControlRule((WTAclEntry)aclEntry);
      // The check relies on AccessControlRule equality. An entry being both created and updated
      // under the same rule therefore appears once, as an update.
      if (!updateRules.contains(rule))
        createRules.add(rule);
      else {
        logger.trace("AccessControlRule not added to create list because it was in update list: " + rule);
      }
    }
    // Create rows come first, then update rows, then delete rows. Order within each group follows
    // HashSet and HashMap iteration.
    populateRows(PreviewAction.CREATE, createRules, rows, locale);
    populateRows(PreviewAction.UPDATE, updateRules, rows, locale);

    // Records sharing the same object info string collapse to a single delete row, the last one
    // read.
    Map recordsByRuleInfo = getDeleteRecordByRuleInfo(toDelete);

    int deleteCount = 0;
    Collection deleteRecords = recordsByRuleInfo.values();

    for (Object recordObject : deleteRecords) {
      String identity;
      Object deleteRecord = (BACDeleteRecord)recordObject;
      PreviewTableRow row = new PreviewTableRow();
      row.setType(CollectionCategory.POLICY_ACCESS_CONTROL_RULE);
      row.setAction(PreviewAction.DELETE);

      // Without READ access on the record, the row is marked inaccessible. Its identity then comes
      // from a resource bundle in the server locale rather than the requested locale.
      if (!AccessControlHelper.manager.hasAccess((BACDeleteRecord)deleteRecord, AccessPermission.READ)) {
        identity = ResourceBundle.getBundle("wt.access.accessResource", SessionHelper.manager.getServerLocale()).getString("18");
        row.setAccessible(false);
      } else {
        identity = ((BACDeleteRecord)deleteRecord).getBacDeleteInfo().getObjectIdentity().getLocalizedMessage(locale);
        row.setAccessible(true);
      }
      row.setIdentity(identity);

      if (logger.isTraceEnabled()) {
        logger.trace("getRows(): produced identity for action " + PreviewAction.DELETE.getDisplay() + ": " + row.getIdentity());
      }

      rows.add(row);
      deleteCount++;
    }

    if (perfLogger.isDebugEnabled()) {
      long elapsed = System.currentTimeMillis() - startTime;
      perfLogger.debug("getRows(): " + deleteCount + " delete rows added to result. Elapsed time " + elapsed);
    }

    return rows;
  }

  /**
   * Reads every delete record with access enforcement off and restores the earlier setting in
   * finally. Any element that is not a BACDeleteRecord aborts the whole call with WTException.
   */
  private Map<String, BACDeleteRecord> getDeleteRecordByRuleInfo(WTCollection deleteRecords)
    throws WTException
  {
    Map recordsByRuleInfo = new HashMap();

    boolean wasEnforced = SessionServerHelper.manager.setAccessEnforced(false);
    try
    {
      Iterator recordIterator = deleteRecords.persistableIterator();

      while (recordIterator.hasNext()) {
        Object record = recordIterator.next();
        if ((record instanceof BACDeleteRecord))
          record = (BACDeleteRecord)record;
        else {
          throw new WTException("non-BACDeleteRecord given for an object to delete");
        }
        recordsByRuleInfo.put(((BACDeleteRecord)record).getBacDeleteInfo().getObjInfo(), (BACDeleteRecord)record);
      }
      return recordsByRuleInfo;
    }
    finally {
      SessionServerHelper.manager.setAccessEnforced(wasEnforced);
    }
  }

  /**
   * Collects the ACL reference of every entry and refreshes them all in one batch call. It then
   * maps each reference to the AccessPolicyRule it now resolves to.
   */
  private Map<ObjectReference, AccessPolicyRule> refreshAclReferences(WTCollection aclEntries)
    throws WTException
  {
    WTCollection aclReferences = new WTHashSet();
    Iterator entryIterator = aclEntries.persistableIterator();

    Object aclEntry;
    while (entryIterator.hasNext()) {
      aclEntry = (WTAclEntry)entryIterator.next();
      aclReferences.add(((WTAclEntry)aclEntry).getAclReference());
    }
    // Refresh all referenced policy rules in one call before resolving them
    CollectionsHelper.manager.refresh(aclReferences);

    Map rulesByReference = new HashMap();
    entryIterator = aclEntries.persistableIterator();

    while (entryIterator.hasNext()) {
      aclEntry = (Persistable)entryIterator.next();
      if (!(aclEntry instanceof WTAclEntry)) {
        throw new WTException("non-WTAclEntry given for a collection entry");
      }

      ObjectReference aclReference = ((WTAclEntry)aclEntry).getAclReference();
      rulesByReference.put(aclReference, (AccessPolicyRule)aclReference.getObject());
      aclReferences.add(aclReference);
    }

    return rulesByReference;
  }

  private AccessControlRule getAccessControlRule(WTAclEntry aclEntry) throws WTException {
    ObjectReference aclReference = aclEntry.getAclReference();

    if (aclReference == null) {
      throw new WTException("WTAclEntry found with null aclReference");
    }
    // The reference must have been loaded by refreshAclReferences in the current getRows call.
    // Otherwise no policy rule is found here.
    AccessPolicyRule policyRule = (AccessPolicyRule)this.objectStore.get(aclReference);

    AdminDomainRef domainRef = policyRule.getDomainRef();

    String stateName = policyRule.getSelector().getStateName();
    State state;
    // "ALL" means the rule is not bound to a specific state
    if ("ALL".equals(stateName)) {
      state = null;
    }
    else {
      // Any other state name is converted with State.toState, so it must name a valid lifecycle
      // state.
      state = State.toState(stateName);
    }

    // The selector's internal type id is converted to its external identifier before building the
    // rule.
    String typeId = TypedUtility.getExternalTypeIdentifier(policyRule.getSelector().getTypeId());
    AccessControlRule rule = new AccessControlRule(domainRef, typeId, state, aclEntry.getPrincipalReference());

    // The all-except flag is taken from the ACL entry, not from the policy rule.
    rule.setAllExceptPrincipal(aclEntry.isAllExceptPrincipal());

    return rule;
  }

  private void populateRows(PreviewAction action, Set<AccessControlRule> rules, List<PreviewTableRow> rows, Locale locale)
    throws WTException
  {
    int rowCount = 0;
    // Every create and update row is marked accessible, with no READ check like the one applied to
    // delete rows.
    for (AccessControlRule rule : rules) {
      PreviewTableRow row = new PreviewTableRow();
      row.setType(CollectionCategory.POLICY_ACCESS_CONTROL_RULE);
      row.setAction(action);
      row.setAccessible(true);
      // The identity is localized to the locale passed in by the caller.
      row.setIdentity(IdentityFactory.getDisplayIdentifier(rule).getLocalizedMessage(locale));
      rows.add(row);

      if (logger.isTraceEnabled()) {
        logger.trace("populateRows(): produced identity for action " + action.getDisplay() + ": " + row.getIdentity());
      }

      rowCount++;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("populateRows(): " + rowCount + " rows returned for action " + action.getDisplay());
    }
  }
}
