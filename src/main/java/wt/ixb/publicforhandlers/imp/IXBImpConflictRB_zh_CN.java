/*
 * Supplies Simplified Chinese text for the messages reported while an import checks incoming XML
 * objects for conflicts with what already exists, together with short labels for the attributes
 * those messages mention. Each public static final String constant is a lookup key, and the
 * @RBEntry annotation directly above it carries the localized text for that key. Callers pass a
 * key plus arguments that fill the numbered placeholders such as {0} and {1}. The class defines no
 * methods and holds no mutable state; everything it offers is the pairing of key values with
 * annotated text.
 */
package wt.ixb.publicforhandlers.imp;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID ("wt.ixb.publicforhandlers.imp.IXBImpConflictRB")
public final class IXBImpConflictRB_zh_CN extends WTListResourceBundle {
    // Every key is a String, even the numeric-looking ones such as "0". Because each constant is a
    // static final String with a literal initializer, Java inlines its value into any class that
    // references it. Changing a key value therefore has no effect on already compiled callers
    // until they are recompiled.
    @RBEntry ("当执行对象 \"{0}\" 的导入冲突诊断时，出现异常处理。")
    public static final String ERROR_DURING_CONFLICT_CHECK = "0";

    // There are three positional placeholders: {0} is the object being imported, {1} the folder
    // and {2} the context. For example, the arguments ("Doc-1", "/Default/Design", "Product X")
    // render as the object Doc-1 failing because folder /Default/Design is missing in context
    // Product X.
    @RBEntry ("无法导入 \"{0}\"，因为在上下文 \"{2}\" 中不存在文件夹 \"{1}\"。")
    public static final String FOLDER_NOT_FOUND = "1";

    @RBEntry ("无法导入 \"{0}\"，因为找不到文件柜 \"{1}\"，或者用户无权访问上下文 \"{2}\" 内的文件柜。")
    public static final String CABINET_NOT_FOUND = "2";

    @RBEntry ("无法导入 \"{0}\"，因为在管理域 \"{2}\" 中找不到团队 \"{1}\"。")
    public static final String TEAM_NOT_FOUND = "3";

    // Takes only {0}, the view name. The message points the reader to the system administrator
    // guide instead of naming an object being imported.
    @RBEntry ("无法找到 \"{0}\" 视图的定义，或者是未设置配置规范。详细信息，请参阅 Windchill 系统管理员指南。")
    public static final String VIEW_NOT_FOUND = "5";

    @RBEntry ("无法导入 \"{0}\"，因为无法找到生命周期 \"{1}\"。")
    public static final String LC_TEMPLATE_NOT_FOUND = "6";

    @RBEntry ("无法导入 \"{0}\"，因为生命周期状态 \"{1}\" 对生命周期 \"{2}\" 无效。")
    public static final String LC_STATE_NOT_FOUND = "7";

    // Some keys are numbers and others equal the constant's own name. Both styles work because
    // only the string value is used as the key. Each value must still be distinct within the
    // bundle, or two constants would resolve to the same text.
    @RBEntry ("无法导入 \"{0}\"，因为未授予设置状态权限。")
    public static final String SET_STATE_DENIED = "SET_STATE_DENIED";

    @RBEntry ("无法导入 \"{0}\"，因为未授予重新分配生命周期权限。")
    public static final String REASSIGN_LIFECYCLE_NOT_PERMITTED = "REASSIGN_LIFECYCLE_NOT_PERMITTED";

    // Placeholders are bound by number, not by the order they appear in. Here {1}, the lifecycle
    // template, comes before {0}, the state, so a caller still passes the state first and the
    // template second.
    @RBEntry ("生命周期状态属于生命周期模板  \"{1}\" 的内容，由于该生命周期模板不存在，所以无法找到生命周期状态 \"{0}\"。")
    public static final String LC_STATE_TEMPLATE_IS_MISSING = "8";

    @RBEntry ("无法找到基于实例的属性 \"{0}\" 的定义。有关详细信息，请参阅 Windchill 系统管理员指南。")
    public static final String IBA_DEFINITION_NOT_FOUND = "9";

    // {0} is the attribute definition, {1} how it is defined locally and {2} how the imported data
    // defines it. Swapping the last two arguments would report the local and imported definitions
    // the wrong way round.
    @RBEntry ("在本机内，属性定义 \"{0}\" 定义为 \"{1}\"，但是导入的定义为 \"{2}\"。 有关详细信息，请参阅 Windchill 系统管理员指南。")
    public static final String IBA_DEFINITION_INCONSISTENT = "10";

    // The text is a parenthesized fragment holding the object id in {0}, not a full sentence.
    @RBEntry ("(对象 Id 是: \"{0}\" )")
    public static final String OBJECT_ID_NAME = "11";

    // This entry and the next describe the same finding: conflicts were found during diagnosis.
    // This one says the import was aborted, while the next one is worded only as a warning.
    @RBEntry ("在执行导入冲突诊断时，发生冲突。导入被中止。")
    public static final String CONFLICTS_FOUND_ABORT = "12";

    @RBEntry ("警告! 当实现导入冲突诊断时，发生冲突。")
    public static final String CONFLICTS_FOUND_WARN = "13";

    // The text is a single whitespace character and has no placeholders.
    @RBEntry ("	")
    public static final String EMPTY_LINE = "14";

    // The \n escape puts a newline into the stored text, so the rule that a folder path must start
    // with "/" appears on one line and the offending path {0} on the next.
    @RBEntry ("文件夹路径必须开始于  \"/\" \n当前文件夹为: \"{0}\"!!!")
    public static final String WRONG_FOLDER_START = "15";

    // From here through the business-rule entries, most texts are plain labels with no
    // placeholders, naming attributes or kinds of object such as cabinet/folder, lifecycle, team
    // and view.
    @RBEntry ("文件柜/文件夹")
    public static final String FOLDER = "17";

    @RBEntry ("生命周期")
    public static final String LIFECYCLE = "18";

    @RBEntry ("生命周期状态")
    public static final String LIFECYCLE_STATE = "19";

    @RBEntry ("团队")
    public static final String TEAM = "20";

    @RBEntry ("视图")
    public static final String VIEW = "21";

    // These two keys are the constant names themselves rather than numbers. Their texts label a
    // BOM type and an alternate number.
    @RBEntry ("BOM 类型")
    public static final String VARIATION1 = "VARIATION1";

