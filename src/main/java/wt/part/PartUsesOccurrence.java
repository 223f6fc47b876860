package wt.part;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import javax.vecmath.Matrix4d;

import wt.build.BuildReference;
import wt.build.BuildableOccurrence;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.occurrence.OccurrenceableLink;
import wt.occurrence.UsesOccurrenceContext;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public class PartUsesOccurrence extends WTObject implements BuildableOccurrence, Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = PartUsesOccurrence.class.getName();

	public static final String NAME = "name";
	public static final String USES_OCCURRENCE_IDENTIFIER = "usesOccurrenceIdentifier";
	public static final String USES_OCCURRENCE_DATA_IDENTIFIER = "usesOccurrenceDataIdentifier";
	public static final String USES_OCCURRENCE_GLOBAL_ID = "usesOccurrenceGlobalId";
	public static final String LINK_REFERENCE = "linkReference";
	public static final String CONTEXT_REFERENCE = "contextReference";
	public static final String TRANSFORM = "transform";
	public static final String SOURCE_IDENTIFICATION = "sourceIdentification";
	public static final String QUANTITY = "quantity";
	public static final String BUILD_STATUS = "buildStatus";
	public static final String COMPONENT_ID = "componentID";
	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	String name;
	long usesOccurrenceIdentifier;
	long usesOccurrenceDataIdentifier;
	String usesOccurrenceGlobalId;
	ObjectReference linkReference;
	ObjectReference contextReference;
	Matrix4d transform;
	BuildReference sourceIdentification;
	Quantity quantity;
	BuildStatus buildStatus;
	Integer componentID;

	public static PartUsesOccurrence newPartUsesOccurrence(OccurrenceableLink link) throws WTException, WTPropertyVetoException {
		PartUsesOccurrence instance = new PartUsesOccurrence();
		instance.initialize();
		instance.setLink(link);
		return instance;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public long getUsesOccurrenceIdentifier() {
		return usesOccurrenceIdentifier;
	}

	public void setUsesOccurrenceIdentifier(long usesOccurrenceIdentifier) throws WTPropertyVetoException {
		this.usesOccurrenceIdentifier = usesOccurrenceIdentifier;
	}

	public long getUsesOccurrenceDataIdentifier() {
		return usesOccurrenceDataIdentifier;
	}

	public String getUsesOccurrenceGlobalId() {
		return usesOccurrenceGlobalId;
	}

	public void setUsesOccurrenceGlobalId(String usesOccurrenceGlobalId) throws WTPropertyVetoException {
		this.usesOccurrenceGlobalId = usesOccurrenceGlobalId;
	}

	public OccurrenceableLink getLink() {
		return (linkReference == null) ? null : (OccurrenceableLink) linkReference.getObject();
	}

	public ObjectReference getLinkReference() {
		return linkReference;
	}

	public void setLink(OccurrenceableLink link) throws WTPropertyVetoException {
		try {
			linkReference = (link == null) ? null : ObjectReference.newObjectReference(link);
		} catch (WTException e) {
			throw new WTPropertyVetoException(e, e.getLocalizedMessage(), new PropertyChangeEvent(this, "link", linkReference, link));
		}
	}

	public UsesOccurrenceContext getContext() {
		return (contextReference == null) ? null : (UsesOccurrenceContext) contextReference.getObject();
	}

	public ObjectReference getContextReference() {
		return contextReference;
	}

	public void setContextReference(ObjectReference contextReference) throws WTPropertyVetoException {
		this.contextReference = contextReference;
	}

	public BuildReference getSourceIdentification() {
		return sourceIdentification;
	}

	public void setSourceIdentification(BuildReference sourceIdentification) throws WTPropertyVetoException {
		this.sourceIdentification = sourceIdentification;
	}

	public Quantity getQuantity() {
		return quantity;
	}

	public void setQuantity(Quantity quantity) throws WTPropertyVetoException {
		this.quantity = quantity;
	}

	public BuildStatus getBuildStatus() {
		return buildStatus;
	}

	public void setBuildStatus(BuildStatus buildStatus) throws WTPropertyVetoException {
		this.buildStatus = buildStatus;
	}

	public Integer getComponentID() {
		return componentID;
	}

	public void setComponentID(Integer componentID) throws WTPropertyVetoException {
		this.componentID = componentID;
	}

	public boolean isHasTransform() {
		return transform != null;
	}

	public Matrix4d toMatrix4d() {
		return (transform == null) ? null : new Matrix4d(transform);
	}

	public void clearTransform() throws WTPropertyVetoException {
		this.transform = null;
	}

	public void setTransform(Matrix4d transform) throws WTPropertyVetoException {
		this.transform = (transform == null) ? null : new Matrix4d(transform);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeLong(usesOccurrenceIdentifier);
		output.writeLong(usesOccurrenceDataIdentifier);
		output.writeObject(usesOccurrenceGlobalId);
		output.writeObject(linkReference);
		output.writeObject(contextReference);
		output.writeObject(transform);
		output.writeObject(sourceIdentification);
		output.writeObject(quantity);
		output.writeObject(buildStatus);
		output.writeObject(componentID);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		name = (String) input.readObject();
		usesOccurrenceIdentifier = input.readLong();
		usesOccurrenceDataIdentifier = input.readLong();
		usesOccurrenceGlobalId = (String) input.readObject();
		linkReference = (ObjectReference) input.readObject();
		contextReference = (ObjectReference) input.readObject();
		transform = (Matrix4d) input.readObject();
		sourceIdentification = (BuildReference) input.readObject();
		quantity = (Quantity) input.readObject();
		buildStatus = (BuildStatus) input.readObject();
		componentID = (Integer) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setLong(USES_OCCURRENCE_IDENTIFIER, usesOccurrenceIdentifier);
		output.setLong(USES_OCCURRENCE_DATA_IDENTIFIER, usesOccurrenceDataIdentifier);
		output.setString(USES_OCCURRENCE_GLOBAL_ID, usesOccurrenceGlobalId);
		output.writeObject(LINK_REFERENCE, linkReference, ObjectReference.class, true);
		output.writeObject(CONTEXT_REFERENCE, contextReference, ObjectReference.class, true);
		output.setSmallObject(TRANSFORM, transform);
		output.writeObject(SOURCE_IDENTIFICATION, sourceIdentification, BuildReference.class, true);
		output.writeObject(QUANTITY, quantity, Quantity.class, true);
		output.setString(BUILD_STATUS, (buildStatus == null) ? null : buildStatus.toString());
		output.setIntObject(COMPONENT_ID, componentID);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		usesOccurrenceIdentifier = input.getLong(USES_OCCURRENCE_IDENTIFIER);
		usesOccurrenceDataIdentifier = input.getLong(USES_OCCURRENCE_DATA_IDENTIFIER);
		usesOccurrenceGlobalId = input.getString(USES_OCCURRENCE_GLOBAL_ID);
		linkReference = (ObjectReference) input.readObject(LINK_REFERENCE, linkReference, ObjectReference.class, true);
		contextReference = (ObjectReference) input.readObject(CONTEXT_REFERENCE, contextReference, ObjectReference.class, true);
		transform = (Matrix4d) input.getSmallObject(TRANSFORM);
		sourceIdentification = (BuildReference) input.readObject(SOURCE_IDENTIFICATION, sourceIdentification, BuildReference.class, true);
		quantity = (Quantity) input.readObject(QUANTITY, quantity, Quantity.class, true);
		String status = input.getString(BUILD_STATUS);
		try {
			buildStatus = (status == null) ? null : BuildStatus.toBuildStatus(status);
		} catch (WTInvalidParameterException e) {
			throw new DatastoreException(e);
		}
		componentID = input.getIntObject(COMPONENT_ID);
	}
}
