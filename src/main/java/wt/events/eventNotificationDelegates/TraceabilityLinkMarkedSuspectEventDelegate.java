/*
 * Carries the details of a traceability-link-suspect notification: the link's display identity,
 * the role B object's identifier, and the role B object's display identity. The object is written
 * as a version number, then the superclass state, then these three fields, and it is read back by
 * dispatching on that number. initialize lets the superclass run, then, if common attributes were
 * unset on entry, calls getLink and getRoleBObject on the event by reflection. Any display message
 * that is not already a WTMessage is localized for the current context locale and wrapped in one.
 */
package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.log4j.Logger;

import wt.events.KeyedEvent;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.util.Assert;
import wt.util.LocalizableMessage;
import wt.util.ThrowableUtils;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.struct.IteratedDescribeLink;

public class TraceabilityLinkMarkedSuspectEventDelegate extends StandardEventNotificationDelegate implements Externalizable {
    private static final String RESOURCE = "wt.events.eventNotificationDelegates.eventNotificationDelegatesResource";
    private static final String CLASSNAME = TraceabilityLinkMarkedSuspectEventDelegate.class.getName();

    /**
     * Display identity of the link, always held as a WTMessage.
     */
    private WTMessage linkDisplayIdentity;
    private ObjectIdentifier roleBObjectIdentifier;
    private WTMessage roleBObjectDisplayIdentity;

    static final long serialVersionUID = 1l;

    public static final long EXTERNALIZATION_VERSION_UID = -3699499701409996326L;

    protected static final long OLD_FORMAT_VERSION_UID = 7333167720162771050L;

    private static final Logger logger = LogR.getLogger("wt.events.summary");

    public TraceabilityLinkMarkedSuspectEventDelegate() {
    }

    /**
     * Written order: link identity, role B display identity, role B identifier.
     * readVersion_3699499701409996326L reads them back in this same order.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);


        super.writeExternal(output);


        output.writeObject(this.linkDisplayIdentity);
        output.writeObject(this.roleBObjectDisplayIdentity);
        output.writeObject(this.roleBObjectIdentifier);


    }


    public void readExternal(ObjectInput input) throws IOException,
            ClassNotFoundException {
        long readSerialVersionUID = input.readLong();
        readVersion(this, input, readSerialVersionUID, false, false);

    }

    protected boolean readVersion(TraceabilityLinkMarkedSuspectEventDelegate object,
                                  ObjectInput input, long theSerialVersionUID, boolean localReadSuper,
                                  boolean passThru) throws IOException, ClassNotFoundException {
        boolean superSuccess = true;

        // Current format: the superclass block comes first, then the three fields.
        if (theSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion_3699499701409996326L(input,
                    theSerialVersionUID, passThru);
        }


        // Any other number takes the old-layout path; after that, a PDSObjectInput source is asked
        // to rewrite the blob in the current format.
        superSuccess = readOldVersion(input, theSerialVersionUID, localReadSuper, passThru);

        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return superSuccess;
    }

    // Reads an older stream format; unknown versions are handed to the superclass and then chained.
    private boolean readOldVersion(ObjectInput input, long theSerialVersionUID,
                                   boolean localReadSuper, boolean passThru) throws IOException,
            ClassNotFoundException {
        boolean superSuccess = true;

        // The old layout holds the same three fields in the same order, with no superclass block
        // before them.
        if (theSerialVersionUID == OLD_FORMAT_VERSION_UID) {
            this.linkDisplayIdentity = (WTMessage) input.readObject();
            this.roleBObjectDisplayIdentity = (WTMessage) input.readObject();
            this.roleBObjectIdentifier = (ObjectIdentifier) input.readObject();
        } else {
            // passThru marks the chained call, where an unmatched number cannot be handled and the
            // read fails.
            if (passThru) {
                throw new InvalidClassException(CLASSNAME,
                        "Local class not compatible:"
                                + " stream classdesc externalizationVersionUID="
                                + theSerialVersionUID + " local class externalizationVersionUID="
                                + EXTERNALIZATION_VERSION_UID);
            }
            // An unmatched number is treated as the superclass's version, and the superclass reads
            // its part with it.
            superSuccess =
                    super.readVersion(this, input, theSerialVersionUID, false, false);


            // Except for that one listed value, another version long for this class follows;
            // re-entering with passThru true skips a second superclass read.
            if ((superSuccess) && (!localReadSuper) && (theSerialVersionUID != 6737778411819379069L)) {
                long nextSerialVersionUID = input.readLong();
                readVersion(this, input, nextSerialVersionUID, false, true);

            }
        }
        return superSuccess;
    }

    public WTMessage getLinkDisplayIdentity() {
        return linkDisplayIdentity;
    }


    public void setLinkDisplayIdentity(WTMessage linkDisplayIdentity) throws WTPropertyVetoException {
        this.linkDisplayIdentity = linkDisplayIdentity;
    }


    public ObjectIdentifier getRoleBObjectIdentifier() {
        return roleBObjectIdentifier;
    }

    public void setRoleBObjectIdentifier(ObjectIdentifier roleBObjectIdentifier) throws WTPropertyVetoException {
        this.roleBObjectIdentifier = roleBObjectIdentifier;
    }


    public WTMessage getRoleBObjectDisplayIdentity() {
        return roleBObjectDisplayIdentity;
    }

    public void setRoleBObjectDisplayIdentity(WTMessage roleBObjectDisplayIdentity) throws WTPropertyVetoException {
        this.roleBObjectDisplayIdentity = roleBObjectDisplayIdentity;
    }


    public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation) throws WTException {
        this.initialize(event, obj, operation, null);
    }

    public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache objectAttributeValuesCache) throws WTException {
        if ((event == null) || (operation == null)) {

            return;
        }
        // Read before super.initialize, so the reflective lookup below runs only if common
        // attributes were unset on entry.
        boolean isCommonInitialized = isCommonAttributesInitialized();
        super.initialize(event, obj, operation, objectAttributeValuesCache);


        if (!isCommonInitialized) {
            setCommonAttributes(event, obj, null);
        }


    }


    /**
     * Caching is switched off, and the cache hook below is empty to match.
     */
    protected boolean isCachingObjectAttributeValues() {
        return false;
    }

