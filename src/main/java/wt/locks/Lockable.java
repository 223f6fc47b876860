package wt.locks;

import wt.fc.Persistable;
import wt.org.WTPrincipalReference;
import wt.util.WTPropertyVetoException;

public interface Lockable extends Persistable {

    public static final String LOCK = "lock";

    public Lock getLock();

    public void setLock(Lock lock) throws WTPropertyVetoException;

    public WTPrincipalReference getLocker();

    default boolean isLocked() {
        Lock lock = getLock();
        return lock != null && lock.isSeized();
    }

    default String getLockNote() {
        Lock lock = getLock();
        return lock == null ? null : lock.getNote();
    }
}
