package wt.queue;

import java.io.Serializable;

public class MethodArgument implements Serializable
{
	static final long serialVersionUID = 1;

	private final Class argClass;
	private final Object arg;

	public MethodArgument(Class argClass, Object arg)
	{
		this.argClass = argClass;
		this.arg = arg;
	}

	public Class getArgClass()
	{
		return argClass;
	}

	public Object getArg()
	{
		return arg;
	}

	public Object getObject()
	{
		return arg;
	}

	@Override
	public String toString()
	{
		return argClass.getName() + "=" + arg;
	}
}
