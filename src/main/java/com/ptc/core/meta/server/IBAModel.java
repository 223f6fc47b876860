package com.ptc.core.meta.server;

import java.util.HashMap;
import java.util.Map;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.InstanceBasedAttributeTypeIdentifier;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.AttributeDefinitionReference;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public final class IBAModel
{
	private IBAModel()
	{
	}

	public static AbstractAttributeDefinition[] getIBADefinitionByHid(String[] hids) throws WTException
	{
		AbstractAttributeDefinition[] definitions = new AbstractAttributeDefinition[hids.length];
		if (hids.length == 0)
			return definitions;
		QuerySpec qs = new QuerySpec(AbstractAttributeDefinition.class);
		qs.appendWhere(new SearchCondition(new ClassAttribute(AbstractAttributeDefinition.class, AbstractAttributeDefinition.HIERARCHY_ID), "IN", new ArrayExpression(hids)), new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find(qs);
		Map byHid = new HashMap(hids.length);
		while (qr.hasMoreElements())
		{
			AbstractAttributeDefinition definition = (AbstractAttributeDefinition) qr.nextElement();
			byHid.put(definition.getHierarchyID(), definition);
		}
		for (int i = 0; i < hids.length; i++)
			definitions[i] = (AbstractAttributeDefinition) byHid.get(hids[i]);
		return definitions;
	}

	public static AbstractAttributeDefinition getIBADefinitionByHid(String hid) throws WTException
	{
		return getIBADefinitionByHid(new String[] { hid })[0];
	}

	public static String getExternalHid(AbstractAttributeDefinition definition)
	{
		return definition.getHierarchyID();
	}

	public static String getExternalHid(AttributeDefinitionReference definition)
	{
		return definition.getHierarchyID();
	}

	public static AttributeTypeIdentifier getIBAAttribute(AttributeDefinitionReference definition, TypeIdentifier context)
	{
		return new InstanceBasedAttributeTypeIdentifier(definition.getHierarchyID(), context);
	}
}
