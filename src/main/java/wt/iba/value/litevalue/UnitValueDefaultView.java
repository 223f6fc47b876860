package wt.iba.value.litevalue;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.value.IBAValueException;
import wt.units.Unit;
import wt.units.display.DefaultUnitDisplayInfo;
import wt.units.service.MeasurementSystemDefaultView;
import wt.units.service.QuantityOfMeasureDefaultView;
import wt.util.WTPropertyVetoException;

public class UnitValueDefaultView extends AbstractContextualValueDefaultView {

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    private UnitDefView unitDefinition;
    private double value;
    private int precision;

    public UnitValueDefaultView() {
    }

    public UnitValueDefaultView(UnitDefView unitDefinition, double value, int precision) throws IBAValueException {
        try {
            setUnitDefinition(unitDefinition);
            setValue(value);
            setPrecision(precision);
            setState(3);
        } catch (WTPropertyVetoException wpve) {
            throw new IBAValueException(wpve.getLocalizedMessage());
        }
    }

    public UnitDefView getUnitDefinition() {
        return unitDefinition;
    }

    public void setUnitDefinition(UnitDefView unitDefinition) throws WTPropertyVetoException {
        this.unitDefinition = unitDefinition;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) throws WTPropertyVetoException {
        this.value = value;
        setStateDirty();
    }

    public Unit toUnit() {
        QuantityOfMeasureDefaultView quantity = (unitDefinition == null) ? null : unitDefinition.getQuantityOfMeasureDefaultView();
        return new Unit(value, precision, (quantity == null) ? null : quantity.getBaseUnit());
    }

    public DefaultUnitDisplayInfo getUnitDisplayInfo(MeasurementSystemDefaultView system) throws WTPropertyVetoException {
        DefaultUnitDisplayInfo displayInfo = new DefaultUnitDisplayInfo();
        if (system != null && unitDefinition != null) {
            String unit = unitDefinition.getDisplayUnitString(system.getName());
            if (unit == null)
                unit = unitDefinition.getDefaultDisplayUnitString(system.getName());
            QuantityOfMeasureDefaultView quantity = unitDefinition.getQuantityOfMeasureDefaultView();
            if (unit == null && quantity != null)
                unit = quantity.getDisplayUnitString(system.getName());
            displayInfo.setDisplayUnitString(unit);
        }
        return displayInfo;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) throws WTPropertyVetoException {
        this.precision = precision;
        setStateDirty();
    }

    public AttributeDefDefaultView getDefinition() {
        return getUnitDefinition();
    }

    public String getValueAsString() {
        return String.valueOf(value);
    }

    public String getLocalizedDisplayString() {
        return String.valueOf(value);
    }

    public int compareTo(AbstractValueView o) throws IBAValueException {
        if (!(o instanceof UnitValueDefaultView)) {
            throw new IBAValueException("wt.iba.value.litevalue.litevalueResource", "lv8", new Object[] { String.valueOf(o) });
        }
        UnitValueDefaultView other = (UnitValueDefaultView) o;
        return Double.compare(value, other.value);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(unitDefinition);
        output.writeDouble(value);
        output.writeInt(precision);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(UnitValueDefaultView.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        unitDefinition = (UnitDefView) input.readObject();
        value = input.readDouble();
        precision = input.readInt();
    }
}
