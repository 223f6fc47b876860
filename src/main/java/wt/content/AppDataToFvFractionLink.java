package wt.content;

import wt.util.WTException;

public class AppDataToFvFractionLink extends _AppDataToFvFractionLink {

	static final long serialVersionUID = 1;

	public static AppDataToFvFractionLink newAppDataToFvFractionLink(ApplicationData applicationData, FvFraction fraction) throws WTException {
		AppDataToFvFractionLink link = new AppDataToFvFractionLink();
		link.initialize(applicationData, fraction);
		return link;
	}
}
