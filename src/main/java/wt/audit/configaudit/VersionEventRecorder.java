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
import wt.audit.eventinfo.VersionEventInfo;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.events.eventNotificationDelegates.VersionEventNotificationDelegate;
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

/**
 * Audit recorder that adds at most one VersionEventInfo per audit record, holding the localized
 * source-object identity from a VersionEventNotificationDelegate. Both persist paths run in a
 * single transaction with access enforcement turned off.
 */
public class VersionEventRecorder extends DefaultAuditEventRecorder implements Externalizable
{
  static final long serialVersionUID = 1L;
  /**
   * The ResourceBundle used by the audit package.
   **/
  private static final String RESOURCE = "wt.audit.configaudit.configauditResource";
  /**
   * Names this class in the InvalidClassException that readExternal throws when the stream's
   * externalization version differs from EXTERNALIZATION_VERSION_UID.
   */
  private static final String CLASSNAME = VersionEventRecorder.class.getName();

  /**
   * Version ID written ahead of the externalized form of this class.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 1291886413086335401L;

  /**
   * Writes the externalization version followed by the superclass state.
   * <P>
   * @param out      the <code>ObjectOutput</code> to write the object into.
   * @exception IOException Includes any I/O exceptions that may occur.
   */
  @Override
  public void writeExternal (ObjectOutput out)
    throws IOException
  {
    // Write out the XM externalization version
    out.writeLong (EXTERNALIZATION_VERSION_UID);
    // Pass the externalization along to the superclass
    super.writeExternal (out);
  }

  /**
   * Reads the object from the data input stream in the form written by
   * writeExternal.
   * <P>
   * @param in      the <code>ObjectInput</code> to read the object from.
   * @exception IOException Includes any I/O exceptions that may occur.
   * @exception ClassNotFoundException Should not occur, I/O only.
   */
  @Override
  public void readExternal (ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // Read the XM externalization version
    long in_xm_version = in.readLong ();
    // Check to make sure the versions match. If they do, continue reading in.
    if (in_xm_version == EXTERNALIZATION_VERSION_UID)
    {
      // Pass the externalization along to the superclass
      super.readExternal (in);
    }
    else
    {
      // If the read-in object version doesn't match the in-code object
      // version, throw an exception.
      throw new InvalidClassException (CLASSNAME,
                                       "Local class not compatible:" +
                                       " stream classdesc externalizationVersionUID=" +
                                       in_xm_version +
                                       " local class externalizationVersionUID=" +
                                       EXTERNALIZATION_VERSION_UID);
    }
  }

