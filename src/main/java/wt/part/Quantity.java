package wt.part;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class Quantity implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String AMOUNT = "amount";
    public static final String UNIT = "unit";

    private double amount = 1.0;
    private QuantityUnit unit = QuantityUnit.EA;

    public static Quantity newQuantity() {
        return new Quantity();
    }

    public static Quantity newQuantity(double amount, QuantityUnit unit) {
        Quantity quantity = new Quantity();
        quantity.amount = amount;
        quantity.unit = unit;
        return quantity;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public QuantityUnit getUnit() {
        return unit;
    }

    public void setUnit(QuantityUnit unit) {
        this.unit = unit;
    }

    public boolean equals(Object other) {
        if (!(other instanceof Quantity))
            return false;
        Quantity q = (Quantity) other;
        return amount == q.amount && (unit == null ? q.unit == null : unit.equals(q.unit));
    }

    public int hashCode() {
        return Double.hashCode(amount) * 31 + (unit == null ? 0 : unit.hashCode());
    }

    public String getConceptualClassname() {
        return Quantity.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setDouble(AMOUNT, amount);
        output.setString(UNIT, unit == null ? null : unit.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        amount = input.getDouble(AMOUNT);
        String rawUnit = input.getString(UNIT);
        unit = rawUnit == null ? null : QuantityUnit.toQuantityUnit(rawUnit);
    }
}
