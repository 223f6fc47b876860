package wt.meeting;

import wt.util.WTException;

public class TextMinutes extends _TextMinutes {

	static final long serialVersionUID = 1;

	public static TextMinutes newTextMinutes() throws WTException {
		TextMinutes instance = new TextMinutes();
		instance.initialize();
		return instance;
	}
}
