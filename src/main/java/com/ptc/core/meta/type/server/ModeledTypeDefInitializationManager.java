package com.ptc.core.meta.type.server;

public final class ModeledTypeDefInitializationManager
{
	private static volatile boolean initializationComplete;

	private ModeledTypeDefInitializationManager()
	{
	}

	public static boolean isInitializationComplete()
	{
		return initializationComplete;
	}

	public static void setInitializationComplete(boolean complete)
	{
		initializationComplete = complete;
	}
}
