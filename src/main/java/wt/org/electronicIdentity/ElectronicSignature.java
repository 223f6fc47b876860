package wt.org.electronicIdentity;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.content.ContentItem;
import wt.content.DataFormatReference;
import wt.content.FormatContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public class ElectronicSignature extends WTObject implements FormatContentHolder {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String ACTIVE = "active";
    public static final String FORMAT = "format";

    String name;
    boolean active;
    DataFormatReference format;
    ContentItem primary;
    Vector contentVector;
    boolean hasContents;
    Vector httpVector;
    HttpContentOperation operation;

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) throws WTPropertyVetoException {
        this.active = active;
    }

    public DataFormatReference getFormat() {
        return format;
    }

    public void setFormat(DataFormatReference format) throws WTPropertyVetoException {
        this.format = format;
    }

    public ContentItem getPrimary() {
        return primary;
    }

    public void setPrimary(ContentItem primary) throws WTPropertyVetoException {
        this.primary = primary;
    }

    public Vector getContentVector() {
        return contentVector;
    }

    public void setContentVector(Vector contentVector) throws WTPropertyVetoException {
        this.contentVector = contentVector;
    }

    public boolean isHasContents() {
        return hasContents;
    }

    public void setHasContents(boolean hasContents) throws WTPropertyVetoException {
        this.hasContents = hasContents;
    }

    public Vector getHttpVector() {
        return httpVector;
    }

    public void setHttpVector(Vector httpVector) throws WTPropertyVetoException {
        this.httpVector = httpVector;
    }

    public HttpContentOperation getOperation() {
        return operation;
    }

    public void setOperation(HttpContentOperation operation) throws WTPropertyVetoException {
        this.operation = operation;
    }

    public String getConceptualClassname() {
        return ElectronicSignature.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
        output.writeBoolean(active);
        output.writeObject(format);
        output.writeObject(contentVector);
        output.writeBoolean(hasContents);
        output.writeObject(httpVector);
        output.writeObject(operation);
        output.writeObject(primary);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        active = input.readBoolean();
        format = (DataFormatReference) input.readObject();
        contentVector = (Vector) input.readObject();
        hasContents = input.readBoolean();
        httpVector = (Vector) input.readObject();
        operation = (HttpContentOperation) input.readObject();
        primary = (ContentItem) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setBoolean(ACTIVE, active);
        output.writeObject(FORMAT, format, DataFormatReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        active = input.getBoolean(ACTIVE);
        format = (DataFormatReference) input.readObject(FORMAT, format, DataFormatReference.class, true);
    }
}
