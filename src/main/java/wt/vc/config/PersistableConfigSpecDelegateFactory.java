package wt.vc.config;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public class PersistableConfigSpecDelegateFactory {

	public PersistableConfigSpecDelegate getDelegate(ConfigSpec configSpec) {
		return (PersistableConfigSpecDelegate) DefaultServiceProvider.getDefault().getConfiguredService(configSpec,
				PersistableConfigSpecDelegate.class.getName(), null);
	}
}