    @RBEntry ("备用编号")
    public static final String VARIATION2 = "VARIATION2";

    @RBEntry ("版本")
    public static final String VERSION = "22";

    @RBEntry ("版本等级")
    public static final String VERSION_LEVEL = "23";

    @RBEntry ("小版本")
    public static final String ITERATION = "24";

    @RBEntry ("标题")
    public static final String TITLE = "25";

    @RBEntry ("说明")
    public static final String DESCRIPTION = "26";

    @RBEntry ("部门")
    public static final String DEPARTMENT = "27";

    @RBEntry ("部件类型")
    public static final String PART_TYPE = "28";

    @RBEntry ("源")
    public static final String SOURCE = "29";

    @RBEntry ("名称")
    public static final String NAME = "30";

    @RBEntry ("文档类型")
    public static final String DOCTYPE = "31";

    // The label text contains a colon that separates the quantity from its amount. The following
    // entry uses the same form for the unit.
    @RBEntry ("数量: 数额")
    public static final String QUANTITY_AMOUNT = "32";

    @RBEntry ("数量: 单位")
    public static final String QUANTITY_UNIT = "33";

    @RBEntry ("文档子类型")
    public static final String DOC_SUBTYPE = "34";

    @RBEntry ("CAD 名称")
    public static final String CADNAME = "35";

    @RBEntry ("创作应用程序")
    public static final String AUTHAPP = "36";

    @RBEntry ("所有者应用程序")
    public static final String OWNERAPP = "37";

    @RBEntry ("默认追踪代码")
    public static final String DEFAULT_TRACE_CODE = "38";

    @RBEntry ("成品")
    public static final String END_ITEM = "39";

    @RBEntry ("追踪代码")
    public static final String TRACE_CODE = "40";

    @RBEntry ("作业授权编号")
    public static final String JOB_AUTHORIZATION_NUMBER = "41";

    @RBEntry ("合同编号")
    public static final String CONTRACT_NUMBER = "42";

    @RBEntry ("阶段")
    public static final String PHASE = "43";

    @RBEntry ("业务规则唯一标识符")
    public static final String BUSINESS_RULE_KEY = "44";

    @RBEntry ("业务规则集唯一标识符")
    public static final String BUSINESS_RULE_SET_KEY = "45";

    // The argument order is different from the order in the sentence: {1} is the existing object,
    // {0} the attribute, {3} the existing value and {2} the new value. Passing ("Source", "Part
    // 100", "Buy", "Make") reports that Part 100 already exists with existing value Make and new
    // value Buy for attribute Source.
    @RBEntry (" \"{1}\" 已经存在，但对于属性 \"{0}\" 具有不同的值; 现有值: \"{3}\"，新值: \"{2}\"。")
    public static final String EXISTING_OBJECT_ATTRIBUTE_CONFLICT = "50";

    // This entry and the three after it keep the layout above: {0} attribute, {1} object, {2} new
    // value and {3} existing value. They differ only in whether the value, type, unit precision or
    // ratio denominator differs.
    @RBEntry ("在数据库内，对象 \"{1}\" 已经存在，但是带有不同的基于实例的属性值\"{0}\": 现存值为 \"{3}\"，新值为 \"{2}\"。")
    public static final String EXISTING_OBJECT_IBA_VALUE_CONFLICT = "51";

    @RBEntry ("在数据库内，对象 \"{1}\" 已经存在，但是带有不同类型的基于实例的属性值\"{0}\": 现存值为 \"{3}\"，新值为 \"{2}\"。")
    public static final String EXISTING_OBJECT_IBA_TYPE_CONFLICT = "52";

    @RBEntry ("在数据库内已经有对象 \"{1}\" ，但是它带有基于不同实例的属性 \"{0}\" 的单位精度:现有单位精度是 \"{3}\"，新的单位精度是 \"{2}\"。")
    public static final String EXISTING_OBJECT_IBA_UNIT_PRECISION_CONFLICT = "53";

    @RBEntry ("在数据库内已经有对象 \"{1}\" ，但是它带有基于不同比率分母实例的属性 \"{0}\" :现有比率分母是 \"{3}\"，新的比率分母是 \"{2}\"。")
    public static final String EXISTING_OBJECT_IBA_RATIO_DENOMINATOR_CONFLICT = "54";

    // {0} is the project and {1} the administrative domain searched. The next entry reuses the
    // same two roles when the domain itself is missing.
    @RBEntry ("无法在管理域\"{1}\" 内找到项目 \"{0}\" 。有关详细信息，请参阅 Windchill 系统管理员指南。")
    public static final String PROJECT_NOT_FOUND = "55";

    @RBEntry ("由于项目驻留的管理域\"{1}\" 不存在，所以无法找到项目\"{0}\" 。")
    public static final String PROJECT_DOMAIN_IS_MISSING = "56";

    // Like the folder-path entry, the \n escape splits the text. The first line states that a full
    // project name consists of a domain name and a project name, and the second line shows the
    // name given in {0}.
    @RBEntry ("项目全称必须由 \"域名称\" 和\"项目名称\" 组成\n当前的项目全称为: \"{0}\" !!!")
    public static final String WRONG_FULL_PROJECT_NAME = "57";

    @RBEntry ("项目")
    public static final String PROJECT = "58";

    // The three UFID entries insert {0} without surrounding quotes, unlike most messages here.
    // Only the prefix changes, identifying the object by number, by name or by no qualifier.
    @RBEntry ("现存对象编号 {0} 的 UFID 与来自 XML 的 UFID 不同")
    public static final String NUMBER_EXISTS_WITH_DIFFERENT_UFID = "59";

    @RBEntry ("现存对象名称 {0} 的 UFID 与来自 XML 的 UFID 不同")
    public static final String NAME_EXISTS_WITH_DIFFERENT_UFID = "60";

    @RBEntry ("现存对象 {0} 的 UFID 与来自 XML 的 UFID 不同")
    public static final String IDENTICAL_OBJECT_EXISTS_WITH_DIFFERENT_UFID = "IDENTICAL_OBJECT_EXISTS_WITH_DIFFERENT_UFID";

    @RBEntry ("测量系统 \"{0}\" 存在，带有不同的基本符号值。")
    public static final String MS_NAME_EXISTS_WITH_DIFFERENT_UNITS = "61";

