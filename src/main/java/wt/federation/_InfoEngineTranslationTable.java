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
public abstract class _InfoEngineTranslationTable extends Item implements Externalizable {
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.federation.federationResource";
    static final String CLASSNAME = InfoEngineTranslationTable.class.getName();

    public static final String CLASS_GROUP_TABLE = "classGroupTable";
    Hashtable classGroupTable;

    public Hashtable getClassGroupTable() {
        return classGroupTable;
    }

    public void setClassGroupTable(Hashtable classGroupTable) {
        this.classGroupTable = classGroupTable;
    }

    public static final String CLASS_TEMPLATE_TABLE = "classTemplateTable";
    Hashtable classTemplateTable;

    public Hashtable getClassTemplateTable() {
        return classTemplateTable;
    }

    public void setClassTemplateTable(Hashtable classTemplateTable) {
        this.classTemplateTable = classTemplateTable;
    }

    public static final String ID_TEMPLATE_TABLE = "idTemplateTable";
    Hashtable idTemplateTable;

    public Hashtable getIdTemplateTable() {
        return idTemplateTable;
    }

    public void setIdTemplateTable(Hashtable idTemplateTable) {
        this.idTemplateTable = idTemplateTable;
    }

    public static final String TABLE_NAME = "tableName";
    String tableName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public static final String TABLE_TYPE = "tableType";
    String tableType;

    public String getTableType() {
        return tableType;
    }

    public void setTableType(String tableType) {
        this.tableType = tableType;
    }

    public static final String TRANSLATION_TABLE = "translationTable";
    Hashtable translationTable;

    public Hashtable getTranslationTable() {
        return translationTable;
    }

    public void setTranslationTable(Hashtable translationTable) {
        this.translationTable = translationTable;
    }

    public static final long EXTERNALIZATION_VERSION_UID = 5778958762521577236L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(classGroupTable);
        output.writeObject(classTemplateTable);
        output.writeObject(idTemplateTable);
        output.writeObject(tableName);
        output.writeObject(tableType);
        output.writeObject(translationTable);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long readSerialVersionUID = input.readLong();
        readVersion((InfoEngineTranslationTable) this, input, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_InfoEngineTranslationTable(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setSmallObject("classGroupTable", classGroupTable);
        output.setSmallObject("classTemplateTable", classTemplateTable);
        output.setSmallObject("idTemplateTable", idTemplateTable);
        output.setString("tableName", tableName);
        output.setString("tableType", tableType);
        output.setSmallObject("translationTable", translationTable);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        classGroupTable = (Hashtable) input.getSmallObject("classGroupTable");
        classTemplateTable = (Hashtable) input.getSmallObject("classTemplateTable");
        idTemplateTable = (Hashtable) input.getSmallObject("idTemplateTable");
        tableName = input.getString("tableName");
        tableType = input.getString("tableType");
        translationTable = (Hashtable) input.getSmallObject("translationTable");
    }

    abstract boolean readVersion5778958762521577236L(ObjectInput input, long readSerialVersionUID, boolean superDone) throws IOException, ClassNotFoundException;

    protected boolean readVersion(InfoEngineTranslationTable thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        boolean success = true;
        if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion5778958762521577236L(input, readSerialVersionUID, superDone);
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
