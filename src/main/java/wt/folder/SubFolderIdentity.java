package wt.folder;

import wt.fc.Identified;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public final class SubFolderIdentity extends _SubFolderIdentity {

    static final long serialVersionUID = 1;

    public static SubFolderIdentity newSubFolderIdentity(SubFolder subFolder) throws WTException {
        SubFolderIdentity identity = new SubFolderIdentity();
        identity.initialize(subFolder);
        return identity;
    }

    protected void initialize(SubFolder subFolder) throws WTException {
        try {
            setName(subFolder.getName());
            setContainerReference(subFolder.getContainerReference());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        super.initialize(subFolder);
    }

    @Override
    public String getIdentity() {
        return getName();
    }

    @Override
    public void setToObject(Identified identified) throws WTException {
        SubFolder subFolder = (SubFolder) identified;
        try {
            subFolder.setName(getName());
            if (getContainerReference() != null)
                subFolder.setContainerReference(getContainerReference());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }
}
