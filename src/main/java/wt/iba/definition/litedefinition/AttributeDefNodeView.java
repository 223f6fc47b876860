package wt.iba.definition.litedefinition;

public final class AttributeDefNodeView extends AbstractAttributeDefinizerNodeView {

    static final long serialVersionUID = 1L;

    public AttributeDefNodeView() {
    }
}
