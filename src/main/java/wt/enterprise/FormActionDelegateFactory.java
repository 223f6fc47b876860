package wt.enterprise;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;

public class FormActionDelegateFactory {

    public FormActionDelegate getFormActionDelegate(Object contextObj, String action) throws WTException {
        Object delegate = DefaultServiceProvider.getDefault().getConfiguredService(contextObj, FormActionDelegate.class.getName(), action);
        if (!(delegate instanceof FormActionDelegate))
            throw new WTException(new IllegalArgumentException("action=" + action));
        return (FormActionDelegate) delegate;
    }

    public FormActionDelegate getFormActionDelegate(String className, String action) throws WTException {
        try {
            return getFormActionDelegate(Class.forName(className), action);
        } catch (ClassNotFoundException e) {
            throw new WTException(e);
        }
    }
}
