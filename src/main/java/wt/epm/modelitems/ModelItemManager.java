package wt.epm.modelitems;

import java.util.Set;
import wt.epm.modelitems.link.ModelItemPartLink;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface ModelItemManager {

    WTValuedMap makeWorkable(ModelItemContainer container, WTSet modelItems) throws WTException;

    WTValuedMap makeWorkable(WTValuedMap map) throws WTException;

    WTValuedMap makeWorkableAndStore(WTValuedMap modelItemsMap, Set<ModelItemLink> modelItemLinks) throws WTException;

    WTValuedMap makeWorkableAndStore(WTValuedMap modelItemsMap, Set<ModelItemLink> modelItemLinks, Set<ModelItemPartLink> modelItemPartLinks) throws WTException;

    WTSet restoreOriginal(WTSet workingCopies) throws WTException;

    void removeModelItems(ModelItemContainer container, WTSet items) throws WTException;

    void removeModelItems(WTValuedMap routes) throws WTException;

    WTSet getModelItems(ModelItemContainer container) throws WTException;

    WTKeyedMap getModelItems(WTCollection containers) throws WTException;

    WTSet getModelItemLinks(ModelItem item) throws WTException;

    WTKeyedMap getModelItemLinks(WTCollection items) throws WTException;

    WTSet getModelItemContainers(ModelItem item) throws WTException;

    WTKeyedMap getAuthoringApplications(WTCollection modelItems) throws WTException;
}
