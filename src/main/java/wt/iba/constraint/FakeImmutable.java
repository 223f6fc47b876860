package wt.iba.constraint;

import java.util.Locale;

import wt.util.WTMessage;

public class FakeImmutable extends ValueMutabilityConstraint {

	private static final String RESOURCE = "wt.iba.constraint.constraintResource";

	private static final String CLASSNAME = FakeImmutable.class.getName();

	static final long serialVersionUID = 1L;

	public static FakeImmutable newFakeImmutable() {
		FakeImmutable instance = new FakeImmutable();
		instance.initialize();
		return instance;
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
}
