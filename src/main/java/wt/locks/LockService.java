package wt.locks;

import java.util.Map;

import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.method.RemoteInterface;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@RemoteInterface
public interface LockService {

    public Lockable lock(Lockable lockable, WTPrincipalReference locker, String note) throws WTException, WTPropertyVetoException;

    public Lockable lock(Lockable lockable) throws WTException, WTPropertyVetoException;

    public Lockable unlock(Lockable lockable) throws WTException, WTPropertyVetoException;

    public void lock(WTKeyedMap lockables, Map<Lockable, String> notes) throws WTException, WTPropertyVetoException;

    public void unlock(WTSet lockables) throws WTException, WTPropertyVetoException;
}
