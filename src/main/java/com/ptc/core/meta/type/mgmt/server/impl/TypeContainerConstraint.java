package com.ptc.core.meta.type.mgmt.server.impl;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(superClass = WTObject.class, tableProperties = @TableProperties(tableName = "TypeContainerConstraint"))
public class TypeContainerConstraint extends _TypeContainerConstraint implements TypeConstraint
{
	static final long serialVersionUID = 1;

	public static TypeContainerConstraint newTypeContainerConstraint(WTTypeDefinition definition, String bindingRuleClassName,
			String enforcementRuleClassName) throws WTException
	{
		TypeContainerConstraint instance = new TypeContainerConstraint();
		try {
			instance.setTypeDefinitionReference(ObjectReference.newObjectReference(definition));
			instance.setBindingRuleClassName(bindingRuleClassName);
			instance.setEnforcementRuleClassName(enforcementRuleClassName);
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return instance;
	}

	public WTTypeDefinition getTypeDefinition()
	{
		return typeDefinitionReference == null ? null : (WTTypeDefinition) typeDefinitionReference.getObject();
	}
}
