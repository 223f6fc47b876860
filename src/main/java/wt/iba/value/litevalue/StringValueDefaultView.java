package wt.iba.value.litevalue;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.Collator;

import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.value.IBAValueException;
import wt.util.WTContext;
import wt.util.WTPropertyVetoException;

public class StringValueDefaultView extends AbstractContextualValueDefaultView {

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    private StringDefView stringDefinition;
    private String value;

    public StringValueDefaultView() {
    }

    public StringValueDefaultView(StringDefView stringDefinition, String value) throws IBAValueException {
        try {
            setStringDefinition(stringDefinition);
            setValue(value);
            setState(3);
        } catch (WTPropertyVetoException wpve) {
            throw new IBAValueException(wpve.getLocalizedMessage());
        }
    }

    public StringDefView getStringDefinition() {
        return stringDefinition;
    }

    public void setStringDefinition(StringDefView stringDefinition) throws WTPropertyVetoException {
        this.stringDefinition = stringDefinition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) throws WTPropertyVetoException {
        this.value = value;
        setStateDirty();
    }

    public AttributeDefDefaultView getDefinition() {
        return getStringDefinition();
    }

    public String getValueAsString() {
        return value;
    }

    public String getLocalizedDisplayString() {
        return value;
    }

    public int compareTo(AbstractValueView o) throws IBAValueException {
        if (!(o instanceof StringValueDefaultView)) {
            throw new IBAValueException("wt.iba.value.litevalue.litevalueResource", "lv8", new Object[] { String.valueOf(o) });
        }
        StringValueDefaultView other = (StringValueDefaultView) o;
        if (value == null || other.value == null) {
            throw new IBAValueException("wt.iba.value.litevalue.litevalueResource", "lv10", null);
        }
        Collator collator = Collator.getInstance(WTContext.getContext().getLocale());
        collator.setStrength(Collator.PRIMARY);
        return collator.compare(value, other.value);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(stringDefinition);
        output.writeObject(value);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(StringValueDefaultView.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        stringDefinition = (StringDefView) input.readObject();
        value = (String) input.readObject();
    }
}
