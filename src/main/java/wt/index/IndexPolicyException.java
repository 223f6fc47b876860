package wt.index;

import wt.util.WTException;

public class IndexPolicyException extends WTException {

    public IndexPolicyException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts) {
        super(nestedThrowable, resourceBundle, messageKey, textInserts);
    }
}
