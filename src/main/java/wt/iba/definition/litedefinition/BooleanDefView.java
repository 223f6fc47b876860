package wt.iba.definition.litedefinition;

public final class BooleanDefView extends AttributeDefDefaultView
{
  static final long serialVersionUID = 1L;

  private static final String constraintClassname = "wt.iba.constraint.BooleanContentConstraint";

  public BooleanDefView()
  {
  }

  public String getConstraintClassname()
  {
    return constraintClassname;
  }
}