    @RBEntry ("测量系统 \"{0}\" 不存在。")
    public static final String MEASUREMENT_SYSTEM_NOT_EXIST = "62";

    @RBEntry ("测量数量 \"{0}\" 具有不同的显示单位或改写的显示单位。")
    public static final String QOM_NAME_EXISTS_WITH_DIFFERENT_UNITS = "qom_conflicts";

    @RBEntry ("测量数量 \"{0}\" 不存在。")
    public static final String QUANTITY_OF_MEASURE_NOT_EXIST = "qom_not_exist";

    @RBEntry ("UnitDefinition \"{1}\" 的测量数量 \"{0}\" 存在，带有不同的显示单位或改写的显示单位。")
    public static final String UNIT_DEF_NAME_EXISTS_WITH_DIFFERENT_UNITS = "unit_def_conflicts";

    // {0} is the existing type and {1} the type that was expected.
    @RBEntry ("对象存在但是类型不同。现有类型为:{0}；正确类型为:{1}。")
    public static final String INCOMPARTIBLE_TYPE_ID = "incompartible_type_id";

    @RBEntry ("在目标或父项上下文中找不到类型定义: \"{0}\"")
    public static final String TYPE_DEFINITION_NOT_EXIST = "type_def_not_exist";

    // This entry and the next share a layout: {0} is the type definition, {1} the expected value
    // and {2} the value found.
    @RBEntry ("不兼容 \"提供实例\" 属性:\"{0}\"，正确值为:\"{1}\"，发现值为:\"{2}\"")
    public static final String TYPE_DEF_INSTANTIABLE_INCOMPARTIBLE = "type_def_instantiable_incompartible";

    @RBEntry ("不兼容 \"已删除\" 属性:\"{0}\"，正确值为:\"{1}\"，发现值为:\"{2}\"")
    public static final String TYPE_DEF_DELETED_INCOMPARTIBLE = "type_def_deleted_incompartible";

    @RBEntry ("导入时期待 IBA 数值(属性类型:\"{1}\"，路径:\"{2}\"，数值:\"{3}\") ，对于:\"{0}\"")
    public static final String IBA_VALUE_EXPECTED_FOR_TYPE_DEF = "ibavalue_expected_for_type_def";

    @RBEntry ("导入时发现多余 IBA  数值(属性类型:\"{1}\"，路径:\"{2}\"，数值:\"{3}\")，对于: \"{0}\"")
    public static final String EXTRA_IBA_VALUE_FOR_TYPE_DEF = "extra_ibavalue_for_type_def";

    // Five placeholders are used, {0} through {4}, and the parameter names
    // enforcementRuleClassname, bindingRuleClassName, enforcementRuleData and IBA definition path
    // are kept in English inside the Chinese text. The next entry uses the same five positions.
    @RBEntry ("类型约束 (enforcementRuleClassname:\"{1}\", bindingRuleClassName:\"{2}\", enforcementRuleData:\"{3}\", IBA definition path:\"{4}\") 应该是关于导入:\"{0}\"")
    public static final String TYPE_CONSTRAINT_EXPECTED_FOR_TYPE_DEF = "constraint_expected_for_type_def";

    @RBEntry ("特殊类型约束 (enforcementRuleClassname:\"{1}\", bindingRuleClassName:\"{2}\", enforcementRuleData:\"{3}\", IBA definition path:\"{4}\") 应该是关于导入:\"{0}\"")
    public static final String EXTRA_TYPE_CONSTRAINT_FOR_TYPE_DEF = "extra_constraint_for_type_def";

    // The text tells the user that resolving the conflict by overwriting renames the icon to a
    // different name, not that the existing icon is replaced.
    @RBEntry ("图标 \"{0}\" 已经存在，覆盖冲突将会以一个不同的名称重命名该图标。")
    public static final String ICON_FILE_EXIST = "icon_file_exist";

    // {3} is the attribute name, {1} the expected value and {2} the value found, while {0} is the
    // object compared.
    @RBEntry ("属性与 \"{0}\" 不同。属性 \"{3}\" 的数值与数据库内的数值不同。正确数值为:\"{1}\"，找到的数值为:\"{2}\"")
    public static final String GENERAL_ATTR_DIFF = "general_attr_diff";

    @RBEntry ("逻辑标识符的标识组不同: 现有的为:\"{0}\"；要求的为:\"{1}\"。")
    public static final String INCONSISTENT_IDENTIFIED_GROUP = "inconsistent_id_grp";

    @RBEntry ("逻辑标识符不同:现有的为: \"{0}\"；要求的为: \"{1}\"。")
    public static final String INCONSISTENT_LOGICAL_ID = "inconsistent_logic_id";

    @RBEntry ("无法导入 \"{0}\"，因为找不到域 \"{1}\"，或者用户无权访问上下文 \"{2}\" 内的域。")
    public static final String DOMAIN_NOT_FOUND = "63";

    @RBEntry ("行号")
    public static final String LINE_NUMBER = "64";

    @RBEntry ("默认单位")
    public static final String DEFAULT_UNIT = "65";

    @RBEntry ("域")
    public static final String DOMAIN = "66";

    // This mirrors the folder-path check for domains, but without a newline in the text.
    @RBEntry ("域路径必须始于 \"/\" ，当前路径为:\"{0}\"!")
    public static final String WRONG_DOMAIN_START = "67";

    @RBEntry ("获取对象 \"{0}\" 的文件夹路径时出错，或者用户没有访问某些父文件夹的权限。")
    public static final String CANNOT_GET_FOLDER_PATH = "68";

    // From here on, mostly placeholder-free labels follow again, for attributes of change and
    // variance objects such as need date, cost and schedule.
    @RBEntry ("一次性版本")
    public static final String ONE_OFF_VERSION = "69";

    @RBEntry ("版本系列")
    public static final String VERSION_SERIES = "70";

    @RBEntry ("超差类别")
    public static final String VARIANCE_CATEGORY = "71";

    @RBEntry ("超差所有者")
    public static final String VARIANCE_OWNER = "72";

    @RBEntry ("需要日期")
    public static final String NEED_DATE = "73";

    @RBEntry ("经常性")
    public static final String RECURRING = "74";

