/*
 * Turns an access-control event that deletes policy rules into delete tracking info for each
 * affected ACL entry. getDeleteInfo returns null for anything other than an AccessControlEvent of
 * type DELETE_POLICY_RULE with a non-null, non-empty target map. That map pairs each
 * AccessControlRule with a list of its WTAclEntry objects. Every entry in a list gets its own
 * BACDeleteInfo carrying the rule's container, its display identity and a comma-joined rule info
 * string, and the result is keyed by the entry.
 */
package wt.access.bac;

import com.ptc.windchill.bac.BACDeleteInfo;
import com.ptc.windchill.bac.delegates.BACDeleteTrackingDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.AccessControlEvent;
import wt.access.AccessControlRule;
import wt.access.AccessPolicyRule;
import wt.access.WTAclEntry;
import wt.admin.AdministrativeDomain;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class BACPACRDeleteTrackingDelegate
  implements BACDeleteTrackingDelegate
{
  private static final String CLASSNAME = BACPACRDeleteTrackingDelegate.class.getName();
  private static final Logger logger = LogR.getLogger(CLASSNAME);
  private static final Logger performanceLogger = LogR.getLogger(CLASSNAME + ".performance");

  public Map<Persistable, BACDeleteInfo> getDeleteInfo(Object eventObject)
    throws WTException
  {
    long startTime = System.currentTimeMillis();

    if (!(eventObject instanceof AccessControlEvent)) {
      if (logger.isDebugEnabled()) {
        if (eventObject == null)
          logger.debug("BACPACRDeleteTrackingDelegate: received a null event");
        else {
          logger.debug("BACPACRDeleteTrackingDelegate: received an event of type " + eventObject.getClass().getName() + "(" + "!= AccessControlEvent) - ignoring");
        }
      }

      return null;
    }

    AccessControlEvent accessEvent = (AccessControlEvent)eventObject;
    if (!accessEvent.getEventType().equals("DELETE_POLICY_RULE")) {
      if (logger.isDebugEnabled()) {
        logger.debug("BACPACRDeleteTrackingDelegate: received an event with key != DELETE_POLICY_RULE - ignoring");
      }

      return null;
    }

    if (accessEvent.getEventTarget() == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("BACPACRDeleteTrackingDelegate: received an event with null target object - ignoring");
      }

      return null;
    }

    // The target is cast directly to HashMap, so a target of any other type ends in a
    // ClassCastException rather than the null return used for the other unusable events.
    HashMap targetMap = (HashMap)accessEvent.getEventTarget();

    if (targetMap.size() == 0) {
      if (logger.isDebugEnabled()) {
        logger.debug("BACPACRDeleteTrackingDelegate: received an event with empty target object - ignoring");
      }

      return null;
    }

    Map<Persistable, BACDeleteInfo> deleteInfos = new HashMap<Persistable, BACDeleteInfo>()
    {  };
    Iterator<Map.Entry> entryIterator = targetMap.entrySet().iterator();

    while (entryIterator.hasNext()) {
      Map.Entry targetEntry = (Map.Entry)entryIterator.next();
      AccessControlRule rule = (AccessControlRule)targetEntry.getKey();
      ArrayList aclEntries = (ArrayList)targetEntry.getValue();

      // The container is found by resolving the rule's administrative domain reference and taking
      // that domain's container reference.
      WTContainerRef containerRef = ((AdministrativeDomain)rule.getDomainRef().getObject()).getContainerReference();
      WTMessage displayIdentity = null;
      // Enforcement is switched off only around the identity lookup, and the finally block
      // restores the earlier setting even when the lookup throws.
      boolean wasEnforced = SessionServerHelper.manager.setAccessEnforced(false);
      try
      {
        displayIdentity = (WTMessage)IdentityFactory.getDisplayIdentifier(rule);
      }
      finally
      {
        SessionServerHelper.manager.setAccessEnforced(wasEnforced);
      }

      // Only the first ACL entry is consulted, so every entry in the list is tagged with the id of
      // that entry's policy rule ACL. An empty list throws IndexOutOfBoundsException here.
      ObjectIdentifier policyRuleId = PersistenceHelper.getObjectIdentifier((AccessPolicyRule)((WTAclEntry)aclEntries.get(0)).getAcl());

      // Rule info: policy rule id, all-except-principal flag and principal id
      String allExceptFlag = (rule.isAllExceptPrincipal()) ? "T" : "F";
      ObjectIdentifier principalId = (ObjectIdentifier)rule.getPrincipalRef().getKey();
      // For example, if the policy rule id string is 123, the rule is all-except and the principal
      // id string is 456, the result is "123,T,456".
      String ruleInfo = policyRuleId.idAsString() + "," + allExceptFlag + "," + principalId.idAsString();

      Iterator aclEntryIterator = aclEntries.iterator();

      while (aclEntryIterator.hasNext()) {
        BACDeleteInfo deleteInfo;
        try {
          // A fresh BACDeleteInfo is built for each entry even though all of its inputs are the
          // same for the whole list.
          deleteInfo = BACDeleteInfo.newBacDeleteInfo(containerRef, displayIdentity, ruleInfo);

          if (logger.isTraceEnabled())
            logger.trace("deleteInfo created: " + deleteInfo);
        }
        catch (WTPropertyVetoException vetoException) {
          // A veto from building the info is wrapped so that callers only have to handle
          // WTException.
          throw new WTException(vetoException);
        }

        // The entry iterator advances here rather than at the top of the loop, so each pass
        // consumes exactly one entry. An entry that appears twice keeps only the last info.
        deleteInfos.put((WTAclEntry)aclEntryIterator.next(), deleteInfo);
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Number of deleteInfos = " + deleteInfos.size());
    }

    if (performanceLogger.isDebugEnabled()) {
      // Elapsed time is measured from the start of the method, so it includes the early checks.
      long elapsed = System.currentTimeMillis() - startTime;
      StringBuilder message = new StringBuilder();
      message.append("getDeleteInfo: Time spent to create " + deleteInfos.size() + " deleteInfos = ");
      message.append(String.valueOf(elapsed));
      message.append(" ms");

      performanceLogger.debug(message.toString());
    }

    return deleteInfos;
  }
}
