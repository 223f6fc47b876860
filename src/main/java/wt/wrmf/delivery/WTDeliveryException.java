package wt.wrmf.delivery;

import wt.util.WTException;

public class WTDeliveryException extends WTException {

	static final long serialVersionUID = 1;

	public WTDeliveryException(String resource, String key, Object[] args) {
		super(resource, key, args);
	}

	public WTDeliveryException(Throwable cause) {
		super(cause);
	}
}
