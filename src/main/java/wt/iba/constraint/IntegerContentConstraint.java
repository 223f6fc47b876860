package wt.iba.constraint;

public abstract class IntegerContentConstraint extends ValueContentConstraint {

	static final long serialVersionUID = 1L;
}
