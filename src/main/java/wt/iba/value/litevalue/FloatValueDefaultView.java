package wt.iba.value.litevalue;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.value.IBAValueException;
import wt.util.WTPropertyVetoException;

public class FloatValueDefaultView extends AbstractContextualValueDefaultView {

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    private FloatDefView floatDefinition;
    private double value;
    private int precision;

    public FloatValueDefaultView() {
    }

    public FloatValueDefaultView(FloatDefView floatDefinition, double value, int precision) throws IBAValueException {
        try {
            setFloatDefinition(floatDefinition);
            setValue(value);
            setPrecision(precision);
            setState(3);
        } catch (WTPropertyVetoException wpve) {
            throw new IBAValueException(wpve.getLocalizedMessage());
        }
    }

    public FloatDefView getFloatDefinition() {
        return floatDefinition;
    }

    public void setFloatDefinition(FloatDefView floatDefinition) throws WTPropertyVetoException {
        this.floatDefinition = floatDefinition;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) throws WTPropertyVetoException {
        this.value = value;
        setStateDirty();
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) throws WTPropertyVetoException {
        this.precision = precision;
        setStateDirty();
    }

    public AttributeDefDefaultView getDefinition() {
        return getFloatDefinition();
    }

    public String getValueAsString() {
        return String.valueOf(value);
    }

    public String getLocalizedDisplayString() {
        return String.valueOf(value);
    }

    public int compareTo(AbstractValueView o) throws IBAValueException {
        if (!(o instanceof FloatValueDefaultView)) {
            throw new IBAValueException("wt.iba.value.litevalue.litevalueResource", "lv8", new Object[] { String.valueOf(o) });
        }
        FloatValueDefaultView other = (FloatValueDefaultView) o;
        return Double.compare(value, other.value);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(floatDefinition);
        output.writeDouble(value);
        output.writeInt(precision);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(FloatValueDefaultView.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        floatDefinition = (FloatDefView) input.readObject();
        value = input.readDouble();
        precision = input.readInt();
    }
}
