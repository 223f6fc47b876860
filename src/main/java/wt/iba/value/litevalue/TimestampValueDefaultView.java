package wt.iba.value.litevalue;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;

import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.TimestampDefView;
import wt.iba.value.IBAValueException;
import wt.util.WTPropertyVetoException;

public class TimestampValueDefaultView extends AbstractContextualValueDefaultView {

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    private TimestampDefView timestampDefinition;
    private Timestamp value;

    public TimestampValueDefaultView() {
    }

    public TimestampValueDefaultView(TimestampDefView timestampDefinition, Timestamp value) throws IBAValueException {
        try {
            setTimestampDefinition(timestampDefinition);
            setValue(value);
            setState(3);
        } catch (WTPropertyVetoException wpve) {
            throw new IBAValueException(wpve.getLocalizedMessage());
        }
    }

    public TimestampDefView getTimestampDefinition() {
        return timestampDefinition;
    }

    public void setTimestampDefinition(TimestampDefView timestampDefinition) throws WTPropertyVetoException {
        this.timestampDefinition = timestampDefinition;
    }

    public Timestamp getValue() {
        return value;
    }

    public void setValue(Timestamp value) throws WTPropertyVetoException {
        this.value = value;
        setStateDirty();
    }

    public AttributeDefDefaultView getDefinition() {
        return getTimestampDefinition();
    }

    public String getValueAsString() {
        return value == null ? null : value.toString();
    }

    public String getLocalizedDisplayString() {
        return value == null ? null : value.toString();
    }

    public int compareTo(AbstractValueView o) throws IBAValueException {
        if (!(o instanceof TimestampValueDefaultView)) {
            throw new IBAValueException("wt.iba.value.litevalue.litevalueResource", "lv8", new Object[] { String.valueOf(o) });
        }
        TimestampValueDefaultView other = (TimestampValueDefaultView) o;
        if (value == null || other.value == null) {
            throw new IBAValueException("wt.iba.value.litevalue.litevalueResource", "lv10", null);
        }
        return value.compareTo(other.value);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(timestampDefinition);
        output.writeObject(value);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(TimestampValueDefaultView.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        timestampDefinition = (TimestampDefView) input.readObject();
        value = (Timestamp) input.readObject();
    }
}
