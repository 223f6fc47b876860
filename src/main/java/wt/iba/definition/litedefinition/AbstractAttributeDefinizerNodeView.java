package wt.iba.definition.litedefinition;

public abstract class AbstractAttributeDefinizerNodeView extends AbstractAttributeDefinizerView {

    static final long serialVersionUID = 1L;

    protected AbstractAttributeDefinizerNodeView() {
    }
}
