package wt.epm.alternaterep;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public class EPMSubstituteRepInfo implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String STATE_NAME = "stateName";

    public static final String STATE_ID = "stateID";

    public static final String TYPE = "type";

    private String stateName;

    private int stateID;

    private int type;

    public static EPMSubstituteRepInfo newEPMSubstituteRepInfo() {
        return new EPMSubstituteRepInfo();
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) throws WTPropertyVetoException {
        this.stateName = stateName;
    }

    public int getStateID() {
        return stateID;
    }

    public void setStateID(int stateID) throws WTPropertyVetoException {
        this.stateID = stateID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) throws WTPropertyVetoException {
        this.type = type;
    }

    public String getConceptualClassname() {
        return EPMSubstituteRepInfo.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setString(STATE_NAME, stateName);
        output.setInt(STATE_ID, stateID);
        output.setInt(TYPE, type);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        stateName = input.getString(STATE_NAME);
        stateID = input.getInt(STATE_ID);
        type = input.getInt(TYPE);
    }
}
