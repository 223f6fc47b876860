package wt.workflow.definer;

public class WfBlockTemplate extends WfContainerTemplate {

    static final long serialVersionUID = 1;

    public String getConceptualClassname() {
        return WfBlockTemplate.class.getName();
    }
}
