package com.ptc.core.meta.container.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.ConstraintIdentifier;

public class ConstraintContainer implements Serializable
{
	static final long serialVersionUID = 1;

	public static final int SINGLE_ATTRIBUTE_BINDING = 0;
	public static final int HIERARCHICAL_BINDING = 1;
	public static final int CONTAINER_BINDING = 2;

	private static final String BINDING_RULE_PACKAGE = "com.ptc.core.meta.container.common.impl.";
	private static final String[] BINDING_RULES = { "SingleAttributeConstraintBindingRule", "HierarchicalConstraintBindingRule",
			"ContainerConstraintBindingRule" };

	private final Map<ConstraintIdentifier, ConstraintData> constraints;
	private final Map<ConstraintIdentifier, Boolean> enabled;

	public ConstraintContainer()
	{
		this(new LinkedHashMap<>(), new HashMap<>());
	}

	public ConstraintContainer(Map<ConstraintIdentifier, ConstraintData> constraints, Map<ConstraintIdentifier, Boolean> enabled)
	{
		this.constraints = constraints;
		this.enabled = enabled;
	}

	public static String getBindingRuleClassname(int bindingType)
	{
		if (bindingType < 0 || bindingType >= BINDING_RULES.length)
			throw new IllegalArgumentException("binding type " + bindingType);
		return BINDING_RULE_PACKAGE + BINDING_RULES[bindingType];
	}

	public void put(ConstraintIdentifier identifier, ConstraintData data)
	{
		constraints.put(identifier, data);
	}

	public ConstraintData get(ConstraintIdentifier identifier)
	{
		return constraints.get(identifier);
	}

	public ConstraintData remove(ConstraintIdentifier identifier)
	{
		enabled.remove(identifier);
		return constraints.remove(identifier);
	}

	public boolean isEnabled(ConstraintIdentifier identifier)
	{
		Boolean flag = enabled.get(identifier);
		return flag == null || flag.booleanValue();
	}

	public void setEnabled(boolean flag, ConstraintIdentifier identifier)
	{
		enabled.put(identifier, Boolean.valueOf(flag));
	}

	public ConstraintIdentifier[] getConstraintIdentifiers()
	{
		return constraints.keySet().toArray(new ConstraintIdentifier[0]);
	}

	public ConstraintIdentifier[] getConstraintIdentifiers(int bindingType)
	{
		String binding = getBindingRuleClassname(bindingType);
		List<ConstraintIdentifier> result = new ArrayList<>();
		for (ConstraintIdentifier id : constraints.keySet())
			if (binding.equals(id.getBindingRuleClassname()))
				result.add(id);
		return result.toArray(new ConstraintIdentifier[0]);
	}

	public ConstraintIdentifier[] getConstraintIdentifiers(AttributeTypeIdentifier attribute, int bindingType)
	{
		List<ConstraintIdentifier> result = new ArrayList<>();
		for (ConstraintIdentifier id : getConstraintIdentifiers(bindingType)) {
			AttributeTypeIdentifier bound = constraints.get(id).getBindingRuleData();
			if (bound != null && bound.toExternalForm().equals(attribute.toExternalForm()))
				result.add(id);
		}
		return result.toArray(new ConstraintIdentifier[0]);
	}

	public void merge(ConstraintContainer other)
	{
		for (Map.Entry<ConstraintIdentifier, ConstraintData> e : other.constraints.entrySet()) {
			if (!constraints.containsKey(e.getKey())) {
				constraints.put(e.getKey(), e.getValue());
				if (other.enabled.containsKey(e.getKey()))
					enabled.put(e.getKey(), other.enabled.get(e.getKey()));
			}
		}
	}

	public String toString()
	{
		return constraints.toString();
	}
}
