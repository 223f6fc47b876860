package wt.admin;

import wt.util.WTException;

public class PolicyRuleAlreadyExistsException extends WTException {

    private static final long serialVersionUID = 1L;

    public PolicyRuleAlreadyExistsException(String resourceBundle, String messageKey, Object[] textInserts) {
        super(resourceBundle, messageKey, textInserts);
    }
}
