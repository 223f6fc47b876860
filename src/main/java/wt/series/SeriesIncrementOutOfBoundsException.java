package wt.series;

public class SeriesIncrementOutOfBoundsException extends SeriesException {

	public SeriesIncrementOutOfBoundsException(String key, Object[] textInserts) {
		super(key, textInserts);
	}
}
