/*
 * Supplies Simplified Chinese display text for preference labels, categories, descriptions and
 * error messages. Each public constant is a lookup key whose string value equals the field's own
 * name. The @RBEntry annotation on the same field carries the translated text for that key.
 * Referring to these constants rather than to literal key strings lets the compiler catch a
 * mistyped key. The class holds no state and needs no order of calls.
 */
package wt.preference;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * This identifier names the base bundle these entries localize. The _zh_CN suffix on the class
 * name follows the Java resource bundle convention of base name plus language and country, here
 * Chinese and China. Keep the class name's base part and this identifier in step when renaming
 * either.
 */
@RBUUID("wt.preference.preferenceResource")
public final class preferenceResource_zh_CN extends WTListResourceBundle {
	
	/**
	 * The fields are static final Strings initialised with literals, so Java inlines their values
	 * into any class that reads them. Changing a key value therefore needs every using class
	 * recompiled. Entries down to WINDCHILL_CLIENT sort by field name, ignoring case; later ones
	 * are grouped by feature.
	 */
	@RBEntry("类别")
	public static final String CATEGORY_LABEL = "CATEGORY_LABEL";
	
	@RBEntry("客户端")
	public static final String CLIENT_LABEL = "CLIENT_LABEL";
	
	/**
	 * CONTAINER_CONTEXT, DEFAULT_CONTEXT, ORGANIZATION_CONTEXT, SITE_CONTEXT and USER_CONTEXT are
	 * label keys for the context levels. The alphabetical ordering spreads them apart, so look for
	 * all five when changing context wording.
	 */
	@RBEntry("容器")
	public static final String CONTAINER_CONTEXT = "CONTAINER_CONTEXT";

	@RBEntry("默认值")
	public static final String DEFAULT_CONTEXT = "DEFAULT_CONTEXT";

	@RBEntry("定义")
	public static final String DEFINITION_LABEL = "DEFINITION_LABEL";

	/**
	 * The text has two placeholders, {0} and {1}, inside brackets after a leading marker. Whatever
	 * fills it must supply two arguments in that order.
	 */
	@RBEntry("** 错误 [{0}:{1}]")
	public static final String GET_LOCALIZABLE_ERROR = "GET_LOCALIZABLE_ERROR";

	@RBEntry("隐藏")
	public static final String HIDDEN = "HIDDEN";

	@RBEntry("组织")
	public static final String ORGANIZATION_CONTEXT = "ORGANIZATION_CONTEXT";

	@RBEntry("完整说明")
	public static final String PREFERENCE_FULL_DESC_LABEL = "PREFERENCE_FULL_DESC_LABEL";

	@RBEntry("内部名称")
	public static final String PREFERENCE_INTERNAL_NAME_LABEL = "PREFERENCE_INTERNAL_NAME_LABEL";

	@RBEntry("名称")
	public static final String PREFERENCE_NAME_LABEL = "PREFERENCE_NAME_LABEL";

	@RBEntry("说明")
	public static final String PREFERENCE_SHORT_DESC_LABEL = "PREFERENCE_SHORT_DESC_LABEL";

	@RBEntry("站点")
	public static final String SITE_CONTEXT = "SITE_CONTEXT";

	/**
	 * Unlike its neighbours, this field name and key are mixed case. Resource keys are matched as
	 * exact strings, so an all-caps spelling of this key would not find the entry.
	 */
	@RBEntry("其他")
	public static final String Unassigned = "Unassigned";

	@RBEntry("用户")
	public static final String USER_CONTEXT = "USER_CONTEXT";

	@RBEntry("仅用户")
	public static final String USER_ONLY = "USER_ONLY";

