package wt.iba.definition.litedefinition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ObjectIdentifier;
import wt.iba.IBAException;

public final class AttributeOrgDefaultView extends AbstractAttributeDefinizerDefaultView {

    static final long serialVersionUID = 1L;

    String counterpartID;

    public AttributeOrgDefaultView() {
    }

    public AttributeOrgDefaultView(String name, String description, AbstractAttributeDefinizerView parent) {
        super(name, null, description, parent);
    }

    public AttributeOrgDefaultView(String name, String hierarchyDisplayName, String description, AbstractAttributeDefinizerView parent)
            throws IBAException {
        super(name, hierarchyDisplayName, description, parent);
    }

    public AttributeOrgDefaultView(int updateCount, String name, String hierarchyDisplayName, ObjectIdentifier objectID, ObjectIdentifier parentID, String description, String counterpartID) {
        super(updateCount, name, hierarchyDisplayName, objectID, parentID, description, name);
        this.counterpartID = counterpartID;
    }

    public String getCounterpartID() {
        return counterpartID;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(counterpartID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        counterpartID = (String) input.readObject();
    }
}
