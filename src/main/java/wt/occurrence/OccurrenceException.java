package wt.occurrence;

import wt.util.WTException;

public class OccurrenceException extends WTException {

	static final long serialVersionUID = 1;

	public OccurrenceException(String resource, String key, Object[] args) {
		super(resource, key, args);
	}
}
