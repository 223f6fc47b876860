package wt.epm.annotation;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMStructAnnotationAddMatchingData extends EPMStructureAnnotationData {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = EPMStructAnnotationAddMatchingData.class.getName();

    public static final String SOURCE_INTERFACE = "sourceInterface";
    public static final String TARGET_INTERFACE = "targetInterface";
    public static final long EXTERNALIZATION_VERSION_UID = -1982737516338091466L;

    String sourceInterface;
    String targetInterface;

    public static EPMStructAnnotationAddMatchingData newEPMStructAnnotationAddMatchingData() throws WTException {
        EPMStructAnnotationAddMatchingData data = new EPMStructAnnotationAddMatchingData();
        data.initialize();
        return data;
    }

    public String getSourceInterface() {
        return sourceInterface;
    }

    public void setSourceInterface(String sourceInterface) throws WTPropertyVetoException {
        this.sourceInterface = sourceInterface;
    }

    public String getTargetInterface() {
        return targetInterface;
    }

    public void setTargetInterface(String targetInterface) throws WTPropertyVetoException {
        this.targetInterface = targetInterface;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(sourceInterface);
        output.writeObject(targetInterface);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        sourceInterface = (String) input.readObject();
        targetInterface = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(SOURCE_INTERFACE, sourceInterface);
        output.setString(TARGET_INTERFACE, targetInterface);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        sourceInterface = input.getString(SOURCE_INTERFACE);
        targetInterface = input.getString(TARGET_INTERFACE);
    }
}
