package wt.federation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Hashtable;

import wt.fc.EvolvableHelper;
import wt.fc.Item;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
public abstract class _DirectoryTranslationTable extends Item implements Externalizable {
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.federation.federationResource";
    static final String CLASSNAME = DirectoryTranslationTable.class.getName();

    public static final String CLASS_FILTER_TABLE = "classFilterTable";
    Hashtable classFilterTable;

    public Hashtable getClassFilterTable() {
        return classFilterTable;
    }

    public void setClassFilterTable(Hashtable classFilterTable) {
        this.classFilterTable = classFilterTable;
    }

    public static final String TABLE_NAME = "tableName";
    String tableName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public static final String TRANSLATION_TABLE = "translationTable";
    Hashtable translationTable;

    public Hashtable getTranslationTable() {
        return translationTable;
    }

    public void setTranslationTable(Hashtable translationTable) {
        this.translationTable = translationTable;
    }

    public static final long EXTERNALIZATION_VERSION_UID = 6708698286329306437L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(classFilterTable);
        output.writeObject(tableName);
        output.writeObject(translationTable);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long readSerialVersionUID = input.readLong();
        readVersion((DirectoryTranslationTable) this, input, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_DirectoryTranslationTable(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setSmallObject("classFilterTable", classFilterTable);
        output.setString("tableName", tableName);
        output.setSmallObject("translationTable", translationTable);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        classFilterTable = (Hashtable) input.getSmallObject("classFilterTable");
        tableName = input.getString("tableName");
        translationTable = (Hashtable) input.getSmallObject("translationTable");
    }

    abstract boolean readVersion6708698286329306437L(ObjectInput input, long readSerialVersionUID, boolean superDone) throws IOException, ClassNotFoundException;

    protected boolean readVersion(DirectoryTranslationTable thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        boolean success = true;
        if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion6708698286329306437L(input, readSerialVersionUID, superDone);
        }
        success = readOldVersion(input, readSerialVersionUID, passThrough, superDone);
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return success;
    }

    private boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
