/*
 * Carries the names of the updated source documents for a source-updated notification, stored as
 * one display string. The object is written as a version number, then the superclass state, then
 * that string, and it is read back by dispatching on the number, with a chained path for older
 * layouts. initialize lets the superclass run first, then builds the string from the summary
 * event's target-to-sources map if common attributes were not set on entry. The notify-only step
 * only checks its arguments.
 */
package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

import wt.epm.EPMDocument;
import wt.events.KeyedEvent;
import wt.events.summary.SourceUpdatedSummaryEvent;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.util.Assert;
import wt.util.WTException;

public class SourceUpdatedEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {
    private static final String CLASSNAME = SourceUpdatedEventNotificationDelegate.class.getName();


    static final long serialVersionUID = 1l;





    public static final long EXTERNALIZATION_VERSION_UID = -6853575658562657451L;

    /**
     * Document names joined with ",<br>"; stays null when the target has no EPMDocument sources.
     */
    private String updatedSources;


    private static final Logger logger = LogR.getLogger("wt.events.summary");

    /**
     * The write order (version, superclass state, string) must match
     * readVersion_6853575658562657451L.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);


        super.writeExternal(output);


        output.writeObject(this.updatedSources);
    }


    public void readExternal(ObjectInput input) throws IOException,
            ClassNotFoundException {
        long readSerialVersionUID = input.readLong();
        readVersion(this, input, readSerialVersionUID, false, false);
    }

    protected boolean readVersion(SourceUpdatedEventNotificationDelegate object,
                                  ObjectInput input, long theSerialVersionUID, boolean localReadSuper,
                                  boolean passThru) throws IOException, ClassNotFoundException {
        boolean superSuccess = true;

        // Current format: the superclass block comes first, then the single string.
        if (theSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion_6853575658562657451L(input,
                    theSerialVersionUID, passThru);
        }


        // Older or unknown numbers go to readOldVersion; after that, a PDSObjectInput source is
        // asked to rewrite the blob in the current layout.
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

        long oldVersionUID = 3234548024047177964L;
        // This old layout holds only the string, with no superclass block before it.
        if (theSerialVersionUID == oldVersionUID) {

            this.updatedSources = (String) input.readObject();

        } else {
            // On a chained call an unmatched number cannot be handled, so the read fails.
            if (passThru) {
                throw new InvalidClassException(CLASSNAME,
                        "Local class not compatible:"
                                + " stream classdesc externalizationVersionUID="
                                + theSerialVersionUID + " local class externalizationVersionUID="
                                + EXTERNALIZATION_VERSION_UID);
            }
            // An unmatched number is handed to the superclass as its own version.
            superSuccess =
                    super.readVersion(this, input, theSerialVersionUID, false, false);


            // Except for that one listed value, another version long for this class follows the
            // superclass part; passThru true stops the superclass state from being read twice.
            if ((superSuccess) && (!localReadSuper) && (theSerialVersionUID != 6737778411819379069L)) {

                long nextSerialVersionUID = input.readLong();
                readVersion(this, input, nextSerialVersionUID, false, true);

            }
        }
        return superSuccess;
    }


    public String getUpdatedSources() {
        return this.updatedSources;
    }

    public void setUpdatedSources(String updatedSources) {

        this.updatedSources = updatedSources;
    }


    public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation) throws WTException {
        this.initialize(event, obj, operation, null);
    }

    public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache objectAttributeValuesCache) throws WTException {
        if ((event == null) || (operation == null)) {

            return;
        }
        // Both flags are read before super.initialize, so each step below runs only if its
        // attributes were unset on entry.
        boolean isCommonInitialized = isCommonAttributesInitialized();
        boolean isNotifyInitialized = isNotifyAttributesInitialized();
        super.initialize(event, obj, operation, objectAttributeValuesCache);


        if (!isCommonInitialized) {
            setCommonAttributes(event, obj, null);
        }
        // Notify attributes are set only for the SET_ALL_ATTRS or SET_NOTIFY_ATTRS operations.
        if (!isNotifyInitialized && ((operation == DelegateInitializeOperation.SET_ALL_ATTRS) || (operation == DelegateInitializeOperation.SET_NOTIFY_ATTRS))) {
            setNotifyOnlyAttributes(event, obj, null);
        }
    }


    protected boolean isCachingObjectAttributeValues() {
        return false;
    }

    @Override
    protected void cacheObjectAttributeValuesForDelegate(
            WTCollection wtCollection,
            DelegateObjectAttributeValuesCache objectAttributeValuesCache) {

    }


    private boolean readVersion_6853575658562657451L(ObjectInput input, long theSerialVersionUID, boolean passThru) throws IOException, ClassNotFoundException {
        // A chained call has already consumed the superclass state.
        if (!passThru) {
            super.readExternal(input);
        }


        this.updatedSources = (String) input.readObject();

        return true;
    }


    // Builds a "<br>"-separated list of the names of the updated source documents.
    private void setCommonAttributes(KeyedEvent event, Object obj, Object objectAttributeValuesCache) throws WTException {
        logger.trace("SourceUpdatedEventNotificationDelegate.setCommonAttributes: - IN");
        Assert.NON_NULL(event);
        Assert.NON_NULL(obj);
        // The event must be a SourceUpdatedSummaryEvent, or the cast throws.
        SourceUpdatedSummaryEvent sevent = (SourceUpdatedSummaryEvent) event;
        WTCollection col = null;
        // The map is looked up only for an EPMDocument target; any other target leaves col null
        // and nothing is set.
        if (obj instanceof EPMDocument) {
            col = (WTCollection) sevent.getTargetSourceMap().get(obj);

        }
        if (col != null) {
            StringBuffer buf = null;
            // Entries are read as ObjectReferences; a referenced object that is not an EPMDocument
            // is skipped.
            for (ObjectReference entity : (Iterable<ObjectReference>) col) {
                Persistable p = entity.getObject();
                if (p instanceof EPMDocument) {
                    EPMDocument doc = (EPMDocument) p;
                    // Example: sources named A, B and C give "A,<br>B,<br>C".
                    if (buf == null) {
                        buf = new StringBuffer();
                        buf.append(doc.getName());
                    } else {
                        buf.append(",<br>");
                        buf.append(doc.getName());
                    }
                }
            }
            // If no EPMDocument was found, buf stays null and the previous value is kept.
            if (buf != null) {
                this.setUpdatedSources(buf.toString());
                logger.debug("updatedSources: " + this.getUpdatedSources());
            }
        }
        logger.trace("SourceUpdatedEventNotificationDelegate.setCommonAttributes: - Out");
    }


    /**
     * Only checks that both arguments are non-null; it sets no attributes.
     */
    private void setNotifyOnlyAttributes(KeyedEvent event, Object obj, Object objectAttributeValuesCache) throws WTException {
        Assert.NON_NULL(event);
        Assert.NON_NULL(obj);
    }

    public String toString() {
        return CLASSNAME + ":" + "\n" + super.toString();
    }


}
