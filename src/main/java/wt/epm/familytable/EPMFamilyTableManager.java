package wt.epm.familytable;

import java.util.Collection;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContainer;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface EPMFamilyTableManager {

    WTKeyedMap getCompatibleFamilyTables(Collection docCollection, WTContainer container) throws WTException;

    WTCollection makeStandalone(WTCollection docCollection) throws WTException;
}
