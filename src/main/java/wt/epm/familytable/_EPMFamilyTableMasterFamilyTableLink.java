package wt.epm.familytable;

public abstract class _EPMFamilyTableMasterFamilyTableLink extends wt.fc.ForeignKeyLink
{
  static final long serialVersionUID = 1;

  static final String CLASSNAME = EPMFamilyTableMasterFamilyTableLink.class.getName();

  public static final String MASTER_ROLE = "master";
  public static final String ITERATION_ROLE = "iteration";

  public EPMFamilyTableMaster getMaster() {
    return (EPMFamilyTableMaster) getRoleAObject();
  }

  public EPMFamilyTable getIteration() {
    return (EPMFamilyTable) getRoleBObject();
  }

  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public wt.introspection.ClassInfo getClassInfo()
      throws wt.introspection.WTIntrospectionException {
    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
  }
}
