package wt.viewmarkup;

import wt.util.WTException;

public class TheMarkUpTheViewable extends _TheMarkUpTheViewable {

	static final long serialVersionUID = 1;

	public static TheMarkUpTheViewable newTheMarkUpTheViewable(MarkUp markUp, Viewable viewable) throws WTException {
		TheMarkUpTheViewable link = new TheMarkUpTheViewable();
		link.initialize(markUp, viewable);
		return link;
	}
}
