/*
 * Supplies the zh_CN descriptions for the NotificationHandlerManagerMBean: the bean itself, its
 * operations, and the name and description of each operation parameter. ListResourceBundle reads
 * the static table below and serves each row by its key.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * Resource bundle for {@link NotificationHandlerManagerMBean} (zh_CN
 * Locale).
 * 
 */
public class NotificationHandlerManagerMBeanResource_zh_CN extends
		ListResourceBundle {

	/**
	 * Invoked by ListResourceBundle to load its lookup table; each row must be a String key
	 * followed by its value.
	 */
	@Override
	public Object[][] getContents() {
		// Hands back the shared static array directly, so every instance of this bundle reads the
		// same rows.
		return contents;
	}

	/**
	 * The two addNotificationHandler overloads get separate rows because the parameter-type
	 * segments are part of each key. For example, the ObjectName-only form uses
	 * addNotificationHandler__java_lang_String__javax_management_ObjectName__param_1__descr. The
	 * three-argument form adds __boolean before __param_1__descr and has its own param_2 rows for
	 * the boolean.
	 */
	static final Object[][] contents = { 
		{ "NotificationHandlerManagerMBean__descr",         "Provides management of e-mail notification MBeans" },
		{ "addNotificationHandler__java_lang_String__javax_management_ObjectName__boolean__descr",         "Add a NotificationHandler MBean and returns its ObjectName" },
		{ "addNotificationHandler__java_lang_String__javax_management_ObjectName__boolean__param_0__descr",  "Name of new NotificationHandler, must be unique" },
		{ "addNotificationHandler__java_lang_String__javax_management_ObjectName__boolean__param_0__name",   "handlerName" },
		{ "addNotificationHandler__java_lang_String__javax_management_ObjectName__boolean__param_1__descr",  "ObjectName (or ObjectName pattern) of MBean(s) to listen to for notifications" },
		{ "addNotificationHandler__java_lang_String__javax_management_ObjectName__boolean__param_1__name",   "targetMBeanObjectName" },
		{ "addNotificationHandler__java_lang_String__javax_management_ObjectName__boolean__param_2__descr",  "Whether to produce a notification handler or produce an exception when no MBean matching the specified 'targetMBeanObjectName' parameter is found" },
		{ "addNotificationHandler__java_lang_String__javax_management_ObjectName__boolean__param_2__name",   "addIfNotExists" }, 
		{ "addNotificationHandler__java_lang_String__javax_management_ObjectName__descr",    "Add a NotificationHandler MBean and returns its ObjectName" },
		{ "addNotificationHandler__java_lang_String__javax_management_ObjectName__param_0__descr",     "Name of new NotificationHandler, must be unique" },
		{ "addNotificationHandler__java_lang_String__javax_management_ObjectName__param_0__name",      "handlerName" },
		{ "addNotificationHandler__java_lang_String__javax_management_ObjectName__param_1__descr",     "ObjectName (or ObjectName pattern) of MBean(s) to listen to for notifications; handler is only created if at least one matching MBean is found, else an exception is thrown" },
		{ "addNotificationHandler__java_lang_String__javax_management_ObjectName__param_1__name",      "targetMBeanObjectName" }, 
		{ "getNotificationHandlerNames__descr",             "Names of NotificationHandler MBeans registered with this manager" },
		{ "removeNotificationHandler__java_lang_String__descr",             "Remove the NotificationHandler MBean with the given name" }, 
		{ "removeNotificationHandler__java_lang_String__param_0__descr",    "Name of new NotificationHandler" }, 
		{ "removeNotificationHandler__java_lang_String__param_0__name",     "handlerName" }
	};

}
