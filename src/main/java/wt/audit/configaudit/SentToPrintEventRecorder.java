/*
 * Records sent-to-print audit events: the superclass stores the audit record or records, and then
 * one SentToPrintEventInfo is stored for each file entry, linked to its record and to that
 * record's domain. Each file entry is a four-string array holding the representation name, file
 * name, printer name and number of copies. The multi-object path reads these arrays from a
 * WTKeyedMap event target keyed by target object, while the single-object path gets them from a
 * SentToPrintEventNotificationDelegate. Both paths run inside one transaction with access
 * enforcement switched off. That transaction commits only at the end, rolls back on any earlier
 * exit, and always restores the caller's enforcement flag.
 */
package wt.audit.configaudit;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.List;

import wt.audit.AuditHelper;
import wt.audit.AuditRecord;
import wt.audit.eventinfo.SentToPrintEventInfo;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.SentToPrintEventNotificationDelegate;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.identity.IdentityFactory;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Adds no instance state, so externalized data is just the version long followed by whatever
 * DefaultAuditEventRecorder writes.
 */
public class SentToPrintEventRecorder extends DefaultAuditEventRecorder implements Externalizable
{
    private static final long serialVersionUID = 1L;
    /**
     * Written ahead of the superclass fields and compared on read, so changing this value makes
     * every stream written with the old value fail in readExternal.
     */
    public static final long EXTERNALIZATION_VERSION_UID =  7435667029696553083L;


