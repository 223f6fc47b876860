package com.ptc.core.meta.type.mgmt.server.impl;

import java.util.ArrayList;
import java.util.List;

public class TypeDefinitionNodeLoader
{
	public static final int DISCRETE_SET = 0;
	public static final int WILDCARD = 1;
	public static final int RANGE = 2;

	private static final char SEPARATOR = '|';
	private static final int WILDCARD_PARTS = 3;

	private TypeDefinitionNodeLoader()
	{
	}

	public static String[] parseDataSetStrings(int kind, String data)
	{
		if (data == null || data.length() == 0)
			return null;
		int limit = kind == WILDCARD ? WILDCARD_PARTS : kind == RANGE ? 2 : Integer.MAX_VALUE;
		List<String> parts = new ArrayList<>();
		int start = 0;
		while (parts.size() < limit - 1) {
			int end = data.indexOf(SEPARATOR, start);
			if (end < 0)
				break;
			parts.add(data.substring(start, end).trim());
			start = end + 1;
		}
		parts.add(data.substring(start).trim());
		return parts.toArray(new String[0]);
	}
}
