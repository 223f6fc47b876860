package wt.projmgmt;

import wt.services.ServiceFactory;

public final class ProjMgmtHelper {

	public static final ProjMgmtService service = ServiceFactory.getService(ProjMgmtService.class);

	private ProjMgmtHelper() {
	}
}