    @RBEntry ("对支持的影响")
    public static final String EFFECT_ON_SUPPORT = "75";

    @RBEntry ("修正操作")
    public static final String CORRECTIVE_ACTION = "76";

    @RBEntry ("对成本的影响")
    public static final String EFFECT_ON_COST = "77";

    @RBEntry ("对排程的影响")
    public static final String EFFECT_ON_SCHEDULE = "78";

    @RBEntry ("业务决定汇总")
    public static final String BUSINESS_DECISION_SUMMARY = "79";

    @RBEntry ("经常性成本估计")
    public static final String RECURRING_COST_EST = "80";

    @RBEntry ("非经常性成本估计")
    public static final String NON_RECURRING_COST_EST = "81";

    @RBEntry ("请求优先级")
    public static final String REQUEST_PRIORITY = "82";

    @RBEntry ("类别")
    public static final String CATEGORY = "83";

    @RBEntry ("复杂性")
    public static final String COMPLEXITY = "84";

    @RBEntry ("周期")
    public static final String CYCLE_TIME = "85";

    @RBEntry ("解决日期")
    public static final String RESOLUTION_DATE = "86";

    // The keys of the next three entries are their constant names, placed between numbered keys.
    @RBEntry ("具体值日期")
    public static final String OCCURRENCE_DATE = "OCCURRENCE_DATE";

    @RBEntry ("需要调查")
    public static final String INVESTIGATION_REQUIRED = "INVESTIGATION_REQUIRED";

    @RBEntry ("调查已完成")
    public static final String INVESTIGATION_COMPLETED = "INVESTIGATION_COMPLETED";

    @RBEntry ("新值")
    public static final String NEW_VALUE = "87";

    @RBEntry ("旧值")
    public static final String OLD_VALUE = "88";

    @RBEntry ("更改日期")
    public static final String CHANGE_DATE = "89";

    @RBEntry ("用户")
    public static final String USER = "90";

    @RBEntry ("业务决定类别")
    public static final String BUSINESS_DECISION_CATEGORY = "91";

    @RBEntry ("请求者")
    public static final String REQUESTER = "92";

    @RBEntry ("确认类别")
    public static final String CONFIRMATION_CATEGORY = "93";

    @RBEntry ("事项优先级")
    public static final String ISSUE_PRIORITY = "94";

    @RBEntry ("问题结果")
    public static final String RESULTS = "95";

    @RBEntry ("更改通告复杂性")
    public static final String CHANGE_NOTICE_COMPLEXITY = "96";

    @RBEntry ("检索号")
    public static final String FIND_NUMBER = "97";

    @RBEntry ("分配类型")
    public static final String ALLOCATION_TYPE = "98";

    @RBEntry ("控制分支")
    public static final String CONTROL_BRANCH = "99";

    @RBEntry ("执行模式")
    public static final String EXECUTION_MODE = "100";

    // Here the key is in camel case rather than upper case. Whatever value is used, it has to be
    // matched exactly by the caller.
    @RBEntry ("填充受影响对象")
    public static final String POPULATE_AFFECTED_OBJECTS = "populateAffectedObjects";

    @RBEntry ("提议的解决方案")
    public static final String PROPOSED_SOLUTION = "101";

    // The message tells the user that selecting the resolve-ignorable-conflicts checkbox is
    // required. {0} is the domain of the team template in the XML and {1} the domain of the
    // object.
    @RBEntry ("XML 文件的 TeamTemplate 在域 \"{0}\" 内，但是对象在域 \"{1}\"内。若要导入该对象，必须选择 \"解决可忽视冲突\" 复选框。")
    public static final String TEAM_TEMPLATE_AND_OBJECT_DOMAIN_ARE_IN_DIFFERENT_POSITION = "team_template_and_object_domain_are_in_different_postion";

    // {1} appears twice, once as the organization id and once in the quoted owner organization,
    // while {2} is the organization name. A single argument array therefore fills both places that
    // use {1}.
    @RBEntry ("无法导入 \"{0}\"，因为找不到具有组织标识 \"{1}\" 或组织名称 \"{2}\" 的所有者组织 \"{1}\"。")
    public static final String ORGANIZATION_NOT_FOUND = "org_not_found";

    @RBEntry ("无法导入 \"{0}\"，因为无法访问拥有组织 \"{1}\"。")
    public static final String ORGANIZATION_NO_ACCESS = "org_no_access";

    @RBEntry ("无法找到属性组织 \"{0}\"。详细信息，请参阅 Windchill 业务管理员指南。")
    public static final String ATTRIBUTE_ORGANIZATION_NOT_FOUND = "attr_org_not_found";

    @RBEntry ("无法分层定义 \"{1}\"。")
    public static final String NESTED_IBA_NOT_ALLOWED = "nested_iba_not_allowed";

    // These three IBA-value entries share roles: {0} attribute, {1} existing object, {2} the
    // values concerned. They cover extra, missing and differing values.
    @RBEntry ("现有对象 \"{1}\" 位于数据库中，但是对于基于实例的属性 \"{0}\"，它具有多个值。这些值为 \"{2}\"。")
    public static final String EXISTING_OBJECT_HAS_MORE_IBA_VALUE = "has_more_iba_value";

    @RBEntry ("现有对象 \"{1}\" 位于数据库内，但是对于基于实例的属性 \"{0}\" ，它丢失了一个值。该值为 \"{2}\"。")
    public static final String EXISTING_OBJECT_HAS_FEWER_IBA_VALUE = "has_fewer_iba_value";

    @RBEntry ("现有对象 \"{1}\" 在数据库中，但是对于基于实例的属性 \"{0}\"， 它有一个不同的值。该值为 \"{2}\"。")
    public static final String OBJID_MATHCES_IBA_PATH_VALUE_DIFFER = "iba_objid_match_path_value_differ";

    @RBEntry ("无法找到 BusinessEntity:\"{0}\"")
    public static final String BUSINESS_ENTITY_NOT_EXIST = "business_entity_not_exist";

    @RBEntry ("无法找到 ClassificationNode:\"{0}\"")
    public static final String CLASSIFICATION_NODE_NOT_EXIST = "classification_node_not_exist";

    @RBEntry ("ClassificationStruct 不存在但出现在分类节点的 XML 文件中:\"{0}\"")
    public static final String CLASSIFICATION_STRUCT_NOT_EXIST = "classification_struct_not_exist";

