package wt.fc.adminlock;

public final class AdministrativeLockHelper {

    private AdministrativeLockHelper() {
    }

    public static AdministrativeLockType getAdministrativeLock(AdministrativelyLockable lockable) {
        AdministrativeLock lock = lockable.getAdministrativeLock();
        return (lock != null) ? lock.getLockType() : null;
    }
}
