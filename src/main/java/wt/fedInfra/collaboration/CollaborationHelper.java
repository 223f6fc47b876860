package wt.fedInfra.collaboration;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.preference.PreferenceClient;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.ufid.Repository;
import wt.util.WTException;

public class CollaborationHelper
{
	private CollaborationHelper()
	{
	}

	public static CollaborationSourceInfo getCollaborationSourceInfo(PreferenceClient mappingSource) throws WTException
	{
		QuerySpec repositorySpec = new QuerySpec(Repository.class);
		repositorySpec.appendWhere(new SearchCondition(Repository.class, Repository.GUID, SearchCondition.EQUAL, mappingSource.getName()), new int[] { 0 });
		QueryResult repositories = PersistenceHelper.manager.find(repositorySpec);
		if (!repositories.hasMoreElements())
			return null;
		Repository repository = (Repository) repositories.nextElement();
		QuerySpec spec = new QuerySpec(CollaborationSourceInfo.class);
		spec.appendWhere(new SearchCondition(CollaborationSourceInfo.class, CollaborationSourceInfo.REPOSITORY_REFERENCE + ".key", SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(repository)), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find(spec);
		return result.hasMoreElements() ? (CollaborationSourceInfo) result.nextElement() : null;
	}
}
