/*
 * Supplies Simplified Chinese text for the workflow initiation client. Each public constant is a
 * lookup key, and its RBEntry annotation holds the translated text returned for that key. The keys
 * are short numeric strings, and they are not in order here, so a new entry needs a number no
 * other constant uses. Message entries carry placeholders such as {0} that the caller fills in.
 */
package wt.clients.workflow.initiate;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The UUID names the base InitiateRB bundle, and the _zh_CN suffix marks this class as its
 * Simplified Chinese locale variant.
 */
@RBUUID("wt.clients.workflow.initiate.InitiateRB")
public final class InitiateRB_zh_CN extends WTListResourceBundle {
   /**
    * Translators - Property names in this file should not be updated.
    **/
   @RBEntry("工作流")
   public static final String WORKFLOW_TITLE = "2";

   /**
    * A separator label, so layouts can place it after field labels.
    */
   @RBEntry(":")
   public static final String COLON = "5";

   @RBEntry("*")
   public static final String REQUIRED_FIELD = "30";

   /**
    * DUE_ON_LABEL under key 31 has the same Chinese text, yet the two keys stay separate.
    */
   @RBEntry("截止日期")
   public static final String DUE_DATE_LABEL = "10";

   @RBEntry("优先级")
   public static final String PRIORITY_LABEL = "11";

   @RBEntry("进程变量")
   public static final String PROCESS_VARIABLES_LABEL = "12";

   @RBEntry("项目")
   public static final String PROJECT_LABEL = "20";

   @RBEntry("截止日期")
   public static final String DUE_ON_LABEL = "31";

   @RBEntry("截止时限")
   public static final String DUE_IN_LABEL = "32";

   @RBEntry("延迟启动")
   public static final String DELAY_START_LABEL = "33";

   @RBEntry("团队模板")
   public static final String TEAM_TEMPLATE_LABEL = "42";

   @RBEntry("团队")
   public static final String TEAM_LABEL = "43";

   @RBEntry("进程名称")
   public static final String PROCESS_NAME_LABEL = "6";

   @RBEntry("目标对象")
   public static final String TARGET_OBJECT_LABEL = "7";

   @RBEntry("指示")
   public static final String INSTRUCTIONS_LABEL = "8";

   @RBEntry("说明")
   public static final String DESCRIPTION_LABEL = "9";

   @RBEntry("分钟")
   public static final String MINUTES = "36";

   @RBEntry("小时")
   public static final String HOURS = "37";

   @RBEntry("天")
   public static final String DAYS = "38";

   @RBEntry("周")
   public static final String WEEKS = "39";

   @RBEntry("月")
   public static final String MONTHS = "40";

   @RBEntry("启动工作流进程")
   public static final String START_WORKFLOW_BUTTON = "13";

   @RBEntry("帮助")
   public static final String HELP_BUTTON = "14";

   /**
    * The five priority entries run from highest (ONE, key 25) to lowest (FIVE, key 29), with
    * consecutive keys.
    */
   @RBEntry("最高")
   public static final String PRIORITY_ONE = "25";

   @RBEntry("高")
   public static final String PRIORITY_TWO = "26";

   @RBEntry("普通")
   public static final String PRIORITY_THREE = "27";

   @RBEntry("低")
   public static final String PRIORITY_FOUR = "28";

   @RBEntry("最低")
   public static final String PRIORITY_FIVE = "29";

   @RBEntry("更新进程变量时发现以下问题: ")
   public static final String VARIABLES_WRONG = "0";

   /**
    * {0} takes the name of the field whose value failed the numeric check.
    */
   @RBEntry("\"{0}\"的值必须是数字")
   public static final String MUST_BE_NUMBER = "1";

   @RBEntry("工作流已启动。")
   public static final String WORKFLOW_STARTED = "15";

   @RBEntry("该工作流没有启动: ")
   public static final String WORKFLOW_NOT_STARTED = "16";

   @RBEntry("给\"{0}\"提供的值不属正确类型。")
   public static final String INVALID_DATA = "21";

   /**
    * Two arguments: {0} is the field name and {1} is the date format the user must follow.
    */
   @RBEntry("为\"{0}\"提供的值是不可识别的日期。日期值必须以此格式输入:{1}")
   public static final String INVALID_DATE = "22";

   @RBEntry("工作流名称不能超过{0}个字符。")
   public static final String WORKFLOW_NAME_TOO_BIG = "23";

   @RBEntry("说明不能超过{0}个字符。")
   public static final String DESCRIPTION_TOO_BIG = "24";

   /**
    * The text keeps a trailing space, as several other messages here do.
    */
   @RBEntry("必须给\"{0}\"提供值 ")
   public static final String MISSING_REQUIRED_VALUE = "3";

   @RBEntry("指定 \"{0}\" 的偏移需要一个数字和一个单位类型。")
   public static final String MISSING_DELAY_FIELDS = "34";

   @RBEntry("\"{0}\" 的偏移值必须是一个数字。")
   public static final String NUMBER_REQUIRED = "35";

   @RBEntry("为\"{0}\"提供的值必须是将来的时间。")
   public static final String PRIOR_DATE = "41";

   @RBEntry("启动进程:")
   public static final String INITIATE_PROCESS_LABEL = "44";

   @RBEntry("启动 ")
   public static final String INITIATE_LABEL = "45";

   // Test value for checking localization
   @RBEntry("..已本地化..")
   public static final String TEST_STRING = "999";

}
