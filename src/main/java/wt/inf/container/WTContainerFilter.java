package wt.inf.container;

import wt.util.WTException;

public class WTContainerFilter extends _WTContainerFilter {

    static final long serialVersionUID = 1;

    public static WTContainerFilter newWTContainerFilter() throws WTException {
        WTContainerFilter instance = new WTContainerFilter();
        instance.initialize();
        return instance;
    }
}
