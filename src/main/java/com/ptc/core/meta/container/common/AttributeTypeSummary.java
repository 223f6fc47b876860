package com.ptc.core.meta.container.common;

import java.io.Serializable;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.ConstraintIdentifier;
import com.ptc.core.meta.common.DataSet;

public class AttributeTypeSummary implements Serializable
{
	static final long serialVersionUID = 1;

	private final DataSet legalValueSet;

	public AttributeTypeSummary(ConstraintContainer constraints, AttributeTypeIdentifier attribute)
	{
		DataSet legal = null;
		if (constraints != null) {
			for (ConstraintIdentifier constraint : constraints.getConstraintIdentifiers()) {
				ConstraintData data = constraints.get(constraint);
				if (constraints.isEnabled(constraint) && attribute.equals(data.getBindingRuleData()) && data.getEnforcementRuleData() instanceof DataSet) {
					legal = (DataSet) data.getEnforcementRuleData();
					break;
				}
			}
		}
		legalValueSet = legal;
	}

	public DataSet getLegalValueSet()
	{
		return legalValueSet;
	}
}
