package wt.lifecycle;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

@GenAsBinaryLink(
		roleA=@GeneratedRole(name="predecessor", type=PhaseTemplate.class),
		roleB=@GeneratedRole(name="successor", type=PhaseTemplate.class)
		)
public class PhaseSuccession extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";

    private Transition name;

    public static PhaseSuccession newPhaseSuccession(PhaseTemplate predecessor, PhaseTemplate successor) throws WTException {
        PhaseSuccession link = new PhaseSuccession();
        link.setRoleAObject(predecessor);
        link.setRoleBObject(successor);
        return link;
    }

    public Transition getName() {
        return name;
    }

    public void setName(Transition name) throws WTPropertyVetoException {
        this.name = name;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (Transition) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name == null ? null : name.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        String value = input.getString(NAME);
        try {
            name = (value == null) ? null : Transition.toTransition(value);
        } catch (WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
    }
}
