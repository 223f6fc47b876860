package wt.units.service;

import wt.services.ServiceFactory;

public final class UnitsHelper {

	public static final UnitsService service = ServiceFactory.getService(UnitsService.class);

	private UnitsHelper() {
	}
}
