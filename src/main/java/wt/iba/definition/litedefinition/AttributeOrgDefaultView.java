package wt.iba.definition.litedefinition;

public final class AttributeOrgDefaultView extends AbstractAttributeDefinizerView {

    static final long serialVersionUID = 1L;

    public AttributeOrgDefaultView() {
    }

    public AttributeOrgDefaultView(String name, String description, AbstractAttributeDefinizerView parent) {
        super(name, null, description, parent);
    }

    public AttributeOrgDefaultView(String name, String hierarchyDisplayName, String description, AbstractAttributeDefinizerView parent) {
        super(name, hierarchyDisplayName, description, parent);
    }
}
