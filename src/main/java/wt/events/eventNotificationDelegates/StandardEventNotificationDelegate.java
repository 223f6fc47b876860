package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlEvent;
import wt.access.AccessControlHelper;
import wt.access.SecurityLabeled;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.DomainAdministered;
import wt.events.KeyedEvent;
import wt.events.summary.DeleteSummaryEvent;
import wt.events.summary.StandardSummaryEvent;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.identity.IdentityFactory;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleState;
import wt.log4j.LogR;
import wt.method.AuthenticationException;
import wt.method.MethodContext;
import wt.notify.NotificationServerHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.session.SessionUserAuditEvent;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.type.TypedUtility;
import wt.util.Assert;
import wt.util.Evolvable;
import wt.util.LocalizableMessage;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.Iterated;
import wt.vc.IterationIdentifier;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Standard event notification delegate. Holds the attributes of an event's
 * target object (object, container, folder, domain, version and branch
 * information) together with the event header, for use by audit and
 * notification.
 * <p>
 * Attributes are initialized in three groups (common, audit only and notify
 * only), each with its own initialization flag.
 */
public abstract class StandardEventNotificationDelegate implements Evolvable, Externalizable {

    private static final String RESOURCE = "wt.events.eventNotificationDelegates.eventNotificationDelegatesResource";
    private static final String CLASSNAME = StandardEventNotificationDelegate.class.getName();
    private static final String EVENTRESOURCE = "wt.events.eventsResource";
    private static final Logger logger = LogR.getLogger("wt.events.summary");

    static final long serialVersionUID = 1L;
    public static final long EXTERNALIZATION_VERSION_UID = 6737778411819379069L;
    protected static final long OLD_FORMAT_VERSION_UID = 3234548024047177964L;


    /**
     * Which group of attributes to initialize.
     * 
     */
    public enum DelegateInitializeOperation {
        /**
         * SET_ALL_ATTRS runs both the audit and notify steps. The common step runs for every
         * operation.
         */
        SET_ALL_ATTRS, SET_AUDIT_ATTRS, SET_NOTIFY_ATTRS
    };


    /**
     * Implementation of the Externalizable interface that extends Evolvable.
     * Always writes the current externalization format, prefixed by
     * EXTERNALIZATION_VERSION_UID.
     * 
     * @param output
     *            java.io.ObjectOutput the data output stream that this object is
     *            going to be written to
     * @exception java.io.IOException
     *                Thrown by the writeXXX input-output methods used
     * @see wt.util.Evolvable
     * @see java.io.Externalizable
     * @see java.io.ObjectOutput
     * @see java.io.IOException
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Field order here is the wire format. Each readVersionXXX method reads the fields back in
        // exactly this order, so adding, removing or reordering a write needs a new
        // EXTERNALIZATION_VERSION_UID and a matching reader; otherwise older streams are read out
        // of step.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(applicationContainerDescription);
        output.writeObject(applicationContainerID);
        output.writeObject(applicationContainerName);
        output.writeObject(applicationContainerOwner);
        output.writeObject(applicationContainerType);
        output.writeLong(applicationContainerTypeBranchID);
        output.writeBoolean(auditAttributesInitialized);
        output.writeLong(branchID);
        output.writeBoolean(commonAttributesInitialized);
        output.writeObject(domainPath);
        output.writeObject(folderID);
        output.writeObject(folderPath);
        output.writeObject(header);
        output.writeBoolean(iteratedObject);
        output.writeBoolean(latestIterationForBranch);
        output.writeObject(masterID);
        output.writeBoolean(notifyAttributesInitialized);
        output.writeLong(notifySubscriptionTargetBranchID);
        output.writeObject(notifySubscriptionTargetObjectID);
        output.writeObject(objectDescription);
        output.writeObject(objectID);
        output.writeObject(objectIdentity);
        output.writeObject(objectName);
        output.writeObject(objectNumber);
        output.writeObject(objectPersistedType);
        output.writeObject(objectType);
        output.writeLong(objectTypeBranchID);
        output.writeObject(organizationContainerID);
        output.writeObject(organizationContainerName);
        output.writeObject(ownerRef);
        output.writeObject(securityLabels);
        output.writeObject(state);
        output.writeObject(versionID);
        output.writeBoolean(versionedObject);
        output.writeLong(workingBranchID);
    }


    /**
     * Implementation of the Externalizable interface that extends Evolvable.
     * Reads the externalization version and dispatches to the matching
     * readVersionXXX method.
     * 
     * @param input
     *            java.io.ObjectInput the data input stream that is going to feed
     *            this object with it's data
     * @exception java.io.IOException
     *                Thrown by the readXXX input-output methods used
     * @exception java.lang.ClassNotFoundException
     *                thrown by java.io.ObjectInput.readObject method
     * @see wt.util.Evolvable
     * @see java.io.Externalizable
     * @see java.io.ObjectInput
     * @see java.io.IOException
     * @see java.lang.ClassNotFoundException
     * @see wt.fc.EvolvableHelper#requestRewriteOfEvolvedBlobbedObject()
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The first long of the stream selects the format. It must be read before any field,
        // because the field layout differs between versions.
        long versionId = input.readLong();
        readVersion(this, input, versionId, false, false);
    }


    /**
     * Flag carried over to copies made by copyDelegate.
     */
    protected boolean commonAttributesFlag = false;


    /*------------------------------------------------------------------------------*
     * Event Info
     * ------------------------------------------------------------------------------*/

    private StandardEventNotificationDelegateHeader header;


    /*------------------------------------------------------------------------------*
     * Application Container Info
     * ------------------------------------------------------------------------------*/

    private ObjectIdentifier applicationContainerID;
    private String applicationContainerDescription;
    private String applicationContainerName;
    private String applicationContainerOwner;
    private WTMessage applicationContainerType;
    private long applicationContainerTypeBranchID;


    /*------------------------------------------------------------------------------*
     * Container Info
     * ------------------------------------------------------------------------------*/

    private String organizationContainerName;
    private ObjectIdentifier organizationContainerID;
    private String domainPath;
    private ObjectIdentifier folderID;
    private String folderPath;
    private String state;


    /*------------------------------------------------------------------------------*
     * Object Info
     * ------------------------------------------------------------------------------*/

    private ObjectIdentifier objectID;

    /**
     * Field set to WTMessage containing the object identity.
     */
    private WTMessage objectIdentity;

    /**
     * Field used to hold the Persisted Type name associated to this Event
     * object's target.
     */
    private String objectPersistedType = null;

    /**
     * Field set to WTMessage containing the notifiable object type.
     */
    private WTMessage objectType;

    /**
     * Branch ID of the object's type definition, usable for SQL queries on
     * the object type independent of the locale.
     */
    private long objectTypeBranchID;

    /**
     * Field used to hold the target object's owner reference.
     */
    private WTPrincipalReference ownerRef;

    private String objectName;

    private String objectNumber;

    private String objectDescription;

    private ObjectIdentifier masterID;

    private String versionID;

    private long branchID;

    private long workingBranchID;

    private String securityLabels;

    private boolean iteratedObject;

    private boolean versionedObject;

    private boolean latestIterationForBranch;


    /*------------------------------------------------------------------------------*
     * Subscription target
     * ------------------------------------------------------------------------------*/

    private ObjectIdentifier notifySubscriptionTargetObjectID = null;

    private long notifySubscriptionTargetBranchID = 0;


    /*------------------------------------------------------------------------------*
     * Direct initialization level check attributes
     * ------------------------------------------------------------------------------*/

    private boolean commonAttributesInitialized = false;

    private boolean auditAttributesInitialized = false;

    private boolean notifyAttributesInitialized = false;


    /**
     * Default constructor that does nothing.
     * 
     */
    public StandardEventNotificationDelegate() {
        // nothing to do
    }


    /**
     * Gets the description of the event target object.
     * 
     * @return the object's description
     */
    public String getObjectDescription() {
        return objectDescription;
    }


    /**
     * Sets the description of the event target object.
     * 
     * @param s
     */
    public void setObjectDescription(String s) {
        objectDescription = s;
    }


    /**
     * Returns the object ID of the notification event target.
     * 
     * @return the objectID of the notification event target
     */
    public ObjectIdentifier getObjectID() {
        return objectID;
    }


    /**
     * Sets the objectID to object for the Notification Event object.
     * 
     * @param objectID
     *            importantly, the supplied objectID should be the event target
     */
    public void setObjectID(ObjectIdentifier objectID) {
        this.objectID = objectID;
    }


    /**
     * Returns the object identity WTMessage of the notification event target.
     * 
     * @return WTMessage
     */
    public WTMessage getObjectIdentity() {
        return objectIdentity;
    }


    /**
     * Sets the objectIdentity to the supplied value, the display identity of
     * the object associated to this event.
     * 
     * @param objectIdentity
     */
    public void setObjectIdentity(WTMessage objectIdentity) {
        this.objectIdentity = objectIdentity;
    }


    /**
     * Gets the name of the object associated to this event.
     * 
     * @return String
     */
    public String getObjectName() {
        return objectName;
    }


