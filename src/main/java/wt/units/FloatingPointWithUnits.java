package wt.units;

import java.io.Serializable;
import java.math.BigDecimal;

public class FloatingPointWithUnits implements Comparable<FloatingPointWithUnits>, Serializable
{
	private final Unit unit;

	public FloatingPointWithUnits(Unit unit)
	{
		this.unit = unit;
	}

	public double getValue()
	{
		return unit.getValue();
	}

	public String getUnits()
	{
		return unit.getUnits();
	}

	public int getPrecision()
	{
		return unit.getSigFigs();
	}

	public static FloatingPointWithUnits valueOf(String text)
	{
		String trimmed = text.trim();
		int space = trimmed.indexOf(' ');
		BigDecimal number = new BigDecimal(space < 0 ? trimmed : trimmed.substring(0, space));
		String units = space < 0 ? "" : trimmed.substring(space + 1).trim();
		return new FloatingPointWithUnits(new Unit(number.doubleValue(), number.precision(), units));
	}

	@Override
	public int compareTo(FloatingPointWithUnits other)
	{
		return Double.compare(getValue(), other.getValue());
	}

	@Override
	public String toString()
	{
		return getValue() + " " + getUnits();
	}
}
