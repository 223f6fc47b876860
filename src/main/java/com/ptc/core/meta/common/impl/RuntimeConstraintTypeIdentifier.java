package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.ApplicationTypeIdentifier;
import com.ptc.core.meta.common.DefinitionIdentifier;

public class RuntimeConstraintTypeIdentifier implements DefinitionIdentifier
{
	static final long serialVersionUID = 1;

	public static final String PREFIX = "CONSTRAINT|";
	private static final char SEPARATOR = '|';

	private final String bindingRuleClassname;
	private final String enforcementRuleClassname;
	private final String attributeName;
	private final ApplicationTypeIdentifier application;

	public RuntimeConstraintTypeIdentifier(String bindingRuleClassname, String enforcementRuleClassname, String attributeName,
			ApplicationTypeIdentifier application)
	{
		this.bindingRuleClassname = bindingRuleClassname;
		this.enforcementRuleClassname = enforcementRuleClassname;
		this.attributeName = attributeName;
		this.application = application;
	}

	public String getBindingRuleClassname()
	{
		return bindingRuleClassname;
	}

	public String getEnforcementRuleClassname()
	{
		return enforcementRuleClassname;
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	public ApplicationTypeIdentifier getApplicationTypeIdentifier()
	{
		return application;
	}

	public String toExternalForm()
	{
		StringBuilder sb = new StringBuilder(PREFIX);
		sb.append(bindingRuleClassname).append(SEPARATOR);
		sb.append(attributeName == null ? "" : attributeName).append(SEPARATOR);
		sb.append(enforcementRuleClassname);
		if (application != null)
			sb.append(WCApplicationIdentifier.CONTEXT_SEPARATOR).append(((WCApplicationTypeIdentifier) application).toExternalForm());
		return sb.toString();
	}

	public boolean equals(Object obj)
	{
		return obj instanceof RuntimeConstraintTypeIdentifier && toExternalForm().equals(((RuntimeConstraintTypeIdentifier) obj).toExternalForm());
	}

	public int hashCode()
	{
		return toExternalForm().hashCode();
	}

	public String toString()
	{
		return toExternalForm();
	}
}
