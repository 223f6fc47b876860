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

public class DownloadEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = DownloadEventInfo.class.getName();

    public static final String STREAM_DATA_FILENAME = "streamDataFilename";

    private String streamDataFilename;

    public static DownloadEventInfo newDownloadEventInfo() throws WTException {
        DownloadEventInfo instance = new DownloadEventInfo();
        instance.initialize();
        return instance;
    }

    public String getStreamDataFilename() {
        return streamDataFilename;
    }

    public void setStreamDataFilename(String streamDataFilename) throws WTPropertyVetoException {
        this.streamDataFilename = streamDataFilename;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(streamDataFilename);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        streamDataFilename = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(STREAM_DATA_FILENAME, streamDataFilename);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        streamDataFilename = input.getString(STREAM_DATA_FILENAME);
    }
}
