package wt.introspection;

import wt.util.WTInvalidParameterException;

public enum DatastoreElementType {
	TABLE,
	ARRAY,
	SEQUENCE;

	public static DatastoreElementType toEnum(String s) {
		for (DatastoreElementType type : values()) {
			if (type.name().equalsIgnoreCase(s)) {
				return type;
			}
		}
		throw new WTInvalidParameterException(s);
	}
}
