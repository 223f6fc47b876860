/*
 * Supplies the zh_CN text that describes the NotificationHandlerMBean management interface: one
 * description for the bean itself, one for each operation and attribute accessor, and a name and
 * description for each operation parameter. The rows form a fixed key/value table that
 * ListResourceBundle turns into lookups by key. ResourceBundle.getBundle selects this class when
 * the base name NotificationHandlerMBeanResource is requested with the zh_CN locale, and a key not
 * found here falls through to the parent bundle. Nothing changes after class initialization, so
 * lookups need no particular call order.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * Resource bundle for {@link NotificationHandlerMBean} (zh_CN Locale).
 * 
 */
public class NotificationHandlerMBeanResource_zh_CN extends
		ListResourceBundle {

	/**
	 * ListResourceBundle calls this itself to build its key-to-value table; callers of the bundle
	 * then use getString or getObject. Per the ListResourceBundle contract, each row must be a
	 * two-element array whose first element is a String key.
	 */
	@Override
	public Object[][] getContents() {
		// Returns the shared static array itself rather than a copy, so every instance of this
		// bundle reads the same rows. Writing into the returned array would change the table for
		// any later load from it.
		return contents;
	}

	/**
	 * Keys start with the member name. For an operation, each parameter type follows with its dots
	 * turned into underscores, and segments are joined by double underscores. The key then ends in
	 * __descr for the member, or in __param_N__descr or __param_N__name for zero-based parameter
	 * N. For example, the second String argument of addTargetInfoItem(String, String) is keyed
	 * addTargetInfoItem__java_lang_String__java_lang_String__param_1__name and maps to
	 * displayName. Getters and is-methods take no parameters, so their keys are just the name plus
	 * __descr. Rows are found only by exact key, so renaming a member or changing a parameter type
	 * means renaming its keys to match.
	 */
	static final Object[][] contents = {
		{ "NotificationHandlerMBean__descr","Listen for a specified notification and log and/or e-mail data whenever the notification in question occurs" },
		{ "addTargetInfoItem__java_lang_String__java_lang_String__descr","Add item to end of list of those to be obtained upon receipt of a notification; similar to addMBeanInfo(), but always targets the MBean from which the notification was received" },
		{ "addTargetInfoItem__java_lang_String__java_lang_String__param_0__descr","Name of attribute in 'mbeanObjectName' to obtain; can use .itemName-style suffixes to select CompositeData fields" }, 
		{ "addTargetInfoItem__java_lang_String__java_lang_String__param_0__name","mbeanAttributeName" }, 
		{ "addTargetInfoItem__java_lang_String__java_lang_String__param_1__descr","Display name to use for this item; used when UseShortFormat is false and FormatString is unspecified" }, 
		{ "addTargetInfoItem__java_lang_String__java_lang_String__param_1__name","displayName" }, 

		{ "emailXsltStylesheet__java_lang_String__java_lang_String__descr","E-mail XSLT stylesheet" }, 
		{ "emailXsltStylesheet__java_lang_String__java_lang_String__param_0__descr","用于发送电子邮件的逗号分隔式电子邮件地址列表或电子邮件列表名称" }, 
		{ "emailXsltStylesheet__java_lang_String__java_lang_String__param_0__name","addressesOrEmailList" },
		{ "emailXsltStylesheet__java_lang_String__java_lang_String__param_1__descr","Subject to give e-mail" }, 
		{ "emailXsltStylesheet__java_lang_String__java_lang_String__param_1__name","subject" }, 
		{ "getAttributeChangeTargets__descr","Attributes for which this MBean will be notified upon an AttributeChangeNotification; if not specified, notification is performed for any attribute" },
		{ "getCustomDelegateFactoryClass__descr","Name of custom delegate factory class; must implement NotificationHandlerDelegateFactory" },
		{ "getEmailRecipientListName__descr","Name of e-mail list to send e-mail to upon receipt of notification; no e-mail is sent if this is unspecified or invalid" },
		{ "getEmailSendLimit__descr","Maximum number of e-mails sent without a reset; unlimited if less than or equal to zero" },
		{ "getEmailSubject__descr","Subject of e-mail sent upon receipt of notification" },
		{ "getEmailsSent__descr","Number of e-mails sent since last reset" },
		{ "getFormatString__descr","Low-level (java.util.Formatter) log format string; if specified, overrides UseShortFormat and SeparatorString" },
		{ "getIgnoredNotificationTypes__descr","Notification types for which this MBean will not be notified; useful to listen to all but a few notification types" },
		{ "getInfoItemsPreview__descr","String preview representation of data currently selected by info items; for any items referencing the implicit target MBean a sample MBean matching TargetObjectName (if such an MBean is currently registered) is used for purposes of generating this preview" },
		{ "getLogAsLevel__descr","Level to assign to generated log messages; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified); see LoggerLevel also" },
		{ "getLoggerLevel__descr","Cutoff level for logger; must be at least as high as LogAsLevel for log to be produced; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)" },
		{ "getLoggerOutputAttributesSupported__descr","List of attributes always supported for use in LoggerOutputAttributes; all bean properties of the notification are exposed as well" },
		{ "getLoggerOutputAttributes__descr","List of data attributes to be output to log upon receipt of notification" },
		{ "getLogger__descr","Logger to output data to upon receipt of notification; if not specified, no such logging is performed" },
		{ "getName__descr","Name of NotificationHandlerMBean" },
		{ "getNumberMBeansListenedTo__descr","Number of MBeans currently being listened to" },
		{ "getSeparatorString__descr","Item separator string used in log format" },
		{ "getTargetNotificationTypes__descr","Notification types for which this MBean will be notified; if not specified, will be notified for all types not specified by IgnoredNotificationTypes" },
		{ "getTargetObjectName__descr","ObjectName (or ObjectName pattern) of MBean to listen to for notifications" },
		{ "getTargetThresholdAttribute__descr","Name of threshold attribute on target MBean to set as part of listener registration (optional)" },
		{ "getTargetThreshold__descr","Value of threshold attribute on target MBean to set as part of listener registration (optional)" },
		{ "getXsltStylesheetURLString__descr","XsltStylesheet as an absolute URL reference" },
		{ "getXsltStylesheet__descr","URL, file, or resource reference of XSLT stylesheet to apply to XML data to produce e-mail content" },
		{ "insertTargetInfoItem__int__java_lang_String__java_lang_String__descr","Insert item into list of those to be obtained upon receipt of a notification; similar to insertMBeanInfo(), but always targets the MBean from which the notification was received" },
		{ "insertTargetInfoItem__int__java_lang_String__java_lang_String__param_0__descr","Index of item to insert in front of" },
		{ "insertTargetInfoItem__int__java_lang_String__java_lang_String__param_0__name","infoItemIdx" },
		{ "insertTargetInfoItem__int__java_lang_String__java_lang_String__param_1__descr","Name of attribute in 'mbeanObjectName' to obtain; can use .itemName-style suffixes to select CompositeData fields" },
		{ "insertTargetInfoItem__int__java_lang_String__java_lang_String__param_1__name","mbeanAttributeName" },
		{ "insertTargetInfoItem__int__java_lang_String__java_lang_String__param_2__descr","Display name to use for this item; used when UseShortFormat is false and FormatString is unspecified" },
		{ "insertTargetInfoItem__int__java_lang_String__java_lang_String__param_2__name","displayName" },
		{ "isUseShortFormat__descr","Whether short format (which contains only attribute values, not names) is used for logging" },
		{ "remove__descr","Disable this e-mail notifier and remove it from the management console" },
		{ "resetEmailsSent__descr","Resets EmailsSent" },
		{ "setAttributeChangeTargets__java_lang_String__descr","Attributes for which this MBean will be notified upon an AttributeChangeNotification; if not specified, notification is performed for any attribute" },
		{ "setAttributeChangeTargets__java_lang_String__param_0__name","attributeChangeTargets" },
		{ "setCustomDelegateFactoryClass__java_lang_String__descr","Name of custom delegate factory class; must implement NotificationHandlerDelegateFactory" },
		{ "setCustomDelegateFactoryClass__java_lang_String__param_0__name","customDelegateFactoryClassname" }, 
		{ "setEmailRecipientListName__java_lang_String__descr","Name of e-mail list to send e-mail to upon receipt of notification; no e-mail is sent if this is unspecified or invalid" },
		{ "setEmailRecipientListName__java_lang_String__param_0__name","emailRecipientListName" },
		{ "setEmailSendLimit__int__descr","Maximum number of e-mails sent without a reset; unlimited if less than or equal to zero" },
		{ "setEmailSendLimit__int__param_0__name","emailSendLimit" },
		{ "setEmailSubject__java_lang_String__descr","Subject of e-mail sent upon receipt of notification" },
		{ "setEmailSubject__java_lang_String__param_0__name","emailSubject" },
		{ "setFormatString__java_lang_String__descr","Low-level (java.util.Formatter) log format string; if specified, overrides UseShortFormat and SeparatorString" },
		{ "setFormatString__java_lang_String__param_0__name","formatString" },
		{ "setIgnoredNotificationTypes__java_lang_String__descr","Notification types for which this MBean will be notified; useful to listen to all but a few notification types" },
		{ "setIgnoredNotificationTypes__java_lang_String__param_0__name","ignoredNotificationTypes" },
		{ "setLogAsLevel__java_lang_String__descr","Level to assign to generated log messages; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified); see LoggerLevel also" },
		{ "setLogAsLevel__java_lang_String__param_0__name","logAsLevel" },
		{ "setLoggerLevel__java_lang_String__descr","Cutoff level for logger; must be at least as high as LogAsLevel for log to be produced; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)" },
		{ "setLoggerLevel__java_lang_String__param_0__name","level" },
		{ "setLoggerOutputAttributes__java_lang_String__descr","List of data attributes to be output to log upon receipt of notification" },
		{ "setLoggerOutputAttributes__java_lang_String__param_0__name","loggerOutputAttributes" },
		{ "setLogger__java_lang_String__descr","Logger to output data to upon receipt of notification; if not specified, no such logging is performed" },
		{ "setLogger__java_lang_String__param_0__name","loggerName" },
		{ "setSeparatorString__java_lang_String__descr","Item separator string used in log format" },
		{ "setSeparatorString__java_lang_String__param_0__name","separatorString" }, 
		{ "setTargetNotificationTypes__java_lang_String__descr","Notification types for which this MBean will be notified; if not specified, will be notified for all types not specified by IgnoredNotificationTypes" },
		{ "setTargetNotificationTypes__java_lang_String__param_0__name","targetNotificationTypes" },
		{ "setTargetThresholdAttribute__java_lang_String__descr","Name of threshold attribute on target MBean to set as part of listener registration (optional)" },
		{ "setTargetThresholdAttribute__java_lang_String__param_0__name","targetThresholdAttribute" },
		{ "setTargetThreshold__java_lang_Number__descr","Value of threshold attribute on target MBean to set as part of listener registration (optional)" },
		{ "setTargetThreshold__java_lang_Number__param_0__name","targetThreshold" },
		{ "setUseShortFormat__boolean__descr","Whether short format (which contains only attribute values, not names) is used for logging" },
		{ "setUseShortFormat__boolean__param_0__name","useShortFormat" },
		{ "setXsltStylesheet__java_lang_String__descr","URL, file, or resource reference of XSLT stylesheet to apply to XML data to produce e-mail content" },
		{ "setXsltStylesheet__java_lang_String__param_0__name","xsltStylesheet" },
		{ "viewXsltStylesheet__descr","View XSLT stylesheet" }
		};

}
