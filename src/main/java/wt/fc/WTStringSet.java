package wt.fc;

import java.util.HashSet;

public class WTStringSet extends HashSet<String>
{
	static final long serialVersionUID = 1;

	private static final String SEPARATOR = ",";

	public WTStringSet()
	{
		super();
	}

	public WTStringSet(String values)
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
