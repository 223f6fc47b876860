package wt.vc;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class OneOffVersionInfo implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String IDENTIFIER = "identifier";

    private OneOffVersionIdentifier identifier;

    public static OneOffVersionInfo newOneOffVersionInfo() {
        return new OneOffVersionInfo();
    }

    public OneOffVersionIdentifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(OneOffVersionIdentifier identifier) {
        this.identifier = identifier;
    }

    public String getConceptualClassname() {
        return OneOffVersionInfo.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.writeObject(IDENTIFIER, identifier, OneOffVersionIdentifier.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        identifier = (OneOffVersionIdentifier) input.readObject(IDENTIFIER, identifier, OneOffVersionIdentifier.class, true);
    }
}
