package wt.admin;

import wt.util.WTException;

public class PolicyRuleDoesNotExistException extends WTException {

    private static final long serialVersionUID = 1L;

    public PolicyRuleDoesNotExistException() {
        super();
    }

    public PolicyRuleDoesNotExistException(String resourceBundle, String messageKey, Object[] textInserts) {
        super(resourceBundle, messageKey, textInserts);
    }
}
