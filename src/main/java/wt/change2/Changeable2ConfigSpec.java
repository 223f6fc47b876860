package wt.change2;

import java.util.Vector;

import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.util.WTException;
import wt.vc.config.MultipleLatestConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class Changeable2ConfigSpec extends MultipleLatestConfigSpec
{
	static final long serialVersionUID = 1;

	public Changeable2ConfigSpec()
	{
		super(true);
	}

	@Override
	public QueryResult process(QueryResult results) throws WTException
	{
		QueryResult latest = super.process(results);
		Vector<Object> changeable = new Vector<Object>();
		while (latest.hasMoreElements())
		{
			Object element = latest.nextElement();
			if (!(element instanceof Workable) || !WorkInProgressHelper.isWorkingCopy((Workable) element))
				changeable.add(element);
		}
		return new QueryResult(new ObjectVector(changeable));
	}
}
