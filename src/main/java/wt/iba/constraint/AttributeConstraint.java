package wt.iba.constraint;

import wt.util.WTPropertyVetoException;

public interface AttributeConstraint {

	ValueConstraint getValueConstraint();

	void setValueConstraint(ValueConstraint valueConstraint) throws WTPropertyVetoException;

	String getLocalizedDisplayString();
}
