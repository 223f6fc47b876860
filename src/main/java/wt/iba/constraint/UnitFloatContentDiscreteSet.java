package wt.iba.constraint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import wt.iba.value.AttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.UnitValueDefaultView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.units.Unit;
import wt.util.WTException;
import wt.util.WTMessage;

public class UnitFloatContentDiscreteSet extends UnitContentConstraint implements DiscreteSetConstraint, Externalizable {

	private static final String RESOURCE = "wt.iba.constraint.constraintResource";

	private static final String CLASSNAME = UnitFloatContentDiscreteSet.class.getName();

	static final long serialVersionUID = 1L;

	public static final long EXTERNALIZATION_VERSION_UID = -6392215384117140917L;

	private Vector discreteSet = new Vector();

	public UnitFloatContentDiscreteSet() {
	}

	public static UnitFloatContentDiscreteSet newUnitFloatContentDiscreteSet(Vector discreteSet) throws WTException {
		UnitFloatContentDiscreteSet set = new UnitFloatContentDiscreteSet();
		set.initialize(discreteSet);
		return set;
	}

	protected void initialize(Vector discreteSet) throws WTException {
		this.discreteSet = discreteSet;
	}

	public Vector getDiscreteSet() {
		return discreteSet;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(discreteSet);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
					+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		discreteSet = (Vector) input.readObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public String getShortDescription(Locale locale) {
		return WTMessage.getLocalizedMessage(RESOURCE, "ndsmsg0", setText(), locale);
	}

	public String getLongDescription(Locale locale) {
		return WTMessage.getLocalizedMessage(RESOURCE, "ndsmsg1", setText(), locale);
	}

	public String getDisplayName(Locale locale) {
		return WTMessage.getLocalizedMessage(RESOURCE, "ndsmsg2", setText(), locale);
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
		UnitDefView definition = ((UnitValueDefaultView) view).getUnitDefinition();
		String baseUnit = (definition == null || definition.getQuantityOfMeasureDefaultView() == null) ? null
				: definition.getQuantityOfMeasureDefaultView().getBaseUnit();
		for (Enumeration e = discreteSet.elements(); e.hasMoreElements();) {
			Object element = e.nextElement();
			if (element instanceof Unit && Math.abs(inBaseUnit((Unit) element, baseUnit) - value) <= Math.ulp(value) * 16) {
				return true;
			}
		}
		throw new IBAConstraintException(RESOURCE, "ndsmsg1", setText());
	}

	private static double inBaseUnit(Unit element, String baseUnit) throws IBAConstraintException {
		if (baseUnit == null || element.getUnits() == null || element.getUnits().trim().length() == 0) {
			return element.getValue();
		}
		try {
			return element.convert(baseUnit.trim()).getValue();
		} catch (WTException e) {
			throw new IBAConstraintException(e);
		}
	}

	private Object[] setText() {
		StringBuffer text = new StringBuffer();
		for (Enumeration e = discreteSet.elements(); e.hasMoreElements();) {
			Object element = e.nextElement();
			text.append(text.length() == 0 ? "" : ", ").append(((Unit) element).getValue() + " " + ((Unit) element).getUnits());
		}
		return new Object[] { text.toString() };
	}
}
