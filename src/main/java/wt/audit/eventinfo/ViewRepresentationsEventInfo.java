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

public class ViewRepresentationsEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ViewRepresentationsEventInfo.class.getName();

    public static final String REPRESENTATION_NAME = "representationName";

    private String representationName;

    public static ViewRepresentationsEventInfo newViewRepresentationsEventInfo() throws WTException {
        ViewRepresentationsEventInfo instance = new ViewRepresentationsEventInfo();
        instance.initialize();
        return instance;
    }

    public String getRepresentationName() {
        return representationName;
    }

    public void setRepresentationName(String representationName) throws WTPropertyVetoException {
        this.representationName = representationName;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(representationName);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        representationName = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(REPRESENTATION_NAME, representationName);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        representationName = input.getString(REPRESENTATION_NAME);
    }
}
