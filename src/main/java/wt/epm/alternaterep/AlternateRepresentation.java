package wt.epm.alternaterep;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public class AlternateRepresentation extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = AlternateRepresentation.class.getName();

    public static final String ALTERNATE_REP_ID = "alternateRepID";
    public static final String GEN_ATTRS = "genAttrs";
    public static final String APP_ATTRS = "appAttrs";
    public static final String MASTER_REP_ID = "masterRepID";
    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    int alternateRepID;
    int genAttrs;
    int appAttrs;
    int masterRepID;

    public static AlternateRepresentation newAlternateRepresentation() {
        return new AlternateRepresentation();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public int getAlternateRepID() {
        return alternateRepID;
    }

    public void setAlternateRepID(int alternateRepID) throws WTPropertyVetoException {
        this.alternateRepID = alternateRepID;
    }

    public int getGenAttrs() {
        return genAttrs;
    }

    public void setGenAttrs(int genAttrs) throws WTPropertyVetoException {
        this.genAttrs = genAttrs;
    }

    public int getAppAttrs() {
        return appAttrs;
    }

    public void setAppAttrs(int appAttrs) throws WTPropertyVetoException {
        this.appAttrs = appAttrs;
    }

    public int getMasterRepID() {
        return masterRepID;
    }

    public void setMasterRepID(int masterRepID) throws WTPropertyVetoException {
        this.masterRepID = masterRepID;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeInt(alternateRepID);
        output.writeInt(genAttrs);
        output.writeInt(appAttrs);
        output.writeInt(masterRepID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        alternateRepID = input.readInt();
        genAttrs = input.readInt();
        appAttrs = input.readInt();
        masterRepID = input.readInt();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setInt(ALTERNATE_REP_ID, alternateRepID);
        output.setInt(GEN_ATTRS, genAttrs);
        output.setInt(APP_ATTRS, appAttrs);
        output.setInt(MASTER_REP_ID, masterRepID);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        alternateRepID = input.getInt(ALTERNATE_REP_ID);
        genAttrs = input.getInt(GEN_ATTRS);
        appAttrs = input.getInt(APP_ATTRS);
        masterRepID = input.getInt(MASTER_REP_ID);
    }
}
