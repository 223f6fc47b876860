package wt.delta;

import java.util.HashMap;
import java.util.Set;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface ShadowManager {

    public WTValuedMap registerObjects(DeltaType deltaType) throws WTException;

    public void commitRegistration() throws WTPropertyVetoException, WTException;

    public WTValuedMap registerDeletedObjects(WTCollection deletedObjects) throws WTException;

    public HashMap<DeltaType, WTCollection> registerEmbeddedObjects(WTKeyedMap masterEmbedded, Set<String> classNames)
            throws WTException, WTPropertyVetoException;
}
