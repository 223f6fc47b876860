package wt.ixb.conflictFramework.conflictResolution;

import wt.conflict.ConflictElement;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class IXConflictException extends WTException {
    private static final long serialVersionUID = 1L;

    private ConflictElement[] conflictElements;

    public IXConflictException(ConflictElement[] conflictElements) {
        super(conflictElements.length > 0 ? conflictElements[0].getMessage() : null);
        this.conflictElements = conflictElements;
    }

    protected IXConflictException(String rb, String key, Object[] params) {
        super(rb, key, params);
        this.conflictElements = new ConflictElement[0];
    }

    public ConflictElement[] getConflictElements() {
        return conflictElements;
    }

    public void setConflictElements(ConflictElement[] conflictElements) throws WTPropertyVetoException {
        this.conflictElements = conflictElements;
    }
}
