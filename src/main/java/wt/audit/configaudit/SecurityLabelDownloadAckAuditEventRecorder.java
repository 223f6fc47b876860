package wt.audit.configaudit;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import wt.access.SecurityLabeledDownloadAcknowledgment;
import wt.audit.AuditHelper;
import wt.audit.AuditRecord;
import wt.audit.eventinfo.SLDownloadAckEventInfo;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.SecurityLabelDownloadAckEventNotificationDelegate;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.pom.Transaction;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * This class records the security label download acknowledgements of an event.
 * For each event target it stores one audit record per download acknowledgement,
 * together with an {@link SLDownloadAckEventInfo} holding the security label,
 * its value and the localized acknowledgement text.
 * Only the multi-object method is supported.
 */
public class SecurityLabelDownloadAckAuditEventRecorder extends DefaultAuditEventRecorder
    implements Externalizable
{
    //
    // Constants ======================================================================
    //
    /** The logger resource bundle */
    private static final String RESOURCE =
        "wt.audit.configaudit.configauditResource";
    /** The object's class name for logging */
    private static final String CLASSNAME =
        SecurityLabelDownloadAckAuditEventRecorder.class.getName();

    //
    // Data Members ===================================================================
    //
    static final long serialVersionUID = 1L;

    /**
     * Externalization Version Unique IDentifier for this class.
     */
    public static final long EXTERNALIZATION_VERSION_UID =  1291886413086335401L;


    //
    // Constructors ===================================================================
    //

    /**
     * Instantiates a new SecurityLabelDownloadAckAuditEventRecorder
     */
    public SecurityLabelDownloadAckAuditEventRecorder()
    {
        super();
    }

    
    //
    // Public Accessors ===============================================================
    //

    /**
     * Write the object's data fields to the output stream.
     *
     * @param  output the output stream
     * @throws IOException
     * @serialData The fields are written in the following order:
     * <ul>
     * <li><code> long  EXTERNALIZATION_VERSION_UID </code>&nbsp;&#151;&nbsp;
     * the Externalization Version Unique IDentifier for this class.
     * <li><code> Externalizable </code> --- superclass (<code> DefaultAuditEventRecorder </code>)
     * data fields.
     * </ul>
     */
    @Override
    public void writeExternal( ObjectOutput output ) throws IOException
    {
        // The version goes first and the superclass fields follow; readExternal depends on this
        // order.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal( output );
    }


    /**
     * Read the object's data fields from the input stream.
     * 
     * @param  input the input stream
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    public void readExternal( ObjectInput input )
        throws IOException, ClassNotFoundException
    {
        // Read in the version to which we will compare our local version
        long externalizationVersionUID = input.readLong();
        // A mismatch throws before the superclass fields are read, so streams written with another
        // version are rejected.
        if ( externalizationVersionUID == EXTERNALIZATION_VERSION_UID )
        {
            // Read in the superclass fields
            super.readExternal( input );
        }
        else
        {
            throw new InvalidClassException(
                CLASSNAME,
                "Local class not compatible: " +
                "stream classdesc externalizationVersionUID=" +
                externalizationVersionUID + " local class externalizationVersionUID="
                + EXTERNALIZATION_VERSION_UID);
        }
    }

    //
    // Protected Methods===============================================================
    //
    
    /**
     * Saves all the AuditRecords. Returns a <code>WTKeyedMap</code> with 
     * target objects as keys, and a <code>WTList</code> of AuditRecords as the value.
     * 
     * @param theEvent {@link KeyedEvent} that is being audited.
     * @param theTargets {@link WTCollection} that contains all the event targets.
     * @return <code>WTKeyedMap</code> with target objects as keys, and <code>WTList</code>s of <code>AuditRecord</code>s as values.
     * @throws WTException when something goes wrong in persisting the Audit Records
     */
    private WTKeyedMap persistAuditEventRecords( final KeyedEvent theEvent, final WTCollection theTargets )
        throws WTException
    {
        // Every target gets an entry, even one that yields no records, so the caller can walk all
        // targets through this map.
        WTKeyedMap targetAuditInfo = new WTKeyedHashMap();

        // A null event or null targets give an empty map and store nothing.
        if( theEvent == null || theTargets == null )
        {
            logger.debug( "=> persistAuditEventRecords - event: " + theEvent +
            "; alternateTargets: " + theTargets );
            return targetAuditInfo;
        }

        if( logger.isInfoEnabled() )
        {
            logger.info( "=> persistAuditEventRecords: " + theEvent.getEventType() );
            logger.info( "   alternateTargets = " + showCollection( theTargets ) );
        }

        WTCollection records = new WTArrayList();

        //Save the original status.
        boolean orig_enforce = SessionServerHelper.manager.setAccessEnforced( false );

        // No transaction is opened here; the only caller starts one first. The caller has also
        // already switched access enforcement off, so the value saved above is false and the
        // restore in finally leaves enforcement off until the caller's own finally runs.
        try
        {
            //Create a audit record for each target.
            Persistable target;
            Iterator targetIter = theTargets.persistableIterator();
            while( targetIter.hasNext() )
            {
                target = (Persistable)targetIter.next();
                WTList auditRecords = new WTArrayList();
                targetAuditInfo.put( target, auditRecords );

                StandardEventNotificationDelegate delegate = null;

                delegate = (StandardEventNotificationDelegate)theEvent.getEventNotificationDelegate(
                    target,
                    2 );

                String msg = "";  // Need space for info string building
                if( logger.isInfoEnabled() )
                {
                    msg = "Multi Object Event Delegate for eventKey: "
                          + theEvent.getEventKey() + "; targetObject type: "
                          + target.getClass() + "--\n" + delegate;
                    logger.info( msg );
                }
                // With a download ack delegate, the target gets one record per acknowledgement.
                // Three acks give three records, and an empty ack list gives none.
                if( delegate instanceof SecurityLabelDownloadAckEventNotificationDelegate )
                {
                    SecurityLabelDownloadAckEventNotificationDelegate
                        slDownloadAckDelegate
                            = (SecurityLabelDownloadAckEventNotificationDelegate)delegate;
                    List slDownloadAcks = slDownloadAckDelegate.getSecurityLabelDownloadAcks();
                    if( logger.isInfoEnabled() )
                    {
                        logger.info( "Number of download acks: " + slDownloadAcks.size() );
                    }
                    // Create an Audit record for each download ack that should be recorded.
                    Iterator iter1 = slDownloadAcks.iterator();
                    while( iter1.hasNext() )
                    {
                        // Only the number of acks matters here. Their contents are written later
                        // by persistMultiObjectEvent, paired with these records by position.
                        iter1.next();
                        wt.audit.AuditRecord record = createAuditEvent( delegate, target );
                        
                        // Saving each audit record in a common list
                        records.add( record );

                        // Also saving references to all the audit records for the corresponding target object.
                        auditRecords.add( record );
                    }
                }
                else
                {
                    // Any other delegate, including null, yields exactly one record for the
                    // target.
                    wt.audit.AuditRecord record = createAuditEvent( delegate, target );
                    
                    // Saving each audit record in a common list
                    records.add( record );
                    auditRecords.add( record );
                    logger.debug( "The delegate for the target is not the expected type: "
                                + "SecurityLabelDownloadAckEventNotificationDelegate" );
                }
            }
            
            if( !records.isEmpty() )
            {
                // The records of all targets are stored in one call, which is skipped when there
                // are none.
                PersistenceHelper.manager.store( records );
            }
            else
            {
                logger.debug( "There are no event targets no AuditRecords were created ." );
            }

            if( logger.isDebugEnabled() )
            {
                logger.debug( "   persistAuditEventRecords - OUT: "
                              + showCollection( records ) );
            }
        }
        catch( Exception exp )
        {
            // Every exception, including a WTException, is wrapped in a new WTException. The
            // finally block still restores access enforcement.
            throw new WTException( exp );
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced( orig_enforce );
        }
        return targetAuditInfo;
    }

    /**
     * This is the single Object version of this method, but this recorder does not support it.
     * 
     * @param theEvent {@link KeyedEvent} that is being audited
     * @returns null
     */
    @Override
    protected AuditRecord persistEvent( final KeyedEvent theEvent )
        throws WTException
    {
        Persistable target = (Persistable)theEvent.getEventTarget();
        String msg = "";
        if( logger.isInfoEnabled() )
        {
            msg = "=> SecurityLabelDownloadAckAuditEventRecorder.persistEvent: "
                  + theEvent.getEventType() + ", object = "
                  + AuditHelper.getOid( target );
            logger.info( msg );
        }

        msg = "The single object method "
              + "SecurityLabelDownloadAckAuditEventRecorder.persistEvent() is not "
              + "supported for this recorder. The multi-object method "
              + "persistMultiObjectEvent() must be used instead.";
        logger.error( msg );
        // Returns null without storing anything or opening a transaction. Only the multi-object
        // method records these events.
        return null;
    }

    /**
     * Saves all the AuditRecords and corresponding target info.
     * 
     * @param theEvent {@link KeyedEvent} that is being audited
     * @param theAlternateTargets {@link WTCollection} that contains all the event targets.
     * @return <code>WTCollection</code> of the AuditRecords whose targets have a download ack delegate.
     * @throws WTException when security label download ack event info persistence goes wrong.
     */
    @Override
    protected WTCollection persistMultiObjectEvent( final KeyedEvent theEvent,
                                                    final WTCollection theAlternateTargets )
    throws WTException
    {
        WTCollection records = new WTArrayList();

        // A null event or null targets return an empty collection before any transaction is
        // opened.
        if( theEvent == null || theAlternateTargets == null )
        {
            logger.debug( "=> SecurityLabelDownloadAckAuditEventRecorder.persistMultiObjectEvent - event: "
                          + theEvent + "; alternateTargets:"
                          + theAlternateTargets );
            return records;
        }

        if( logger.isInfoEnabled() )
        {
            logger.info( "=> SecurityLabelDownloadAckAuditEventRecorder.persistMultiObjectEvent: " 
                         + theEvent.getEventType() );
        }

        Transaction trx = new Transaction();

        //Save the original status.
        boolean orig_enforce = SessionServerHelper.manager.setAccessEnforced( false );

        try
        {
            // Records and infos are written in one transaction, and persistAuditEventRecords opens
            // none of its own. If storing the infos fails, the records stored for every target are
            // rolled back.
            trx.start();

            String msg = "";  // Need space for info string building
            WTKeyedMap targetAuditInfo = persistAuditEventRecords( theEvent, theAlternateTargets );
            if( logger.isInfoEnabled() )
            {
                logger.info( "Number of AuditRecords: " + targetAuditInfo.size() );
            }
            WTCollection slEventInfos = new WTArrayList();

            Map.Entry entry;
            Set targetInfoSet = targetAuditInfo.entrySet();
            Object[] targetInfoArr = targetInfoSet.toArray();
            for( int indx = 0; indx < targetInfoSet.size(); indx++ )
            {
                entry = (Map.Entry)targetInfoArr[indx];
                Persistable target = ((WTKeyedMap.WTEntry)entry).getKeyAsPersistable();
                WTList auditRecords = (WTList)entry.getValue();
                if( logger.isInfoEnabled() )
                {
                    logger.info( "target: " + target + "; auditRecords: " + auditRecords );
                }

                // A non-persistent target is only reported, and only under debug logging. Its
                // records are still processed.
                if( !PersistenceHelper.isPersistent( target ) )
                {
                    if( logger.isDebugEnabled() )
                    {
                        logger.debug( "    *** Non-persistent target object found in "
                                      + this.getClass().getSimpleName() );
                        logger.debug( "        Object: " + target );
                        logger.debug( "        Use the following stack trace to determine why:" );
                        Thread.dumpStack();
                    }
                }

                // The delegate is looked up again here. Its ack list must be in the same order,
                // with at least as many entries, as when the records were created, because the
                // i-th record of a target is paired with its i-th ack.
                StandardEventNotificationDelegate delegate =
                    (StandardEventNotificationDelegate)theEvent.getEventNotificationDelegate(
                        target,
                        2 );

                if( logger.isInfoEnabled() )
                {
                    msg = "Multi Object Event Delegate for eventKey: "
                          + theEvent.getEventKey() + "; targetObject type: "
                          + target.getClass() + "--\n" + delegate;
                    logger.info( msg );
                }

                if( delegate instanceof SecurityLabelDownloadAckEventNotificationDelegate )
                {
                    SecurityLabelDownloadAckEventNotificationDelegate slEventDel =
                        (SecurityLabelDownloadAckEventNotificationDelegate)delegate;
                    // The ack text is localized with the current context's locale when it is
                    // recorded, and is stored as plain text from then on.
                    Locale locale = WTContext.getContext().getLocale();
                    List downloadAcks = slEventDel.getSecurityLabelDownloadAcks();
                    if( logger.isInfoEnabled() )
                    {
                        logger.info( "Number of downloadAcks: " + downloadAcks.size() );
                    }
                    // Create a download acknowledgement info entry for each download ack
                    Iterator ackIter;
                    int ackIndx = 0;
                    ackIter = auditRecords.persistableIterator();
                    while( ackIter.hasNext() )
                    {
                        wt.audit.AuditRecord tmp_record = (wt.audit.AuditRecord)ackIter.next();
                        // Only records of targets with an ack delegate reach the returned
                        // collection. Records of other targets are stored by
                        // persistAuditEventRecords but are not returned.
                        records.add( tmp_record );

                        // ackIndx starts at 0 for each target. With three records and three acks,
                        // record 0 gets ack 0, and so on; fewer acks than records throws and rolls
                        // everything back.
                        SecurityLabeledDownloadAcknowledgment downloadAck =
                            (SecurityLabeledDownloadAcknowledgment)downloadAcks.get( ackIndx++ );

                        SLDownloadAckEventInfo downloadAckEventInfo = SLDownloadAckEventInfo.newSLDownloadAckEventInfo();
                        downloadAckEventInfo.setSecurityLabel( downloadAck.getSecurityLabelName() );
                        downloadAckEventInfo.setSecurityLabelValue( downloadAck.getSecurityLabelValue() );
                        downloadAckEventInfo.setDownloadAckText( downloadAck.getLocalizableMessage().getLocalizedMessage( locale ) );
                        downloadAckEventInfo.setRecord( tmp_record );
                        downloadAckEventInfo.setDomainRef( tmp_record.getDomainRef() );
                        //Save each entry to store them in the database later.
                        slEventInfos.add( downloadAckEventInfo );
                    }
                }
                else
                {
                    logger.debug( "The delegate for the target is not the expected "
                                  + "type: SecurityLabelDownloadAckEventNotificationDelegate" );
                }
            }

            // All infos are stored in one call, which is skipped when no target had acks.
            if( !slEventInfos.isEmpty() )
            {
                PersistenceHelper.manager.store( slEventInfos );
            }
            else
            {
                if( logger.isDebugEnabled() )
                {
                    logger.debug( "There isn't an Event Delegate entry for event '" +
                                  theEvent.getEventKey() +
                                  "' in service.properties, or no event target." );
                }                
            }
 
            trx.commit();
            // Cleared so the finally block skips the rollback after a successful commit.
            trx = null;
            logger.debug( "   persistMultiObjectEvent - OUT: " );
        }
        catch( WTPropertyVetoException wte )
        {
            throw new WTException( wte );
        }
        finally
        {
            if( trx != null )
            {
                trx.rollback();
            }

            SessionServerHelper.manager.setAccessEnforced( orig_enforce );
        }
        
        return records;
    }
}
