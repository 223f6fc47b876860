/*
 * Records team membership changes for auditing. For each event the base recorder first writes the
 * audit record. Then one ModifyTeamEventInfo is built for each added or removed role-principal
 * pair reported by the event's notification delegate, and these are inserted in the same
 * transaction. persistEvent handles a single target, while persistMultiObjectEvent walks every
 * audit record the base returned; both build their detail rows through collectEventInfos. Both
 * turn access enforcement off for the duration and restore the earlier flag in finally. The
 * externalized form is a version long followed by the base recorder's data.
 */
package wt.audit.configaudit;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import wt.audit.AuditHelper;
import wt.audit.AuditRecord;
import wt.audit.eventinfo.ModifyTeamEventInfo;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.ModifyTeamEventNotificationDelegate;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.events.summary.ModifyTeamSummaryInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.org.WTPrincipalReference;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.project.Role;
import wt.session.SessionServerHelper;
import wt.team.RolePrincipalMap;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 *       This class is used to audit events like addition or removal of
 *       a participant (ModifyTeamEvents).
 *
 */

public class ModifyTeamEventRecorder extends DefaultAuditEventRecorder 
implements Externalizable {

    private static final String RESOURCE =
    "wt.audit.configaudit.configauditResource";

    /**
     * Class name reported in the InvalidClassException raised when a stream carries a different
     * externalization version.
     */
    private static final String CLASSNAME =
    ModifyTeamEventRecorder.class.getName() ;
    
    static final long serialVersionUID = 1;
    /**
     * Written first by writeExternal and checked first by readExternal, so a stream with any other
     * value is rejected before any base state is read.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1291886413086335401L;

    @Override
    public void writeExternal( ObjectOutput output ) throws IOException {
        // The version must precede the base data so that readExternal can check it before handing
        // the stream to the base class.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal( output );
    }

    @Override
    public void readExternal( ObjectInput input ) 
        throws IOException, ClassNotFoundException {
        long readUID = input.readLong();
        // A mismatch stops deserialization here instead of letting the base class read fields in
        // an unknown layout.
        if( readUID != EXTERNALIZATION_VERSION_UID ) {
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
     * implementation and then stores the team change details collected
     * from the event delegate of each target.
     */
    @Override
    protected WTCollection persistMultiObjectEvent(KeyedEvent event,
            WTCollection auditRecords) throws WTException {

	if (logger.isInfoEnabled()) {
	    logger.info("=> ModifyTeamEventRecorder.persistMultiObjectEvent: " +
		event.getEventType());
	}

        StandardEventNotificationDelegate delegate = null;
	WTCollection auditInfoRecords = null;
	Transaction tx = new Transaction();
	// setAccessEnforced returns the previous setting, and finally puts that value back, so the
	// caller's enforcement state survives both success and failure.
	boolean oldFlag =
	    SessionServerHelper.manager.setAccessEnforced(false);

        try {
            // The base audit records and the detail rows below share this transaction. If anything
            // throws before commit, tx is still non-null and finally rolls both back.
            tx.start();
	    //Call the base implementation.
	    auditRecords =
		super.persistMultiObjectEvent(event, auditRecords);

            int size = auditRecords.size();
            // The size is only a starting capacity, because one audit record can contribute zero
            // or several infos.
            auditInfoRecords = new WTArrayList(size);

            Iterator i = auditRecords.persistableIterator();
	    while (i.hasNext()) {
                AuditRecord auditRecord = (AuditRecord)i.next();
		Persistable target = (auditRecord.getTargetReference()).
		    getObject();

		// A non-persistent target is only reported in debug logging; its record is still processed
		// like the others.
		if ( ! PersistenceHelper.isPersistent(target) ) {

		    if (logger.isDebugEnabled()) {
			logger.debug("    *** Non-persistent target object found in " + this.getClass().getSimpleName() );
			logger.debug("        Object: " + target );
			logger.debug("        Use the following stack trace to determine why:" );
			Thread.dumpStack();
		    }
		}

		// The delegate is looked up per target, so targets in one event may get different delegate
		// types. A delegate that is not a ModifyTeamEventNotificationDelegate adds nothing.
		delegate = (StandardEventNotificationDelegate)
		    event.getEventNotificationDelegate(target,
			2);

		logger.info("Multi Object Event Delegate for eventKey: " + event.getEventKey() +
		    "; targetObject type: " + target.getClass() + "--\n" +
			delegate);

		auditInfoRecords.addAll(collectEventInfos(delegate, auditRecord));
	    }
	    // The insert is skipped when no target produced an info, for example when the delegates
	    // are of another type or list no added or removed pairs.
	    if (auditInfoRecords == null || auditInfoRecords.isEmpty()) {
		if (logger.isDebugEnabled()) {
		   logger.debug("There isn't an Event Delegate entry for event '" + event.getEventKey() + "' in " +
                                "service.properties, or no event target.");
                }
	    }
	    else {
		// Infos from all targets go to the store in one batch call.
		PersistentObjectManager.getPom().insert(auditInfoRecords,null,null);
	    }

            tx.commit();
            // Clearing tx marks success, so finally does not roll back a transaction that has
            // already been committed.
            tx = null;

	    if (logger.isDebugEnabled()) {
	       logger.debug("   persistMultiObjectEvent - OUT: " );
	    }
	}
	finally {
	    if (tx != null) tx.rollback();
	    // reset access control
	    SessionServerHelper.manager.setAccessEnforced(oldFlag);
	}
        return auditRecords;
    }

    /*
     *  Generate audit records for Single Object Events
     * In this case generate audit records for ModifyTeamEvents
     */
    @Override
    protected AuditRecord persistEvent(KeyedEvent event) throws WTException {
        // The target is cast directly, so a single object event must carry a Persistable.
        Persistable t = (Persistable) event.getEventTarget();

	if (logger.isInfoEnabled()) {
	    logger.info("=> ModifyProdStructureEventRecorder.persistEvent: " +
		event.getEventType() + ", object = " + AuditHelper.getOid(t));
	}

        StandardEventNotificationDelegate delegate = null;
	AuditRecord auditRecord = null;
	Transaction tx = new Transaction();
	boolean oldFlag =
	    SessionServerHelper.manager.setAccessEnforced(false);

        try {
            tx.start();

	    // The delegate is fetched before the base record is written, but its data is used only
	    // once super.persistEvent has returned the record the infos must point to.
	    delegate = (StandardEventNotificationDelegate)
		event.getEventNotificationDelegate(t,
		    2);
	    logger.info("Single Object Event Delegate for eventKey: " +
		event.getEventKey() + "; targetObject type: " +
		t.getClass() + "--\n" + delegate);

	    auditRecord = super.persistEvent(event);
	    WTCollection auditInfoRecords = collectEventInfos(delegate,
		    auditRecord);

	    if (auditInfoRecords == null || auditInfoRecords.isEmpty()) {
		if (logger.isDebugEnabled()) {
		   logger.debug("There isn't an Event Delegate entry for event '" + event.getEventKey() + "' in " +
                		"service.properties, or no event target.");
		}
	    }
	    else {
		PersistentObjectManager.getPom().insert(auditInfoRecords,null,null);
	    }

            tx.commit();
            tx = null;

	    if (logger.isDebugEnabled()) {
	       logger.debug("   persistEvent - OUT: ");
	    }
	}
	finally {
	    if (tx != null) tx.rollback();
	    // reset access control
	    SessionServerHelper.manager.setAccessEnforced(oldFlag);
	}
        return auditRecord;
    }

    /*
     * This method collects the ModifyTeamEventInfo objects for the
     * event passed in
     */
    private WTCollection collectEventInfos(StandardEventNotificationDelegate delegate,
	AuditRecord auditRecord ) throws WTException {
	Locale locale;
	// The method always returns a collection. It is empty when the delegate is not a
	// ModifyTeamEventNotificationDelegate, so callers need only the isEmpty check.
	WTCollection auditInfoRecords = new WTArrayList();

	if (delegate instanceof ModifyTeamEventNotificationDelegate) {
            try{
                // The current context's locale sets the language of the role display names stored
                // in each info.
                locale = WTContext.getContext().getLocale();

	    //Retrieve data from extended events based on what delegate we got
	    ModifyTeamEventNotificationDelegate eventDelegate =
		(ModifyTeamEventNotificationDelegate)delegate;
            ModifyTeamSummaryInfo summInfo =
                eventDelegate.getRolePrincipalMap();
	    // A null list is skipped. For example, two added pairs and one removed pair give three
	    // infos: two ADD_PARTICIPANT entries followed by one REMOVE_PARTICIPANT entry.
	    ArrayList pmsAdded = summInfo.getRolePrincipalsAdded();
	    ArrayList pmsRemoved = summInfo.getRolePrincipalsRemoved();
            RolePrincipalMap pm;

	    if (pmsAdded != null) {
		for(Iterator it = pmsAdded.iterator(); it.hasNext(); ) {
		    pm = (RolePrincipalMap)it.next();
		    ModifyTeamEventInfo teamEventInfo =
			ModifyTeamEventInfo.newModifyTeamEventInfo();

		    // A null map entry still produces an info with opcode, domain and record set, but with
		    // no role or principal name.
		    if (pm != null) {
			Role role = pm.getRole();
			WTPrincipalReference prp = pm.getPrincipalParticipant();
			if (role != null) {
			    teamEventInfo.setRole(role.getDisplay(locale));
			}
			else {
			    // A missing role or principal is stored as an empty string rather than left unset.
			    teamEventInfo.setRole("");
			}
			if (prp != null) {
			    teamEventInfo.setPrincipalName(prp.getUniqueDisplayIdentifier());
			}
			else {
			    teamEventInfo.setPrincipalName("");
			}
		    }

		    // The opcode is a fixed literal, so stored values compare the same whatever the
		    // locale.
		    teamEventInfo.setOpcode("ADD_PARTICIPANT"); //Don't internationalize
		    // The info takes the audit record's domain, so it sits in the same domain as the
		    // record it details.
		    teamEventInfo.setDomainRef(auditRecord.getDomainRef());
		    teamEventInfo.setRecord(auditRecord);

		    auditInfoRecords.add(teamEventInfo);
		}
	    }
	    // This loop builds removals exactly as additions are built above; only the opcode differs.
	    if (pmsRemoved != null) {
		for(Iterator it = pmsRemoved.iterator(); it.hasNext(); ) {
		    pm = (RolePrincipalMap)it.next();
		    ModifyTeamEventInfo teamEventInfo =
			ModifyTeamEventInfo.newModifyTeamEventInfo();
		    if (pm != null) {
			Role role = pm.getRole();
			WTPrincipalReference prp = pm.getPrincipalParticipant();
			if (role != null) {
			    teamEventInfo.setRole(role.getDisplay(locale));
			}
			else {
			    teamEventInfo.setRole("");
			}
			if (prp != null) {
			    teamEventInfo.setPrincipalName(prp.getUniqueDisplayIdentifier());
			}
			else {
			    teamEventInfo.setPrincipalName("");
			}

		    }
		    teamEventInfo.setOpcode("REMOVE_PARTICIPANT");  //Don't internationalize
		    teamEventInfo.setDomainRef(auditRecord.getDomainRef());
		    teamEventInfo.setRecord(auditRecord);

		    auditInfoRecords.add(teamEventInfo);
		}
	    }
            } catch( WTPropertyVetoException wtpve ) {
                // A veto from any setter is wrapped so the method declares only WTException. The
                // caller's finally then rolls back the open transaction.
                throw new WTException(wtpve);
            }
	}
	return auditInfoRecords;
    }
}
