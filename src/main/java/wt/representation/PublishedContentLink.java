package wt.representation;

import wt.content.ContentHolder;
import wt.util.WTException;

public class PublishedContentLink extends _PublishedContentLink {

	static final long serialVersionUID = 1;

	public static PublishedContentLink newPublishedContentLink(ContentHolder holder, Representable representable) throws WTException {
		PublishedContentLink link = new PublishedContentLink();
		link.initialize(holder, representable);
		return link;
	}
}
