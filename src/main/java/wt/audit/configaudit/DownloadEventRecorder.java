/*
 * Records download audit events. Each method first lets DefaultAuditEventRecorder persist the
 * AuditRecord objects. Then, for each record whose event notification delegate is a
 * DownloadEventNotificationDelegate, it stores a DownloadEventInfo holding the delegate's stream
 * data filename, the record and the record's domain reference. Both the single-object and the
 * multi-object path run inside one Transaction with access enforcement switched off. The
 * transaction is committed only after the event infos are inserted. The finally block rolls back
 * on failure and always restores the previous enforcement setting. writeExternal and readExternal
 * put a version UID ahead of the superclass state, so a stream from an incompatible class is
 * rejected.
 */
package wt.audit.configaudit;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

import wt.audit.AuditHelper;
import wt.audit.AuditRecord;
import wt.audit.eventinfo.DownloadEventInfo;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.DownloadEventNotificationDelegate;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class DownloadEventRecorder extends DefaultAuditEventRecorder implements Externalizable {

    private static final String RESOURCE = "wt.audit.configaudit.configauditResource";

    /**
     * Used as the class name reported by the InvalidClassException in readExternal.
     */
    private static final String CLASSNAME = DownloadEventRecorder.class.getName();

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
		// The match must be exact. If a stream holds any other long in this position, the
		// superclass state is never read and deserialization stops with an exception naming both
		// values.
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
     * Handles a multi-object event and records a <CODE>DownloadEventInfo</CODE>
     * for each persisted audit record whose delegate is a download delegate.
     *
     * @param  event  KeyedEvent object
     * @param  records  <CODE>WTCollection</CODE> of <CODE>AuditRecord</CODE> objects
     *        for the <CODE>KeyedEvent</CODE>
     * @return  <CODE>WTCollection</CODE>
     * @exception  wt.util.WTException
     **/
    protected WTCollection persistMultiObjectEvent(KeyedEvent event, WTCollection records) throws WTException {
        if(logger.isInfoEnabled()) {
          logger.info("=> DownloadEventRecorder.persistMultiObjectEvent: " + event.getEventType());
        }
        Transaction tx = new Transaction();
        // The returned flag holds the setting in force before this call, and the finally block
        // puts it back. This keeps the relaxed access limited to this method, whether it returns
        // or throws.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // The transaction is started before the superclass call, so the audit records and the
            // event infos it adds are written inside the same transaction.
            tx.start();

            // persist AuditRecord objects for this KeyedEvent
            WTCollection result = super.persistMultiObjectEvent(event, records);

            // The list is presized to the record count, because this recorder adds at most one
            // event info per record.
            WTCollection eventInfos = new WTArrayList(result.size());

            // Create a new DownloadEventInfo object for each persisted auditRecord
            Iterator iter = result.persistableIterator();
            while (iter.hasNext()) {
                AuditRecord auditRecord = (AuditRecord) iter.next();
                Persistable targetObject = auditRecord.getTargetReference().getObject();
                // A non-persistent target is only reported, and only at debug level. Processing
                // goes on, and the target is still used to look up the delegate below.
                if (PersistenceHelper.isPersistent(targetObject) == false) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("    *** Non-persistent target object found in " + this.getClass().getSimpleName());
                        logger.debug("        Object: " + targetObject);
                        logger.debug("        Use the following stack trace to determine why:");
                        // Prints the current call stack to standard error, so the caller that
                        // produced the non-persistent target can be traced.
                        Thread.dumpStack();
                    }
                }
                // The delegate is resolved separately for each record's target, so one event can
                // yield different delegate types for different targets.
                StandardEventNotificationDelegate eventDelegate = event.getEventNotificationDelegate(targetObject, 2);
                logger.info("Multi Object Event Delegate for eventKey: " + event.getEventKey() + "; targetObject type: " +
						 targetObject.getClass() + "--\n" + eventDelegate);
                // Records whose delegate is any other type get no event info, but they are still
                // returned in the result.
                if (eventDelegate instanceof DownloadEventNotificationDelegate) {
                    DownloadEventInfo eventInfo = DownloadEventInfo.newDownloadEventInfo();
                    eventInfo.setStreamDataFilename(((DownloadEventNotificationDelegate)eventDelegate).getStreamDataFilename());
                    eventInfo.setRecord(auditRecord);
                    eventInfo.setDomainRef(auditRecord.getDomainRef());
                    eventInfos.add(eventInfo);
                }
            }
            // An empty list is possible when no delegate in the batch was a download delegate. In
            // that case nothing is inserted and the audit records are still committed.
            if (!eventInfos.isEmpty()) {
                // All collected infos go to the persistence manager in one insert call, after
                // every record has been examined.
                PersistentObjectManager.getPom().insert(eventInfos, null, null);
            } else {
            	if (logger.isDebugEnabled()) {
		    		logger.debug("There isn't an Event Delegate entry for event '" + event.getEventKey() + "' in service.properties, or no event target.");
		    	}
            }
            tx.commit();
            // Clearing the reference after a successful commit is what stops the finally block
            // from rolling back.
            tx = null;
            if(logger.isDebugEnabled()) {
                logger.debug("   persistMultiObjectEvent - OUT: ");
            }
            return result;
        }
	    catch (WTPropertyVetoException e) {
		    // The DownloadEventInfo setters can throw WTPropertyVetoException. It is rethrown as a
		    // WTException so callers only deal with the method's declared exception.
		    throw new WTException(e);
	    }
        finally {
            // The reference is still set only when something threw before the commit, so only a
            // failed run is rolled back.
            if (tx != null) {
                tx.rollback();
            }
            // Runs on both success and failure, so access enforcement never stays disabled after
            // this method.
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
    }
    
    /**
     * Handles a single-object event and records a <CODE>DownloadEventInfo</CODE>
     * when the event's delegate is a download delegate.
     *
     * @param event KeyedEvent object
     * @return AuditRecord object once successfully saved to the database
     * @exception wt.util.WTException
     **/
    protected AuditRecord persistEvent(KeyedEvent event) throws WTException {
        Persistable eventTarget = (Persistable) event.getEventTarget();
        if(logger.isInfoEnabled()) {
          logger.info("=> DownloadEventRecorder.persistEvent: " + event.getEventType() + ", object = " + AuditHelper.getOid(eventTarget));
        }
        Transaction tx = new Transaction();
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            tx.start();
		    // The delegate is resolved from the event's own target before the superclass persists
		    // the record; the record created afterwards is what the event info points to.
		    StandardEventNotificationDelegate eventDelegate = event.getEventNotificationDelegate(eventTarget, 2);
			logger.info("Single Object Event Delegate for eventKey: " + event.getEventKey() + "; targetObject type: " +
						 eventTarget.getClass() + "--\n" + eventDelegate);
            AuditRecord record = super.persistEvent(event);
            // When the delegate is not a download delegate, only the audit record is committed.
            if (eventDelegate instanceof DownloadEventNotificationDelegate) {
                DownloadEventInfo eventInfo = DownloadEventInfo.newDownloadEventInfo();
                eventInfo.setStreamDataFilename(((DownloadEventNotificationDelegate)eventDelegate).getStreamDataFilename());
                eventInfo.setRecord(record);
                eventInfo.setDomainRef(record.getDomainRef());
                // A single object is inserted here, unlike the collection insert in the
                // multi-object path.
                PersistentObjectManager.getPom().insert(eventInfo, null, null);
            }
            tx.commit();
            tx = null;
            if(logger.isDebugEnabled()) {
                logger.debug("   persistEvent - OUT: ");
            }
            return record;
        }
	    catch (WTPropertyVetoException e) {
		    throw new WTException(e);
	    }
        finally {
            if (tx != null) {
                tx.rollback();
            }
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
    }
}