    @RBEntry ("ClassificationStruct 存在但未出现在分类节点的 XML 文件中:\"{0}\"")
    public static final String CLASSIFICATION_STRUCT_EXTRA = "classification_struct_extra";

    // {0} is the classification node, {1} the value in the XML file and {2} the value in the
    // database. The next entry uses the same order for the reference definition.
    @RBEntry ("ClassificationStruct 对于分类节点 \"{0}\" 具有不同的属性 \"className\":该属性值在 XML 文件中为 \"{1}\"，在数据库中为 \"{2}\"。")
    public static final String CLASSIFICATION_STRUCT_CLASSNAME_DIFF = "classification_struct_classname_diff";

    @RBEntry ("ClassificationStruct 对于分类节点 \"{0}\" 具有不同的 ReferenceDefinition:ReferenceDefinition 在 XML 文件中为 \"{1}\"，而在数据库中为 \"{2}\"。")
    public static final String CLASSIFICATION_STRUCT_REFERENCE_DIFF = "classification_struct_refdef_diff";

    @RBEntry ("要求的最小值")
    public static final String MINREQUIRED = "MINREQUIRED";

    @RBEntry ("允许的最大值")
    public static final String MAXALLOWED = "MAXALLOWED";

    // This is the first of four texts about attribute values withheld at export because of access
    // rights. Only the default variant that follows has a third placeholder, {2}, for the default
    // value that will be used.
    @RBEntry ("\"{0}\" : 属性值由于访问权限的限制，在导出对象 \"{1}\" 时不可用。")
    public static final String ATTRIB_VALUE_NOT_AVAILABLE = "attrib_value_not_available";

    @RBEntry ("\"{0}\": 属性值由于访问权限的限制，在导出对象 \"{1}\" 时不可用。将使用默认值 \"{2}\"。")
    public static final String ATTRIB_VALUE_NOT_AVAILABLE_DEFAULT = "attrib_value_not_available_default";

    @RBEntry ("\"{0}\": 属性值由于访问权限的限制，在导出时不可用。因此将忽略该值。")
    public static final String ATTRIB_VALUE_NOT_AVAILABLE_IGNORED = "attrib_value_not_available_ignored";

    @RBEntry ("\"{0}\" : 属性值由于访问权限的限制，在导出时不可用。请在导入之前提供有效的值。")
    public static final String ACTION_NEEDED_FOR_SECURED_INFO = "action_needed_for_secured_info";

    // {0} is the value in the database and {1} the value in the XML. The next entry keeps the same
    // order for the last known repository.
    @RBEntry ("数据库中对象的现有拥有信息库为 \"{0}\"，但是在 XML 中它有一个不同的值，该值为 \"{1}\"。")
    public static final String DIFFERENT_OWNING_REPOSITORY = "owning_repository_diff";

    @RBEntry ("数据库中对象的现有最新已知源信息库为 \"{0}\"，但是在 XML 中它有一个不同的值。该值为 \"{1}\"。")
    public static final String DIFFERENT_LASTKNOWN_REPOSITORY = "lastknown_repository_diff";

    @RBEntry (" 对象不是可联合的对象")
    public static final String OBJECT_NOT_FEDERATABLE = "object_not_federatable";

    @RBEntry ("虚拟件")
    public static final String PHANTOM = "PHANTOM";

    @RBEntry ("可折叠")
    public static final String COLLAPSIBLE = "COLLAPSIBLE";

    @RBEntry ("\"{0}\": 对象无法导入，因受访问权限的限制。")
    public static final String SECURED_INFO_CONFLICT = "SECURED_INFO_CONFLICT";

    // From here to the folder entries, each message starts with the object {0} that cannot be
    // imported. Where a second argument exists, it names the lifecycle, version or folder that was
    // rejected.
    @RBEntry ("无法导入 \"{0}\"，因为生命周期 \"{1}\" 对此对象类型无效。")
    public static final String LC_TEMPLATE_NOT_SUPPORTED = "102";

    @RBEntry ("无法导入 \"{0}\"，因为拥有组织已标记为受保护信息。")
    public static final String ORGANIZATION_ID_MARKED_AS_SECURED = "103";

    @RBEntry ("无法导入 \"{0}\"，因为生命周期已标记为受保护信息。")
    public static final String LIFECYCLE_MARKED_AS_SECURED = "104";

    @RBEntry ("无法导入 \"{0}\"，因为生命周期状态已标记为受保护信息。")
    public static final String LIFECYCLE_STATE_MARKED_AS_SECURED = "105";

    @RBEntry ("无法导入 \"{0}\"，因为修订版本 \"{1}\" 无效。")
    public static final String VERSION_NOT_FOUND = "106";

    // This extends the version message with {2}, the position of the invalid revision.
    @RBEntry ("无法导入 \"{0}\"，因为修订版本 \"{1}\" (位置 {2}) 无效。")
    public static final String VERSION_POSITION_NOT_FOUND = "VERSION_POSITION_NOT_FOUND";

    @RBEntry ("无法导入 \"{0}\"，因为文件夹 \"{1}\" 不存在，或在上下文 \"{2}\" 中用户对其没有访问权限。")
    public static final String FOLDER_NO_ACCESS = "107";

    @RBEntry ("无法导入 \"{0}\"，因为文件夹已标记为受保护信息。")
    public static final String FOLDER_MARKED_AS_SECURED = "108";

    @RBEntry ("\"{0}\" 已经存在。")
    public static final String EXISTING_OBJECT_CONFLICT = "EXISTING_OBJECT_CONFLICT";

    @RBEntry ("无法导入 \"{0}\"，因为当前用户没有必要的权限。")
    public static final String NOT_AUTHORIZED = "NOT_AUTHORIZED";

    @RBEntry ("上下文")
    public static final String CONTEXT = "CONTEXT";

    @RBEntry ("\"{1}\" : 在目标系统上找不到 \"{0}\" 用户。")
    public static final String PRINCIPAL_NOT_FOUND = "PRINCIPAL_NOT_FOUND";

    // {0} is the imported attribute and {1} the type that holds it.
    @RBEntry ("类型 \"{1}\" 中的导入属性 \"{0}\" 的数据类型与现有属性的数据类型不同。")
    public static final String INCOMPARTIBLE_ATTRIBUTE_DATATYPE = "INCOMPARTIBLE_ATTRIBUTE_DATATYPE";

