package wt.fedInfra.mapping;

import wt.fc.ObjectReference;
import wt.inf.container.WTContainerHelper;
import wt.org.OrganizationServicesHelper;
import wt.util.WTException;

public class OwningOrgMapping extends FederationMapping {

	public OwningOrgMapping(String valueKey, String valueValue, ObjectReference containerReference, boolean lock) {
		super(valueKey, valueValue, containerReference, lock);
	}

	@Override
	public boolean isTargetDeleted() throws WTException {
		if (isWildcard()) {
			return false;
		}
		String orgName = valueValue.substring(valueValue.lastIndexOf('$') + 1);
		return OrganizationServicesHelper.manager.getOrganization(orgName,
				WTContainerHelper.service.getContextProvider(getContainerRef())) == null;
	}
}
