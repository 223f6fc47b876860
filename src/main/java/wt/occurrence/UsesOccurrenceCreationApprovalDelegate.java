package wt.occurrence;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

public interface UsesOccurrenceCreationApprovalDelegate {

	void approveCreation(OccurrenceableLink link) throws WTException;

	void approveCreation(OccurrenceableLink link, int count) throws WTException;

	void approveCreation(WTCollection links) throws WTException;

	void approveCreation(WTKeyedMap linkToCount) throws WTException;
}
