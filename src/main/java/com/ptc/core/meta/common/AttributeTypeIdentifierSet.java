package com.ptc.core.meta.common;

import java.util.LinkedHashSet;

public class AttributeTypeIdentifierSet extends LinkedHashSet<AttributeTypeIdentifier>
{
	static final long serialVersionUID = 1;
}
