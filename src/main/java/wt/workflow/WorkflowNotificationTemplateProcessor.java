package wt.workflow;

import wt.notify.templateProcessor.BasicNotificationTemplateProcessor;

public class WorkflowNotificationTemplateProcessor extends BasicNotificationTemplateProcessor {

	static final long serialVersionUID = 1;
}
