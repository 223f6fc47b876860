package wt.filter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class NavFilterDesignationLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	public static final String GROUP_REFERENCE = "groupReference";
	public static final String ALLOWED_VALUES_CONSTRAINT_REFERENCE = "allowedValuesConstraintReference";

	ObjectReference groupReference;
	ObjectReference allowedValuesConstraintReference;

	public static NavFilterDesignationLink newNavFilterDesignationLink(AbstractAttributeDefinition designation,
			NavigationFilterTemplate filterTemplate) throws WTException {
		NavFilterDesignationLink link = new NavFilterDesignationLink();
		link.initialize(designation, filterTemplate);
		return link;
	}

	public AbstractAttributeDefinition getDesignation() {
		return (AbstractAttributeDefinition) getRoleAObject();
	}

	public NavigationFilterTemplate getFilterTemplate() {
		return (NavigationFilterTemplate) getRoleBObject();
	}

	public DesignationGroup getGroup() {
		return groupReference == null ? null : (DesignationGroup) groupReference.getObject();
	}

	public void setGroup(DesignationGroup group) throws WTPropertyVetoException, WTException {
		groupReference = group == null ? null : ObjectReference.newObjectReference(group);
	}

	public NavFilterConstraint getAllowedValuesConstraint() {
		return allowedValuesConstraintReference == null ? null
				: (NavFilterConstraint) allowedValuesConstraintReference.getObject();
	}

	public void setAllowedValuesConstraint(NavFilterConstraint constraint) throws WTPropertyVetoException, WTException {
		allowedValuesConstraintReference = constraint == null ? null : ObjectReference.newObjectReference(constraint);
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(groupReference);
		output.writeObject(allowedValuesConstraintReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		groupReference = (ObjectReference) input.readObject();
		allowedValuesConstraintReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(GROUP_REFERENCE, groupReference, ObjectReference.class, true);
		output.writeObject(ALLOWED_VALUES_CONSTRAINT_REFERENCE, allowedValuesConstraintReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		groupReference = (ObjectReference) input.readObject(GROUP_REFERENCE, groupReference, ObjectReference.class, true);
		allowedValuesConstraintReference = (ObjectReference) input.readObject(ALLOWED_VALUES_CONSTRAINT_REFERENCE,
				allowedValuesConstraintReference, ObjectReference.class, true);
	}
}
