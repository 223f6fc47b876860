package wt.access.agreement.cache;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.fc.ObjectIdentifier;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

public interface AgreementCache {

	void reset() throws RemoteException;

	Map<TypeIdentifier, Boolean> getHasAuthorizingAgreementType(WTPrincipalReference userPrinciple, List<TypeIdentifier> types) throws WTException;

	Map<TypeIdentifier, Boolean> getHasAuthorizingAgreementType(WTPrincipalReference userPrinciple) throws WTException;

	Object reserveAuthorizingAgreementTypes(WTPrincipalReference userPrinciple, Map computedAuthorizationAgreements, List<TypeIdentifier> rolloverAgreementTypes) throws WTException;

	List<TypeIdentifier> verifyReservedAuthorizingAgreementTypes(WTPrincipalReference userPrinciple, List<TypeIdentifier> rolloverAgreementTypes, Object reservationToken) throws WTException;

	void removeReservedAuthorizingAgreementTypes(WTPrincipalReference userPrinciple, List<TypeIdentifier> rolloverAgreementTypes, Object reservationToken) throws WTException;

	void putAuthorizingAgreementTypes(WTPrincipalReference userPrinciple, Map computedAuthorizationAgreements, HashMap<TypeIdentifier, Object> agreementTypeMap) throws WTException;

	void putAuthorizingAgreementTypesAndOids(WTPrincipalReference userPrinciple, Map computedParentGroups, HashMap<TypeIdentifier, Object> agreementTypeMap,
			HashMap<TypeIdentifier, ArrayList<ObjectIdentifier>> authAgreementTypeOidMap) throws WTException;

	void removeAgreementType(TypeIdentifier victimType);

	void removeAgreementType(Set<TypeIdentifier> victimTypes);

	void removeAgreementTypesAndMasters(Set<TypeIdentifier> victimTypes, Set<Long> victimMasters);

	void setLogLevel(Level logLevel);

	Map<TypeIdentifier, List<ObjectIdentifier>> getPrincipalAgreements(WTPrincipalReference principal);

	Map<TypeIdentifier, List<ObjectIdentifier>> getPrincipalAgreements(WTPrincipalReference principal, List<TypeIdentifier> types);

	void removePrincipalAgreements(WTPrincipalReference principal);

	AgreementMetaDataCacheEntry getAgreementMetaData(ObjectIdentifier id);

	void putAgreementMetaData(ObjectIdentifier agreementOid, AgreementMetaDataCacheEntry agreementMetaData) throws WTException;

	void lock();

	void unlock() throws IllegalMonitorStateException;
}
