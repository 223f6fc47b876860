package wt.fc.manifest;

import wt.util.WTException;

public abstract class QueryLinkExistenceDirectiveDelegate {

	public abstract void processDirectives(Directive[] directives) throws WTException;
}
