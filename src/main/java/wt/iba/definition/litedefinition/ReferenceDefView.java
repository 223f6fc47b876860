package wt.iba.definition.litedefinition;

public final class ReferenceDefView extends AttributeDefDefaultView
{
  static final long serialVersionUID = 1L;

  private static final String constraintClassname = "wt.iba.constraint.ReferenceContentConstraint";

  public ReferenceDefView()
  {
  }

  public String getConstraintClassname()
  {
    return constraintClassname;
  }
}
