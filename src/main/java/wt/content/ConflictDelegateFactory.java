package wt.content;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public class ConflictDelegateFactory {

    public ConflictDelegate getDelegate(ContentHolder holder) {
        return (ConflictDelegate) DefaultServiceProvider.getDefault().getConfiguredService(holder,
                ConflictDelegate.class.getName(), null);
    }
}
