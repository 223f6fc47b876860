package wt.access.agreement.cache;

import java.io.Serializable;
import java.util.Set;

import com.ptc.core.meta.common.TypeIdentifier;

class AgreementTypeMasterKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Set<TypeIdentifier> typesToRemove;
	private final Set<Long> masterIdsToRemove;

	AgreementTypeMasterKey(Set<TypeIdentifier> typesToRemove, Set<Long> masterIdsToRemove) {
		this.typesToRemove = typesToRemove;
		this.masterIdsToRemove = masterIdsToRemove;
	}

	Set<TypeIdentifier> getTypesToRemove() {
		return typesToRemove;
	}

	Set<Long> getMasterIdsToRemove() {
		return masterIdsToRemove;
	}

	@Override
	public String toString() {
		return "AgreementTypeMasterKey[types=" + typesToRemove + ", masters=" + masterIdsToRemove + "]";
	}
}
