package wt.iba.definition.litedefinition;

public final class RatioDefView extends AttributeDefDefaultView
{
  static final long serialVersionUID = 1L;

  private static final String constraintClassname = "wt.iba.constraint.RatioContentConstraint";

  public RatioDefView()
  {
  }

  public String getConstraintClassname()
  {
    return constraintClassname;
  }
}
