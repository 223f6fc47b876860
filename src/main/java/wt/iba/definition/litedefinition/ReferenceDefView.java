package wt.iba.definition.litedefinition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ObjectIdentifier;

public final class ReferenceDefView extends AttributeDefDefaultView
{
  static final long serialVersionUID = 1L;

  private static final String constraintClassname = "wt.iba.constraint.ReferenceContentConstraint";

  private String referencedClassname;

  public ReferenceDefView()
  {
  }

  public ReferenceDefView(String name, String hierarchyDisplayName, String description, AbstractAttributeDefinizerView parent, String referencedClassname)
  {
    super(name, hierarchyDisplayName, description, parent);
    this.referencedClassname = referencedClassname;
  }

  public ReferenceDefView(int updateCount, String name, String hierarchyDisplayName, ObjectIdentifier objectID, ObjectIdentifier parentID, String description, String displayName, String classname, String referencedClassname, String hierarchyID, String counterpartID)
  {
    super(updateCount, name, hierarchyDisplayName, objectID, parentID, description, displayName, classname, hierarchyID, counterpartID);
    this.referencedClassname = referencedClassname;
  }

  public String getReferencedClassname()
  {
    return referencedClassname;
  }

  public String getConstraintClassname()
  {
    return constraintClassname;
  }

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    super.writeExternal(output);
    output.writeObject(referencedClassname);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(input);
    referencedClassname = (String) input.readObject();
  }
}
