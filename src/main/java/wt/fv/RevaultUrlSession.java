package wt.fv;

import wt.scheduler.CountedHistory;

public class RevaultUrlSession extends CountedHistory {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = RevaultUrlSession.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
