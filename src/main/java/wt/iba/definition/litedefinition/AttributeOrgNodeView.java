package wt.iba.definition.litedefinition;

import wt.fc.ObjectIdentifier;

public final class AttributeOrgNodeView extends AbstractAttributeDefinizerNodeView {

    static final long serialVersionUID = 1L;

    public AttributeOrgNodeView() {
    }

    public AttributeOrgNodeView(int updateCount, String name, String hierarchyDisplayName, ObjectIdentifier objectID, ObjectIdentifier parentID, String description) {
        super(updateCount, name, hierarchyDisplayName, objectID, parentID, description, name);
    }
}
