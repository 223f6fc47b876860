package wt.access.agreement;

import java.util.HashMap;
import java.util.Map;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.change2.ChangeItem;
import wt.fc.BinaryLink;
import wt.fc.WTReference;
import wt.method.MethodContext;

class ChangeItemResultMCCache {

	private static final Object CONTEXT_KEY = new Object();

	static boolean isChangeItemLinkObject(Object object) {
		if (!(object instanceof BinaryLink))
			return false;
		BinaryLink link = (BinaryLink) object;
		return refersToChangeItem(link.getRoleAObjectRef()) || refersToChangeItem(link.getRoleBObjectRef());
	}

	private static boolean refersToChangeItem(WTReference reference) {
		return reference != null && reference.getReferencedClass() != null && ChangeItem.class.isAssignableFrom(reference.getReferencedClass());
	}

	static void clearCurrentThreadChangeItemResultCache() {
		MethodContext.getContext().remove(CONTEXT_KEY);
	}

	Boolean getAgreementTypeResult(long labeledObjectId, TypeIdentifier agreementType) {
		Map<String, Boolean> results = results(false);
		return (results == null) ? null : results.get(key(labeledObjectId, agreementType));
	}

	void putAgreementTypeResult(long labeledObjectId, TypeIdentifier agreementType, boolean authorized) {
		results(true).put(key(labeledObjectId, agreementType), Boolean.valueOf(authorized));
	}

	private static String key(long labeledObjectId, TypeIdentifier agreementType) {
		return labeledObjectId + "|" + agreementType;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Boolean> results(boolean create) {
		MethodContext context = MethodContext.getContext();
		Map<String, Boolean> results = (Map<String, Boolean>) context.get(CONTEXT_KEY);
		if (results == null && create) {
			results = new HashMap<>();
			context.put(CONTEXT_KEY, results);
		}
		return results;
	}
}
