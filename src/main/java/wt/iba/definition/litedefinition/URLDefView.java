/*
 * Represents a URL attribute definition as a lightweight view that reports its constraint class
 * name and serializes itself as a leading version long followed by the superclass's fields.
 * readExternal reads that long and hands it to readVersion. If the long matches the current
 * version, the superclass reads the rest. Any other value goes to readOldVersion, which either
 * accepts the recognized old id as is or lets the superclass parse the stream. When an old format
 * is read from a PDS stream, a rewrite of the blobbed object is requested. The constructors only
 * forward to the superclass.
 */
package wt.iba.definition.litedefinition;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.iba.IBAException;
import wt.pds.PDSObjectInput;

/**
 * @see wt.iba.definition.URLDefinition
 **/
public final class URLDefView extends AttributeDefDefaultView implements Externalizable {

    /**
     * This is the classname of the constraint
     **/
    private static final String constraintClassname = "wt.iba.constraint.URLContentConstraint";

    static final long serialVersionUID = 1L;

    /**
     * Written first by writeExternal. readVersion compares the long read back against it to choose
     * the current-format path.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 8527946284162443681L;

    /**
     * readOldVersion returns true for this id straight away and reads no further fields.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 6492480447619138456L;

    public URLDefView() {

    }

    /**
     * Forwards with a null hierarchy display name.
     */
    public URLDefView(String name, String description, AbstractAttributeDefinizerView parent)
            throws IBAException {
        this(name, null, description, parent);
    }

    /**
     * Forwards with a null hierarchy display name, like the shorter constructor above.
     */
    public URLDefView(int updateCount, String name, ObjectIdentifier objectIdentifier, ObjectIdentifier parentIdentifier, String description, String displayName, String classname, String namespace) throws IBAException {
        this(updateCount, name, null, objectIdentifier, parentIdentifier, description, displayName, classname, namespace);
    }

    public URLDefView(String name, String hierarchyDisplayName, String description, AbstractAttributeDefinizerView parent)
            throws IBAException {
        super(name, hierarchyDisplayName, description, parent);
    }

    public URLDefView(int updateCount, String name, String hierarchyDisplayName, ObjectIdentifier objectIdentifier, ObjectIdentifier parentIdentifier, String description, String displayName, String classname, String namespace) throws IBAException {
        super(updateCount, name, hierarchyDisplayName, objectIdentifier, parentIdentifier, description, displayName, classname, namespace);
    }

    public URLDefView(int updateCount, String name, String hierarchyDisplayName, ObjectIdentifier objectIdentifier, ObjectIdentifier parentIdentifier, String description, String displayName, String classname, String idInNamespace, String counterpartID) throws IBAException {
        super(updateCount, name, hierarchyDisplayName, objectIdentifier, parentIdentifier, description, displayName, classname, idInNamespace, counterpartID);
    }


    public String getConstraintClassname() {
        return constraintClassname;
    }

    /**
     * The version long must come before the superclass data, because readExternal consumes exactly
     * one long before dispatching.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        // version id
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // persistable info
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Both flags are false, so a matching version makes the superclass consume the fields, and
        // an unknown version is passed to the superclass rather than rejected.
        readVersion(this, input, input.readLong(), false, false);
    }

    // only call this method from readExternal or from wrappers
    protected boolean readVersion(URLDefView instance,
                                  ObjectInput input, long readVersion,
                                  boolean passThrough,
                                  boolean skipIfMatched)
            throws IOException, ClassNotFoundException {
        if (readVersion == EXTERNALIZATION_VERSION_UID) {
            return readVersion8527946284162443681L(input, readVersion, skipIfMatched);
        }
        boolean result = readOldVersion(input, readVersion, passThrough, skipIfMatched);
        // Only PDS streams trigger EvolvableHelper here; other ObjectInput sources read the old
        // format without any rewrite request.
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    private boolean readOldVersion(ObjectInput input, long readVersion, boolean passThrough, boolean skipIfMatched)
            throws IOException, ClassNotFoundException {
        boolean ok = false;
        if (readVersion == OLD_FORMAT_VERSION_UID) {
            ok = true;
        } else {
            // skipIfMatched is true only on the re-dispatch made below. There, an unrecognized id
            // throws InvalidClassException instead of recursing again.
            if (skipIfMatched == true) {
                throw new InvalidClassException(CLASSNAME,
                        "Local class not compatible: " + "stream classdesc " + "externalizationVersionUID=" + readVersion +
                        " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
            }

            // the superclass reads its part with both flags off
            ok = super.readVersion(this, input, readVersion, false, false);

            if (ok == true) {
                // Unless passThrough is set or the id equals this constant, one more long is read
                // and re-dispatched with skipIfMatched true. If that long is
                // EXTERNALIZATION_VERSION_UID, readVersion8527946284162443681L returns true
                // without reading fields. If it is OLD_FORMAT_VERSION_UID, it also returns true.
                // Any other value throws.
                if (!passThrough && readVersion != -3254320796109360153L) {
                    // ...read the next version id...
                    long parentReadVersion = input.readLong();
                    // ... and then read it again as this class's version
                    readVersion(this, input, parentReadVersion, false, true);
                }
            }
        }
        return ok;
    }

    private static final String RESOURCE =
            "wt.iba.definition.litedefinition.litedefinitionResource";
    /**
     * Used as the class name in the InvalidClassException raised for incompatible versions.
     */
    private static final String CLASSNAME = URLDefView.class.getName();

    private boolean readVersion8527946284162443681L(ObjectInput input,
                                                    long readVersion,
                                                    boolean skipIfMatched)
            throws IOException, ClassNotFoundException {
        // On the re-dispatch path the superclass has already read its part, so calling
        // readExternal again would consume stream data a second time.
        if (skipIfMatched == false) {
            // super reads persistable info
            super.readExternal(input);
        }
        return true;
    }
}
