package wt.iba.definition.litedefinition;

import wt.fc.ObjectIdentifier;

public final class RatioDefView extends AttributeDefDefaultView
{
  static final long serialVersionUID = 1L;

  private static final String constraintClassname = "wt.iba.constraint.RatioContentConstraint";

  public RatioDefView()
  {
  }

  public RatioDefView(String name, String hierarchyDisplayName, String description, AbstractAttributeDefinizerView parent)
  {
    super(name, hierarchyDisplayName, description, parent);
  }

  public RatioDefView(int updateCount, String name, String hierarchyDisplayName, ObjectIdentifier objectID, ObjectIdentifier parentID, String description, String displayName, String classname, String hierarchyID)
  {
    super(updateCount, name, hierarchyDisplayName, objectID, parentID, description, displayName, classname, hierarchyID);
  }

  public String getConstraintClassname()
  {
    return constraintClassname;
  }
}
