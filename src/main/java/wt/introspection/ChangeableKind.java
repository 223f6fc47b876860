package wt.introspection;

import wt.util.WTInvalidParameterException;

public enum ChangeableKind {
	NONE,
	FROZEN,
	VIA_OTHER_MEANS;

	public static ChangeableKind toEnum(String s) {
		for (ChangeableKind kind : values()) {
			if (kind.name().equalsIgnoreCase(s)) {
				return kind;
			}
		}
		throw new WTInvalidParameterException(s);
	}
}
