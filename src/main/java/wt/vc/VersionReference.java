package wt.vc;

import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.fc.PersistenceHelper;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class VersionReference implements WTReference, ObjectMappable {

    static final long serialVersionUID = 1;

    public static final String KEY_CLASSNAME = "key.classname";
    public static final String KEY_BRANCH_ID = "key.branchId";

    private VersionForeignKey key;
    private transient Iterated object;

    public VersionReference() {
    }

    public static VersionReference newVersionReference(Iterated iteration) throws WTException {
        VersionReference ref = new VersionReference();
        ref.initialize(iteration);
        return ref;
    }

    public static VersionReference newVersionReference(VersionForeignKey key) throws WTException {
        VersionReference ref = new VersionReference();
        ref.initialize(key);
        return ref;
    }

    protected void initialize(Iterated iteration) throws WTException {
        this.key = VersionForeignKey.newVersionForeignKey(iteration.getClass(), iteration.getBranchIdentifier());
        this.object = iteration;
    }

    protected void initialize(VersionForeignKey key) throws WTException {
        this.key = key;
        this.object = null;
    }

    public QueryKey getKey() {
        return key;
    }

    public Class getReferencedClass() {
        try {
            return Class.forName(key.getClassname());
        } catch (ClassNotFoundException e) {
            throw new WTRuntimeException(e);
        }
    }

    public Persistable getObject() {
        if (object == null && key != null) {
            try {
                object = findLatestIteration();
            } catch (WTException e) {
                throw new WTRuntimeException(e);
            }
        }
        return object;
    }

    public boolean isInflated() {
        return object != null;
    }

    public void deflate() {
        object = null;
    }

    private Iterated findLatestIteration() throws WTException {
        Class target = getReferencedClass();
        QuerySpec spec = new QuerySpec(target);
        spec.appendWhere(new SearchCondition(target, Iterated.ITERATION_INFO + "." + IterationInfo.BRANCH_ID, SearchCondition.EQUAL, Long.valueOf(key.getBranchId())));
        spec.appendAnd();
        spec.appendWhere(VersionControlHelper.getSearchCondition(target, true));
        QueryResult result = PersistenceHelper.manager.find(spec);
        return result.hasMoreElements() ? (Iterated) result.nextElement() : null;
    }

    public String getConceptualClassname() {
        return VersionReference.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setString(KEY_CLASSNAME, key == null ? null : key.getClassname());
        output.setLong(KEY_BRANCH_ID, key == null ? 0 : key.getBranchId());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        String classname = input.getString(KEY_CLASSNAME);
        long branchId = input.getLong(KEY_BRANCH_ID);
        key = (classname == null) ? null : VersionForeignKey.newVersionForeignKey(classname, branchId);
        object = null;
    }

    public boolean equals(Object other) {
        return other instanceof VersionReference && key != null && key.equals(((VersionReference) other).key);
    }

    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    public String toString() {
        return String.valueOf(key);
    }
}
