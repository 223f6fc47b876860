package wt.content;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.util.WTException;

@GenAsBinaryLink(roleA = @GeneratedRole(name = _HttpOperationItem.CONTENT_ITEM_ROLE, type = ContentItem.class, owner = false),
		roleB = @GeneratedRole(name = _HttpOperationItem.HTTP_CONTENT_OPERATION_ROLE, type = HttpContentOperation.class))
public class HttpOperationItem extends _HttpOperationItem {

	static final long serialVersionUID = 1;

	public static HttpOperationItem newHttpOperationItem(ContentItem contentItem, HttpContentOperation operation) throws WTException {
		HttpOperationItem item = new HttpOperationItem();
		item.initialize(contentItem, operation);
		return item;
	}
}
