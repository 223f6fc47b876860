package wt.epm.modelitems;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _ModelItemMaster extends wt.enterprise.Master implements java.io.Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.modelitems.modelitemsResource";
    static final String CLASSNAME = ModelItemMaster.class.getName();

    public static final String UNIQUE_ID = "uniqueId";

    public static final String ITEM_TYPE = "itemType";
    public static final String ITEM_SUB_TYPE = "itemSubType";
    public static final String FILEBASED = "filebased";

    String uniqueId;
    ModelItemType itemType;
    ModelItemSubType itemSubType;
    boolean filebased;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) throws WTPropertyVetoException {
        this.uniqueId = uniqueId;
    }

    public ModelItemType getItemType() {
        return itemType;
    }

    public void setItemType(ModelItemType itemType) throws WTPropertyVetoException {
        this.itemType = itemType;
    }

    public ModelItemSubType getItemSubType() {
        return itemSubType;
    }

    public void setItemSubType(ModelItemSubType itemSubType) throws WTPropertyVetoException {
        this.itemSubType = itemSubType;
    }

    public boolean isFilebased() {
        return filebased;
    }

    public void setFilebased(boolean filebased) throws WTPropertyVetoException {
        this.filebased = filebased;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = 3160841637258940722L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(uniqueId);
        output.writeObject(itemType == null ? null : itemType.toString());
        output.writeObject(itemSubType == null ? null : itemSubType.toString());
        output.writeBoolean(filebased);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long readSerialVersionUID = input.readLong();
        if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        uniqueId = (String) input.readObject();
        String type = (String) input.readObject();
        itemType = type == null ? null : ModelItemType.toModelItemType(type);
        String subType = (String) input.readObject();
        itemSubType = subType == null ? null : ModelItemSubType.toModelItemSubType(subType);
        filebased = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(UNIQUE_ID, uniqueId);
        output.setString(ITEM_TYPE, itemType == null ? null : itemType.toString());
        output.setString(ITEM_SUB_TYPE, itemSubType == null ? null : itemSubType.toString());
        output.setBoolean(FILEBASED, filebased);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        uniqueId = input.getString(UNIQUE_ID);
        String type = input.getString(ITEM_TYPE);
        itemType = type == null ? null : ModelItemType.toModelItemType(type);
        String subType = input.getString(ITEM_SUB_TYPE);
        itemSubType = subType == null ? null : ModelItemSubType.toModelItemSubType(subType);
        filebased = input.getBoolean(FILEBASED);
    }
}
