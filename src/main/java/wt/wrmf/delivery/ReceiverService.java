package wt.wrmf.delivery;

import wt.method.RemoteInterface;

@RemoteInterface
public interface ReceiverService {

	void createInbox(Class inboxClass, String name) throws WTDeliveryException;
}
