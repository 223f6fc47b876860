package wt.iba.constraint;

public interface AttributeConstraint {

	ValueConstraint getValueConstraint();

	String getLocalizedDisplayString();
}