    @Override
    protected void cacheObjectAttributeValuesForDelegate(
            WTCollection wtCollection,
            DelegateObjectAttributeValuesCache objectAttributeValuesCache) {

    }


    private boolean readVersion_3699499701409996326L(ObjectInput input, long theSerialVersionUID, boolean passThru) throws IOException, ClassNotFoundException {
        // On a chained call the superclass state has already been read.
        if (!passThru) {
            super.readExternal(input);
        }


        this.linkDisplayIdentity = (WTMessage) input.readObject();
        this.roleBObjectDisplayIdentity = (WTMessage) input.readObject();
        this.roleBObjectIdentifier = (ObjectIdentifier) input.readObject();

        return true;
    }


    // The event's link and role B object are obtained reflectively through getLink() and getRoleBObject().
    private void setCommonAttributes(KeyedEvent event, Object obj, Object objectAttributeValuesCache) throws WTException {
        Assert.NON_NULL(event);
        Assert.NON_NULL(obj);

        // The runtime class of the event is used, so any event type that declares public
        // no-argument getLink and getRoleBObject methods works here.
        Class<? extends KeyedEvent> clazz = event.getClass();

        try {
            // A missing method throws NoSuchMethodException, which is logged as an error and
            // rethrown as a WTException.
            Method getLink = clazz.getMethod("getLink");
            Method getRoleBObject = clazz.getMethod("getRoleBObject");

            // The result must be an IteratedDescribeLink or null; a different type ends in the
            // final catch as a WTException.
            IteratedDescribeLink link = (IteratedDescribeLink) getLink.invoke(event);
            if (link != null) {
                LocalizableMessage displayTypeLinkMessage = link.getDisplayType();
                Locale locale = WTContext.getContext().getLocale();
                LocalizableMessage theLinkDisplayID = null;
                // A WTMessage is stored as it is. Any other message is rendered in the context
                // locale and passed as the single argument of the TEXT resource entry. A null
                // display type fails in getLocalizedMessage and reaches the final catch.
                if (displayTypeLinkMessage instanceof WTMessage) {
                    theLinkDisplayID = (WTMessage) displayTypeLinkMessage;
                } else {
                    String displayTypeLinkMsgString = displayTypeLinkMessage.getLocalizedMessage(locale);
                    Object[] objects1 = {displayTypeLinkMsgString};
                    theLinkDisplayID = new WTMessage(RESOURCE, eventNotificationDelegatesResource.TEXT, objects1);
                }
                setLinkDisplayIdentity((WTMessage) theLinkDisplayID);
            }

            Persistable roleBObject = (Persistable) getRoleBObject.invoke(event);
            if (roleBObject != null) {
                // The identifier is taken from the object's persist info, and the display identity
                // comes from IdentityFactory.
                setRoleBObjectIdentifier(roleBObject.getPersistInfo().getObjectIdentifier());
                LocalizableMessage displayIdentityMessage = IdentityFactory.getDisplayIdentity(roleBObject);
                Locale locale = WTContext.getContext().getLocale();
                LocalizableMessage theRoleBDisplayID = null;
                if (displayIdentityMessage instanceof WTMessage) {
                    theRoleBDisplayID = (WTMessage) displayIdentityMessage;
                } else {
                    String displayIdMsgString = displayIdentityMessage.getLocalizedMessage(locale);
                    Object[] objects2 = {displayIdMsgString};
                    theRoleBDisplayID = new WTMessage(RESOURCE, eventNotificationDelegatesResource.TEXT, objects2);
                }
                setRoleBObjectDisplayIdentity((WTMessage) theRoleBDisplayID);
            }
        } catch (NoSuchMethodException e) {
            logger.error("TraceabilityLinkMarkedSuspectEventDelegate caught exception:", e);
            throw new WTException(e);
        } catch (InvocationTargetException ex) {
            // An exception thrown inside getLink or getRoleBObject arrives wrapped; it is logged
            // only at debug level and passed through ThrowableUtils before being wrapped in a
            // WTException.
            if (logger.isDebugEnabled())
                logger.debug("TraceabilityLinkMarkedSuspectEventDelegate caught exception:", ex);
            throw new WTException(ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(ex));
        } catch (WTPropertyVetoException ex) {
            throw new WTException(ex);
        } catch (Exception ex) {
            // Every remaining failure, including access errors and failed casts, is rethrown as a
            // WTException.
            throw new WTException(ex);
        }
    }
}
