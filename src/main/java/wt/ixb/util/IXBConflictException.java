package wt.ixb.util;

import wt.ixb.conflictFramework.conflictResolution.IXBConflictElement;
import wt.ixb.conflictFramework.conflictResolution.IXConflictException;

public class IXBConflictException extends IXConflictException {
    private static final long serialVersionUID = 1L;

    private final String rb;
    private final String key;
    private final Object[] params;

    public IXBConflictException(IXBConflictElement[] conflictElements) {
        super(conflictElements);
        this.rb = conflictElements.length > 0 ? conflictElements[0].getRB() : null;
        this.key = conflictElements.length > 0 ? conflictElements[0].getKey() : null;
        this.params = conflictElements.length > 0 ? conflictElements[0].getParams() : null;
    }

    public IXBConflictException(String rb, String key, Object[] params) {
        super(rb, key, params);
        this.rb = rb;
        this.key = key;
        this.params = params;
    }

    public String getRb() {
        return rb;
    }

    public String getKey() {
        return key;
    }

    public Object[] getParams() {
        return params;
    }
}
