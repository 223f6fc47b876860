package wt.epm.upload;

import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;

public class EPMUploadNonoverridableConflictException extends EPMUploadConflictException {

    static final long serialVersionUID = 1;

    public EPMUploadNonoverridableConflictException(WTCollection conflictSource, String rbName, String msgKey) {
        this(conflictSource, rbName, msgKey, null);
    }

    public EPMUploadNonoverridableConflictException(WTCollection conflictSource, String rbName, String msgKey, Object[] msgParams) {
        super(conflictSource, rbName, msgKey, msgParams);
    }

    public EPMUploadNonoverridableConflictException(Persistable conflictSource, String rbName, String msgKey) {
        this(conflictSource, rbName, msgKey, null);
    }

    public EPMUploadNonoverridableConflictException(Persistable conflictSource, String rbName, String msgKey, Object[] msgParams) {
        super(asCollection(conflictSource), rbName, msgKey, msgParams);
    }

    public Class getType() {
        return getClass();
    }

    private static WTCollection asCollection(Persistable conflictSource) {
        WTCollection collection = new WTArrayList();
        collection.add(conflictSource);
        return collection;
    }
}
