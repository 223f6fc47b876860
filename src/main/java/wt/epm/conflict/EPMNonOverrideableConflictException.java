package wt.epm.conflict;

import java.util.ArrayList;
import java.util.Collection;

import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;

public class EPMNonOverrideableConflictException extends WTException {

    static final long serialVersionUID = 1;

    private final Collection errorElements = new ArrayList();

    public EPMNonOverrideableConflictException() {
        super();
    }

    public EPMNonOverrideableConflictException(Collection errorElements) {
        super();
        this.errorElements.addAll(errorElements);
    }

    public EPMNonOverrideableConflictException(Collection errorElements, WTMessage message) {
        super(message);
        this.errorElements.addAll(errorElements);
    }

    public EPMNonOverrideableConflictException(EPMErrorElement errorElement, WTMessage message) {
        super(message);
        this.errorElements.add(errorElement);
    }

    public void addErrorElement(EPMErrorElement errorElement) {
        errorElements.add(errorElement);
    }

    public Collection getErrorElements() {
        return errorElements;
    }
}
