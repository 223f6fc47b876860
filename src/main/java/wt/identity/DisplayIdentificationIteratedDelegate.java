package wt.identity;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;

public abstract class DisplayIdentificationIteratedDelegate extends DisplayIdentificationStandardDelegate implements Externalizable {

    private final static String CLASSNAME = DisplayIdentificationIteratedDelegate.class.getName();

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = -3370265087780915202L;

    private DisplayIdentity iterationIdentity;

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(out);
        out.writeObject(iterationIdentity);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        long version = in.readLong();
        readVersion(this, in, version, false, false);
    }

    protected boolean readVersion(DisplayIdentificationIteratedDelegate obj,
                                  ObjectInput in,
                                  long extVersionUID,
                                  boolean calledFromOldFormatVersion,
                                  boolean theLocalVersion)
        throws IOException, ClassNotFoundException {

        boolean res = true;
        if (extVersionUID == EXTERNALIZATION_VERSION_UID) {
            if (!theLocalVersion)
                super.readExternal(in);
            iterationIdentity = (DisplayIdentity)in.readObject();
        }
        else {
            if (theLocalVersion) {
                throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible: stream classdesc externalizationVersionUID=" + extVersionUID
                    + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
            }
            res = super.readVersion(this, in, extVersionUID, false, false);
            if (res && !calledFromOldFormatVersion && extVersionUID != DisplayIdentificationStandardDelegate.EXTERNALIZATION_VERSION_UID) {
                readVersion(this, in, in.readLong(), false, true);
            }
            if (in instanceof PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return res;
    }

    protected DisplayIdentity getIterationIdentity() {
        return this.iterationIdentity;
    }

    protected void setIterationIdentity(DisplayIdentity id) {
        this.iterationIdentity = id;
    }

    protected abstract void initializeIterationIdentity(Object in);
}
