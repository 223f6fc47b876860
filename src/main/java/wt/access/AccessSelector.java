package wt.access;

import java.io.Serializable;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.type.TypedUtility;
import wt.util.WTException;

public class AccessSelector implements ObjectMappable, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TOP_CLASS = "wt.fc.WTObject";
    public static final String ALL_STATES = "ALL";

    private AdminDomainRef ownerRef;
    private String typeId;
    private String stateName = ALL_STATES;

    public static AccessSelector newAccessSelector() {
        return new AccessSelector();
    }

    public static AccessSelector newAccessSelector(AdminDomainRef ownerRef, String typeId, String stateName) {
        AccessSelector selector = new AccessSelector();
        selector.ownerRef = ownerRef;
        selector.typeId = typeId;
        selector.stateName = stateName;
        return selector;
    }

    public AdminDomainRef getOwnerRef() {
        return ownerRef;
    }

    public void setOwnerRef(AdminDomainRef ownerRef) {
        this.ownerRef = ownerRef;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public boolean hasNullFields() {
        return ownerRef == null || typeId == null || stateName == null;
    }

    public boolean isMoreGeneral(AccessSelector other) {
        if (!ALL_STATES.equals(stateName) && !stateName.equals(other.stateName)) {
            return false;
        }
        return TOP_CLASS.equals(typeId) || typeId.equals(other.typeId) || TypedUtility.isInstanceOf(other.typeId, typeId);
    }

    public QuerySpec getQuerySpec(Class target) throws WTException {
        QuerySpec qs = new QuerySpec(target);
        qs.appendWhere(new SearchCondition(target, "selector.ownerRef.key", SearchCondition.EQUAL, ownerRef.getKey()), new int[] { 0 });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(target, "selector.typeId", SearchCondition.EQUAL, typeId), new int[] { 0 });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(target, "selector.stateName", SearchCondition.EQUAL, stateName), new int[] { 0 });
        return qs;
    }

    public String getConceptualClassname() {
        return AccessSelector.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.writeObject("ownerRef", ownerRef, AdminDomainRef.class, true);
        output.setString("typeId", typeId);
        output.setString("stateName", stateName);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        ownerRef = (AdminDomainRef) input.readObject("ownerRef", ownerRef, AdminDomainRef.class, true);
        typeId = input.getString("typeId");
        stateName = input.getString("stateName");
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AccessSelector)) {
            return false;
        }
        AccessSelector selector = (AccessSelector) other;
        return equal(ownerRef, selector.ownerRef) && equal(typeId, selector.typeId) && equal(stateName, selector.stateName);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return (ownerRef == null ? 0 : ownerRef.hashCode()) * 31 * 31 + (typeId == null ? 0 : typeId.hashCode()) * 31
                + (stateName == null ? 0 : stateName.hashCode());
    }

    @Override
    public String toString() {
        return "[" + ownerRef + ", " + typeId + ", " + stateName + "]";
    }
}
