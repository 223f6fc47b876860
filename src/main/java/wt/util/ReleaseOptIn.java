package wt.util;

import java.io.IOException;

public final class ReleaseOptIn
{
	public static final String OPT_IN_PROPERTY = "wt.util.releaseOptIn";

	public enum TargetRelease
	{
		RELEASE_10_2_30(10, 2, 30);

		private final int[] version;

		TargetRelease(int... version)
		{
			this.version = version;
		}

		boolean isAtOrBefore(int[] other)
		{
			for (int i = 0; i < version.length; i++)
			{
				int o = (i < other.length) ? other[i] : 0;
				if (o != version[i])
					return o > version[i];
			}
			return true;
		}
	}

	private ReleaseOptIn()
	{
	}

	public static boolean atRelease(TargetRelease target) throws WTException
	{
		String optIn;
		try
		{
			optIn = WTProperties.getLocalProperties().getProperty(OPT_IN_PROPERTY);
		}
		catch (IOException e)
		{
			throw new WTException(e);
		}
		if (optIn == null || optIn.trim().length() == 0)
			return false;
		String[] parts = optIn.trim().split("\\.");
		int[] release = new int[parts.length];
		try
		{
			for (int i = 0; i < parts.length; i++)
				release[i] = Integer.parseInt(parts[i].trim());
		}
		catch (NumberFormatException e)
		{
			throw new WTException(e);
		}
		return target.isAtOrBefore(release);
	}
}
