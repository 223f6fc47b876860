package wt.clients.workflow.definer;

public class WfAdHocActivityTemplateEditor extends WfAssignedActivityTemplateEditor {
}
