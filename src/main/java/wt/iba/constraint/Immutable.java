package wt.iba.constraint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import wt.iba.value.AttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;
import wt.util.WTMessage;

public class Immutable extends ValueMutabilityConstraint implements Externalizable {

	private static final String RESOURCE = "wt.iba.constraint.constraintResource";

	private static final String CLASSNAME = Immutable.class.getName();

	static final long serialVersionUID = 1L;

	public static final long EXTERNALIZATION_VERSION_UID = 6105520386714270346L;

	public Immutable() {
	}

	public static Immutable newImmutable() {
		Immutable instance = new Immutable();
		instance.initialize();
		return instance;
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
		return WTMessage.getLocalizedMessage(RESOURCE, "immmsg0", null, locale);
	}

	public String getLongDescription(Locale locale) {
		return WTMessage.getLocalizedMessage(RESOURCE, "immmsg1", null, locale);
	}

	public String getDisplayName(Locale locale) {
		return WTMessage.getLocalizedMessage(RESOURCE, "immmsg2", null, locale);
	}

	public boolean isUpdateValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView) throws IBAConstraintException {
		dumpState("isUpdateValueValid()", abstValueView);
		return checkStored(abstValueView);
	}

	public boolean isDeleteValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView) throws IBAConstraintException {
		dumpState("isDeleteValueValid()", abstValueView);
		return checkStored(abstValueView);
	}

	private boolean checkStored(AbstractValueView value) throws IBAConstraintException {
		if (value != null && value.getObjectID() != null) {
			throw new IBAConstraintException(RESOURCE, "immmsg3", new Object[] { value.getDefinition() == null ? null : value.getDefinition().getName() });
		}
		return true;
	}
}
