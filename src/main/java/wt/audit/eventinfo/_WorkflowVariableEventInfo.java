package wt.audit.eventinfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _WorkflowVariableEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = WorkflowVariableEventInfo.class.getName();

    static int VALUE_UPPER_LIMIT = 0;

    public static final String NAME = "name";
    public static final String VAR_TYPE = "varType";
    public static final String VALUE = "value";

    private String name;
    private String varType;
    protected String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVarType() {
        return varType;
    }

    public void setVarType(String varType) {
        this.varType = varType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(varType);
        output.writeObject(value);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        varType = (String) input.readObject();
        value = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(VAR_TYPE, varType);
        output.setString(VALUE, value);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        varType = input.getString(VAR_TYPE);
        value = input.getString(VALUE);
    }
}
