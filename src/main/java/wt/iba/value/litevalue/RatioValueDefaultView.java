package wt.iba.value.litevalue;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.RatioDefView;
import wt.iba.value.IBAValueException;
import wt.util.WTPropertyVetoException;

public class RatioValueDefaultView extends AbstractContextualValueDefaultView {

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    private RatioDefView ratioDefinition;
    private double value;
    private double denominator;

    public RatioValueDefaultView() {
    }

    public RatioValueDefaultView(RatioDefView ratioDefinition, double value, double denominator) throws IBAValueException {
        try {
            setRatioDefinition(ratioDefinition);
            setValue(value);
            setDenominator(denominator);
            setState(3);
        } catch (WTPropertyVetoException wpve) {
            throw new IBAValueException(wpve.getLocalizedMessage());
        }
    }

    public RatioDefView getRatioDefinition() {
        return ratioDefinition;
    }

    public void setRatioDefinition(RatioDefView ratioDefinition) throws WTPropertyVetoException {
        this.ratioDefinition = ratioDefinition;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) throws WTPropertyVetoException {
        this.value = value;
        setStateDirty();
    }

    public double getDenominator() {
        return denominator;
    }

    public void setDenominator(double denominator) throws WTPropertyVetoException {
        this.denominator = denominator;
        setStateDirty();
    }

    public AttributeDefDefaultView getDefinition() {
        return getRatioDefinition();
    }

    public String getValueAsString() {
        return value + ":" + denominator;
    }

    public String getLocalizedDisplayString() {
        return value + ":" + denominator;
    }

    public int compareTo(AbstractValueView o) throws IBAValueException {
        if (!(o instanceof RatioValueDefaultView)) {
            throw new IBAValueException("wt.iba.value.litevalue.litevalueResource", "lv8", new Object[] { String.valueOf(o) });
        }
        RatioValueDefaultView other = (RatioValueDefaultView) o;
        return Double.compare(value / denominator, other.value / other.denominator);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(ratioDefinition);
        output.writeDouble(value);
        output.writeDouble(denominator);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(RatioValueDefaultView.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        ratioDefinition = (RatioDefView) input.readObject();
        value = input.readDouble();
        denominator = input.readDouble();
    }
}
