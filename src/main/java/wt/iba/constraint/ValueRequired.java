package wt.iba.constraint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import wt.iba.value.AttributeContainer;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;
import wt.util.WTMessage;

public class ValueRequired extends ValueCardinalityConstraint implements Externalizable {

	private static final String RESOURCE = "wt.iba.constraint.constraintResource";

	private static final String CLASSNAME = ValueRequired.class.getName();

	static final long serialVersionUID = 1L;

	public static final long EXTERNALIZATION_VERSION_UID = -2160984402385723137L;

	public ValueRequired() {
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
					+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public String getShortDescription(Locale locale) {
		return WTMessage.getLocalizedMessage(RESOURCE, "vrmsg0", null, locale);
	}

	public String getLongDescription(Locale locale) {
		return WTMessage.getLocalizedMessage(RESOURCE, "vrmsg1", null, locale);
	}

	public String getDisplayName(Locale locale) {
		return WTMessage.getLocalizedMessage(RESOURCE, "vrmsg2", null, locale);
	}

	public boolean isAddValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView) throws IBAConstraintException {
		dumpState("isAddValueValid()", abstValueView);
		return true;
	}

	public boolean isDeleteValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView) throws IBAConstraintException {
		dumpState("isDeleteValueValid()", abstValueView);
		if (abstValueView != null && otherValues(attrContainer, abstValueView) == 0) {
			throw new IBAConstraintException(RESOURCE, "vrmsg3", definitionName(abstValueView));
		}
		return true;
	}

	public boolean isValueValid(AttributeContainer attrContainer, AbstractValueView abstractValueView) throws IBAConstraintException {
		dumpState("isValueValid()", abstractValueView);
		return true;
	}

	private static int otherValues(AttributeContainer attrContainer, AbstractValueView value) {
		if (!(attrContainer instanceof DefaultAttributeContainer) || value == null) {
			return 0;
		}
		int count = 0;
		AbstractValueView[] values = ((DefaultAttributeContainer) attrContainer).getAttributeValues(value.getDefinition());
		for (int i = 0; i < values.length; i++) {
			if (!values[i].getKey().equals(value.getKey())) {
				count++;
			}
		}
		return count;
	}

	private static Object[] definitionName(AbstractValueView value) {
		return new Object[] { value.getDefinition() == null ? null : value.getDefinition().getName() };
	}
}
