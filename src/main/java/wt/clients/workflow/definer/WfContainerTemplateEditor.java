package wt.clients.workflow.definer;

public abstract class WfContainerTemplateEditor extends WfTemplateObjectEditor {
}
