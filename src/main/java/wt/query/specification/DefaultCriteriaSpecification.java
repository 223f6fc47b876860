package wt.query.specification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DefaultCriteriaSpecification implements Serializable
{
	static final long serialVersionUID = 1;

	private final List<DefaultClassSearchSpec> selections = new ArrayList<DefaultClassSearchSpec>();
	private final List<DefaultClassSearchSpec> parents = new ArrayList<DefaultClassSearchSpec>();

	public void addSelectionSearchSpec(DefaultClassSearchSpec parent, DefaultClassSearchSpec selection)
	{
		parents.add(parent);
		selections.add(selection);
	}

	public List<DefaultClassSearchSpec> getSelectionSearchSpecs()
	{
		return selections;
	}

	public DefaultClassSearchSpec getParentAt(int index)
	{
		return parents.get(index);
	}
}
