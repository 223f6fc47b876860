package wt.iba.value.litevalue;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.BooleanDefView;
import wt.iba.value.IBAValueException;
import wt.util.WTPropertyVetoException;

public class BooleanValueDefaultView extends AbstractContextualValueDefaultView {

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    private BooleanDefView booleanDefinition;
    private boolean value;

    public BooleanValueDefaultView() {
    }

    public BooleanValueDefaultView(BooleanDefView booleanDefinition, boolean value) throws IBAValueException {
        try {
            setBooleanDefinition(booleanDefinition);
            setValue(value);
            setState(3);
        } catch (WTPropertyVetoException wpve) {
            throw new IBAValueException(wpve.getLocalizedMessage());
        }
    }

    public BooleanDefView getBooleanDefinition() {
        return booleanDefinition;
    }

    public void setBooleanDefinition(BooleanDefView booleanDefinition) throws WTPropertyVetoException {
        this.booleanDefinition = booleanDefinition;
    }

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) throws WTPropertyVetoException {
        this.value = value;
        setStateDirty();
    }

    public AttributeDefDefaultView getDefinition() {
        return getBooleanDefinition();
    }

    public String getValueAsString() {
        return String.valueOf(value);
    }

    public String getLocalizedDisplayString() {
        return String.valueOf(value);
    }

    public int compareTo(AbstractValueView o) throws IBAValueException {
        if (!(o instanceof BooleanValueDefaultView)) {
            throw new IBAValueException("wt.iba.value.litevalue.litevalueResource", "lv8", new Object[] { String.valueOf(o) });
        }
        BooleanValueDefaultView other = (BooleanValueDefaultView) o;
        return Boolean.compare(value, other.value);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(booleanDefinition);
        output.writeBoolean(value);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(BooleanValueDefaultView.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        booleanDefinition = (BooleanDefView) input.readObject();
        value = input.readBoolean();
    }
}
