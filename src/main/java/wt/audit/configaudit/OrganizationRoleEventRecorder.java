/*
 * Audits organization and container team events by storing one ModifyOrgRoleEventInfo for each
 * role the event carries, each linked to the audit record the base recorder writes, all inside one
 * transaction. Unlike the move and team recorders, it leaves access enforcement unchanged and uses
 * no notification delegate: the roles come straight from an NmOrganizationServiceEvent or a
 * ContainerTeamServiceEvent. Deserialization dispatches on a leading version long. The current
 * version reads the base state, the old format version reads nothing more, and other values go to
 * the base readVersion unless reached through a nested read.
 */
package wt.audit.configaudit;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

import wt.audit.AuditRecord;
import wt.audit.eventinfo.ModifyOrgRoleEventInfo;
import wt.events.KeyedEvent;
import wt.fc.EvolvableHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.team.ContainerTeamServiceEvent;
import wt.inf.team.NmOrganizationServiceEvent;
import wt.pds.PDSObjectInput;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 *       This class is used to audit the roles carried by organization
 *       and container team events.
 */

public class OrganizationRoleEventRecorder extends DefaultAuditEventRecorder 
implements Externalizable {

    private static final String RESOURCE =
    "wt.audit.configaudit.configauditResource";

    private static final String CLASSNAME =
    OrganizationRoleEventRecorder.class.getName() ;

    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = 1291886413086335401L;
    /**
     * A stream version that readOldVersion accepts without reading any further data.
     */
    protected static final long OLD_FORMAT_VERSION_UID =  6392481403637841670L;

    /**
     * boolean flag, read from the wt.audit.verbose property
     */
    private static final boolean VERBOSE;

    /* Initialize variables. */
    static {
        // Any failure while loading properties aborts class initialization through
        // ExceptionInInitializerError, so the class never runs with an unset flag.
        try {
            // Defaults to false when the property is absent.
            VERBOSE = (WTProperties.getLocalProperties()).getProperty("wt.audit.verbose", false);
        }
        catch (Throwable exception) {
            exception.printStackTrace(System.err);
            throw new ExceptionInInitializerError(exception);
        }
    }

    @Override
    public void writeExternal( ObjectOutput output ) throws IOException {
        // The version leads so that readVersion can choose the layout before anything else is
        // read.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal( output );
    }

    @Override
    public void readExternal( ObjectInput input )
    throws IOException, ClassNotFoundException {
        // The version is consumed here and passed on; readVersion decides what, if anything,
        // follows it.
        readVersion( this, input, input.readLong(), false, false );
    }

    protected boolean readVersion( final OrganizationRoleEventRecorder obj, final ObjectInput input,
                                long versionID, boolean calledByChild,
                                boolean calledByParent )
    throws IOException, ClassNotFoundException {
        // For the current version, this branch reads the base state and returns true.
        if( versionID ==  EXTERNALIZATION_VERSION_UID ) {
            return readVersion1291886413086335401L( input, versionID, calledByParent );
        } else {
            boolean success = readOldVersion( input, versionID, calledByChild, calledByParent );
            // For PDS streams, any non-current version requests a rewrite of the evolved blobbed
            // object, whatever the read result.
            if( input instanceof PDSObjectInput ) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return success;
        }

    }

    private boolean readOldVersion( final ObjectInput input, final long oldVersionID,
                            boolean calledByChild, boolean calledByMidTier )
        throws IOException, ClassNotFoundException {

        // The old format carries nothing after its version, so the read ends here successfully.
        if ( oldVersionID ==  OLD_FORMAT_VERSION_UID  ) {
            return true;
        } else {

            // On the nested read that follows a successful base read, an unknown version is fatal
            // instead of being handed to the base again, which ends the chain.
            if ( calledByMidTier ) {
                throw new InvalidClassException( CLASSNAME,
                    "Local class not compatible: stream classdesc externalizationVersionUID="+ oldVersionID +
                    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
            } else {

                // The base class interprets the unknown version itself; the false flags make this
                // a top-level read.
                boolean success =  super.readVersion( this , input, oldVersionID, false, false );
                // After a successful base read, a second version long describes this class's own
                // part. It is read with calledByParent true, so the current version skips
                // super.readExternal, since the base part is already consumed. The one literal
                // version excluded here has no trailing part.
                if( !calledByChild && success && oldVersionID != -5926240337116637204L ) {
                    long iD = input.readLong();
                    readVersion( this, input, iD, false, true );
                }
                return success;
            }
        }
    }


    /**
     * Records the roles of an organization or container team event
     * together with its audit record.
     */
    @Override
    protected AuditRecord persistEvent(KeyedEvent event) throws WTException {
        ArrayList modRoles = null;
        NmOrganizationServiceEvent orgEvent = null;
        ContainerTeamServiceEvent containerEvent = null;
        ModifyOrgRoleEventInfo modRoleEventInfo;
        WTCollection auditInfoRecords;

	if (logger.isDebugEnabled()) {
	    logger.debug(">> OrganizationRoleEventRecorder.persistEvent: " + event.getEventType());
	}

        Transaction tx = new Transaction();

        try {
            // The base audit record and the role infos commit together; a failure before commit
            // leaves tx set for rollback in finally.
            tx.start();

	    // The record is written first, because every role info references it and copies its
	    // domain.
	    AuditRecord auditRecord = super.persistEvent(event);

	    // The roles come from whichever of the two event types was received.
	    if (event instanceof NmOrganizationServiceEvent) {
              orgEvent = (NmOrganizationServiceEvent)event;
              modRoles = orgEvent.getRoles();
            }
            else if (event instanceof ContainerTeamServiceEvent) {
              containerEvent = (ContainerTeamServiceEvent) event;
              modRoles = containerEvent.getRoles();
            }

            auditInfoRecords = new WTArrayList(modRoles.size());
            // Example: an event with three roles yields three infos sharing one record and one
            // domain.
            for (Iterator it = modRoles.iterator(); it.hasNext(); ) {
                Role role = (Role)it.next();
                modRoleEventInfo = ModifyOrgRoleEventInfo.newModifyOrgRoleEventInfo();
                modRoleEventInfo.setRole(role);
                modRoleEventInfo.setRecord(auditRecord);
                modRoleEventInfo.setDomainRef(auditRecord.getDomainRef());
                auditInfoRecords.add(modRoleEventInfo);
            }

            // Every role info is inserted in one call inside the open transaction.
            PersistentObjectManager.getPom().insert(auditInfoRecords,null,null);
            tx.commit();
            // Setting tx to null marks the commit as done, so finally skips the rollback.
            tx = null;

	    logger.debug("<< OrganizationRoleEventRecorder.persistEvent");

            return auditRecord;
	}
	catch (WTPropertyVetoException wtpve) {
	    // A setter veto is rethrown as a WTException; tx is still set, so finally rolls back.
	    throw new WTException(wtpve);
	}
	finally {
	    if (tx != null) tx.rollback();
	}
    }

    private boolean readVersion1291886413086335401L( final ObjectInput input,
                                          long versionID, boolean calledByParent )
    throws IOException, ClassNotFoundException {
        // When reached through the nested read, the base state has already been consumed and must
        // not be read again.
        if( !calledByParent ) {
            super.readExternal( input );
        }
        return true;
    }
}
