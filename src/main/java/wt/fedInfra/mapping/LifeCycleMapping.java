package wt.fedInfra.mapping;

import wt.fc.ObjectReference;
import wt.lifecycle.LifeCycleHelper;
import wt.util.WTException;

public class LifeCycleMapping extends FederationMapping {

	public LifeCycleMapping(String valueKey, String valueValue, ObjectReference containerReference, boolean lock) {
		super(valueKey, valueValue, containerReference, lock);
	}

	@Override
	public boolean isTargetDeleted() throws WTException {
		if (isWildcard()) {
			return false;
		}
		String template = new LifeCycleMappingInfo(valueValue, true).getLifeCycle();
		return template != null && !MappingProcessor.WILDCARD.equals(template)
				&& LifeCycleHelper.service.getLifeCycleTemplate(template, getContainerRef()) == null;
	}
}
