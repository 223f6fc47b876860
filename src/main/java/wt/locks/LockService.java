package wt.locks;

import wt.method.RemoteInterface;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@RemoteInterface
public interface LockService {

    public Lockable lock(Lockable lockable, WTPrincipalReference locker, String note) throws WTException, WTPropertyVetoException;

    public Lockable lock(Lockable lockable) throws WTException, WTPropertyVetoException;

    public Lockable unlock(Lockable lockable) throws WTException, WTPropertyVetoException;
}
