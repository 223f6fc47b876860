package wt.content;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class QuarantinedDescription extends WTObject {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = QuarantinedDescription.class.getName();

	public static final String DESCRIPTION = "description";
	public static final String QUARANTINED_CONTENT_REFERENCE = "quarantinedContentReference";

	private String description;
	private ObjectReference quarantinedContentReference;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ObjectReference getQuarantinedContentReference() {
		return quarantinedContentReference;
	}

	public Streamed getQuarantinedContent() {
		return quarantinedContentReference == null ? null : (Streamed) quarantinedContentReference.getObject();
	}

	public void setQuarantinedContent(Streamed content) throws WTException {
		quarantinedContentReference = content == null ? null : ObjectReference.newObjectReference(content);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(description);
		output.writeObject(quarantinedContentReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		description = (String) input.readObject();
		quarantinedContentReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(DESCRIPTION, description);
		output.writeObject(QUARANTINED_CONTENT_REFERENCE, quarantinedContentReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		description = input.getString(DESCRIPTION);
		quarantinedContentReference = (ObjectReference) input.readObject(QUARANTINED_CONTENT_REFERENCE, quarantinedContentReference, ObjectReference.class, true);
	}
}
