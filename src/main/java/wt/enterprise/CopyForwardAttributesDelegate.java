package wt.enterprise;

import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

public interface CopyForwardAttributesDelegate {

	void copyForwardIBAValues(WTKeyedMap map) throws WTException;
}
