package wt.access.agreement;

import java.rmi.RemoteException;

import wt.access.agreement.cache.AgreementCache;
import wt.access.agreement.cache.AuthorizationAgreementCache;
import wt.util.WTException;

final class AgreementServiceCache {

	private AgreementServiceCache() {
	}

	static AgreementCache newAgreementCache(boolean instantiate) throws WTException {
		try {
			return AuthorizationAgreementCache.getAuthorizationAgreementCache();
		}
		catch (RemoteException e) {
			throw new WTException(e);
		}
	}
}
