package com.ptc.core.meta.container.common.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.ConstraintIdentifier;
import com.ptc.core.meta.common.DiscreteSet;
import com.ptc.core.meta.container.common.AttributeContainer;
import com.ptc.core.meta.container.common.ConstraintContainer;
import com.ptc.core.meta.container.common.ConstraintData;
import com.ptc.core.meta.container.common.ConstraintException;
import com.ptc.core.meta.container.common.State;
import com.ptc.core.meta.type.common.TypeInstance;

public class DefaultConstraintValidator
{
	private static final DefaultConstraintValidator INSTANCE = new DefaultConstraintValidator();

	private DefaultConstraintValidator()
	{
	}

	public static DefaultConstraintValidator getInstance()
	{
		return INSTANCE;
	}

	public boolean isValid(TypeInstance instance, ConstraintContainer constraints) throws ConstraintException
	{
		List<String> violations = new ArrayList<String>();
		List<AttributeIdentifier> changed = Arrays.asList(instance.getAttributeIdentifiers(State.CHANGED));
		for (ConstraintIdentifier constraint : constraints.getConstraintIdentifiers()) {
			if (!constraints.isEnabled(constraint))
				continue;
			ConstraintData data = constraints.get(constraint);
			String rule = constraint.getEnforcementRuleClassname();
			rule = rule.substring(rule.lastIndexOf('.') + 1);
			Map<AttributeTypeIdentifier, Integer> counts = new HashMap<AttributeTypeIdentifier, Integer>();
			for (AttributeIdentifier attribute : instance.getAttributeIdentifiers(null)) {
				AttributeTypeIdentifier definition = (AttributeTypeIdentifier) attribute.getDefinitionIdentifier();
				if (data.getBindingRuleData() != null && !data.getBindingRuleData().toExternalForm().equals(definition.toExternalForm()))
					continue;
				Object value = ((AttributeContainer) instance).get(attribute);
				if (value instanceof String && ("UpperCaseConstraint".equals(rule) || "LowerCaseConstraint".equals(rule))) {
					String cased = "UpperCaseConstraint".equals(rule) ? ((String) value).toUpperCase() : ((String) value).toLowerCase();
					if (!cased.equals(value))
						((AttributeContainer) instance).put(attribute, cased);
				}
				else if ("SingleValuedConstraint".equals(rule)) {
					Integer count = counts.get(definition);
					counts.put(definition, count == null ? 1 : count + 1);
					if (count != null && count == 1)
						violations.add(definition.toExternalForm() + " takes a single value");
				}
				else if ("ImmutableConstraint".equals(rule) && changed.contains(attribute))
					violations.add(definition.toExternalForm() + " can't be changed");
				else if (data.getEnforcementRuleData() instanceof DiscreteSet && !contains((DiscreteSet) data.getEnforcementRuleData(), value))
					violations.add(definition.toExternalForm() + ": " + value + " is not one of " + Arrays.toString(((DiscreteSet) data.getEnforcementRuleData()).getElements()));
			}
		}
		if (!violations.isEmpty())
			throw new ConstraintException(String.join("; ", violations));
		return true;
	}

	private static boolean contains(DiscreteSet set, Object value)
	{
		for (Object element : set.getElements()) {
			if (element.equals(value) || String.valueOf(element).equals(String.valueOf(value)))
				return true;
		}
		return false;
	}
}
