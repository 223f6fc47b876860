package wt.workflow.definer;

public class WfConnectorTemplate extends WfNodeTemplate {

    static final long serialVersionUID = 1;

    public String getConceptualClassname() {
        return WfConnectorTemplate.class.getName();
    }
}
