package wt.vc;

import wt.query.AttributeSearchSpecification;
import wt.query.SearchCondition;
import wt.util.WTException;

public class VersionIdentifierSearch extends AttributeSearchSpecification
{
	static final long serialVersionUID = 1;

	private static final String VERSION_ID = "versionInfo.identifier.versionId";

	public VersionIdentifierSearch(String attributeName)
	{
		super(attributeName, SearchCondition.EQUAL);
	}

	@Override
	public SearchCondition getSearchCondition(Class searchClass) throws WTException
	{
		return new SearchCondition(searchClass, VERSION_ID, getSearchExpression(), getValue());
	}
}
