package wt.fc;

import java.util.HashMap;

public class WTStringMap extends HashMap<String, String>
{
	static final long serialVersionUID = 1;

	public java.util.Enumeration<String> keys()
	{
		return java.util.Collections.enumeration(keySet());
	}
}
