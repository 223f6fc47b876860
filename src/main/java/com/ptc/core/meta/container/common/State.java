package com.ptc.core.meta.container.common;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class State implements Serializable
{
	static final long serialVersionUID = 1;

	public static final State UNCHANGED = new State("UNCHANGED");
	public static final State CHANGED = new State("CHANGED");
	public static final State NEW = new State("NEW");

	private final String name;

	private State(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	private Object readResolve() throws ObjectStreamException
	{
		return CHANGED.name.equals(name) ? CHANGED : NEW.name.equals(name) ? NEW : UNCHANGED;
	}

	public String toString()
	{
		return name;
	}
}
