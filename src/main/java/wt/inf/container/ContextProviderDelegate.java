package wt.inf.container;

import wt.org.DirectoryContextProvider;
import wt.util.WTException;

public interface ContextProviderDelegate {

    public DirectoryContextProvider[] getPublicContextProviders(PrincipalSpec principalSpec) throws WTException;

    public DirectoryContextProvider getPublicContextProvider(WTContainer container, Class principalClass, boolean filter) throws WTException;
}
