package wt.csm.constraint;

import java.util.Locale;

import wt.iba.constraint.IBAConstraintException;
import wt.iba.constraint.ValueContentConstraint;
import wt.iba.value.AttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;
import wt.util.WTException;
import wt.util.WTMessage;

public class Rank extends ValueContentConstraint {

	private static final String RESOURCE = "wt.csm.constraint.constraintResource";

	private static final String CLASSNAME = Rank.class.getName();

	static final long serialVersionUID = 1L;

	private CSMConstraintMapper mapper;

	public static Rank newRank(CSMConstraintMapper mapper) throws WTException {
		Rank rank = new Rank();
		rank.initialize();
		rank.mapper = mapper;
		return rank;
	}

	public CSMConstraintMapper getMapper() {
		return mapper;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public String getShortDescription(Locale locale) {
		return WTMessage.getLocalizedMessage(RESOURCE, "rnkmsg0", null, locale);
	}

	public String getLongDescription(Locale locale) {
		return WTMessage.getLocalizedMessage(RESOURCE, "rnkmsg1", null, locale);
	}

	public String getDisplayName(Locale locale) {
		return WTMessage.getLocalizedMessage(RESOURCE, "rnkmsg2", null, locale);
	}

	public boolean isAddValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView) {
		dumpState("isAddValueValid()", abstValueView);
		return true;
	}

	public boolean isUpdateValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView) throws IBAConstraintException {
		dumpState("isUpdateValueValid()", abstValueView);
		return checkStored(abstValueView);
	}

	public boolean isDeleteValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView) throws IBAConstraintException {
		dumpState("isDeleteValueValid()", abstValueView);
		return checkStored(abstValueView);
	}

	public boolean isValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView) {
		dumpState("isValueValid()", abstValueView);
		return true;
	}

	private boolean checkStored(AbstractValueView value) throws IBAConstraintException {
		if (value != null && value.getObjectID() != null) {
			throw new IBAConstraintException(RESOURCE, "rnkmsg5", new Object[] { value.getDefinition() == null ? null : value.getDefinition().getName() });
		}
		return true;
	}
}
