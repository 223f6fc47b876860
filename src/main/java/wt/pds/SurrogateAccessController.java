package wt.pds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.FilterResultProcessor;
import wt.fc.Persistable;
import wt.fc.ResultProcessor;
import wt.util.WTException;

public class SurrogateAccessController extends AccessControllerAdapter implements Serializable
{
	static final long serialVersionUID = 1;

	public static final AccessController STANDARD_ACCESS_CONTROLLER = new SurrogateAccessController(AccessPermission.READ);

	private final AccessPermission permission;

	protected SurrogateAccessController(AccessPermission permission)
	{
		this.permission = permission;
	}

	public FilterResultProcessor getFilter() throws WTException
	{
		return new Filter();
	}

	private class Filter implements FilterResultProcessor
	{
		private final List<Object> pending = new ArrayList<Object>();
		private ResultProcessor processor;

		public void addElement(Object element) throws WTException
		{
			pending.add(element);
		}

		public int size()
		{
			return pending.size();
		}

		public ResultProcessor getResultProcessor()
		{
			return processor;
		}

		public void setResultProcessor(ResultProcessor processor)
		{
			this.processor = processor;
		}

		public void filter() throws WTException
		{
			for (Object element : pending)
				if (accessible(element))
					processor.addElement(element);
			pending.clear();
		}

		public void clear() throws WTException
		{
			pending.clear();
		}

		private boolean accessible(Object element) throws WTException
		{
			Object[] row = (element instanceof Object[]) ? (Object[]) element : new Object[] { element };
			for (Object item : row)
				if (item instanceof Persistable && !AccessControlHelper.manager.hasAccess(item, permission))
					return false;
			return true;
		}
	}
}
