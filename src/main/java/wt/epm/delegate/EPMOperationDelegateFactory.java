package wt.epm.delegate;

import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.util.WTPropertyVetoException;

public class EPMOperationDelegateFactory implements ApplicationContextChild {

    private ApplicationContext applicationContext = ApplicationContextFactory.getDefaultApplicationContextServices();

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws WTPropertyVetoException {
        this.applicationContext = applicationContext;
    }
}
