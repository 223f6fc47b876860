package wt.filter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class NavFilterConstraint extends WTObject {

	static final long serialVersionUID = 1;

	public static final String FILTER_TEMPLATE_REFERENCE = "filterTemplateReference";
	public static final String ENFORCEMENT_RULE_CLASS_NAME = "enforcementRuleClassName";
	public static final String ENFORCEMENT_RULE_DATA = "enforcementRuleData";

	ObjectReference filterTemplateReference;
	String enforcementRuleClassName;
	Serializable enforcementRuleData;

	public static NavFilterConstraint newNavFilterConstraint() throws WTException {
		NavFilterConstraint constraint = new NavFilterConstraint();
		constraint.initialize();
		return constraint;
	}

	public NavigationFilterTemplate getFilterTemplate() {
		return filterTemplateReference == null ? null : (NavigationFilterTemplate) filterTemplateReference.getObject();
	}

	public void setFilterTemplate(NavigationFilterTemplate filterTemplate) throws WTPropertyVetoException, WTException {
		filterTemplateReference = filterTemplate == null ? null : ObjectReference.newObjectReference(filterTemplate);
	}

	public String getEnforcementRuleClassName() {
		return enforcementRuleClassName;
	}

	public void setEnforcementRuleClassName(String enforcementRuleClassName) throws WTPropertyVetoException {
		this.enforcementRuleClassName = enforcementRuleClassName;
	}

	public Serializable getEnforcementRuleData() {
		return enforcementRuleData;
	}

	public void setEnforcementRuleData(Serializable enforcementRuleData) throws WTPropertyVetoException {
		this.enforcementRuleData = enforcementRuleData;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(filterTemplateReference);
		output.writeObject(enforcementRuleClassName);
		output.writeObject(enforcementRuleData);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		filterTemplateReference = (ObjectReference) input.readObject();
		enforcementRuleClassName = (String) input.readObject();
		enforcementRuleData = (Serializable) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(FILTER_TEMPLATE_REFERENCE, filterTemplateReference, ObjectReference.class, true);
		output.setString(ENFORCEMENT_RULE_CLASS_NAME, enforcementRuleClassName);
		output.setSmallObject(ENFORCEMENT_RULE_DATA, enforcementRuleData);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		filterTemplateReference = (ObjectReference) input.readObject(FILTER_TEMPLATE_REFERENCE, filterTemplateReference,
				ObjectReference.class, true);
		enforcementRuleClassName = input.getString(ENFORCEMENT_RULE_CLASS_NAME);
		enforcementRuleData = (Serializable) input.getSmallObject(ENFORCEMENT_RULE_DATA);
	}
}