    /** 
     * Write the object's data fields to the output stream.
     *
     * @param output the output stream
     * @throws IOException
     * @see ObjectOutputStream#writeObject
     * @serialData The fields are written in the following order:
     * <ul>
     * <li><code> long EXTERNALIZATION_VERSION_UID </code>&nbsp;&#151;&nbsp;
     * the Externalization Version Unique IDentifier for this
     * class.
     * <li><code> Externalizable </code> --- superclass data fields (
     * <code> DefaultAuditEventRecorder </code> )
     * </ul>
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // Write out our current version
        output.writeLong( EXTERNALIZATION_VERSION_UID );
 
        // Write out the superclass fields
        super.writeExternal( output );
    }

    /** 
     * Read the object's data fields from the input stream.
     *
     * @param input the input stream
     * @throws IOException
     * @throws ClassNotFoundException
     * @see ObjectInputStream#readObject
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    { 
        // Read in the version to which we will compare our local version
        long externalizationVersionUID = input.readLong();
        // On a mismatch the exception is thrown before super.readExternal, so none of the
        // superclass data is consumed from the stream.
        if ( externalizationVersionUID == EXTERNALIZATION_VERSION_UID )
        {
            // Read in the superclass fields
            super.readExternal( input );
        }
        else
            throw new InvalidClassException(
                SentToPrintEventRecorder.class.getName(),
                "Local class not compatible: " +
                "stream classdesc externalizationVersionUID=" +
                externalizationVersionUID + " local class externalizationVersionUID="
                + EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Call <code>DefaultAuditEventRecorder.persistMultiObjectEvent(...)</code> 
     * to store AuditRecord. Then store a {@link SentToPrintEventInfo}
     * for each file sent to print in any of the event target object(s).
     * 
     */
    @Override
    protected WTCollection persistMultiObjectEvent( final KeyedEvent theEvent, 
                                                    final WTCollection theAlternateTargets )
    throws WTException
    {
        // Read once so the whole call sees one value; the StringBuilder below is only created when
        // this is true, and a level change in mid-loop would otherwise leave later appends with a
        // null builder.
        final boolean DEBUG = logger.isDebugEnabled();
 
        if( DEBUG )
        {
            logger.debug( "=> SentToPrintEventRecorder.persistMultiObjectEvent: "
                          + theEvent.getEventType() );
        }
 
        Transaction trx = new Transaction();
        // Returns the previous enforcement setting, which the finally block puts back whether the
        // method returns or throws.
        boolean orig_enforce = SessionServerHelper.manager.setAccessEnforced( false );
        
        try
        {
            // The superclass store and the info insert share this transaction, so audit records
            // and their event infos are committed or rolled back together.
            trx.start();
            
            // Store AuditRecords - the call's back to our superclass method.
            WTCollection auditRecords = super.persistMultiObjectEvent( theEvent, theAlternateTargets );
            if( DEBUG )
            {
                logger.debug( "Number of AuditRecords created for Multi-Object Event of "
                              + theEvent.getEventKey() + ": " + auditRecords.size() );
            }
            
            // Get the map of target object(s) whose file(s) were sent to print
            Object eventTarget = theEvent.getEventTarget();
            // Only a WTKeyedMap target yields file lists: each key is a target object and each
            // value a List of String arrays. Any other target still commits the audit records, but
            // with no event info.
            if( WTKeyedMap.class.isInstance( eventTarget ) )
            {
                WTKeyedMap targets = (WTKeyedMap)eventTarget;
                if( DEBUG )
                {
                    logger.debug( "Number of target objects in Multi-Object Event of "
                                  + theEvent.getEventKey() + ": " + targets.size() );
                }

                // Create SentToPrintEventInfo object(s) for the event target object(s) 
                WTCollection slInfos = new WTArrayList();
 
                Persistable target = null;  // Declare here to provide for debugging
                String dispName = null;     // ditto
                // Each record is paired with its target through getTargetReference, and that
                // target is then used as the key into the event's map.
                Iterator recIter = auditRecords.persistableIterator();  // There's an AuditRecord
                while( recIter.hasNext() )                              // per event target object
                {
                    AuditRecord record =  (AuditRecord)recIter.next();
                    target = record.getTargetReference().getObject();
                    if( DEBUG )
                    {
                        dispName = IdentityFactory.getDisplayIdentifier( target ).toString();
                    }
                    // Null when the map has no entry for this target; both null and empty lists
                    // skip info creation and only log when debugging.
                    List auditRepFileInfo = (List)targets.get( target );  
                    if( auditRepFileInfo != null && !auditRepFileInfo.isEmpty() )
                    {
                        StringBuilder sb = null;
                        if( DEBUG )
                        {
                            sb = new StringBuilder();
                            // Picks the wording for the log line: a list of 1 gives "1 file was
                            // sent to print...", and a list of 3 gives "3 files were sent to
                            // print...".
                            if( auditRepFileInfo.size() == 1 )
                            {
                                sb.append( "1 file was " );
                            }
                            else
                            {
                                sb.append( auditRepFileInfo.size() );
                                sb.append( " files were " );
                            }
                            sb.append( "sent to print from target object "
                                       + dispName + " in Multi-Object Event "
                                       + theEvent.getEventKey() + ":" );
                        }

                        // Every entry must hold at least four strings; a shorter array throws
                        // ArrayIndexOutOfBoundsException, which leaves trx uncommitted so the
                        // finally block rolls everything back.
                        Iterator fileIter = auditRepFileInfo.iterator();
                        while( fileIter.hasNext() )
                        {
                            // Create an event info object for each rep file of the target object

                            String fileEntry[] = (String[])fileIter.next();
                            if( DEBUG )
                            {
                                sb.append( "\n     [rep: <" );
                                sb.append( fileEntry[0] );
                                sb.append( "> file: <" );
                                sb.append( fileEntry[1] );
                                sb.append( "> printer: <" );
                                sb.append( fileEntry[2] );
                                sb.append( "> copies: <" );
                                sb.append( fileEntry[3] );
                                sb.append( ">]" );
                                sb.append( "\n" );
                            }

                            SentToPrintEventInfo info = SentToPrintEventInfo.newSentToPrintEventInfo();

                            info.setRepresentationName( fileEntry[0] );
                            info.setRepresentationFileName( fileEntry[1] );
                            info.setPrinterName( fileEntry[2] );
                            info.setNumberOfCopies( fileEntry[3] );

                            // The info takes both its record link and its domain reference from
                            // the audit record it belongs to.
                            info.setRecord( record );
                            info.setDomainRef( record.getDomainRef() );
                            slInfos.add( info );
                        }  // end fileIter while

                        if( DEBUG )
                        {
                            logger.debug( sb.toString() );
                        }
                    }
                    else if( DEBUG )
                    {
                        logger.debug( "No file was sent to print from target object "
                                      + dispName + " in Multi-Object Event "
                                      + theEvent.getEventKey() );
                    }
                }
                
                // All infos gathered across every target go in one bulk insert, which is skipped
                // when none were built.
                if( !slInfos.isEmpty() )
                {
                    ((PersistentObjectManager)PersistentObjectManager.getPom()).insert( slInfos, null, null );
                }
                else if( DEBUG )
                {
                        logger.debug( "No event info for target objects in Multi-Object Event "
                                      + theEvent.getEventKey() );
                }
            }
            else if( DEBUG )
            {
                logger.debug( "Not a valid event target for Multi-Object Event "
                              + theEvent.getEventKey()
                              + "; event target class: "
                              + eventTarget.getClass() );
            }

            // Clearing trx after the commit is what stops the finally block from rolling back a
            // transaction that succeeded.
            trx.commit();
            trx = null;
            
            if( DEBUG )
            {
                logger.debug( "   persistMultiObjectEvent - OUT: " );
            }

            // Returns the superclass's records unchanged, whether or not any event info was
            // stored.
            return auditRecords;
        }
        catch( WTPropertyVetoException theException )
        {
            // Wrapped so callers only see WTException; trx is still non-null here, so the finally
            // block rolls back.
            throw new WTException( theException );
        }
        finally
        {
            // The nested try makes sure access enforcement is restored even when rollback itself
            // throws.
            try
            {
                if( trx != null )
                {
                    trx.rollback();
                }
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced( orig_enforce );
            }
        }
    }

