package wt.access.agreement;

import java.util.Comparator;

import wt.util.WTException;
import wt.util.WTRuntimeException;

class AgreementVersionComparator implements Comparator<AuthorizationAgreement> {

	public int compare(AuthorizationAgreement agreement1, AuthorizationAgreement agreement2) {
		try {
			return AgreementServerUtilities.compareSeries(agreement1.getVersionSeries(), agreement2.getVersionSeries());
		}
		catch (WTException e) {
			throw new WTRuntimeException(e);
		}
	}
}
