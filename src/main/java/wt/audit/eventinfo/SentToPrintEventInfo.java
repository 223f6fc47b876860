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

public class SentToPrintEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = SentToPrintEventInfo.class.getName();

    public static final String REPRESENTATION_NAME = "representationName";
    public static final String REPRESENTATION_FILE_NAME = "representationFileName";
    public static final String PRINTER_NAME = "printerName";
    public static final String NUMBER_OF_COPIES = "numberOfCopies";

    private String representationName;
    private String representationFileName;
    private String printerName;
    private String numberOfCopies;

    public static SentToPrintEventInfo newSentToPrintEventInfo() throws WTException {
        SentToPrintEventInfo instance = new SentToPrintEventInfo();
        instance.initialize();
        return instance;
    }

    public String getRepresentationName() {
        return representationName;
    }

    public void setRepresentationName(String representationName) throws WTPropertyVetoException {
        this.representationName = representationName;
    }

    public String getRepresentationFileName() {
        return representationFileName;
    }

    public void setRepresentationFileName(String representationFileName) throws WTPropertyVetoException {
        this.representationFileName = representationFileName;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) throws WTPropertyVetoException {
        this.printerName = printerName;
    }

    public String getNumberOfCopies() {
        return numberOfCopies;
    }

    public void setNumberOfCopies(String numberOfCopies) throws WTPropertyVetoException {
        this.numberOfCopies = numberOfCopies;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(representationName);
        output.writeObject(representationFileName);
        output.writeObject(printerName);
        output.writeObject(numberOfCopies);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        representationName = (String) input.readObject();
        representationFileName = (String) input.readObject();
        printerName = (String) input.readObject();
        numberOfCopies = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(REPRESENTATION_NAME, representationName);
        output.setString(REPRESENTATION_FILE_NAME, representationFileName);
        output.setString(PRINTER_NAME, printerName);
        output.setString(NUMBER_OF_COPIES, numberOfCopies);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        representationName = input.getString(REPRESENTATION_NAME);
        representationFileName = input.getString(REPRESENTATION_FILE_NAME);
        printerName = input.getString(PRINTER_NAME);
        numberOfCopies = input.getString(NUMBER_OF_COPIES);
    }
}
