package wt.epm.structure;

import wt.build.BuildableLink;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.VersionForeignKey;
import wt.vc.VersionToVersionLink;

public class Relationship {

    public static final Relationship USES = relationship(EPMMemberLink.class, "uses");
    public static final Relationship USED_BY = relationship(EPMMemberLink.class, "usedBy");
    public static final Relationship REFERENCES = relationship(EPMReferenceLink.class, EPMReferenceLink.REFERENCES_ROLE);
    public static final Relationship REFERENCED_BY = relationship(EPMReferenceLink.class, EPMReferenceLink.REFERENCED_BY_ROLE);
    public static final Relationship GENERIC = relationship(EPMVariantLink.class, "roleBObject");
    public static final Relationship VARIANT = relationship(EPMVariantLink.class, "roleAObject");
    public static final Relationship CONTAINS = relationship(EPMContainedIn.class, EPMContainedIn.CONTAINS_ROLE);
    public static final Relationship CONTAINED_IN = relationship(EPMContainedIn.class, EPMContainedIn.CONTAINED_IN_ROLE);
    public static final Relationship CONTAINS_OLD = CONTAINS;
    public static final Relationship CONTAINED_IN_OLD = CONTAINED_IN;

    private final Class linkClass;
    private final Role role;
    private final Role otherSideRole;

    public Relationship(Class linkClass, String otherSideRoleName) throws WTIntrospectionException {
        this.linkClass = linkClass;
        LinkInfo linkInfo = WTIntrospector.getLinkInfo(linkClass);
        RoleDescriptor otherSide = linkInfo.getRole(otherSideRoleName);
        boolean otherSideIsRoleA = linkInfo.isRoleA(otherSideRoleName);
        if (otherSide == null && ("roleAObject".equals(otherSideRoleName) || "roleBObject".equals(otherSideRoleName))) {
            otherSideIsRoleA = "roleAObject".equals(otherSideRoleName);
            otherSide = otherSideIsRoleA ? linkInfo.getRoleA() : linkInfo.getRoleB();
        }
        if (otherSide == null && BuildableLink.class.isAssignableFrom(linkClass)
                && ("buildTarget".equals(otherSideRoleName) || "thePersistable".equals(otherSideRoleName))) {
            otherSideIsRoleA = "buildTarget".equals(otherSideRoleName);
            otherSide = otherSideIsRoleA ? linkInfo.getRoleA() : linkInfo.getRoleB();
        }
        if (otherSide == null)
            throw new WTIntrospectionException(linkClass.getName() + "." + otherSideRoleName);
        boolean versioned = VersionToVersionLink.class.isAssignableFrom(linkClass);
        this.otherSideRole = new Role(otherSide, otherSideIsRoleA, versioned);
        this.role = new Role(linkInfo.getOtherRole(otherSide), !otherSideIsRoleA, versioned);
    }

    private Relationship(Relationship relationship, Class otherSideClass) {
        this.linkClass = relationship.linkClass;
        this.role = relationship.role;
        Role other = relationship.otherSideRole;
        this.otherSideRole = new Role(other.descriptor, other.roleA, other.versioned, otherSideClass);
    }

    /**
     * @return this relationship with its other side narrowed to the given subclass of the other
     *         side's class, so that a query that already holds that subclass is joined on it.
     */
    Relationship narrowOtherSide(Class otherSideClass) {
        return new Relationship(this, otherSideClass);
    }

    private static Relationship relationship(Class linkClass, String otherSideRoleName) {
        try {
            return new Relationship(linkClass, otherSideRoleName);
        } catch (WTIntrospectionException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Class getLinkClass() {
        return linkClass;
    }

    public Role getRole() {
        return role;
    }

    public Role getOtherSideRole() {
        return otherSideRole;
    }

    public Class getOtherSideClass() throws WTIntrospectionException {
        return otherSideRole.getValidClass();
    }

    public static class Role {

        private final RoleDescriptor descriptor;
        private final boolean roleA;
        private final boolean versioned;
        private final Class validClass;

        Role(RoleDescriptor descriptor, boolean roleA, boolean versioned) {
            this(descriptor, roleA, versioned, null);
        }

        Role(RoleDescriptor descriptor, boolean roleA, boolean versioned, Class validClass) {
            this.descriptor = descriptor;
            this.roleA = roleA;
            this.versioned = versioned;
            this.validClass = validClass;
        }

        public String getName() {
            return descriptor.getName();
        }

        public Class getValidClass() throws WTIntrospectionException {
            return (validClass != null) ? validClass : descriptor.getValidClass();
        }

        String getKeyAttribute() {
            return getReferenceAttribute() + (versioned ? ".key.branchId" : ".key.id");
        }

        boolean isVersioned() {
            return versioned;
        }

        private String getReferenceAttribute() {
            return roleA ? "roleAObjectRef" : "roleBObjectRef";
        }

        public int getKeyMask() {
            return versioned ? CollectionsHelper.VERSION_FOREIGN_KEY : CollectionsHelper.OBJECT_IDENTIFIER;
        }

        public QueryKey createQueryKey(String className, long id) throws WTException {
            return versioned ? VersionForeignKey.newVersionForeignKey(className, id) : ObjectIdentifier.newObjectIdentifier(className, id);
        }

        public void selectQueryKey(QuerySpec query, Class linkClass) throws QueryException {
            int idx = query.getFromClause().getPosition(linkClass);
            query.appendSelectAttribute(getReferenceAttribute() + ".key.classname", idx, false);
            query.appendSelectAttribute(getReferenceAttribute() + (versioned ? ".key.branchId" : ".key.id"), idx, false);
        }

        public void appendJoinCriteria(QuerySpec query, Class linkClass) throws WTException {
            Class validClass = getValidClass();
            int linkIdx = query.getFromClause().getPosition(linkClass);
            int classIdx = query.getFromClause().getPosition(validClass);
            query.appendWhere(new SearchCondition(linkClass, getReferenceAttribute() + (versioned ? ".key.branchId" : ".key.id"), validClass,
                    versioned ? "iterationInfo.branchId" : "thePersistInfo.theObjectIdentifier.id"), new int[] { linkIdx, classIdx });
        }

        public WTReference getReference(BinaryLink link) {
            return roleA ? link.getRoleAObjectRef() : link.getRoleBObjectRef();
        }

        public void setObject(BinaryLink link, Persistable object) {
            if (roleA) {
                link.setRoleAObject(object);
            } else {
                link.setRoleBObject(object);
            }
        }
    }
}
