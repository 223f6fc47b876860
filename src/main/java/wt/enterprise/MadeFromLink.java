package wt.enterprise;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

public class MadeFromLink extends ObjectToObjectLink implements Externalizable {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = MadeFromLink.class.getName();

    public static final String COPY_ROLE = "copy";

    public static final String ORIGINAL_ROLE = "original";

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    public static MadeFromLink newMadeFromLink(RevisionControlled copy, RevisionControlled original) throws WTException {
        MadeFromLink instance = new MadeFromLink();
        instance.initialize(copy, original);
        return instance;
    }

    public RevisionControlled getCopy() {
        return (RevisionControlled) getRoleAObject();
    }

    public RevisionControlled getOriginal() {
        return (RevisionControlled) getRoleBObject();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
    }
}
