package wt.wrmf.transport;

import wt.util.WTException;

public class WTTransportException extends WTException {

	static final long serialVersionUID = 1;

	public WTTransportException(String resource, String key, Object[] args) {
		super(resource, key, args);
	}
}
