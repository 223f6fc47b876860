package wt.fedInfra.mapping;

import java.util.Map;

import wt.access.AccessControlHelper;
import wt.fc.ObjectReference;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;

public class SecurityLabelsMapping extends FederationMapping {

	public SecurityLabelsMapping(String valueKey, String valueValue, ObjectReference containerReference, boolean lock) {
		super(valueKey, valueValue, containerReference, lock);
	}

	@Override
	public boolean isTargetDeleted() throws WTException {
		if (isWildcard()) {
			return false;
		}
		Map<String, String> labels = new SecurityLabelMappingInfo(valueValue).getSecurityLabelMap();
		for (Map.Entry<String, String> label : labels.entrySet()) {
			try {
				AccessControlHelper.manager.getSecurityLabel((String) null, label.getKey());
			} catch (WTInvalidParameterException e) {
				return true;
			}
		}
		return false;
	}
}
