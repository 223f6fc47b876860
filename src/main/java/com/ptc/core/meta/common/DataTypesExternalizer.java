package com.ptc.core.meta.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

import wt.util.WTException;

public final class DataTypesExternalizer
{
	private DataTypesExternalizer()
	{
	}

	public static String toString(Object value, Locale locale)
	{
		return value == null ? null : value.toString();
	}

	public static Object fromString(String text, String datatypeName, Locale locale) throws WTException
	{
		if (text == null)
			return null;
		try {
			Class<?> datatype = Class.forName(datatypeName);
			if (datatype == String.class)
				return text;
			try {
				Method valueOf = datatype.getMethod("valueOf", String.class);
				if (Modifier.isStatic(valueOf.getModifiers()) && datatype.isAssignableFrom(valueOf.getReturnType()))
					return valueOf.invoke(null, text);
			}
			catch (NoSuchMethodException e) {
			}
			Constructor<?> constructor = datatype.getConstructor(String.class);
			return constructor.newInstance(text);
		}
		catch (ReflectiveOperationException e) {
			throw new WTException(e, "Cannot read a " + datatypeName + " from \"" + text + "\"");
		}
	}
}
