/*
 * Adds ModifyProdStructureEventInfo rows to audit records written for product structure change
 * events, with one row for each used object that was added, removed or had its quantity changed.
 * persistEvent and persistMultiObjectEvent each let the superclass create the AuditRecords inside
 * a Transaction with access enforcement off. They then pass every record, together with its
 * target's notification delegate, to collectEventInfos, which builds rows only when the delegate
 * is a ModifyStructureEventNotificationDelegate. All rows gathered in one call are inserted as a
 * single batch before commit, and the finally block rolls back uncommitted work and restores the
 * earlier access enforcement setting.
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
import wt.audit.eventinfo.ModifyProdStructureEventInfo;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.ModifyStructureEventNotificationDelegate;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.events.summary.ModifyProductStructureSummaryInfo;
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

public class ModifyProdStructureEventRecorder extends DefaultAuditEventRecorder
    implements Externalizable
{
    private static final String RESOURCE =
            "wt.audit.configaudit.configauditResource";
    private static final String CLASSNAME =
            ModifyProdStructureEventRecorder.class.getName();
    static final long serialVersionUID = 1;
    /**
     * Written ahead of the superclass state by writeExternal and compared by readExternal; a
     * stream carrying any other number is rejected.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1291886413086335401L;

    /**
     * Externalizable deserialization needs this public no-argument constructor to create the
     * instance before readExternal runs.
     */
    public ModifyProdStructureEventRecorder()
    {
    }

    public void writeExternal(ObjectOutput output)
            throws IOException
    {
        // The version is written first so readExternal can check it before the superclass reads
        // its fields.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException
    {
        long serialVersionUID = input.readLong();
        // On a mismatch the superclass fields are left unread and InvalidClassException reports
        // both numbers.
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
// Modify Structure SINGLE PLUGIN
//------------------------------------------------------------------------------
    protected AuditRecord persistEvent (KeyedEvent event)
        throws WTException
    {
        AuditRecord auditRecord = null;
        // The cast requires a Persistable event target; any other target throws ClassCastException
        // before the transaction or the access change starts.
        Persistable targetObject = (Persistable)event.getEventTarget();

        if (logger.isInfoEnabled())
        {
            logger.info(
                "=> ModifyProdStructureEventRecorder.persistEvent: "
                    + event.getEventType() + ", object = " +
                    AuditHelper.getOid(targetObject));
        }

        Transaction tr = new Transaction();
        // setAccessEnforced(false) returns the earlier setting, which the finally block restores
        // whether this method returns or throws.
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
            auditRecord = super.persistEvent(event);

            // collectEventInfos returns an empty collection for any other delegate type, so such
            // events keep their AuditRecord and reach the else branch, which only logs.
            WTCollection modProdStructEvtInfos = collectEventInfos(delegate, auditRecord);

            if(!modProdStructEvtInfos.isEmpty())
            {
                PersistentObjectManager.getPom()
                        .insert(modProdStructEvtInfos, null, null);
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("There isn't an Event Delegate entry for event '" +
                        event.getEventKey() + "' in service.properties, or no event target.");
                }
            }

            tr.commit();
            // Nulling tr marks the commit as done so the finally block skips the rollback; an
            // exception before this point leaves tr set and undoes the work.
            tr = null;

            if (logger.isDebugEnabled())
            {
              logger.debug("   persistEvent - OUT: ");
            }

            return(auditRecord);
        }
        finally
        {
            // There is no catch block because collectEventInfos already wraps
            // WTPropertyVetoException in WTException; the rollback below still runs for any
            // exception.
            if (tr != null) {
              tr.rollback();
            }
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
        }
    }

