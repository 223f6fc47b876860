package wt.ixb.part21.util;

import java.util.regex.Pattern;

public interface Part21Constants {

	Class LONG_CLASS = Long.class;
	Class INTEGER_CLASS = Integer.class;
	Class BOOLEAN_CLASS = Boolean.class;
	Class FLOAT_CLASS = Float.class;
	Class SHORT_CLASS = Short.class;
	Class STRING_CLASS = String.class;
	Class DOUBLE_CLASS = Double.class;
	Class CHAR_CLASS = Character.class;

	Pattern ATTR_SEPARATOR_PATTERN = Pattern.compile(",");
	Pattern SPLITTER_REGEX_PATTERN = Pattern.compile(",(?=(?:[^']*'[^']*')*[^']*$)");
}
