package wt.epm.workspaces;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public class EPMPDMStatusConfiguration implements Serializable {

	static final long serialVersionUID = 1;

	private final Set<EPMPDMStatusAttribute> requestedAttributes = EnumSet.noneOf(EPMPDMStatusAttribute.class);

	public EPMPDMStatusConfiguration(EPMPDMStatusAttribute... attributes) {
		requestedAttributes.addAll(Arrays.asList(attributes));
	}

	public boolean isAttributeRequested(EPMPDMStatusAttribute attribute) {
		return requestedAttributes.contains(attribute);
	}
}
