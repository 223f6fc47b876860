package wt.workflow.forum;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface ForumService
{
	public WTKeyedMap getForumsMap(WTCollection subjects) throws WTException;

	public DiscussionForum findForum(Discussion discussion) throws WTException;
}
