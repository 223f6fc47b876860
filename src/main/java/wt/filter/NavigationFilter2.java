package wt.filter;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class NavigationFilter2 extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = NavigationFilter2.class.getName();
    public static final long EXTERNALIZATION_VERSION_UID = 4016207914374128751L;

    public static final String NAV_CRITERIA_REFERENCE = "navCriteriaReference";

    private ObjectReference navCriteriaReference;

    public ObjectReference getNavCriteriaReference() {
        return navCriteriaReference;
    }

    public void setNavCriteriaReference(ObjectReference navCriteriaReference) throws WTPropertyVetoException {
        this.navCriteriaReference = navCriteriaReference;
    }

    public NavigationCriteria getNavCriteria() {
        return navCriteriaReference == null ? null : (NavigationCriteria) navCriteriaReference.getObject();
    }

    public void setNavCriteria(NavigationCriteria navCriteria) throws WTPropertyVetoException, WTException {
        setNavCriteriaReference(navCriteria == null ? null : ObjectReference.newObjectReference(navCriteria));
    }

    public String getFilterType() {
        return getConceptualClassname();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(navCriteriaReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion(this, input, version, false, false);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(NAV_CRITERIA_REFERENCE, navCriteriaReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        navCriteriaReference = (ObjectReference) input.readObject(NAV_CRITERIA_REFERENCE, navCriteriaReference, ObjectReference.class, true);
    }

    protected boolean readVersion(NavigationFilter2 thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            if (!superDone) {
                super.readExternal(input);
            }
            navCriteriaReference = (ObjectReference) input.readObject();
            return true;
        }
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
