/*
 * Supplies the zh_CN text describing an MBean for log4j appender-attachable objects: the interface
 * itself, each operation, and each operation parameter's name and description, as key/value pairs
 * that ListResourceBundle loads through getContents.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

public class AppenderAttachableMonitorMBeanResource_zh_CN extends ListResourceBundle
{
    /**
     * Each row is {key, text}; a key joins the operation name, its parameter types with dots as
     * underscores, an optional param_N index and a descr or name suffix, so
     * addAppender__java_lang_String__param_0__name maps to appenderName.
     */
    static final Object[][] contents =
    {
      { "AppenderAttachableMonitorMBean__descr", "Mix-in interface defining attributes and "
                                                 + "operations common to all " +
                                                 "log4j AppenderAttachable objects"
      },
      { "addAppender__java_lang_String__descr",
        "Add an existing appender to this object"
      },
      { "addAppender__java_lang_String__java_lang_String__descr",
        "Add an appender to this object; creating it if necessary"
      },
      { "addAppender__java_lang_String__java_lang_String__param_0__descr",
        "Classname of appender"
      },
      { "addAppender__java_lang_String__java_lang_String__param_0__name",
        "appenderClassname"
      },
      { "addAppender__java_lang_String__java_lang_String__param_1__descr",
        "Name of appender"
      },
      { "addAppender__java_lang_String__java_lang_String__param_1__name",
        "appenderName"
      },
      { "addAppender__java_lang_String__param_0__descr",
        "Name of appender"
      },
      { "addAppender__java_lang_String__param_0__name",
        "appenderName"
      },
      { "getAppenderNames__descr",
        "Names of appenders attached to this object"
      },
      { "removeAllAppenders__descr",
        "Remove all appenders from this object"
      },
      { "removeAppender__java_lang_String__descr",
        "Remove an appender from this object"
      },
      { "removeAppender__java_lang_String__param_0__descr",
        "Name of appender"
      },
      { "removeAppender__java_lang_String__param_0__name",
        "appenderName"
      }
    };
    public Object[][] getContents()
    {
        // ListResourceBundle reads this array when building its lookup and throws
        // NullPointerException on any null key or value.
        return contents;
    }
}
