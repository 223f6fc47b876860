package wt.iba.constraint;

import java.io.Serializable;

import wt.iba.value.IBAHolder;

public abstract class AbstractConstraintGroupFactory implements Serializable {

	static final long serialVersionUID = 1;

	protected abstract void initialize();

	public abstract ConstraintGroup getConstraintGroup(IBAHolder iBAH, Object secretKey) throws IBAConstraintException;
}
