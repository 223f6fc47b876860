package wt.session;

import java.util.Map;

import wt.fc.adminlock.AdministrativeLockType;
import wt.method.RemoteInterface;

@RemoteInterface
public interface SessionManagerSvr
{
	public boolean setAccessEnforced(boolean forceIt);

	public boolean isAccessEnforced();

	public boolean setAdministrativeLockEnforced(AdministrativeLockType type, boolean enforce);

	public Map<AdministrativeLockType, Boolean> setAdministrativeLocksEnforced(Map<AdministrativeLockType, Boolean> newlockEnforceFlags);

	public boolean isAdministrativeLockEnforced(AdministrativeLockType type);
}
