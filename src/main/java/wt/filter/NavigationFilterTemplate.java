package wt.filter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.enterprise.RevisionControlled;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class NavigationFilterTemplate extends RevisionControlled implements FilterTemplate, WTContained {

	static final long serialVersionUID = 1;

	public static final String NAME = "name";
	public static final String FILTER_TYPE = "filterType";

	String name;
	NavigationFilterType filterType;
	WTContainerRef containerReference;

	public static NavigationFilterTemplate newNavigationFilterTemplate(String name, NavigationFilterType filterType)
			throws WTException {
		NavigationFilterTemplate template = new NavigationFilterTemplate();
		template.initialize(name, filterType);
		return template;
	}

	protected void initialize(String name, NavigationFilterType filterType) throws WTException {
		this.name = name;
		this.filterType = filterType;
		try {
			setMaster(NavigationFilterTemplateMaster.newNavigationFilterTemplateMaster(name));
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public NavigationFilterType getFilterType() {
		return filterType;
	}

	public void setFilterType(NavigationFilterType filterType) throws WTPropertyVetoException {
		this.filterType = filterType;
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

	public String getIdentity() {
		return name == null ? super.getIdentity() : name;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(filterType == null ? null : filterType.toString());
		output.writeObject(containerReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		name = (String) input.readObject();
		filterType = toFilterType((String) input.readObject());
		containerReference = (WTContainerRef) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setString(FILTER_TYPE, filterType == null ? null : filterType.toString());
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		filterType = toFilterType(input.getString(FILTER_TYPE));
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}

	private static NavigationFilterType toFilterType(String value) {
		return value == null ? null : NavigationFilterType.toNavigationFilterType(value);
	}
}
