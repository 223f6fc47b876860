package wt.fv.replica;

import wt.services.ServiceFactory;

public final class ReplicaServerHelper {

	public static final ReplicaServerService service = ServiceFactory.getService(ReplicaServerService.class);

	private ReplicaServerHelper() {
	}
}
