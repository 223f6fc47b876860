package wt.iba.constraint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import wt.iba.value.AttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.IntegerValueDefaultView;
import wt.util.WTException;
import wt.util.WTMessage;

public class IntegerContentRange extends IntegerContentConstraint implements Externalizable {

	private static final String RESOURCE = "wt.iba.constraint.constraintResource";

	private static final String CLASSNAME = IntegerContentRange.class.getName();

	static final long serialVersionUID = 1L;

	public static final long EXTERNALIZATION_VERSION_UID = -8313392650862474135L;

	private Long minimum;

	private Long maximum;

	public IntegerContentRange() {
	}

	public static IntegerContentRange newIntegerContentRange(Long minimum, Long maximum) throws WTException {
		IntegerContentRange range = new IntegerContentRange();
		range.initialize(minimum, maximum);
		return range;
	}

	protected void initialize(Long minimum, Long maximum) throws WTException {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public Long getMinimum() {
		return minimum;
	}

	public Long getMaximum() {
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
		minimum = (Long) input.readObject();
		maximum = (Long) input.readObject();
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
		if (!(view instanceof IntegerValueDefaultView) || view.getState() == 4) {
			return true;
		}
		long value = ((IntegerValueDefaultView) view).getValue();
		if ((minimum != null && value < minimum.longValue()) || (maximum != null && value > maximum.longValue())) {
			throw new IBAConstraintException(RESOURCE, "rngmsg1", rangeText());
		}
		return true;
	}

	private Object[] rangeText() {
		return new Object[] { "[" + (minimum == null ? "" : minimum) + ", " + (maximum == null ? "" : maximum) + "]" };
	}
}
