package wt.fc;

public class StandardPersistenceManager
{
	public static boolean requiresInflate(String packageName, String[] displayAttributes)
	{
		if (displayAttributes == null)
			return true;
		for (String attribute : displayAttributes)
		{
			if (attribute != null && attribute.startsWith(packageName))
				return true;
		}
		return false;
	}
}
