package wt.fedInfra.mapping;

import wt.util.WTException;

public interface FederationMappingProcessor {

	public FederationMappingEntity pickMapping(String category, String sourceValue, String sourceContext) throws WTException;
}
