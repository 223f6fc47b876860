package wt.aum;

import wt.fc.Persistable;
import wt.part.QuantityUnit;

public interface AlternateUnitAssignable extends Persistable {

    QuantityUnit getDefaultUnit();
}
