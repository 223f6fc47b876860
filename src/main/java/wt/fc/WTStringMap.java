package wt.fc;

import java.util.HashMap;

public class WTStringMap extends HashMap<String, String>
{
	static final long serialVersionUID = 1;
}
