package wt.facade.dataops.objectcol;

import wt.fc.collections.WTCollection;

public interface BaseCollectionGraph extends WTCollection {
}
