package wt.epm.upload;

import wt.conflict.ConflictType;
import wt.conflict.ResolutionType;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;

public class EPMUploadOverridableConflictException extends EPMUploadConflictException {

    static final long serialVersionUID = 1;

    private final ConflictType type;
    private final ResolutionType[] resolutions;

    public EPMUploadOverridableConflictException(Persistable conflictSource, ConflictType type, ResolutionType[] resolutions,
            String rbName, String msgKey) {
        this(conflictSource, type, resolutions, rbName, msgKey, null);
    }

    public EPMUploadOverridableConflictException(Persistable conflictSource, ConflictType type, ResolutionType[] resolutions,
            String rbName, String msgKey, Object[] msgParams) {
        super(asCollection(conflictSource), rbName, msgKey, msgParams);
        this.type = type;
        this.resolutions = resolutions;
    }

    public ConflictType getType() {
        return type;
    }

    public ResolutionType[] getResolutions() {
        return resolutions;
    }

    private static WTCollection asCollection(Persistable conflictSource) {
        WTCollection collection = new WTArrayList();
        collection.add(conflictSource);
        return collection;
    }
}
