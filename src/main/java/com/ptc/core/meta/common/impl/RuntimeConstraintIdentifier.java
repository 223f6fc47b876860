package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.ApplicationIdentifier;
import com.ptc.core.meta.common.ConstraintIdentifier;
import com.ptc.core.meta.common.ElementIdentifier;

public class RuntimeConstraintIdentifier implements ConstraintIdentifier
{
	static final long serialVersionUID = 1;

	private final RuntimeConstraintTypeIdentifier definition;
	private final ElementIdentifier context;
	private final ApplicationIdentifier application;

	public RuntimeConstraintIdentifier(RuntimeConstraintTypeIdentifier definition, ElementIdentifier context, ApplicationIdentifier application)
	{
		this.definition = definition;
		this.context = context;
		this.application = application;
	}

	public RuntimeConstraintTypeIdentifier getDefinitionIdentifier()
	{
		return definition;
	}

	public ElementIdentifier getContext()
	{
		return context;
	}

	public ApplicationIdentifier getApplicationIdentifier()
	{
		return application;
	}

	public String getBindingRuleClassname()
	{
		return definition.getBindingRuleClassname();
	}

	public String getEnforcementRuleClassname()
	{
		return definition.getEnforcementRuleClassname();
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof RuntimeConstraintIdentifier))
			return false;
		RuntimeConstraintIdentifier other = (RuntimeConstraintIdentifier) obj;
		return definition.equals(other.definition) && (context == null ? other.context == null : context.equals(other.context));
	}

	public int hashCode()
	{
		return definition.hashCode();
	}

	public String toString()
	{
		return definition.toExternalForm();
	}
}
