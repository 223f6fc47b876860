package wt.aum;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.part.QuantityUnit;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTPropertyVetoException;

public class AlternateUnitOfMeasure extends WTObject implements Federatable {

    static final long serialVersionUID = 1;

    FederatableInfo federatableInfo;

    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        this.federatableInfo = federatableInfo;
    }
    static final String CLASSNAME = AlternateUnitOfMeasure.class.getName();

    public static final String UNIT = "unit";
    public static final String NUMERATOR = "numerator";
    public static final String DENOMINATOR = "denominator";

    QuantityUnit unit;
    double numerator = 1.0;
    double denominator = 1.0;

    public QuantityUnit getUnit() {
        return unit;
    }

    public void setUnit(QuantityUnit unit) {
        this.unit = unit;
    }

    public double getNumerator() {
        return numerator;
    }

    public void setNumerator(double numerator) {
        this.numerator = numerator;
    }

    public double getDenominator() {
        return denominator;
    }

    public void setDenominator(double denominator) {
        this.denominator = denominator;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(unit == null ? null : unit.toString());
        output.writeDouble(numerator);
        output.writeDouble(denominator);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        String rawUnit = (String) input.readObject();
        unit = rawUnit == null ? null : QuantityUnit.toQuantityUnit(rawUnit);
        numerator = input.readDouble();
        denominator = input.readDouble();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(UNIT, unit == null ? null : unit.toString());
        output.setDouble(NUMERATOR, numerator);
        output.setDouble(DENOMINATOR, denominator);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        String rawUnit = input.getString(UNIT);
        unit = rawUnit == null ? null : QuantityUnit.toQuantityUnit(rawUnit);
        numerator = input.getDouble(NUMERATOR);
        denominator = input.getDouble(DENOMINATOR);
    }
}