    @RBEntry ("原因")
    public static final String REASON = "109";

    @RBEntry ("批准的数量")
    public static final String APPROVED_QUANTITY = "110";

    @RBEntry (" \"{0}\" 无法导入，因为编号无效。")
    public static final String NUMBER_NOT_FOUND = "111";

    @RBEntry ("隐藏结构中的部件")
    public static final String HIDE_PART_IN_STRUCTURE = "112";

    @RBEntry ("无法导入 \"{0}\"，因为上下文 \"{1}\" 不存在。")
    public static final String CONTEXT_NOT_FOUND = "113";

    @RBEntry ("无法导入 \"{0}\"，因为上下文已标记为受保护信息。")
    public static final String CONTAINER_MARKED_AS_SECURED = "114";

    // {1} is the required property and {2} the solution it belongs to.
    @RBEntry ("无法导入 \"{0}\"，因为未设置解决方案 \"{2}\" 的必需属性 \"{1}\" 。")
    public static final String PROPERTY_NOT_FOUND = "115";

    // The next entry has the same wording, except that the clashing object came from another
    // system instead of being created locally.
    @RBEntry ("无法导入 \"{0}\"，因为系统中存在另一个具有相同标识信息的本机创建对象。")
    public static final String LOCAL_OBJECT_EXISTS = "116";

    @RBEntry ("无法导入 \"{0}\"，因为系统中存在另一个具有相同标识信息的导入自其他系统的对象。")
    public static final String REMOTE_OBJECT_EXISTS = "117";

    @RBEntry ("可服务")
    public static final String XML_ATTR_SERVICEABLE = "SERVICEABLE";

    @RBEntry ("服务工具包")
    public static final String XML_ATTR_SERVICE_KIT = "SERVICE_KIT";

    @RBEntry ("无法导入 \"{0}\"，因为系统中不存在 \"{1}\" 对象类型。")
    public static final String SOLUTION_NOT_FOUND = "SOLUTION_NOT_FOUND";
    
    // From here, the entries prefixed ATTRIBUTE_ repeat earlier messages without the leading
    // clause about which object cannot be imported, so their placeholders shift down by one. For
    // example, FOLDER_NOT_FOUND puts the folder in {1} and the context in {2}, while
    // ATTRIBUTE_FOLDER_NOT_FOUND puts them in {0} and {1}.
    @RBEntry ( "上下文值在导出期间不可用，因为导出用户没有适当的权限。" )
    public static final String ATTRIBUTE_CONTAINER_MARKED_AS_SECURED = "118";
    
    @RBEntry ( "上下文 \"{0}\" 不存在。" )
    public static final String ATTRIBUTE_CONTEXT_NOT_FOUND = "119";
    
    @RBEntry ( "找不到文件柜 \"{0}\"，或者用户没有权限访问上下文 \"{1}\" 中的文件柜。" )
    public static final String ATTRIBUTE_CABINET_NOT_FOUND = "120";
    
    @RBEntry ( "文件夹 \"{0}\" 在上下文 \"{1}\" 中不存在。" )
    public static final String ATTRIBUTE_FOLDER_NOT_FOUND = "121";
    
    @RBEntry ( "找不到域 \"{0}\"，或者用户没有权限访问上下文 \"{1}\" 中的域。" )
    public static final String ATTRIBUTE_DOMAIN_NOT_FOUND = "122";
    
    @RBEntry ( "文件夹值在导出期间不可用，因为导出用户没有适当的权限。" )
    public static final String ATTRIBUTE_FOLDER_MARKED_AS_SECURED = "123";
    
    // This generic variant puts the attribute in {0} and the default value in {1}, with no object
    // argument.
    @RBEntry ( "\"{0}\" 属性值在导出期间不可用，因为导出用户没有适当的权限。使用默认值 \"{1}\"。" )
    public static final String ATTRIB_VALUE_NOT_AVAILABLE_DEFAULT_GENERIC = "attrib_value_not_available_default_generic";
    
    @RBEntry ( "\"{0}\" 属性值在导出期间不可用，因为导出用户没有适当的权限。" )
    public static final String ATTRIB_VALUE_NOT_AVAILABLE_GENERIC = "attrib_value_not_available_generic";
    
    // This entry names the lifecycle, and the next one names the lifecycle state.
    @RBEntry ( "生命周期值在导出期间不可用，因为导出用户没有适当的权限。" )
    public static final String ATTRIBUTE_LIFECYCLE_MARKED_AS_SECURED = "124";
    
    @RBEntry ( "生命周期状态值在导出期间不可用，因为导出用户没有适当的权限。" )
    public static final String ATTRIBUTE_LIFECYCLE_STATE_MARKED_AS_SECURED = "125";
    
    @RBEntry ( "找不到 \"{0}\" 生命周期。" )
    public static final String ATTRIBUTE_LC_TEMPLATE_NOT_FOUND = "126";
    
    @RBEntry ( "生命周期 \"{0}\" 对于对象类型 \"{1}\" 无效。" )
    public static final String ATTRIBUTE_LC_TEMPLATE_NOT_SUPPORTED = "127";
    
    @RBEntry ( "生命周期状态 \"{0}\" 对于生命周期 \"{1}\" 无效。" )
    public static final String ATTRIBUTE_LC_STATE_NOT_FOUND = "128";
    
    @RBEntry ( "在管理域 \"{1}\" 中找不到团队 \"{0}\"。" )
    public static final String ATTRIBUTE_TEAM_NOT_FOUND = "129";
    
    // This is the attribute form of ORGANIZATION_NOT_FOUND: {0} is the organization id and {1} the
    // name, and neither is repeated.
    @RBEntry ("找不到组织标识为 \"{0}\" 或组织名称为 \"{1}\" 的所有者组织。 ")
    public static final String ATTRIBUTE_ORGANIZATION_NOT_FOUND_GENERIC = "org_not_found_generic";
    
    @RBEntry ( "未在此服务器上找到采购环境 \"{0}\"。" )
    public static final String SOURCING_CONTEXT_NOT_FOUND = "SOURCING_CONTEXT_NOT_FOUND";
    
