package wt.filter.common;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

public abstract class _BlackBoxFilter extends IncludeOrExcludeStringFilter implements Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.filter.common.commonResource";
    static final String CLASSNAME = BlackBoxFilter.class.getName();
    /**
     * Must equal the id that writeExternal and readVersion use. Changing the externalized layout
     * without a new id would make old streams read with the wrong layout.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 3160728839485021652L;

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * The version id is written before the superclass state. readExternal reads it first and
     * chooses the layout from it, so this order must match.
     */
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(objectOutput);
    }

    protected void super_writeExternal_BlackBoxFilter(ObjectOutput objectOutput) throws IOException {
        super.writeExternal(objectOutput);
    }

    /**
     * Reads the version id first. Any id other than the current one goes through readOldVersion.
     */
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        long readSerialVersionUID = objectInput.readLong();
        readVersion((BlackBoxFilter) this, objectInput, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_BlackBoxFilter(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        super.readExternal(objectInput);
    }

    public void writeExternal(PersistentStoreIfc persistentStoreIfc) throws SQLException, DatastoreException {
        super.writeExternal(persistentStoreIfc);
    }

    public void readExternal(PersistentRetrieveIfc persistentRetrieveIfc) throws SQLException, DatastoreException {
        super.readExternal(persistentRetrieveIfc);
    }

    /**
     * When superDone is true, the superclass state has already been read and is not read a second
     * time.
     */
    boolean readVersion3160728839485021652L(ObjectInput objectInput, long readSerialVersionUID, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone) {
            super.readExternal(objectInput);
        }
        return true;
    }

    /**
     * Only the current id reads the stream. The readOldVersion here always throws
     * InvalidClassException, so the rewrite request after it runs only when an override of
     * readOldVersion returns.
     */
    protected boolean readVersion(BlackBoxFilter blackBoxFilter, ObjectInput objectInput, long readSerialVersionUID, boolean passThrough, boolean superDone) throws IOException,
            ClassNotFoundException {
        int unused = 1;
        if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return this.readVersion3160728839485021652L(objectInput, readSerialVersionUID, superDone);
        }
        boolean success = this.readOldVersion(objectInput, readSerialVersionUID, passThrough, superDone);
        if (objectInput instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return success;
    }

    protected boolean super_readVersion_BlackBoxFilter(_BlackBoxFilter filter, ObjectInput objectInput, long readSerialVersionUID, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        return super.readVersion(filter, objectInput, readSerialVersionUID, passThrough, superDone);
    }

    boolean readOldVersion(ObjectInput objectInput, long readSerialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=")
                .append(readSerialVersionUID).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }
}
