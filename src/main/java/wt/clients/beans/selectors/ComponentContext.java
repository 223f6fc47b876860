package wt.clients.beans.selectors;

import java.io.Serializable;

public class ComponentContext implements Serializable {

	static final long serialVersionUID = 1;

	private int mode;
	private int maxTextFieldLength;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMaxTextFieldLength() {
		return maxTextFieldLength;
	}

	public void setMaxTextFieldLength(int maxTextFieldLength) {
		this.maxTextFieldLength = maxTextFieldLength;
	}
}
