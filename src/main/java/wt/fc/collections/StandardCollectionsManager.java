package wt.fc.collections;

import java.io.Serializable;

import wt.services.StandardManager;
import wt.util.WTException;

public class StandardCollectionsManager extends StandardManager implements CollectionsManager, CollectionsManagerSvr, Serializable {

	private static final String CLASSNAME = StandardCollectionsManager.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardCollectionsManager newStandardCollectionsManager() throws WTException {
		StandardCollectionsManager instance = new StandardCollectionsManager();
		instance.initialize();
		return instance;
	}

	public WTCollection refresh(WTCollection collection) throws WTException {
		return refresh(collection, RefreshSpec.DEFAULT);
	}

	public WTCollection refresh(WTCollection collection, RefreshSpec spec) throws WTException {
		RefreshHelper.refresh(collection, spec);
		return collection;
	}

	public void restore(WTCollection collection) throws WTException {
		RefreshHelper.refresh(collection, RefreshSpec.DEFAULT);
	}

	public WTKeyedMap refresh(WTKeyedMap map) throws WTException {
		return refresh(map, RefreshSpec.DEFAULT);
	}

	public WTKeyedMap refresh(WTKeyedMap map, RefreshSpec spec) throws WTException {
		RefreshHelper.refresh(map.wtKeySet(), spec);
		return map;
	}
}
