package wt.epm.conflict;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.util.WTMessage;

public class EPMNonOverrideableConflictException extends ConflictException {

    static final long serialVersionUID = 1;

    private final Collection errorElements = new ArrayList();

    public EPMNonOverrideableConflictException() {
        super(new ConflictElement[0]);
    }

    public EPMNonOverrideableConflictException(Collection errorElements) {
        super(toArray(errorElements));
        this.errorElements.addAll(errorElements);
    }

    public EPMNonOverrideableConflictException(Collection errorElements, WTMessage message) {
        super(message, toArray(errorElements));
        this.errorElements.addAll(errorElements);
    }

    public EPMNonOverrideableConflictException(EPMErrorElement errorElement, WTMessage message) {
        super(message, new ConflictElement[] { errorElement });
        this.errorElements.add(errorElement);
    }

    private static ConflictElement[] toArray(Collection errorElements) {
        List<ConflictElement> conflictElements = new ArrayList<ConflictElement>(errorElements.size());
        for (Object element : errorElements) {
            if (element instanceof ConflictElement)
                conflictElements.add((ConflictElement) element);
        }
        return conflictElements.toArray(new ConflictElement[conflictElements.size()]);
    }

    public void addErrorElement(EPMErrorElement errorElement) {
        errorElements.add(errorElement);
    }

    public Collection getErrorElements() {
        return errorElements;
    }

    public ConflictElement[] getConflictElements() {
        return toArray(errorElements);
    }
}
