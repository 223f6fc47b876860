package wt.vc;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class IterationInfo implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String BRANCH_ID = "branchId";
    public static final String LATEST = "latest";
    public static final String NOTE = "note";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String PREDECESSOR = "predecessor";
    public static final String IDENTIFIER = "identifier";
    public static final String DERIVED_FROM = "derivedFrom";

    private long branchId;
    private boolean latest = true;
    private String note;
    private WTPrincipalReference creator;
    private WTPrincipalReference modifier;
    private ObjectReference predecessor;
    private IterationIdentifier identifier;
    private ObjectReference derivedFrom;
    private transient Class iteratedClass;

    public static IterationInfo newIterationInfo() {
        return new IterationInfo();
    }

    public long getBranchId() {
        return branchId;
    }

    public void setBranchId(long branchId) {
        this.branchId = branchId;
    }

    public boolean isLatest() {
        return latest;
    }

    public void setLatest(boolean latest) {
        this.latest = latest;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public WTPrincipalReference getCreator() {
        return creator;
    }

    public void setCreator(WTPrincipalReference creator) {
        this.creator = creator;
    }

    public WTPrincipalReference getModifier() {
        return modifier;
    }

    public void setModifier(WTPrincipalReference modifier) {
        this.modifier = modifier;
    }

    public ObjectReference getPredecessor() {
        return predecessor;
    }

    public void setPredecessor(ObjectReference predecessor) {
        this.predecessor = predecessor;
    }

    public ObjectReference getDerivedFrom() {
        return derivedFrom;
    }

    public void setDerivedFrom(ObjectReference derivedFrom) {
        this.derivedFrom = derivedFrom;
    }

    public Class getIteratedClass() {
        return iteratedClass;
    }

    public void setIteratedClass(Class iteratedClass) {
        this.iteratedClass = iteratedClass;
    }

    public IterationIdentifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(IterationIdentifier identifier) {
        this.identifier = identifier;
    }

    public String getConceptualClassname() {
        return IterationInfo.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setLong(BRANCH_ID, branchId);
        output.setBoolean(LATEST, latest);
        output.setString(NOTE, note);
        output.writeObject(CREATOR, creator, WTPrincipalReference.class, true);
        output.writeObject(MODIFIER, modifier, WTPrincipalReference.class, true);
        output.writeObject(PREDECESSOR, predecessor, ObjectReference.class, true);
        output.writeObject(IDENTIFIER, identifier, IterationIdentifier.class, true);
        output.writeObject(DERIVED_FROM, derivedFrom, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        branchId = input.getLong(BRANCH_ID);
        latest = input.getBoolean(LATEST);
        note = input.getString(NOTE);
        creator = (WTPrincipalReference) input.readObject(CREATOR, creator, WTPrincipalReference.class, true);
        modifier = (WTPrincipalReference) input.readObject(MODIFIER, modifier, WTPrincipalReference.class, true);
        predecessor = (ObjectReference) input.readObject(PREDECESSOR, predecessor, ObjectReference.class, true);
        identifier = (IterationIdentifier) input.readObject(IDENTIFIER, identifier, IterationIdentifier.class, true);
        derivedFrom = (ObjectReference) input.readObject(DERIVED_FROM, derivedFrom, ObjectReference.class, true);
    }
}
