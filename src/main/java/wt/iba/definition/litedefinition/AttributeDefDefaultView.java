package wt.iba.definition.litedefinition;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ObjectIdentifier;
import wt.util.WTPropertyVetoException;

public abstract class AttributeDefDefaultView extends AbstractAttributeDefinizerDefaultView {

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    String attributeDefinitionClassName;
    String logicalIdentifier;
    String counterpartID;

    protected AttributeDefDefaultView() {
    }

    protected AttributeDefDefaultView(String name, String description, AbstractAttributeDefinizerView parent) {
        super(name, null, description, parent);
    }

    protected AttributeDefDefaultView(String name, String hierarchyDisplayName, String description, AbstractAttributeDefinizerView parent) {
        super(name, hierarchyDisplayName, description, parent);
    }

    protected AttributeDefDefaultView(int updateCount, String name, String hierarchyDisplayName, ObjectIdentifier objectID, ObjectIdentifier parentID, String description, String displayName, String classname, String hierarchyID) {
        super(updateCount, name, hierarchyDisplayName, objectID, parentID, description, displayName);
        this.attributeDefinitionClassName = classname;
        this.hierarchyID = hierarchyID;
    }

    protected AttributeDefDefaultView(int updateCount, String name, String hierarchyDisplayName, ObjectIdentifier objectID, ObjectIdentifier parentID, String description, String displayName, String classname, String hierarchyID, String counterpartID) {
        this(updateCount, name, hierarchyDisplayName, objectID, parentID, description, displayName, classname, hierarchyID);
        this.counterpartID = counterpartID;
    }

    public abstract String getConstraintClassname();

    public String getAttributeDefinitionClassName() {
        return attributeDefinitionClassName;
    }

    public String getLogicalIdentifier() {
        return logicalIdentifier;
    }

    public void setLogicalIdentifier(String logicalIdentifier) throws WTPropertyVetoException {
        this.logicalIdentifier = logicalIdentifier;
    }

    public String getCounterpartID() {
        return counterpartID;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(attributeDefinitionClassName);
        output.writeObject(logicalIdentifier);
        output.writeObject(counterpartID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(AttributeDefDefaultView instance, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(AttributeDefDefaultView.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        if (!superDone) {
            super.readExternal(input);
        }
        attributeDefinitionClassName = (String) input.readObject();
        logicalIdentifier = (String) input.readObject();
        counterpartID = (String) input.readObject();
        return true;
    }
}
