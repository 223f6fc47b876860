package wt.fc.adminlock;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface AdministrativelyLockable extends Persistable {

    AdministrativeLock getAdministrativeLock();

    void setAdministrativeLock(AdministrativeLock administrativeLock) throws WTPropertyVetoException;
}
