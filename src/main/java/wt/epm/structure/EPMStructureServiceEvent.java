package wt.epm.structure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;

/**
 * Carries no fields; its externalized form is only the version long.
 */
public class EPMStructureServiceEvent
        implements Externalizable {

    private static final String RESOURCE = "wt.epm.structure.structureResource";
    private static final String CLASSNAME = EPMStructureServiceEvent.class.getName();

    static final long serialVersionUID = 1L;

    /**
     * Version ID for the current externalized form of this Class.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * Version ID of the older externalized form of this Class that can still be read.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 5179772990112889848L;


    /**
     * Default constructor for externalization.
     */
    public EPMStructureServiceEvent() {
    }

    /**
     * Writes the externalization version ID of this class.
     * @param out the ObjectOutput to serialize to.
     * @throws IOException if there is a problem during serialization.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Only the version is written, and readExternal reads exactly one long, so both sides must
        // stay in step if fields are ever added.
        out.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Reads the object from ObjectInput.
     * @param in the ObjectInput to deserialize from.
     * @throws IOException if there is a problem during deserialization.
     * @throws ClassNotFoundException if toplevel class cannot be found in deserialization.
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // The value returned by readVersion is ignored here.
        readVersion(this, in, in.readLong(), false, false);
    }

    /**
     * Reads the object in the form given by the version ID.
     * @param object the object to deserialize.
     * @param in the ObjectInput to deserialize from.
     * @param version the external version ID for deserialization.
     * @param recursive indicates whether this is being called recursively.
     * @param rev passed on to the version-specific reader.
     * @return the result of the version-specific reader.
     * @throws IOException if there is a problem during deserialization.
     * @throws ClassNotFoundException if deserialization is unable to find toplevel class.
     */
    protected boolean readVersion(EPMStructureServiceEvent object, ObjectInput
                                  in, long version, boolean recursive,
                                  boolean rev) throws IOException,
            ClassNotFoundException {
        boolean rewrite = false;

        // The current version reads nothing more. Any other value is handed to readOldVersion,
        // which accepts only OLD_FORMAT_VERSION_UID.
        if (version == EXTERNALIZATION_VERSION_UID) {
            rewrite = readVersion957977401221134810L(in, version, rev);
        } else {
            boolean r = readOldVersion(in, version, recursive, rev);

            // an object read in an old format is stored again in the current one
            if (in instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            rewrite = r;
        }
        return rewrite;
    }

    /**
     * Reads the object in the old format.
     * @param in the ObjectInput to deserialize from.
     * @param version the external version to deserialize from.
     * @param recursive is this method called recursively.
     * @param r not used.
     * @throws IOException if there is a problem during deserialization.
     * @throws InvalidClassException if the version is not a known one.
     * @throws ClassNotFoundException if deserialization is unable to find toplevel class.
     */
    private boolean readOldVersion(ObjectInput in, long version,
                                   boolean recursive, boolean r) throws
            IOException, ClassNotFoundException {
        boolean rewrite = true;
        // Any version other than the one older format fails, and the message names the stream and
        // local version IDs.
        if (version != OLD_FORMAT_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME,
                                            "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version
                    + " local class externalizationVersionUID="
                    + EXTERNALIZATION_VERSION_UID);
        }
        return rewrite;
    }

    /**
     * Reads the object in the new format (EXTERNALIZATION_VERSION_UID).
     * @param in the ObjectInput to deserialize from.
     * @param version the external version to deserialize from.
     * @param r not used.
     * @throws IOException if there is a problem during deserialization.
     * @throws ClassNotFoundException if deserialization is unable to find toplevel class.
     */
    private boolean readVersion957977401221134810L(ObjectInput in,
            long version, boolean r) throws IOException,
            ClassNotFoundException {
        // Nothing follows the version in the stream, so there is nothing to read here.
        boolean rewrite = true;
        return rewrite;
    }
}
