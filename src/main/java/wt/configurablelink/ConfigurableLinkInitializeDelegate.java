package wt.configurablelink;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

public interface ConfigurableLinkInitializeDelegate {

    void initializeLinks(String event, WTCollection links) throws WTException;
}
