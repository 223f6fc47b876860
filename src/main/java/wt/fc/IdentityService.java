package wt.fc;

import java.util.Map;

import wt.access.AccessPermission;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface IdentityService {
	Identified changeIdentity(Identified to, IdentificationObject with) throws WTException;

	WTCollection changeIdentities(WTKeyedMap idenSet) throws WTException;

	Map<IdentityChangeHistory, AccessPermission> findChanges(WTKeyedMap idenSet, WTList modifiedObjects) throws WTException;

	Map<AccessPermission, WTCollection> getPermissionMap(Map<IdentityChangeHistory, AccessPermission> changes) throws WTException;
}
