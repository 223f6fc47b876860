package wt.rule;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class AbstractPersistentRule extends WTObject implements PersistentRule, Externalizable {

	static final long serialVersionUID = 1;

	public static final String NAME = "name";
	public static final String RULE_TYPE = "ruleType";
	public static final String ENABLED_FLAG = "enabledFlag";
	public static final String DEFAULT_RULE = "defaultRule";
	public static final String CONTENTS = "contents";

	String name;
	RuleType ruleType;
	boolean enabledFlag;
	boolean defaultRule;
	String contents;
	WTContainerRef containerReference;

	protected void initialize(String name, RuleType ruleType, WTContainerRef containerReference) throws WTException {
		try {
			setName(name);
			this.ruleType = ruleType;
			setContainerReference(containerReference);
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

	public RuleType getRuleType() {
		return ruleType;
	}

	public boolean getEnabledFlag() {
		return enabledFlag;
	}

	public boolean isEnabled() {
		return enabledFlag;
	}

	public void setEnabledFlag(boolean enabledFlag) throws WTPropertyVetoException {
		this.enabledFlag = enabledFlag;
	}

	public boolean isDefaultRule() {
		return defaultRule;
	}

	public void setDefaultRule(boolean defaultRule) throws WTPropertyVetoException {
		this.defaultRule = defaultRule;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) throws WTPropertyVetoException {
		this.contents = contents;
	}

	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
		this.containerReference = containerReference;
	}

	public WTContainer getContainer() {
		return containerReference != null ? (WTContainer) containerReference.getObject() : null;
	}

	public String getContainerName() {
		return containerReference != null ? containerReference.getName() : null;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(ruleType == null ? null : ruleType.toString());
		output.writeBoolean(enabledFlag);
		output.writeBoolean(defaultRule);
		output.writeObject(contents);
		output.writeObject(containerReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(getClass().getName(), "Local class not compatible: " + version);
		super.readExternal(input);
		name = (String) input.readObject();
		String type = (String) input.readObject();
		ruleType = type == null ? null : RuleType.toRuleType(type);
		enabledFlag = input.readBoolean();
		defaultRule = input.readBoolean();
		contents = (String) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setString(RULE_TYPE, ruleType == null ? null : ruleType.toString());
		output.setBoolean(ENABLED_FLAG, enabledFlag);
		output.setBoolean(DEFAULT_RULE, defaultRule);
		output.setStringLargeObject(CONTENTS, contents);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		String type = input.getString(RULE_TYPE);
		ruleType = type == null ? null : RuleType.toRuleType(type);
		enabledFlag = input.getBoolean(ENABLED_FLAG);
		defaultRule = input.getBoolean(DEFAULT_RULE);
		contents = input.getStringLargeObject(CONTENTS);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}
}
