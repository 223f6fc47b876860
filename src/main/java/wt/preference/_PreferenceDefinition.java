package wt.preference;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _PreferenceDefinition extends WTObject implements Externalizable {
    static final long serialVersionUID = 1;

    static final String CLASSNAME = PreferenceDefinition.class.getName();

    public static final String NAME = "name";
    public static final String DEFAULT_VALUE = "defaultValue";
    public static final String VALUE_TYPE = "valueType";
    public static final String CATEGORY = "category";

    String name;
    String defaultValue;
    String valueType;
    String category;

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) throws WTPropertyVetoException {
        this.defaultValue = defaultValue;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) throws WTPropertyVetoException {
        this.valueType = valueType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) throws WTPropertyVetoException {
        this.category = category;
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static final long EXTERNALIZATION_VERSION_UID = 4711384151273386022L;

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(defaultValue);
        output.writeObject(valueType);
        output.writeObject(category);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        name = (String) input.readObject();
        defaultValue = (String) input.readObject();
        valueType = (String) input.readObject();
        category = (String) input.readObject();
    }

    @Override
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(DEFAULT_VALUE, defaultValue);
        output.setString(VALUE_TYPE, valueType);
        output.setString(CATEGORY, category);
    }

    @Override
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        defaultValue = input.getString(DEFAULT_VALUE);
        valueType = input.getString(VALUE_TYPE);
        category = input.getString(CATEGORY);
    }
}
