package wt.meeting;

import wt.util.WTException;

public class TemplatedMinutes extends Minutes {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = TemplatedMinutes.class.getName();

	public static TemplatedMinutes newTemplatedMinutes() throws WTException {
		TemplatedMinutes instance = new TemplatedMinutes();
		instance.initialize();
		return instance;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
