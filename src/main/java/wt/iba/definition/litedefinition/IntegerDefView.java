package wt.iba.definition.litedefinition;

public final class IntegerDefView extends AttributeDefDefaultView
{
  static final long serialVersionUID = 1L;

  private static final String constraintClassname = "wt.iba.constraint.IntegerContentConstraint";

  public IntegerDefView()
  {
  }

  public String getConstraintClassname()
  {
    return constraintClassname;
  }
}
