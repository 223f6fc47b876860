package wt.iba.definition.litedefinition;

public final class UnitDefView extends AttributeDefDefaultView
{
  static final long serialVersionUID = 1L;

  private static final String constraintClassname = "wt.iba.constraint.UnitContentConstraint";

  public UnitDefView()
  {
  }

  public String getConstraintClassname()
  {
    return constraintClassname;
  }
}
