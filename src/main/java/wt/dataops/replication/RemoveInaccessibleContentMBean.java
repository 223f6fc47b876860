package wt.dataops.replication;

import wt.util.WTException;

public interface RemoveInaccessibleContentMBean {

	void removeInaccessibleReplicatedContent(String siteString) throws WTException;
}
