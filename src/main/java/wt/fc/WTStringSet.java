package wt.fc;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;

import wt.pom.DatastoreException;
import wt.util.WTException;

public class WTStringSet extends HashSet<String>
{
	static final long serialVersionUID = 1;

	private static final String SEPARATOR = ",";

	public WTStringSet()
	{
		super();
	}

	public WTStringSet(String values) throws DatastoreException
	{
		super();
		if (values != null)
		{
			for (String value : values.split(SEPARATOR))
			{
				if (value.trim().length() > 0)
					add(value.trim());
			}
		}
	}

	public void union(WTStringSet other) throws WTException
	{
		if (other != null)
			addAll(other);
	}

	public boolean includes(WTStringSet other)
	{
		return other == null || containsAll(other);
	}

	public Enumeration<String> elements()
	{
		return Collections.enumeration(this);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (String value : this)
		{
			if (sb.length() > 0)
				sb.append(SEPARATOR);
			sb.append(value);
		}
		return sb.toString();
	}
}
