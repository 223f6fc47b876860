package wt.effectivity.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EffectivityConfigurationHolder extends WTObject implements ContentHolder, Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = EffectivityConfigurationHolder.class.getName();

	public static final String CONFIG_FOR_REQUIREMENT = "configForRequirement";
	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	EffectivityConfiguration configForRequirement;
	Vector contentVector;
	boolean hasContents;
	Vector httpVector;
	HttpContentOperation operation;

	public static EffectivityConfigurationHolder newEffectivityConfigurationHolder() throws WTException {
		EffectivityConfigurationHolder instance = new EffectivityConfigurationHolder();
		instance.initialize();
		return instance;
	}

	public static EffectivityConfigurationHolder newEffectivityConfigurationHolder(EffectivityConfiguration configForRequirement)
			throws WTException {
		EffectivityConfigurationHolder instance = newEffectivityConfigurationHolder();
		instance.configForRequirement = configForRequirement;
		return instance;
	}

	public EffectivityConfiguration getConfigForRequirement() {
		return configForRequirement;
	}

	public void setConfigForRequirement(EffectivityConfiguration configForRequirement) throws WTPropertyVetoException {
		this.configForRequirement = configForRequirement;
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
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(configForRequirement);
		output.writeObject(contentVector);
		output.writeBoolean(hasContents);
		output.writeObject(httpVector);
		output.writeObject(operation);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		configForRequirement = (EffectivityConfiguration) input.readObject();
		contentVector = (Vector) input.readObject();
		hasContents = input.readBoolean();
		httpVector = (Vector) input.readObject();
		operation = (HttpContentOperation) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setObject(CONFIG_FOR_REQUIREMENT, configForRequirement);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		configForRequirement = (EffectivityConfiguration) input.getObject(CONFIG_FOR_REQUIREMENT);
	}
}
