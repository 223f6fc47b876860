package wt.occurrence;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class UsesOccurrenceUserIBAs extends WTObject implements IBAHolder, java.io.Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = UsesOccurrenceUserIBAs.class.getName();

	public static final String OCC_REFERENCE = "occReference";

	ObjectReference occReference;
	AttributeContainer theAttributeContainer;

	public static UsesOccurrenceUserIBAs newUsesOccurrenceUserIBAs(UsesOccurrence occurrence) throws WTException {
		UsesOccurrenceUserIBAs data = new UsesOccurrenceUserIBAs();
		try {
			data.setOccReference(ObjectReference.newObjectReference(occurrence));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return data;
	}

	public ObjectReference getOccReference() {
		return occReference;
	}

	public void setOccReference(ObjectReference occReference) throws WTPropertyVetoException {
		this.occReference = occReference;
	}

	public AttributeContainer getAttributeContainer() {
		return theAttributeContainer;
	}

	public void setAttributeContainer(AttributeContainer theAttributeContainer) {
		this.theAttributeContainer = theAttributeContainer;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = 6203914517782841203L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(occReference);
		if (!(output instanceof PDSObjectOutput))
			output.writeObject(theAttributeContainer);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		occReference = (ObjectReference) input.readObject();
		if (!(input instanceof PDSObjectInput))
			theAttributeContainer = (AttributeContainer) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(OCC_REFERENCE, occReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		occReference = (ObjectReference) input.readObject(OCC_REFERENCE, occReference, ObjectReference.class, true);
	}
}
