package wt.rule;

import wt.services.ServiceFactory;

public final class RuleHelper {

	public static final RuleService service = ServiceFactory.getService(RuleService.class);

	private RuleHelper() {
	}
}
