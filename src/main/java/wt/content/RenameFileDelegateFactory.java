package wt.content;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public class RenameFileDelegateFactory {

    public RenameFileDelegate getDelegate(ContentHolder holder) {
        return (RenameFileDelegate) DefaultServiceProvider.getDefault().getService(null, holder,
                RenameFileDelegate.class.getName(), null);
    }
}
