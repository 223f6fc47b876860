package wt.enterprise;

import wt.util.WTException;

public interface ActionDelegate {

    Boolean valid(Object context);

    Boolean enableable(Object context) throws WTException;

    String getContextServiceName();
}
