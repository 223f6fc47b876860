package wt.fc.collections;

import wt.services.ServiceFactory;
import wt.util.WTException;

public class CollectionsServerHelper
{
	public static final CollectionsManagerSvr manager = ServiceFactory.getService(CollectionsManagerSvr.class);

	public static void inflate(WTCollection collection) throws WTException
	{
		collection.inflate();
	}

	public static void inflate(WTKeyedMap map) throws WTException
	{
		CollectionsHelper.inflate(map);
	}
}
