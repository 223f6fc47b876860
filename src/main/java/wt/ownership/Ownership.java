package wt.ownership;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class Ownership implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String OWNER = "owner";

    private WTPrincipalReference owner;

    public static Ownership newOwnership(WTPrincipal principal) throws WTException {
        Ownership ownership = new Ownership();
        ownership.owner = principal == null ? null : WTPrincipalReference.newWTPrincipalReference(principal);
        return ownership;
    }

    public static Ownership newOwnership(WTPrincipalReference owner) {
        Ownership ownership = new Ownership();
        ownership.owner = owner;
        return ownership;
    }

    public WTPrincipalReference getOwner() {
        return owner;
    }

    public void setOwner(WTPrincipalReference owner) {
        this.owner = owner;
    }

    public String toString() {
        return owner == null ? "" : owner.getName();
    }

    public String getConceptualClassname() {
        return Ownership.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.writeObject(OWNER, owner, WTPrincipalReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        owner = (WTPrincipalReference) input.readObject(OWNER, owner, WTPrincipalReference.class, true);
    }
}
