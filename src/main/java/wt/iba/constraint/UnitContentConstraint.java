package wt.iba.constraint;

public abstract class UnitContentConstraint extends ValueContentConstraint {

	static final long serialVersionUID = 1L;
}
