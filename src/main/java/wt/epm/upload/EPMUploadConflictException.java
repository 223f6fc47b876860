package wt.epm.upload;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

public abstract class EPMUploadConflictException extends WTException {

    static final long serialVersionUID = 1;

    private final WTCollection conflictSource;
    private final String rbName;
    private final String msgKey;
    private final Object[] msgParams;

    protected EPMUploadConflictException(WTCollection conflictSource, String rbName, String msgKey, Object[] msgParams) {
        super(rbName, msgKey, msgParams);
        this.conflictSource = conflictSource;
        this.rbName = rbName;
        this.msgKey = msgKey;
        this.msgParams = msgParams;
    }

    public WTCollection getConflictSource() {
        return conflictSource;
    }

    public String getRBName() {
        return rbName;
    }

    public String getMsgKey() {
        return msgKey;
    }

    public Object[] getMsgParams() {
        return msgParams;
    }
}
