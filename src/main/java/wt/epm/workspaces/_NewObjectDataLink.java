package wt.epm.workspaces;

import wt.vc.baseline.Baselineable;

public abstract class _NewObjectDataLink extends wt.fc.ForeignKeyLink
{
  static final long serialVersionUID = 1;

  static final String CLASSNAME = NewObjectDataLink.class.getName();

  public static final String DATA_ROLE = "data";
  public static final String NEW_OBJECT_ROLE = "newObject";

  public EPMInitialCheckinData getData() {
    return (EPMInitialCheckinData) getRoleAObject();
  }

  public Baselineable getNewObject() {
    return (Baselineable) getRoleBObject();
  }

  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public wt.introspection.ClassInfo getClassInfo()
      throws wt.introspection.WTIntrospectionException {
    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
  }
}
