package wt.change2;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.EvolvableHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.PropertyDisplayName;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class ChangeOrder2 extends VersionableChangeItem implements ChangeOrderIfc, WTContained, ContentHolder, Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = ChangeOrder2.class.getName();

	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	WTContainerRef containerReference;

	Vector contentVector;
	boolean hasContents;
	Vector httpVector;
	HttpContentOperation operation;

	public Vector getContentVector() {
		return contentVector;
	}

	public void setContentVector(Vector contentVector) {
		this.contentVector = contentVector;
	}

	public boolean isHasContents() {
		return hasContents;
	}

	public void setHasContents(boolean hasContents) {
		this.hasContents = hasContents;
	}

	public Vector getHttpVector() {
		return httpVector;
	}

	public void setHttpVector(Vector httpVector) {
		this.httpVector = httpVector;
	}

	public HttpContentOperation getOperation() {
		return operation;
	}

	public void setOperation(HttpContentOperation operation) {
		this.operation = operation;
	}

	public String getContainerName() {
		try {
			return getContainerReference().getName();
		} catch (NullPointerException nexc) {
			return null;
		}
	}

	public WTContainer getContainer() {
		return (containerReference == null) ? null : (WTContainer) containerReference.getObject();
	}

	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
		containerReferenceValidate(containerReference);
		this.containerReference = containerReference;
	}

	void containerReferenceValidate(WTContainerRef containerReference) throws WTPropertyVetoException {
		if ((null == containerReference) || (null == containerReference.getReferencedClass()))
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE,
					new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference") },
					new PropertyChangeEvent(this, "containerReference", this.containerReference, containerReference));
		if (!WTContainer.class.isAssignableFrom((Class) containerReference.getReferencedClass()))
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
					new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef" },
					new PropertyChangeEvent(this, "containerReference", this.containerReference, containerReference));
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(containerReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long externalizationVersion = input.readLong();
		readVersion(this, input, externalizationVersion, false, false);
	}

	protected void super_readExternal_ChangeOrder2(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		containerReference = (WTContainerRef) input.readObject("containerReference", containerReference, WTContainerRef.class, true);
	}

	protected boolean readVersion(ChangeOrder2 target, ObjectInput input, long externalizationVersion, boolean superAlreadyRead, boolean superSuperAlreadyRead) throws IOException, ClassNotFoundException {
		if (externalizationVersion == EXTERNALIZATION_VERSION_UID) {
			if (!superSuperAlreadyRead)
				super.readExternal(input);
			containerReference = (WTContainerRef) input.readObject();
			return true;
		}
		boolean result = readOldVersion(input, externalizationVersion, superAlreadyRead, superSuperAlreadyRead);
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return result;
	}

	boolean readOldVersion(ObjectInput input, long externalizationVersion, boolean superAlreadyRead, boolean superSuperAlreadyRead) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + externalizationVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
