package wt.csm.constraint.liteconstraint;

import java.io.Serializable;
import java.util.UUID;

import wt.fc.ObjectIdentifier;
import wt.iba.constraint.AttributeConstraint;
import wt.iba.constraint.ValueConstraint;
import wt.lite.InnerObjectState;

public abstract class AbstractCSMAttributeConstraintView implements AttributeConstraint, InnerObjectState, Serializable {

	static final long serialVersionUID = 1;

	private ObjectIdentifier objectID;
	private int updateCount;
	private ValueConstraint valueConstraint;
	private String key = UUID.randomUUID().toString();

	protected AbstractCSMAttributeConstraintView(ValueConstraint valueConstraint) {
		this.valueConstraint = valueConstraint;
	}

	public ObjectIdentifier getObjectID() {
		return objectID;
	}

	public void setObjectID(ObjectIdentifier objectID) {
		this.objectID = objectID;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public void setUpdateCount(int updateCount) {
		this.updateCount = updateCount;
	}

	public String getKey() {
		return key;
	}

	public ValueConstraint getValueConstraint() {
		return valueConstraint;
	}

	public void setValueConstraint(ValueConstraint valueConstraint) {
		this.valueConstraint = valueConstraint;
	}

	public String getLocalizedDisplayString() {
		return valueConstraint == null ? null : valueConstraint.getLocalizedDisplayString();
	}
}
