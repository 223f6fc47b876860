package wt.shadow.delegates;

import java.util.HashMap;
import java.util.HashSet;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

public interface ShadowDelegate {

	HashMap computeFreshnessNumber(HashSet<Long> objectIds, String className) throws WTException;

	HashMap computeFreshnessNumber(WTCollection objectReferences, String className) throws WTException;
}
