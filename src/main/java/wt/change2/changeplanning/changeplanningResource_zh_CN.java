/*
 * Simplified Chinese list resource bundle for change planning messages. Each constant is a lookup
 * key, and its RBEntry annotation carries the localized text for that key. RBUUID ties the bundle
 * to the base bundle name, so these entries stand in for the base ones under the zh_CN locale.
 */
package wt.change2.changeplanning;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.change2.changeplanning.changeplanningResource")
public final class changeplanningResource_zh_CN extends WTListResourceBundle {
   /**
    * The text takes two positional arguments that callers fill in. The key value
    * "ChangePlaning_Null_Container" differs from the constant name, so code must look the message
    * up through the constant.
    */
   @RBEntry("无法创建 {0}。{1} 的容器为空。")
   public static final String NULLCONTAINER_INITIALIZATION_ERROR = "ChangePlaning_Null_Container";

   /**
    * From here on each key value equals its constant's name.
    */
   @RBEntry("序列号必须为数字。")
   public static final String SEQUENCE_NUMBER_NON_INTEGER = "SEQUENCE_NUMBER_NON_INTEGER";

   @RBEntry("更改汇总活动")
   public static final String CHANGE_SUMMARY_ACTIVITY_NAME = "CHANGE_SUMMARY_ACTIVITY_NAME";

   @RBEntry("已排序计划执行顺序")
   public static final String ENABLE_SEQUENCING = "ENABLE_SEQUENCING";

   @RBEntry("允许您在实施计划中对更改任务的执行顺序进行排序。")
   public static final String ENABLE_SEQUENCING_DESCRIPTION = "ENABLE_SEQUENCING_DESCRIPTION";

   /**
    * Long text for the sequencing preference, paired with ENABLE_SEQUENCING and its short
    * description above.
    */
   @RBEntry("如果此首选项设置为“是”，则创建者可选择对实施计划中的更改任务的执行顺序进行排序。如果设置为“否”，则实施计划不支持对更改任务的执行顺序进行排序的能力。入轨岁已排序实施计划创建更改通告，则更改通告继续按已定义顺序执行实施计划，而且支持修改和查看已排序实施计划。")
   public static final String ENABLE_SEQUENCING_LONG_DESCRIPTION = "ENABLE_SEQUENCING_LONG_DESCRIPTION";

   @RBEntry("更改管理计划首选项")
   public static final String LOAD_CHANGE_TASK_SEQUENCING_PREFERENCES = "LOAD_CHANGE_TASK_SEQUENCING_PREFERENCES";

   @RBEntry("无法将序列号重新分配给一个已完成序列。")
   public static final String REASSIGN_COMPLETED_SEQUENCE = "REASSIGN_COMPLETED_SEQUENCE";

   @RBEntry("更改任务已完成，无法更改为未计划的。")
   public static final String UNPLAN_COMPLETED_SEQUENCE = "UNPLAN_COMPLETED_SEQUENCE";

   @RBEntry("无法将执行更改任务重新分配给一个将来的序列。")
   public static final String EXECUTING_FUTURE_SEQUENCE = "EXECUTING_FUTURE_SEQUENCE";
}
