package wt.fc.collections;

import wt.util.WTException;

public interface CollectionsManager
{
    WTCollection refresh( WTCollection collection ) throws WTException;

    WTCollection refresh( WTCollection collection, RefreshSpec spec ) throws WTException;

    WTKeyedMap refresh( WTKeyedMap map ) throws WTException;

    WTKeyedMap refresh( WTKeyedMap map, RefreshSpec spec ) throws WTException;
}
