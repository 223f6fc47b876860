package wt.folder;

import java.util.List;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedMap;
import wt.util.WTException;

interface FolderCache {

    WTValuedMap getChildToParentMap(WTCollection children, boolean read_only) throws WTException;

    WTList getSubFoldersByName(WTList parentNames, List childNames, boolean read_only) throws WTException;

    WTList getCabinetsByName(WTList parentNames, List childNames, boolean read_only) throws WTException;

    WTValuedMap getUserToCabinetMap(WTCollection users, boolean read_only) throws WTException;

    WTKeyedMap getContainerToCabinetMap(WTCollection containers, boolean excludePersonal, boolean read_only) throws WTException;

    WTKeyedMap getParentToSubFoldersMap(WTCollection parents, boolean read_only) throws WTException;
}
