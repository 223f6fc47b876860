package wt.adapter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class WebjectConstants implements Externalizable {

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), true, false);
    }

    protected boolean readVersion(WebjectConstants constants, ObjectInput input, long version, boolean read, boolean log)
            throws IOException, ClassNotFoundException {
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(WebjectConstants.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID=" +
                    version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return true;
    }
}
