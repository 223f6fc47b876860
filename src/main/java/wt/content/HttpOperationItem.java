package wt.content;

import wt.util.WTException;

public class HttpOperationItem extends _HttpOperationItem {

	static final long serialVersionUID = 1;

	public static HttpOperationItem newHttpOperationItem(ContentItem contentItem, HttpContentOperation operation) throws WTException {
		HttpOperationItem item = new HttpOperationItem();
		item.initialize(contentItem, operation);
		return item;
	}
}
