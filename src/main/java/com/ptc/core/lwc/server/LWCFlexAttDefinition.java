package com.ptc.core.lwc.server;

public final class LWCFlexAttDefinition
{
	private static final String HOLDER_PREFIX = "typeInfo";
	private static final String COLUMN_PREFIX = "ptc_";

	private LWCFlexAttDefinition()
	{
	}

	public static boolean isFlexAttributeHolder(String property)
	{
		return property.startsWith(HOLDER_PREFIX);
	}

	public static boolean isFlexAttributeColumn(String property)
	{
		return property.startsWith(COLUMN_PREFIX);
	}
}
