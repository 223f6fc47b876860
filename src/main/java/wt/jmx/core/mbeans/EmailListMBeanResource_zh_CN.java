/*
 * Supplies zh_CN-locale text for an e-mail list management interface: descriptions of its members
 * and the name and meaning of each operation parameter, returned to ListResourceBundle through
 * getContents.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class EmailListMBeanResource_zh_CN extends ListResourceBundle
{
   /**
    * Parameter entries here come in pairs, param_0__name and param_0__descr; for example,
    * addAddresses__java_lang_String__param_0__descr describes the comma-delimited string that
    * addAddresses takes.
    */
   static final Object[][] contents =
   {
      {"EmailListMBean__descr", "A named list of e-mail addresses"},
      {"addAddresses__java_lang_String__descr", "Add one or more e-mail addresses to list"},
      {"addAddresses__java_lang_String__param_0__descr", "Comma-delimited list of e-mail addresses to add"},
      {"addAddresses__java_lang_String__param_0__name", "addressesToAdd"},
      {"getAddressList__descr", "List of e-mail addresses (as single comma-delimited string)"},
      {"getAddresses__descr", "List of e-mail addresses (as array)"},
      {"getName__descr", "Name of e-mail list"},
      {"removeAddresses__java_lang_String__descr", "Remove one or more e-mail addresses from list"},
      {"removeAddresses__java_lang_String__param_0__descr", "Comma-delimited list of e-mail addresses to remove"},
      {"removeAddresses__java_lang_String__param_0__name", "addressesToRemove"},
      {"remove__descr", "Remove this e-mail list"},
      {"setAddressList__java_lang_String__descr", "List of e-mail addresses (as single comma-delimited string)"},
      {"setAddressList__java_lang_String__param_0__name", "addressList"}
   };
   /**
    * Hands back the static table itself, which ListResourceBundle turns into its lookup map when
    * the bundle is first loaded.
    */
   public Object[][] getContents() {
    return contents;
   }
}
