package wt.viewmarkup;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ClashToClashReportLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = ClashToClashReportLink.class.getName();

	public static final String CLASH_ROLE = "clash";
	public static final String CLASH_REPORT_ROLE = "clashReport";

	public static final String NAME = "name";
	public static final String SEVERITY = "severity";
	public static final String TYPE_OF_INTERFERENCE = "typeOfInterference";
	public static final String ADDITIONAL_PROPERTIES = "additionalProperties";
	public static final String GROUP_NAME1 = "groupName1";
	public static final String GROUP_NAME2 = "groupName2";
	public static final String COMPONENT_INSTANCE_PATH1 = "componentInstancePath1";
	public static final String COMPONENT_INSTANCE_PATH2 = "componentInstancePath2";
	public static final String BLOCK = "block";
	public static final String CLASH_ITEM1_REFERENCE = "clashItem1Reference";
	public static final String CLASH_ITEM2_REFERENCE = "clashItem2Reference";

	String name;
	Double severity;
	String typeOfInterference;
	String additionalProperties;
	String groupName1;
	String groupName2;
	String componentInstancePath1;
	String componentInstancePath2;
	String block;
	ObjectReference clashItem1Reference;
	ObjectReference clashItem2Reference;

	public static ClashToClashReportLink newClashToClashReportLink(MarkUp clash, MarkUp clashReport) throws WTException {
		ClashToClashReportLink link = new ClashToClashReportLink();
		link.initialize(clash, clashReport);
		return link;
	}

	public MarkUp getClash() {
		return (MarkUp) getRoleAObject();
	}

	public MarkUp getClashReport() {
		return (MarkUp) getRoleBObject();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public Double getSeverity() {
		return severity;
	}

	public void setSeverity(Double severity) throws WTPropertyVetoException {
		this.severity = severity;
	}

	public String getTypeOfInterference() {
		return typeOfInterference;
	}

	public void setTypeOfInterference(String typeOfInterference) throws WTPropertyVetoException {
		this.typeOfInterference = typeOfInterference;
	}

	public String getAdditionalProperties() {
		return additionalProperties;
	}

	public void setAdditionalProperties(String additionalProperties) throws WTPropertyVetoException {
		this.additionalProperties = additionalProperties;
	}

	public String getGroupName1() {
		return groupName1;
	}

	public void setGroupName1(String groupName1) throws WTPropertyVetoException {
		this.groupName1 = groupName1;
	}

	public String getGroupName2() {
		return groupName2;
	}

	public void setGroupName2(String groupName2) throws WTPropertyVetoException {
		this.groupName2 = groupName2;
	}

	public String getComponentInstancePath1() {
		return componentInstancePath1;
	}

	public void setComponentInstancePath1(String componentInstancePath1) throws WTPropertyVetoException {
		this.componentInstancePath1 = componentInstancePath1;
	}

	public String getComponentInstancePath2() {
		return componentInstancePath2;
	}

	public void setComponentInstancePath2(String componentInstancePath2) throws WTPropertyVetoException {
		this.componentInstancePath2 = componentInstancePath2;
	}

	public String getBlock() {
		return block;
	}

	public void setBlock(String block) throws WTPropertyVetoException {
		this.block = block;
	}

	public ObjectReference getClashItem1Reference() {
		return clashItem1Reference;
	}

	public void setClashItem1Reference(ObjectReference clashItem1Reference) throws WTPropertyVetoException {
		this.clashItem1Reference = clashItem1Reference;
	}

	public ObjectReference getClashItem2Reference() {
		return clashItem2Reference;
	}

	public void setClashItem2Reference(ObjectReference clashItem2Reference) throws WTPropertyVetoException {
		this.clashItem2Reference = clashItem2Reference;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(severity);
		output.writeObject(typeOfInterference);
		output.writeObject(additionalProperties);
		output.writeObject(groupName1);
		output.writeObject(groupName2);
		output.writeObject(componentInstancePath1);
		output.writeObject(componentInstancePath2);
		output.writeObject(block);
		output.writeObject(clashItem1Reference);
		output.writeObject(clashItem2Reference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		name = (String) input.readObject();
		severity = (Double) input.readObject();
		typeOfInterference = (String) input.readObject();
		additionalProperties = (String) input.readObject();
		groupName1 = (String) input.readObject();
		groupName2 = (String) input.readObject();
		componentInstancePath1 = (String) input.readObject();
		componentInstancePath2 = (String) input.readObject();
		block = (String) input.readObject();
		clashItem1Reference = (ObjectReference) input.readObject();
		clashItem2Reference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setDoubleObject(SEVERITY, severity);
		output.setString(TYPE_OF_INTERFERENCE, typeOfInterference);
		output.setString(ADDITIONAL_PROPERTIES, additionalProperties);
		output.setString(GROUP_NAME1, groupName1);
		output.setString(GROUP_NAME2, groupName2);
		output.setString(COMPONENT_INSTANCE_PATH1, componentInstancePath1);
		output.setString(COMPONENT_INSTANCE_PATH2, componentInstancePath2);
		output.setString(BLOCK, block);
		output.writeObject(CLASH_ITEM1_REFERENCE, clashItem1Reference, ObjectReference.class, true);
		output.writeObject(CLASH_ITEM2_REFERENCE, clashItem2Reference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		severity = input.getDoubleObject(SEVERITY);
		typeOfInterference = input.getString(TYPE_OF_INTERFERENCE);
		additionalProperties = input.getString(ADDITIONAL_PROPERTIES);
		groupName1 = input.getString(GROUP_NAME1);
		groupName2 = input.getString(GROUP_NAME2);
		componentInstancePath1 = input.getString(COMPONENT_INSTANCE_PATH1);
		componentInstancePath2 = input.getString(COMPONENT_INSTANCE_PATH2);
		block = input.getString(BLOCK);
		clashItem1Reference = (ObjectReference) input.readObject(CLASH_ITEM1_REFERENCE, clashItem1Reference, ObjectReference.class, true);
		clashItem2Reference = (ObjectReference) input.readObject(CLASH_ITEM2_REFERENCE, clashItem2Reference, ObjectReference.class, true);
	}
}
