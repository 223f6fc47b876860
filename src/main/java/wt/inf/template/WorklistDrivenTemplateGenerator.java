package wt.inf.template;

import java.io.File;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public interface WorklistDrivenTemplateGenerator {

    public void initializeScript(WTContainerRef contRef, String scriptId) throws WTException;

    public DefaultWTContainerTemplate generateTemplate(WTContainerRef sourceRef, WTContainerRef targetRef, String scriptId,
            TemplateGeneratorWorklist worklist, GeneratedTemplateInstanceAttributes attributes) throws WTException;

    public File exportTemplateToFile(WTContainerRef sourceRef, String scriptId, TemplateGeneratorWorklist worklist,
            GeneratedTemplateInstanceAttributes attributes) throws WTException;
}
