/*
 * Stores a ModifySecurityLabelsEventInfo beside each audit record that the inherited recorder
 * writes for a security label change. The single-object and multi-object paths let the superclass
 * create the AuditRecords, find the notification delegate for each target, and build an info only
 * when the delegate is a ModifySecurityLabelsEventNotificationDelegate. The info keeps the
 * delegate's old security labels and links to the record and its domain. Both paths run in their
 * own Transaction with access enforcement off, committing on success and rolling back otherwise,
 * and then restore the earlier enforcement setting. Externalization writes a version number ahead
 * of the superclass state.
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
import wt.audit.eventinfo.ModifySecurityLabelsEventInfo;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.ModifySecurityLabelsEventNotificationDelegate;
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

public class ModifySecurityLabelsEventRecorder extends DefaultAuditEventRecorder
    implements Externalizable
{
    private static final String RESOURCE =
            "wt.audit.configaudit.configauditResource";
    private static final String CLASSNAME =
            ModifySecurityLabelsEventRecorder.class.getName();
    static final long serialVersionUID = 1;
    /**
     * Read back first by readExternal; any other value in the stream makes deserialization fail.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1291886413086335401L;

    /**
     * Externalizable deserialization calls this public no-argument constructor before
     * readExternal.
     */
    public ModifySecurityLabelsEventRecorder()
    {
    }

    public void writeExternal(ObjectOutput output)
            throws IOException
    {
        // The version is written ahead of the superclass fields so it can be checked before they
        // are read.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException
    {
        long serialVersionUID = input.readLong();
        // A mismatch throws InvalidClassException with both numbers and leaves the superclass
        // state unread.
        if(serialVersionUID==EXTERNALIZATION_VERSION_UID)
        {
            super.readExternal(input);
        }
        else
        {
            throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID="
                    + serialVersionUID +
                    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
    }

//------------------------------------------------------------------------------
// Modify SecurityLabels MULTI PLUGIN
//------------------------------------------------------------------------------
    protected WTCollection persistMultiObjectEvent (
        KeyedEvent event, WTCollection changeRecords)
        throws WTException
    {
        if (logger.isInfoEnabled())
        {
            logger.info(
                "=> ModifySecurityLabelsEventRecorder.persistMultiObjectEvent: "
                    + event.getEventType());
        }

        Transaction tr = new Transaction();
        // The returned earlier setting is put back in the finally block, so enforcement is off
        // only for the duration of this method.
        boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            tr.start();

            // Called after tr.start(), so the superclass work runs while this transaction is open.
            WTCollection auditRecords =
                super.persistMultiObjectEvent(event, changeRecords);

            int size = auditRecords.size();
            // Holds the ModifySecurityLabelsEventInfo objects, at most one for each record, which
            // is why the record count is used as the capacity.
            WTCollection modObjAccEvtInfos = new WTArrayList(size);

            Persistable targetObject;

            Iterator itr = auditRecords.persistableIterator();
            while (itr.hasNext())
            {
                AuditRecord auditRecord = (AuditRecord)itr.next();
                // The target is taken from each record, so every record is checked against the
                // delegate for its own object.
                targetObject = auditRecord.getTargetReference().getObject();

                // At debug level a non-persistent target only triggers logging and a stack dump;
                // processing continues.
                if(!PersistenceHelper.isPersistent(targetObject) &&
                        logger.isDebugEnabled())
                {
                    logger.debug(
                        "    *** Non-persistent target object found in " +
                        getClass().getSimpleName());
                    logger.debug("        Object: " + targetObject);
                    logger.debug("        Use the following stack trace " +
                        "to determine why:");
                    Thread.dumpStack();
                }

                // Fetch delegate
                StandardEventNotificationDelegate delegate =
                    event.getEventNotificationDelegate(targetObject, 2);

                logger.info(
                    "Multi Object Event Delegate for eventKey: " +
                    event.getEventKey() + "; targetObject type: " +
                    targetObject.getClass() + "--\n" + delegate);

                // Only Modify/SecurityLabels events are interesting
                if(delegate instanceof ModifySecurityLabelsEventNotificationDelegate)
                {
                    ModifySecurityLabelsEventInfo modSecLabelsInfo =
                        ModifySecurityLabelsEventInfo.newModifySecurityLabelsEventInfo();

                    // Only the old labels are taken from the delegate.
                    String oldSecurityLabels =
                        ((ModifySecurityLabelsEventNotificationDelegate)delegate).getOldSecurityLabels();
                    // A null value is stored as an empty string, so every info carries a non-null
                    // old-labels value.
                    if(oldSecurityLabels != null)
                    {
                        modSecLabelsInfo.setOldSecurityLabels(oldSecurityLabels);
                    }
                    else
                    {
                        modSecLabelsInfo.setOldSecurityLabels("");
                    }

                    modSecLabelsInfo.setRecord(auditRecord);
                    modSecLabelsInfo.setDomainRef(auditRecord.getDomainRef());
                    modObjAccEvtInfos.add(modSecLabelsInfo);
                }
            }

            // One batch insert covers all qualifying records; with none, nothing is inserted and
            // the else branch only logs.
            if(!modObjAccEvtInfos.isEmpty())
            {
                PersistentObjectManager.getPom()
                        .insert(modObjAccEvtInfos, null, null);
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("There isn't an Event Delegate entry for event '" +
                        event.getEventKey() + "' in service.properties, or no event target.");
                }
            }

            // Nulling tr after commit stops the finally block from rolling back; any earlier
            // exception leaves tr set, so the work is undone.
            tr.commit();
            tr = null;

            if (logger.isDebugEnabled()) {
              logger.debug("   persistMultiObjectEvent - OUT: ");
            }

            return auditRecords;
        }
        catch (WTPropertyVetoException e)
        {
            // Vetoes from the info setters are rethrown as WTException.
            throw new WTException(e);
        }
        finally
        {
            if (tr != null) {
              tr.rollback();
            }

            // Runs after both success and failure, so the caller's enforcement setting is always
            // put back.
            SessionServerHelper.manager.setAccessEnforced (isAccessEnforced);
        }
    }

