package wt.workflow.definer;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class WfTemplateObject extends WTObject {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String PARENT_TEMPLATE = "parentTemplate";
    public static final String CONTEXT_SIGNATURE = "contextSignature";

    public static final long EXTERNALIZATION_VERSION_UID = -4113520983765408733L;

    private String name;
    private String description;
    private ObjectReference parentTemplate;
    private ProcessDataInfo contextSignature;

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public ObjectReference getParentTemplate() {
        return parentTemplate;
    }

    public void setParentTemplate(ObjectReference parentTemplate) throws WTPropertyVetoException {
        this.parentTemplate = parentTemplate;
    }

    public ProcessDataInfo getContextSignature() {
        if (contextSignature == null)
            contextSignature = new ProcessDataInfo();
        return contextSignature;
    }

    public void setContextSignature(ProcessDataInfo contextSignature) throws WTPropertyVetoException {
        this.contextSignature = contextSignature;
    }

    public WfVariableInfo getVariableInfo(String name) {
        return getContextSignature().getVariableInfo(name);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(description);
        output.writeObject(parentTemplate);
        output.writeObject(contextSignature);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(getConceptualClassname(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        name = (String) input.readObject();
        description = (String) input.readObject();
        parentTemplate = (ObjectReference) input.readObject();
        contextSignature = (ProcessDataInfo) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(DESCRIPTION, description);
        output.writeObject(PARENT_TEMPLATE, parentTemplate, ObjectReference.class, true);
        output.setSmallObject(CONTEXT_SIGNATURE, contextSignature);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        description = input.getString(DESCRIPTION);
        parentTemplate = (ObjectReference) input.readObject(PARENT_TEMPLATE, parentTemplate, ObjectReference.class, true);
        contextSignature = (ProcessDataInfo) input.getSmallObject(CONTEXT_SIGNATURE);
    }
}
