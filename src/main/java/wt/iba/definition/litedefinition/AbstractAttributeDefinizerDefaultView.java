package wt.iba.definition.litedefinition;

import wt.fc.ObjectIdentifier;

public abstract class AbstractAttributeDefinizerDefaultView extends AbstractAttributeDefinizerView {

    static final long serialVersionUID = 1L;

    protected AbstractAttributeDefinizerDefaultView() {
    }

    protected AbstractAttributeDefinizerDefaultView(String name, String hierarchyDisplayName, String description, AbstractAttributeDefinizerView parent) {
        super(name, hierarchyDisplayName, description, parent);
    }

    protected AbstractAttributeDefinizerDefaultView(int updateCount, String name, String hierarchyDisplayName, ObjectIdentifier objectID, ObjectIdentifier parentID, String description, String displayName) {
        super(updateCount, name, hierarchyDisplayName, objectID, parentID, description, displayName);
    }
}
