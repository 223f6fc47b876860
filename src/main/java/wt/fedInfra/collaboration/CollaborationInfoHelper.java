package wt.fedInfra.collaboration;

import wt.services.ServiceFactory;

public class CollaborationInfoHelper {

	public static final CollaborationInfoService service = ServiceFactory.getService(CollaborationInfoService.class);
}
