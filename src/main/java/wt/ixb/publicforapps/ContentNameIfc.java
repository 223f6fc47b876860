package wt.ixb.publicforapps;

import wt.content.ContentItem;
import wt.util.WTException;

public interface ContentNameIfc {

	public String getName(ContentItem item) throws WTException;

	public boolean hasSubFolders(ContentItem item) throws WTException;
}
