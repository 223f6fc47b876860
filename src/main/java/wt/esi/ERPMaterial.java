package wt.esi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class ERPMaterial extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ERPMaterial.class.getName();

    public static final String ERP_MATERIAL_SET_OID = "erpMaterialSetOID";
    public static final String REVISION_LABEL = "revisionLabel";

    long erpMaterialSetOID;
    String revisionLabel;

    public static ERPMaterial newERPMaterial(long erpMaterialSetOID, String revisionLabel) throws WTException {
        ERPMaterial material = new ERPMaterial();
        material.erpMaterialSetOID = erpMaterialSetOID;
        material.revisionLabel = revisionLabel;
        return material;
    }

    public long getErpMaterialSetOID() {
        return erpMaterialSetOID;
    }

    public String getRevisionLabel() {
        return revisionLabel;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeLong(erpMaterialSetOID);
        output.writeObject(revisionLabel);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        erpMaterialSetOID = input.readLong();
        revisionLabel = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setLong(ERP_MATERIAL_SET_OID, erpMaterialSetOID);
        output.setString(REVISION_LABEL, revisionLabel);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        erpMaterialSetOID = input.getLong(ERP_MATERIAL_SET_OID);
        revisionLabel = input.getString(REVISION_LABEL);
    }
}
