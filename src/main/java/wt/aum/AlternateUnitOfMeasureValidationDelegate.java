package wt.aum;

import wt.util.WTException;

public interface AlternateUnitOfMeasureValidationDelegate {

    void validateAddAlternateUnitOfMeasure(AlternateUnitLink link) throws WTException;

    void validateDeleteAlternateUnitOfMeasure(AlternateUnitLink link) throws WTException;

    void validateUpdateAlternateUnitOfMeasure(AlternateUnitLink link) throws WTException;
}
