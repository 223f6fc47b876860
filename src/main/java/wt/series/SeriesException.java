package wt.series;

import wt.util.WTException;

public class SeriesException extends WTException {

	private static final String RESOURCE = "wt.series.seriesResource";

	public SeriesException(String key, Object[] textInserts) {
		super(RESOURCE, key, textInserts);
	}

	public SeriesException(Throwable nestedThrowable) {
		super(nestedThrowable);
	}
}
