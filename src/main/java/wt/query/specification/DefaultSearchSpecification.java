package wt.query.specification;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public class DefaultSearchSpecification implements Serializable
{
	static final long serialVersionUID = 1;

	private DefaultCriteriaSpecification criteria;

	public DefaultCriteriaSpecification getCriteria()
	{
		return criteria;
	}

	public void setCriteria(DefaultCriteriaSpecification criteria) throws WTPropertyVetoException
	{
		this.criteria = criteria;
	}
}
