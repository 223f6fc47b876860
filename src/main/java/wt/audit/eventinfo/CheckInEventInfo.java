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

public class CheckInEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = CheckInEventInfo.class.getName();

    public static final String PREVIOUS_ITERATION_IDENTITY = "previousIterationIdentity";

    private String previousIterationIdentity;

    public static CheckInEventInfo newCheckInEventInfo() throws WTException {
        CheckInEventInfo instance = new CheckInEventInfo();
        instance.initialize();
        return instance;
    }

    public String getPreviousIterationIdentity() {
        return previousIterationIdentity;
    }

    public void setPreviousIterationIdentity(String previousIterationIdentity) throws WTPropertyVetoException {
        this.previousIterationIdentity = previousIterationIdentity;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(previousIterationIdentity);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        previousIterationIdentity = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(PREVIOUS_ITERATION_IDENTITY, previousIterationIdentity);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        previousIterationIdentity = input.getString(PREVIOUS_ITERATION_IDENTITY);
    }
}
