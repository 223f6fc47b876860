package wt.access.agreement.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.access.SecurityLabeled;
import wt.access.agreement.AgreementServerUtilities;
import wt.access.agreement.AuthorizationAgreement;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.State;
import wt.type.TypedUtility;

import com.ptc.core.meta.server.TypeIdentifierUtility;
import wt.util.WTException;

public class AgreementMetaDataCacheEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long agreementId;
	private final Long agreementMasterId;
	private final ObjectIdentifier containerOid;
	private final long startDate;
	private final long endDate;
	private final List<long[]> laterVersionDates = new ArrayList<>();
	private final List<State> authorizationLifecycleStates;
	private final List<String> authorizedRelatedChangeTypes;
	private final Map<String, Set<String>> securityLabelFilter;
	private final boolean contextBasedAgreement;
	private final Map<Long, AgreementMetaDataCacheAuthVersionRange> authObjectTargets;

	public AgreementMetaDataCacheEntry(AuthorizationAgreement agreement, Map<Long, AgreementMetaDataCacheAuthVersionRange> authObjectTargets) throws WTException {
		agreementId = PersistenceHelper.getObjectIdentifier(agreement).getId();
		agreementMasterId = agreement.getMasterId();
		containerOid = (agreement.getContainerReference() == null) ? null : (ObjectIdentifier) agreement.getContainerReference().getKey();
		startDate = agreement.getStartDateMillis();
		endDate = agreement.getEndDateMillis();
		authorizationLifecycleStates = agreement.getAuthorizationLifecycleStates();
		authorizedRelatedChangeTypes = agreement.getAuthorizedRelatedChangeTypes();
		securityLabelFilter = agreement.getSecurityLabelFilter();
		contextBasedAgreement = AgreementServerUtilities.isContextBasedAgreement(agreement);
		this.authObjectTargets = authObjectTargets;
	}

	public long getAgreementId() {
		return agreementId;
	}

	public Long getAgreementMasterId() {
		return agreementMasterId;
	}

	public ObjectIdentifier getContainerOid() {
		return containerOid;
	}

	public Map<String, Set<String>> getSecurityLabelFilter() {
		return securityLabelFilter;
	}

	public boolean isContextBasedAgreement() {
		return contextBasedAgreement;
	}

	public void addLaterAgreementVersionDates(AuthorizationAgreement laterVersion) {
		laterVersionDates.add(new long[] { laterVersion.getStartDateMillis(), laterVersion.getEndDateMillis() });
	}

	public boolean isAgreementActive() {
		if (!AuthorizationAgreement.isActive(startDate, endDate))
			return false;
		for (long[] dates : laterVersionDates) {
			if (!AuthorizationAgreement.isPending(dates[0]))
				return false;
		}
		return true;
	}

	public boolean isAuthObjectInLifecycleState(SecurityLabeled object) {
		if (authorizationLifecycleStates == null)
			return true;
		return object instanceof LifeCycleManaged && authorizationLifecycleStates.contains(((LifeCycleManaged) object).getLifeCycleState());
	}

	public boolean canAgreementAuthorizedObjectGrantAuthorization(SecurityLabeled object, long authObjOid) throws WTException {
		Long key = Long.valueOf(authObjOid);
		if (authObjectTargets == null || !authObjectTargets.containsKey(key))
			return false;
		AgreementMetaDataCacheAuthVersionRange range = authObjectTargets.get(key);
		return range == null || range.isInVersionRange(object);
	}

	public boolean containsRelatedChangeObjectType(SecurityLabeled object) throws WTException {
		if (authorizedRelatedChangeTypes == null)
			return false;
		String persistedType = TypedUtility.getPersistedType(object);
		for (String type : authorizedRelatedChangeTypes) {
			if (TypeIdentifierUtility.isInstanceOf(persistedType, type))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "AgreementMetaDataCacheEntry[agreement=" + agreementId + ", master=" + agreementMasterId + ", container=" + containerOid
				+ ", start=" + startDate + ", end=" + endDate + ", later versions=" + laterVersionDates.size() + ", contextBased="
				+ contextBasedAgreement + ", targets=" + authObjectTargets + "]";
	}
}
