package wt.aum;

import wt.services.ac.DefaultServices;
import wt.util.WTException;

public class AlternateUnitOfMeasureDelegateFactory {

    public AlternateUnitOfMeasureValidationDelegate getAlternateUnitOfMeasureValidationDelegate(Object requestor) throws WTException {
        AlternateUnitOfMeasureValidationDelegate delegate =
            (AlternateUnitOfMeasureValidationDelegate) DefaultServices.getService(requestor, AlternateUnitOfMeasureValidationDelegate.class, null);
        return delegate != null ? delegate : new DefaultAlternateUnitOfMeasureValidationDelegate();
    }
}
