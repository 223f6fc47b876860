package wt.wrmf.delivery;

import wt.services.ServiceFactory;

public final class ReceiverHelper {

	public static final ReceiverService service = ServiceFactory.getService(ReceiverService.class);

	private ReceiverHelper() {
	}
}
