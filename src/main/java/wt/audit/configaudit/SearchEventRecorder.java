package wt.audit.configaudit;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

import wt.audit.AuditHelper;
import wt.audit.AuditRecord;
import wt.audit.eventinfo.SearchEventInfo;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.SearchEventNotificationDelegate;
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
 * Recorder for search events.
 * Stores the audit record for the event and, when the target's event
 * notification delegate is a {@link SearchEventNotificationDelegate},
 * a {@link SearchEventInfo} holding the search criteria.
 */
public class SearchEventRecorder extends DefaultAuditEventRecorder implements Externalizable
{
    //
    // Constants ======================================================================
    //
    /** The logger resource bundle */
    private static final String RESOURCE =
        "wt.audit.configaudit.configauditResource";
    /** The object's class name for logging */
    private static final String CLASSNAME = SearchEventRecorder.class.getName();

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
     * Instantiates a new SearchEventRecorder.
     */
    public SearchEventRecorder()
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
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // The version is written before the superclass fields, and readExternal reads it back
        // first. Changing this order or the constant makes every stream written earlier fail to
        // load.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }


    /**
     * Read the object's data fields from the input stream.
     * 
     * @param  input the input stream
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        // Read in the version to which we will compare our local version
        long externalizationVersionUID = input.readLong();
        // On a mismatched version this throws before any superclass field is read, so no partly
        // filled object is produced.
        if (externalizationVersionUID == EXTERNALIZATION_VERSION_UID) {
            // Read in the superclass fields
            super.readExternal( input );
        } else {
            throw new InvalidClassException(
                CLASSNAME,"Local class not compatible: "
                + "stream classdesc externalizationVersionUID=" +
                externalizationVersionUID + " local class externalizationVersionUID="
                + EXTERNALIZATION_VERSION_UID);
        }
    }

    //
    // Protected Methods===============================================================
    //
    /**
     * Call <code>DefaultAuditEventRecorder.persistMultiObjectEvent(...)</code> 
     * to store the AuditRecords. Then for each record whose target has a
     * {@link SearchEventNotificationDelegate}, store a {@link SearchEventInfo}
     * with its search criteria.
     */
    @Override
    protected WTCollection persistMultiObjectEvent( final KeyedEvent theEvent, 
                                                    final WTCollection theAlternateTargets )
    throws WTException
    {
        if( logger.isInfoEnabled() )
        {
            logger.info( "=> SearchEventRecorder.persistMultiObjectEvent: "
                         + theEvent.getEventType() );
        }
 
        // The audit records and their search infos are written in one transaction, so a failure
        // while storing the infos also discards the records.
        Transaction trx = new Transaction();
        // Access enforcement is switched off for the whole save and the previous value kept. This
        // happens before the try, so the finally block restores it on every exit path.
        boolean orig_enforce = SessionServerHelper.manager.setAccessEnforced( false );
        
        try
        {
            trx.start();
            
            // Store AuditRecords - the call's back to our superclass method.
            WTCollection records = super.persistMultiObjectEvent( theEvent, theAlternateTargets );

            // Create our SearchEventInfo objects, then store them to the database.
            int numRecs = records.size();
            // Sized for the largest case of one info per record. Targets whose delegate is not a
            // search delegate add nothing.
            WTCollection infos = new WTArrayList( numRecs );
            Iterator recIter = records.persistableIterator();
            while( recIter.hasNext() )
            {
                AuditRecord record =  (AuditRecord)recIter.next();
                Persistable target = record.getTargetReference().getObject();
                
                // A non-persistent target is only reported, and only when debug logging is on.
                // Processing continues, and an info is still built for it if its delegate
                // qualifies.
                if ( ! PersistenceHelper.isPersistent( target )
                     && logger.isDebugEnabled() )
                {
                    logger.debug( "    *** Non-persistent target object found in "
                                  + this.getClass().getSimpleName() );
                    logger.debug( "        Object: " + target );
                    logger.debug( "        Use the following stack trace to determine why:" );
                    Thread.dumpStack();
                }
                
                // The delegate is resolved per record target, so one event can mix targets with
                // and without search criteria.
                StandardEventNotificationDelegate delegate = 
                    theEvent.getEventNotificationDelegate(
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
  
                // Only a search delegate carries criteria. With any other delegate, including
                // null, the record is kept without an info.
                if (delegate instanceof SearchEventNotificationDelegate)
                {
                    SearchEventInfo info = SearchEventInfo.newSearchEventInfo();
 
                    // Store the search criteria held by the search event's delegate.
                    info.setSearchCriteria( ((SearchEventNotificationDelegate)delegate).getSearchCriteria() );
                    info.setRecord( record );
                    info.setDomainRef( record.getDomainRef() );
                    infos.add( info );
                }
            }   // end  while
            
            // All infos are inserted in one call, and the call is skipped when no target had a
            // search delegate.
            if( !infos.isEmpty() )
            {
                ((PersistentObjectManager)PersistentObjectManager.getPom()).insert( infos, null, null );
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
            // Clearing the reference after commit tells the finally block not to roll back. Any
            // exception before this point leaves it set, so the transaction is rolled back.
            trx = null;
            
            if( logger.isDebugEnabled() )
            {
                logger.debug( "   persistMultiObjectEvent - OUT: " );
            }
            
            return records;
        }
        catch( WTPropertyVetoException theException )
        {
            // WTPropertyVetoException is checked and not declared by this method, so it is
            // wrapped. The finally block still rolls back and restores access enforcement.
            throw new WTException( theException );
        }
        finally
        {
            if( trx != null )
            {
                trx.rollback();
            }
            // Puts back the caller's access enforcement setting, whether it was on or off.
            SessionServerHelper.manager.setAccessEnforced( orig_enforce );
        }
    }

    /**
     * This method is used to get the audit record associated 
     * with the specified audit event and store it in the DB.
     * This method calls persistEvent() on the superclass and
     * records the search criteria info.
     *
     * @param theEvent The object which contains info about the event.
     * @return The audit record produced from this audit event.
     */
    @Override
    protected AuditRecord persistEvent( final KeyedEvent theEvent )
        throws WTException
    {
        // Single-object events must carry a Persistable target. Any other target type fails this
        // cast before a transaction is opened.
        Persistable target = (Persistable)theEvent.getEventTarget();
        
        String msg = "";  // Need space for info string building
        if( logger.isInfoEnabled() )
        {
            msg = "=> SearchEventRecorder.persistEvent: " + theEvent.getEventType() +
                ", object = " + AuditHelper.getOid( target );
            logger.info( msg );
        }
        
        Transaction   trx = new Transaction();
        boolean orig_enforce = SessionServerHelper.manager.setAccessEnforced( false );
        
        try
        {
            trx.start();
           
            // The delegate is looked up before the record is stored, and both steps run in the
            // transaction. If the info insert fails, the record is rolled back as well.
            StandardEventNotificationDelegate delegate = 
                theEvent.getEventNotificationDelegate(
                    target,
                    2 );

            if( logger.isInfoEnabled() )
            {
                msg = "Single Object Event Delegate for eventKey: "
                      + theEvent.getEventKey() + "; targetObject type: "
                      + target.getClass() + "--\n" + delegate;
                logger.info( msg );
            }

            // Create our SearchEventInfo object, then store it to the database.
            AuditRecord record = super.persistEvent( theEvent );
            
            // With any other delegate, the record is stored and returned without a search info.
            if (delegate instanceof SearchEventNotificationDelegate)
            {
                SearchEventInfo info = SearchEventInfo.newSearchEventInfo();
                info.setSearchCriteria( ((SearchEventNotificationDelegate)delegate).getSearchCriteria() );
                info.setDomainRef( record.getDomainRef() );
                info.setRecord( record );
                ((PersistentObjectManager)PersistentObjectManager.getPom()).insert( info, null, null );
            }
            
            trx.commit();
            // Cleared so the finally block skips the rollback after a successful commit.
            trx = null;
            
            if( logger.isDebugEnabled() )
            {
                logger.debug( "   persistEvent - OUT: " );
            }
            
            return record;
        }
        catch( WTPropertyVetoException pve )
        {
            throw new WTException( pve );
        }        
        finally
        {
            if( trx != null )
            {
                trx.rollback();
            }
            SessionServerHelper.manager.setAccessEnforced( orig_enforce );
        }
    }
}
