package wt.org;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface NewUserProcessingDelegate {

    void setUser(WTUser user) throws WTPropertyVetoException;

    void execute() throws WTException;
}