    /**
     * Call the superclass <code>persistEvent(...)</code>
     * to store AuditRecord. Then store a {@link SentToPrintEventInfo}
     * for each file sent to print in the event target.
     */
    @Override
    protected AuditRecord persistEvent( final KeyedEvent theEvent )
    throws WTException
    {
        final boolean DEBUG = logger.isDebugEnabled();

        // The single-object event target must be a Persistable; any other type fails this cast
        // before a transaction is started or enforcement is changed.
        Persistable target = (Persistable)theEvent.getEventTarget();
        if( DEBUG )
        {
            logger.debug( "=> SentToPrintEventRecorder.persistEvent: "
                          + theEvent.getEventType() + ", object = "
                          + AuditHelper.getOid( target ) );
        }

        Transaction trx = new Transaction();
        boolean orig_enforce = SessionServerHelper.manager.setAccessEnforced( false );
        
        try
        {
            trx.start();
           
            // The delegate is fetched before the superclass stores the record, and both steps run
            // inside the same transaction.
            StandardEventNotificationDelegate delegate = 
                (StandardEventNotificationDelegate)theEvent.getEventNotificationDelegate(
                                target,
                                2 );
            if( DEBUG )
            {
                logger.debug( "Single Object Event Delegate for eventKey: "
                              + theEvent.getEventKey() + "; targetObject type: "
                              + target.getClass() + "--\n" + delegate );
            }

            // Store the AuditRecord
            AuditRecord record = super.persistEvent( theEvent );
            
            // Create a SentToPrintEventInfo object for each file
            // that was sent to print.
            WTCollection slInfos = new WTArrayList();
            // Only this delegate type supplies the file list; for any other delegate the audit
            // record is still committed, but with no event info.
            if( SentToPrintEventNotificationDelegate.class.isInstance( delegate ) )
            {
                String[] fileInfo;  // [0]: rep name, [1]: rep file name, [2]: printer name, [3]: number of copies
                Iterator fileInfoIter = ((SentToPrintEventNotificationDelegate)delegate).getFilesSentToPrint().iterator();
                while(fileInfoIter.hasNext())
                {
                    // Same four-element layout as the multi-object path; fewer elements throw and
                    // cause a rollback of the stored record.
                    fileInfo = (String[])fileInfoIter.next();

                    SentToPrintEventInfo info = SentToPrintEventInfo.newSentToPrintEventInfo();

                    info.setRepresentationName( fileInfo[0] );
                    info.setRepresentationFileName( fileInfo[1] );
                    info.setPrinterName( fileInfo[2] );
                    info.setNumberOfCopies( fileInfo[3] );

                    info.setRecord( record );
                    info.setDomainRef( record.getDomainRef() );
                    slInfos.add( info );
                }
                
                // An empty file list leaves only the audit record stored and logs a debug note.
                if( !slInfos.isEmpty() )
                {
                    ((PersistentObjectManager)PersistentObjectManager.getPom()).insert( slInfos, null, null );
                }
                else
                {
                    if( DEBUG )
                    {
                        logger.debug( "There isn't an Event Delegate entry for event '" +
                                    theEvent.getEventKey() +
                                    "' in service.properties, or no event target." );
                    }                
                }
            }
            else
            {
                if( DEBUG )
                {
                    logger.debug( delegate.getClass().getName()
                                  + " isn't a valid Event Delegate for event '"
                                  + theEvent.getEventKey()
                                  + "' in service.properties, or no event target." );
                }
            }
            
            // After the commit trx is cleared so the finally block does not roll back this work.
            trx.commit();
            trx = null;
            
            if( DEBUG )
            {
                logger.debug( "   persistEvent - OUT: " );
            }

            return record;
        }
        catch( WTPropertyVetoException theException )
        {
            throw new WTException( theException );
        }
        finally
        {
            // Same nested structure as the multi-object method, so the enforcement flag is
            // restored even if rollback fails.
            try
            {
                if( trx != null )
                {
                    trx.rollback();
                }
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced( orig_enforce );
            }
        }
    }
}
