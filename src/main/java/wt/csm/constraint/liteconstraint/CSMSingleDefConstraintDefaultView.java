package wt.csm.constraint.liteconstraint;

import wt.iba.constraint.ValueConstraint;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.util.WTPropertyVetoException;

public class CSMSingleDefConstraintDefaultView extends AbstractCSMAttributeConstraintView {

	static final long serialVersionUID = 1;

	private final AttributeDefDefaultView attributeDefDefaultView;
	private boolean appliesToDefinitionDescendents;

	public CSMSingleDefConstraintDefaultView(ValueConstraint valueConstraint, AttributeDefDefaultView attributeDefDefaultView) {
		super(valueConstraint);
		this.attributeDefDefaultView = attributeDefDefaultView;
	}

	public AttributeDefDefaultView getAttributeDefDefaultView() {
		return attributeDefDefaultView;
	}

	public boolean isAppliesToDefinitionDescendents() {
		return appliesToDefinitionDescendents;
	}

	public void setAppliesToDefinitionDescendents(boolean appliesToDefinitionDescendents) throws WTPropertyVetoException {
		this.appliesToDefinitionDescendents = appliesToDefinitionDescendents;
	}
}
