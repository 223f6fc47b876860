/*
 * Maps locale codes, plus a "default" entry, to their Simplified Chinese display names through
 * RBEntry annotations. The RBUUID ties it to the OverviewRB bundle, making this its zh_CN variant.
 * Each constant's value is the lookup key, and the annotation holds the translated text.
 */
package wt.clients.workflow.definer;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.workflow.definer.OverviewRB")
public final class OverviewRB_zh_CN extends WTListResourceBundle {
   /**
    * Translations of languages.
    **/

   @RBEntry("默认值")
   public static final String DEFAULT = "default";

   @RBEntry("英语")
   public static final String en = "en";

   /**
    * Regional entries use the language_COUNTRY form, the same form Locale.toString gives for those
    * locales.
    */
   @RBEntry("英语 (美国)")
   public static final String en_US = "en_US";

   @RBEntry("英语 (英国)")
   public static final String en_GB = "en_GB";

   @RBEntry("法语")
   public static final String fr = "fr";

   @RBEntry("德语")
   public static final String de = "de";

   @RBEntry("意大利语")
   public static final String it = "it";

   @RBEntry("西班牙语")
   public static final String es = "es";

   @RBEntry("韩语")
   public static final String ko = "ko";

   @RBEntry("中文 (简体)")
   public static final String zh_CN = "zh_CN";

   @RBEntry("中文 (繁体)")
   public static final String zh_TW = "zh_TW";

   @RBEntry("日语")
   public static final String ja = "ja";

   @RBEntry("俄语")
   public static final String ru = "ru";

   @RBEntry("葡萄牙语 (巴西)")
   public static final String pt_BR = "pt_BR";

}
