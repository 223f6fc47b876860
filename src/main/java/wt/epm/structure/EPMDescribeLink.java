package wt.epm.structure;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.epm.EPMDocument;
import wt.fc.ObjectToObjectLink;
import wt.part.WTPart;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public class EPMDescribeLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = EPMDescribeLink.class.getName();

    public static final String DESCRIBES_ROLE = "describes";
    public static final String DESCRIBED_BY_ROLE = "describedBy";
    public static final String BUILT_FLAG = "builtFlag";

    boolean builtFlag;

    public WTPart getDescribes() {
        return (WTPart) getRoleAObject();
    }

    public EPMDocument getDescribedBy() {
        return (EPMDocument) getRoleBObject();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public boolean isBuiltFlag() {
        return builtFlag;
    }

    public void setBuiltFlag(boolean builtFlag) throws WTPropertyVetoException {
        this.builtFlag = builtFlag;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeBoolean(builtFlag);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        builtFlag = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setBoolean(BUILT_FLAG, builtFlag);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        builtFlag = input.getBoolean(BUILT_FLAG);
    }
}
