package wt.inf.template;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.enterprise.Master;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _WTContainerTemplateMaster extends Master implements WTContained, Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.inf.template.templateResource";
	static final String CLASSNAME = WTContainerTemplateMaster.class.getName();

	public static final String NAME = "name";
	public static final String CONTAINER_CLASS_NAME = "containerClassName";
	public static final String LOCALE = "locale";
	public static final String ENABLED = "enabled";

	String name;
	String containerClassName;
	String locale;
	boolean enabled;
	WTContainerRef containerReference;

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public String getContainerClassName() {
		return containerClassName;
	}

	public void setContainerClassName(String containerClassName) throws WTPropertyVetoException {
		this.containerClassName = containerClassName;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) throws WTPropertyVetoException {
		this.locale = locale;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) throws WTPropertyVetoException {
		this.enabled = enabled;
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

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(containerClassName);
		output.writeObject(locale);
		output.writeBoolean(enabled);
		output.writeObject(containerReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		name = (String) input.readObject();
		containerClassName = (String) input.readObject();
		locale = (String) input.readObject();
		enabled = input.readBoolean();
		containerReference = (WTContainerRef) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setString(CONTAINER_CLASS_NAME, containerClassName);
		output.setString(LOCALE, locale);
		output.setBoolean(ENABLED, enabled);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		containerClassName = input.getString(CONTAINER_CLASS_NAME);
		locale = input.getString(LOCALE);
		enabled = input.getBoolean(ENABLED);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}
}
