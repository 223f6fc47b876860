package wt.iba.definition.litedefinition;

public final class AttributeOrgNodeView extends AbstractAttributeDefinizerNodeView {

    static final long serialVersionUID = 1L;

    public AttributeOrgNodeView() {
    }
}
