/*
 * Records content-modification audit events. After DefaultAuditEventRecorder persists the
 * AuditRecord objects, each record and its target's event notification delegate go to
 * collectEventInfos. When the delegate is a ModifyContentEventNotificationDelegate,
 * collectEventInfos creates one ModifyContentEventInfo per added content item name and per removed
 * one, each marked with an opcode. The persist methods insert all resulting infos in one call
 * inside a Transaction, with access enforcement disabled, then commit. If anything throws before
 * the commit they roll back, and they always restore the previous enforcement setting. The
 * externalization methods put a version UID ahead of the superclass state and reject a stream
 * whose UID differs.
 */
package wt.audit.configaudit;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

import wt.audit.AuditHelper;
import wt.audit.AuditRecord;
import wt.audit.eventinfo.ModifyContentEventInfo;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.ModifyContentEventNotificationDelegate;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.events.summary.ModifyContentSummaryInfo;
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
 * The ModifyContentEventRecorder handles the post-persistEvent
 * logic required for the ModifyContent event.
 */
public class ModifyContentEventRecorder extends DefaultAuditEventRecorder implements Externalizable {

    private static final String RESOURCE = "wt.audit.configaudit.configauditResource";

    /**
     * Used as the class name reported by the InvalidClassException in readExternal.
     */
    private static final String CLASSNAME = ModifyContentEventRecorder.class.getName();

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
		// The exact constant must be present, or the superclass state is skipped and an
		// InvalidClassException reports both values.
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
     * Handles a multi-object event and records a <CODE>ModifyContentEventInfo</CODE>
     * for each added and removed content item of the persisted audit records.
     *
     * @param  event  KeyedEvent object
     * @param  records  <CODE>WTCollection</CODE> of <CODE>AuditRecord</CODE> objects
     *        for the <CODE>KeyedEvent</CODE>
     * @return  <CODE>WTCollection</CODE>
     * @exception  wt.util.WTException
     **/
    protected WTCollection persistMultiObjectEvent(KeyedEvent event, WTCollection records) throws WTException {
        if(logger.isInfoEnabled()) {
          logger.info("=> ModifyContentEventRecorder.persistMultiObjectEvent: " + event.getEventType());
        }
        Transaction tx = new Transaction();
        // The prior enforcement setting is kept here and restored in finally, so the relaxed
        // access ends with this method.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // The transaction is started before the superclass call, so the audit records and the
            // content infos are written in one transaction.
            tx.start();

            // persist AuditRecord objects for this KeyedEvent
            WTCollection result = super.persistMultiObjectEvent(event, records);
            // No initial size is given, since one record can contribute any number of infos.
            WTCollection eventInfos = new WTArrayList();
            // Collect the ModifyContentEventInfo objects for each persisted auditRecord
            Iterator iter = result.persistableIterator();
            while (iter.hasNext()) {
                AuditRecord auditRecord = (AuditRecord) iter.next();
                Persistable targetObject = auditRecord.getTargetReference().getObject();
                // A non-persistent target only triggers debug logging and a stack dump. The record
                // is still processed.
                if (PersistenceHelper.isPersistent(targetObject) == false) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("    *** Non-persistent target object found in " + this.getClass().getSimpleName());
                        logger.debug("        Object: " + targetObject);
                        logger.debug("        Use the following stack trace to determine why:");
                        Thread.dumpStack();
                    }
                }
                // Resolved for each record's own target, so a batch can mix matching and
                // non-matching delegates.
                StandardEventNotificationDelegate eventDelegate = event.getEventNotificationDelegate(targetObject, 2);
                logger.info("Multi Object Event Delegate for eventKey: " + event.getEventKey() + "; targetObject type: " +
						 targetObject.getClass() + "--\n" + eventDelegate);
                // A non-matching delegate contributes an empty collection, so only records with a
                // content delegate add infos.
                eventInfos.addAll(collectEventInfos(eventDelegate, auditRecord));
            }
            // Also empty when every matching delegate had null or empty added and removed lists.
            // The audit records are committed without any infos.
            if (!eventInfos.isEmpty()) {
                PersistentObjectManager.getPom().insert(eventInfos, null, null);
            } else {
            	if (logger.isDebugEnabled()) {
		    		logger.debug("There isn't an Event Delegate entry for event '" + event.getEventKey() + "' in service.properties, or no event target.");
		    	}
            }
            tx.commit();
            // Set to null only after the commit succeeds, so the finally block rolls back exactly
            // the failed runs.
            tx = null;
            if(logger.isDebugEnabled()) {
                logger.debug("   persistMultiObjectEvent - OUT: ");
            }
            return result;
        }
        finally {
            if (tx != null) {
                tx.rollback();
            }
            // Runs on every exit, so access enforcement never stays disabled.
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
    }
    
    /**
     * Handles a single-object event and records a <CODE>ModifyContentEventInfo</CODE>
     * for each added and removed content item.
     *
     * @param event KeyedEvent object
     * @return AuditRecord object once successfully saved to the database
     * @exception wt.util.WTException
     **/
    protected AuditRecord persistEvent(KeyedEvent event) throws WTException {
        Persistable eventTarget = (Persistable) event.getEventTarget();
        if(logger.isInfoEnabled()) {
          logger.info("=> ModifyContentEventRecorder.persistEvent: " + event.getEventType() + ", object = " + AuditHelper.getOid(eventTarget));
        }
        Transaction tx = new Transaction();
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            tx.start();
		    // The delegate comes from the event target and is resolved before the superclass
		    // persists the record that the infos will reference.
		    StandardEventNotificationDelegate eventDelegate = event.getEventNotificationDelegate(eventTarget, 2);
			logger.info("Single Object Event Delegate for eventKey: " + event.getEventKey() + "; targetObject type: " +
						 eventTarget.getClass() + "--\n" + eventDelegate);
            AuditRecord record = super.persistEvent(event);
            // For example, added items "a.pdf" and "b.txt" with removed item "old.doc" yield three
            // infos: two ADD_CONTENT_ITEM, then one REMOVE_CONTENT_ITEM.
            WTCollection eventInfos = collectEventInfos(eventDelegate, record);
            if (!eventInfos.isEmpty()) {
                // All infos for this event are inserted in one call before the commit.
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
     * Builds unsaved ModifyContentEventInfo objects from a delegate's content summary, each tied
     * to the given audit record and its domain. It returns an empty collection, never null, for
     * any other delegate type. Setter vetoes are rethrown as WTException.
     */
    private WTCollection collectEventInfos( StandardEventNotificationDelegate eventDelegate, AuditRecord auditRecord )
            throws WTException {
        WTCollection eventInfos = new WTArrayList();
        if (eventDelegate instanceof ModifyContentEventNotificationDelegate) {
            try {
                ModifyContentSummaryInfo contentItemName = ((ModifyContentEventNotificationDelegate)eventDelegate).getContentItemName();
                // Either list may be null, and a null list is skipped. Entries must be Strings, or
                // the casts below throw ClassCastException.
                ArrayList contentAdded = contentItemName.getContentAdded();
                ArrayList contentRemoved = contentItemName.getContentRemoved();
                // Now append a new ModifyContentEventInfo object for each added and removed content item
                if (contentAdded != null) {
                    Iterator iter2 = contentAdded.iterator();
                    while (iter2.hasNext()) {
                        String contentItem = (String) iter2.next();
                        ModifyContentEventInfo eventInfo = ModifyContentEventInfo.newModifyContentEventInfo();
                        eventInfo.setContentItemName(contentItem);
                        // The opcode string is the only field that tells an added item from a
                        // removed one in the stored info.
                        eventInfo.setOpcode("ADD_CONTENT_ITEM");
                        // The domain comes from the audit record, so every info of one record
                        // shares it.
                        eventInfo.setDomainRef(auditRecord.getDomainRef());
                        eventInfo.setRecord(auditRecord);
                        eventInfos.add(eventInfo);
                    }
                }
                if (contentRemoved != null) {
                    Iterator iter2 = contentRemoved.iterator();
                    while (iter2.hasNext()) {
                        String contentItem = (String) iter2.next();
                        ModifyContentEventInfo eventInfo = ModifyContentEventInfo.newModifyContentEventInfo();
                        eventInfo.setContentItemName(contentItem);
                        // Removed items are always appended after all added items.
                        eventInfo.setOpcode("REMOVE_CONTENT_ITEM");
                        eventInfo.setDomainRef(auditRecord.getDomainRef());
                        eventInfo.setRecord(auditRecord);
                        eventInfos.add(eventInfo);
                    }
                }
            }
            catch (WTPropertyVetoException e) {
                // The partly built collection is dropped, and the caller sees only WTException,
                // which leads to its rollback.
                throw new WTException(e);
            }
        }
        // The collection holds added items first, then removed ones, in list order.
        return eventInfos;
    }
}
