package com.ptc.core.meta.common;

import java.io.Serializable;
import java.math.BigDecimal;

public class FloatingPoint implements Comparable<FloatingPoint>, Serializable
{
	private double value;
	private int precision;

	public FloatingPoint()
	{
	}

	public FloatingPoint(double value, int precision)
	{
		this.value = value;
		this.precision = precision;
	}

	public double getValue()
	{
		return value;
	}

	public int getPrecision()
	{
		return precision;
	}

	public static FloatingPoint valueOf(String text)
	{
		BigDecimal number = new BigDecimal(text.trim());
		return new FloatingPoint(number.doubleValue(), number.precision());
	}

	@Override
	public int compareTo(FloatingPoint other)
	{
		return Double.compare(value, other.value);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof FloatingPoint && ((FloatingPoint) other).value == value
				&& ((FloatingPoint) other).precision == precision;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(value) * 31 + precision;
	}

	@Override
	public String toString()
	{
		return Double.toString(value);
	}
}
