package wt.fc;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

public interface IdentityService {
	Identified changeIdentity(Identified to, IdentificationObject with) throws WTException;

	WTCollection changeIdentities(WTKeyedMap idenSet) throws WTException;
}
