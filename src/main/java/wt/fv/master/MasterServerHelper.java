package wt.fv.master;

import wt.services.ServiceFactory;

public final class MasterServerHelper {

	public static final MasterServiceSvr service = ServiceFactory.getService(MasterServiceSvr.class);

	private MasterServerHelper() {
	}
}
