package com.ptc.core.meta.container.common;

import java.io.Serializable;

import com.ptc.core.meta.common.AttributeTypeIdentifier;

public class ConstraintData implements Serializable
{
	static final long serialVersionUID = 1;

	private final Serializable enforcementRuleData;
	private final AttributeTypeIdentifier bindingRuleData;

	public ConstraintData(Serializable enforcementRuleData, AttributeTypeIdentifier bindingRuleData)
	{
		this.enforcementRuleData = enforcementRuleData;
		this.bindingRuleData = bindingRuleData;
	}

	public Serializable getEnforcementRuleData()
	{
		return enforcementRuleData;
	}

	public AttributeTypeIdentifier getBindingRuleData()
	{
		return bindingRuleData;
	}

	public String toString()
	{
		return bindingRuleData + ":" + enforcementRuleData;
	}
}
