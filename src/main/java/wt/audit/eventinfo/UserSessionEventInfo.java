package wt.audit.eventinfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class UserSessionEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = UserSessionEventInfo.class.getName();

    public static final String CONCURRENCY_VALUE = "concurrencyValue";

    private int concurrencyValue;

    public static UserSessionEventInfo newUserSessionEventInfo() throws WTException {
        UserSessionEventInfo instance = new UserSessionEventInfo();
        instance.initialize();
        return instance;
    }

    public int getConcurrencyValue() {
        return concurrencyValue;
    }

    public void setConcurrencyValue(int concurrencyValue) throws WTPropertyVetoException {
        this.concurrencyValue = concurrencyValue;
    }


    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeInt(concurrencyValue);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        concurrencyValue = input.readInt();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setInt(CONCURRENCY_VALUE, concurrencyValue);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        concurrencyValue = input.getInt(CONCURRENCY_VALUE);
    }
}
