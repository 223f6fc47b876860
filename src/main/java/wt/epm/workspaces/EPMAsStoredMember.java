package wt.epm.workspaces;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.Baselineable;

@GenAsBinaryLink(roleA = @GeneratedRole(name = "theBaseline", type = EPMAsStoredConfig.class), roleB = @GeneratedRole(name = "theBaselineable", type = Baselineable.class, owner = false))
public class EPMAsStoredMember extends ObjectToObjectLink {

    static final long serialVersionUID = 1;
    public static final String CLASSNAME = EPMAsStoredMember.class.getName();

    public static final String OWNER = "owner";
    public static final String SUBSTITUTE = "substitute";

    boolean owner;
    boolean substitute;

    public static EPMAsStoredMember newEPMAsStoredMember(EPMAsStoredConfig config, Baselineable member) throws WTException {
        EPMAsStoredMember link = new EPMAsStoredMember();
        link.initialize(config, member);
        return link;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) throws WTPropertyVetoException {
        this.owner = owner;
    }

    public boolean isSubstitute() {
        return substitute;
    }

    public void setSubstitute(boolean substitute) throws WTPropertyVetoException {
        this.substitute = substitute;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeBoolean(owner);
        output.writeBoolean(substitute);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        owner = input.readBoolean();
        substitute = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setBoolean(OWNER, owner);
        output.setBoolean(SUBSTITUTE, substitute);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        owner = input.getBoolean(OWNER);
        substitute = input.getBoolean(SUBSTITUTE);
    }
}
