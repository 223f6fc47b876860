package wt.eff;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EffConfigurationItem extends WTObject implements EffContext, Externalizable {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";

    public static final String SOLUTION_REFERENCE = "solutionReference";

    String name;

    ObjectReference solutionReference;

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public void setSolution(ProductSolution solution) throws WTPropertyVetoException, WTException {
        solutionReference = solution == null ? null : ObjectReference.newObjectReference(solution);
    }

    public String getIdentity() {
        return name == null ? super.getIdentity() : name;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(solutionReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        solutionReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.writeObject(SOLUTION_REFERENCE, solutionReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        solutionReference = (ObjectReference) input.readObject(SOLUTION_REFERENCE, solutionReference, ObjectReference.class, true);
    }
}
