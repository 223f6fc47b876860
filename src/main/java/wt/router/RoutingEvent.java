package wt.router;

import java.io.Serializable;

import wt.events.KeyedEvent;

public abstract class RoutingEvent extends KeyedEvent implements Serializable {

	static final long serialVersionUID = 1;

	public static final String ROUTE = "ROUTE";

	private final String target;
	private final Serializable[] args;

	protected RoutingEvent(String target, Serializable[] args) {
		super(ROUTE, target);
		this.target = target;
		this.args = args;
	}

	@Override
	public final String getConceptualClassname() {
		return RoutingEvent.class.getName();
	}

	public String getTargetClass() {
		return target.substring(0, target.lastIndexOf('.'));
	}

	public String getTargetMethod() {
		return target.substring(target.lastIndexOf('.') + 1);
	}

	public Serializable[] getArgs() {
		return args;
	}

	public static String generateEventKey() {
		return generateEventKey(RoutingEvent.class, ROUTE);
	}
}
