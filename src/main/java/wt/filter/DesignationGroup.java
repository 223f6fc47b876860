package wt.filter;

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
import wt.util.WTPropertyVetoException;

public class DesignationGroup extends WTObject {

	static final long serialVersionUID = 1;

	public static final String NAME = "name";
	public static final String FILTER_TEMPLATE_REFERENCE = "filterTemplateReference";

	String name;
	ObjectReference filterTemplateReference;

	public static DesignationGroup newDesignationGroup() throws WTException {
		DesignationGroup group = new DesignationGroup();
		group.initialize();
		return group;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public NavigationFilterTemplate getFilterTemplate() {
		return filterTemplateReference == null ? null : (NavigationFilterTemplate) filterTemplateReference.getObject();
	}

	public void setFilterTemplate(NavigationFilterTemplate filterTemplate) throws WTPropertyVetoException, WTException {
		filterTemplateReference = filterTemplate == null ? null : ObjectReference.newObjectReference(filterTemplate);
	}

	public String getIdentity() {
		return name == null ? super.getIdentity() : name;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(filterTemplateReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		name = (String) input.readObject();
		filterTemplateReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.writeObject(FILTER_TEMPLATE_REFERENCE, filterTemplateReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		filterTemplateReference = (ObjectReference) input.readObject(FILTER_TEMPLATE_REFERENCE, filterTemplateReference,
				ObjectReference.class, true);
	}
}
