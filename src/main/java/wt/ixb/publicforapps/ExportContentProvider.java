package wt.ixb.publicforapps;

import java.io.InputStream;

import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.util.WTException;

public interface ExportContentProvider {

	public InputStream getContentStream(ContentHolder holder, ContentItem item) throws WTException;
}
