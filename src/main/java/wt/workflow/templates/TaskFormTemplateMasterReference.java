package wt.workflow.templates;

import wt.fc.ObjectReference;
import wt.util.WTException;

public class TaskFormTemplateMasterReference extends ObjectReference {

    static final long serialVersionUID = 1;

    public static TaskFormTemplateMasterReference newTaskFormTemplateMasterReference(TaskFormTemplateMaster master) throws WTException {
        TaskFormTemplateMasterReference reference = new TaskFormTemplateMasterReference();
        reference.setObject(master);
        return reference;
    }
}
