/*
 * Extends the default audit recording so that copy events also store one CopyEventInfo row for
 * each new-object identity reported by a copy notification delegate, next to the matching audit
 * record. The single-target and multi-target paths both let the parent create and insert the
 * AuditRecord rows first. They then look up the delegate for each target and, when it is a
 * CopyEventNotificationDelegate, build the identity rows and insert them in one batch. Each path
 * runs in its own transaction with access enforcement switched off, and restores the caller's
 * enforcement setting whether it commits or rolls back.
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
import wt.audit.eventinfo.CopyEventInfo;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.CopyEventNotificationDelegate;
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

public class CopyEventRecorder extends DefaultAuditEventRecorder implements Externalizable {
    private static final String RESOURCE = "wt.audit.configaudit.configauditResource";
    private static final String CLASSNAME = CopyEventRecorder.class.getName();

    static final long serialVersionUID = 1;

    /**
     * Same value as the parent's OLD_FORMAT_VERSION_UID; readExternal accepts only a stream that
     * begins with exactly this number.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1291886413086335401L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // Written before the parent's data, so readExternal must consume this long first; the
        // parent then writes its own version number after it.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // Any other leading number fails with InvalidClassException; no older layout is evolved at
        // this level, unlike in the parent.
        if (version == EXTERNALIZATION_VERSION_UID) {
            super.readExternal(input);
        } else {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
    }


    /**
     * Returns the AuditRecords the parent created for the targets in collection, or for the
     * event's own targets when collection is null, and also inserts the copy identity rows tied to
     * them; a veto while setting CopyEventInfo fields surfaces as WTException and everything rolls
     * back.
     */
    protected WTCollection persistMultiObjectEvent(KeyedEvent event, WTCollection collection) throws WTException {
        AuditRecord record;
        if (logger.isInfoEnabled())
            logger.info("=> CopyEventRecorder.persistMultiObjectEvent: " + event.getEventType());
        Transaction transaction = new Transaction();
        // The returned setting is put back in finally, so the caller's access enforcement survives
        // both success and failure.
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            transaction.start();
            // The parent inserts the records inside its own transaction call, nested in this one;
            // its result supplies the records the identity rows will point to.
            WTCollection records = super.persistMultiObjectEvent(event, collection);
            WTCollection copyInfos = new WTArrayList();
            Iterator recordIterator = records.persistableIterator();
            while (recordIterator.hasNext()) {
                record = (AuditRecord) recordIterator.next();
                Persistable target = record.getTargetReference().getObject();
                // A non-persistent target is only reported at debug level with a stack dump;
                // processing continues with it.
                if ((!(PersistenceHelper.isPersistent(target))) &&
                        (logger.isDebugEnabled())) {
                    logger.debug("    *** Non-persistent target object found in " + getClass().getSimpleName());
                    logger.debug("        Object: " + target);
                    logger.debug("        Use the following stack trace to determine why:");
                    Thread.dumpStack();
                }
                StandardEventNotificationDelegate delegate = event.getEventNotificationDelegate(target, 2);
                logger.info("Multi Object Event Delegate for eventKey: " + event.getEventKey() + "; targetObject type: " + target.getClass() + "--\n" + delegate);
                if (delegate instanceof CopyEventNotificationDelegate) {
                    Locale locale = WTContext.getContext().getLocale();
                    // One CopyEventInfo is made per identity message, so a delegate reporting two
                    // new identities yields two rows sharing this record and its domain reference.
                    Iterator identityIterator = ((CopyEventNotificationDelegate) delegate).getNewObjectIdentity().iterator();
                    while (identityIterator.hasNext()) {
                        WTMessage message = (WTMessage) identityIterator.next();
                        CopyEventInfo info = CopyEventInfo.newCopyEventInfo();
                        // A null message is stored as an empty identity rather than skipped, so
                        // the row count still matches the message count.
                        if (message == null) {
                            info.setNewObjectIdentity("");
                        } else {
                            info.setNewObjectIdentity(message.getLocalizedMessage(locale));
                        }
                        info.setRecord(record);
                        info.setDomainRef(record.getDomainRef());
                        copyInfos.add(info);
                    }
                }
            }
            // Inserted in one batch only when at least one copy delegate produced an identity;
            // otherwise nothing extra is written and the parent's records still commit.
            if (!(copyInfos.isEmpty())) {
                PersistentObjectManager.getPom().insert(copyInfos, null, null);
            } else if (logger.isDebugEnabled()) {
                logger.debug("There isn't an Event Delegate entry for event '" + event.getEventKey() + "' in service.properties, or no event target.");
            }
            transaction.commit();
            // Clearing the reference marks the commit as done, so the finally block does not roll
            // it back.
            transaction = null;
            if (logger.isDebugEnabled())
                logger.debug("   persistMultiObjectEvent - OUT: ");
            WTCollection result = records;
            return result;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } finally {
            if (transaction != null)
                transaction.rollback();
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }

    }




    /**
     * Single-target variant: the parent creates and inserts one AuditRecord for the event target,
     * then the copy identities for that record are inserted in the same transaction.
     */
    protected AuditRecord persistEvent(KeyedEvent event) throws WTException {
        Persistable target = (Persistable) event.getEventTarget();
        if (logger.isInfoEnabled())
            logger.info("=> CheckoutEventRecorder.persistEvent: " + event.getEventType() + ", object = " + AuditHelper.getOid(target));
        Transaction transaction = new Transaction();
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            transaction.start();
            WTCollection copyInfos = new WTArrayList();
            // The delegate is fetched here as well as inside the parent, because the parent
            // returns only the record and not its delegate.
            StandardEventNotificationDelegate delegate = event.getEventNotificationDelegate(target, 2);
            logger.info("Single Object Event Delegate for eventKey: " + event.getEventKey() + "; targetObject type: " + target.getClass() + "--\n" + delegate);
            // Called inside this transaction, so a failure while inserting the identity rows
            // afterwards also rolls back this record.
            AuditRecord record = super.persistEvent(event);
            if (delegate instanceof CopyEventNotificationDelegate) {
                Locale locale = WTContext.getContext().getLocale();
                Iterator identityIterator = ((CopyEventNotificationDelegate) delegate).getNewObjectIdentity().iterator();
                while (identityIterator.hasNext()) {
                    WTMessage message = (WTMessage) identityIterator.next();
                    CopyEventInfo info = CopyEventInfo.newCopyEventInfo();
                    if (message == null) {
                        info.setNewObjectIdentity("");
                    } else {
                        info.setNewObjectIdentity(message.getLocalizedMessage(locale));
                    }
                    info.setRecord(record);
                    info.setDomainRef(record.getDomainRef());
                    copyInfos.add(info);
                }
            }
            if (!(copyInfos.isEmpty())) {
                PersistentObjectManager.getPom().insert(copyInfos, null, null);
            } else if (logger.isDebugEnabled()) {
                logger.debug("There isn't an Event Delegate entry for event '" + event.getEventKey() + "' in service.properties, or no event target.");
            }
            transaction.commit();
            transaction = null;
            if (logger.isDebugEnabled())
                logger.debug("   persistEvent - OUT: ");
            AuditRecord result = record;
            return result;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } finally {
            if (transaction != null)
                transaction.rollback();
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }

    }
}
