package wt.workflow.templates;

import wt.services.ServiceFactory;

public final class TaskFormTemplateHelper {

    public static final TaskFormTemplateService service = ServiceFactory.getService(TaskFormTemplateService.class);

    private TaskFormTemplateHelper() {
    }
}
