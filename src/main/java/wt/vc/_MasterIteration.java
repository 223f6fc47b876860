package wt.vc;

import wt.introspection.WTIntrospector;

public abstract class _MasterIteration extends wt.fc.ForeignKeyLink implements java.io.Externalizable
{
    public static final String MASTER_ROLE = "master";
    public static final String ITERATION_ROLE = "iteration";

    static final long serialVersionUID = 1;
    static final String CLASSNAME = MasterIteration.class.getName();

    public Mastered getMaster()
    {
        return (Mastered) getRoleAObject();
    }

    public Iterated getIteration()
    {
        return (Iterated) getRoleBObject();
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo()
        throws wt.introspection.WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }
}
