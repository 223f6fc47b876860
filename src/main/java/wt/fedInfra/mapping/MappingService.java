package wt.fedInfra.mapping;

import wt.preference.PreferenceClient;
import wt.util.WTException;

public interface MappingService
{
	PreferenceClient addMappingSource(String repositoryId, String site, String organization, String description, String displayName) throws WTException;
}
