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
import wt.iba.value.litevalue.IntegerValueDefaultView;
import wt.util.WTException;
import wt.util.WTMessage;

public class IntegerContentDiscreteSet extends IntegerContentConstraint implements DiscreteSetConstraint, Externalizable {

	private static final String RESOURCE = "wt.iba.constraint.constraintResource";

	private static final String CLASSNAME = IntegerContentDiscreteSet.class.getName();

	static final long serialVersionUID = 1L;

	public static final long EXTERNALIZATION_VERSION_UID = 5533081650183452209L;

	private Vector discreteSet = new Vector();

	public IntegerContentDiscreteSet() {
	}

	public static IntegerContentDiscreteSet newIntegerContentDiscreteSet(Vector discreteSet) throws WTException {
		IntegerContentDiscreteSet set = new IntegerContentDiscreteSet();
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
		if (!(view instanceof IntegerValueDefaultView) || view.getState() == 4) {
			return true;
		}
		long value = ((IntegerValueDefaultView) view).getValue();
		for (Enumeration e = discreteSet.elements(); e.hasMoreElements();) {
			Object element = e.nextElement();
			if (((Number) element).longValue() == value) {
				return true;
			}
		}
		throw new IBAConstraintException(RESOURCE, "ndsmsg1", setText());
	}

	private Object[] setText() {
		StringBuffer text = new StringBuffer();
		for (Enumeration e = discreteSet.elements(); e.hasMoreElements();) {
			Object element = e.nextElement();
			text.append(text.length() == 0 ? "" : ", ").append(element);
		}
		return new Object[] { text.toString() };
	}
}
