package wt.effectivity.engine;

import wt.services.ServiceFactory;

public final class EffectivityEngineHelper {

	public static final EffectivityEngineService service = ServiceFactory.getService(EffectivityEngineService.class);

	private EffectivityEngineHelper() {
	}
}
