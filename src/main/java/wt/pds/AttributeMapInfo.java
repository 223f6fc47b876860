package wt.pds;

public class AttributeMapInfo
{
	private static volatile boolean accessControlConfigurationComplete;

	public static void setAccessControlConfigurationComplete()
	{
		accessControlConfigurationComplete = true;
	}

	public static boolean isAccessControlConfigurationComplete()
	{
		return accessControlConfigurationComplete;
	}
}
