/*
 * Records audit events and, when an event's notification delegate for its target is an
 * AssociateDisassociateEventNotificationDelegate, also stores an AssociateDisassociateEventInfo
 * that carries the delegate's part info, points at the audit record and copies its domain. The
 * single-object and multi-object paths follow the same order: turn off access enforcement, start a
 * transaction, let the parent write the audit records, insert the info objects, then commit. A
 * finally block rolls back if the commit was not reached and restores the previous enforcement
 * setting. Externalization writes a version long ahead of the parent's state, and reading checks
 * it first.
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
import wt.audit.eventinfo.AssociateDisassociateEventInfo;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.AssociateDisassociateEventNotificationDelegate;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Audit event recorder that, besides the default audit record, persists an
 * AssociateDisassociateEventInfo for events whose notification delegate is an
 * AssociateDisassociateEventNotificationDelegate.
 */
public class AssociateDisassociateAuditEventRecorder extends DefaultAuditEventRecorder implements Externalizable {
	private static final String RESOURCE = "wt.audit.configaudit.configauditResource";

	private static final String CLASSNAME = AssociateDisassociateAuditEventRecorder.class.getName();

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 1291886413086335401L;
	
	  /**
	   * method to writeExternal
	   * @param output ObjectOutput
	   * @throws IOException 
	   */
	  public void writeExternal( ObjectOutput output ) throws IOException {
	    // The version long must come before the parent's data, because readExternal reads and
	    // checks it before anything else, so both methods have to keep this order.
	    output.writeLong( EXTERNALIZATION_VERSION_UID );
	    super.writeExternal( output );
	  }

	  /**
	   * method readExternal
	   * @param input ObjectInput
	   * @throws IOException 
	   * @throws ClassNotFoundException 
	   */
	  public void readExternal( ObjectInput input ) throws IOException , ClassNotFoundException {
	    long readSerialUID = input.readLong();
	    // If the stream holds any other value, an InvalidClassException naming this class is
	    // thrown and the parent's state is never read.
	    if( readSerialUID != EXTERNALIZATION_VERSION_UID )
	      throw new InvalidClassException( CLASSNAME , "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	    else{
	      super.readExternal( input );
	    }
	  }

