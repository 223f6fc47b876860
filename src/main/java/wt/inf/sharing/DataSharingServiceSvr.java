package wt.inf.sharing;

import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContainer;
import wt.util.WTException;

public interface DataSharingServiceSvr {

    void emitSharingEvent(String eventType, WTCollection shareMaps) throws WTException;

    SharedContainerMap setAccessControl(SharedContainerMap map, WTContainer container, Persistable obj) throws WTException;

    void switchShares(WTValuedMap newToOldMap) throws WTException;
}
