package wt.wrmf.delivery;

import wt.services.ServiceFactory;

public final class ShippingHelper {

	public static final ShippingService service = ServiceFactory.getService(ShippingService.class);

	private ShippingHelper() {
	}
}
