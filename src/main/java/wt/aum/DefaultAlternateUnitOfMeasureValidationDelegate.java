package wt.aum;

import wt.util.WTException;

public class DefaultAlternateUnitOfMeasureValidationDelegate implements AlternateUnitOfMeasureValidationDelegate {

    public void validateAddAlternateUnitOfMeasure(AlternateUnitLink link) throws WTException {
        validateFactor(link);
    }

    public void validateDeleteAlternateUnitOfMeasure(AlternateUnitLink link) throws WTException {
    }

    public void validateUpdateAlternateUnitOfMeasure(AlternateUnitLink link) throws WTException {
        validateFactor(link);
    }

    private void validateFactor(AlternateUnitLink link) throws WTException {
        AlternateUnitOfMeasure unit = link.getAlternateUnit();
        if (unit == null || unit.getNumerator() <= 0 || unit.getDenominator() <= 0)
            throw new WTException("wt.aum.aumResource", "007", null);
    }
}
