package wt.load;

import java.util.Hashtable;

public class LoadServerHelper {

	public static final int REQUIRED = 0;
	public static final int NOT_REQUIRED = 1;

	public static String getValue(String name, Hashtable populatedTokens, Hashtable allValues, int required) {
		Object value = populatedTokens == null ? null : populatedTokens.get(name);
		if (value == null && allValues != null)
			value = allValues.get(name);
		String result = value == null ? null : value.toString().trim();
		if (result != null && result.length() == 0)
			result = null;
		if (result == null && required == REQUIRED)
			System.out.println("Required field \"" + name + "\" is missing from the data file.");
		return result;
	}
}
