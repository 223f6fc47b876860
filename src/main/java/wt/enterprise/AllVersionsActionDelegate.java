/*
 * Provides an action delegate that accepts only Versioned context objects and registers itself
 * under the ALLVERSIONS context service name. Its externalized form is a single long version
 * marker with no other fields. writeExternal writes the current marker, and readExternal reads it
 * back and routes it through readVersion. readVersion accepts the current marker or the older one
 * and rejects any other value with InvalidClassException. When the older marker comes from a
 * PDSObjectInput, readVersion asks EvolvableHelper to rewrite the stored blob.
 */
package wt.enterprise;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.vc.Versioned;

public class AllVersionsActionDelegate
    implements ActionDelegate, Externalizable {
	private static final String RESOURCE = "wt.enterprise.enterpriseResource";
	private static final String CLASSNAME = AllVersionsActionDelegate.class.getName();
    public static final String CONTEXT_SERVICE_NAME = "ALLVERSIONS";
    static final long serialVersionUID = 1L;
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    protected static final long OLD_FORMAT_VERSION_UID = 3145285683603462732L;

    @Override
    public void writeExternal(ObjectOutput output)
        throws IOException {
        // Nothing is written after the marker, so the stream holds only this long and readers
        // consume nothing more.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    @Override
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(AllVersionsActionDelegate _this, ObjectInput input, long serialVersionID,
                                  boolean calledFromReadObject, boolean passivated)
        throws IOException, ClassNotFoundException {
        // A current marker returns at once without reading further, matching writeExternal; any
        // other marker falls through to the old-format check and the possible rewrite request.
        if (serialVersionID == EXTERNALIZATION_VERSION_UID)
            return readCurrentVersion(input, serialVersionID, passivated);
        boolean result = readOldVersion(input, serialVersionID, calledFromReadObject, passivated);
        // objects read from the datastore in an old format get rewritten in the current one
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    private boolean readCurrentVersion(ObjectInput input, long serialVersionID, boolean passivated)
        throws IOException, ClassNotFoundException {
        return true;
    }

    private boolean readOldVersion(ObjectInput input, long serialVersionID, boolean calledFromReadObject, boolean passivated)
        throws IOException, ClassNotFoundException {
        if (serialVersionID == OLD_FORMAT_VERSION_UID) {
            return true;
        } else {
            // Any marker other than the two known values ends deserialization here; for example, a
            // stream carrying 1 fails with both 1 and the current value in the message.
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + serialVersionID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
    }

    @Override
    public Boolean valid(Object context) {
        // A null context gives false, since instanceof is false for null.
        return new Boolean(context instanceof Versioned);
    }

    /**
     * Intentionally empty: getContextServiceName always returns the fixed constant, so calls here
     * change nothing.
     */
    protected void setContextServiceName(String s) {
    }

    @Override
    public Boolean enableable(Object context)
        throws WTException {
        // Unlike valid, this throws for a non-Versioned context instead of returning false; the
        // message argument is the display name of the Versioned type.
        if (!valid(context).booleanValue()) {
            String localizedMessage = WTIntrospector.getClassInfo(Versioned.class).getDisplayName();
            Object args[] = {
                localizedMessage
            };
            throw new WTException(RESOURCE, enterpriseResource.OBJECT_NOT, args);
        } else {
            return new Boolean(true);
        }
    }

    @Override
    public String getContextServiceName() {
        return CONTEXT_SERVICE_NAME;
    }

}
