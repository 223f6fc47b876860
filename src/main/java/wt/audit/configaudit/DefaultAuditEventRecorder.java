/*
 * Turns keyed audit events into persisted AuditRecord rows, either for one target or for a
 * collection of targets. createAuditEvent builds each target's record from its notification
 * delegate, filling in the event header, localized labels, container, folder, version and
 * lifecycle data and a domain reference. The persist methods insert the records inside a
 * transaction with access enforcement turned off. Before committing they dispatch a vetoable
 * SET_ADDN_USER_ATTRIBUTES event carrying the inserted record or records. Externalization reads
 * both the current layout and older ones, and the remaining helpers format object identifiers for
 * log output.
 */
package wt.audit.configaudit;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import wt.admin.AdminDomainRef;
import wt.audit.AuditHelper;
import wt.audit.AuditRecord;
import wt.audit.StandardAuditService;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegateHeader;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.org.OrganizationServicesEvent;
import wt.pds.PDSObjectInput;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.services.ServiceFactory;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class DefaultAuditEventRecorder extends AbstractAuditEventRecorder implements Externalizable {
    private static final String CLASSNAME = DefaultAuditEventRecorder.class.getName();

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = -5926240337116637204L;
    /**
     * A stream tagged with this number is accepted by readOldVersion without reading any further
     * data for this class.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 1291886413086335401L;

    static {
        try {
            WTProperties.getLocalProperties();
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // Written ahead of the superclass data, which is why readExternal reads exactly one long
        // before dispatching on it.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion(this, input, version, false, false);
    }



    /**
     * Dispatches on the version read from the stream: the current number reads the superclass
     * data, unless it has already been read, and returns at once; any other number goes through
     * readOldVersion. Only the older-layout path reaches the blob rewrite request, so data in the
     * current layout is never flagged for rewriting.
     */
    protected boolean readVersion(DefaultAuditEventRecorder recorder, ObjectInput input, long version, boolean skipNextVersion, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
        boolean result = true;
        int i = 1;
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion_5926240337116637204L(input, version, superAlreadyRead);
        else {
            result = readOldVersion(input, version, skipNextVersion, superAlreadyRead);
        }
        // An evolved stored blob is rewritten in the current format
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }




    /**
     * Handles a leading number that is not the current one. OLD_FORMAT_VERSION_UID returns true
     * with nothing more read. Otherwise the number is handed to the superclass as its version and,
     * unless it equals the excluded constant, this class's own version is read next and handled
     * with superAlreadyRead set.
     */
    private boolean readOldVersion(ObjectInput input, long version, boolean skipNextVersion, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
        boolean result = true;
        if (version == OLD_FORMAT_VERSION_UID)
            return result;
        // Reached only on the second pass, after the superclass data was read, when neither the
        // current nor the old format matched the number.
        if (superAlreadyRead)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        // The version belongs to the superclass; this class's own version follows it in the stream
        result = super.readVersion(this, input, version, false, false);
        // With the flags readExternal passes, skipNextVersion is false, so the second read happens
        // whenever the superclass accepted its version.
        if ((result) && (!(skipNextVersion)) && (version != 957977401221134810L)) {
            version = input.readLong();
            readVersion(this, input, version, false, true);
        }
        return result;
    }


    /**
     * Inserts one record built from the event target's delegate, then dispatches
     * SET_ADDN_USER_ATTRIBUTES with that record before committing; unlike the multi-target path,
     * exceptions propagate unwrapped, and finally rolls back if commit was not reached.
     */
    protected AuditRecord persistEvent(KeyedEvent event) throws WTException {
        Persistable target = (Persistable) event.getEventTarget();
        if (logger.isInfoEnabled())
            logger.info("=> DefaultAuditEventRecorder.persistEvent: " + event.getEventType() + ", object = " + AuditHelper.getOid(target));
        Transaction transaction = new Transaction();
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            transaction.start();
            StandardEventNotificationDelegate delegate = event.getEventNotificationDelegate(target, 2);
            logger.info("Single Object Event Delegate for eventKey: " + event.getEventKey() + "; targetObject: " + target + "--\n" + delegate);
            AuditRecord record = createAuditEvent(delegate, target);
            PersistentObjectManager.getPom().insert(record, null, null);
            OrganizationServicesEvent attributesEvent = new OrganizationServicesEvent("SET_ADDN_USER_ATTRIBUTES", record);
            StandardAuditService auditService = (StandardAuditService) ServiceFactory.getManagerImpl(AuditHelper.service);
            // Dispatched after the insert and before commit, so an exception from a listener rolls
            // back the new record.
            auditService.getManagerService().dispatchVetoableEvent(attributesEvent, attributesEvent.getEventKey());
            transaction.commit();
            transaction = null;
            if (logger.isDebugEnabled())
                logger.debug("   persistEvent - OUT: " + AuditHelper.getOid(record));
            AuditRecord result = record;
            return result;
        } finally {
            if (transaction != null)
                transaction.rollback();
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }

    }


    /**
     * One record is built per target, all are inserted in one batch and announced in one
     * SET_ADDN_USER_ATTRIBUTES event carrying the whole collection. Any exception, a WTException
     * included, is wrapped in a new WTException, so on rollback the method throws instead of
     * returning.
     */
    protected WTCollection persistMultiObjectEvent(KeyedEvent event, WTCollection collection) throws WTException {
        if (logger.isInfoEnabled())
            logger.info("=> persistMultiObjectEvent: " + event.getEventType());
        WTCollection records = new WTArrayList();
        Transaction transaction = new Transaction();
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            transaction.start();
            Object unused = null;
            WTCollection targets = (collection == null) ? AuditHelper.getTargetCollection(event.getEventTarget()) : collection;
            if (logger.isInfoEnabled())
                logger.info("   targets = " + showCollection(targets));
            Iterator iterator = targets.persistableIterator();
            while (iterator.hasNext()) {
                Persistable target = (Persistable) iterator.next();
                StandardEventNotificationDelegate delegate = event.getEventNotificationDelegate(target, 2);
                logger.info("Multi Object Event Delegate for eventKey: " + event.getEventKey() + "; targetObject type: " + target.getClass() + "--\n" + delegate);
                records.add(createAuditEvent(delegate, target));
            }
            // With no targets nothing is inserted and no event is dispatched; the empty collection
            // is still returned after commit.
            if (!(records.isEmpty())) {
                PersistentObjectManager.getPom().insert(records, null, null);
                OrganizationServicesEvent attributesEvent = new OrganizationServicesEvent("SET_ADDN_USER_ATTRIBUTES", records);
                StandardAuditService auditService = (StandardAuditService) ServiceFactory.getManagerImpl(AuditHelper.service);
                auditService.getManagerService().dispatchVetoableEvent(attributesEvent, attributesEvent.getEventKey());
            } else if (logger.isDebugEnabled()) {
                logger.debug("There isn't any event target so that no AuditRecord has been created .");
            }
            transaction.commit();
            // Nulled only after a successful commit, so the finally block rolls back exactly when
            // commit was not reached.
            transaction = null;
            if (logger.isDebugEnabled())
                logger.debug("   persistMultiObjectEvent - OUT: " + showCollection(records));
        } catch (Exception e) {
            throw new WTException(e);
        } finally {
            if (transaction != null)
                transaction.rollback();
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }
        return records;
    }

    /**
     * Builds an unsaved AuditRecord from the delegate; the caller inserts it. Header fields are
     * copied only when a header exists, and each WTMessage is localized with the current context's
     * locale.
     */
    protected AuditRecord createAuditEvent(StandardEventNotificationDelegate delegate, Persistable persistable) throws WTException {
        AuditRecord record = AuditRecord.newAuditRecord();
        StandardEventNotificationDelegateHeader header = delegate.getHeader();
        Locale locale = WTContext.getContext().getLocale();
        try {
            if (header != null) {
                record.setEventKey(header.getEventKey());
                record.setEventTime(header.getDateTime());
                record.setIPAddress(header.getIpAddress());
                record.setUserID(header.getUserID());
                record.setUserName(header.getUserName());
                record.setUserOrgName(header.getUserOrganizationName());
                ArrayList descriptions = header.getTransactionDescription();
                // Descriptions are joined with a newline between entries and null entries add no
                // text; for example two messages A and B give "A\nB".
                StringBuffer buffer = new StringBuffer();
                if (descriptions != null) {
                    Object unused = null;
                    Iterator iterator = descriptions.iterator();
                    while (iterator.hasNext()) {
                        WTMessage description = (WTMessage) iterator.next();
                        if (description != null) {
                            buffer.append(description.getLocalizedMessage(locale));
                            if (iterator.hasNext())
                                buffer.append("\n");
                        }
                    }
                }
                // Set even when there are no descriptions, which stores an empty string.
                record.setTransactionDescription(buffer.toString());
                WTMessage eventLabel = header.getEventLabel();
                if (eventLabel != null)
                    record.setEventLabel(eventLabel.getLocalizedMessage(locale));
            }
            record.setAppContainerID(delegate.getApplicationContainerID());
            record.setAppContainerName(delegate.getApplicationContainerName());
            record.setBranchID(delegate.getBranchID());
            record.setDomainPath(delegate.getDomainPath());
            record.setFolderPath(delegate.getFolderPath());
            String state = delegate.getState();
            // The stored value is the display text of the lifecycle State named by the delegate,
            // not the raw key; without a state the field is left unset.
            if (state != null)
                record.setLifecycleState(State.toState(state).getDisplay());
            record.setMasterID(delegate.getMasterID());
            record.setTargetID(delegate.getObjectID());
            WTMessage message = delegate.getObjectIdentity();
            if (message != null)
                record.setTargetIdentity(message.getLocalizedMessage(locale));
            record.setTargetSecurityLabels(delegate.getSecurityLabels());
            record.setTargetName(delegate.getObjectName());
            record.setTargetNumber(delegate.getObjectNumber());
            message = delegate.getObjectType();
            if (message != null)
                record.setTargetType(message.getLocalizedMessage(locale));
            record.setOrgContainerID(delegate.getOrganizationContainerID());
            record.setOrgContainerName(delegate.getOrganizationContainerName());
            record.setVersionID(delegate.getVersionID());
            record.setWorkingBranchID(delegate.getWorkingBranchID());
            record.setAppContainerTypeBranchID(delegate.getApplicationContainerTypeBranchID());
            record.setTargetTypeBranchID(delegate.getObjectTypeBranchID());
            // A null persistable stores a null target reference instead of failing.
            if (persistable != null)
                record.setTargetReference(ObjectReference.newObjectReference(persistable));
            else
                record.setTargetReference(null);
            ObjectIdentifier containerId = delegate.getApplicationContainerID();
            AdminDomainRef domainRef = null;
            // The container is resolved from its identifier in order to read its system domain
            // reference.
            if (containerId != null)
                domainRef = WTContainerRef.newWTContainerRef(containerId).getReferencedContainer().getSystemDomainReference();
            // Without an application container the exchange container's domain is used
            if (domainRef == null)
                domainRef = WTContainerHelper.service.getExchangeContainer().getSystemDomainReference();
            record.setDomainRef(domainRef);
        } catch (WTPropertyVetoException e) {
            // A veto from any setter is rethrown as WTException, so callers see one checked
            // exception type.
            throw new WTException(e);
        }
        return record;
    }


    /**
     * superAlreadyRead is true when the superclass data was already read during old-format
     * handling, so that data is read only once.
     */
    private boolean readVersion_5926240337116637204L(ObjectInput input, long version, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
        boolean result = true;
        if (!(superAlreadyRead))
            super.readExternal(input);
        return result;
    }




    /**
     * Resolves a Persistable, ObjectIdentifier or ObjectReference to its identifier; null gives
     * null and any other type throws WTRuntimeException.
     */
    private ObjectIdentifier getOid(Object object) {
        if (object == null)
            return null;
        if (object instanceof Persistable)
            return PersistenceHelper.getObjectIdentifier((Persistable) object);
        if (object instanceof ObjectIdentifier)
            return (ObjectIdentifier) object;
        if (object instanceof ObjectReference)
            return (ObjectIdentifier) ((ObjectReference) object).getKey();
        throw new WTRuntimeException("Class not handled: " + object.getClass().getName());
    }


    /**
     * Short log form of an object: references and identifiers use their own string form,
     * persistables their identifier and anything else its class name, so a java.lang.String gives
     * "String".
     */
    private String getOidString(Object object) {
        if (object == null) {
            return "null";
        }
        Object unused = null;
        String text;
        if (object instanceof ObjectReference || object instanceof ObjectIdentifier) {
            text = object.toString();
        } else if (object instanceof Persistable) {
            text = getOid(object).toString();
        } else {
            text = object.getClass().getName();
        }
        // Keep only the part after the last '.'
        return text.substring(text.lastIndexOf(46) + 1);
    }



    /**
     * Formats a collection for logging as "[a, b]" using getOidString for each element; an empty
     * collection gives "[]".
     */
    protected String showCollection(Collection collection) throws WTException {
        StringBuffer buffer = new StringBuffer("[");
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            buffer.append(getOidString(iterator.next()));
            if (iterator.hasNext())
                buffer.append(", ");
        }
        buffer.append("]");
        return buffer.toString();
    }
}
