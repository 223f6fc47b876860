package wt.workflow.definer;

public abstract class WfNodeTemplate extends WfTemplateObject {

    static final long serialVersionUID = 1;
}
