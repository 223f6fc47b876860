package wt.fc.collections;

import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface CollectionsManager
{
    WTCollection refresh( WTCollection collection ) throws WTException;

    WTCollection refresh( WTCollection collection, RefreshSpec spec ) throws WTException;

    WTKeyedMap refresh( WTKeyedMap map ) throws WTException;

    WTKeyedMap refresh( WTKeyedMap map, RefreshSpec spec ) throws WTException;
}
