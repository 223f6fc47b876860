package com.ptc.core.meta.common;

import java.io.Serializable;

public class Ratio implements Comparable<Ratio>, Serializable
{
	private final double value;
	private final double denominator;

	public Ratio(double value, double denominator)
	{
		this.value = value;
		this.denominator = denominator;
	}

	public double getValue()
	{
		return value;
	}

	public double getDenominator()
	{
		return denominator;
	}

	public static Ratio valueOf(String text)
	{
		String trimmed = text.trim();
		int slash = trimmed.indexOf('/');
		if (slash < 0)
			return new Ratio(Double.parseDouble(trimmed), 1.0);
		return new Ratio(Double.parseDouble(trimmed.substring(0, slash).trim()),
				Double.parseDouble(trimmed.substring(slash + 1).trim()));
	}

	@Override
	public int compareTo(Ratio other)
	{
		return Double.compare(value / denominator, other.value / other.denominator);
	}

	@Override
	public String toString()
	{
		return value + "/" + denominator;
	}
}
