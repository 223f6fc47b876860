package wt.generic;

import wt.services.ServiceFactory;

public final class GenericHelper
{
	public static final GenericService service = ServiceFactory.getService(GenericService.class);

	private GenericHelper()
	{
	}

	public static boolean isConfigurable(GenericizableMaster master)
	{
		return isConfigurable(master.getGenericType());
	}

	public static boolean isConfigurable(Genericizable genericizable)
	{
		return isConfigurable(genericizable.getGenericType());
	}

	private static boolean isConfigurable(GenericType type)
	{
		return GenericType.DYNAMIC.equals(type) || GenericType.GENERIC.equals(type) || GenericType.CONFIGURABLE_GENERIC.equals(type);
	}
}
