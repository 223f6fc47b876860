package wt.workflow.definer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public class NodeTemplateLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    public static final String PARENT_TEMPLATE = "parentTemplate";

    private ObjectReference parentTemplate;

    public ObjectReference getParentTemplate() {
        return parentTemplate;
    }

    public void setParentTemplate(ObjectReference parentTemplate) throws WTPropertyVetoException {
        this.parentTemplate = parentTemplate;
    }

    public String getConceptualClassname() {
        return NodeTemplateLink.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(parentTemplate);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        parentTemplate = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(PARENT_TEMPLATE, parentTemplate, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        parentTemplate = (ObjectReference) input.readObject(PARENT_TEMPLATE, parentTemplate, ObjectReference.class, true);
    }
}
