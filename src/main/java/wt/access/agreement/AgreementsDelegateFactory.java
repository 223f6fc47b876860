package wt.access.agreement;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

class AgreementsDelegateFactory {

	AuthorizationAgreementsDelegate getAuthorizationAgreementsDelegate(Class<?> changeItemClass) {
		return (AuthorizationAgreementsDelegate) DefaultServiceProvider.getDefault().getConfiguredService(changeItemClass,
				AuthorizationAgreementsDelegate.class.getName(), null);
	}
}
