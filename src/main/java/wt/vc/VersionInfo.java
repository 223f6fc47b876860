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

public class VersionInfo implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String IDENTIFIER = "identifier";

    private VersionIdentifier identifier;

    public static VersionInfo newVersionInfo() {
        return new VersionInfo();
    }

    public VersionIdentifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(VersionIdentifier identifier) {
        this.identifier = identifier;
    }

    public String getConceptualClassname() {
        return VersionInfo.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.writeObject(IDENTIFIER, identifier, VersionIdentifier.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        identifier = (VersionIdentifier) input.readObject(IDENTIFIER, identifier, VersionIdentifier.class, true);
    }
}
