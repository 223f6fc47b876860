package wt.fv.master;

import wt.services.ServiceFactory;

public final class MasterHelper {

	public static final MasterService service = ServiceFactory.getService(MasterService.class);

	private MasterHelper() {
	}
}
