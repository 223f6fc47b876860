package wt.epm.structure.occurrences;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

import wt.epm.structure.EPMMemberLink;
import wt.epm.util.EPMResource;
import wt.fc.EvolvableHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.occurrence.OccurrenceCountCache;
import wt.occurrence.OccurrenceException;
import wt.occurrence.OccurrenceableLink;
import wt.occurrence.UsesOccurrenceCreationApprovalDelegate;
import wt.pds.PDSObjectInput;
import wt.util.WTException;

/**
 * Provides additional checks for performance of the count caching
 * EPMUsesOccurrence Objects. This additional check ensures that the EPMDocument
 * Reference Count never exceeds the quantity
 * recorded on the EPMMemberLink, which is the Master declaration to use this
 * EPMDocument.
 */
public class EPMUsesOccurrenceCreationApprovalDelegate implements UsesOccurrenceCreationApprovalDelegate,
        Externalizable {

    private static final String CLASSNAME = EPMUsesOccurrenceCreationApprovalDelegate.class.getName();
    private static final String COUNT_CACHE = "EPMUsesOccurrenceCreationApprovalDelegate.countCache";
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
    private static final String RESOURCE = "wt.epm.structure.occurrences.occurrencesResource";
    static final long serialVersionUID = 1;
    /**
     * Written as the whole stream content. readVersion compares it to pick the format.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    /**
     * Prior Externalization Version UID's for compatibility support
     */
    protected static final long OLD_FORMAT_VERSION_UID = 8991118678991894236L;

    public EPMUsesOccurrenceCreationApprovalDelegate() {
        super();

    }

    /**
     * Writes only the externalization version; the instance has no other state.
     *
     * @param out
     *            - Reference to the class which incapsulates the streaming process.
     */
    @Override
    public void writeExternal(ObjectOutput out)
            throws IOException {
        // The instance has no fields, so the version is the only thing serialized.
        out.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Reads the contents of this object on the passed stream. Enumerates the versions of externalization supported
     * by this class. Calls readVersion( Object,ObjectInput,long,boolean,boolean). for the actual reading.
     *
     * @param in
     *            - Reference to the class which incapsulates the streaming process.
     * @throws IOException
     *             if an I/O error occurs
     * @throws ClassNotFoundException
     *             if a class is not found
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        readVersion(this, in, in.readLong(), false, false);
    }

    /**
     * Reads the state of this object from the passed stream in accordance with the version information.
     * Enumerates all serialization version the class has ever had. Delegates parts of the process responsible for
     * reading particular version to specialized functions.
     *
     * @param obj
     *            - Reference to this object.
     * @param in
     *            - Reference to the stream.
     * @param V
     *            - Class version in the stream.
     * @param rootExternalizable
     *            - When an object is streamed, Java framework calls this method on an instance which is placed
     *            first.
     * @param rootPersistent
     *            - Persistent manager traverses the object graph by streaming Objects. On an instance which is
     *            placed first in a iiop message, it passes true in this parameter.
     * @throws IOException
     *             if an I/O error occurs
     * @throws ClassNotFoundException
     *             if a class is not found
     */
    @SuppressWarnings("unused")
    protected boolean readVersion(
            EPMUsesOccurrenceCreationApprovalDelegate obj, ObjectInput in,
            long V, boolean rootExternalizable, boolean rootPersistent)
            throws IOException, ClassNotFoundException {

        boolean wrRequested = false;
        // Not read anywhere in this method.
        int httpByte = 1;

        if (V == EXTERNALIZATION_VERSION_UID) {
            return readVersion957977401221134810L(in, V, rootPersistent);
        } else {
            // Only the old format is accepted here. Any other version throws
            // InvalidClassException.
            wrRequested = readOldVersion(in, V, rootExternalizable, rootPersistent);
            if (in instanceof PDSObjectInput) {
                // An object read in the old format from the persistent store is marked for
                // rewrite, so it gets stored again in the current format.
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return wrRequested;
        }
    }

    /**
     * This method implements reading of older Externalization Version(s).
     *
     */

    private boolean readOldVersion(ObjectInput in, long V, boolean rootExternalizable, boolean rootPersistent)
            throws IOException, ClassNotFoundException {

        // read Old version based on version provided

        if (V == OLD_FORMAT_VERSION_UID) {
            // The old format carries no state, so there is nothing left to read.
            return true;
        }

        else {
            throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible: stream classdesc externalizationVersionUID=" + V +
                            " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
    }

    /**
     * Approves the creation of the supplied usage link if the {@link OccurrenceCountCache} for the
     * counked object has not yet reached the number stated in the Master Part link. If the creation would cause the
     * {@link OccurrenceCountCache} for the counked object to exceed the limit set in the Master Part Link an
     * (@link OccurrenceException} will be thrown and the creation of the supplied UsesOccurrence link will not be
     * permitted.
     */
    @Override
    public void approveCreation(OccurrenceableLink link)
            throws WTException {

        // A single link counts as one occurrence against the member link quantity.
        approveCreation(link, 1);

    }

    /**
     * Approves the creation of a specific number of the supplied usage link if the {@link OccurrenceCountCache} for
     * the counked object has not yet reached the number stated in the Master Part link. If the creation would cause
     * the {@link OccurrenceCountCache} for the counked object to exceed the limit set in the Master Part Link an
     * (@link OccurrenceException} will be thrown and the creation of the supplied UsesOccurrence link will not be
     * permitted.
     */
    @Override
    public void approveCreation(OccurrenceableLink link, int count)
            throws WTException {

        // Only EPMMemberLink is checked and counted. Any other link is approved without touching
        // the cache.
        if (link instanceof EPMMemberLink) {
            double approvedCount = ((EPMMemberLink) link).getQuantity().getAmount();

            // A request larger than the quantity on its own fails before the cache is consulted.
            // With a quantity of 2.5, a count of 3 fails and a count of 2 passes.
            if (count > approvedCount) {
                Object[] args = { new Double(count), new Double(approvedCount) };
                throw new OccurrenceException(EPMRESOURCE, EPMResource.OCCURRENCE_COUNT_EXCEEDS_QUANTITY, args);
            }

            // The cache is found by name and class, so all calls share one running count per link.
            OccurrenceCountCache counter = OccurrenceCountCache.getCountCache(COUNT_CACHE, EPMUsesOccurrence.class);

            // Example with a quantity of 3 and a cached count of 2: a count of 2 gives 4 and is
            // rejected, while a count of 1 gives 3 and is allowed.
            if (counter.getCount(link) + count > approvedCount) {
                Object[] args = { new Double(approvedCount) };
                throw new OccurrenceException(EPMRESOURCE, EPMResource.OCCURRENCES_EXCEED_QUANTITY, args);
            }

            // The increment happens only after both checks pass, so a rejected request adds
            // nothing to the cache.
            counter.incrementCount(link, count);
        }

    }

    @SuppressWarnings("unused")
    private boolean readVersion957977401221134810L(ObjectInput in, long V, boolean rootPersistent)
            throws IOException, ClassNotFoundException {

        return true;

    }

    /**
     * Approves the creation of the supplied collection of usage links (where every object in the Collection is an
     * {@link OccurrenceableLink} if the {@link OccurrenceCountCache} for each counked object has not yet reached the
     * number stated in the corresponding Master Part link. If the creation would cause the {@link OccurrenceCountCache}
     * for a counked object to exceed the limit set in the Master Part Link an (@link OccurrenceException} will be
     * thrown and the creation of the supplied UsesOccurrence link will not be permitted.
     */
    @Override
    public void approveCreation(WTCollection collection)
            throws WTException {
        // Each EPMMemberLink in the collection is counted once. If a later link fails, increments
        // already made for earlier links stay in the cache.
        for (Iterator iterator = collection.subCollection(EPMMemberLink.class).persistableIterator(); iterator.hasNext();) {
            approveCreation((OccurrenceableLink) iterator.next());
        }
    }

    /**
     * Approves the creation of the supplied collection of usage links (where every object in the Collection is an
     * {@link OccurrenceableLink} if the {@link OccurrenceCountCache} for each counked object has not yet reached the
     * number stated in the corresponding Master Part link. If the creation would cause the {@link OccurrenceCountCache}
     * for a counked object to exceed the limit set in the Master Part Link an (@link OccurrenceException} will be
     * thrown and the creation of the supplied UsesOccurrence link will not be permitted.
     */
    @Override
    public void approveCreation(WTKeyedMap map)
            throws WTException {
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
            WTKeyedMap.WTEntry wtentry = (WTKeyedMap.WTEntry) iterator.next();
            if (wtentry.getKeyAsPersistable() instanceof OccurrenceableLink) {
                // Each value must be an Integer, because it is cast to one. A key that is not an
                // EPMMemberLink passes through unchecked.
                approveCreation((OccurrenceableLink) wtentry.getKeyAsPersistable(), ((Integer) wtentry.getValue()).intValue());
            }
        }
    }

}
