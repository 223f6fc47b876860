package wt.wrmf.delivery;

import java.io.InputStream;

import wt.method.RemoteInterface;

@RemoteInterface
public interface ShippingService {

	ActionShippingItem createActionShippingItem();

	ActionPullItem createActionPullItem();

	PayloadShippingItem createPayloadShippingItem();

	InputStream sendImmediateItem(ShippingItem item, SiteAddress address, TransportType transport) throws WTDeliveryException;

	InputStream sendImmediateItem(ShippingItem item, SiteAddress address, TransportType transport, int retries) throws WTDeliveryException;
}
