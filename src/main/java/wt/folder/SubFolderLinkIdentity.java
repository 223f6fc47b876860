package wt.folder;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.ObjectReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public final class SubFolderLinkIdentity extends IdentificationObject {

    static final long serialVersionUID = 1;

    static final String CLASSNAME = SubFolderLinkIdentity.class.getName();

    public static final long EXTERNALIZATION_VERSION_UID = 4915470396416783620L;

    private ObjectReference parentFolderReference;
    private String subFolderName;

    public static SubFolderLinkIdentity newSubFolderLinkIdentity(SubFolderLink link) throws WTException {
        SubFolderLinkIdentity identity = new SubFolderLinkIdentity();
        identity.parentFolderReference = link.getRoleAObjectRef();
        SubFolder member = (SubFolder) link.getMember();
        identity.subFolderName = (member == null) ? null : member.getName();
        identity.initialize(link);
        return identity;
    }

    public ObjectReference getParentFolderReference() {
        return parentFolderReference;
    }

    public void setParentFolderReference(ObjectReference parentFolderReference) {
        this.parentFolderReference = parentFolderReference;
    }

    public String getSubFolderName() {
        return subFolderName;
    }

    public void setSubFolderName(String subFolderName) {
        this.subFolderName = subFolderName;
    }

    @Override
    public String getIdentity() {
        return String.valueOf(parentFolderReference) + FolderService.FOLDER_SEPARATOR + subFolderName;
    }

    @Override
    public void setToObject(Identified identified) throws WTException {
        ((SubFolderLink) identified).setRoleAObjectRef(parentFolderReference);
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(parentFolderReference);
        output.writeObject(subFolderName);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        parentFolderReference = (ObjectReference) input.readObject();
        subFolderName = (String) input.readObject();
    }
}
