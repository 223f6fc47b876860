package com.ptc.core.meta.common;

public class WildcardSet implements DataSet
{
	private final String wildcard;
	private final int mode;
	private final boolean negated;

	public WildcardSet(String wildcard, int mode, boolean negated)
	{
		this.wildcard = wildcard;
		this.mode = mode;
		this.negated = negated;
	}
}
