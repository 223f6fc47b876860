package wt.query;

import java.util.ListResourceBundle;

public class dateHelperResource extends ListResourceBundle
{
	private static final Object[][] contents = {
		{ "day", new String[] { "yyyy-MM-dd" } },
		{ "minute", new String[] { "yyyy-MM-dd HH:mm" } },
	};

	protected Object[][] getContents()
	{
		return contents;
	}
}
