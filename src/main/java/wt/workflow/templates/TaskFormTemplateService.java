package wt.workflow.templates;

import java.util.ArrayList;

import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface TaskFormTemplateService {

    public ArrayList getAllTaskFormTemplateName(WTContainerRef containerRef, String taskType, String typeFormat) throws WTException;
}
