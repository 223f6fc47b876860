package wt.iba.constraint;

import java.util.Locale;

import wt.fc.NetFactor;
import wt.iba.value.AttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;

public interface ValueConstraint extends NetFactor {

	String getShortDescription(Locale locale);

	String getLongDescription(Locale locale);

	String getDisplayName(Locale locale);

	String getLocalizedDisplayString();

	boolean isAddValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView) throws IBAConstraintException;

	boolean isUpdateValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView) throws IBAConstraintException;

	boolean isDeleteValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView) throws IBAConstraintException;

	boolean isValueValid(AttributeContainer attrContainer, AbstractValueView abstractValueView) throws IBAConstraintException;
}
