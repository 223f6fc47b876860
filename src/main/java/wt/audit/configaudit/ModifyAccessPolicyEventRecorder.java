/*
 * Records access-policy change audit events. Both persist paths let DefaultAuditEventRecorder
 * store the AuditRecord objects first, then pass each record, together with the event notification
 * delegate of its target, to collectEventInfos. When that delegate is a
 * ModifyAccessPolicyEventNotificationDelegate, collectEventInfos builds one
 * ModifyAccessPolicyEventInfo per permission entry: granted entries first, then denied, then
 * absolutely denied. All infos are inserted in one call inside the same Transaction, with access
 * enforcement off, before the commit. On failure the transaction is rolled back, and the previous
 * enforcement setting is restored in every case. The externalization methods frame the superclass
 * state with a version UID.
 */
package wt.audit.configaudit;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

import wt.access.AccessPermissionType;
import wt.audit.AuditHelper;
import wt.audit.AuditRecord;
import wt.audit.eventinfo.ModifyAccessPolicyEventInfo;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.ModifyAccessPolicyEventNotificationDelegate;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.events.summary.ModifyAccessPolicyDetailedSummaryInfo;
import wt.events.summary.ModifyAccessPolicySummaryInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The ModifyAccessPolicyEventRecorder handles the post-persistEvent
 * logic required for the ModifyAccessPolicy event.
 */
public class ModifyAccessPolicyEventRecorder extends DefaultAuditEventRecorder implements Externalizable {

    private static final String RESOURCE = "wt.audit.configaudit.configauditResource";

    /**
     * Used as the class name reported by the InvalidClassException in readExternal.
     */
    private static final String CLASSNAME = ModifyAccessPolicyEventRecorder.class.getName();

    /**
     * Checked by standard Java serialization against the stream's class descriptor; the
     * externalization UID below is a separate check that this class writes and reads itself.
     */
    static final long serialVersionUID = 1;

    // Written ahead of the superclass state and checked again in readExternal
    public static final long EXTERNALIZATION_VERSION_UID = 1291886413086335401L;

    /**
     * Writes the externalization version UID followed by the superclass state.
     *
     **/
	public void writeExternal(ObjectOutput output) 
		throws IOException {
    	// Output the externalization version UID for this object.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
    }

	/**
	 * Reads and verifies the externalization version UID, then the superclass state.
	 *
	 **/
	public void readExternal(ObjectInput input) 
		throws IOException, ClassNotFoundException {
		// Read and verify the externalization version UID.
		long version=input.readLong();
		// Any value other than the exact constant stops deserialization before the superclass
		// state is read. The exception message carries both the stream value and the local value.
		if (version == EXTERNALIZATION_VERSION_UID) {
			super.readExternal(input);
		} else {
			throw new InvalidClassException(
				CLASSNAME,
				"Local class not compatible: stream classdesc "
					+ "externalizationVersionUID=" + version
					+ " local class externalizationVersionUID="
					+ EXTERNALIZATION_VERSION_UID);
		}
	}

