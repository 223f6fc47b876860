package wt.type;

import wt.services.ServiceFactory;

public class TypedUtilityServiceHelper
{
	public static final TypedUtilityService service = ServiceFactory.getService(TypedUtilityService.class);

	private TypedUtilityServiceHelper()
	{
	}
}
