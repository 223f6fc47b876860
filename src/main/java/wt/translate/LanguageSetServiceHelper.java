package wt.translate;

import wt.services.ServiceFactory;

public final class LanguageSetServiceHelper {

	private static final LanguageSetService service = ServiceFactory.getService(LanguageSetService.class);

	private LanguageSetServiceHelper() {
	}

	public static LanguageSetService getService() {
		return service;
	}
}
