package wt.epm.structure;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.util.WTException;

public class EPMIDSpaceRecord extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = EPMIDSpaceRecord.class.getName();

    public static final String GROUP_REFERENCE = "groupReference";
    public static final String SPACE_NAME = "spaceName";
    public static final String ID = "ID";

    private ObjectReference groupReference;
    private String spaceName;
    private Object id;

    public static EPMIDSpaceRecord newEPMIDSpaceRecord(EPMIDGroup group, String spaceName, Object id) throws WTException {
        EPMIDSpaceRecord record = new EPMIDSpaceRecord();
        record.groupReference = (group == null) ? null : ObjectReference.newObjectReference(group);
        record.spaceName = spaceName;
        record.id = id;
        return record;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public EPMIDGroup getGroup() {
        return (groupReference == null) ? null : (EPMIDGroup) groupReference.getObject();
    }

    public ObjectReference getGroupReference() {
        return groupReference;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public Object getID() {
        return id;
    }

    public void writeExternal(wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal(output);
        output.writeObject(GROUP_REFERENCE, groupReference, ObjectReference.class, true);
        output.setString(SPACE_NAME, spaceName);
        output.setObject(ID, id);
    }

    public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(input);
        groupReference = (ObjectReference) input.readObject(GROUP_REFERENCE, groupReference, ObjectReference.class, true);
        spaceName = input.getString(SPACE_NAME);
        id = input.getObject(ID);
    }
}
