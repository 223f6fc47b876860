package wt.preference;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public class MultiValuedPreferenceInstance extends WTObject {
    static final long serialVersionUID = 1;

    static final String CLASSNAME = MultiValuedPreferenceInstance.class.getName();

    public static final String VALUE_KEY = "valueKey";
    public static final String VALUE_VALUE = "valueValue";
    public static final String LOCKED = "locked";
    public static final String PREFERENCE_INSTANCE_REFERENCE = "preferenceInstanceReference";

    String valueKey;
    String valueValue;
    boolean locked;
    ObjectReference preferenceInstanceReference;

    public static MultiValuedPreferenceInstance newMultiValuedPreferenceInstance() {
        return new MultiValuedPreferenceInstance();
    }

    public String getValueKey() {
        return valueKey;
    }

    public void setValueKey(String valueKey) throws WTPropertyVetoException {
        this.valueKey = valueKey;
    }

    public String getValueValue() {
        return valueValue;
    }

    public void setValueValue(String valueValue) throws WTPropertyVetoException {
        this.valueValue = valueValue;
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean locked) throws WTPropertyVetoException {
        this.locked = locked;
    }

    public PreferenceInstance getPreferenceInstance() {
        return (preferenceInstanceReference == null) ? null : (PreferenceInstance) preferenceInstanceReference.getObject();
    }

    public Integer getValueType() {
        PreferenceInstance instance = getPreferenceInstance();
        return (instance == null) ? null : instance.getInstanceType();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(valueKey);
        output.writeObject(valueValue);
        output.writeBoolean(locked);
        output.writeObject(preferenceInstanceReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        valueKey = (String) input.readObject();
        valueValue = (String) input.readObject();
        locked = input.readBoolean();
        preferenceInstanceReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(VALUE_KEY, valueKey);
        output.setString(VALUE_VALUE, valueValue);
        output.setBoolean(LOCKED, locked);
        output.writeObject(PREFERENCE_INSTANCE_REFERENCE, preferenceInstanceReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        valueKey = input.getString(VALUE_KEY);
        valueValue = input.getString(VALUE_VALUE);
        locked = input.getBoolean(LOCKED);
        preferenceInstanceReference = (ObjectReference) input.readObject(PREFERENCE_INSTANCE_REFERENCE, preferenceInstanceReference, ObjectReference.class, true);
    }
}
