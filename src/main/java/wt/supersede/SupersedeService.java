package wt.supersede;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface SupersedeService {

	public WTSet findSupersedeRef(WTCollection masterReferences) throws WTException;

	public void populateSupersedeRoles(WTCollection groups) throws WTException;

	public WTKeyedMap findSupersedeLinks(WTCollection groups) throws WTException;

	public WTSet createSupersedeLinksForGroup(SupersedeGroup group, WTCollection superseded, WTCollection superseding) throws WTException;
}
