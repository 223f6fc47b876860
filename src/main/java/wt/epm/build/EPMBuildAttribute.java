package wt.epm.build;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.AttributeDefinitionReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMBuildAttribute extends WTObject {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = EPMBuildAttribute.class.getName();

	public static final String RULE_REFERENCE = "ruleReference";
	public static final String DEFINITION_REFERENCE = "definitionReference";
	public static final String PUBLISHED_ON = "publishedOn";
	public static final long EXTERNALIZATION_VERSION_UID = 5286339270715309143L;

	ObjectReference ruleReference;
	AttributeDefinitionReference definitionReference;
	int publishedOn;

	public static EPMBuildAttribute newEPMBuildAttribute(EPMBuildRule rule, AttributeDefinitionReference definition, int publishedOn) throws WTException, WTPropertyVetoException {
		EPMBuildAttribute attribute = new EPMBuildAttribute();
		attribute.initialize();
		attribute.ruleReference = ObjectReference.newObjectReference(rule);
		attribute.definitionReference = definition;
		attribute.publishedOn = publishedOn;
		return attribute;
	}

	public static EPMBuildAttribute newEPMBuildAttribute(EPMBuildRule rule, AbstractAttributeDefinition definition, int publishedOn) throws WTException, WTPropertyVetoException {
		AttributeDefinitionReference reference = new AttributeDefinitionReference();
		reference.setObject(definition);
		return newEPMBuildAttribute(rule, reference, publishedOn);
	}

	public ObjectReference getRuleReference() {
		return ruleReference;
	}

	public EPMBuildRule getRule() {
		return (ruleReference == null) ? null : (EPMBuildRule) ruleReference.getObject();
	}

	public AbstractAttributeDefinition getDefinition() {
		return (definitionReference == null) ? null : (AbstractAttributeDefinition) definitionReference.getObject();
	}

	public int getPublishedOn() {
		return publishedOn;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(ruleReference);
		output.writeObject(definitionReference);
		output.writeInt(publishedOn);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		ruleReference = (ObjectReference) input.readObject();
		definitionReference = (AttributeDefinitionReference) input.readObject();
		publishedOn = input.readInt();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(RULE_REFERENCE, ruleReference, ObjectReference.class, true);
		output.writeObject(DEFINITION_REFERENCE, definitionReference, AttributeDefinitionReference.class, true);
		output.setInt(PUBLISHED_ON, publishedOn);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		ruleReference = (ObjectReference) input.readObject(RULE_REFERENCE, ruleReference, ObjectReference.class, true);
		definitionReference = (AttributeDefinitionReference) input.readObject(DEFINITION_REFERENCE, definitionReference, AttributeDefinitionReference.class, true);
		publishedOn = input.getInt(PUBLISHED_ON);
	}
}
