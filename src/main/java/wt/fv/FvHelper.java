package wt.fv;

import wt.services.ServiceFactory;

public final class FvHelper {

	public static final FvService service = ServiceFactory.getService(FvService.class);

	private FvHelper() {
	}
}
