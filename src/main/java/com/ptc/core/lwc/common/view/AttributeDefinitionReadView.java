package com.ptc.core.lwc.common.view;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ptc.core.meta.common.AttributeTypeIdentifier;

import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.units.service.QuantityOfMeasureDefaultView;

public class AttributeDefinitionReadView implements Serializable
{
	static final long serialVersionUID = 1;

	private final String name;
	private final AttributeTypeIdentifier attributeTypeIdentifier;
	private final String attDefClass;
	private final Class<?> datatype;
	private final QuantityOfMeasureDefaultView qom;
	private final AttributeDefDefaultView ibaRefView;
	private final Map<String, PropertyValueReadView> properties = new LinkedHashMap<String, PropertyValueReadView>();

	public AttributeDefinitionReadView(String name, AttributeTypeIdentifier attributeTypeIdentifier, String attDefClass, Class<?> datatype,
			QuantityOfMeasureDefaultView qom, AttributeDefDefaultView ibaRefView)
	{
		this.name = name;
		this.attributeTypeIdentifier = attributeTypeIdentifier;
		this.attDefClass = attDefClass;
		this.datatype = datatype;
		this.qom = qom;
		this.ibaRefView = ibaRefView;
	}

	public String getName()
	{
		return name;
	}

	public AttributeTypeIdentifier getAttributeTypeIdentifier()
	{
		return attributeTypeIdentifier;
	}

	public String getAttDefClass()
	{
		return attDefClass;
	}

	public Class<?> getDatatype()
	{
		return datatype;
	}

	public QuantityOfMeasureDefaultView getQoM()
	{
		return qom;
	}

	public AttributeDefDefaultView getIBARefView()
	{
		return ibaRefView;
	}

	public PropertyValueReadView getPropertyValueByName(String propertyName)
	{
		return properties.get(propertyName);
	}

	public void setPropertyValue(PropertyValueReadView property)
	{
		properties.put(property.getName(), property);
	}
}
