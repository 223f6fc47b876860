package wt.iba.value.service;

import wt.iba.value.AbstractContextualValue;
import wt.iba.value.litevalue.AbstractValueView;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Makes the lite value views of stored IBA values.
 */
public final class IBAValueObjectsFactory {
    private IBAValueObjectsFactory() {
    }

    /** The view of a stored contextual value, marked as loaded (its id and update count). */
    public static AbstractValueView newAbstractValueView(AbstractContextualValue value) throws WTException {
        AbstractValueView view = IBAValueDBService.newView(value);
        try {
            IBAValueDBService.loaded(view, value);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return view;
    }
}
