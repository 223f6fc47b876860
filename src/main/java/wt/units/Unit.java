package wt.units;

import java.io.Serializable;
import java.math.BigDecimal;

public class Unit implements Serializable
{
	private final double value;
	private final int sigFigs;
	private final String units;

	public Unit(double value, int sigFigs, String units)
	{
		this.value = value;
		this.sigFigs = sigFigs;
		this.units = units;
	}

	public Unit(double value, String units)
	{
		this(value, new BigDecimal(Double.toString(value)).stripTrailingZeros().precision(), units);
	}

	public double getValue()
	{
		return value;
	}

	public int getSigFigs()
	{
		return sigFigs;
	}

	public String getUnits()
	{
		return units;
	}
}
