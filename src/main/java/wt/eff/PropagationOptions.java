package wt.eff;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class PropagationOptions implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public String getConceptualClassname() {
        return PropagationOptions.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
    }
}