    // This key and the modify-access key further down have separate values and different wording,
    // so one cannot stand in for the other.
    @RBEntry ("您没有权限修改 \"{0}\"")
    public static final String NO_MODIFY_ACCESS_ON_OBJECT = "130";
    
    
    @RBEntry ("构建状况")
    public static final String BUILD_STATUS = "131";
    
    // This entry and the next take {0} as the source folder and {1} as the context. They differ in
    // which permissions are missing: read, or create and modify.
    @RBEntry ( "用户对上下文 \"{1}\" 中的源文件夹 \"{0}\" 没有“读取”权限。" )
    public static final String ATTRIBUTE_FOLDER_NOT_ACCESSIBLE = "132";
    
    @RBEntry ( "用户对上下文 \"{1}\" 中的源文件夹 \"{0}\" 没有“创建”和“修改”权限。" )
    public static final String ATTRIBUTE_FOLDER_NOT_MODIFIABLE = "133";
    
    @RBEntry ( "未在当前系统中找到 \"{1}\" 的业务字段 \"{0}\"。" )
    public static final String BUSINESS_FIELD_NOT_FOUND = "BUSINESS_FIELD_NOT_FOUND";
    
    @RBEntry ( "\"{1}\" 的业务字段 \"{0}\" 与当前系统中的业务字段定义不兼容。" )
    public static final String BUSINESS_FIELD_DATA_STRUCTURE_NOT_MATCHED = "BUSINESS_FIELD_DATA_STRUCTURE_NOT_MATCHED";
    
    // {0} is the referenced object, {1} what refers to it and {2} its owner.
    @RBEntry ( "未找到由 \"{2}\" 的 \"{1}\" 参考的 \"{0}\" 对象。" )
    public static final String OBJECT_REF_NOT_FOUND = "OBJECT_REF_NOT_FOUND";
    
    @RBEntry ("您对 {0} 没有修改标识的权限")
    public static final String NO_MODIFY_IDENTITY_ACCESS_ON_OBJECT = "NO_MODIFY_IDENTITY_ACCESS_ON_OBJECT";

    @RBEntry ("您对 {0} 没有修改内容的权限")
    public static final String NO_MODIFY_CONTENT_ACCESS_ON_OBJECT = "NO_MODIFY_CONTENT_ACCESS_ON_OBJECT";

    // Here {1} sits inside full-width quotation marks, so no escaped ASCII quote is needed there,
    // while {0} uses escaped quotes.
    @RBEntry ("注意: “{1}”的内容角色类型 \"{0}\" 不存在")
    public static final String CONTENT_ROLE_TYPE_NOT_FOUND = "CONTENT_ROLE_TYPE_NOT_FOUND";
    
    // {1} shows how the participant was exported, and the next entry puts that same value in {0}.
    @RBEntry ( "无法导入 \"{0}\"，因为参与者已导出为 \"{1}\"。" )
    public static final String PARTICIPANT_EXPORTED_AS_SECURED = "PARTICIPANT_EXPORTED_AS_SECURED";
    
    @RBEntry ( "参与者已导出为 \"{0}\"。" )
    public static final String ATTRIBUTE_PARTICIPANT_EXPORTED_AS_SECURED = "ATTRIBUTE_PARTICIPANT_EXPORTED_AS_SECURED";
    
    // {0} is the object, {1} the existing participant value and {2} the new one.
    @RBEntry ( "\"{0}\" 已经存在，但对于参与者具有不同的值; 现有值: \"{1}\", 新值:\"{2}\"。" )
    public static final String EXISTING_OBJECT_PARTICIPANT_CONFLICT = "EXISTING_OBJECT_PARTICIPANT_CONFLICT";
    
    @RBEntry ( "无法导入 \"{0}\"，因为用户 \"{1}\" 不存在。" )
    public static final String USER_NOT_FOUND_MAY_BE_REPLICATED = "USER_NOT_FOUND_MAY_BE_REPLICATED";
    
    @RBEntry ( "用户 \"{0}\" 不存在。" )
    public static final String ATTRIBUTE_USER_NOT_FOUND_MAY_BE_REPLICATED = "ATTRIBUTE_USER_NOT_FOUND_MAY_BE_REPLICATED";
    
    @RBEntry ( "无法导入 \"{0}\"，因为您对于参与者 \"{1}\" 没有授权，或该参与者不存在。" )
    public static final String PARTICIPANT_NOT_FOUND = "PARTICIPANT_NOT_FOUND";
    
    @RBEntry ( "您对于参与者 \"{0}\" 没有授权，或者该参与者不存在。" )
    public static final String ATTRIBUTE_PARTICIPANT_NOT_FOUND = "ATTRIBUTE_PARTICIPANT_NOT_FOUND";
    
    @RBEntry ( "无法导入 \"{0}\"，因为您没有修改所有权的授权。" )
    public static final String NOT_AUTHORIZED_TO_MODIFY_OWNERSHIP = "NOT_AUTHORIZED_TO_MODIFY_OWNERSHIP";
    
    // {1} is the label value and {2} the security label. The invalid-value entries that follow use
    // the same order, or shift down by one in their attribute form.
    @RBEntry ( "无法导入 \"{0}\"，因为您没有权限修改安全标签 \"{2}\" 的安全标签值 \"{1}\"。" )
    public static final String NOT_AUTHORIZED_TO_MODIFY_SECURITY_LABELS = "NOT_AUTHORIZED_TO_MODIFY_SECURITY_LABELS";
    
    @RBEntry ( "无法导入 \"{0}\"，因为安全标签值 \"{1}\" 对于安全标签 \"{2}\" 无效。" )
    public static final String SECURITY_LABEL_VALUE_INVALID = "SECURITY_LABEL_VALUE_INVALID";
    
    @RBEntry ( "安全标签值 \"{0}\" 对于安全标签 \"{1}\" 无效。" )
    public static final String ATTRIBUTE_SECURITY_LABEL_VALUE_INVALID = "ATTRIBUTE_SECURITY_LABEL_VALUE_INVALID";

    @RBEntry ( "无法导入 \"{0}\"，因为安全标签 \"{1}\" 无效。" )
    public static final String SECURITY_LABEL_INVALID = "SECURITY_LABEL_INVALID";
    
    @RBEntry ( "安全标签 \"{0}\" 无效。" )
    public static final String ATTRIBUTE_SECURITY_LABEL_INVALID = "ATTRIBUTE_SECURITY_LABEL_INVALID";

