package wt.content;

import wt.util.WTException;

public class StreamedToFvFractionLink extends _StreamedToFvFractionLink {

	static final long serialVersionUID = 1;

	public static StreamedToFvFractionLink newStreamedToFvFractionLink(Streamed streamed, FvFraction fraction) throws WTException {
		StreamedToFvFractionLink link = new StreamedToFvFractionLink();
		link.initialize(streamed, fraction);
		return link;
	}
}
