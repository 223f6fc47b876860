package wt.content;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.httpgw.GatewayURL;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class HttpContentOperation extends WTObject implements Ownable {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = HttpContentOperation.class.getName();

    public static final String OWNERSHIP = "ownership";
    public static final String OPERATION = "operation";
    public static final String OPERATION_STATUS = "operationStatus";

    private Ownership ownership;
    private HttpOperationType operation;
    private HttpOperationStatus operationStatus;
    private Vector statusV;
    private URL generateUploadHtmlURL;

    public static HttpContentOperation newHttpContentOperation() {
        return new HttpContentOperation();
    }

    public Ownership getOwnership() {
        return ownership;
    }

    public void setOwnership(Ownership ownership) {
        this.ownership = ownership;
    }

    public HttpOperationType getOperation() {
        return operation;
    }

    public void setOperation(HttpOperationType operation) {
        this.operation = operation;
    }

    public HttpOperationStatus getOperationStatus() {
        return operationStatus;
    }

    public void setOperationStatus(HttpOperationStatus operationStatus) {
        this.operationStatus = operationStatus;
    }

    public Vector getStatusV() {
        return statusV;
    }

    public void setStatusV(Vector statusV) {
        this.statusV = statusV;
    }

    public URL getGenerateUploadHtmlURL() {
        return generateUploadHtmlURL;
    }

    public void setGenerateUploadHtmlURL(URL generateUploadHtmlURL) {
        this.generateUploadHtmlURL = generateUploadHtmlURL;
    }

    public URL getDownloadURL(HttpOperationItem item) throws WTException {
        Properties props = new Properties();
        props.put("HttpContentOperation", PersistenceHelper.getObjectIdentifier(this).getStringValue());
        props.put("HttpOperationItem", PersistenceHelper.getObjectIdentifier(item).getStringValue());
        return GatewayURL.buildAuthenticatedURL("wt.content.ContentHttp", "downloadContent", props);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(ownership);
        output.writeObject(operation);
        output.writeObject(operationStatus);
        output.writeObject(statusV);
        output.writeObject(generateUploadHtmlURL);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        ownership = (Ownership) input.readObject();
        operation = (HttpOperationType) input.readObject();
        operationStatus = (HttpOperationStatus) input.readObject();
        statusV = (Vector) input.readObject();
        generateUploadHtmlURL = (URL) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
        output.setString(OPERATION, operation == null ? null : operation.toString());
        output.setString(OPERATION_STATUS, operationStatus == null ? null : operationStatus.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
        String value = input.getString(OPERATION);
        operation = value == null ? null : HttpOperationType.toHttpOperationType(value);
        value = input.getString(OPERATION_STATUS);
        operationStatus = value == null ? null : HttpOperationStatus.toHttpOperationStatus(value);
    }
}
