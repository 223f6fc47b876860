/*
 * Supplies descriptive text for a method server data MBean as a java.util.ListResourceBundle.
 * getContents hands the static contents table to the bundle machinery, which then answers string
 * lookups by key. Each key names the member it describes and ends in a suffix, so one table covers
 * the class, its attribute getters, its operations and each operation parameter.
 */
package wt.manager.jmx;

import java.util.ListResourceBundle;

public class MethodServerDataMBeanResource_zh_CN extends ListResourceBundle 
{

   /**
    * ResourceBundle reads this array when it builds its key lookup, so the pairs returned here are
    * what every key query on this bundle sees.
    */
   @Override
   public Object[][] getContents() 
   { 
	   return contents;
   }
   
   /**
    * Each row is a key/value pair. An operation key spells out its parameter types with dots
    * turned into underscores, so setLevel(String, String) becomes
    * setLevel__java_lang_String__java_lang_String. Parameter rows add a zero-based param_N,
    * followed by __descr for help text or __name for the shown name. Attributes are keyed by their
    * getter name, as in getJvmId or isMBeansProxied.
    */
   static final Object[][] contents = 
   { 
	       // className
	       { "MethodServerDataMBean__descr", "Provide basic top-level data on a single method server and proxying thereof" },

	       // attributes
	       { "getDisplayName__descr", "Display name of method server" },
	       { "getJvmId__descr", "JVM id of method server" },
	       { "getName__descr", "Name of method server service" },
	       { "getRemoteJmxUrl__descr", "URL of method server's JMX server" },
	       { "getStartDate__descr", "Time method server started" },
	       { "isJmxConnectionFailed__descr", "Whether a JMX connection was established from the server manager to method server and this connection subsequently failed" },
	       { "isMBeansProxied__descr", "Whether method server's MBeans are proxied into server manager MBeanServer" },

	       // operations
	       { "disconnectProxy__descr", "Stop proxying method server's MBeans into server manager MBeanServer" },

	       { "proxyMBeans__descr", "Proxy method server's MBeans into server manager MBeanServer" },
	       
	       { "restartMethodServer__descr", "Stop the method server and immediately start a new one" },

	       { "setLevel__java_lang_String__java_lang_String__descr", "Set log level for a given logger." },
	       { "setLevel__java_lang_String__java_lang_String__param_0__descr", "Name of logger" },
	       { "setLevel__java_lang_String__java_lang_String__param_0__name", "loggerName" },
	       { "setLevel__java_lang_String__java_lang_String__param_1__descr", "Level to assign logger; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)" },
	       { "setLevel__java_lang_String__java_lang_String__param_1__name", "level" },

	       { "setProperty__java_lang_String__java_lang_String__descr", "Sets the value of a specified property." },
	       { "setProperty__java_lang_String__java_lang_String__param_0__descr", "name of property to retrieve" },
	       { "setProperty__java_lang_String__java_lang_String__param_0__name", "propertyName" },
	       { "setProperty__java_lang_String__java_lang_String__param_1__descr", "new value to aassign to property" },
	       { "setProperty__java_lang_String__java_lang_String__param_1__name", "newValue" },

	       { "stopMethodServer__descr", "Stop the method server" },

   };  
}
