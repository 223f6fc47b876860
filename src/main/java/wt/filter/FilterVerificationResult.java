package wt.filter;

import java.io.Serializable;

public class FilterVerificationResult implements Serializable {

	static final long serialVersionUID = 1;

	private final boolean valid;
	private final String message;

	public FilterVerificationResult(boolean valid, String message) {
		this.valid = valid;
		this.message = message;
	}

	public boolean isValid() {
		return valid;
	}

	public String getMessage() {
		return message;
	}
}
