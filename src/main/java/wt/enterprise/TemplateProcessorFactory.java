package wt.enterprise;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;

public class TemplateProcessorFactory {

    public TemplateProcessor getTemplateProcessor(String action, Object contextObj) throws WTException {
        return lookup(action, contextObj);
    }

    public TemplateProcessor getTemplateProcessor(String action, String contextClassName) throws WTException {
        try {
            return lookup(action, (contextClassName == null) ? null : Class.forName(contextClassName));
        } catch (ClassNotFoundException e) {
            throw new WTException(e);
        }
    }

    private TemplateProcessor lookup(String action, Object requestor) throws WTException {
        Object processor = DefaultServiceProvider.getDefault().getConfiguredService(requestor, BasicTemplateProcessor.class.getName(), action);
        if (!(processor instanceof TemplateProcessor))
            throw new WTException(new IllegalArgumentException("action=" + action));
        return (TemplateProcessor) processor;
    }
}