    /**
     * Handles a multi-object event and records a <CODE>ModifyAccessPolicyEventInfo</CODE>
     * for each granted, denied and absolutely denied permission of the persisted audit records.
     *
     * @param  event  KeyedEvent object
     * @param  records  <CODE>WTCollection</CODE> of <CODE>AuditRecord</CODE> objects
     *        for the <CODE>KeyedEvent</CODE>
     * @return  <CODE>WTCollection</CODE>
     * @exception  wt.util.WTException
     **/
    protected WTCollection persistMultiObjectEvent(KeyedEvent event, WTCollection records) throws WTException {
        if(logger.isInfoEnabled()) {
          logger.info("=> ModifyAccessPolicyEventRecorder.persistMultiObjectEvent: " + event.getEventType());
        }
        Transaction tx = new Transaction();
        // The returned flag holds the earlier setting, and the finally block restores it on every
        // exit path.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // The transaction is started before the superclass call, so the audit records and the
            // event infos are written inside the same transaction.
            tx.start();

            // persist AuditRecord objects for this KeyedEvent
            WTCollection result = super.persistMultiObjectEvent(event, records);

            // The size is only an initial capacity. One record can contribute any number of infos,
            // including none.
            WTCollection eventInfos = new WTArrayList(result.size());

            // Collect the ModifyAccessPolicyEventInfo objects for each persisted auditRecord
            Iterator iter = result.persistableIterator();
            while (iter.hasNext()) {
                AuditRecord auditRecord = (AuditRecord) iter.next();
                Persistable targetObject = auditRecord.getTargetReference().getObject();
                // A non-persistent target is only reported at debug level with a stack trace. The
                // record is still processed.
                if (PersistenceHelper.isPersistent(targetObject) == false) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("    *** Non-persistent target object found in " + this.getClass().getSimpleName());
                        logger.debug("        Object: " + targetObject);
                        logger.debug("        Use the following stack trace to determine why:");
                        Thread.dumpStack();
                    }
                }
                // The delegate is resolved per target. Whether a record yields infos depends on
                // this object's type, checked in collectEventInfos.
                StandardEventNotificationDelegate eventDelegate = event.getEventNotificationDelegate(targetObject, 2);
                logger.info("Multi Object Event Delegate for eventKey: " + event.getEventKey() + "; targetObject type: " +
						 targetObject.getClass() + "--\n" + eventDelegate);
                // collectEventInfos returns an empty collection for a non-matching delegate, so
                // adding its result is harmless for those records.
                eventInfos.addAll(collectEventInfos(eventDelegate, auditRecord));
            }
            // An empty collection also results when a matching delegate has null or empty
            // permission lists. Nothing is inserted in that case, and the audit records are still
            // committed.
            if (!eventInfos.isEmpty()) {
                PersistentObjectManager.getPom().insert(eventInfos, null, null);
            } else {
            	if (logger.isDebugEnabled()) {
		    		logger.debug("There isn't an Event Delegate entry for event '" + event.getEventKey() + "' in service.properties, or no event target.");
		    	}
            }
            tx.commit();
            // Clearing the reference after a successful commit keeps the finally block from
            // rolling back.
            tx = null;
            if(logger.isDebugEnabled()) {
                logger.debug("   persistMultiObjectEvent - OUT: ");
            }
            return result;
        }
        finally {
            // Reached with a live transaction only when an exception escaped before the commit.
            // That includes a WTException wrapped by collectEventInfos.
            if (tx != null) {
                tx.rollback();
            }
            // Always runs, so access enforcement is returned to its prior value even on failure.
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
    }
    
    /**
     * Handles a single-object event and records a <CODE>ModifyAccessPolicyEventInfo</CODE>
     * for each granted, denied and absolutely denied permission.
     *
     * @param event KeyedEvent object
     * @return AuditRecord object once successfully saved to the database
     * @exception wt.util.WTException
     **/
    protected AuditRecord persistEvent(KeyedEvent event) throws WTException {
        Persistable eventTarget = (Persistable) event.getEventTarget();
        if(logger.isInfoEnabled()) {
          logger.info("=> ModifyAccessPolicyEventRecorder.persistEvent: " + event.getEventType() + ", object = " + AuditHelper.getOid(eventTarget));
        }
        Transaction tx = new Transaction();
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            tx.start();
		    // The delegate is resolved from the event target before the superclass creates the
		    // record. The record is then passed to collectEventInfos as the owner of every info.
		    StandardEventNotificationDelegate eventDelegate = event.getEventNotificationDelegate(eventTarget, 2);
			logger.info("Single Object Event Delegate for eventKey: " + event.getEventKey() + "; targetObject type: " +
						 eventTarget.getClass() + "--\n" + eventDelegate);
            AuditRecord record = super.persistEvent(event);
            // For example, a delegate with two granted entries, one denied entry and a null
            // absolutely-denied list yields three infos here: GRANT, GRANT, DENY.
            WTCollection eventInfos = collectEventInfos(eventDelegate, record);
            if (!eventInfos.isEmpty()) {
                // Every info for this event goes out in one insert call.
                PersistentObjectManager.getPom().insert(eventInfos, null, null);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("There isn't an Event Delegate entry for event '" + event.getEventKey() + "' in service.properties, or no event target.");
                }
            }
            tx.commit();
            // Marks success, so the finally block does not roll back.
            tx = null;
            if(logger.isDebugEnabled()) {
                logger.debug("   persistEvent - OUT: ");
            }
            return record;
        }
        finally {
            if (tx != null) {
                tx.rollback();
            }
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
    }
    
    /**
     * Turns one delegate's permission summary into unsaved event infos that all reference the
     * given audit record and its domain. It returns an empty collection when the delegate is any
     * other type, and never returns null. Setter vetoes are rethrown as WTException, which is why
     * the persist methods need no catch of their own.
     */
    private WTCollection collectEventInfos( StandardEventNotificationDelegate eventDelegate, AuditRecord auditRecord )
        throws WTException {
        WTCollection eventInfos = new WTArrayList();
        if (eventDelegate instanceof ModifyAccessPolicyEventNotificationDelegate) {
            try {
                // Each of the three lists may be null. A null list is skipped rather than treated
                // as an error.
                ModifyAccessPolicySummaryInfo permissionInfo = ((ModifyAccessPolicyEventNotificationDelegate)eventDelegate).getPermissionInfo();
                ArrayList permissionsGranted = permissionInfo.getPermissionsGranted();
                ArrayList permissionsDenied = permissionInfo.getPermissionsDenied();
                ArrayList permissionsAbsolutelyDenied = permissionInfo.getPermissionsAbsolutelyDenied();
                // Now append a new ModifyAccessPolicyEventInfo object for each granted, denied, and absolute denied permission
                if (permissionsGranted != null) {
                    Iterator iter2 = permissionsGranted.iterator();
                    while (iter2.hasNext()) {
                        // List entries must be ModifyAccessPolicyDetailedSummaryInfo, or this cast
                        // throws ClassCastException and the caller's transaction is rolled back.
                        ModifyAccessPolicyDetailedSummaryInfo permission = (ModifyAccessPolicyDetailedSummaryInfo) iter2.next();
                        ModifyAccessPolicyEventInfo eventInfo = ModifyAccessPolicyEventInfo.newModifyAccessPolicyEventInfo();
                        // Entries from the granted list are tagged GRANT.
                        eventInfo.setPermissionType(AccessPermissionType.GRANT);
                        eventInfo.setObjectType(permission.getType());
                        eventInfo.setPolicyLifecycleState(permission.getPolicyLifecycleState());
                        eventInfo.setPermissionMask(permission.getPermissionMask());
                        eventInfo.setPrincipalRef(permission.getPrincipalRef());
                        eventInfo.setAllExceptPrincipal(permission.isAllExceptPrincipal());
                        // The domain is taken from the audit record, not from the permission
                        // entry, so all infos for one record share its domain.
                        eventInfo.setDomainRef(auditRecord.getDomainRef());
                        eventInfo.setRecord(auditRecord);
                        eventInfos.add(eventInfo);
                    }
                }
                if (permissionsDenied != null) {
                    Iterator iter2 = permissionsDenied.iterator();
                    while (iter2.hasNext()) {
                        ModifyAccessPolicyDetailedSummaryInfo permission = (ModifyAccessPolicyDetailedSummaryInfo) iter2.next();
                        ModifyAccessPolicyEventInfo eventInfo = ModifyAccessPolicyEventInfo.newModifyAccessPolicyEventInfo();
                        // Entries from the denied list are tagged DENY.
                        eventInfo.setPermissionType(AccessPermissionType.DENY);
                        eventInfo.setObjectType(permission.getType());
                        eventInfo.setPolicyLifecycleState(permission.getPolicyLifecycleState());
                        eventInfo.setPermissionMask(permission.getPermissionMask());
                        eventInfo.setPrincipalRef(permission.getPrincipalRef());
                        eventInfo.setAllExceptPrincipal(permission.isAllExceptPrincipal());
                        eventInfo.setDomainRef(auditRecord.getDomainRef());
                        eventInfo.setRecord(auditRecord);
                        eventInfos.add(eventInfo);
                    }
                }
                if (permissionsAbsolutelyDenied != null) {
                    Iterator iter2 = permissionsAbsolutelyDenied.iterator();
                    while (iter2.hasNext()) {
                        ModifyAccessPolicyDetailedSummaryInfo permission = (ModifyAccessPolicyDetailedSummaryInfo) iter2.next();
                        ModifyAccessPolicyEventInfo eventInfo = ModifyAccessPolicyEventInfo.newModifyAccessPolicyEventInfo();
                        // Entries from the absolutely denied list are tagged ABSOLUTE_DENY.
                        eventInfo.setPermissionType(AccessPermissionType.ABSOLUTE_DENY);
                        eventInfo.setObjectType(permission.getType());
                        eventInfo.setPolicyLifecycleState(permission.getPolicyLifecycleState());
                        eventInfo.setPermissionMask(permission.getPermissionMask());
                        eventInfo.setPrincipalRef(permission.getPrincipalRef());
                        eventInfo.setAllExceptPrincipal(permission.isAllExceptPrincipal());
                        eventInfo.setDomainRef(auditRecord.getDomainRef());
                        eventInfo.setRecord(auditRecord);
                        eventInfos.add(eventInfo);
                    }
                }
            }
            catch (WTPropertyVetoException e) {
                // The veto is wrapped so the caller sees only WTException, and the partly built
                // collection is discarded.
                throw new WTException(e);
            }
        }
        // The infos come back in the order granted, denied, absolutely denied, matching the order
        // of the loops above.
        return eventInfos;
    }
}
