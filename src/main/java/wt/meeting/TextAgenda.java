package wt.meeting;

import wt.util.WTException;

public class TextAgenda extends _TextAgenda {

	static final long serialVersionUID = 1;

	public static TextAgenda newTextAgenda() throws WTException {
		TextAgenda instance = new TextAgenda();
		instance.initialize();
		return instance;
	}
}
