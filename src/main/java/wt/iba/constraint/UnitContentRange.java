package wt.iba.constraint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import wt.iba.value.AttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.UnitValueDefaultView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.units.Unit;
import wt.util.WTException;
import wt.util.WTMessage;

public class UnitContentRange extends UnitContentConstraint implements Externalizable {

	private static final String RESOURCE = "wt.iba.constraint.constraintResource";

	private static final String CLASSNAME = UnitContentRange.class.getName();

	static final long serialVersionUID = 1L;

	public static final long EXTERNALIZATION_VERSION_UID = 7036285307581133764L;

	private Unit minimum;

	private Unit maximum;

	public UnitContentRange() {
	}

	public static UnitContentRange newUnitContentRange(Unit minimum, Unit maximum) throws WTException {
		UnitContentRange range = new UnitContentRange();
		range.initialize(minimum, maximum);
		return range;
	}

	protected void initialize(Unit minimum, Unit maximum) throws WTException {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public Unit getMinimum() {
		return minimum;
	}

	public Unit getMaximum() {
		return maximum;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(minimum);
		output.writeObject(maximum);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
					+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		minimum = (Unit) input.readObject();
		maximum = (Unit) input.readObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public String getShortDescription(Locale locale) {
		return WTMessage.getLocalizedMessage(RESOURCE, "rngmsg0", rangeText(), locale);
	}

	public String getLongDescription(Locale locale) {
		return WTMessage.getLocalizedMessage(RESOURCE, "rngmsg1", rangeText(), locale);
	}

	public String getDisplayName(Locale locale) {
		return WTMessage.getLocalizedMessage(RESOURCE, "rngmsg2", rangeText(), locale);
	}

	public boolean isAddValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView) throws IBAConstraintException {
		dumpState("isAddValueValid()", abstValueView);
		return checkValue(abstValueView);
	}

	public boolean isUpdateValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView) throws IBAConstraintException {
		dumpState("isUpdateValueValid()", abstValueView);
		return checkValue(abstValueView);
	}

	public boolean isDeleteValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView) throws IBAConstraintException {
		dumpState("isDeleteValueValid()", abstValueView);
		return true;
	}

	public boolean isValueValid(AttributeContainer attrContainer, AbstractValueView abstractValueView) throws IBAConstraintException {
		dumpState("isValueValid()", abstractValueView);
		return checkValue(abstractValueView);
	}

	private boolean checkValue(AbstractValueView view) throws IBAConstraintException {
		if (!(view instanceof UnitValueDefaultView) || view.getState() == 4) {
			return true;
		}
		double value = ((UnitValueDefaultView) view).getValue();
		String baseUnit = baseUnit((UnitValueDefaultView) view);
		if ((minimum != null && value < inBaseUnit(minimum, baseUnit)) || (maximum != null && value > inBaseUnit(maximum, baseUnit))) {
			throw new IBAConstraintException(RESOURCE, "rngmsg1", rangeText());
		}
		return true;
	}

	private static String baseUnit(UnitValueDefaultView view) {
		UnitDefView definition = view.getUnitDefinition();
		return (definition == null || definition.getQuantityOfMeasureDefaultView() == null) ? null
				: definition.getQuantityOfMeasureDefaultView().getBaseUnit();
	}

	private static double inBaseUnit(Unit limit, String baseUnit) throws IBAConstraintException {
		if (baseUnit == null || limit.getUnits() == null || limit.getUnits().trim().length() == 0) {
			return limit.getValue();
		}
		try {
			return limit.convert(baseUnit.trim()).getValue();
		} catch (WTException e) {
			throw new IBAConstraintException(e);
		}
	}

	private Object[] rangeText() {
		return new Object[] { "[" + (minimum == null ? "" : minimum.getValue() + " " + minimum.getUnits()) + ", " + (maximum == null ? "" : maximum.getValue() + " " + maximum.getUnits()) + "]" };
	}
}
