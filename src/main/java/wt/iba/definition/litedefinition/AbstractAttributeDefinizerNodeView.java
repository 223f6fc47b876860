package wt.iba.definition.litedefinition;

import wt.fc.ObjectIdentifier;

public abstract class AbstractAttributeDefinizerNodeView extends AbstractAttributeDefinizerView {

    static final long serialVersionUID = 1L;

    protected AbstractAttributeDefinizerNodeView() {
    }

    protected AbstractAttributeDefinizerNodeView(int updateCount, String name, String hierarchyDisplayName, ObjectIdentifier objectID, ObjectIdentifier parentID, String description, String displayName) {
        super(updateCount, name, hierarchyDisplayName, objectID, parentID, description, displayName);
    }
}
