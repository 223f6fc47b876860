package wt.fedInfra.mapping;

import wt.facade.ixb.IxbElement;
import wt.util.WTException;

public interface FederationMappingEntity {

	public String getValue(String motNameFromMapping) throws WTException;

	public IxbElement getElement(String motNameFromMapping);

	public String getContext(String motNameFromMapping) throws WTException;
}
