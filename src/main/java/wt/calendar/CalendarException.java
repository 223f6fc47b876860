package wt.calendar;

import wt.util.WTException;

public class CalendarException extends WTException {

	static final long serialVersionUID = 1;

	public CalendarException() {
		super();
	}

	public CalendarException(String message) {
		super(message);
	}

	public CalendarException(Throwable nested) {
		super(nested);
	}

	public CalendarException(String resource, String key, Object[] inserts) {
		super(resource, key, inserts);
	}
}
