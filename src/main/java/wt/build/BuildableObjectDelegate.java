package wt.build;

import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public interface BuildableObjectDelegate {

	WTCollection processBuildableObjects(WTCollection buildableObjects, KeyedEvent event) throws WTException;

	WTCollection processIBAHolders(WTCollection ibaHolders, KeyedEvent event) throws WTException;

	WTCollection processChoices(WTCollection links, KeyedEvent event) throws WTException;
}