    /**
     * Sets the name of the object associated to this event.
     * 
     * @param objectName
     */
    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }


    /**
     * Gets the number of the object associated to this event.
     * 
     * @return String
     */
    public String getObjectNumber() {
        return objectNumber;
    }


    /**
     * Sets the number of the object associated to this event.
     * 
     * @param objectNumber
     *            String
     */
    public void setObjectNumber(String objectNumber) {
        this.objectNumber = objectNumber;
    }


    /**
     * Gets the notifiable object persisted type name.
     * 
     * @return the notifiable object persisted type
     */
    public String getObjectPersistedType() {
        return objectPersistedType;
    }


    /**
     * Sets the notifiable object persisted type name.
     * 
     * @param aString
     *            the notifiable object persisted type
     */
    public void setObjectPersistedType(String aString) {
        this.objectPersistedType = aString;
    }


    /**
     * Returns the localized message for the notifiable object type display
     * operation.
     * 
     * @return WTMessage
     */
    public WTMessage getObjectType() {
        return objectType;
    }


    /**
     * Sets the WTMessage object for the display type method.
     * 
     * @param objectType
     *            the value to set
     */
    public void setObjectType(WTMessage objectType) {
        this.objectType = objectType;
    }


    /**
     * Returns the branch id of the notifiable object's type definition
     * reference (not for localized String, rather for English or INTL key
     * based).
     * 
     * @return long The branch id of the notifiable object's type definition
     *         reference.
     */
    public long getObjectTypeBranchID() {
        return objectTypeBranchID;
    }


    /**
     * Sets the branch id of the notifiable object's type definition reference
     * (not for localized String, rather for English or INTL key based).
     * 
     * @param objectTypeBranchID
     *            the branch id of the notifiable object's type definition
     *            reference.
     */
    public void setObjectTypeBranchID(long objectTypeBranchID) {
        this.objectTypeBranchID = objectTypeBranchID;
    }


    /**
     * Used to get the target object's owner reference.
     * 
     * @return WTPrincipalReference
     */
    public WTPrincipalReference getOwnerRef() {
        return ownerRef;
    }


    /**
     * Used to set the target object's owner reference.
     * 
     * @param ownerRef
     *            the WTPrincipalReference the owner reference to set
     */
    public void setOwnerRef(WTPrincipalReference ownerRef) {
        this.ownerRef = ownerRef;
    }


    /**
     * Gets the notifiable object's master identifier.
     * 
     * @return the notifiable object's master id
     */
    public ObjectIdentifier getMasterID() {
        return masterID;
    }


    /**
     * Sets the notifiable object's master identifier.
     * 
     * @param masterID
     *            set the notifiable object's master id
     */
    public void setMasterID(ObjectIdentifier masterID) {
        this.masterID = masterID;
    }


    /**
     * <I>Applicable only for Versioned objects:</I> gets the notifiable
     * Object's version and iteration, for example "A.3".
     * 
     * @return the notifiable object's version
     */
    public String getVersionID() {
        return versionID;
    }


    /**
     * <I>Applicable only for Versioned objects:</I> sets the notifiable
     * Object's version and iteration.
     * 
     * @param versionID
     *            the notifiable object's version
     */
    public void setVersionID(String versionID) {
        this.versionID = versionID;
    }


    /**
     * <I>Applicable only for Iterated objects:</I> gets the branch identifier
     * of the Iterated object.
     * 
     * @return the iterated object's branch id
     */
    public long getBranchID() {
        return branchID;
    }


    /**
     * <I>Applicable only for Iterated objects:</I> sets the notifiable Object's
     * branch identifier.
     * 
     * @param branchID
     *            the iterated object's branch id
     */
    public void setBranchID(long branchID) {
        this.branchID = branchID;
    }


    /**
     * <I>Applicable only for Iterated objects:</I> gets the branch identifier
     * for the working copy of the "this" object.
     * 
     * @return the working copy branch identifier if used, else zero
     */
    public long getWorkingBranchID() {
        return workingBranchID;
    }


    /**
     * <I>Applicable only for Iterated objects:</I> sets the branch identifier
     * of the Iterated object of the working copy.
     * 
     * @param workingBranchID
     *            the working copy branch id
     */
    public void setWorkingBranchID(long workingBranchID) {
        this.workingBranchID = workingBranchID;
    }


    /**
     * Returns the application container identifier.
     * 
     * @return the application container identifier
     */
    public ObjectIdentifier getApplicationContainerID() {
        return applicationContainerID;
    }


    /**
     * Sets the application container identifier.
     * 
     * @param applicationContainerID
     *            set the application container identifier
     */
    public void setApplicationContainerID(ObjectIdentifier applicationContainerID) {
        this.applicationContainerID = applicationContainerID;
    }


    /**
     * Returns the description of the application container of this object.
     * 
     * @return String
     */
    public String getApplicationContainerDescription() {
        return applicationContainerDescription;
    }


    /**
     * Sets the description of the application container of this object.
     * 
     * @param applicationContainerDescription
     *            the value to set
     */
    public void setApplicationContainerDescription(String applicationContainerDescription) {
        this.applicationContainerDescription = applicationContainerDescription;
    }


    /**
     * Gets the application container name.
     * 
     * @return the application container name
     */
    public String getApplicationContainerName() {
        return applicationContainerName;
    }


    /**
     * Sets the application container name to the argument of this method.
     * 
     * @param applicationContainerName
     *            the application container name to set
     */
    public void setApplicationContainerName(String applicationContainerName) {
        this.applicationContainerName = applicationContainerName;
    }


    /**
     * Gets the display identifier of the application container's owner.
     * 
     * @return String
     */
    public String getApplicationContainerOwner() {
        return applicationContainerOwner;
    }


    /**
     * Sets the display identifier of the application container's owner.
     * 
     * @param owner
     *            the display identifier of the application container's owner
     */
    public void setApplicationContainerOwner(String owner) {
        this.applicationContainerOwner = owner;
    }


    public WTMessage getApplicationContainerType() {
        return applicationContainerType;
    }


    public void setApplicationContainerType(WTMessage applicationContainerType) {
        this.applicationContainerType = applicationContainerType;
    }


    public long getApplicationContainerTypeBranchID() {
        return this.applicationContainerTypeBranchID;
    }


    public void setApplicationContainerTypeBranchID(long applicationContainerTypeBranchID) {
        this.applicationContainerTypeBranchID = applicationContainerTypeBranchID;
    }


    /**
     * @return the organization container name owning this object
     */
    public String getOrganizationContainerName() {
        return organizationContainerName;
    }


    /**
     * Sets the name of the organization container owning this object.
     * 
     * @param organizationContainerName
     *            name of organization container owning this object
     */
    public void setOrganizationContainerName(String organizationContainerName) {
        this.organizationContainerName = organizationContainerName;
    }


    /**
     * @return a ObjectIdentifier representing the organization container
     *         ObjectIdentifier
     */
    public ObjectIdentifier getOrganizationContainerID() {
        return organizationContainerID;
    }


    /**
     * @param organizationContainerID
     *            the ObjectIdentifier of the organization container
     *            ObjectIdentifier to be set
     */
    public void setOrganizationContainerID(ObjectIdentifier organizationContainerID) {
        this.organizationContainerID = organizationContainerID;
    }


    /**
     * When Domain not configured for this object, the empty string is set in
     * the attribute instead of null.
     * 
     * @return the domain path for this object (empty string when Domain not
     *         configured for this object)
     */
    public String getDomainPath() {
        return domainPath;
    }


    /**
     * When Domain not configured for this object pass in an empty string
     * instead of null.
     * 
     * @param domainPath
     *            String representation of the domain path for this object
     */
    public void setDomainPath(String domainPath) {
        this.domainPath = domainPath;
    }


    /**
     * If folder ID not set for this Object, null is returned.
     * 
     * @return the ID of the folder containing this object (null when folder not
     *         set for this object)
     */
    public ObjectIdentifier getFolderID() {
        return folderID;
    }


    /**
     * This will accept a null to handle the "not set" case rather than an empty
     * or whitespace string.
     * 
     * @param folderID
     *            the ID of the folder containing this object (null when folder
     *            not set for this object)
     */
    public void setFolderID(ObjectIdentifier folderID) {
        this.folderID = folderID;
    }


    /**
     * When folder not set for this object, the empty string is returned for
     * this attribute instead of null.
     * 
     * @return the complete path of the folder containing this object (empty
     *         string when folder not set for this object)
     */
    public String getFolderPath() {
        return folderPath;
    }


    /**
     * When folder not set for this object pass in an empty string instead of
     * null.
     * 
     * @param folderPath
     *            String representation of the folder containing this object
     */
    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }


    /**
     * @return the LifeCycle State of this notifiable object
     */
    public String getState() {
        return state;
    }


    /**
     * Sets the LifeCycle State of this notifiable object.
     * 
     * @param stateName
     *            the LifeCycle State of this notifiable object
     */
    public void setState(String stateName) {
        this.state = stateName;
    }


    /**
     * Sets the Security labels associated with the notifiable object.
     * 
     * @param securityLabels
     */
    public void setSecurityLabels(String securityLabels) {
        this.securityLabels = securityLabels;
    }


    /**
     * Gets the security labels associated with the notifiable object.
     * 
     * @return the Security Labels associated with this notifiable object
     */
    public String getSecurityLabels() {
        return this.securityLabels;
    }


    /**
     * @return true if the target object is Iterated
     */
    public boolean isIteratedObject() {
        return iteratedObject;
    }


    public void setIteratedObject(boolean iteratedObject) {
        this.iteratedObject = iteratedObject;
    }


    /**
     * @return true if the target object is Versioned
     */
    public boolean isVersionedObject() {
        return versionedObject;
    }


    public void setVersionedObject(boolean versionedObject) {
        this.versionedObject = versionedObject;
    }


    /**
     * @return true if the target object is the latest iteration of its branch
     */
    public boolean isLatestIterationForBranch() {
        return latestIterationForBranch;
    }


    public void setLatestIterationForBranch(boolean latestIterationForBranch) {
        this.latestIterationForBranch = latestIterationForBranch;
    }


    public ObjectIdentifier getNotifySubscriptionTargetObjectID() {
        return notifySubscriptionTargetObjectID;
    }


    public void setNotifySubscriptionTargetObjectID(ObjectIdentifier notifySubscriptionTargetObjectID) {
        this.notifySubscriptionTargetObjectID = notifySubscriptionTargetObjectID;
    }


    public long getNotifySubscriptionTargetBranchID() {
        return notifySubscriptionTargetBranchID;
    }


    public void setNotifySubscriptionTargetBranchID(long notifySubscriptionTargetBranchID) {
        this.notifySubscriptionTargetBranchID = notifySubscriptionTargetBranchID;
    }


    /**
     * Tells whether the subclass caches object attribute values for the
     * delegate.
     */
    protected abstract boolean isCachingObjectAttributeValues();


    /**
     * Implemented by subclasses to cache attribute values of the given objects
     * into the supplied cache.
     * 
     * @param checkedOut
     *            the objects to cache attribute values for
     * @param cache
     *            the cache to fill
     */
    protected abstract void cacheObjectAttributeValuesForDelegate(WTCollection checkedOut, DelegateObjectAttributeValuesCache cache);


    /**
     * Caches the standard branch ID and folder values of the given objects.
     */
    final static void cacheObjectAttributeValuesForStandardDelegate(KeyedEvent event, WTCollection checkedOut, DelegateObjectAttributeValuesCache cache) throws WTException {

        // prefetch standard values for this transaction
        //
        HashMap<ObjectIdentifier, Object> cacheMap = _cacheBranchIDs(checkedOut, cache.get(StandardEventNotificationDelegate.class, true));

        // not needed for delete events
        //
        if (!(event instanceof DeleteSummaryEvent)) {
            _cacheFolderInfo(checkedOut, cacheMap);
        }
    }


    /**
     * Two delegates are equal when they reference the same object and their
     * headers have the same event key and date/time.
     * 
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof StandardEventNotificationDelegate)) {
            return false;
        }
        StandardEventNotificationDelegate oSednd = (StandardEventNotificationDelegate) other;
        // Equality uses only objectID and the header's event key and date/time. Two delegates for
        // the same object and event compare equal even if their other attributes differ.
        // hashCode below uses the same fields.
        if (this.getObjectID() != null) {
            if (!this.getObjectID().equals(oSednd.getObjectID())) {
                return false;
            }
        } else if (oSednd.getObjectID() != null) {
            return false;
        }
        StandardEventNotificationDelegateHeader standardEventNotificationDelegateHeader = this.getHeader();
        StandardEventNotificationDelegateHeader oStandardEventNotificationDelegateHeader = oSednd.getHeader();
        // Both headers null counts as equal. If only one is null the delegates are unequal.
        if (standardEventNotificationDelegateHeader != null && oStandardEventNotificationDelegateHeader != null) {
            if (standardEventNotificationDelegateHeader.getEventKey() != null) {
                if (!standardEventNotificationDelegateHeader.getEventKey().equals(oStandardEventNotificationDelegateHeader.getEventKey())) {
                    return false;
                }
            } else if (oStandardEventNotificationDelegateHeader.getEventKey() != null) {
                return false;
            }
            if (standardEventNotificationDelegateHeader.getDateTime() != null) {
                if (!standardEventNotificationDelegateHeader.getDateTime().equals(oStandardEventNotificationDelegateHeader.getDateTime())) {
                    return false;
                }
            } else if (oStandardEventNotificationDelegateHeader.getDateTime() != null) {
                return false;
            }
        } else if (standardEventNotificationDelegateHeader != null || oStandardEventNotificationDelegateHeader != null) {
            return false;
        }
        return true;
    }


    /**
     * Hash code consistent with equals: objectID and the header's event key
     * and date/time.
     * 
     */
    @Override
    public int hashCode() {
        int result = (this.getObjectID() != null) ? this.getObjectID().hashCode() : 0;
        StandardEventNotificationDelegateHeader hdr = this.getHeader();
        if (hdr != null) {
            result = 31 * result + ((hdr.getEventKey() != null) ? hdr.getEventKey().hashCode() : 0);
            result = 31 * result + ((hdr.getDateTime() != null) ? hdr.getDateTime().hashCode() : 0);
        }
        return result;
    }


    /**
     * Initialize this StandardEventNotificationDelegate without an attribute
     * values cache.
     * 
     * @param evt
     *            the Event that caused this set of attributes to be created.
     * @param target
     *            to query for attribute initialization.
     * @param query
     *            specifying what attributes to set (audit only/notify only/both)
     */
    public void initialize(KeyedEvent evt, Object target, DelegateInitializeOperation query) throws WTException {
        initialize(evt, target, query, null);
    }


    /**
     * Initialize this StandardEventNotificationDelegate, using cached values
     * when available.
     * 
     * @param evt
     *            the Event that caused this set of attributes to be created.
     * @param target
     *            to query for attribute initialization.
     * @param query
     *            specifying what attributes to set (audit only/notify only/both)
     */
    public void initialize(KeyedEvent evt, Object target, DelegateInitializeOperation query, DelegateObjectAttributeValuesCache cache) throws WTException {
        // A null event or operation is ignored silently, and no flags change.
        if ((evt == null) || (query == null)) {
            return;
        }

        //
        // prefetch values if available
        //
        StandardEventDelegateCachedAttributes delegateValues = null;
        if (cache != null && (target instanceof Persistable)) {
            // This map may be null when no caching ran for this transaction. The lookup key is the
            // target's ObjectIdentifier, matching the keys written by _cacheBranchIDs and
            // _cacheFolderInfo.
            HashMap<ObjectIdentifier, Object> branchIDMap = cache.get(StandardEventNotificationDelegate.class);
            if (branchIDMap != null) {
                // A target that is not in the cache gives null here. The set methods then fall
                // back to querying each value individually.
                delegateValues = (StandardEventDelegateCachedAttributes) branchIDMap.get(PersistenceHelper.getObjectIdentifier((Persistable) target));
            }
        }

        // The common attributes are always set, whatever the operation, because the header and
        // objectID are needed by both audit and notify. Each set method returns at once if its
        // group is already initialized, so calling initialize twice does no duplicate work.
        setCommonAttributes(evt, target, delegateValues);
        if (query == DelegateInitializeOperation.SET_ALL_ATTRS || query == DelegateInitializeOperation.SET_AUDIT_ATTRS) {
            setAuditOnlyAttributes(evt, target, delegateValues);
        }
        if (query == DelegateInitializeOperation.SET_ALL_ATTRS || query == DelegateInitializeOperation.SET_NOTIFY_ATTRS) {
            setNotifyOnlyAttributes(evt, target, delegateValues);
        }
    }


    /**
     * @return <code>true</code> if all attributes are initialized
     */
    public boolean isAllAttributesInitialized() {
        return isCommonAttributesInitialized() && isAuditAttributesInitialized() && isNotifyAttributesInitialized();
    }


    /**
     * Returns true when the given group of attributes has already been
     * initialized.
     * 
     * @param aMemberOfEnum
     * 
     *            <P>
     *            Valid values:
     *            <UL>
     *            <LI>SET_ALL_ATTRS: common, audit and notify attributes
     *            <LI>SET_AUDIT_ATTRS: audit only attributes
     *            <LI>SET_NOTIFY_ATTRS: notify only attributes
     *            </UL>
     */
    public boolean isAttributesInitialized(DelegateInitializeOperation aMemberOfEnum) {
        // SET_ALL_ATTRS also requires the common flag, while the audit and notify cases check only
        // their own flag.
        return ((aMemberOfEnum == DelegateInitializeOperation.SET_ALL_ATTRS) && (isAllAttributesInitialized())
                || (aMemberOfEnum == DelegateInitializeOperation.SET_AUDIT_ATTRS) && (this.isAuditAttributesInitialized())
                || (aMemberOfEnum == DelegateInitializeOperation.SET_NOTIFY_ATTRS) && (this.isNotifyAttributesInitialized())) ? true : false;
    }


    /**
     * @return true if the common attributes are set
     */
    public boolean isCommonAttributesInitialized() {
        return commonAttributesInitialized;
    }


    /**
     * Sets the flag telling whether the common attributes are set.
     */
    public void setCommonAttributesInitialized(boolean value) {
        this.commonAttributesInitialized = value;
    }


    /**
     * @return true if the audit only attributes are set
     */
    public boolean isAuditAttributesInitialized() {
        return auditAttributesInitialized;
    }


    /**
     * Sets the flag telling whether the audit only attributes are set.
     */
    public void setAuditAttributesInitialized(boolean auditAttributesInitialized) {
        this.auditAttributesInitialized = auditAttributesInitialized;
    }


    /**
     * @return true if the notify only attributes are set
     */
    public boolean isNotifyAttributesInitialized() {
        return notifyAttributesInitialized;
    }


    /**
     * Sets the flag telling whether the notify only attributes are set.
     */
    public void setNotifyAttributesInitialized(boolean notifyAttributesInitialized) {
        this.notifyAttributesInitialized = notifyAttributesInitialized;
    }


    /**
     * @return header of this event.
     */
    public StandardEventNotificationDelegateHeader getHeader() {
        return header;
    }


    /**
     * @param header
     */
    public void setHeader(StandardEventNotificationDelegateHeader header) {
        this.header = header;
    }


    /**
     * Copies the attributes of this event notification delegate into the given
     * one and returns it.
     * 
     * @param copy
     * @return the new copy
     */
    protected StandardEventNotificationDelegate copyDelegate(StandardEventNotificationDelegate copy) {
        if (copy != null) {
            copy.setObjectDescription(this.getObjectDescription());
            copy.setObjectID(this.getObjectID());
            copy.setObjectIdentity(this.getObjectIdentity());
            copy.setObjectName(this.getObjectName());
            copy.setObjectNumber(this.getObjectNumber());
            copy.setObjectPersistedType(this.getObjectPersistedType());
            copy.setObjectType(this.getObjectType());
            copy.setObjectTypeBranchID(this.getObjectTypeBranchID());
            copy.setOwnerRef(this.getOwnerRef());
            copy.setMasterID(this.getMasterID());
            copy.setVersionID(this.getVersionID());
            copy.setBranchID(this.getBranchID());
            copy.setWorkingBranchID(this.getWorkingBranchID());
            copy.setApplicationContainerID(this.getApplicationContainerID());
            copy.setApplicationContainerDescription(this.getApplicationContainerDescription());
            copy.setApplicationContainerName(this.getApplicationContainerName());
            copy.setApplicationContainerOwner(this.getApplicationContainerOwner());
            copy.setApplicationContainerType(this.getApplicationContainerType());
            copy.setApplicationContainerTypeBranchID(this.getApplicationContainerTypeBranchID());
            copy.setOrganizationContainerName(this.getOrganizationContainerName());
            copy.setOrganizationContainerID(this.getOrganizationContainerID());
            copy.setDomainPath(this.getDomainPath());
            copy.setFolderID(this.getFolderID());
            copy.setFolderPath(this.getFolderPath());
            copy.setState(this.getState());
            copy.setSecurityLabels(this.getSecurityLabels());
            copy.setIteratedObject(this.isIteratedObject());
            copy.setVersionedObject(this.isVersionedObject());
            copy.setLatestIterationForBranch(this.isLatestIterationForBranch());
            copy.setNotifySubscriptionTargetObjectID(this.getNotifySubscriptionTargetObjectID());
            copy.setNotifySubscriptionTargetBranchID(this.getNotifySubscriptionTargetBranchID());
            copy.setCommonAttributesInitialized(this.isCommonAttributesInitialized());
            copy.setAuditAttributesInitialized(this.isAuditAttributesInitialized());
            copy.setNotifyAttributesInitialized(this.isNotifyAttributesInitialized());
            // The header is given to a new StandardEventNotificationDelegateHeader instance
            // instead of being shared with the source delegate. All other reference fields are
            // assigned as they are.
            copy.setHeader(new StandardEventNotificationDelegateHeader(this.getHeader()));
            // The field is assigned directly because it has no setter.
            copy.commonAttributesFlag = this.commonAttributesFlag;
        }

        return copy;
    }


    /**
     * Initializes StandardEventNotificationDelegateHeader data, generated once
     * per event and stored on it.
     * 
     * @param event
     *            the event that caused the notification delegate data to get
     *            generated.
     * @param locale
     *            the locale to use in generaing the localized data properties.
     * 
     * @return StandardEventNotificationDelegateHeader
     * 
     * @throws WTException
     */
    private StandardEventNotificationDelegateHeader genEventNotificationDelegateHeader(KeyedEvent event, Locale locale) throws WTException {
        WTMessage i18nMsg = null;
        StandardEventNotificationDelegateHeader sednHdr =
                (StandardEventNotificationDelegateHeader) event.getEventNotificationDelegateData(EventNotificationDelegateCollection.STANDARD_EVENT_DELEGATE_HDR_KEY);
        // The header is built once per event and stored on it under
        // STANDARD_EVENT_DELEGATE_HDR_KEY. Every delegate for that event therefore shares the same
        // dateTime, user and transaction list, which is what equals relies on.
        if (sednHdr == null) {
            sednHdr = new StandardEventNotificationDelegateHeader();
            // The timestamp is taken when the first delegate for this event is initialized, not
            // when the event was raised.
            sednHdr.setDateTime(new Timestamp(System.currentTimeMillis()));
            sednHdr.setEventKey(event.getEventKey());
            String eventKey = event.getEventKey();
            String descKey = NotificationServerHelper.manager.getLocalizedEventResourceKey(eventKey, locale);
            String descRsc = null;
            // When no localized resource key exists for the event key, the label falls back to the
            // generic message "1", with the raw event key as its parameter.
            if ((descKey != null) && (!"".equals(descKey))) {
                descRsc = NotificationServerHelper.manager.getEventResource(eventKey);
                if (descRsc == null) {
                    descRsc = EVENTRESOURCE; // fallback
                }
                i18nMsg = new WTMessage(descRsc, descKey, null);
            } else {
                Object[] badParams1 = {eventKey};
                i18nMsg = new WTMessage(RESOURCE, eventNotificationDelegatesResource.TEXT, badParams1);
            }
            sednHdr.setEventLabel(i18nMsg);
            sednHdr.setIpAddress(MethodContext.getContext().mbean.getRemoteAddr());

            //
            // determine the user the event is attributed to
            //
            WTUser sessionSubject = null;
            // The attributed user comes from, in order: the audit event's principal, then the
            // access control event's user, then the session principal. Only the last path
            // tolerates an unauthenticated session, which leaves the user name empty and the user
            // ID null.
            if (event instanceof SessionUserAuditEvent) {
                WTPrincipalReference principalRef = ((SessionUserAuditEvent) event).getPrincipalReference();
                if (principalRef != null) {
                    sessionSubject = (WTUser) principalRef.getPrincipal();
                } else {
                    // A null principal reference makes this fall back to the session user. This
                    // call is not guarded against AuthenticationException, unlike the general case
                    // below.
                    sessionSubject = (WTUser) SessionHelper.manager.getPrincipal();
                }
            } else if (event instanceof AccessControlEvent) {
                sessionSubject = (WTUser) ((AccessControlEvent) event).getUser();
            } else {
                try {
                    sessionSubject = (WTUser) SessionHelper.manager.getPrincipal();
                } catch (AuthenticationException ae) {
                    sessionSubject = null;
                    logger.error("genEventNotificationDelegateHeader: user: "
                            + sessionSubject
                            + " "
                            + "is not authenticated for event: "
                            + event
                            + " (Ok if Startup)");
                }
            }
            logger.debug("genEventNotificationDelegateHeader user: " + sessionSubject);
            if (sessionSubject != null) {
                sednHdr.setUserName(sessionSubject.getUniqueDisplayIdentifier());
                sednHdr.setUserID(PersistenceHelper.getObjectIdentifier(sessionSubject));
            } else {
                sednHdr.setUserName("");
                sednHdr.setUserID(null); // no user could be established
            }
            if (sessionSubject != null) {
                WTOrganization org = OrganizationServicesHelper.manager.getOrganization(sessionSubject);
                if (org != null) {
                    sednHdr.setUserOrganizationName(org.getName());
                } else {
                    sednHdr.setUserOrganizationName("");
                }
            } else {
                sednHdr.setUserOrganizationName("");
            }

            WTMessage tDesc = null;
            ArrayList list = new ArrayList<>();
            ArrayList<Transaction> transStack;
            // A summary event carries its own transaction stack, captured when it was created.
            // Other events read the stack that is current now.
            if (event instanceof StandardSummaryEvent) {
                transStack = ((StandardSummaryEvent) event).getTransactionStack();
            } else {
                transStack = (ArrayList<Transaction>) Transaction.getTransactionStack();
            }
            if (transStack != null) {
                for (Transaction trans : transStack) {
                    tDesc = null;
                    if (trans != null) {
                        LocalizableMessage locMsg = trans.getDescription();
                        if (locMsg != null) {
                            // A transaction description that is not a WTMessage is localized now,
                            // with the caller's locale, and wrapped in message "1". Its text is
                            // therefore fixed to that locale.
                            if (locMsg instanceof WTMessage) {
                                tDesc = (WTMessage) locMsg;
                            } else {
                                Object[] params = {locMsg.getLocalizedMessage(locale)};
                                tDesc = new WTMessage(RESOURCE, eventNotificationDelegatesResource.TEXT, params);
                            }
                        }
                    }
                    // Transactions without a description are skipped, so the list may be shorter
                    // than the stack, or empty.
                    if (tDesc != null) {
                        list.add(tDesc);
                    }
                }
            }
            sednHdr.setTransactionDescription(list);

            // put this generated header data back into the event so it is not
            // recomputed for each delegate
            event.putEventNotificationDelegateData(EventNotificationDelegateCollection.STANDARD_EVENT_DELEGATE_HDR_KEY, sednHdr);
        }
        return sednHdr;
    }


    /**
     * Caches the branch IDs of the Iterated objects of the collection, so that
     * setAuditOnlyAttributes need not query them one by one. For checked out
     * objects both the original and the working copy branch IDs are cached.
     * 
     * @param checkedOutInTrans
     *            to cache attribute values for.
     * @exception wt.util.WTException
     *                any exception other than major infrastructure like database
     *                events wrapped in one of these
     */
    private final static HashMap<ObjectIdentifier, Object> _cacheBranchIDs(WTCollection checkedOutInTrans, HashMap<ObjectIdentifier, Object> map) throws WTException {
        WTCollection checkedOuts = null;
        try {
            // Only Workable objects can be checked out, so only they are passed to the
            // checked-out-to-working lookup. An empty subcollection skips the service call.
            checkedOuts = checkedOutInTrans.subCollection(Class.forName(Workable.class.getName()));
        } catch (ClassNotFoundException cnfe) {
            throw new WTException(cnfe);
        }
        WTValuedMap vmap = null;
        if (!checkedOuts.isEmpty()) {
            vmap = WorkInProgressHelper.service.getCheckedOutToWorkingMap(checkedOuts);
        } else {
            vmap = new WTValuedHashMap();
        }

        //
        // Following logic handles the branch IDs of the Working Copy Workable
        // and of the original Iterated.
        //
        long origBranchID = 0;
        long wcBranchID = 0;
        boolean empty = vmap.isEmpty();
        if (!empty) {
            WTValuedMap.WTValuedEntry checkout = null;
            Set checkedout = vmap.entrySet();
            Iterator eachCheckedout = checkedout.iterator();
            ObjectIdentifier origOid = null;
            ObjectIdentifier woid = null;
            while (eachCheckedout.hasNext()) {
                checkout = (WTValuedMap.WTValuedEntry) eachCheckedout.next();
                // The variable names are the reverse of their roles. getKeyAsPersistable returns
                // the original, checked-out object and getValueAsPersistable returns its working
                // copy, so origBranchID is taken from "value" and wcBranchID from "key".
                Iterated value = (Iterated) checkout.getKeyAsPersistable();
                Iterated key = (Iterated) checkout.getValueAsPersistable();
                origBranchID = VersionControlHelper.getBranchIdentifier(value);
                wcBranchID = VersionControlHelper.getBranchIdentifier(key);
                // The entry is stored under whichever of the pair belongs to the collection. If
                // the original is present it is keyed by the original's id; otherwise it is keyed
                // by the working copy's id. In both cases it holds the original's branch ID and
                // the working copy's branch ID.
                if (checkedOuts.contains(value)) {
                    origOid = PersistenceHelper.getObjectIdentifier(value);
                    map.put(origOid, new StandardEventDelegateCachedAttributes(origBranchID, wcBranchID));
                } else {
                    woid = PersistenceHelper.getObjectIdentifier(key);
                    map.put(woid, new StandardEventDelegateCachedAttributes(origBranchID, wcBranchID));
                }
            }
        }

        //
        // Now handle ALL other Iterated branch ids
        //
        Iterator persistables = checkedOutInTrans.persistableIterator();
        ObjectIdentifier oid = null;
        while (persistables.hasNext()) {
            Persistable aPersistable = (Persistable) persistables.next();
            if (aPersistable instanceof Iterated) {
                oid = PersistenceHelper.getObjectIdentifier(aPersistable);
                // Iterated objects not already cached as part of a checkout get their own branch
                // ID and a working branch ID of 0. Checkout entries added above are never
                // overwritten.
                if (empty || !map.containsKey(oid)) {
                    origBranchID = VersionControlHelper.getBranchIdentifier((Iterated) aPersistable);
                    map.put(oid, new StandardEventDelegateCachedAttributes(origBranchID, 0));
                }
            }
        }
        return map;
    }


    /**
     * Caches the folder path and folder ID of the Foldered objects of the
     * collection, so that setCommonAttributes need not query them one by one.
     * 
     * @param targetsInTrans
     *            the collection of Objects to cache attribute values on.
     * @exception wt.util.WTException
     *                any exception other than major infrastructure like database
     *                events wrapped in one of these
     */
    private final static HashMap<ObjectIdentifier, Object> _cacheFolderInfo(WTCollection targetsInTrans, HashMap<ObjectIdentifier, Object> map) throws WTException {

        //
        // Cache now the folder values
        //
        WTCollection foldered = null;
        try {
            // keep only the Foldered objects
            foldered = targetsInTrans.subCollection(Class.forName(Foldered.class.getName()));
        } catch (ClassNotFoundException cnfe) {
            throw new WTException(cnfe);
        }

        // no such objects, done
        //
        if (foldered == null || foldered.isEmpty()) {
            return map;
        }

        // Both maps are keyed by the object's ObjectIdentifier, even though the variables here are
        // named cabinetOid. Each object gets its path and folder id from the same key.
        WTKeyedMap wtKeyedMap = FolderHelper.getCabinetBasedToPathMap(foldered);
        WTValuedMap wtValuedMap = FolderHelper.getCabinetBasedToFolderMap(foldered);
        Set entrySet = wtValuedMap.entrySet();
        Iterator entries = entrySet.iterator();
        while (entries.hasNext()) {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) entries.next();
            ObjectIdentifier cabinetOid = (ObjectIdentifier) entry.getKeyAsQueryKey();
            ObjectIdentifier folderOid = (ObjectIdentifier) entry.getValueAsQueryKey();
            String path = (String) wtKeyedMap.get(cabinetOid);
            // An object may already have an entry from _cacheBranchIDs. In that case the folder
            // values are added to the existing entry so that its branch IDs are kept; a new entry
            // would lose them.
            StandardEventDelegateCachedAttributes cached = (StandardEventDelegateCachedAttributes) map.get(cabinetOid);
            if (cached == null) {
                map.put(cabinetOid, new StandardEventDelegateCachedAttributes(path, folderOid));
            } else {
                cached.setCachedFolderPath(path);
                cached.setCachedFolderOid(folderOid);
            }
        }
        return map;
    }


    /**
     * Sets the application and organization container ID and name of the
     * given object.
     * 
     * @param setable
     *            the Object that will have the container information gotten
     *            from.
     * @throws wt.util.WTException
     *             any exception other than major infrastructure like database
     *             events wrapped in one of these
     */
    private void _setCommonContainerInformation(WTContained setable) throws WTException {

        //
        // setting Application container information
        //
        WTContainer applicationContainer = WTContainerHelper.getContainer(setable);

        if (applicationContainer != null) {
            setApplicationContainerID(PersistenceHelper.getObjectIdentifier(applicationContainer));
            setApplicationContainerName(applicationContainer.getName());
        } else {
            // Without an application container the ID is null but the name is an empty string.
            // Consumers rely on the name never being null once common attributes are set.
            setApplicationContainerID(null);
            setApplicationContainerName("");
        }

        //
        // setting Organization container information
        //
        OrgContainer orgContainer = WTContainerHelper.service.getOrgContainer(setable);
        if (orgContainer != null) {
            setOrganizationContainerID(PersistenceHelper.getObjectIdentifier(orgContainer));
            setOrganizationContainerName(orgContainer.getName());
        } else {
            setOrganizationContainerID(null);
            setOrganizationContainerName("");
        }
    }


    /**
     * Sets the application container type, description and owner (notify) or
     * the application container type branch ID (other operations).
     * 
     * @param setable
     *            the Object that will have the container information gotten
     *            from.
     * @param query
     *            the group of attributes being initialized
     * @throws wt.util.WTException
     *             any exception other than major infrastructure like database
     *             events wrapped in one of these
     */
    private void _setContainerInformation(WTContained setable, DelegateInitializeOperation query) throws WTException {

        WTContainer applicationContainer = WTContainerHelper.getContainer(setable);
        // The result of this call is discarded, and nothing in this method depends on it.
        WTContainerHelper.service.getOrgContainer(setable);

        if (applicationContainer != null) {
            // Notify initialization fills in the container's display type, description and owner.
            // Audit initialization fills in only the container type branch ID, so each group sets
            // a different subset.
            if (DelegateInitializeOperation.SET_NOTIFY_ATTRS.equals(query)) {
                LocalizableMessage locMsg = applicationContainer.getDisplayType();
                WTMessage newMsg = null;
                if (locMsg instanceof WTMessage) {
                    newMsg = (WTMessage) locMsg;
                } else {
                    // A display type that is not a WTMessage is localized with the context's
                    // default locale, then wrapped in generic message "1".
                    Locale defLoc = WTContext.getContext().getLocale();
                    Object[] params1 = {locMsg.getLocalizedMessage(defLoc)};
                    newMsg = new WTMessage(RESOURCE, eventNotificationDelegatesResource.TEXT, params1);
                }
                setApplicationContainerType(newMsg);
                setApplicationContainerDescription(applicationContainer.getDescription());
                WTPrincipalReference pRef = applicationContainer.getOwnerReference();
                if (pRef != null) {
                    setApplicationContainerOwner(pRef.getUniqueDisplayIdentifier());
                } else {
                    setApplicationContainerOwner("");
                }
            } else {
                long typeBranchID = 0;
                if (applicationContainer instanceof Typed) {
                    TypeDefinitionReference typeDefinition = ((Typed) applicationContainer).getTypeDefinitionReference();
                    if (typeDefinition != null) {
                        typeBranchID = typeDefinition.getKey().getBranchId();
                    }
                }
                setApplicationContainerTypeBranchID(typeBranchID);

            }
        } else {
            // With no container, audit leaves applicationContainerTypeBranchID unchanged and
            // notify sets the type to null and the description to an empty string. The owner is
            // not reset in either case.
            if (DelegateInitializeOperation.SET_NOTIFY_ATTRS.equals(query)) {
                setApplicationContainerType(null);
                setApplicationContainerDescription("");
            }
        }
    }


    /**
     * 
     * @param evt
     *            the event object from which to get the folder info
     * @param setable
     *            the foldered object that will have the folder information
     *            gotten from
     * @param props
     *            helper class for caching props for set attribute method call
     *            relative to event transaction. May be passed in as null.
     * @throws wt.util.WTException
     *             any exception other than major infrastructure like database
     *             events wrapped in one of these
     */
    private void _setFolderInformation(KeyedEvent evt, Foldered setable, StandardEventDelegateCachedAttributes props) throws WTException {

        ObjectIdentifier folderOID = null;
        String path;

        //
        // Deleted objects take their folder information from the event
        //
        if (evt instanceof DeleteSummaryEvent) {
            ObjectIdentifier soid = getTargetID(setable);
            DeleteSummaryEvent delEvt = (DeleteSummaryEvent) evt;
            path = delEvt.getTargetFolderPath(soid);
            folderOID = delEvt.getTargetFolderOid(soid);
        } else {
            // Cached values are used as stored, even when both are null; for example, an entry
            // created only by _cacheBranchIDs has no folder values. A null path still becomes an
            // empty string below, but folderID stays null.
            if (props != null) {
                path = props.getCachedFolderPath();
                folderOID = props.getCachedFolderOid();
            } else {
                Folder f = FolderHelper.getFolder(setable);
                if (f != null) {
                    folderOID = PersistenceHelper.getObjectIdentifier(f);
                }
                path = FolderHelper.getFolderPath(setable);
            }
        }

        //
        // Set folder ID and folder path
        //
        setFolderID(folderOID);
        // folderPath is never null after this point. A missing folder gives an empty string, while
        // folderID stays null.
        if (path != null) {
            setFolderPath(path);
        } else {
            setFolderPath("");
        }
    }


    /**
     * 
     * @param evt
     *            the event object from which to get the domain info
     * @param domainAdmin
     *            the domain administered object that will have the domain info
     *            gotten from
     * @throws wt.util.WTException
     *             any exception other than major infrastructure like database
     *             events wrapped in one of these
     */
    private void _setDomainPath(KeyedEvent evt, DomainAdministered domainAdmin) throws WTException {
        AdminDomainRef domainRef = domainAdmin.getDomainRef();

        logger.debug("_setDomainPath event:" + evt + " and targetObject: " + domainAdmin);
        if (domainRef != null) {
            // Domain paths are memoized on the event, keyed by the domain reference. Objects in
            // the same domain therefore resolve the path only once per event.
            String domainPath = (String) evt.getEventNotificationDelegateData(domainRef);
            if (domainPath == null) {
                try {
                    domainPath = AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef);

                    // set the domainPath to the event so it can be reused.
                    evt.putEventNotificationDelegateData(domainRef, domainPath);
                } catch (AuthenticationException ae) {
                    // An authentication failure gives an empty path, and that result is not stored
                    // on the event, so the next object in the same domain tries the lookup again.
                    domainPath = "";
                    logger.error("_setDomainPath received an Authentication Exception (OK if Startup) for targetObject: " + domainAdmin);
                }
            }
            setDomainPath(domainPath);
        } else {
            setDomainPath("");
        }

    }


    private void _setBranchIDs(Iterated setable) throws WTException {
        // For a checked-out object, branchID always holds the original's branch and
        // workingBranchID holds the working copy's, whichever of the two is the target. For
        // example, if the target is a working copy on branch 42 whose original is on branch 17,
        // this sets workingBranchID=42 and branchID=17.
        if (setable instanceof Workable && WorkInProgressHelper.isCheckedOut((Workable) setable)) {
            if (!WorkInProgressHelper.isWorkingCopy((Workable) setable)) {
                // original copy: its own branch, plus the working copy's branch
                this.setBranchID(VersionControlHelper.getBranchIdentifier(setable));

                Workable wwc = null;
                try {
                    wwc = WorkInProgressHelper.service.workingCopyOf((Workable) setable);
                    if (wwc != null) {
                        this.setWorkingBranchID(VersionControlHelper.getBranchIdentifier(wwc));
                    } else {
                        this.setWorkingBranchID(0);
                    }
                } catch (WorkInProgressException wipx) {
                    // If the counterpart copy cannot be resolved, its branch ID is recorded as 0,
                    // and the target's own branch ID is kept.
                    this.setWorkingBranchID(0);
                }
            } else {
                // working copy: its own branch, plus the original's branch
                this.setWorkingBranchID(VersionControlHelper.getBranchIdentifier(setable));

                Workable wwc = null;
                try {
                    wwc = WorkInProgressHelper.service.originalCopyOf((Workable) setable);
                    if (wwc != null) {
                        this.setBranchID(VersionControlHelper.getBranchIdentifier(wwc));
                    } else {
                        this.setBranchID(0);
                    }
                } catch (WorkInProgressException wipx) {
                    this.setBranchID(0);
                }
            }
        } else {
            this.setBranchID(VersionControlHelper.getBranchIdentifier(setable));
        }
    }


    private void _setMasterAndBranchIDs(Iterated setable, StandardEventDelegateCachedAttributes props) throws WTException {
        try {
            ObjectReference oref = setable.getMasterReference();
            this.setMasterID((ObjectIdentifier) oref.getKey());
            // The cached values are the ones computed in _cacheBranchIDs under the same
            // original/working rule, so cached and uncached paths give the same result.
            if (props != null) {
                this.setBranchID(props.getCachedBranchID());
                this.setWorkingBranchID(props.getCachedWorkingBranchID());
            } else {
                _setBranchIDs(setable);
            }
            // The subscription target branch follows branchID, which is the original's branch even
            // when the target is a working copy.
            this.setNotifySubscriptionTargetBranchID(this.getBranchID());
        } catch (Exception x) {
            throw new WTException(x);
        }
    }


    private void _setVersionID(Versioned setable) throws WTException {
        String versionID = "";
        VersionIdentifier verID = VersionControlHelper.getVersionIdentifier(setable);
        IterationIdentifier itrID = VersionControlHelper.getIterationIdentifier(setable);
        // For example, version "B" with iteration "2" gives "B.2". Without a version identifier
        // the result is an empty string, never null.
        if (verID != null) {
            if (itrID != null) {
                versionID = verID.getValue() + "." + itrID.getValue();
            } else {
                versionID = verID.getValue();
            }
        }
        setVersionID(versionID);
    }


    /**
     * Returns String representation of this notification delegate class.
     * 
     * @return String
     */
    @Override
    public String toString() {
        StringBuffer returnVal = new StringBuffer();
        returnVal.append(this.CLASSNAME + ":");
        returnVal.append("\n     eventKey: <" + (this.header
                != null ? this.header.getEventKey() : null)
                + ">");
        returnVal.append("\n     dateTime: <" + (this.header
                != null ? this.header.getDateTime() : null)
                + ">");
        returnVal.append("\n     ipAddress: <" + (this.header
                != null ? this.header.getIpAddress() : null)
                + ">");
        returnVal.append("\n     userName: <" + (this.header
                != null ? this.header.getUserName() : null)
                + ">");
        returnVal.append("\n     userOrganizationName: <" + (this.header
                != null ? this.header.getUserOrganizationName() : null)
                + ">");
        returnVal.append("\n     transactionDescription: <" + (this.header
                != null ? this.header.getTransactionDescription() : null)
                + ">");
        returnVal.append("\n     applicationContainerID: <" + this.applicationContainerID + ">");
        returnVal.append("\n     applicationContainerName: <" + this.applicationContainerName + ">");
        returnVal.append("\n     applicationContainerTypeBranchID : <" + this.applicationContainerTypeBranchID + ">");
        returnVal.append("\n     branchID: <" + this.branchID + ">");
        returnVal.append("\n     domainPath: <" + this.domainPath + ">");
        returnVal.append("\n     folderID: <" + this.folderID + ">");
        returnVal.append("\n     folderPath: <" + this.folderPath + ">");
        returnVal.append("\n     LC State: <" + this.state + ">");
        returnVal.append("\n     masterID: <" + this.masterID + ">");
        returnVal.append("\n     objectID: <" + this.objectID + ">");
        returnVal.append("\n     objectIdentity: <" + this.objectIdentity + ">");
        returnVal.append("\n     objectName: <" + this.objectName + ">");
        returnVal.append("\n     objectNumber: <" + this.objectNumber + ">");
        returnVal.append("\n     objectType: <" + this.objectType + ">");
        returnVal.append("\n     objectTypeBranchID: <" + this.objectTypeBranchID + ">");
        returnVal.append("\n     ownerRef : <" + this.ownerRef + ">");
        returnVal.append("\n     organizationContainerID: <" + this.organizationContainerID + ">");
        returnVal.append("\n     organizationContainerName: <" + this.organizationContainerName + ">");
        returnVal.append("\n     securityLabels: <" + this.securityLabels + ">");
        returnVal.append("\n     versionID: <" + this.versionID + ">");
        returnVal.append("\n     latestIterationForBranch: " + this.latestIterationForBranch);
        returnVal.append("\n     workingBranchID: <" + this.workingBranchID + ">");
        returnVal.append("\n     notifySubscriptionTargetObjectID: <" + this.notifySubscriptionTargetObjectID + ">");
        returnVal.append("\n     notifySubscriptionTargetBranchID: <" + this.notifySubscriptionTargetBranchID + ">");

        return returnVal.toString();
    }


    /**
     * Utility method to convert the target argument into a Persistable.
     * <P>
     * Supported types are Persistable, ObjectIdentifier and ObjectReference.
     * </P>
     * 
     * @exception wt.util.WTException
     *                when class type not supported
     */
    protected Persistable getTarget(Object constructorArg) throws WTException {
        // A null argument returns null instead of throwing. Callers then skip all per-object
        // attributes but still mark the group as initialized.
        Persistable returnVal = null;
        if (constructorArg instanceof Persistable) {
            returnVal = (Persistable) constructorArg;
        } else if (constructorArg instanceof ObjectIdentifier) {
            returnVal = PersistenceServerHelper.manager.restore((ObjectIdentifier) constructorArg);
        } else if (constructorArg instanceof ObjectReference) {
            // An ObjectReference is restored through its key, which is cast to ObjectIdentifier. A
            // reference whose key is some other query key would fail that cast.
            returnVal = PersistenceServerHelper.manager.restore((ObjectIdentifier) ((ObjectReference) constructorArg).getKey());
        } else if (constructorArg != null) {
            throw new WTException("Class type not supported: " + constructorArg.getClass().getName());
        }
        return returnVal;
    }


    /**
     * Utility method to convert the target argument into an ObjectIdentifier.
     * <P>
     * Supported types are Persistable, ObjectIdentifier and ObjectReference.
     * </P>
     * 
     * @exception wt.util.WTException
     *                when class type not supported
     */
    protected ObjectIdentifier getTargetID(Object constructorArg) throws WTException {
        ObjectIdentifier returnVal = null;
        if (constructorArg instanceof Persistable) {
            returnVal = PersistenceHelper.getObjectIdentifier((Persistable) constructorArg);
        } else if (constructorArg instanceof ObjectIdentifier) {
            returnVal = (ObjectIdentifier) constructorArg;
        } else if (constructorArg instanceof ObjectReference) {
            returnVal = (ObjectIdentifier) ((ObjectReference) constructorArg).getKey();
        } else if (constructorArg != null) {
            throw new WTException("Class type not supported: " + constructorArg.getClass().getName());
        }
        return returnVal;
    }


    /**
     * Sets the attribute values common to audit and notification: header,
     * object identification, security labels, container, folder and life
     * cycle state.
     * <p>
     * If the common attributes are already initialized, this method does
     * nothing.
     * 
     * @param evt
     *            the event to get the header info from
     * @param sub
     *            the target object
     * @param props
     *            cached attribute values, may be null
     * @exception wt.util.WTException
     *                any exception other than major infrastructure like database
     *                events wrapped in one of these
     */
    private void setCommonAttributes(KeyedEvent evt, Object sub, StandardEventDelegateCachedAttributes props) throws WTException {
        Assert.NON_NULL(evt);
        if (this.isCommonAttributesInitialized()) {
            return;
        }

        Persistable targetObject = getTarget(sub);

        // read the target's attributes without access control checks
        boolean suspendEnabled = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            WTMessage i18nMsg;
            Locale defLoc = WTContext.getContext().getLocale();
            setHeader(genEventNotificationDelegateHeader(evt, defLoc));

            if (targetObject != null) {
                this.setObjectID(PersistenceHelper.getObjectIdentifier(targetObject));

                //
                // For subscription deleted test
                //
                setNotifySubscriptionTargetObjectID(getObjectID());

                this.setObjectName(EventNotificationDelegateFactory.getInstance().getObjectName(targetObject));
                this.setObjectNumber(EventNotificationDelegateFactory.getInstance().getObjectNumber(targetObject));

                LocalizableMessage locMsg = IdentityFactory.getDisplayType(targetObject);
                if (locMsg != null && locMsg instanceof WTMessage) {
                    i18nMsg = (WTMessage) locMsg;
                } else if (locMsg != null) {
                    Object[] params = {locMsg.getLocalizedMessage(defLoc)};
                    i18nMsg = new WTMessage(RESOURCE, eventNotificationDelegatesResource.TEXT, params);
                } else {
                    i18nMsg = null;
                }
                setObjectType(i18nMsg);

                // Unlike the display type above, a null display identity is not handled here and
                // causes a NullPointerException.
                locMsg = IdentityFactory.getDisplayIdentity(targetObject);
                if (locMsg != null && locMsg instanceof WTMessage) {
                    i18nMsg = (WTMessage) locMsg;
                } else {
                    Object[] params = {locMsg.getLocalizedMessage(defLoc)};
                    i18nMsg = new WTMessage(RESOURCE, eventNotificationDelegatesResource.TEXT, params);
                }
                this.setObjectIdentity(i18nMsg);

                // Set Security Label Information
                if (targetObject instanceof SecurityLabeled) {
                    SecurityLabeled securityLabeledTargetObject = (SecurityLabeled) targetObject;
                    String securityLabelString = AccessControlHelper.manager.getSecurityLabelsStringRepresentation(securityLabeledTargetObject);
                    setSecurityLabels(securityLabelString);
                }

                // Set Container information
                if (targetObject instanceof WTContained) {
                    this._setCommonContainerInformation((WTContained) targetObject);
                }

                // Set Folder Information
                if (targetObject instanceof Foldered) {
                    this._setFolderInformation(evt, (Foldered) targetObject, props);
                }

                // Set LC State information
                if (targetObject instanceof LifeCycleManaged) {
                    LifeCycleState lcs = ((LifeCycleManaged) targetObject).getState();
                    if (lcs != null && lcs.getState() != null) {
                        this.setState(lcs.getState().toString());
                    }
                    logger.debug("targetObject: " + targetObject + " is LifeCycleManaged with state: " + this.state);
                }
            }
            //
            // Set the initialized flag
            //
            this.commonAttributesInitialized = true;

        } finally {
            // RESTORE ACL ENFORCE FLAG
            SessionServerHelper.manager.setAccessEnforced(suspendEnabled);
        }
    }


    /**
     * This sets the audit only attribute values: version, master and branch
     * IDs, domain path, container type branch ID and object type branch ID.
     * <p>
     * If the audit attributes are already initialized, this method does
     * nothing.
     * 
     * @param evt
     *            to process
     * @param sub
     *            the target object
     * 
     * @exception wt.util.WTException
     *                any exception other than major infrastructure like database
     *                events wrapped in one of these
     */
    private void setAuditOnlyAttributes(KeyedEvent evt, Object sub, StandardEventDelegateCachedAttributes props) throws WTException {

        Assert.NON_NULL(evt);
        if (this.isAuditAttributesInitialized()) {
            return;
        }

        Persistable targetObject = getTarget(sub);

        // read the target's attributes without access control checks
        boolean suspendEnabled = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            // Iterated object resolution
            if (targetObject instanceof Iterated) {

                setIteratedObject(true);

                // Version ID resolution
                //
                if (targetObject instanceof Versioned) {
                    this.setVersionedObject(true);
                    this._setVersionID((Versioned) targetObject);
                }

                // Master Object and Branch ID resolution
                //
                this._setMasterAndBranchIDs((Iterated) targetObject, props);
            }

            // Set Domain path information
            if (targetObject instanceof DomainAdministered) {
                this._setDomainPath(evt, (DomainAdministered) targetObject);
            }

            // Set Container information
            if (targetObject instanceof WTContained) {
                // Passing SET_AUDIT_ATTRS here selects only the container type branch ID branch of
                // _setContainerInformation.
                this._setContainerInformation((WTContained) targetObject, DelegateInitializeOperation.SET_AUDIT_ATTRS);
            }

            // Set Object typeBranchID information
            long typeBranchID = 0;
            if (targetObject instanceof Typed) {
                TypeDefinitionReference typeDefinition = ((Typed) targetObject).getTypeDefinitionReference();
                if (typeDefinition != null) {
                    typeBranchID = typeDefinition.getKey().getBranchId();
                }
            }
            setObjectTypeBranchID(typeBranchID);

            // Set the initialized flag
            //
            this.auditAttributesInitialized = true;
        } finally {
            // RESTORE ACL ENFORCE FLAG
            SessionServerHelper.manager.setAccessEnforced(suspendEnabled);
        }
    }


    /**
     * This sets the notify only attribute values: persisted type, description,
     * container type, description and owner, latest iteration flag and owner
     * reference.
     * <p>
     * If the notify attributes are already initialized, this method does
     * nothing.
     * 
     * @param evt
     * @param sub
     * 
     * @exception wt.util.WTException
     *                any exception other than major infrastructure like database
     *                events wrapped in one of these
     */
    private void setNotifyOnlyAttributes(KeyedEvent evt, Object sub, StandardEventDelegateCachedAttributes props) throws WTException {
        Assert.NON_NULL(evt);
        if (this.isNotifyAttributesInitialized()) {
            return;
        }

        Persistable targetObject = getTarget(sub);

        // read the target's attributes without access control checks
        boolean suspendEnabled = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            if (targetObject != null) {

                this.setObjectPersistedType(TypedUtility.getPersistedType(targetObject));

                this.setObjectDescription(EventNotificationDelegateFactory.getInstance().getObjectDescription(targetObject));

                if (targetObject instanceof WTContained) {
                    this._setContainerInformation((WTContained) targetObject, DelegateInitializeOperation.SET_NOTIFY_ATTRS);
                }

                if (targetObject instanceof Iterated) {
                    // This is evaluated at initialization time, so a later iteration does not
                    // change the value already recorded.
                    this.setLatestIterationForBranch(VersionControlHelper.isLatestIteration((Iterated) targetObject));
                }

                if (targetObject instanceof Ownable) {
                    Ownable ownable = (Ownable) targetObject;
                    this.setOwnerRef(OwnershipHelper.getOwnerReference(ownable));
                }

            }
            //
            // Set the initialized flag
            //
            this.notifyAttributesInitialized = true;
        } finally {
            // RESTORE ACL ENFORCE FLAG
            SessionServerHelper.manager.setAccessEnforced(suspendEnabled);
        }
    }


    /**
     * Cached branch ID and folder values of one object.
     * 
     */
    private final static class StandardEventDelegateCachedAttributes {

        // branch ID properties
        private long cachedBranchID = 0;

        private long cachedWorkingBranchID = 0;


        // folder reference properties
        private String cachedFolderPath = null;
        private ObjectIdentifier cachedFolderOid = null;


        // Default constructor, keeps the default values above
        StandardEventDelegateCachedAttributes() {}


        // original and working copy branch ids
        StandardEventDelegateCachedAttributes(long origBranchID, long wcBranchID) {
            this.cachedBranchID = origBranchID;
            this.cachedWorkingBranchID = wcBranchID;
        }


        StandardEventDelegateCachedAttributes(String cachedFolderPath, ObjectIdentifier cachedFolderOid) {
            this.cachedFolderPath = cachedFolderPath;
            this.cachedFolderOid = cachedFolderOid;
        }


        long getCachedBranchID() {
            return cachedBranchID;
        }


        void setCachedBranchID(long cachedBranchID) {
            this.cachedBranchID = cachedBranchID;
        }


        long getCachedWorkingBranchID() {
            return cachedWorkingBranchID;
        }


        void setCachedWorkingBranchID(long cachedWorkingBranchID) {
            this.cachedWorkingBranchID = cachedWorkingBranchID;
        }


        String getCachedFolderPath() {
            return cachedFolderPath;
        }


        void setCachedFolderPath(String cachedFolderPath) {
            this.cachedFolderPath = cachedFolderPath;
        }


        ObjectIdentifier getCachedFolderOid() {
            return cachedFolderOid;
        }


        void setCachedFolderOid(ObjectIdentifier cachedFolderOid) {
            this.cachedFolderOid = cachedFolderOid;
        }

    }


    /**
     * Reads the 1905644791716533634L externalization format.
     * 
     * @see wt.util.Evolvable
     * @see java.io.Externalizable
     * @see #readExternal
     * @see #writeExternal
     */
    private boolean readVersion1905644791716533634L(ObjectInput input, long versionId, boolean serviceCall) throws IOException, ClassNotFoundException {
        this.applicationContainerDescription = (String) input.readObject();
        this.applicationContainerID = (ObjectIdentifier) input.readObject();
        this.applicationContainerName = (String) input.readObject();
        this.applicationContainerOwner = (String) input.readObject();
        this.applicationContainerType = (WTMessage) input.readObject();
        this.applicationContainerTypeBranchID = input.readLong();
        this.auditAttributesInitialized = input.readBoolean();
        this.branchID = input.readLong();
        // This format carries one extra String after branchID. It is read and discarded only to
        // keep the stream aligned; skipping the read would shift every later field.
        String legacyVolumePartitionID__SHOULD_SOON_BE_RETIRED = (String) input.readObject();
        this.commonAttributesInitialized = input.readBoolean();
        this.domainPath = (String) input.readObject();
        this.folderID = (ObjectIdentifier) input.readObject();
        this.folderPath = (String) input.readObject();
        this.header = (StandardEventNotificationDelegateHeader) input.readObject();
        this.iteratedObject = input.readBoolean();
        this.latestIterationForBranch = input.readBoolean();
        this.masterID = (ObjectIdentifier) input.readObject();
        this.notifyAttributesInitialized = input.readBoolean();
        this.notifySubscriptionTargetBranchID = input.readLong();
        this.notifySubscriptionTargetObjectID = (ObjectIdentifier) input.readObject();
        this.objectDescription = (String) input.readObject();
        this.objectID = (ObjectIdentifier) input.readObject();
        this.objectIdentity = (WTMessage) input.readObject();
        this.objectName = (String) input.readObject();
        this.objectNumber = (String) input.readObject();
        this.objectPersistedType = (String) input.readObject();
        this.objectType = (WTMessage) input.readObject();
        this.objectTypeBranchID = input.readLong();
        this.organizationContainerID = (ObjectIdentifier) input.readObject();
        this.organizationContainerName = (String) input.readObject();
        this.ownerRef = (WTPrincipalReference) input.readObject();
        this.securityLabels = (String) input.readObject();
        this.state = (String) input.readObject();
        this.versionID = (String) input.readObject();
        this.versionedObject = input.readBoolean();
        this.workingBranchID = input.readLong();
        return true;
    }


    /**
     * Read Version
     * 
     * @param aStandardEventNotificationDelegate
     *            the delegate being read
     * @param input
     *            data to read
     * @param versionId
     *            id of version
     * @param isViewObjectStringIncluded
     *            passed on to readOldVersion
     * @param toEvaluateIsRewriteRequested
     *            passed on to the readVersionXXX methods
     */
    protected boolean readVersion(StandardEventNotificationDelegate aStandardEventNotificationDelegate, ObjectInput input, long versionId, boolean isViewObjectStringIncluded,
            boolean toEvaluateIsRewriteRequested) throws IOException, ClassNotFoundException {
        // The three newest formats return directly, so a blob read in one of them is not flagged
        // for rewrite. Only the older formats below reach the rewrite request.
        if (versionId == EXTERNALIZATION_VERSION_UID) {
            return readVersion6737778411819379069L(input, versionId, toEvaluateIsRewriteRequested);
        } else if (versionId == 1905644791716533634L) {
            return readVersion1905644791716533634L(input, versionId, toEvaluateIsRewriteRequested);
        } else if (versionId == OLD_FORMAT_VERSION_UID) {
            return readVersion3234548024047177964L(input, versionId, toEvaluateIsRewriteRequested);
        }
        boolean result = false;
        if (versionId == -1493866800890714792L) {
            result = readVersion_1493866800890714792L(input, versionId, toEvaluateIsRewriteRequested);
        } else {
            result = readOldVersion(input, versionId, isViewObjectStringIncluded, toEvaluateIsRewriteRequested);
        }
        // a blobbed object read from an older format gets rewritten
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }


    /**
     * Reads formats older than those with their own readVersionXXX method;
     * throws InvalidClassException for unknown versions.
     * 
     * @param input
     *            data to read
     * @param versionId
     *            id of version
     * @param isViewObjectStringIncluded
     *            not used
     * @param toEvaluateIsRewriteRequested
     *            not used
     */
    private boolean readOldVersion(ObjectInput input, long versionId, boolean isViewObjectStringIncluded, boolean toEvaluateIsRewriteRequested) throws IOException, ClassNotFoundException {

        boolean result = true;

        // In practice this branch is never taken, because readVersion handles
        // OLD_FORMAT_VERSION_UID before it calls this method. Any other id falls through to the
        // InvalidClassException.
        if (versionId == OLD_FORMAT_VERSION_UID) {
            this.applicationContainerDescription = (String) input.readObject();
            this.applicationContainerID = (ObjectIdentifier) input.readObject();
            this.applicationContainerName = (String) input.readObject();
            this.applicationContainerOwner = (String) input.readObject();
            this.applicationContainerType = (WTMessage) input.readObject();
            this.applicationContainerTypeBranchID = input.readLong();
            this.auditAttributesInitialized = input.readBoolean();
            this.branchID = input.readLong();
            String legacyVolumePartitionID__SHOULD_SOON_BE_RETIRED = (String) input.readObject();
            this.commonAttributesInitialized = input.readBoolean();
            this.domainPath = (String) input.readObject();
            this.folderID = (ObjectIdentifier) input.readObject();
            this.folderPath = (String) input.readObject();
            this.header = (StandardEventNotificationDelegateHeader) input.readObject();
            this.iteratedObject = input.readBoolean();
            this.latestIterationForBranch = input.readBoolean();
            this.masterID = (ObjectIdentifier) input.readObject();
            this.notifyAttributesInitialized = input.readBoolean();
            this.notifySubscriptionTargetBranchID = input.readLong();
            this.notifySubscriptionTargetObjectID = (ObjectIdentifier) input.readObject();
            this.objectDescription = (String) input.readObject();
            this.objectID = (ObjectIdentifier) input.readObject();
            this.objectIdentity = (WTMessage) input.readObject();
            this.objectName = (String) input.readObject();
            this.objectNumber = (String) input.readObject();
            this.objectPersistedType = (String) input.readObject();
            this.objectType = (WTMessage) input.readObject();
            this.objectTypeBranchID = input.readLong();
            this.organizationContainerID = (ObjectIdentifier) input.readObject();
            this.organizationContainerName = (String) input.readObject();
            this.ownerRef = (WTPrincipalReference) input.readObject();
            this.securityLabels = (String) input.readObject();
            this.state = (String) input.readObject();
            this.versionID = (String) input.readObject();
            this.versionedObject = input.readBoolean();
            this.workingBranchID = input.readLong();

        } else {
            // The message names both the stream's version id and the local one, which shows which
            // side produced an unreadable stream.
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + versionId + " local class externalizationVersionUID="
                    + EXTERNALIZATION_VERSION_UID);
        }

        return result;
    }


    private boolean readVersion3234548024047177964L(ObjectInput input, long versionId, boolean toEvaluateIsRewriteRequested) throws IOException, ClassNotFoundException {
        this.applicationContainerDescription = (String) input.readObject();
        this.applicationContainerID = (ObjectIdentifier) input.readObject();
        this.applicationContainerName = (String) input.readObject();
        this.applicationContainerOwner = (String) input.readObject();
        this.applicationContainerType = (WTMessage) input.readObject();
        this.applicationContainerTypeBranchID = input.readLong();
        this.auditAttributesInitialized = input.readBoolean();
        this.branchID = input.readLong();
        String legacyVolumePartitionID__SHOULD_SOON_BE_RETIRED = (String) input.readObject();
        this.commonAttributesInitialized = input.readBoolean();
        this.domainPath = (String) input.readObject();
        this.folderID = (ObjectIdentifier) input.readObject();
        this.folderPath = (String) input.readObject();
        this.header = (StandardEventNotificationDelegateHeader) input.readObject();
        this.iteratedObject = input.readBoolean();
        this.latestIterationForBranch = input.readBoolean();
        // This format has a second discarded String between latestIterationForBranch and masterID,
        // in addition to the one after branchID. Both reads are needed to stay aligned with the
        // stream.
        String legacyVolumePartID__SHOULD_SOON_BE_RETIRED = (String) input.readObject();
        this.masterID = (ObjectIdentifier) input.readObject();
        this.notifyAttributesInitialized = input.readBoolean();
        this.notifySubscriptionTargetBranchID = input.readLong();
        this.notifySubscriptionTargetObjectID = (ObjectIdentifier) input.readObject();
        this.objectDescription = (String) input.readObject();
        this.objectID = (ObjectIdentifier) input.readObject();
        this.objectIdentity = (WTMessage) input.readObject();
        this.objectName = (String) input.readObject();
        this.objectNumber = (String) input.readObject();
        this.objectPersistedType = (String) input.readObject();
        this.objectType = (WTMessage) input.readObject();
        this.objectTypeBranchID = input.readLong();
        this.organizationContainerID = (ObjectIdentifier) input.readObject();
        this.organizationContainerName = (String) input.readObject();
        this.ownerRef = (WTPrincipalReference) input.readObject();
        this.securityLabels = (String) input.readObject();
        this.state = (String) input.readObject();
        this.versionID = (String) input.readObject();
        this.versionedObject = input.readBoolean();
        this.workingBranchID = input.readLong();
        return true;
    }


    private boolean readVersion_1493866800890714792L(ObjectInput input, long versionId, boolean toEvaluateIsRewriteRequested) throws IOException, ClassNotFoundException {
        this.applicationContainerDescription = (String) input.readObject();
        this.applicationContainerID = (ObjectIdentifier) input.readObject();
        this.applicationContainerName = (String) input.readObject();
        this.applicationContainerOwner = (String) input.readObject();
        this.applicationContainerType = (WTMessage) input.readObject();
        this.applicationContainerTypeBranchID = input.readLong();
        this.auditAttributesInitialized = input.readBoolean();
        this.branchID = input.readLong();
        String legacyVolumePartitionID__SHOULD_SOON_BE_RETIRED = (String) input.readObject();
        this.commonAttributesInitialized = input.readBoolean();
        this.domainPath = (String) input.readObject();
        this.folderID = (ObjectIdentifier) input.readObject();
        this.folderPath = (String) input.readObject();
        this.header = (StandardEventNotificationDelegateHeader) input.readObject();
        this.iteratedObject = input.readBoolean();
        this.latestIterationForBranch = input.readBoolean();
        // As in the 3234548024047177964L format, a second String is read here and dropped so that
        // masterID and the fields after it line up.
        String legacyVolumePartID__SHOULD_SOON_BE_RETIRED = (String) input.readObject();
        this.masterID = (ObjectIdentifier) input.readObject();
        this.notifyAttributesInitialized = input.readBoolean();
        this.notifySubscriptionTargetBranchID = input.readLong();
        this.notifySubscriptionTargetObjectID = (ObjectIdentifier) input.readObject();
        this.objectDescription = (String) input.readObject();
        this.objectID = (ObjectIdentifier) input.readObject();
        this.objectIdentity = (WTMessage) input.readObject();
        this.objectName = (String) input.readObject();
        this.objectNumber = (String) input.readObject();
        this.objectPersistedType = (String) input.readObject();
        this.objectType = (WTMessage) input.readObject();
        this.objectTypeBranchID = input.readLong();
        this.organizationContainerID = (ObjectIdentifier) input.readObject();
        this.organizationContainerName = (String) input.readObject();
        this.ownerRef = (WTPrincipalReference) input.readObject();
        this.securityLabels = (String) input.readObject();
        this.state = (String) input.readObject();
        this.versionID = (String) input.readObject();
        this.versionedObject = input.readBoolean();
        this.workingBranchID = input.readLong();
        return true;
    }


    /**
     * Reads the current externalization format, in the order written by
     * writeExternal.
     * 
     * @param input
     *            data to read
     * @param versionId
     *            id of version
     * @param toEvaluateIsRewriteRequested
     *            not used
     */
    private boolean readVersion6737778411819379069L(ObjectInput input, long versionId, boolean toEvaluateIsRewriteRequested) throws IOException, ClassNotFoundException {

        this.applicationContainerDescription = (String) input.readObject();
        this.applicationContainerID = (ObjectIdentifier) input.readObject();
        this.applicationContainerName = (String) input.readObject();
        this.applicationContainerOwner = (String) input.readObject();
        this.applicationContainerType = (WTMessage) input.readObject();
        this.applicationContainerTypeBranchID = input.readLong();
        this.auditAttributesInitialized = input.readBoolean();
        this.branchID = input.readLong();
        this.commonAttributesInitialized = input.readBoolean();
        this.domainPath = (String) input.readObject();
        this.folderID = (ObjectIdentifier) input.readObject();
        this.folderPath = (String) input.readObject();
        this.header = (StandardEventNotificationDelegateHeader) input.readObject();
        this.iteratedObject = input.readBoolean();
        this.latestIterationForBranch = input.readBoolean();
        this.masterID = (ObjectIdentifier) input.readObject();
        this.notifyAttributesInitialized = input.readBoolean();
        this.notifySubscriptionTargetBranchID = input.readLong();
        this.notifySubscriptionTargetObjectID = (ObjectIdentifier) input.readObject();
        this.objectDescription = (String) input.readObject();
        this.objectID = (ObjectIdentifier) input.readObject();
        this.objectIdentity = (WTMessage) input.readObject();
        this.objectName = (String) input.readObject();
        this.objectNumber = (String) input.readObject();
        this.objectPersistedType = (String) input.readObject();
        this.objectType = (WTMessage) input.readObject();
        this.objectTypeBranchID = input.readLong();
        this.organizationContainerID = (ObjectIdentifier) input.readObject();
        this.organizationContainerName = (String) input.readObject();
        this.ownerRef = (WTPrincipalReference) input.readObject();
        this.securityLabels = (String) input.readObject();
        this.state = (String) input.readObject();
        this.versionID = (String) input.readObject();
        this.versionedObject = input.readBoolean();
        this.workingBranchID = input.readLong();
        return true;
    }
}
