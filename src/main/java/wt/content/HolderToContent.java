package wt.content;

import wt.util.WTException;

public class HolderToContent extends _HolderToContent {

	static final long serialVersionUID = 1;

	public static HolderToContent newHolderToContent(ContentHolder theContentHolder, ContentItem theContentItem)
			throws WTException {
		HolderToContent instance = new HolderToContent();
		instance.initialize(theContentHolder, theContentItem);
		return instance;
	}
}
