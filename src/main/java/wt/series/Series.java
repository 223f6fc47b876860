package wt.series;

import java.io.Serializable;

import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public abstract class Series implements Cloneable, Serializable {

	static final long serialVersionUID = 1;

	private int position;

	public static Series newSeries(String className) throws SeriesException {
		String seriesName;
		try {
			seriesName = WTProperties.getLocalProperties().getProperty("wt.series." + className,
					"wt.vc.VersionIdentifier".equals(className) ? HarvardSeries.class.getName() : IntegerSeries.class.getName());
		}
		catch (java.io.IOException e) {
			throw new SeriesException(e);
		}
		return newSeriesFromSeriesName(seriesName, className);
	}

	static Series newSeriesFromSeriesName(String seriesName, String className) throws SeriesException {
		try {
			return (Series) Class.forName(seriesName).asSubclass(Series.class).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException e) {
			throw new SeriesVersionSchemeMismatchException("33", new Object[] { seriesName, className });
		}
	}

	public String getUniqueSeriesName() {
		return getClass().getName();
	}

	public String getValue() {
		return valueAt(position);
	}

	public void increment() throws WTPropertyVetoException, SeriesIncrementOutOfBoundsException {
		if (valueAt(position + 1) == null)
			throw new SeriesIncrementOutOfBoundsException("31", new Object[] { getUniqueSeriesName(), getValue() });
		position++;
	}

	public void reset() throws WTPropertyVetoException {
		position = 0;
	}

	public boolean lessThan(Series other) {
		return position < other.position;
	}

	public boolean greaterThan(Series other) {
		return other.lessThan(this);
	}

	void setValidValue(String value) throws SeriesVersionSchemeMismatchException {
		int p = value == null ? -1 : positionOf(value);
		if (p < 0)
			throw new SeriesVersionSchemeMismatchException("30", new Object[] { value, getUniqueSeriesName() });
		position = p;
	}

	protected abstract String valueAt(int position);

	protected abstract int positionOf(String value);

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && String.valueOf(getValue()).equals(((Series) other).getValue());
	}

	public int hashCode() {
		return String.valueOf(getValue()).hashCode();
	}

	public String toString() {
		return getValue();
	}
}
