/*
 * Records check-in audit events by adding, after the inherited recorder writes its standard audit
 * records, a CheckInEventInfo for each record whose event delegate is a
 * CheckinEventNotificationDelegate. That info holds the previous iteration's identity, localized
 * to the current context's locale. Both persistEvent and persistMultiObjectEvent wrap the
 * inherited record creation and the info insert in one Transaction with access enforcement off,
 * committing them together or rolling both back. Serialization prefixes the inherited fields with
 * a version stamp that is checked on read.
 */
package wt.audit.configaudit;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.Locale;

import wt.audit.AuditHelper;
import wt.audit.AuditRecord;
import wt.audit.eventinfo.CheckInEventInfo;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.CheckinEventNotificationDelegate;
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
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class CheckinEventRecorder extends DefaultAuditEventRecorder implements Externalizable
{
  private static final String RESOURCE = "wt.audit.configaudit.configauditResource";
  private static final String CLASSNAME = CheckinEventRecorder.class.getName();
  static final long serialVersionUID = 1L;
  /**
   * Checked against the first long of every stream read, so changing it breaks deserialization of
   * data written with the previous value.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 1291886413086335401L;

  public void writeExternal( ObjectOutput output ) throws IOException
  {
    // Must precede the inherited fields: readExternal consumes it before delegating the remaining
    // stream to the superclass.
    output.writeLong( EXTERNALIZATION_VERSION_UID );
    super.writeExternal( output );
  }

  public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException
  {
    long readUID = input.readLong();
    if ( readUID == EXTERNALIZATION_VERSION_UID )
    {
      super.readExternal( input );
    }
    else
    {
      // Rejects the stream before any inherited state is read.
      throw new InvalidClassException( CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + readUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }
  }

  @SuppressWarnings({"rawtypes", "unused"})
  protected WTCollection persistMultiObjectEvent( KeyedEvent keyedEvent, WTCollection targetObjects ) throws WTException
  {
    if ( logger.isInfoEnabled() )
    {
      logger.info( "=> CheckinEventRecorder.persistMultiObjectEvent: " + keyedEvent.getEventType() );
    }

    Transaction tx = new Transaction();
    // Saves the prior enforcement flag returned here so finally can put it back, even on failure.
    boolean scope = SessionServerHelper.manager.setAccessEnforced( false );
    try
    {
      tx.start();

      // call super to make standard AuditRecords
      WTCollection auditRecords = super.persistMultiObjectEvent( keyedEvent, targetObjects );

      // collect the event infos for the audit records
      int numAuditRecords = auditRecords.size();
      // Capacity equals the record count since each record yields at most one info.
      WTCollection newAuditInfos = new WTArrayList( numAuditRecords );
      Iterator auditRecIter = auditRecords.persistableIterator();
      while ( auditRecIter.hasNext() )
      {
        AuditRecord auditRecord = (AuditRecord)auditRecIter.next();
        Persistable targetObject = auditRecord.getTargetReference().getObject();

        // non-persistent targets are only reported when debugging
        if ( !PersistenceHelper.isPersistent( targetObject ) && logger.isDebugEnabled() )
        {
          logger.debug( "    *** Non-persistent target object found in " + getClass().getSimpleName() );
          logger.debug( "        Object: " + targetObject );
          logger.debug( "        Use the following stack trace to determine why:" );
          // Only logs; the loop still looks up a delegate for the non-persistent target.
          Thread.dumpStack();
        }

        // Looked up per target, so records of one event may differ in whether they receive an
        // info.
        StandardEventNotificationDelegate eventDelegate = keyedEvent.getEventNotificationDelegate( targetObject, 2 );

        logger.info( ("Multi Object Event Delegate for eventKey: " + keyedEvent.getEventKey() + "; targetObject type: " + targetObject.getClass() + "--\n" + eventDelegate) );

        if ( eventDelegate instanceof CheckinEventNotificationDelegate )
        {
          CheckInEventInfo eventInfo = CheckInEventInfo.newCheckInEventInfo();

          // The previous iteration identity is rendered once, now, in the current context's
          // locale.
          Locale locale = WTContext.getContext().getLocale();
          WTMessage msg = ( (CheckinEventNotificationDelegate)eventDelegate ).getPreviousIterationIdentity();

          if ( msg != null )
          {
            eventInfo.setPreviousIterationIdentity( msg.getLocalizedMessage( locale ) );
          }
          else
          {
            // No message means an empty string is stored instead of leaving the field unset.
            eventInfo.setPreviousIterationIdentity( "" );
          }

          // Ties the info to its audit record and to the same domain as that record.
          eventInfo.setRecord( auditRecord );
          eventInfo.setDomainRef( auditRecord.getDomainRef() );
          newAuditInfos.add( eventInfo );
        }
      }

      if ( !newAuditInfos.isEmpty() )
      {
        // One batch insert covers all infos. If none matched, the debug note is written instead,
        // and the standard records are still committed.
        PersistentObjectManager.getPom().insert( newAuditInfos, null, null );
      }
      else if ( logger.isDebugEnabled() )
      {
        logger.debug( "There isn't an Event Delegate entry for event '" + keyedEvent.getEventKey() + "' in service.properties, " + "or no event target." );
      }

      tx.commit();
      // Nulling tx tells finally the commit succeeded, so no rollback runs.
      tx = null;

      if ( logger.isDebugEnabled() )
      {
        logger.debug( "   persistMultiObjectEvent - OUT: " );
      }
      return auditRecords;
    }
    catch ( wt.util.WTPropertyVetoException wtpve )
    {
      // Setter vetoes become WTException; the rollback in finally still happens.
      throw new WTException( wtpve );
    }
    finally
    {
      if ( tx != null )
      {
        tx.rollback();
      }

      SessionServerHelper.manager.setAccessEnforced( scope );
    }
  }

  protected AuditRecord persistEvent( KeyedEvent event ) throws WTException
  {
    // Non-Persistable targets fail this cast before any transaction starts.
    Persistable target = (Persistable)event.getEventTarget();

    if ( logger.isInfoEnabled() )
    {
      logger.info( ("=> CheckinEventRecorder.persistEvent: " + event.getEventType() + ", object = " + AuditHelper.getOid( target )) );
    }

    // start transaction
    Transaction tx = new Transaction();
    // save the whole record as one transaction
    AuditRecord record = null;
    boolean scope = SessionServerHelper.manager.setAccessEnforced( false );
    try
    {
      tx.start();

      // Taken from the event target directly, not from the audit record's target reference as in
      // the multi-object path.
      StandardEventNotificationDelegate eventDelegate = event.getEventNotificationDelegate( target, 2 );

      logger.info( ("Single Object Event Delegate for eventKey: " + event.getEventKey() + "; targetObject type: " + target.getClass() + "--\n" + eventDelegate) );

      // populate standard AuditRecord
      record = super.persistEvent( event );

      // populate the CheckInEventInfo and add it to auditRecord
      if ( eventDelegate instanceof CheckinEventNotificationDelegate )
      {
        CheckInEventInfo eventInfo = CheckInEventInfo.newCheckInEventInfo();

        Locale locale = WTContext.getContext().getLocale();
        WTMessage msg = ( (CheckinEventNotificationDelegate)eventDelegate ).getPreviousIterationIdentity();

        if ( msg != null )
        {
          eventInfo.setPreviousIterationIdentity( msg.getLocalizedMessage( locale ) );
        }
        else
        {
          eventInfo.setPreviousIterationIdentity( "" );
        }

        eventInfo.setRecord( record );
        eventInfo.setDomainRef( record.getDomainRef() );

        // Inserted on its own in the transaction that also holds the record from super, so an
        // insert failure rolls back that record too.
        PersistentObjectManager.getPom().insert( eventInfo, null, null );
      }

      // commit
      tx.commit();
      tx = null;

      if ( logger.isDebugEnabled() )
      {
        logger.debug( "   persistEvent - OUT: " );
      }
      return record;
    }
    catch ( wt.util.WTPropertyVetoException wtpve )
    {
      throw new WTException( wtpve );
    }
    finally
    {
      if ( tx != null )
      {
        tx.rollback();
      }

      // Reinstates the access mode captured before the transaction started.
      SessionServerHelper.manager.setAccessEnforced( scope );
    }
  }
}
