package wt.queue;

import java.net.InetAddress;
import java.net.UnknownHostException;

import wt.method.PseudoMethodArgs;

class QueuePseudoMethodArgs implements PseudoMethodArgs
{
	private static final String HOST = localHost();

	private final String targetClass;
	private final String targetMethod;

	QueuePseudoMethodArgs(String targetClass, String targetMethod)
	{
		this.targetClass = targetClass;
		this.targetMethod = targetMethod;
	}

	public String getTargetClass()
	{
		return targetClass;
	}

	public String getTargetMethod()
	{
		return targetMethod;
	}

	public String getClientHost()
	{
		return HOST;
	}

	public String getUser()
	{
		return System.getProperty("user.name");
	}

	private static String localHost()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			return InetAddress.getLoopbackAddress().getHostName();
		}
	}
}
