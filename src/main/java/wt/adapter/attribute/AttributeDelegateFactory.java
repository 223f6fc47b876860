package wt.adapter.attribute;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;

public class AttributeDelegateFactory {

    private static AttributeDelegateFactory instance;

    public static synchronized AttributeDelegateFactory getInstance() {
        if (instance == null)
            instance = new AttributeDelegateFactory();
        return instance;
    }

    public AttributeDelegate getDelegate(Object object, String attributeName) throws WTException {
        DefaultServiceProvider provider = DefaultServiceProvider.getDefault();
        String type = AttributeDelegate.class.getName();
        Object delegate = provider.getConfiguredService(object, type, attributeName);
        if (delegate == null)
            delegate = provider.getConfiguredService(object, type, null);
        if (delegate == null)
            delegate = new BasicAttributeDelegate() {
            };
        return (AttributeDelegate) delegate;
    }
}