//------------------------------------------------------------------------------
// Modify SecurityLabels SINGLE PLUGIN
//------------------------------------------------------------------------------
    protected AuditRecord persistEvent (KeyedEvent event)
        throws WTException
    {
        // The cast requires a Persistable target; any other target throws before the transaction
        // starts.
        Persistable targetObject = (Persistable)event.getEventTarget();

        if (logger.isInfoEnabled())
        {
            logger.info(
                "=> ModifySecurityLabelsEventRecorder.persistEvent: "
                    + event.getEventType() + ", object = " +
                    AuditHelper.getOid(targetObject));
        }

        Transaction tr = new Transaction();
        // Access checks stay off until the finally block restores the value returned here.
        boolean isAccessEnforced =
            SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            tr.start();

            // Fetch delegate
            StandardEventNotificationDelegate delegate =
                event.getEventNotificationDelegate(targetObject, 2);

            logger.info(
                "Single Object Event Delegate for eventKey: " +
                event.getEventKey() + "; targetObject type: " +
                targetObject.getClass() + "--\n" + delegate);

            // Get superclass to do all grunt work
            AuditRecord auditRecord =
                super.persistEvent(event);

            // Only Modify/SecurityLabels events are interesting
            if(delegate instanceof ModifySecurityLabelsEventNotificationDelegate)
            {
                // Only one info is built here, and it is inserted directly rather than through a
                // collection.
                ModifySecurityLabelsEventInfo modSecLabelsInfo =
                    ModifySecurityLabelsEventInfo.newModifySecurityLabelsEventInfo();

                String oldSecurityLabels =
                    ((ModifySecurityLabelsEventNotificationDelegate)delegate).getOldSecurityLabels();
                // As in the multi-object path, null old labels become an empty string.
                if(oldSecurityLabels != null)
                {
                    modSecLabelsInfo.setOldSecurityLabels(oldSecurityLabels);
                }
                else
                {
                    modSecLabelsInfo.setOldSecurityLabels("");
                }

                modSecLabelsInfo.setRecord(auditRecord);
                modSecLabelsInfo.setDomainRef(auditRecord.getDomainRef());

                // The insert happens inside the open transaction, so if it fails, tr is never
                // nulled and the finally block rolls the work back.
                PersistentObjectManager.getPom()
                        .insert(modSecLabelsInfo, null, null);
            }

            tr.commit();
            tr = null;

            if (logger.isDebugEnabled())
            {
              logger.debug("   persistEvent - OUT: ");
            }

            // The superclass record is returned whether or not an info row was stored.
            return(auditRecord);
        }
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
        finally
        {
            if (tr != null) {
              tr.rollback();
            }
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
        }
    }
}
