package wt.templateutil.processor;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;

public class FormTaskDelegateFactory {

    public FormTaskDelegate getFormTaskDelegate(Object contextObj, String action) throws WTException {
        Object delegate = DefaultServiceProvider.getDefault().getConfiguredService(contextObj, FormTaskDelegate.class.getName(), action);
        if (!(delegate instanceof FormTaskDelegate))
            throw new WTException(new IllegalArgumentException("action=" + action));
        return (FormTaskDelegate) delegate;
    }
}
