package wt.units;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class Unit implements Serializable
{
	private static final String RESOURCE = "wt.units.unitsResource";

	private static final int DIMENSIONS = 8;

	private static final Map<String, Measure> UNITS = new HashMap<String, Measure>();

	private static final Map<String, Double> PREFIXES = new HashMap<String, Double>();

	private static final Pattern TERM = Pattern.compile("([^\\d^+-]+)\\^?(-?\\d+)?|(\\d+(?:\\.\\d+)?(?:[eE]-?\\d+)?)");

	static
	{
		String[] prefixes = { "Y", "Z", "E", "P", "T", "G", "M", "k", "h", "da", "d", "c", "m", "u", "\u00b5", "n", "p", "f", "a", "z", "y" };
		double[] factors = { 1e24, 1e21, 1e18, 1e15, 1e12, 1e9, 1e6, 1e3, 1e2, 1e1, 1e-1, 1e-2, 1e-3, 1e-6, 1e-6, 1e-9, 1e-12, 1e-15, 1e-18, 1e-21, 1e-24 };
		for (int i = 0; i < prefixes.length; i++)
			PREFIXES.put(prefixes[i], factors[i]);

		// dimensions: length, mass, time, current, temperature, amount, luminous intensity, angle
		unit("m", 1, true, 1, 0, 0, 0, 0, 0, 0, 0);
		unit("g", 1e-3, true, 0, 1, 0, 0, 0, 0, 0, 0);
		unit("s", 1, true, 0, 0, 1, 0, 0, 0, 0, 0);
		unit("A", 1, true, 0, 0, 0, 1, 0, 0, 0, 0);
		unit("K", 1, true, 0, 0, 0, 0, 1, 0, 0, 0);
		unit("mol", 1, true, 0, 0, 0, 0, 0, 1, 0, 0);
		unit("cd", 1, true, 0, 0, 0, 0, 0, 0, 1, 0);
		unit("rad", 1, true, 0, 0, 0, 0, 0, 0, 0, 1);
		unit("sr", 1, true, 0, 0, 0, 0, 0, 0, 0, 2);
		unit("Hz", 1, true, 0, 0, -1, 0, 0, 0, 0, 0);
		unit("N", 1, true, 1, 1, -2, 0, 0, 0, 0, 0);
		unit("Pa", 1, true, -1, 1, -2, 0, 0, 0, 0, 0);
		unit("J", 1, true, 2, 1, -2, 0, 0, 0, 0, 0);
		unit("W", 1, true, 2, 1, -3, 0, 0, 0, 0, 0);
		unit("C", 1, true, 0, 0, 1, 1, 0, 0, 0, 0);
		unit("V", 1, true, 2, 1, -3, -1, 0, 0, 0, 0);
		unit("F", 1, true, -2, -1, 4, 2, 0, 0, 0, 0);
		unit("ohm", 1, true, 2, 1, -3, -2, 0, 0, 0, 0);
		unit("\u03a9", 1, true, 2, 1, -3, -2, 0, 0, 0, 0);
		unit("S", 1, true, -2, -1, 3, 2, 0, 0, 0, 0);
		unit("Wb", 1, true, 2, 1, -2, -1, 0, 0, 0, 0);
		unit("T", 1, true, 0, 1, -2, -1, 0, 0, 0, 0);
		unit("H", 1, true, 2, 1, -2, -2, 0, 0, 0, 0);
		unit("L", 1e-3, true, 3, 0, 0, 0, 0, 0, 0, 0);
		unit("l", 1e-3, true, 3, 0, 0, 0, 0, 0, 0, 0);
		unit("bar", 1e5, true, -1, 1, -2, 0, 0, 0, 0, 0);
		unit("min", 60, false, 0, 0, 1, 0, 0, 0, 0, 0);
		unit("h", 3600, false, 0, 0, 1, 0, 0, 0, 0, 0);
		unit("hr", 3600, false, 0, 0, 1, 0, 0, 0, 0, 0);
		unit("d", 86400, false, 0, 0, 1, 0, 0, 0, 0, 0);
		unit("in", 0.0254, false, 1, 0, 0, 0, 0, 0, 0, 0);
		unit("ft", 0.3048, false, 1, 0, 0, 0, 0, 0, 0, 0);
		unit("yd", 0.9144, false, 1, 0, 0, 0, 0, 0, 0, 0);
		unit("mi", 1609.344, false, 1, 0, 0, 0, 0, 0, 0, 0);
		unit("lb", 0.45359237, false, 0, 1, 0, 0, 0, 0, 0, 0);
		unit("lbm", 0.45359237, false, 0, 1, 0, 0, 0, 0, 0, 0);
		unit("oz", 0.028349523125, false, 0, 1, 0, 0, 0, 0, 0, 0);
		unit("lbf", 4.4482216152605, false, 1, 1, -2, 0, 0, 0, 0, 0);
		unit("psi", 6894.757293168, false, -1, 1, -2, 0, 0, 0, 0, 0);
		unit("atm", 101325, false, -1, 1, -2, 0, 0, 0, 0, 0);
		unit("deg", Math.PI / 180, false, 0, 0, 0, 0, 0, 0, 0, 1);
		unit("%", 0.01, false, 0, 0, 0, 0, 0, 0, 0, 0);
	}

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

	public Unit(String value, String units)
	{
		this(new BigDecimal(value.trim()).doubleValue(), new BigDecimal(value.trim()).precision(), units);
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

	public boolean compatible(String otherUnits) throws UnitFormatException
	{
		return Arrays.equals(measure(units).dimensions, measure(otherUnits).dimensions);
	}

	public Unit convert(String targetUnits) throws IncompatibleUnitsException, UnitFormatException
	{
		Measure from = measure(units);
		Measure to = measure(targetUnits);
		if (!Arrays.equals(from.dimensions, to.dimensions))
			throw new IncompatibleUnitsException(RESOURCE, unitsResource.INCOMPATIBLE_UNITS, new Object[] { units, targetUnits });
		return new Unit(value * from.factor / to.factor, sigFigs, targetUnits);
	}

	private static void unit(String symbol, double factor, boolean prefixable, int... dimensions)
	{
		UNITS.put(symbol, new Measure(factor, dimensions, prefixable));
	}

	private static Measure measure(String expression) throws UnitFormatException
	{
		Measure result = new Measure(1, new int[DIMENSIONS], false);
		if (expression == null)
			return result;
		int sign = 1;
		int start = 0;
		String text = expression.trim();
		for (int i = 0; i <= text.length(); i++)
		{
			char c = (i < text.length()) ? text.charAt(i) : '*';
			if (c != '*' && c != '/' && c != ' ' && c != '\u00b7')
				continue;
			String term = text.substring(start, i);
			if (term.length() > 0)
			{
				result.multiply(term(term, expression), sign);
				sign = 1;
			}
			if (c == '/')
				sign = -1;
			start = i + 1;
		}
		return result;
	}

	private static Measure term(String term, String expression) throws UnitFormatException
	{
		Matcher matcher = TERM.matcher(term);
		if (!matcher.matches())
			throw new UnitFormatException(RESOURCE, unitsResource.UNKNOWN_UNIT, new Object[] { term, expression });
		if (matcher.group(3) != null)
			return new Measure(Double.parseDouble(matcher.group(3)), new int[DIMENSIONS], false);
		Measure base = symbol(matcher.group(1));
		if (base == null)
			throw new UnitFormatException(RESOURCE, unitsResource.UNKNOWN_UNIT, new Object[] { term, expression });
		Measure result = new Measure(1, new int[DIMENSIONS], false);
		result.multiply(base, (matcher.group(2) == null) ? 1 : Integer.parseInt(matcher.group(2)));
		return result;
	}

	private static Measure symbol(String symbol)
	{
		Measure measure = UNITS.get(symbol);
		if (measure != null)
			return measure;
		for (Map.Entry<String, Double> prefix : PREFIXES.entrySet())
		{
			if (symbol.length() > prefix.getKey().length() && symbol.startsWith(prefix.getKey()))
			{
				Measure base = UNITS.get(symbol.substring(prefix.getKey().length()));
				if (base != null && base.prefixable)
					return new Measure(prefix.getValue() * base.factor, base.dimensions, false);
			}
		}
		return null;
	}

	private static final class Measure
	{
		private double factor;
		private final int[] dimensions;
		private final boolean prefixable;

		Measure(double factor, int[] dimensions, boolean prefixable)
		{
			this.factor = factor;
			this.dimensions = dimensions;
			this.prefixable = prefixable;
		}

		void multiply(Measure other, int power)
		{
			factor *= Math.pow(other.factor, power);
			for (int i = 0; i < DIMENSIONS; i++)
				dimensions[i] += other.dimensions[i] * power;
		}
	}
}
