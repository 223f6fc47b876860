package com.ptc.core.lwc.common.view;

import java.io.Serializable;

public class PropertyValueReadView implements Serializable
{
	static final long serialVersionUID = 1;

	private final String name;
	private final Object value;

	public PropertyValueReadView(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public Object getValue()
	{
		return value;
	}

	public String getValueAsString()
	{
		return value == null ? null : value.toString();
	}
}
