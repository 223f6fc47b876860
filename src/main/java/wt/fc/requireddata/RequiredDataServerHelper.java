package wt.fc.requireddata;

import wt.services.ServiceFactory;

public class RequiredDataServerHelper
{
	public static final RequiredDataServerService service = ServiceFactory.getService(RequiredDataServerService.class);
}
