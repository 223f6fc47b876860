package wt.inf.container;

import wt.util.WTPropertyVetoException;

public interface WTContainerNamespace {

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException;

    public void setNamespaceReference(WTContainerRef namespaceReference) throws WTPropertyVetoException;
}