//------------------------------------------------------------------------------
// Modify Structure MULTI PLUGIN
//------------------------------------------------------------------------------
    protected WTCollection persistMultiObjectEvent (
        KeyedEvent event, WTCollection changeRecords)
        throws WTException
    {
        if (logger.isInfoEnabled())
        {
            logger.info(
                "=> ModifyProdStructureEventRecorder.persistMultiObjectEvent: "
                    + event.getEventType());
        }

        Transaction tr = new Transaction();
        boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            tr.start();

            // Called after tr.start(), so the record creation runs while this transaction is open.
            WTCollection auditRecords =
                super.persistMultiObjectEvent(event, changeRecords);

            int size = auditRecords.size();
            // The size is only the initial capacity, since one record can contribute several rows
            // and the list may grow beyond it.
            WTCollection modProdStructEvtInfos = new WTArrayList(size);

            Persistable targetObject;

            Iterator itr = auditRecords.persistableIterator();
            while (itr.hasNext())
            {
                AuditRecord auditRecord = (AuditRecord)itr.next();
                // Each target is resolved from its own record, so every record is matched with the
                // delegate for its own object.
                targetObject = auditRecord.getTargetReference().getObject();

                // At debug level a non-persistent target is only reported with a stack trace and
                // is still processed.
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

                // Keep the infos of every record, not only the last one
                modProdStructEvtInfos.addAll(collectEventInfos(delegate, auditRecord));
            }

            // An empty list, from no records or no structure delegates, skips the insert entirely.
            if(!modProdStructEvtInfos.isEmpty())
            {
                PersistentObjectManager.getPom()
                        .insert(modProdStructEvtInfos, null, null);
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("There isn't an Event Delegate entry for event '" +
                        event.getEventKey() + "' in service.properties, or no event target.");
                }
            }

            tr.commit();
            tr = null;

            if (logger.isDebugEnabled()) {
              logger.debug("   persistMultiObjectEvent - OUT: ");
            }

            // The records are returned as the superclass produced them; the info rows are stored
            // separately and not added to this collection.
            return auditRecords;
        }
        finally
        {
            if (tr != null) {
              tr.rollback();
            }

            SessionServerHelper.manager.setAccessEnforced (isAccessEnforced);
        }
    }


    /**
     * Builds the rows for one audit record from the delegate's ModifyProductStructureSummaryInfo
     * and never returns null. The added, removed and quantity-changed lists are processed in that
     * order, and each element yields one row tagged ADD_RELATIONSHIP, REMOVE_RELATIONSHIP or
     * CHANGE_RELATIONSHIP_QUANTITY, pointing at the record and its domain. Example: two added
     * messages, one removed message and a null quantity list give three rows in the order ADD,
     * ADD, REMOVE. Any other delegate type gives an empty list.
     */
    private WTCollection collectEventInfos(StandardEventNotificationDelegate delegate,
            AuditRecord auditRecord) throws WTException
    {
        WTCollection auditInfos = new WTArrayList();

        if(delegate instanceof ModifyStructureEventNotificationDelegate)
        {
            try
            {
                // Fetch the message using the locale from the context
                Locale locale = WTContext.getContext().getLocale();

                ModifyProductStructureSummaryInfo mcsi =
                        ((ModifyStructureEventNotificationDelegate)delegate).getUsedObjectIdentity ();

                ArrayList usedObjectsAdded = mcsi.getUsedObjectsAdded ();
                ArrayList usedObjectsRemoved = mcsi.getUsedObjectsRemoved ();
                ArrayList usedObjectsQuanChanged = mcsi.getUsedObjectsQuanChanged ();

                // do usedObjectsAdded first
                if (usedObjectsAdded != null)
                {
                    Iterator iterator = usedObjectsAdded.iterator();
                    WTMessage msg = null;
                    String localizedMsg = null;
                    while (iterator.hasNext ())
                    {
                        // Every element must be a WTMessage; any other type throws
                        // ClassCastException, which reaches the caller's finally block and rolls
                        // back the transaction.
                        msg = (WTMessage)iterator.next();
                        ModifyProdStructureEventInfo prStEvtInfo =
                            ModifyProdStructureEventInfo.newModifyProdStructureEventInfo();

                        // A null message still produces a row with its opcode, record and domain,
                        // just without a used object identity.
                        if(msg != null)
                        {
                            localizedMsg = msg.getLocalizedMessage (locale);
                            prStEvtInfo.setUsedObjectIdentity(localizedMsg);
                        }
                        prStEvtInfo.setOpcode("ADD_RELATIONSHIP");

                        prStEvtInfo.setDomainRef(auditRecord.getDomainRef());
                        prStEvtInfo.setRecord(auditRecord);

                        auditInfos.add(prStEvtInfo);
                    }
                }
                // now do usedObjectsRemoved
                if (usedObjectsRemoved != null)
                {
                    Iterator iterator = usedObjectsRemoved.iterator();
                    WTMessage msg = null;
                    String localizedMsg = null;
                    while (iterator.hasNext ())
                    {
                        msg = (WTMessage)iterator.next();
                        ModifyProdStructureEventInfo prStEvtInfo =
                            ModifyProdStructureEventInfo.newModifyProdStructureEventInfo();

                        if(msg != null)
                        {
                            localizedMsg = msg.getLocalizedMessage (locale);
                            prStEvtInfo.setUsedObjectIdentity(localizedMsg);
                        }

                        prStEvtInfo.setOpcode("REMOVE_RELATIONSHIP");

                        prStEvtInfo.setDomainRef(auditRecord.getDomainRef());
                        prStEvtInfo.setRecord(auditRecord);

                        auditInfos.add(prStEvtInfo);
                    }
                }

                // now do usedObjectsQuanChanged
                if (usedObjectsQuanChanged != null)
                {
                    Iterator iterator = usedObjectsQuanChanged.iterator();
                    WTMessage msg = null;
                    String localizedMsg = null;
                    while (iterator.hasNext ())
                    {
                        msg = (WTMessage)iterator.next();
                        ModifyProdStructureEventInfo prStEvtInfo =
                            ModifyProdStructureEventInfo.newModifyProdStructureEventInfo();

                        if(msg != null)
                        {
                            localizedMsg = msg.getLocalizedMessage (locale);
                            prStEvtInfo.setUsedObjectIdentity(localizedMsg);
                        }
                        prStEvtInfo.setOpcode("CHANGE_RELATIONSHIP_QUANTITY");

                        prStEvtInfo.setDomainRef(auditRecord.getDomainRef());
                        prStEvtInfo.setRecord(auditRecord);

                        auditInfos.add(prStEvtInfo);
                    }
                }
            }
            catch (WTPropertyVetoException e)
            {
                // Setter vetoes are wrapped so callers only deal with WTException.
                throw new WTException(e);
            }
        }

        return auditInfos;
    }
}