	/**
	 * The text is kept untranslated, identical to the client name itself, so it reads the same in
	 * every locale.
	 */
	@RBEntry("Windchill")
	public static final String WINDCHILL_CLIENT = "WINDCHILL_CLIENT";
	/**
	 * Carries one placeholder, {0}, shown inside the parentheses after the unassigned label. It
	 * differs from the Unassigned key above, which takes no argument.
	 */
	@RBEntry("未分配 ({0})")
	public static final String UNASSIGNED_WITH_NAME = "UNASSIGNED_WITH_NAME";
	/**
	 * From here the entries are category labels. Some categories also have a matching _DESC key
	 * holding a longer description and others have only the label, so adding a description means
	 * adding a new field with its annotation.
	 */
	@RBEntry("配置规范")
	public static final String PREFERENCE_CONFIGSPEC_CATEGORY = "PREFERENCE_CONFIGSPEC_CATEGORY";
	@RBEntry("上下文")
	public static final String PREFERENCE_CONTEXT_CATEGORY = "PREFERENCE_CONTEXT_CATEGORY";
	@RBEntry("显示")
	public static final String PREFERENCE_DISPLAY_CATEGORY = "PREFERENCE_DISPLAY_CATEGORY";
	@RBEntry("搜索")
	public static final String PREFERENCE_SEARCH_CATEGORY = "PREFERENCE_SEARCH_CATEGORY";
	@RBEntry("表格")
	public static final String PREFERENCE_TABLES_CATEGORY = "PREFERENCE_TABLES_CATEGORY";
	@RBEntry("可视化")
	public static final String PREFERENCE_VISUALIZATION_CATEGORY = "PREFERENCE_VISUALIZATION_CATEGORY";
	@RBEntry("安全性")
	public static final String PREFERENCE_SECURITY_CATEGORY = "PREFERENCE_SECURITY_CATEGORY";
	/**
	 * The next three keys are subcategory labels that sit beside the security category label above
	 * them.
	 */
	@RBEntry("访问控制组件")
	public static final String PREFERENCE_SECURITY_ACCESS_CONTROL_CATEGORY = "PREFERENCE_SECURITY_ACCESS_CONTROL_CATEGORY";
	@RBEntry("权限设置")
	public static final String PREFERENCE_SECURITY_PERMISSION_CATEGORY = "PREFERENCE_SECURITY_PERMISSION_CATEGORY";
	@RBEntry("策略管理")
	public static final String PREFERENCE_SECURITY_POLICYADMIN_CATEGORY = "PREFERENCE_SECURITY_POLICYADMIN_CATEGORY";
	@RBEntry("编辑安全标签")
	public static final String PREFERENCE_SECURITY_EDIT_SECURITY_LABELS_CATEGORY = "PREFERENCE_SECURITY_EDIT_SECURITY_LABELS_CATEGORY";
	@RBEntry("编辑安全标签首选项")
	public static final String PREFERENCE_SECURITY_EDIT_SECURITY_LABELS_CATEGORY_DESC = "PREFERENCE_SECURITY_EDIT_SECURITY_LABELS_CATEGORY_DESC";
	/**
	 * Six keys share this same short text: this one and those at 109, 119, 143, 225 and 233. They
	 * stay distinct keys, so editing one entry leaves the others unchanged, and code tells them
	 * apart only by key.
	 */
	@RBEntry("收集器")
	public static final String PREFERENCE_SECURITY_COLLECTOR_CATEGORY = "PREFERENCE_SECURITY_COLLECTOR_CATEGORY";
	@RBEntry("编辑安全标签收集器规则值")
	public static final String PREFERENCE_SECURITY_COLLECTOR_CATEGORY_DESC = "PREFERENCE_SECURITY_COLLECTOR_CATEGORY_DESC";
	@RBEntry("有效性管理")
	public static final String PREFERENCE_EFFECTIVITY_MANAGEMENT_CATEGORY = "PREFERENCE_EFFECTIVITY_MANAGEMENT_CATEGORY";
	@RBEntry("配置")
	public static final String PREFERENCE_EFFECTIVITY_MANAGEMENT_CONFIG_CATEGORY = "PREFERENCE_EFFECTIVITY_MANAGEMENT_CONFIG_CATEGORY";
	@RBEntry("属性处理")
	public static final String PREFERENCE_ATTRIBUTE_HANDLING_CATEGORY = "PREFERENCE_ATTRIBUTE_HANDLING_CATEGORY";
	@RBEntry("截断")
	public static final String PREFERENCE_TRUNCATION_CATEGORY = "PREFERENCE_TRUNCATION_CATEGORY";
	/**
	 * This entry and the next label the two places truncation applies, tables and information
	 * pages, under the truncation category above.
	 */
	@RBEntry("在表上")
	public static final String PREFERENCE_TABLE_TRUNCATION_CATEGORY = "PREFERENCE_TABLE_TRUNCATION_CATEGORY";
	@RBEntry("在信息页上")
	public static final String PREFERENCE_INFOPAGE_TRUNCATION_CATEGORY = "PREFERENCE_INFOPAGE_TRUNCATION_CATEGORY";
	@RBEntry("创建和编辑")
	public static final String PREFERENCE_CREATE_EDIT_CATEGORY = "PREFERENCE_CREATE_EDIT_CATEGORY";
	@RBEntry("通知")
	public static final String PREFERENCE_NOTIFICATION_CATEGORY = "PREFERENCE_NOTIFICATION_CATEGORY";
	@RBEntry("升级进程")
	public static final String PREFERENCE_PROMOTION_CATEGORY = "PREFERENCE_PROMOTION_CATEGORY";
	@RBEntry("收集器")
	public static final String PREFERENCE_PROMOTION_COLLECTOR_CATEGORY = "PREFERENCE_PROMOTION_COLLECTOR_CATEGORY";
	@RBEntry("升级收集器规则值")
	public static final String PREFERENCE_PROMOTION_COLLECTOR_CATEGORY_DESC = "PREFERENCE_PROMOTION_COLLECTOR_CATEGORY_DESC";
	@RBEntry("内容")
	public static final String PREFERENCE_CONTENT_CATEGORY = "PREFERENCE_CONTENT_CATEGORY";
	/**
	 * REVISION_CATEGORY and REVISE_COLLECTOR_CATEGORY use different word stems, so search for both
	 * when changing revision wording.
	 */
	@RBEntry("修订")
	public static final String REVISION_CATEGORY = "REVISION_CATEGORY";
	@RBEntry("修订首选项")
	public static final String REVISION_CATEGORY_DESC = "REVISION_CATEGORY_DESC";
	@RBEntry("收集器")
	public static final String REVISE_COLLECTOR_CATEGORY = "REVISE_COLLECTOR_CATEGORY";
	@RBEntry("修订收集器规则值")
	public static final String REVISE_COLLECTOR_CATEGORY_DESC = "REVISE_COLLECTOR_CATEGORY_DESC";
	@RBEntry("另存为")
	public static final String SAVEAS_CAT_NAME = "SAVEAS_CAT_NAME";
	@RBEntry("“另存为”操作首选项")
	public static final String SAVEAS_CAT_DESCR = "SAVEAS_CAT_DESCR";
	@RBEntry("命名模式")
	public static final String SAVEAS_NAMING_PATTERN_CATEGORY = "SAVEAS_NAMING_PATTERN_CATEGORY";
	@RBEntry("“另存为”操作命名模式")
	public static final String SAVEAS_NAMING_PATTERN_CATEGORY_DESC = "SAVEAS_NAMING_PATTERN_CATEGORY_DESC";
	@RBEntry("从公用区收集器")
	public static final String SAVEAS_IN_COMMONSPACE_COLLECTOR_CATEGORY = "SAVEAS_IN_COMMONSPACE_COLLECTOR_CATEGORY";
	@RBEntry("“从公用区另存为”收集器规则")
	public static final String SAVEAS_IN_COMMONSPACE_COLLECTOR_CATEGORY_DESC = "SAVEAS_IN_COMMONSPACE_COLLECTOR_CATEGORY_DESC";
	@RBEntry("从工作区收集器")
	public static final String SAVEAS_IN_WORKSPACE_COLLECTOR_CATEGORY = "SAVEAS_IN_WORKSPACE_COLLECTOR_CATEGORY";
	@RBEntry("“从工作区另存为”收集器规则")
	public static final String SAVEAS_IN_WORKSPACE_COLLECTOR_CATEGORY_DESC = "SAVEAS_IN_WORKSPACE_COLLECTOR_CATEGORY_DESC";
	@RBEntry("删除")
	public static final String DELETE_OBJECT_CATEGORY = "DELETE_OBJECT_CATEGORY";
	@RBEntry("删除首选项")
	public static final String DELETE_OBJECT_CATEGORY_DESC = "DELETE_OBJECT_CATEGORY_DESC";
	@RBEntry("收集器")
	public static final String DELETE_OBJECT_COLLECTOR_CATEGORY = "DELETE_OBJECT_COLLECTOR_CATEGORY";
	@RBEntry("删除收集器规则值")
	public static final String DELETE_OBJECT_COLLECTOR_CATEGORY_DESC = "DELETE_OBJECT_COLLECTOR_CATEGORY_DESC";
	@RBEntry("常规收集器")
	public static final String COLLECT_ITEMS_PICKER_COLLECTOR_CATEGORY = "COLLECT_ITEMS_PICKER_COLLECTOR_CATEGORY";
	@RBEntry("协议的收集器规则值")
	public static final String COLLECT_ITEMS_PICKER_COLLECTOR_CATEGORY_DESC = "COLLECT_ITEMS_PICKER_COLLECTOR_CATEGORY_DESC";
	@RBEntry("整体操作")
	public static final String INTEGRAL_OPERATIONS_CATEGORY = "INTEGRAL_OPERATIONS_CATEGORY";
	/**
	 * The Chinese full-width quotation marks in this text need no escaping in Java source. The
	 * ASCII double quotes at 207 and 219 do need a backslash.
	 */
	@RBEntry("“整体操作”操作首选项。包含诸如“移动”、“添加至项目”和“发送至 PDM 收集器”等首选项。")
	public static final String INTEGRAL_OPERATIONS_CATEGORY_DESC = "INTEGRAL_OPERATIONS_CATEGORY_DESC";
	@RBEntry("添加至项目收集器")
	public static final String ADD_TO_PROJECT_COLLECTOR_CATEGORY = "ADD_TO_PROJECT_COLLECTOR_CATEGORY";
	@RBEntry("添加至项目收集器规则值")
	public static final String ADD_TO_PROJECT_COLLECTOR_CATEGORY_DESC = "ADD_TO_PROJECT_COLLECTOR_CATEGORY_DESC";
	@RBEntry("移动收集器")
	public static final String MOVE_COLLECTOR_CATEGORY = "MOVE_COLLECTOR_CATEGORY";
	@RBEntry("移动收集器规则值")
	public static final String MOVE_COLLECTOR_CATEGORY_DESC = "MOVE_COLLECTOR_CATEGORY_DESC";
	@RBEntry("发送至 PDM 收集器")
	public static final String SEND_TO_PDM_COLLECTOR_CATEGORY = "SEND_TO_PDM_COLLECTOR_CATEGORY";
	@RBEntry("发送至 PDM 收集器规则值")
	public static final String SEND_TO_PDM_COLLECTOR_CATEGORY_DESC = "SEND_TO_PDM_COLLECTOR_CATEGORY_DESC";
	@RBEntry("转换为共享收集器")
	public static final String CONVERT_TO_SHARE_COLLECTOR_CATEGORY = "CONVERT_TO_SHARE_COLLECTOR_CATEGORY";
	@RBEntry("转换为共享收集器规则值")
	public static final String CONVERT_TO_SHARE_COLLECTOR_CATEGORY_DESC = "CONVERT_TO_SHARE_COLLECTOR_CATEGORY_DESC";
	@RBEntry("更新项目收集器")
	public static final String UPDATE_PROJECT_COLLECTOR_CATEGORY = "UPDATE_PROJECT_COLLECTOR_CATEGORY";
	@RBEntry("更新项目收集器规则值")
	public static final String UPDATE_PROJECT_COLLECTOR_CATEGORY_DESC = "UPDATE_PROJECT_COLLECTOR_CATEGORY_DESC";
	/**
	 * This and the following keys, down to SIMPLE_TEST_COLLECTION_COLLECTOR_CATEGORY_DESC, form
	 * label and description pairs for the test collector categories.
	 */
	@RBEntry("测试收集器")
	public static final String TEST_COLLECTOR_CATEGORY = "TEST_COLLECTOR_CATEGORY";
	@RBEntry("测试收集器规则值")
	public static final String TEST_COLLECTOR_CATEGORY_DESC = "TEST_COLLECTOR_CATEGORY_DESC";
	@RBEntry("收集组件收集器")
	public static final String TEST_COLLECTION_COMPONENT_COLLECTOR_CATEGORY = "TEST_COLLECTION_COMPONENT_COLLECTOR_CATEGORY";
	@RBEntry("收集组件收集器规则值")
	public static final String TEST_COLLECTION_COMPONENT_COLLECTOR_CATEGORY_DESC = "TEST_COLLECTION_COMPONENT_COLLECTOR_CATEGORY_DESC";
	@RBEntry("收集选取器对话框收集器")
	public static final String TEST_COLLECTION_PICKER_DIALOG_COLLECTOR_CATEGORY = "TEST_COLLECTION_PICKER_DIALOG_COLLECTOR_CATEGORY";
	@RBEntry("收集选取器对话框收集器规则值")
	public static final String TEST_COLLECTION_PICKER_DIALOG_COLLECTOR_CATEGORY_DESC = "TEST_COLLECTION_PICKER_DIALOG_COLLECTOR_CATEGORY_DESC";
	@RBEntry("简单收集收集器")
	public static final String SIMPLE_TEST_COLLECTION_COLLECTOR_CATEGORY = "SIMPLE_TEST_COLLECTION_COLLECTOR_CATEGORY";
	@RBEntry("简单收集收集器规则值")
	public static final String SIMPLE_TEST_COLLECTION_COLLECTOR_CATEGORY_DESC = "SIMPLE_TEST_COLLECTION_COLLECTOR_CATEGORY_DESC";
	@RBEntry("剪贴板")
	public static final String PREFERENCE_CLIPBOARD_CATEGORY = "PREFERENCE_CLIPBOARD_CATEGORY";
	@RBEntry("粘贴时移除")
	public static final String CLIPBOARD_REMOVE_ON_PASTE_PREF_DISPLAYNAME = "CLIPBOARD_REMOVE_ON_PASTE_PREF_DISPLAYNAME";
	/**
	 * The short and long descriptions carry identical text but remain separate keys, so either can
	 * be changed alone without affecting the other.
	 */
	@RBEntry("选取是否要在粘贴时即移除剪贴板上的项")
	public static final String CLIPBOARD_REMOVE_ON_PASTE_PREF_DESCRIPTION = "CLIPBOARD_REMOVE_ON_PASTE_PREF_DESCRIPTION";
	@RBEntry("选取是否要在粘贴时即移除剪贴板上的项")
	public static final String CLIPBOARD_REMOVE_ON_PASTE_PREF_LONG_DESCRIPTION = "CLIPBOARD_REMOVE_ON_PASTE_PREF_LONG_DESCRIPTION";
	@RBEntry("显示缩略图")
	public static final String CLIPBOARD_SHOW_THUMBNAIL_PREF_DISPLAYNAME = "CLIPBOARD_SHOW_THUMBNAIL_PREF_DISPLAYNAME";
	/**
	 * The same pairing as 195 and 197 applies: separate keys for the short and long descriptions,
	 * with identical text.
	 */
	@RBEntry("选取是否要在剪贴板中显示缩略图图像列")
	public static final String CLIPBOARD_SHOW_THUMBNAIL_PREF_DESCRIPTION = "CLIPBOARD_SHOW_THUMBNAIL_PREF_DESCRIPTION";
	@RBEntry("选取是否要在剪贴板中显示缩略图图像列")
	public static final String CLIPBOARD_SHOW_THUMBNAIL_PREF_LONG_DESCRIPTION = "CLIPBOARD_SHOW_THUMBNAIL_PREF_LONG_DESCRIPTION";
	/**
	 * Carries one placeholder, {0}, for whatever identifies the missing definition in the message.
	 */
	@RBEntry("首选项定义 {0} 不存在。")
	public static final String PREFERENCE_ERROR_NO_PREF_DEFINITION = "PREFERENCE_ERROR_NO_PREF_DEFINITION";
	/**
	 * The escaped quotes put the field name from {0} inside double quotes in the rendered message.
	 */
	@RBEntry("字段 \"{0}\" 必须存在才能正确显示首选项。")
	public static final String PREFERENCE_LOAD_ERROR_MISSING_VALUE = "PREFERENCE_LOAD_ERROR_MISSING_VALUE";
	/**
	 * EXCLUDE_PREFERENCE_NAME and EXCLUDE_PREFERENCE_LABEL hold the same text, as do the short and
	 * full descriptions at 211 and 213. Each key can still diverge independently.
	 */
	@RBEntry("排除的部件子类型")
	public static final String EXCLUDE_PREFERENCE_NAME = "EXCLUDE_PREFERENCE_NAME";
	@RBEntry("配置被排除在部件搜索范围以外的部件子类型")
	public static final String EXCLUDE_PREFERENCE_SHORT_DESC = "EXCLUDE_PREFERENCE_SHORT_DESC";
	@RBEntry("配置被排除在部件搜索范围以外的部件子类型")
	public static final String EXCLUDE_PREFERENCE_DESC = "EXCLUDE_PREFERENCE_DESC";
	@RBEntry("排除的部件子类型")
	public static final String EXCLUDE_PREFERENCE_LABEL = "EXCLUDE_PREFERENCE_LABEL";
	@RBEntry("无")
	public static final String EXCLUDE_PREFERENCE_NONE = "EXCLUDE_PREFERENCE_NONE";
	/**
	 * The single placeholder, {0}, appears between escaped double quotes, so the offending value
	 * is shown quoted.
	 */
	@RBEntry("无效值: \"{0}\"。")
	public static final String INVALID_VALUE = "INVALID_VALUE";
	@RBEntry("添加至基线")
	public static final String ADDTOBASELINE_CATEGORY_CAT_NAME = "ADDTOBASELINE_CATEGORY_CAT_NAME";
	@RBEntry("“添加至基线”操作首选项")
	public static final String ADDTOBASELINE_CATEGORY_CAT_DESCR = "ADDTOBASELINE_CATEGORY_CAT_DESCR";
	@RBEntry("收集器")
	public static final String ADDTOBASELINE_COLLECTOR_CATEGORY = "ADDTOBASELINE_COLLECTOR_CATEGORY";
	@RBEntry("添加至基线收集器规则值")
	public static final String ADDTOBASELINE_COLLECTOR_CATEGORY_DESC = "ADDTOBASELINE_COLLECTOR_CATEGORY_DESC";
	@RBEntry("显示相关制造对象")
	public static final String DISPLAYRELATEDMANUFACTURINGITEMS_CATEGORY_CAT_NAME = "DISPLAYRELATEDMANUFACTURINGITEMS_CATEGORY_CAT_NAME";
	@RBEntry("“显示相关制造对象”报告首选项")
	public static final String DISPLAYRELATEDMANUFACTURINGITEMS_CATEGORY_CAT_DESCR = "DISPLAYRELATEDMANUFACTURINGITEMS_CATEGORY_CAT_DESCR";
	@RBEntry("收集器")
	public static final String DISPLAYRELATEDMANUFACTURINGITEMS_COLLECTOR_CATEGORY = "DISPLAYRELATEDMANUFACTURINGITEMS_COLLECTOR_CATEGORY";
	@RBEntry("显示相关制造对象收集器规则值")
	public static final String DISPLAYRELATEDMANUFACTURINGITEMS_COLLECTOR_CATEGORY_DESC = "DISPLAYRELATEDMANUFACTURINGITEMS_COLLECTOR_CATEGORY_DESC";
	/**
	 * This is a notice about required preferences rather than a label, and it takes no arguments.
	 */
	@RBEntry("注意: 要求的首选项不能具有未定义的值。")
	public static final String UNDEFINED_VALUE = "UNDEFINED_VALUE";
	/**
	 * The text matches PREFERENCE_DISPLAY_CATEGORY at 67, but the key is separate, so the two can
	 * differ.
	 */
	@RBEntry("显示")
	public static final String DISPLAY = "DISPLAY";
	@RBEntry("下载")
	public static final String DOWNLOAD = "DOWNLOAD";
	/**
	 * This is a full-sentence notice with no placeholders. It includes Chinese punctuation, which
	 * needs no escaping.
	 */
	@RBEntry("注意: 您没有执行此操作的必要授权。如果您认为不应当收到这一消息，请联系管理员。")
	public static final String NOT_AUTHORIZED_EXCEPTION = "NOT_AUTHORIZED_EXCEPTION";
	/**
	 * This category label has no matching _DESC key. New entries can follow it, before the closing
	 * brace.
	 */
	@RBEntry("会议")
	public static final String MEETING_CAT_NAME = "MEETING_CAT_NAME";
}
