package wt.aum;

import wt.fc.QueryResult;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.util.WTException;

public interface AlternateUnitOfMeasureService {

    QueryResult getAlternateUnitOfMeasures(AlternateUnitAssignable alternateunitassignable) throws WTException;

    Quantity convertTo(AlternateUnitAssignable alternateunitassignable, Quantity quantity, QuantityUnit unit) throws WTException;

    Quantity convertFrom(AlternateUnitAssignable alternateunitassignable, Quantity quantity) throws WTException;
}