	/**
	 * Called when a single-object event occurs. Creates a new audit record, persists it
	 * together with any association/disassociation info, and returns it.
	 */	
	protected AuditRecord persistEvent(KeyedEvent event) throws WTException {
		
		AuditRecord audit = null;
		Persistable operandObject = (Persistable) event.getEventTarget();
		if ( logger.isInfoEnabled() ) { logger.info("=> AssociateDisassociateAuditEventRecorder.persistEvent: " + event.getEventType() + ", object = " + AuditHelper.getOid(operandObject) ); }
		
		// One transaction holds both the parent's audit record insert and the info insert, so they
		// commit or roll back together.
		Transaction trx = new Transaction();
		
		// setAccessEnforced returns the previous setting, and finally puts it back, so the
		// caller's enforcement state survives even when an exception is thrown.
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			//FIXME: do we really need to start a PersistentObjectManager transaction???
			trx.start();
			
			// The delegate is looked up for the event target, and only its type decides whether an
			// info object is stored.
			StandardEventNotificationDelegate eventDelegate = event.getEventNotificationDelegate(operandObject, 2);
			if ( logger.isInfoEnabled() ) { logger.info("Single Object Event Delegate for eventKey: " + event.getEventKey() + "; targetObject type: " + operandObject.getClass() + "--" + "\n" + eventDelegate); }
			
			// The parent creates the audit record first, because the info object refers to that
			// record and copies its domain reference.
			audit = super.persistEvent(event);
			
			if ( eventDelegate instanceof AssociateDisassociateEventNotificationDelegate) {
			
				AssociateDisassociateEventInfo eventInfo = AssociateDisassociateEventInfo.newAssociateDisassociateEventInfo();
				WTContext.getContext().getLocale();
			
				eventInfo.setPartInfo( ((AssociateDisassociateEventNotificationDelegate) eventDelegate).getPartInfo() );
			
				eventInfo.setRecord( audit );
				eventInfo.setDomainRef(audit.getDomainRef());
			
				// The insert runs inside the open transaction, so if it fails, the rollback in
				// finally also undoes the audit record written above.
				PersistentObjectManager.getPom().insert(eventInfo, null, null);
			}
			
			trx.commit();
			// Nulling trx marks the commit as done, so finally rolls back only when an exception
			// left the try block before this point.
			trx = null;
			
			if ( logger.isDebugEnabled() ) { logger.debug("   persistEvent - OUT: " ); }
			
		} catch ( WTPropertyVetoException e ) {
			// Property veto failures from the setters are wrapped in WTException, and the
			// transaction is still rolled back in finally.
			throw new WTException(e);
		} 
		finally {
            if ( trx != null ) {
	             trx.rollback();
	        }
			SessionServerHelper.manager.setAccessEnforced( enforce );
        }
		return audit;
	}

	protected WTCollection persistMultiObjectEvent(final KeyedEvent event, final WTCollection allTargets)	throws WTException {
		
		if ( logger.isInfoEnabled() ) { logger.info("=> AssociateDisassociateAuditEventRecorder.persistMultiObjectEvent: " + event.getEventType()); }
		
		Transaction trx = new Transaction();
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			trx.start();
			
			// The parent writes the audit records for the targets, and this collection is what the
			// method returns; each record is visited below to reach its target.
			WTCollection auditRecordCollection = super.persistMultiObjectEvent(event, allTargets);
			int size = auditRecordCollection.size();
			// Sized to the record count, because each record adds at most one info object.
			WTCollection eventInfos = new WTArrayList(size);
			
			Iterator iter = auditRecordCollection.persistableIterator();
			while ( iter.hasNext() ) {
				AuditRecord audit = (AuditRecord) iter.next();
				Persistable operandObject = audit.getTargetReference().getObject();
				// A target that is not persistent only triggers diagnostics and a stack dump when
				// debug logging is on, and processing goes on either way.
				if ( ! PersistenceHelper.isPersistent(operandObject) && logger.isDebugEnabled() ){
                    logger.debug("    *** Non-persistent target object found in " + this.getClass().getSimpleName());
                    logger.debug("        Object: " + operandObject);
                    logger.debug("        Use the following stack trace to determine why:");
                    Thread.dumpStack();
                }
				// The delegate is looked up for each target separately, so when targets differ,
				// only some records may get an info object.
				StandardEventNotificationDelegate eventDelegate = event.getEventNotificationDelegate(operandObject, 2);
				logger.info("Multi Object Event Delegate for eventKey: " + event.getEventKey() + "; targetObject type: " + operandObject.getClass() + "--" + "\n" + eventDelegate);
				if ( eventDelegate instanceof AssociateDisassociateEventNotificationDelegate ) {
					AssociateDisassociateEventInfo eventInfo = AssociateDisassociateEventInfo.newAssociateDisassociateEventInfo();
					WTContext.getContext().getLocale();

					eventInfo.setPartInfo( ((AssociateDisassociateEventNotificationDelegate) eventDelegate).getPartInfo() );

					eventInfo.setRecord( audit );
					eventInfo.setDomainRef( audit.getDomainRef() );
				
					eventInfos.add(eventInfo);
				}
			}
			
			// All info objects are inserted in one call; when none were built, nothing is inserted
			// and the event is only logged.
			if ( ! eventInfos.isEmpty() ) {
			    PersistentObjectManager.getPom().insert(eventInfos, null, null);
			} else {
				if ( logger.isDebugEnabled() ) { logger.debug("There isn't an Event Delegate entry for event '" + event.getEventKey() + "' in service.properties, or no event target."); }
			}
			
			trx.commit();
			// As in the single-object path, a null trx tells finally to skip the rollback.
			trx = null;
			
			if ( logger.isDebugEnabled() ) { logger.debug("   persistMultiObjectEvent - OUT: " ); }
			
			return auditRecordCollection;
		} catch ( WTPropertyVetoException e ) {
			throw new WTException(e);
		} finally {
            if ( trx != null ) {
	             trx.rollback();
	        }
			// Restoring the saved setting here also covers the exception path, so access
			// enforcement is never left turned off.
			SessionServerHelper.manager.setAccessEnforced( enforce );
        }
	}
	
	
}
