package wt.fedInfra.mapping;

import wt.fc.ObjectReference;
import wt.util.WTException;
import wt.vc.views.ViewHelper;

public class ViewMapping extends FederationMapping {

	public ViewMapping(String valueKey, String valueValue, ObjectReference containerReference, boolean lock) {
		super(valueKey, valueValue, containerReference, lock);
	}

	@Override
	public boolean isTargetDeleted() throws WTException {
		return !isWildcard() && ViewHelper.service.getView(valueValue) == null;
	}
}
