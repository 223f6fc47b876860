package com.ptc.core.meta.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocalizedString implements Serializable
{
	static final long serialVersionUID = 1;

	private final Map<Locale, String> values = new HashMap<Locale, String>();

	public Map<Locale, String> getValues()
	{
		return values;
	}

	@Override
	public String toString()
	{
		return values.toString();
	}
}
