package wt.series;

public class SeriesLevelOutOfBoundsException extends SeriesException {

	public SeriesLevelOutOfBoundsException(String key, Object[] textInserts) {
		super(key, textInserts);
	}
}
