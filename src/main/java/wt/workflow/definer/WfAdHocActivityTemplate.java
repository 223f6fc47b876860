package wt.workflow.definer;

public class WfAdHocActivityTemplate extends WfAssignedActivityTemplate {

    static final long serialVersionUID = 1;

    public String getConceptualClassname() {
        return WfAdHocActivityTemplate.class.getName();
    }
}
