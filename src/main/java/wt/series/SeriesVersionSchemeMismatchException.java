package wt.series;

public class SeriesVersionSchemeMismatchException extends SeriesException {

	public SeriesVersionSchemeMismatchException(String key, Object[] textInserts) {
		super(key, textInserts);
	}
}
