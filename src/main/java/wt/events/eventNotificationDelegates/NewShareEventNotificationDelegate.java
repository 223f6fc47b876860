/*
 * Carries the details of a new-share notification: the folder the target was shared from (its
 * identifier and path) and the identifiers of the folders it was shared to. The object is written
 * as a version number, then the superclass state, then the three share fields, and it is read back
 * by dispatching on that number. initialize lets the superclass run first and then fills the
 * shared-to list from the summary event's map. setShareFolderAttributes relies on the folder ID
 * and path already held by the delegate: it saves them as the share source before replacing them
 * with the destination folder.
 */
package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

import wt.events.KeyedEvent;
import wt.events.summary.NewShareSummaryEvent;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.folder.Folder;
import wt.pds.PDSObjectInput;
import wt.util.Assert;
import wt.util.WTException;

public class NewShareEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {
    private static final String RESOURCE = "wt.events.eventNotificationDelegates.eventNotificationDelegatesResource";
    private static final String CLASSNAME = NewShareEventNotificationDelegate.class.getName();

    private String shareFromFolderPath;
    private ObjectIdentifier shareFromFolderID;
    /**
     * Identifiers of the destination folders, in the order the summary event lists them; stays
     * null when the event has no entry for the target.
     */
    private ArrayList<ObjectIdentifier> shareToFoldersList;

    static final long serialVersionUID = 1l;

    public static final long EXTERNALIZATION_VERSION_UID = -2425169243186104675L;

    protected static final long OLD_FORMAT_VERSION_UID = -2665781534502031828L;

    public NewShareEventNotificationDelegate() {
    }

    /**
     * The order written here (version, superclass state, ID, path, list) must match the read order
     * in readVersion_2425169243186104675L, or stored delegates will no longer read back correctly.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);


        super.writeExternal(output);



        output.writeObject(shareFromFolderID);
        output.writeObject(shareFromFolderPath);
        output.writeObject(shareToFoldersList);


    }


    public void readExternal(ObjectInput input) throws IOException,
            ClassNotFoundException {
        long readSerialVersionUID = input.readLong();
        // Both flags start false: this is a top-level read, so the superclass state has not been
        // consumed yet.
        readVersion(this, input, readSerialVersionUID, false, false);

    }

    protected boolean readVersion(NewShareEventNotificationDelegate object,
                                  ObjectInput input, long theSerialVersionUID, boolean localReadSuper,
                                  boolean passThru) throws IOException, ClassNotFoundException {
        boolean superSuccess = true;

        // Current format: the superclass state comes first, followed by this class's three fields.
        if (theSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion_2425169243186104675L(input,
                    theSerialVersionUID, passThru);
        }


        // Any other number means an older layout; once it has been read, a PDSObjectInput source
        // is asked to rewrite the stored blob in the current format.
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

        // In the old layout the three fields appear in the same order as in the current one, with
        // no superclass block before them.
        if (theSerialVersionUID == OLD_FORMAT_VERSION_UID) {
            this.shareFromFolderID = (ObjectIdentifier) input.readObject();
            this.shareFromFolderPath = (String) input.readObject();
            this.shareToFoldersList = (ArrayList<ObjectIdentifier>) input.readObject();

        } else {
            // passThru is true only on the chained second call, when the superclass has already
            // read its part, so an unmatched number there cannot be handled and the read fails.
            if (passThru) {
                throw new InvalidClassException(CLASSNAME,
                        "Local class not compatible:"
                                + " stream classdesc externalizationVersionUID="
                                + theSerialVersionUID + " local class externalizationVersionUID="
                                + EXTERNALIZATION_VERSION_UID);
            }
            // An unmatched number is treated as the superclass's own version, and the superclass
            // reads its part with it.
            superSuccess =
                    super.readVersion(this, input, theSerialVersionUID, false, false);


            // Except for that one listed version value, after the superclass part the stream holds
            // another version long for this class; re-entering with passThru true reads this
            // class's fields without reading the superclass state again.
            if ((superSuccess) && (!localReadSuper) && (theSerialVersionUID != 6737778411819379069L)) {

                long nextSerialVersionUID = input.readLong();
                readVersion(this, input, nextSerialVersionUID, false, true);

            }
        }
        return superSuccess;
    }

    public String getShareFromFolderPath() {
        return shareFromFolderPath;
    }

    public void setShareFromFolderPath(String shareFromFolderPath) {
        this.shareFromFolderPath = shareFromFolderPath;
    }

    public ObjectIdentifier getShareFromFolderID() {
        return shareFromFolderID;
    }

    public void setShareFromFolderID(ObjectIdentifier shareFromFolderID) {
        this.shareFromFolderID = shareFromFolderID;
    }


    public ArrayList<ObjectIdentifier> getShareToFoldersList() {
        return shareToFoldersList;
    }

    public void setShareToFoldersList(ArrayList<ObjectIdentifier> shareToFoldersList) {
        this.shareToFoldersList = shareToFoldersList;
    }


    public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation) throws WTException {
        this.initialize(event, obj, operation, null);
    }

    public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache objectAttributeValuesCache) throws WTException {
        // A null event or operation returns at once and leaves every attribute unchanged.
        if ((event == null) || (operation == null)) {

            return;
        }
        // Read before super.initialize, so the shared-to list is filled only when common
        // attributes were not set on entry.
        boolean isCommonInitialized = isCommonAttributesInitialized();
        super.initialize(event, obj, operation, objectAttributeValuesCache);


        if (!isCommonInitialized) {
            setCommonAttributes(event, obj, null);
        }


    }


    /**
     * Caching is switched off, which is why the cache hook below does nothing.
     */
    protected boolean isCachingObjectAttributeValues() {
        return false;
    }

