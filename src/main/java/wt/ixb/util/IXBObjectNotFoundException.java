package wt.ixb.util;

import wt.util.WTException;

public class IXBObjectNotFoundException extends WTException {
    private static final long serialVersionUID = 1L;
}
