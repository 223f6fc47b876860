package wt.org.delegate;

import wt.org.WTPrincipal;
import wt.util.WTException;

public interface PrincipalMatchDelegate {

    WTPrincipal match(WTPrincipal criteria) throws WTException;
}