    @Override
    protected void cacheObjectAttributeValuesForDelegate(
            WTCollection wtCollection,
            DelegateObjectAttributeValuesCache objectAttributeValuesCache) {

    }


    private boolean readVersion_2425169243186104675L(ObjectInput input, long theSerialVersionUID, boolean passThru) throws IOException, ClassNotFoundException {
        // On the chained call the superclass state has already been read, so reading it again
        // would shift every following field.
        if (!passThru) {
            super.readExternal(input);
        }


        this.shareFromFolderID = (ObjectIdentifier) input.readObject();
        this.shareFromFolderPath = (String) input.readObject();
        this.shareToFoldersList = (ArrayList<ObjectIdentifier>) input.readObject();

        return true;
    }


    private void setCommonAttributes(KeyedEvent event, Object obj, Object objectAttributeValuesCache) throws WTException {
        Assert.NON_NULL(event);
        Assert.NON_NULL(obj);

        ObjectIdentifier targetID = getTargetID(obj);
        // The event must be a NewShareSummaryEvent, or the cast throws. Its map is keyed by the
        // target's ObjectIdentifier and holds a list of Folder objects.
        ArrayList objects = (ArrayList) ((NewShareSummaryEvent) event).getToFolderMap().get(targetID);


        // When the target has no entry, the previous shared-to list is kept.
        if (objects != null) {
            // Each folder becomes its persistent identifier in the same position; for example, two
            // folders give a two-element ID list.
            ArrayList<ObjectIdentifier> folderIdentifierList = new ArrayList<>(objects.size());
            Iterator<Folder> iterator = objects.iterator();
            while (iterator.hasNext()) {
                Folder folder = iterator.next();
                ObjectIdentifier folderObjectIdentifier = PersistenceHelper.getObjectIdentifier(folder);
                folderIdentifierList.add(folderObjectIdentifier);
            }
            this.setShareToFoldersList(folderIdentifierList);

        }

    }


    // Records the current folder as the share source, then points the folder attributes at the shared-to folder.
    public void setShareFolderAttributes(Folder folder) {

        // A null folder changes nothing.
        if (folder != null) {
            setShareFromFolderID(getFolderID());
            String folderPath = getFolderPath();
            int index = -1;
            if (folderPath != null) {
                // Example: folderPath "A/B/c" gives index 3 and a source path of "A/B"; with
                // container name "Lib" the source path becomes "Lib/A/B". A path with no "/" is
                // used unchanged.
                index = folderPath.lastIndexOf("/");
                String shareFromFolderPath = null;
                if (index >= 0) {
                    shareFromFolderPath = folderPath.substring(0, index);
                } else {
                    shareFromFolderPath = folderPath;
                }
                String applicationContainerName = getApplicationContainerName();
                if (applicationContainerName != null && applicationContainerName.length() > 0) {
                    shareFromFolderPath = applicationContainerName + "/" + shareFromFolderPath;
                }
                this.setShareFromFolderPath(shareFromFolderPath);
            } else {
                // Without a path, index stays -1, so the destination path below ends with "/".
                this.setShareFromFolderPath("");
                System.out.println("NewShareEventNotificationDelegate.setShareFolderAttributes - folderPath not set in the delegate; the shareFromFolderPath will be set to empty String.");
            }

            // The folder ID and path are overwritten only after the source values have been saved
            // above; swapping these steps would record the destination as the source.
            this.setFolderID(PersistenceHelper.getObjectIdentifier(folder));
            String toFolderPath = folder.getFolderPath();
            String oqOrgName = folder.getContainerName();

            // The old path's last segment is kept. For the "A/B/c" example, a container "Org" and
            // a folder path "X" give "Org/X/c".
            if (index >= 0) {
                this.setFolderPath(oqOrgName + "/" + toFolderPath + folderPath.substring(index));
            } else {
                this.setFolderPath(oqOrgName + "/" + toFolderPath + "/");
            }
        }
    }


    /**
     * The new delegate receives the superclass's copied state and the same shared-to list object
     * through the setter.
     */
    public NewShareEventNotificationDelegate copyDelegate() {
        NewShareEventNotificationDelegate epmEventNotificationDelegate = new NewShareEventNotificationDelegate();
        super.copyDelegate(epmEventNotificationDelegate);
        epmEventNotificationDelegate.setShareToFoldersList(this.getShareToFoldersList());
        return epmEventNotificationDelegate;
    }


    public String toString() {
        return CLASSNAME + ":" + "\n" + super.toString();
    }


}
