package wt.epm.upload;

import wt.fc.collections.WTCollection;

public class EPMUploadOrganizationConflictException extends EPMUploadNonoverridableConflictException {

    static final long serialVersionUID = 1;

    public EPMUploadOrganizationConflictException(WTCollection conflictSource, String rbName, String msgKey, Object[] msgParams) {
        super(conflictSource, rbName, msgKey, msgParams);
    }
}
