package wt.iba.definition.litedefinition;

import wt.fc.ObjectIdentifier;

public final class BooleanDefView extends AttributeDefDefaultView
{
  static final long serialVersionUID = 1L;

  private static final String constraintClassname = "wt.iba.constraint.BooleanContentConstraint";

  public BooleanDefView()
  {
  }

  public BooleanDefView(String name, String hierarchyDisplayName, String description, AbstractAttributeDefinizerView parent)
  {
    super(name, hierarchyDisplayName, description, parent);
  }

  public BooleanDefView(int updateCount, String name, ObjectIdentifier objectID, ObjectIdentifier parentID, String description, String displayName, String classname, String hierarchyID)
  {
    this(updateCount, name, null, objectID, parentID, description, displayName, classname, hierarchyID, null);
  }

  public BooleanDefView(int updateCount, String name, String hierarchyDisplayName, ObjectIdentifier objectID, ObjectIdentifier parentID, String description, String displayName, String classname, String hierarchyID, String counterpartID)
  {
    super(updateCount, name, hierarchyDisplayName, objectID, parentID, description, displayName, classname, hierarchyID, counterpartID);
  }

  public String getConstraintClassname()
  {
    return constraintClassname;
  }
}
