package wt.representation;

import wt.services.ServiceFactory;

public class RepresentationHelper {

	public static final RepresentationService service = ServiceFactory.getService(RepresentationService.class);
}
