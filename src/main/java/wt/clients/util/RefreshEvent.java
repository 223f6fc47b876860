package wt.clients.util;

import java.util.EventObject;

public class RefreshEvent extends EventObject {

	private final int action;
	private final Object target;

	public RefreshEvent(Object source, int action, Object target) {
		super(source);
		this.action = action;
		this.target = target;
	}

	public int getAction() {
		return action;
	}

	public Object getTarget() {
		return target;
	}
}
