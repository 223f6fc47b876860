package wt.fv.replica;

import java.io.Serializable;

public class RemoteStatusOfItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long lastUpdateMillis;
	private final long inactivityTimeout;

	public RemoteStatusOfItem(long lastUpdateMillis, long inactivityTimeout) {
		this.lastUpdateMillis = lastUpdateMillis;
		this.inactivityTimeout = inactivityTimeout;
	}

	public long getLastUpdateMillis() {
		return lastUpdateMillis;
	}

	public long getInactivityTimeout() {
		return inactivityTimeout;
	}
}
