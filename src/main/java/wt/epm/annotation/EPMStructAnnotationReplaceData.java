package wt.epm.annotation;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.epm.EPMDocumentMaster;
import wt.fc.ObjectReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMStructAnnotationReplaceData extends EPMStructureAnnotationData {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = EPMStructAnnotationReplaceData.class.getName();

    public static final String REPLACE_BY_REFERENCE = "replaceByReference";
    public static final String REPLACE_USING_REFERENCE = "replaceUsingReference";
    public static final long EXTERNALIZATION_VERSION_UID = 3580917431562410317L;

    ObjectReference replaceByReference;
    ObjectReference replaceUsingReference;

    public static EPMStructAnnotationReplaceData newEPMStructAnnotationReplaceData() throws WTException {
        EPMStructAnnotationReplaceData data = new EPMStructAnnotationReplaceData();
        data.initialize();
        return data;
    }

    public EPMDocumentMaster getReplaceBy() {
        return (replaceByReference == null) ? null : (EPMDocumentMaster) replaceByReference.getObject();
    }

    public void setReplaceBy(EPMDocumentMaster replaceBy) throws WTPropertyVetoException {
        replaceByReference = reference(replaceBy);
    }

    public EPMDocumentMaster getReplaceUsing() {
        return (replaceUsingReference == null) ? null : (EPMDocumentMaster) replaceUsingReference.getObject();
    }

    public void setReplaceUsing(EPMDocumentMaster replaceUsing) throws WTPropertyVetoException {
        replaceUsingReference = reference(replaceUsing);
    }

    private static ObjectReference reference(EPMDocumentMaster master) {
        if (master == null)
            return null;
        ObjectReference ref = new ObjectReference();
        ref.setObject(master);
        return ref;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(replaceByReference);
        output.writeObject(replaceUsingReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        replaceByReference = (ObjectReference) input.readObject();
        replaceUsingReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(REPLACE_BY_REFERENCE, replaceByReference, ObjectReference.class, true);
        output.writeObject(REPLACE_USING_REFERENCE, replaceUsingReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        replaceByReference = (ObjectReference) input.readObject(REPLACE_BY_REFERENCE, replaceByReference, ObjectReference.class, true);
        replaceUsingReference = (ObjectReference) input.readObject(REPLACE_USING_REFERENCE, replaceUsingReference, ObjectReference.class, true);
    }
}
