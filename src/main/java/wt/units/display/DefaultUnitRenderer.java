package wt.units.display;

import java.math.BigDecimal;
import java.math.MathContext;

import wt.units.IncompatibleUnitsException;
import wt.units.Unit;
import wt.units.UnitFormatException;

public class DefaultUnitRenderer
{
	private int displayDigits;

	public int getDisplayDigits()
	{
		return displayDigits;
	}

	public void setDisplayDigits(int displayDigits)
	{
		this.displayDigits = displayDigits;
	}

	public String renderValue(Unit unit, DefaultUnitDisplayInfo displayInfo) throws IncompatibleUnitsException, UnitFormatException
	{
		String target = (displayInfo == null) ? null : displayInfo.getDisplayUnitString();
		Unit shown = (target == null || target.trim().length() == 0) ? unit : unit.convert(target.trim());
		int digits = (displayDigits > 0) ? displayDigits : shown.getSigFigs();
		BigDecimal number = new BigDecimal(shown.getValue());
		if (digits > 0)
		{
			number = number.round(new MathContext(digits));
			if (number.signum() != 0 && number.precision() < digits)
				number = number.setScale(number.scale() + digits - number.precision());
		}
		String units = shown.getUnits();
		return (units == null || units.length() == 0) ? number.toPlainString() : number.toPlainString() + " " + units;
	}
}
