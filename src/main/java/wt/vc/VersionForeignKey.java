package wt.vc;

import java.util.Objects;

import wt.fc.QueryKey;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public final class VersionForeignKey implements QueryKey {

    static final long serialVersionUID = 1;

    private final String classname;
    private final long branchId;
    private final long id;

    private VersionForeignKey(String classname, long branchId, long id) {
        this.classname = classname;
        this.branchId = branchId;
        this.id = id;
    }

    public static VersionForeignKey newVersionForeignKey(Class iteratedClass, long branchId) {
        return new VersionForeignKey(iteratedClass.getName(), branchId, branchId);
    }

    public static VersionForeignKey newVersionForeignKey(String classname, long branchId) {
        return new VersionForeignKey(classname, branchId, branchId);
    }

    public static VersionForeignKey newVersionForeignKey(String classname, long branchId, long id) {
        return new VersionForeignKey(classname, branchId, id);
    }

    public long getBranchId() {
        return branchId;
    }

    public long getId() {
        return id;
    }

    public void appendKeyCriteria(QuerySpec spec) throws WTException {
        if (spec.getConditionCount() > 0) {
            spec.appendAnd();
        }
        spec.appendWhere(new SearchCondition(spec.getClassAt(0), "iterationInfo.branchId",
                SearchCondition.EQUAL, Long.valueOf(branchId)), new int[] {0});
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(spec.getClassAt(0), "iterationInfo.latest", SearchCondition.IS_TRUE),
                new int[] {0});
    }

    public String getClassname() {
        return classname;
    }

    public boolean equals(Object other) {
        if (!(other instanceof VersionForeignKey)) {
            return false;
        }
        VersionForeignKey key = (VersionForeignKey) other;
        return branchId == key.branchId && Objects.equals(classname, key.classname);
    }

    public int hashCode() {
        return (int) (branchId ^ (branchId >>> 32)) * 31 + Objects.hashCode(classname);
    }

    public String toString() {
        return classname + ":" + branchId;
    }
}
