package wt.inf.template;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.enterprise.RevisionControlled;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplate;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.xml.XMLLob;

public abstract class _DefaultWTContainerTemplate extends RevisionControlled implements WTContainerTemplate, ContentHolder, WTContained, Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.inf.template.templateResource";
	static final String CLASSNAME = DefaultWTContainerTemplate.class.getName();

	public static final String DESCRIPTION = "description";
	public static final String XML = "xml";
	public static final String AD_HOC_STRING_IDENTIFIER = "adHocStringIdentifier";

	String description;
	XMLLob xml;
	String adHocStringIdentifier;
	WTContainerRef containerReference;
	boolean hasContents;
	Vector contentVector;
	Vector httpVector;
	HttpContentOperation operation;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) throws WTPropertyVetoException {
		this.description = description;
	}

	public XMLLob getXml() {
		return xml;
	}

	public void setXml(XMLLob xml) throws WTPropertyVetoException {
		this.xml = xml;
	}

	public String getAdHocStringIdentifier() {
		return adHocStringIdentifier;
	}

	public void setAdHocStringIdentifier(String adHocStringIdentifier) throws WTPropertyVetoException {
		this.adHocStringIdentifier = adHocStringIdentifier;
	}

	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
		this.containerReference = containerReference;
	}

	public WTContainer getContainer() {
		return containerReference == null ? null : (WTContainer) containerReference.getObject();
	}

	public String getContainerName() {
		return containerReference == null ? null : containerReference.getName();
	}

	public boolean isHasContents() {
		return hasContents;
	}

	public void setHasContents(boolean hasContents) throws WTPropertyVetoException {
		this.hasContents = hasContents;
	}

	public Vector getContentVector() {
		return contentVector;
	}

	public void setContentVector(Vector contentVector) throws WTPropertyVetoException {
		this.contentVector = contentVector;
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

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(description);
		output.writeObject(xml);
		output.writeObject(adHocStringIdentifier);
		output.writeObject(containerReference);
		output.writeBoolean(hasContents);
		output.writeObject(contentVector);
		output.writeObject(httpVector);
		output.writeObject(operation);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		description = (String) input.readObject();
		xml = (XMLLob) input.readObject();
		adHocStringIdentifier = (String) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
		hasContents = input.readBoolean();
		contentVector = (Vector) input.readObject();
		httpVector = (Vector) input.readObject();
		operation = (HttpContentOperation) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(DESCRIPTION, description);
		output.setSmallObject(XML, xml);
		output.setString(AD_HOC_STRING_IDENTIFIER, adHocStringIdentifier);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		output.setBoolean(HAS_CONTENTS, hasContents);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		description = input.getString(DESCRIPTION);
		xml = (XMLLob) input.getSmallObject(XML);
		adHocStringIdentifier = input.getString(AD_HOC_STRING_IDENTIFIER);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		hasContents = input.getBoolean(HAS_CONTENTS);
	}
}
