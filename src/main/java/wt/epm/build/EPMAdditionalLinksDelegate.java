package wt.epm.build;

import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.util.WTException;

public interface EPMAdditionalLinksDelegate {

    WTKeyedMap getAdditionalLinks(WTSet buildRules) throws WTException;
}
