package wt.fedInfra.mapping;

import wt.fc.ObjectReference;
import wt.inf.container.WTContainerHelper;
import wt.util.WTException;

public class ApplicationContextMapping extends FederationMapping {

	public ApplicationContextMapping(String valueKey, String valueValue, ObjectReference containerReference, boolean lock) {
		super(valueKey, valueValue, containerReference, lock);
	}

	@Override
	public boolean isTargetDeleted() throws WTException {
		return !isWildcard() && WTContainerHelper.service.getByPath(valueValue) == null;
	}
}
