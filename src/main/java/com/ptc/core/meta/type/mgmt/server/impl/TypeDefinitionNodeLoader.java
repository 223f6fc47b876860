package com.ptc.core.meta.type.mgmt.server.impl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.lwc.server.TypeDefinitionServiceHelper;

import wt.inf.container.WTContainerRef;
import wt.load.LoadServerHelper;
import wt.util.WTException;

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

	public static boolean createTypeDefinitionNode(Hashtable nv, Hashtable cmd_line, Vector return_objects) throws WTException
	{
		String name = LoadServerHelper.getValue("name", nv, cmd_line, LoadServerHelper.REQUIRED);
		String parentPath = LoadServerHelper.getValue("parent", nv, cmd_line, LoadServerHelper.NOT_REQUIRED);
		if (name == null)
			return false;
		WTContainerRef containerRef = LoadServerHelper.getTargetContainer(nv, cmd_line);
		TypeDefinitionReadView parent = null;
		if (parentPath != null) {
			parent = TypeDefinitionServiceHelper.service.getTypeDefView(parentPath);
			if (parent == null || parent.getOid() == null)
				throw new WTException("No type definition " + parentPath);
			name = TypeDomainHelper.getDomain(containerRef) + "." + name;
		}
		TypeDefinitionReadView type = TypeDefinitionServiceHelper.service.getTypeDefView(parentPath == null ? name : parentPath + SEPARATOR + name);
		if (type == null || type.getOid() == null)
			type = TypeDefinitionServiceHelper.service.createTypeDef(new TypeDefinitionReadView(name, false, containerRef,
					parent == null ? null : parent.getOid(), null, null, null, false, true).getWritableView());
		return_objects.addElement(type);
		return true;
	}
}
