package wt.workflow.engine;

import java.io.Serializable;
import java.util.Hashtable;

public class ProcessData implements Serializable
{
	static final long serialVersionUID = 1;

	private Hashtable<String, Object> values = new Hashtable<String, Object>();

	public Object getValue(String name)
	{
		return values.get(name);
	}

	public void setValue(String name, Object value)
	{
		if (value == null)
			values.remove(name);
		else
			values.put(name, value);
	}
}
