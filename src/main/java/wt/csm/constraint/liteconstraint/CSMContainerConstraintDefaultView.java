package wt.csm.constraint.liteconstraint;

import wt.iba.constraint.ValueConstraint;

public class CSMContainerConstraintDefaultView extends AbstractCSMAttributeConstraintView {

	static final long serialVersionUID = 1;

	public CSMContainerConstraintDefaultView(ValueConstraint valueConstraint) {
		super(valueConstraint);
	}
}
