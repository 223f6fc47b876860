package wt.effectivity.engine;

import wt.services.ac.DefaultServices;

public class EffectivityEngineDelegateFactory {

	public AATLightDelegate getAATLightDelegate() {
		return (AATLightDelegate) DefaultServices.getService(EffectivityConfiguration.class, AATLightDelegate.class, null);
	}

	public TransformConfigurationLogElements getTransformConfigLogElementsDelegate() {
		return (TransformConfigurationLogElements) DefaultServices.getService(EffectivityConfiguration.class,
				TransformConfigurationLogElements.class, null);
	}

	public CalculateAllCIsDelegate getCalculateAllCIsDelegate() {
		return (CalculateAllCIsDelegate) DefaultServices.getService(EffectivityConfiguration.class, CalculateAllCIsDelegate.class, null);
	}

	public CalculateEffConfigSpecDelegate getCalculateEffConfigSpecDelegate() {
		return (CalculateEffConfigSpecDelegate) DefaultServices.getService(EffectivityConfiguration.class,
				CalculateEffConfigSpecDelegate.class, null);
	}

	public EffRangePrefixDelegate getClientEffectivityDelegate() {
		return (EffRangePrefixDelegate) DefaultServices.getService(EffectivityConfiguration.class, EffRangePrefixDelegate.class, null);
	}
}
