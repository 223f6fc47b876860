package wt.inf.container;

import wt.org.DirectoryContextProvider;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ClassicContextProviderDelegate implements ContextProviderDelegate {

    public DirectoryContextProvider[] getPublicContextProviders(PrincipalSpec principalSpec) throws WTException {
        PrincipalSpec siteSpec = (PrincipalSpec) principalSpec.clone();
        try {
            siteSpec.setContainerReference(WTContainerHelper.service.getExchangeRef());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return getSiteDelegate().getPublicContextProviders(siteSpec);
    }

    public DirectoryContextProvider getPublicContextProvider(WTContainer container, Class principalClass, boolean filter) throws WTException {
        return getSiteDelegate().getPublicContextProvider(WTContainerHelper.service.getExchangeContainer(), principalClass, filter);
    }

    private static ContextProviderDelegate getSiteDelegate() throws WTException {
        return ContextProviderDelegateFactory.getInstance().get(WTContainerHelper.service.getExchangeRef(), null);
    }
}
