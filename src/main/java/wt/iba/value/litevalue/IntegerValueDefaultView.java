package wt.iba.value.litevalue;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.value.IBAValueException;
import wt.util.WTPropertyVetoException;

public class IntegerValueDefaultView extends AbstractContextualValueDefaultView {

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    private IntegerDefView integerDefinition;
    private long value;

    public IntegerValueDefaultView() {
    }

    public IntegerValueDefaultView(IntegerDefView integerDefinition, long value) throws IBAValueException {
        try {
            setIntegerDefinition(integerDefinition);
            setValue(value);
            setState(3);
        } catch (WTPropertyVetoException wpve) {
            throw new IBAValueException(wpve.getLocalizedMessage());
        }
    }

    public IntegerDefView getIntegerDefinition() {
        return integerDefinition;
    }

    public void setIntegerDefinition(IntegerDefView integerDefinition) throws WTPropertyVetoException {
        this.integerDefinition = integerDefinition;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) throws WTPropertyVetoException {
        this.value = value;
        setStateDirty();
    }

    public AttributeDefDefaultView getDefinition() {
        return getIntegerDefinition();
    }

    public String getValueAsString() {
        return String.valueOf(value);
    }

    public String getLocalizedDisplayString() {
        return String.valueOf(value);
    }

    public int compareTo(AbstractValueView o) throws IBAValueException {
        if (!(o instanceof IntegerValueDefaultView)) {
            throw new IBAValueException("wt.iba.value.litevalue.litevalueResource", "lv8", new Object[] { String.valueOf(o) });
        }
        IntegerValueDefaultView other = (IntegerValueDefaultView) o;
        return Long.compare(value, other.value);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(integerDefinition);
        output.writeLong(value);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(IntegerValueDefaultView.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        integerDefinition = (IntegerDefView) input.readObject();
        value = input.readLong();
    }
}
