package wt.export;

import org.apache.log4j.Logger;

import wt.load.LoadServerHelper;
import wt.log4j.LogR;

public class Export {

	private static final Logger LOGGER = LogR.getLogger(Export.class.getName());

	public static final String CSV_MAP_KEYS = "CSV_MAP_KEYS";

	public static String getCachedString(String key) {
		Object value = LoadServerHelper.getCacheValue(key);
		if (value == null || value instanceof String) {
			return (String) value;
		}
		LOGGER.error("The cached object is not a String type! It's type is " + value.getClass().getName());
		return null;
	}
}
