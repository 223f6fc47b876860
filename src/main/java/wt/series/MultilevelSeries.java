package wt.series;

import java.util.ArrayList;
import java.util.List;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class MultilevelSeries extends Series {

	static final long serialVersionUID = 1;

	private ArrayList<Series> levels = new ArrayList<Series>();

	protected MultilevelSeries() {
		levels.add(newLevel(1));
	}

	public static MultilevelSeries newMultilevelSeries(String className) throws SeriesException {
		Series series = Series.newSeries(className);
		if (!(series instanceof MultilevelSeries))
			throw new SeriesVersionSchemeMismatchException("33", new Object[] { series.getUniqueSeriesName(), className });
		return (MultilevelSeries) series;
	}

	public static MultilevelSeries newMultilevelSeries(String className, String value) throws SeriesException {
		MultilevelSeries series = newMultilevelSeries(className);
		series.setValueWithValidation(value, value == null ? 0 : series.split(value).length);
		return series;
	}

	public static MultilevelSeries newMultilevelSeries(String className, String value, Integer level) throws WTException {
		MultilevelSeries series = newMultilevelSeries(className);
		series.setValueWithValidation(value, level.intValue());
		return series;
	}

	public static MultilevelSeries newMultiLevelSeriesFromSeriesName(String seriesName) throws WTException {
		Series series = Series.newSeriesFromSeriesName(seriesName, MultilevelSeries.class.getName());
		if (!(series instanceof MultilevelSeries))
			throw new SeriesVersionSchemeMismatchException("33", new Object[] { seriesName, MultilevelSeries.class.getName() });
		return (MultilevelSeries) series;
	}

	protected abstract Series newLevel(int level);

	protected abstract String getLevelDelimiter();

	public Integer getLevel() {
		return Integer.valueOf(levels.size());
	}

	public void toLeft() throws WTPropertyVetoException, SeriesLevelOutOfBoundsException {
		if (levels.size() == 1)
			throw new SeriesLevelOutOfBoundsException("32", new Object[] { getUniqueSeriesName(), Integer.valueOf(0) });
		levels.remove(levels.size() - 1);
	}

	public void toRight() throws WTPropertyVetoException, SeriesLevelOutOfBoundsException {
		Series next = newLevel(levels.size() + 1);
		if (next == null)
			throw new SeriesLevelOutOfBoundsException("32", new Object[] { getUniqueSeriesName(), Integer.valueOf(levels.size() + 1) });
		levels.add(next);
	}

	public void setValueWithValidation(String value, int level) throws SeriesVersionSchemeMismatchException {
		String[] parts = value == null ? new String[0] : split(value);
		if (level < 1 || parts.length != level)
			throw new SeriesVersionSchemeMismatchException("30", new Object[] { value, getUniqueSeriesName() });
		List<Series> values = new ArrayList<Series>();
		for (int i = 0; i < parts.length; i++) {
			Series s = newLevel(i + 1);
			if (s == null)
				throw new SeriesVersionSchemeMismatchException("30", new Object[] { value, getUniqueSeriesName() });
			s.setValidValue(parts[i]);
			values.add(s);
		}
		levels = new ArrayList<Series>(values);
	}

	private String[] split(String value) {
		return value.split(java.util.regex.Pattern.quote(getLevelDelimiter()), -1);
	}

	private Series last() {
		return levels.get(levels.size() - 1);
	}

	public String getValue() {
		StringBuilder value = new StringBuilder();
		for (Series s : levels) {
			if (value.length() > 0)
				value.append(getLevelDelimiter());
			value.append(s.getValue());
		}
		return value.toString();
	}

	public String getSortValue() {
		StringBuilder sortValue = new StringBuilder();
		for (Series s : levels)
			sortValue.append(String.format("%08d", Integer.valueOf(s.positionOf(s.getValue()) + 1)));
		return sortValue.toString();
	}

	public void increment() throws WTPropertyVetoException, SeriesIncrementOutOfBoundsException {
		last().increment();
	}

	public void reset() throws WTPropertyVetoException {
		last().reset();
	}

	public boolean lessThan(Series other) {
		if (!(other instanceof MultilevelSeries))
			return levels.get(0).lessThan(other);
		List<Series> o = ((MultilevelSeries) other).levels;
		for (int i = 0; i < levels.size() && i < o.size(); i++) {
			if (levels.get(i).lessThan(o.get(i)))
				return true;
			if (o.get(i).lessThan(levels.get(i)))
				return false;
		}
		return levels.size() < o.size();
	}

	protected String valueAt(int position) {
		return last().valueAt(position);
	}

	protected int positionOf(String value) {
		return last().positionOf(value);
	}

	public Object clone() throws CloneNotSupportedException {
		MultilevelSeries copy = (MultilevelSeries) super.clone();
		copy.levels = new ArrayList<Series>();
		for (Series s : levels)
			copy.levels.add((Series) s.clone());
		return copy;
	}
}
