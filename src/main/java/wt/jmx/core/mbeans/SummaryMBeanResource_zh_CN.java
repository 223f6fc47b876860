/*
 * Supplies the zh_CN descriptions for the SummaryMBean management interface: the bean, its
 * attribute getters, setters and is-methods, its remove operation, and the name of each setter
 * parameter. ListResourceBundle serves these rows by key once ResourceBundle.getBundle has chosen
 * this class for the zh_CN locale. Keys missing here fall back to the parent bundle.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * Resource bundle for {@link SummaryMBean} (zh_CN Locale).
 *
 */
public class SummaryMBeanResource_zh_CN extends ListResourceBundle {

	/**
	 * ListResourceBundle calls this to fill its lookup table; the rows must be pairs with a String
	 * key first.
	 */
	@Override
	public Object[][] getContents() {
		// Returns the single static array, not a copy, so every instance shares these rows.
		return contents;
	}

	/**
	 * Primitive parameter types appear in keys as their keywords, and String appears as
	 * java_lang_String. For example, setIntervalSeconds(int) keys its parameter name as
	 * setIntervalSeconds__int__param_0__name, which maps to intervalSeconds. Likewise
	 * setGCFirst(boolean) uses setGCFirst__boolean__param_0__name, which maps to gcFirst. Only
	 * __name rows are given for setter parameters here, so a parameter-description lookup would
	 * not be answered by this table. The getter and setter of one attribute carry separate __descr
	 * rows, so editing the text of one does not change the other.
	 */
	static final Object[][] contents = { 
		{ "SummaryMBean__descr",                           "Provides configurable periodic \"summary\" logging of JMX attributes" },
		{ "getCustomDelegateFactoryClass__descr",          "Name of custom delegate factory class; must implement SummaryDelegateFactory" },
		{ "getFormatString__descr",                        "Low-level (java.util.Formatter) log format string; if specified, overrides UseShortFormat and SeparatorString" },
		{ "getIntervalSeconds__descr",                     "Interval, in seconds, at which logging will be done" },
		{ "getLoggerLevel__descr",                         "Logging level; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified); must be INFO (or DEBUG when LogAsDebug is true) for log messages to be produced" },
		{ "getLoggerName__descr",                          "Name of logger to which this bean logs" },
		{ "getSeparatorString__descr",                     "Item separator string used in log format" },
		{ "isGCFirst__descr",                              "Whether a garbage collection should be explicitly performed immediately to querying the JMX attributes to log" },
		{ "isLogAsDebug__descr",                           "Whether log messages should be generated as DEBUG or INFO level messages; see also LoggerLevel" },
		{ "isUseShortFormat__descr",                       "Whether short format (which contains only attribute values, not names) is used for logging" },
		{ "remove__descr",                                 "Disable this summary and remove it from the management console" },
		{ "setCustomDelegateFactoryClass__java_lang_String__descr",   "Name of custom delegate factory class; must implement SummaryDelegateFactory" },
		{ "setCustomDelegateFactoryClass__java_lang_String__param_0__name",    "customDelegateFactoryClassname" },
		{ "setFormatString__java_lang_String__descr",                 "Low-level (java.util.Formatter) log format string; if specified, overrides UseShortFormat and SeparatorString" },
		{ "setFormatString__java_lang_String__param_0__name",                  "formatString" },
		{ "setGCFirst__boolean__descr",                    "Whether a garbage collection should be explicitly performed immediately to querying the JMX attributes to log" },
		{ "setGCFirst__boolean__param_0__name",                 "gcFirst" },
		{ "setIntervalSeconds__int__descr",                "Interval, in seconds, at which logging will be done" },
		{ "setIntervalSeconds__int__param_0__name",             "intervalSeconds" },
		{ "setLogAsDebug__boolean__descr",                 "Whether log messages should be generated as DEBUG or INFO level messages; see also LoggerLevel" },
		{ "setLogAsDebug__boolean__param_0__name",              "logAsDebug" },
		{ "setLoggerLevel__java_lang_String__descr",                  "Logging level; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified); must be INFO (or DEBUG when LogAsDebug is true) for log messages to be produced" },
		{ "setLoggerLevel__java_lang_String__param_0__name",                   "level" },
		{ "setSeparatorString__java_lang_String__descr",              "Item separator string used in log format" },
		{ "setSeparatorString__java_lang_String__param_0__name",               "separatorString" },
		{ "setUseShortFormat__boolean__descr",             "Whether short format (which contains only attribute values, not names) is used for logging" },
		{ "setUseShortFormat__boolean__param_0__name",          "useShortFormat" }
	};

}
