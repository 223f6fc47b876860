package wt.workflow.templates;

public class TaskFormTemplate extends _TaskFormTemplate {

    static final long serialVersionUID = 1;
}
