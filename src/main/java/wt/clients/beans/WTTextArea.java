package wt.clients.beans;

import java.awt.TextArea;

public class WTTextArea extends TextArea {

	public WTTextArea() {
		super("", 0, 0, SCROLLBARS_VERTICAL_ONLY);
	}
}
