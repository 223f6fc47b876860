package wt.meeting;

import wt.util.WTException;

public class TraditionalMeeting extends _TraditionalMeeting {

	static final long serialVersionUID = 1;

	public static TraditionalMeeting newTraditionalMeeting() throws WTException {
		TraditionalMeeting instance = new TraditionalMeeting();
		instance.initialize();
		return instance;
	}
}
