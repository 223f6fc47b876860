package com.ptc.core.meta.common.impl;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import com.ptc.core.meta.common.TypeIdentifier;

public class TypeIdentifierKeyedTreeMap<K extends TypeIdentifier, V> extends TreeMap<K, V>
{
	static final long serialVersionUID = 1;

	private static final Comparator<TypeIdentifier> BY_TYPENAME = Comparator
			.nullsFirst(Comparator.comparing(TypeIdentifier::getTypename));

	public TypeIdentifierKeyedTreeMap()
	{
		super(BY_TYPENAME);
	}

	@Override
	public V get(Object key)
	{
		if (containsKey(key) || !(key instanceof TypeIdentifier))
			return super.get(key);
		TypeIdentifier type = (TypeIdentifier) key;
		Map.Entry<K, V> nearest = null;
		for (Map.Entry<K, V> entry : entrySet())
		{
			K ancestor = entry.getKey();
			if (ancestor != null && type.isDescendedFrom(ancestor)
					&& (nearest == null || ancestor.isDescendedFrom(nearest.getKey())))
				nearest = entry;
		}
		return nearest == null ? null : nearest.getValue();
	}
}
