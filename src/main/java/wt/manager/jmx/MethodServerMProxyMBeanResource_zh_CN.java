/*
 * Supplies descriptive text for the method server proxy MBean as a java.util.ListResourceBundle.
 * getContents returns the static contents table, and the bundle machinery answers key lookups from
 * it. Keys cover the class, its attribute getters, the default-proxying setter, and its restart,
 * property, log-level and start operations together with their parameters. Each key ends in
 * __descr for help text or __name for a parameter's shown name.
 */
package wt.manager.jmx;

import java.util.ListResourceBundle;

/**
 * Because of its zh_CN suffix, ResourceBundle.getBundle selects this class for that locale. A key
 * absent from contents is then looked up in the parent bundle chain, and if no bundle holds it,
 * getString throws MissingResourceException.
 */
public class MethodServerMProxyMBeanResource_zh_CN extends ListResourceBundle 
{

   /**
    * ListResourceBundle builds its lookup map from the returned array when the bundle is first
    * queried, so the rows in contents are the keys this class can answer.
    */
   @Override
   public Object[][] getContents() 
   { 
	   // Handing out the static array means every instance of this bundle reads the same rows.
	   return contents;
   }
   
   /**
    * Rows are key/value pairs. Operation keys append each parameter type, primitives by plain name
    * and classes by full name with dots turned into underscores. For example,
    * restartAllLocalMethodServers(boolean, long) gives
    * restartAllLocalMethodServers__boolean__long__descr, and its second parameter adds param_1 for
    * timeout. Parameter indexes start at 0, and most parameters have both a __descr and a __name
    * row; one with only a __name row, like the setter's proxying parameter, gets no help text.
    * Quotes inside a value, as in the startServer parameter text, are escaped with backslashes.
    */
   static final Object[][] contents = 
   { 
	       // className
	       { "MethodServerMProxyMBean__descr", "Provides top-level overview of method servers associated with a server manager" },

	       // attributes
	       { "isProxyingMethodServerMBeansByDefault__descr", "Whether method servers' MBeans are proxied into server manager's MBeanServer by default" },

	       { "getMethodServerCount__descr", "Current number of method servers associated with this server manager" },


	       { "getMethodServers__descr", "Display names of method servers" },

	       { "getMethodServerJmxServiceUrls__descr", "URLs of method servers' JMX servers" },

	       { "getUnproxiedMethodServers__descr", "Display names of method servers whose MBeans are not currently proxied" },
	       
	       // operations
	       { "proxyAllMethodServersMBeans__descr", "Proxy all method servers' MBeans" },

	       { "disconnectAllMethodServersMBeanProxies__descr", "Disconnect proxies for all method servers' MBeans" },

	       
	       { "restartAllLocalMethodServers__boolean__long__descr", "Restart all local MethodServers" },
    		   { "restartAllLocalMethodServers__boolean__long__param_0__descr", "Whether or not to restart MethodServers asynchronously or wait for the entire action to complete before returning." },
    		   { "restartAllLocalMethodServers__boolean__long__param_0__name", "asyncRestart" },
    		   { "restartAllLocalMethodServers__boolean__long__param_1__descr", "The number of milliseconds to wait for a MethodServer to restart; values of 0 or less will imply an unlimited wait." },
    		   { "restartAllLocalMethodServers__boolean__long__param_1__name", "timeout" },
    		   { "restartAllClusterMethodServers__boolean__long__descr", "Restart all MethodServers in the cluster." },
    		   { "restartAllClusterMethodServers__boolean__long__param_0__name", "ayncRestart" },
    		   { "restartAllClusterMethodServers__boolean__long__param_1__descr", "The number of milliseconds to wait for a MethodServer to restart; values of 0 or less will imply an unlimited wait." },
    		   { "restartAllClusterMethodServers__boolean__long__param_1__name", "timeout" },

    		   { "setPropertyInLocalMethodServers__java_lang_String__java_lang_String__descr", "Sets the value of a specified property in all local method servers." },
    		   { "setPropertyInLocalMethodServers__java_lang_String__java_lang_String__param_0__descr", "name of property to retrieve" },
    		   { "setPropertyInLocalMethodServers__java_lang_String__java_lang_String__param_0__name", "propertyName" },
    		   { "setPropertyInLocalMethodServers__java_lang_String__java_lang_String__param_1__descr", "new value to aassign to property" },
    		   { "setPropertyInLocalMethodServers__java_lang_String__java_lang_String__param_1__name", "newValue" },
    		   { "setPropertyInClusterMethodServers__java_lang_String__java_lang_String__descr", "Sets the value of a specified property in all method servers in the cluster." },
    		   { "setPropertyInClusterMethodServers__java_lang_String__java_lang_String__param_0__descr", "name of property to retrieve" },
    		   { "setPropertyInClusterMethodServers__java_lang_String__java_lang_String__param_0__name", "propertyName" },
    		   { "setPropertyInClusterMethodServers__java_lang_String__java_lang_String__param_1__descr", "new value to aassign to property" },
    		   { "setPropertyInClusterMethodServers__java_lang_String__java_lang_String__param_1__name", "newValue" },
    		   { "setPropertyInClusterServerManagers__java_lang_String__java_lang_String__descr", "Sets the value of a specified property in all server managers in the cluster." },
    		   { "setPropertyInClusterServerManagers__java_lang_String__java_lang_String__param_0__descr", "name of property to retrieve" },
    		   { "setPropertyInClusterServerManagers__java_lang_String__java_lang_String__param_0__name", "propertyName" },
    		   { "setPropertyInClusterServerManagers__java_lang_String__java_lang_String__param_1__descr", "new value to aassign to property" },
    		   { "setPropertyInClusterServerManagers__java_lang_String__java_lang_String__param_1__name", "newValue" },

    		   { "setProxyingMethodServerMBeansByDefault__boolean__descr", "Whether method servers' MBeans are proxied into server manager's MBeanServer by default" },
    				
    		   { "setProxyingMethodServerMBeansByDefault__boolean__param_0__name", "proxying" },
    				
    		   { "setLevelInAllLocalMethodServers__java_lang_String__java_lang_String__descr", "Set log level for a given logger in all method servers." },
    		   { "setLevelInAllLocalMethodServers__java_lang_String__java_lang_String__param_0__descr", "Name of logger" },
    		   { "setLevelInAllLocalMethodServers__java_lang_String__java_lang_String__param_0__name", "loggerName" },
    		   { "setLevelInAllLocalMethodServers__java_lang_String__java_lang_String__param_1__descr", "Level to assign logger; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)" },
    		   { "setLevelInAllLocalMethodServers__java_lang_String__java_lang_String__param_1__name", "level" },
    		   { "setLevelInAllClusterMethodServers__java_lang_String__java_lang_String__descr", "Set log level for a given logger in all method servers in the cluster." },
    		   { "setLevelInAllClusterMethodServers__java_lang_String__java_lang_String__param_0__descr", "Name of logger" },
    		   { "setLevelInAllClusterMethodServers__java_lang_String__java_lang_String__param_0__name", "loggerName" },
    		   { "setLevelInAllClusterMethodServers__java_lang_String__java_lang_String__param_1__descr", "Level to assign logger; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)" },
    		   { "setLevelInAllClusterMethodServers__java_lang_String__java_lang_String__param_1__name", "level" },
    		   { "setLevelInAllClusterServerManagers__java_lang_String__java_lang_String__descr", "Set log level for a given logger in all server managers in the cluster." },
    		   { "setLevelInAllClusterServerManagers__java_lang_String__java_lang_String__param_0__descr", "Name of logger" },
    		   { "setLevelInAllClusterServerManagers__java_lang_String__java_lang_String__param_0__name", "loggerName" },
    		   { "setLevelInAllClusterServerManagers__java_lang_String__java_lang_String__param_1__descr", "Level to assign logger; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)" },
    		   { "setLevelInAllClusterServerManagers__java_lang_String__java_lang_String__param_1__name", "level" },

    		   { "startServer__java_lang_String__descr", "Start server for a given service name" },
    		   { "startServer__java_lang_String__param_0__descr", "Name of service to start (e.g. \"MethodServer\" or \"BackgroundMethodServer\"); defaults to \"MethodServer\" if not specified" },
    		   { "startServer__java_lang_String__param_0__name", "serviceName" },
   };  
}
