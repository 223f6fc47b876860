package wt.epm.build;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

public interface EPMBuildIBADelegate {

    WTCollection updateModelAttributesOnMaster(WTCollection rules) throws WTException;

    WTCollection updateModelAttributes(WTCollection rules) throws WTException;

    WTKeyedMap getAttributesToPublishOnMaster(WTCollection rules) throws WTException;

    WTKeyedMap getAttributesToPublishOnTarget(WTCollection rules) throws WTException;

    WTKeyedMap getAttributesToPublishOnLink(WTCollection rules, WTKeyedMap usesLink2Links) throws WTException;

    WTKeyedMap getAttributesToPublishOnOccurrence(WTCollection rules, WTKeyedMap memberLink2Occurrence) throws WTException;
}
