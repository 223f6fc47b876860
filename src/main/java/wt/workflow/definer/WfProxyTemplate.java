package wt.workflow.definer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class WfProxyTemplate extends WfNodeTemplate {

    static final long serialVersionUID = 1;

    public static final String DEFINITION_REFERENCE = "definitionReference";
    public static final String CONTAINER_REFERENCE = "containerReference";

    private ObjectReference definitionReference;
    private WTContainerRef containerReference;

    public static WfProxyTemplate newWfProxyTemplate(WTContainerRef containerReference) throws WTException {
        WfProxyTemplate template = new WfProxyTemplate();
        template.containerReference = containerReference;
        return template;
    }

    public ObjectReference getDefinitionReference() {
        return definitionReference;
    }

    public void setDefinitionReference(ObjectReference definitionReference) {
        this.definitionReference = definitionReference;
    }

    public WfProcessDefinition getDefinition() {
        return (definitionReference == null) ? null : (WfProcessDefinition) definitionReference.getObject();
    }

    public WfProcessTemplate getTargetTemplate() throws WTException {
        WfProcessDefinition definition = getDefinition();
        return (definition == null) ? null : definition.getProcessTemplate();
    }

    public String getConceptualClassname() {
        return WfProxyTemplate.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(definitionReference);
        output.writeObject(containerReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        definitionReference = (ObjectReference) input.readObject();
        containerReference = (WTContainerRef) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(DEFINITION_REFERENCE, definitionReference, ObjectReference.class, true);
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        definitionReference = (ObjectReference) input.readObject(DEFINITION_REFERENCE, definitionReference, ObjectReference.class, true);
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
    }
}
