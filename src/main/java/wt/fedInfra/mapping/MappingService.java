package wt.fedInfra.mapping;

import java.util.Map;

import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTUser;
import wt.preference.PreferenceClient;
import wt.util.WTException;

@RemoteInterface
public interface MappingService
{
	PreferenceClient addMappingSource(String repositoryId, String site, String organization, String description, String displayName) throws WTException;

	Object getMapping(String definitionName, String repositoryId, WTContainerRef context, WTUser user) throws WTException;

	void setMappedValues(Map<String, String> keyValues, Map<String, Boolean> lockedFlags, Object configMap, Boolean lockedFlag, String definitionName, String repositoryId, OrgContainer org) throws WTException;

	void setMappedValues(Map<String, String> keyValues, Map<String, Boolean> lockedFlags, Object configMap, Boolean lockedFlag, String definitionName, String repositoryId, WTContainer container) throws WTException;
}
