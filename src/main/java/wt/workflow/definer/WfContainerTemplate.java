package wt.workflow.definer;

public abstract class WfContainerTemplate extends WfNodeTemplate {

    static final long serialVersionUID = 1;
}