  /**
   * Persists a version event
   *
   */
  @Override
  protected WTCollection persistMultiObjectEvent(KeyedEvent event, WTCollection targetObjects)
    throws WTException
  {
    if(logger.isInfoEnabled())
    {
      logger.info("=> VersionEventRecorder.persistMultiObjectEvent: " + event.getEventType());
    }
    Transaction transaction = new Transaction();
    // Returns the previous enforcement state, which the finally block restores on every exit,
    // including a failure in transaction.start().
    boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
    try
    {
      transaction.start();
      // Runs inside the transaction, so a failure while inserting version info also rolls back
      // these audit records.
      WTCollection auditRecords = super.persistMultiObjectEvent(event, targetObjects);

      Persistable targetObject;
      int tSize = auditRecords.size();
      Iterator itr = auditRecords.persistableIterator();
      // Presized to the record count, since each record adds at most one VersionEventInfo.
      WTCollection eventInfoElements = new WTArrayList(tSize);
      while(itr.hasNext())
      {
        AuditRecord auditRecord = (AuditRecord) itr.next();
        VersionEventInfo versionEventElement;
        targetObject = auditRecord.getTargetReference().getObject();
        // report non-persistent targets with a stack trace when debugging
        if (!PersistenceHelper.isPersistent(targetObject) &&
              logger.isDebugEnabled())
        {
          logger.debug("    *** Non-persistent target object found in " +
              getClass().getSimpleName());
          logger.debug("        Object: " + targetObject);
          logger.debug("        Use the following stack trace to determine why:");
          // Processing continues for a non-persistent target; the stack dump only helps trace
          // where it came from.
          Thread.dumpStack();
        }
        StandardEventNotificationDelegate delegate = event.getEventNotificationDelegate(targetObject, 2);
        logger.info("Multi Object Event Delegate for eventKey: " + event.getEventKey()
                    + "; targetObject type: " + targetObject.getClass() + "--\n" + delegate);
        if (delegate instanceof VersionEventNotificationDelegate)
        {
          //create a VersionEventInfo entry
          versionEventElement = VersionEventInfo.newVersionEventInfo();
          WTContext ctx = WTContext.getContext();
          // The identity text is fixed in the locale of the context recording the event, not the
          // locale of whoever later reads it.
          Locale loc = ctx.getLocale();
          WTMessage msg = ((VersionEventNotificationDelegate) delegate).getSourceObjectIdentity();
          // A missing identity message is stored as an empty string rather than leaving the row
          // out.
          if (null != msg)
            versionEventElement.setSourceObjectIdentity(msg.getLocalizedMessage(loc));
          else
            versionEventElement.setSourceObjectIdentity("");
          versionEventElement.setRecord(auditRecord);
          versionEventElement.setDomainRef(auditRecord.getDomainRef());
          eventInfoElements.add(versionEventElement);
        }
      }//while
       // All rows go in one insert, which is skipped when no record's delegate was a
       // VersionEventNotificationDelegate.
       if (!eventInfoElements.isEmpty())
       {
         // persist the elements
         PersistentObjectManager.getPom().insert(eventInfoElements, null, null);
       }
       else
       {
         if (logger.isDebugEnabled())
         {
           logger.debug("There isn't an Event Delegate entry for event '" +
               event.getEventKey() + "' in service.properties, or no event target.");
         }
       }
       transaction.commit();
       // Clearing the reference after commit keeps the finally block from rolling back committed
       // work. Any exception before this point leaves it set and triggers rollback.
       transaction = null;
       if (logger.isDebugEnabled())
       {
         logger.debug("   persistMultiObjectEvent - OUT: ");
       }
       return auditRecords;
    }
    catch (WTPropertyVetoException propertyVetoException)
    {
      // A veto from a VersionEventInfo setter surfaces as WTException; the finally block still
      // rolls back and restores enforcement.
      throw new WTException(propertyVetoException);
    }
    finally
    {
      if(transaction != null)
      {
        transaction.rollback();
      }
      SessionServerHelper.manager.setAccessEnforced(isEnforced);
    }
  }

  /**
   * Single-target counterpart: writes one audit record through the superclass and, for a matching
   * delegate, one VersionEventInfo, all in one transaction.
   */
  @Override
  protected AuditRecord persistEvent(KeyedEvent event)
    throws WTException
  {
    // The event target must be Persistable; otherwise the cast fails before any transaction starts
    // or enforcement changes.
    Persistable targetObject = (Persistable) event.getEventTarget();
    if(logger.isInfoEnabled())
    {
      logger.info("=> VersionEventRecorder.persistEvent: " + event.getEventType() + ", object = " + AuditHelper.getOid(targetObject));
    }
    Transaction transaction = new Transaction();
    // disable access enforcement to allow the persist to take place
    boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
    try
    {
      transaction.start();
      VersionEventInfo versionEventElement;
      // The delegate is looked up before the audit record is written. A delegate of any other type
      // leaves only the audit record.
      StandardEventNotificationDelegate delegate = event.getEventNotificationDelegate(targetObject, 2);
      logger.info("Single Object Event Delegate for eventKey: " + event.getEventKey()
          + "; targetObject type: " + targetObject.getClass() + "--\n" + delegate);
      AuditRecord auditRecord = super.persistEvent(event);

      if (delegate instanceof VersionEventNotificationDelegate)
      {
        //create a VersionEventInfo entry
        versionEventElement = VersionEventInfo.newVersionEventInfo();
        WTContext ctx = WTContext.getContext();
        Locale loc = ctx.getLocale();
        WTMessage msg = ((VersionEventNotificationDelegate) delegate).getSourceObjectIdentity();
        if (null != msg)
          versionEventElement.setSourceObjectIdentity(msg.getLocalizedMessage(loc));
        else
          versionEventElement.setSourceObjectIdentity("");
        versionEventElement.setDomainRef(auditRecord.getDomainRef());
        versionEventElement.setRecord(auditRecord);
        // persist the VersionEventInfo into the database
        PersistentObjectManager.getPom().insert(versionEventElement, null, null);
      }
      transaction.commit();
      transaction = null;
      if (logger.isDebugEnabled())
      {
        logger.debug("   persistEvent - OUT: ");
      }
      return auditRecord;
    }
    catch (WTPropertyVetoException propertyVetoException)
    {
      throw new WTException(propertyVetoException);
    }
    finally
    {
      if(transaction != null)
      {
        transaction.rollback();
      }
      SessionServerHelper.manager.setAccessEnforced(isEnforced);
    }
  }
}
