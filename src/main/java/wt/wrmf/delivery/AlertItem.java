package wt.wrmf.delivery;

import java.io.Serializable;

import wt.util.WTException;

public class AlertItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final WTException alert;

	public AlertItem(WTException alert) {
		this.alert = alert;
	}

	public WTException getAlert() {
		return alert;
	}
}
