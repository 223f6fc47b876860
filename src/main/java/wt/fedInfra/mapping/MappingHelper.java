package wt.fedInfra.mapping;

import wt.services.ServiceFactory;

public class MappingHelper
{
	public static final MappingService service = ServiceFactory.getService(MappingService.class);
}
