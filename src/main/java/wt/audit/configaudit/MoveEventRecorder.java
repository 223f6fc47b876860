/*
 * Audits move operations. After the base recorder writes the audit record, a MoveEventInfo holding
 * the folder path the target was moved from is stored against that record in the same transaction.
 * persistEvent handles one target and inserts its info directly; persistMultiObjectEvent walks the
 * audit records returned by the base, collects infos and inserts them in one batch. Only targets
 * whose notification delegate is a MoveEventNotificationDelegate get an info. Access enforcement
 * is off during each call, and finally restores the earlier flag.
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
import wt.audit.eventinfo.MoveEventInfo;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.MoveEventNotificationDelegate;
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

/**
 *       This class is used to audit Move events.
 */

public class MoveEventRecorder extends DefaultAuditEventRecorder 
    implements Externalizable {
    private static final String RESOURCE =
    "wt.audit.configaudit.configauditResource";

    private static final String CLASSNAME =
    MoveEventRecorder.class.getName() ;

    static final long serialVersionUID = 1;
    /**
     * Leads every externalized form; readExternal rejects any stream whose first long differs.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1291886413086335401L;

    @Override
    public void writeExternal( ObjectOutput output ) throws IOException {
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal( output );
    }

    @Override
    public void readExternal( ObjectInput input ) 
        throws IOException, ClassNotFoundException {
        long readUID = input.readLong();
        if( readUID != EXTERNALIZATION_VERSION_UID ) {
            // A mismatch aborts the read before the base class consumes anything.
            throw new InvalidClassException( CLASSNAME, 
                "Local class not compatible: stream classdesc " + 
                   "externalizationVersionUID="+ readUID +
                " local class externalizationVersionUID=" +
                   EXTERNALIZATION_VERSION_UID );
        }
        super.readExternal( input );
    }

    /**
     * Persists the audit records of a multi object event through the base
     * implementation and then stores the source folder path of each moved
     * target.
     */
    @Override
    protected WTCollection persistMultiObjectEvent(KeyedEvent event,
	WTCollection auditRecords) throws WTException {
	if (logger.isInfoEnabled()) {
	    logger.info("=> MoveEventRecorder.persistMultiObjectEvent: " +
		event.getEventType());
	}

        StandardEventNotificationDelegate delegate = null;
	WTCollection auditInfoRecords = null;
	Transaction tx = new Transaction();
	// The previous enforcement flag is kept so that finally can restore it whatever happens
	// inside.
	boolean oldFlag =
	    SessionServerHelper.manager.setAccessEnforced(false);

        try {
            // The base records and the move infos commit together or not at all. An exception
            // leaves tx non-null, and finally rolls it back.
            tx.start();
	    //Call the base implementation.
	    auditRecords =
		super.persistMultiObjectEvent(event, auditRecords);

            int size = auditRecords.size();
            // The record count is only an initial capacity; targets without a move delegate add
            // nothing.
            auditInfoRecords = new WTArrayList(size);

            Iterator i = auditRecords.persistableIterator();
	    while (i.hasNext()) {
                AuditRecord auditRecord = (AuditRecord)i.next();
		Persistable target = (auditRecord.getTargetReference()).
		    getObject();

		// This check only logs in debug mode and does not skip the target.
		if ( ! PersistenceHelper.isPersistent(target) ) {

		    if (logger.isDebugEnabled()) {
			logger.debug("    *** Non-persistent target object found in " + this.getClass().getSimpleName() );
			logger.debug("        Object: " + target );
			logger.debug("        Use the following stack trace to determine why:" );
			Thread.dumpStack();
		    }
		}

		// The delegate is chosen per target, so in a mixed event only some targets receive a move
		// info.
		delegate = (StandardEventNotificationDelegate)
		    event.getEventNotificationDelegate(target,
			2);
		logger.info("Multi Object Event Delegate for eventKey: " +
		    event.getEventKey() + "; targetObject type: " +
                        target.getClass() + "--\n" + delegate);

		// Any other delegate type leaves the target with just its base audit record.
		if (delegate instanceof MoveEventNotificationDelegate) {
		    MoveEventInfo moveEventInfo =
			MoveEventInfo.newMoveEventInfo();
		    // Only the source folder path is kept in the info.
		    moveEventInfo.setFromFolderPath(
			((MoveEventNotificationDelegate)delegate).getFromFolderPath());
		    moveEventInfo.setRecord(auditRecord);
		    moveEventInfo.setDomainRef(auditRecord.getDomainRef());
		    auditInfoRecords.add(moveEventInfo);
		}
	    }
	    // The collection is empty when no target had a move delegate or the base returned no
	    // records; nothing is inserted then.
	    if (auditInfoRecords == null || auditInfoRecords.isEmpty()) {
		if (logger.isDebugEnabled()) {
		   logger.debug("There isn't an Event Delegate entry for event '" +
			event.getEventKey() + "' in service.properties, or no event target.");
		}
	    }
	    else {
		// All move infos are written in one batch call.
		PersistentObjectManager.getPom().insert(auditInfoRecords,null,null);
	    }

            tx.commit();
            // Nulling tx tells finally that the commit succeeded and no rollback is needed.
            tx = null;

	    if (logger.isDebugEnabled()) {
	       logger.debug("   persistMultiObjectEvent - OUT: " );
	    }
	}
	catch (WTPropertyVetoException wtpve) {
	    // A setter veto becomes a WTException; tx is still set, so finally rolls back.
	    throw new WTException(wtpve);
	}
	finally {
	    if (tx != null) tx.rollback();
	    // reset access control
	    SessionServerHelper.manager.setAccessEnforced(oldFlag);
	}
        return auditRecords;
    }

    /*
     * Generate an audit record for Single Object Events
     * In this case generate an audit record for a MOVE event
     */
    @Override
    protected AuditRecord persistEvent(KeyedEvent event) throws WTException {
        // Single object events must carry a Persistable target, or this cast fails.
        Persistable t = (Persistable) event.getEventTarget();

	if (logger.isInfoEnabled()) {
	    logger.info("=> MoveEventRecorder.persistEvent: " +
		event.getEventType() + ", object = " + AuditHelper.getOid(t));
	}

        StandardEventNotificationDelegate delegate = null;
	AuditRecord auditRecord = null;
	Transaction tx = new Transaction();
	boolean oldFlag =
	    SessionServerHelper.manager.setAccessEnforced(false);

        try {
            tx.start();

	    delegate = (StandardEventNotificationDelegate)
		event.getEventNotificationDelegate(t,
		    2);
	    logger.info("Single Object Event Delegate for eventKey: " +
		event.getEventKey() + "; targetObject type: " +
                t.getClass() + "--\n" + delegate);

	    // The record is created before the info so the info can reference it and copy its domain.
	    auditRecord = super.persistEvent(event);

	    if (delegate instanceof MoveEventNotificationDelegate) {
		MoveEventInfo moveEventInfo =
		    MoveEventInfo.newMoveEventInfo();
		moveEventInfo.setFromFolderPath(
		    ((MoveEventNotificationDelegate)delegate).getFromFolderPath());
		moveEventInfo.setDomainRef(auditRecord.getDomainRef());
		moveEventInfo.setRecord(auditRecord);
		// With only one target, the info is inserted on its own rather than batched.
		PersistentObjectManager.getPom().insert(moveEventInfo,null,null);
	    }

            tx.commit();
            tx = null;

	    if (logger.isDebugEnabled()) {
	       logger.debug("   persistEvent - OUT: ");
	    }
	}
	catch (WTPropertyVetoException wtpve) {
	    throw new WTException(wtpve);
	}
	finally {
	    if (tx != null) tx.rollback();
	    // reset access control
	    SessionServerHelper.manager.setAccessEnforced(oldFlag);
	}
        return auditRecord;
    }

}
