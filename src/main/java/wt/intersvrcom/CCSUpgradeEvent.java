package wt.intersvrcom;

import java.io.Serializable;

import wt.router.RoutingEvent;

public class CCSUpgradeEvent extends RoutingEvent {

	static final long serialVersionUID = 1;

	private CCSUpgradeEvent(String target, Serializable[] args) {
		super(target, args);
	}

	public static CCSUpgradeEvent newCCSUpgradeEvent(String target, Serializable[] args) {
		return new CCSUpgradeEvent(target, args);
	}
}
