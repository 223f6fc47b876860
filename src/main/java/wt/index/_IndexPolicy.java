/*
 * Base for IndexPolicy that adds a policy-owner reference to Item and persists it two ways. The
 * Java stream path writes a version UID, then Item's state, then the reference. On reading,
 * readExternal reads the UID and readVersion dispatches on it. The datastore path instead stores
 * the reference under the column name POLICY_OWNER_REF, after Item's columns. Each read must
 * consume fields in the same order its write produced them.
 */
package wt.index;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.Item;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

public abstract class _IndexPolicy extends Item implements Externalizable {
    static final long serialVersionUID = 1;
    
    static final String RESOURCE = "wt.index.indexResource";
    /**
     * Names the concrete IndexPolicy class, not this base, so introspection and getType describe
     * IndexPolicy.
     */
    static final String CLASSNAME = IndexPolicy.class.getName();
    
    public static final String POLICY_OWNER_REF = "policyOwnerRef";

    ObjectReference policyOwnerRef;

    public ObjectReference getPolicyOwnerRef() {
        return (ObjectReference) policyOwnerRef;
    }

    public void setPolicyOwnerRef(ObjectReference policyOwnerRef) {
        this.policyOwnerRef = policyOwnerRef;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Uses the introspected display name; if introspection throws, it falls back to
     * WTStringUtilities.tail of the class name at '.'.
     */
    public String getType() {
        String type = null;
        try {
            ClassInfo classInfo = getClassInfo();
            type = classInfo.getDisplayName();
        } catch (WTIntrospectionException e) {
            type = WTStringUtilities.tail(getConceptualClassname(), '.');
        }
        return type;
    }

    public static final long EXTERNALIZATION_VERSION_UID = -6382028810860192672L;

    public void writeExternal(java.io.ObjectOutput output)
        throws IOException {
        // The UID goes first because readExternal reads it before any other data to choose a
        // reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        super.writeExternal(output);

        output.writeObject(policyOwnerRef);
    }

    /**
     * Lets subclasses call Item's stream write directly, skipping this class's override.
     */
    protected void super_writeExternal_IndexPolicy(ObjectOutput output)
        throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(java.io.ObjectInput input)
        throws IOException, ClassNotFoundException {
        boolean moreRecentVersionStored = false;
        long externalizationVersionUID = input.readLong();

        // Passes false for moreRecentVersionStored so the matching reader also reads Item's state
        // before the reference.
        moreRecentVersionStored = readVersion((IndexPolicy) this, input, externalizationVersionUID, false, moreRecentVersionStored);
    }

    protected void super_readExternal_IndexPolicy(ObjectInput input)
        throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output)
        throws SQLException, DatastoreException {
        super.writeExternal(output);
        // No version UID on this path; readExternal(PersistentRetrieveIfc) reads Item's columns
        // and then this same named column.
        output.writeObject(POLICY_OWNER_REF, policyOwnerRef, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input)
        throws SQLException, DatastoreException {
        super.readExternal(input);
        policyOwnerRef = (ObjectReference) input.readObject(POLICY_OWNER_REF, policyOwnerRef, ObjectReference.class, true);
    }
    
    /**
     * Reads Item's state only when moreRecentVersionStored is false, then the reference, mirroring
     * writeExternal's order after the UID; it always returns true.
     */
    boolean readVersion_6382028810860192672L(ObjectInput input, long externalizationVersionUID, boolean moreRecentVersionStored)
        throws IOException, ClassNotFoundException {
        if (!moreRecentVersionStored) {
            super.readExternal(input);
        }

        policyOwnerRef = (ObjectReference) input.readObject();
        return true;
    }

    protected boolean readVersion(IndexPolicy self, ObjectInput input, long serialVersionUID, boolean moreRecentVersionRead, boolean moreRecentVersionStored)
        throws IOException, ClassNotFoundException {

        // A stream whose UID equals the current one is read by the current-format reader.
        if (EXTERNALIZATION_VERSION_UID == serialVersionUID) {
            return readVersion_6382028810860192672L(input, serialVersionUID, moreRecentVersionStored);
        }
        if (EXTERNALIZATION_VERSION_UID == serialVersionUID) {
            return ((IndexPolicy) this).readVersion_6382028810860192672L(input, serialVersionUID, moreRecentVersionStored);
        }

        // Any other UID goes to readOldVersion, which here throws, so the following lines run only
        // if a subclass overrides it to return.
        moreRecentVersionRead = readOldVersion(input, serialVersionUID, moreRecentVersionRead, moreRecentVersionStored);
        if (input instanceof PDSObjectInput) {
            // For input read from the datastore, asks EvolvableHelper to request a rewrite of the
            // blobbed object.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return moreRecentVersionRead;
    }
    
    /**
     * Gives subclasses access to Item's readVersion, bypassing this class's dispatch.
     */
    protected boolean super_readVersion_IndexPolicy(_IndexPolicy self, ObjectInput input, long serialVersionUID, boolean moreRecentVersionRead, boolean moreRecentVersionStored)
        throws IOException, ClassNotFoundException {
        return super.readVersion(self, input, serialVersionUID, moreRecentVersionRead, moreRecentVersionStored);
    }

    boolean readOldVersion(ObjectInput input, long serialVersionUID, boolean moreRecentVersionRead, boolean moreRecentVersionStored)
        throws IOException, ClassNotFoundException {
        // The message carries both UIDs, e.g. a stream UID of 5 against the local
        // -6382028810860192672.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + serialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
