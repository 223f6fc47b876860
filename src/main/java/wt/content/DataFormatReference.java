package wt.content;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class DataFormatReference extends ObjectReference {

    static final long serialVersionUID = 1;

    public static final String FORMAT_NAME = "formatName";

    private String formatName;

    public static DataFormatReference newDataFormatReference(DataFormat format) throws WTException {
        DataFormatReference ref = new DataFormatReference();
        ref.setObject(format);
        ref.formatName = format.getFormatName();
        return ref;
    }

    public DataFormat getDataFormat() {
        return (DataFormat) getObject();
    }

    public void inflate() {
        getObject();
    }

    public String getFormatName() {
        return formatName;
    }

    public void setFormatName(String formatName) {
        this.formatName = formatName;
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(formatName);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        formatName = (String) input.readObject();
    }

    @Override
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(FORMAT_NAME, formatName);
    }

    @Override
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        formatName = input.getString(FORMAT_NAME);
    }
}
