/*
 * Supplies zh_CN-locale descriptive text for an interface that keeps an indexed list of items to
 * be read later, each naming an MBean ObjectName or pattern, an attribute and a display name.
 * ListResourceBundle builds its lookup from the pairs getContents returns. Keys not found here
 * fall back to the zh and base bundles of the same base name.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * The bundle is found by the base name InfoMBeanResource plus the zh_CN suffix, so renaming the
 * class or package makes zh_CN lookups resolve to a parent bundle instead, or fail with
 * MissingResourceException if none exists.
 */
public class InfoMBeanResource_zh_CN extends ListResourceBundle
{
   /**
    * Parameter indexes follow the Java parameter order in the key's type list. insertInfoItem
    * takes int, ObjectName, String, String, so param_0 is the index infoItemIdx and param_3 is
    * displayName; addInfoItem has no index, so there displayName is param_2. Text shared by
    * several operations, such as the ObjectName description, is repeated once per operation rather
    * than stored once. The attribute-name descriptions mention .itemName suffixes for picking
    * CompositeData fields, but that is text only, since this class does no such parsing.
    */
   static final Object[][] contents =
   {
      {"InfoMBean__descr", "Allows a set of MBean object names and attribute names to be specified for purposes of obtaining these later, e.g. to output to logs, e-mail, etc."},
      {"addInfoItem__javax_management_ObjectName__java_lang_String__java_lang_String__descr", "Add item to end of list of those to be obtained"},
      {"addInfoItem__javax_management_ObjectName__java_lang_String__java_lang_String__param_0__descr", "ObjectName (or ObjectNamePattern) of MBean(s) from which to obtain data"},
      {"addInfoItem__javax_management_ObjectName__java_lang_String__java_lang_String__param_0__name", "mbeanObjectName"},
      {"addInfoItem__javax_management_ObjectName__java_lang_String__java_lang_String__param_1__descr", "Name of attribute in 'mbeanObjectName' to obtain; can use .itemName-style suffixes to select CompositeData fields"},
      {"addInfoItem__javax_management_ObjectName__java_lang_String__java_lang_String__param_1__name", "mbeanAttributeName"},
      {"addInfoItem__javax_management_ObjectName__java_lang_String__java_lang_String__param_2__descr", "Display name to use for this item; used when UseShortFormat is false and FormatString is unspecified"},
      {"addInfoItem__javax_management_ObjectName__java_lang_String__java_lang_String__param_2__name", "displayName"},
      {"changeInfoItemDisplayName__int__java_lang_String__descr", "Add item to end of list of those to be obtained"},
      {"changeInfoItemDisplayName__int__java_lang_String__param_0__descr", "Index of item to change"},
      {"changeInfoItemDisplayName__int__java_lang_String__param_0__name", "infoItemIdx"},
      {"changeInfoItemDisplayName__int__java_lang_String__param_1__descr", "Display name to use for this item; used when UseShortFormat is false and FormatString is unspecified"},
      {"changeInfoItemDisplayName__int__java_lang_String__param_1__name", "displayName"},
      {"getInfoItemsAsOpenData__descr", "Structured representation of items to be obtained; see InfoItemsAsStrings for alternate string representation"},
      {"getInfoItemsAsStrings__descr", "String representation of items to be obtained; format is: [index] mbeanObjectName mbeanAttributeName (displayName)"},
      {"getInfoItemsPreview__descr", "String preview representation of data currently selected by info items"},
      {"insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__descr", "Insert item into list of those to be obtained"},
      {"insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__param_0__descr", "Index of item to insert in front of"},
      {"insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__param_0__name", "infoItemIdx"},
      {"insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__param_1__descr", "ObjectName (or ObjectNamePattern) of MBean(s) from which to obtain data"},
      {"insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__param_1__name", "mbeanObjectName"},
      {"insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__param_2__descr", "Name of attribute in 'mbeanObjectName' to obtain; can use .itemName-style suffixes to select CompositeData fields"},
      {"insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__param_2__name", "mbeanAttributeName"},
      {"insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__param_3__descr", "Display name to use for this item; used when UseShortFormat is false and FormatString is unspecified"},
      {"insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__param_3__name", "displayName"},
      {"removeInfoItem__int__descr", "Remove item from list of those to be obtained"},
      {"removeInfoItem__int__param_0__descr", "Index of item to remove"},
      {"removeInfoItem__int__param_0__name", "infoItemIdx"},
      {"removeInfoItems__descr", "Remove all items from list of those to be obtained"}
   };
   /**
    * Returns the static table without copying, so callers receive the same array each time.
    */
   public Object[][] getContents() {
    return contents;
   }
}