	@RBEntry ( "所有者组织标记为 \"{0}\"，无法导入" )
	public static final String ORGANIZATION_EXPORTED_AS_SECURED = "ORGANIZATION_EXPORTED_AS_SECURED";
	
	// The TDE_ entries report language and overlap checks on translation dictionary entries, each
	// with the failing language or entry in {0}.
	@RBEntry ( "源或目标语言为空，或者未指定用于以下主文本: \"{0}\"。")
    public static final String TDE_LANGUAGE_NOT_SPECIFIED = "TDE_LANGUAGE_NOT_SPECIFIED";
	
	@RBEntry ( "以下源或目标语言无效: \"{0}\"。")
    public static final String TDE_LANGAUGE_INVALID = "TDE_LANGAUGE_INVALID";    
     
	@RBEntry ( "以下源语言不存在于源语言集: \"{0}\"。")
    public static final String TDE_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET = "TDE_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET";
	
	@RBEntry ( "以下指定的目标语言在目标语言集中不存在: \"{0}\"。")
    public static final String TDE_LANGUAGE_NOT_IN_SELECTABLE_TARGET_LANGUAGE_SET = "TDE_LANGUAGE_NOT_IN_SELECTABLE_TARGET_LANGUAGE_SET";
    
	// {0} is the dictionary and {1} the overlapping entries. The next entry instead uses {0} for
	// the incoming entry and {1} for the existing stored entry.
	@RBEntry ( "在翻译词典 \"{0}\" 中发现以下重叠冲突: \"{1}\"。")
    public static final String TDE_OVERLAPPING_ENTRIES = "TDE_OVERLAPPING_ENTRIES";
	
	@RBEntry ( "传入的翻译词典条目 \"{0}\" 与现有的持续存储条目 \"{1}\" 重叠。")
    public static final String TDE_OVERLAPPING_ENTRY = "TDE_OVERLAPPING_ENTRY";
	
	@RBEntry ( "无法导入词典条目，因为当前用户没有权限访问以下翻译词典: \"{0}\"。")
    public static final String TDE_NOT_AUTHORIZED = "TDE_NOT_AUTHORIZED";
	
	// This entry is for an authoring language that was not specified, and the next is for one that
	// is given but empty. Both place the object in {0}.
	@RBEntry ( "未指定以下对象的创作语言属性值: \"{0}\"。")
    public static final String AUTHORING_LANGUAGE_NOT_SPECIFIED = "AUTHORING_LANGUAGE_NOT_SPECIFIED";
	
    @RBEntry ( "以下对象的创作语言属性值为空: \"{0}\"。")
    public static final String AUTHORING_LANGUAGE_NULL = "AUTHORING_LANGUAGE_NULL";
    
	// {0} is the language value and {1} the object. The next entry keeps that order.
	@RBEntry ( "对以下对象指定的创作语言属性值 \"{0}\" 无效: \"{1}\"。")
    public static final String AUTHORING_LANGUAGE_INVALID = "AUTHORING_LANGUAGE_INVALID";
	
	@RBEntry ( "对以下对象指定的创作语言属性值 \"{0}\" 不存在于源语言集: \"{1}\"。")
    public static final String AUTHORING_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET = "AUTHORING_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET";
	
	// This text has no placeholders, so the context is not named.
	@RBEntry ( "用户对上下文没有读取权限。")
    public static final String NO_READ_ACCESS_TO_CONTAINER = "NO_READ_ACCESS_TO_CONTAINER";
	
	@RBEntry ( "用户对以下对象没有创建权限: {0}。")
    public static final String NO_CREATE_ACCESS_FOR_OBJECT = "NO_CREATE_ACCESS_FOR_OBJECT";
	
	@RBEntry ( "用户对以下对象没有修改权限: {0}。")
    public static final String NO_MODIFY_ACCESS_FOR_OBJECT = "NO_MODIFY_ACCESS_FOR_OBJECT";
	
	@RBEntry ( "以下组织不存在: {0}")
    public static final String ORGANIZATION_DOES_NOT_EXIST = "ORGANIZATION_DOES_NOT_EXIST";
	
	// In the Java source \" yields a plain double quote in the stored text.
	@RBEntry ( "目标系统上的配置文件 \"{0}\" 的修改日期和时间晚于正在导入的版本。")
    public static final String PROFILE_ON_TARGET_HAS_BEEN_UPDATED = "PROFILE_ON_TARGET_HAS_BEEN_UPDATED";
	
	// {0} is the profile name, quoted, and {1} the context, unquoted.
	@RBEntry ( "名称为 \"{0}\" 的配置文件已存在于以下上下文: {1}")
	public static final String PROFILE_NAME_EXISTS_IN_SAME_CONTEXT = "PROFILE_NAME_EXISTS_IN_SAME_CONTEXT";
	
	@RBEntry ( "以下上下文不存在: {0}")
    public static final String CONTAINER_DOES_NOT_EXIST = "CONTAINER_DOES_NOT_EXIST";
	
	// The five placeholders are domain {0}, type {1}, state {2}, principal {3} and the
	// all-except-selected-principal value {4}.
	@RBEntry ( "An access control rule with following identity already exists: Domain \"{0}\", type \"{1}\", state \"{2}\", principal \"{3}\", all except selected principal \"{4}\"" )
	public static final String ACCESS_CONTROL_RULE_ALREADY_EXISTS = "ACCESS_CONTROL_RULE_ALREADY_EXISTS";
	
	// This uses the same five-argument layout as the entry above, for a rule that has changed on
	// the target instead of one that already exists.
	@RBEntry ( "The access control rule with following identity has been modified on target - Domain \"{0}\", type \"{1}\", state \"{2}\", principal \"{3}\", all except selected principal \"{4}\"" )
	public static final String ACCESS_CONTROL_RULE_ON_TARGET_HAS_BEEN_UPDATED = "ACCESS_CONTROL_RULE_ON_TARGET_HAS_BEEN_UPDATED";
	
	// {0}, the missing attribute, is inserted without quotes.
	@RBEntry ( "以下属性不存在: {0}")
    public static final String ATTRIBUTE_DOES_NOT_EXIST = "ATTRIBUTE_DOES_NOT_EXIST";

}
