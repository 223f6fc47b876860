package wt.csm.navigation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class ClassificationNavStruct extends WTObject {

    static final long serialVersionUID = 1;

    public static final String CLASS_STRUCT_REFERENCE = "classStructReference";

    ObjectReference classStructReference;

    public ObjectReference getClassStructReference() {
        return classStructReference;
    }

    public ClassificationStruct getClassStruct() {
        return classStructReference == null ? null : (ClassificationStruct) classStructReference.getObject();
    }

    public void setClassStruct(ClassificationStruct classStruct) throws WTException {
        classStructReference = classStruct == null ? null : ObjectReference.newObjectReference(classStruct);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(classStructReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        classStructReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(CLASS_STRUCT_REFERENCE, classStructReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        classStructReference = (ObjectReference) input.readObject(CLASS_STRUCT_REFERENCE, classStructReference, ObjectReference.class, true);
    }
}
