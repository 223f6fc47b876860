package wt.content;

import wt.util.WTException;

public class OpLink extends _OpLink {

	static final long serialVersionUID = 1;

	public static OpLink newOpLink(ContentHolder holder, HttpContentOperation operation) throws WTException {
		OpLink link = new OpLink();
		link.initialize(holder, operation);
		return link;
	}
}
