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

public class SLDownloadAckEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = SLDownloadAckEventInfo.class.getName();

    public static final String SECURITY_LABEL = "securityLabel";
    public static final String SECURITY_LABEL_VALUE = "securityLabelValue";
    public static final String DOWNLOAD_ACK_TEXT = "downloadAckText";

    private String securityLabel;
    private String securityLabelValue;
    private String downloadAckText;

    public static SLDownloadAckEventInfo newSLDownloadAckEventInfo() throws WTException {
        SLDownloadAckEventInfo instance = new SLDownloadAckEventInfo();
        instance.initialize();
        return instance;
    }

    public String getSecurityLabel() {
        return securityLabel;
    }

    public void setSecurityLabel(String securityLabel) throws WTPropertyVetoException {
        this.securityLabel = securityLabel;
    }

    public String getSecurityLabelValue() {
        return securityLabelValue;
    }

    public void setSecurityLabelValue(String securityLabelValue) throws WTPropertyVetoException {
        this.securityLabelValue = securityLabelValue;
    }

    public String getDownloadAckText() {
        return downloadAckText;
    }

    public void setDownloadAckText(String downloadAckText) throws WTPropertyVetoException {
        this.downloadAckText = downloadAckText;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(securityLabel);
        output.writeObject(securityLabelValue);
        output.writeObject(downloadAckText);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        securityLabel = (String) input.readObject();
        securityLabelValue = (String) input.readObject();
        downloadAckText = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(SECURITY_LABEL, securityLabel);
        output.setString(SECURITY_LABEL_VALUE, securityLabelValue);
        output.setString(DOWNLOAD_ACK_TEXT, downloadAckText);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        securityLabel = input.getString(SECURITY_LABEL);
        securityLabelValue = input.getString(SECURITY_LABEL_VALUE);
        downloadAckText = input.getString(DOWNLOAD_ACK_TEXT);
    }
}
