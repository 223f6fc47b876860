package wt.iba.definition.litedefinition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ObjectIdentifier;

public final class AttributeDefNodeView extends AbstractAttributeDefinizerNodeView {

    static final long serialVersionUID = 1L;

    String attributeDefinitionClassName;

    public AttributeDefNodeView() {
    }

    public AttributeDefNodeView(int updateCount, String name, String hierarchyDisplayName, ObjectIdentifier objectID, ObjectIdentifier parentID, String description, String displayName, String attributeDefinitionClassName, String hierarchyID) {
        super(updateCount, name, hierarchyDisplayName, objectID, parentID, description, displayName);
        this.attributeDefinitionClassName = attributeDefinitionClassName;
        this.hierarchyID = hierarchyID;
    }

    public String getAttributeDefinitionClassName() {
        return attributeDefinitionClassName;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(attributeDefinitionClassName);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        attributeDefinitionClassName = (String) input.readObject();
    }
}
