package wt.folder;

import wt.fc.CachedObjectReference;
import wt.util.WTException;

public class SubFolderReference extends CachedObjectReference {

    static final long serialVersionUID = 1;

    public SubFolderReference() {
    }

    public static SubFolderReference newSubFolderReference() {
        return new SubFolderReference();
    }

    public static SubFolderReference newSubFolderReference(SubFolder subFolder) throws WTException {
        SubFolderReference reference = new SubFolderReference();
        reference.setObject(subFolder);
        return reference;
    }

    public SubFolder getSubFolder() {
        return (SubFolder) getObject();
    }
}
