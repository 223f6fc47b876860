/*
 * Supplies simplified-Chinese (zh_CN) display text for part-management preferences: labels, short
 * and long descriptions, category names and choice labels. It is a locale variant of the base
 * bundle named in the class annotation, following the Java ResourceBundle suffix convention. Each
 * public constant holds a lookup key, and the RBEntry annotation above it carries the text
 * returned for that key. Apart from one entry, each key string is identical to its constant's
 * name, so callers can pass either form.
 */
package wt.part;

import wt.util.resource.RBEntry;
import wt.util.resource.RBNameException;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The UUID value ties this class to the base bundle, so every key here must match a key defined
 * there for the translation to be used.
 */
@RBUUID("wt.part.partPreferencesRB")
@RBNameException

public final class partPreferencesRB_zh_CN extends WTListResourceBundle {
    /**
     * Most preferences appear as a triple of keys: the bare name is the label, the _SD suffix the
     * short description and the _LD suffix the long description. Adding a preference means adding
     * all three keys together.
     */
    @RBEntry("位号最大显示长度")
    public static final String REFERENCE_DESIGNATOR_DISPLAY_LENGTH = "REFERENCE_DESIGNATOR_DISPLAY_LENGTH";

    @RBEntry("位号列表的最大显示长度")
    public static final String REFERENCE_DESIGNATOR_DISPLAY_LENGTH_SD = "REFERENCE_DESIGNATOR_DISPLAY_LENGTH_SD";

    @RBEntry("显示产品结构中的具体值时，此首选项控制位号列表的最大显示长度。")
    public static final String REFERENCE_DESIGNATOR_DISPLAY_LENGTH_LD = "REFERENCE_DESIGNATOR_DISPLAY_LENGTH_LD";

    /**
     * The range, separator and two escape characters are separate preferences with their own
     * triples. Their texts together describe how a reference designator list is written.
     */
    @RBEntry("位号范围字符")
    public static final String REFERENCE_DESIGNATOR_RANGE_CHARACTER = "REFERENCE_DESIGNATOR_RANGE_CHARACTER";

    @RBEntry("用于指定一系列位号的字符。")
    public static final String REFERENCE_DESIGNATOR_RANGE_CHARACTER_SD = "REFERENCE_DESIGNATOR_RANGE_CHARACTER_SD";

    @RBEntry("显示产品结构中的具体值时，此首选项控制用于指定一系列位号的字符。")
    public static final String REFERENCE_DESIGNATOR_RANGE_CHARACTER_LD = "REFERENCE_DESIGNATOR_RANGE_CHARACTER_LD";

    @RBEntry("位号分隔符字符")
    public static final String REFERENCE_DESIGNATOR_SEPARATOR_CHARACTER = "REFERENCE_DESIGNATOR_SEPARATOR_CHARACTER";

    @RBEntry("用于在位号列表中分隔各个位号的字符。")
    public static final String REFERENCE_DESIGNATOR_SEPARATOR_CHARACTER_SD = "REFERENCE_DESIGNATOR_SEPARATOR_CHARACTER_SD";

    @RBEntry("显示产品结构中的具体值时，此首选项控制用于分隔位号列表中各个位号的字符。")
    public static final String REFERENCE_DESIGNATOR_SEPARATOR_CHARACTER_LD = "REFERENCE_DESIGNATOR_SEPARATOR_CHARACTER_LD";

    @RBEntry("位号的开始转义字符")
    public static final String REFERENCE_DESIGNATOR_START_ESCAPE_CHARACTER = "REFERENCE_DESIGNATOR_START_ESCAPE_CHARACTER";

    /**
     * The start and end escape entries repeat the same parenthetical list of special characters.
     * Keep the wording in step between the two pairs so the descriptions stay parallel.
     */
    @RBEntry("在位号开头使用的字符允许特殊字符 (位号范围字符和位号工步字符) 作为正常数据输入，而不作为特殊字符。")
    public static final String REFERENCE_DESIGNATOR_START_ESCAPE_CHARACTER_SD = "REFERENCE_DESIGNATOR_START_ESCAPE_CHARACTER_SD";

    @RBEntry("在产品结构中显示具体值时，此首选项控制在位号开头使用的字符，从而允许特殊字符 (位号范围字符和位号工步字符) 作为正常数据输入，而不作为特殊字符。")
    public static final String REFERENCE_DESIGNATOR_START_ESCAPE_CHARACTER_LD = "REFERENCE_DESIGNATOR_START_ESCAPE_CHARACTER_LD";

    @RBEntry("位号的结束转义字符")
    public static final String REFERENCE_DESIGNATOR_END_ESCAPE_CHARACTER = "REFERENCE_DESIGNATOR_END_ESCAPE_CHARACTER";

    @RBEntry("在位号结尾使用的字符允许特殊字符 (位号范围字符和位号工步字符) 作为正常数据输入，而不作为特殊字符。")
    public static final String REFERENCE_DESIGNATOR_END_ESCAPE_CHARACTER_SD = "REFERENCE_DESIGNATOR_END_ESCAPE_CHARACTER_SD";

    @RBEntry("在产品结构中显示具体值时，此首选项控制在位号结尾使用的字符，从而允许特殊字符 (位号范围字符和位号工步字符) 作为正常数据输入，而不作为特殊字符。")
    public static final String REFERENCE_DESIGNATOR_END_ESCAPE_CHARACTER_LD = "REFERENCE_DESIGNATOR_END_ESCAPE_CHARACTER_LD";

    /**
     * These two entries are category headings rather than preference texts, so they have no _SD or
     * _LD companions.
     */
    @RBEntry("部件管理")
    public static final String PART_MANAGEMENT_CATEGORY = "PART_MANAGEMENT_CATEGORY";

    @RBEntry("位号")
    public static final String REFERENCE_DESIGNATOR_CATEGORY = "REFERENCE_DESIGNATOR_CATEGORY";

    /**************************** RELATED DOCUMENT PMD METHOD *****************************************/
    @RBEntry("部件到文档关联逻辑")
    public static final String PREFERENCE_RELATED_DOCUMENT_PMD_METHOD_NAME = "PREFERENCE_RELATED_DOCUMENT_PMD_METHOD_NAME";

    /**
     * This short description states the false and true cases explicitly. The long description
     * below must keep the same meaning for each boolean value.
     */
    @RBEntry("控制部件到文档关联逻辑。值若为“假”，则根据链接类型和文档可变类型限制关联，并禁止将文档的多个版本关联到部件。值为“真”则移除这些限制。")
    public static final String PREFERENCE_RELATED_DOCUMENT_PMD_METHOD_SHORT_DESC = "PREFERENCE_RELATED_DOCUMENT_PMD_METHOD_SHORT_DESC";

    @RBEntry(" 它控制着如何使一个部件与文档建立关系并将其显示的逻辑过程。若其值为假，则使用 PDMLink 逻辑；若其值为真，则使用 Windchill PDM 逻辑。PDMLink 逻辑强调，一个“参考”类型的文档只能作为“参考”文档关联到部件上，而所有其他文档类型只能作为“说明方”文档关联到部件上。Windchill PDM 逻辑不拘文件类型，允许从部件创建“参考”和“说明方”关系。请参阅部件信息页的“参考”和“说明方”表格，以了解“参考”文件和“说明方”文件的行为说明。另外，PDMLink 逻辑强调，一个部件只能与一个版本文档建立关系；而 Windchill PDM 逻辑则允许一个部件与同一文件的多种版本关联。")
    public static final String PREFERENCE_RELATED_DOCUMENT_PMD_METHOD_LONG_DESC = "PREFERENCE_RELATED_DOCUMENT_PMD_METHOD_LONG_DESC";

    /**
     * The name and short-description entries carry identical text, but each key is looked up on
     * its own, so rewording one does not change the other.
     */
    @RBEntry("以逗号分隔的文档生命周期状态列表，用于向部件显示关联参考文档。")
    public static final String PREFERENCE_RELATED_DOCUMENT_RELEASED_STATE_NAME = "PREFERENCE_RELATED_DOCUMENT_RELEASED_STATE_NAME";

    @RBEntry("以逗号分隔的文档生命周期状态列表，用于向部件显示关联参考文档。")
    public static final String PREFERENCE_RELATED_DOCUMENT_RELEASED_STATE_SHORT_DESC = "PREFERENCE_RELATED_DOCUMENT_RELEASED_STATE_SHORT_DESC";

    /**
     * The doubled backslashes are Java string escapes, and each displays as a single backslash in
     * the path shown to users.
     */
    @RBEntry("列于此首选项中的生命周期状态，用于选择要在部件信息页面的参考文档表格中显示的文档版本。该首选项的值区分大小写，并且必须与 wt\\lifecyclw\\StateRB.rbInfo 文件中定义的对应常量完全匹配。")
    public static final String PREFERENCE_RELATED_DOCUMENT_RELEASED_STATE_LONG_DESC = "PREFERENCE_RELATED_DOCUMENT_RELEASED_STATE_LONG_DESC";

    @RBEntry("启用替换部件的数量和位号。")
    public static final String QUANTITY_AND_REFERENCE_DESIGNATOR_FOR_SUBSTITUTE_PART = "QUANTITY_AND_REFERENCE_DESIGNATOR_FOR_SUBSTITUTE_PART";

    /**
     * The short and long descriptions here are word-for-word the same and must be edited
     * separately.
     */
    @RBEntry("设置后，用户可定义替换部件的数量和位号。这些属性将在替换部件时使用。")
    public static final String QUANTITY_AND_REFERENCE_DESIGNATOR_FOR_SUBSTITUTE_PART_SHORT_DESC = "QUANTITY_AND_REFERENCE_DESIGNATOR_FOR_SUBSTITUTE_PART_SHORT_DESC";

    @RBEntry("设置后，用户可定义替换部件的数量和位号。这些属性将在替换部件时使用。")
    public static final String QUANTITY_AND_REFERENCE_DESIGNATOR_FOR_SUBSTITUTE_PART_LONG_DESC = "QUANTITY_AND_REFERENCE_DESIGNATOR_FOR_SUBSTITUTE_PART_LONG_DESC";

    @RBEntry("默认 WTPart 类型")
    public static final String ON_DEMAND_DEFAULT_TYPE_WTPART = "ON_DEMAND_DEFAULT_TYPE_WTPART";

    @RBEntry("在构建进程中使用的默认 WTPart 类型")
    public static final String ON_DEMAND_DEFAULT_TYPE_WTPART_SD = "ON_DEMAND_DEFAULT_TYPE_WTPART_SD";

    /**
     * The pipe-separated type identifier in the text is an example of the external form. It is
     * displayed literally and is not parsed by this class.
     */
    @RBEntry("在构建进程中使用的默认 WTPart 类型。以外部形式指定，例如，WCTYPE|wt.part.WTPart|com.example.MyType。")
    public static final String ON_DEMAND_DEFAULT_TYPE_WTPART_LD = "ON_DEMAND_DEFAULT_TYPE_WTPART_LD";

    @RBEntry("默认 WTPartUsageLink 类型")
    public static final String ON_DEMAND_DEFAULT_TYPE_WTPART_USAGE_LINK = "ON_DEMAND_DEFAULT_TYPE_WTPART_USAGE_LINK";

    @RBEntry("在构建进程中使用的默认 WTPartUsageLink 类型")
    public static final String ON_DEMAND_DEFAULT_TYPE_WTPART_USAGE_LINK_SD = "ON_DEMAND_DEFAULT_TYPE_WTPART_USAGE_LINK_SD";

    @RBEntry("在构建进程中使用的默认 WTPartUsageLink 类型。以外部形式指定，例如， WCTYPE|wt.part.WTPartUsageLink|com.example.MyUsageLinkType。")
    public static final String ON_DEMAND_DEFAULT_TYPE_WTPART_USAGE_LINK_LD = "ON_DEMAND_DEFAULT_TYPE_WTPART_USAGE_LINK_LD";

    @RBEntry("默认 WTPart 类型")
    public static final String ON_DEMAND_ROOT_TYPE_WTPART = "ON_DEMAND_ROOT_TYPE_WTPART";

    @RBEntry("在构建进程中使用的根 WTPart 类型")
    public static final String ON_DEMAND_ROOT_TYPE_WTPART_SD = "ON_DEMAND_ROOT_TYPE_WTPART_SD";

    @RBEntry("在构建进程中使用的根 WTPart 类型。以外部形式指定，例如， WCTYPE|wt.part.WTPart|com.example.MyType。")
    public static final String ON_DEMAND_ROOT_TYPE_WTPART_LD = "ON_DEMAND_ROOT_TYPE_WTPART_LD";

    @RBEntry("根 WTPartUsageLink 类型")
    public static final String ON_DEMAND_ROOT_TYPE_WTPART_USAGE_LINK = "ON_DEMAND_ROOT_TYPE_WTPART_USAGE_LINK";

    @RBEntry("在构建进程中使用的根 WTPartUsageLink 类型")
    public static final String ON_DEMAND_ROOT_TYPE_WTPART_USAGE_LINK_SD = "ON_DEMAND_ROOT_TYPE_WTPART_USAGE_LINK_SD";

    @RBEntry("在构建进程中使用的根 WTPartUsageLink 类型。以外部形式指定，例如，WCTYPE|wt.part.WTPartUsageLink|com.example.MyUsageLinkType。")
    public static final String ON_DEMAND_ROOT_TYPE_WTPART_USAGE_LINK_LD = "ON_DEMAND_ROOT_TYPE_WTPART_USAGE_LINK_LD";

    /**
     * The long description says one view name serves two purposes: the default view when creating
     * parts and the view applied to clients using the latest configuration spec.
     */
    @RBEntry("默认部件视图")
    public static final String DEFAULT_CONFIGSPEC_VIEW = "DEFAULT_CONFIGSPEC_VIEW";

    @RBEntry("部件视图的名称")
    public static final String DEFAULT_CONFIGSPEC_VIEW_SD = "DEFAULT_CONFIGSPEC_VIEW_SD";

    @RBEntry("将该值设置为部件视图的名称。此值将用于在创建新部件期间选择默认的视图，并为应用了最新配置规范的客户端设置部件视图。")
    public static final String DEFAULT_CONFIGSPEC_VIEW_LD = "DEFAULT_CONFIGSPEC_VIEW_LD";

    @RBEntry("在多级 BOM 报告中对编号和名称列进行排序")
    public static final String SORT_ORDER_FOR_NUMBER_AND_NAME_IN_PSB = "SORT_ORDER_FOR_NUMBER_AND_NAME_IN_PSB";

    @RBEntry("在多级 BOM 报告中对编号和名称列进行排序")
    public static final String SORT_ORDER_FOR_NUMBER_AND_NAME_IN_PSB_SD = "SORT_ORDER_FOR_NUMBER_AND_NAME_IN_PSB_SD";

    /**
     * The text describes two algorithms, and their labels are the two value entries that follow.
     * For example, under separated sections "AB-2" sorts before "AB-10" because 2 < 10
     * numerically. Plain alphanumeric order puts "AB-10" first, because '1' < '2'.
     */
    @RBEntry("产品结构表中编号和名称的排序顺序由选定的算法确定。“字母数字”会对列中的值进行标准的字母数字排序。“区分字母和数字部分”将会对值进行不同的排序，前提是这些值的格式为“字母部分-数字部分”或“数字部分-字母部分”。在第一种情况下，先将字母部分的值按字母排序，再将数字部分的值按数字排序。在第二种情况下，先将数字部分的值按数字排序，再将字母部分的值按字母排序。如果这些值的格式不属于上述两种，则按照标准的字母数字方式排序。")
    public static final String SORT_ORDER_FOR_NUMBER_AND_NAME_IN_PSB_LD = "SORT_ORDER_FOR_NUMBER_AND_NAME_IN_PSB_LD";

    /**
     * These value labels name the choices that the sort-order description refers to, so their
     * wording must match the quoted terms in that text.
     */
    @RBEntry("字母数字")
    public static final String ALPHANUMERIC_PREF_VALUE = "ALPHANUMERIC_PREF_VALUE";

    @RBEntry("区分字母和数字部分")
    public static final String SEPARATE_SECTIONS_PREF_VALUE = "SEPARATE_SECTIONS_PREF_VALUE";

    @RBEntry("显示自动创建具体值操作")
    public static final String PREFERENCE_AUTO_CREATE_OCCURRENCES_NAME = "PREFERENCE_AUTO_CREATE_OCCURRENCES_NAME";

    /**
     * The short and long descriptions here are identical.
     */
    @RBEntry("控制部件结构工具栏操作中自动创建具体值操作的显示。")
    public static final String PREFERENCE_AUTO_CREATE_OCCURRENCES_DESC = "PREFERENCE_AUTO_CREATE_OCCURRENCES_DESC";

    @RBEntry("控制部件结构工具栏操作中自动创建具体值操作的显示。")
    public static final String PREFERENCE_AUTO_CREATE_OCCURRENCES_LONG_DESC = "PREFERENCE_AUTO_CREATE_OCCURRENCES_LONG_DESC";

    @RBEntry("部件带有附件")
    public static final String ATTACHMENTS_TO_PART_NAME = "ATTACHMENTS_TO_PART_NAME";

    @RBEntry("支持向部件添加附件")
    public static final String ATTACHMENTS_TO_PART_NAME_SHORT = "ATTACHMENTS_TO_PART_NAME_SHORT";

    /**
     * The text is rendered as HTML, so the BR and B tags and the &#8226; bullet entity must
     * survive any rewording.
     */
    @RBEntry("确定是否可向部件添加附件。默认值为“否”。若将此首选项设为“是”: <BR/><B>&#8226;  新建部件</B>窗口将包括<B>附件</B>步骤。<BR/><B>&#8226;</B>  部件信息页会在<B>内容</B>选项卡中显示<B>附件</B>表格。<BR/><B>&#8226;  自定义</B>菜单 (位于部件信息页的选项卡) 会包括<B>附件</B>。")
    public static final String ATTACHMENTS_TO_PART_NAME_LONG = "ATTACHMENTS_TO_PART_NAME_LONG";

    /**
     * The long description for this preference embeds B and BR markup, like the attachments entry,
     * and that markup must survive rewording.
     */
    @RBEntry("检入后发布到 CAD")
    public static final String PUBLISH_TO_CAD_UPON_CHECKIN_NAME = "PUBLISH_TO_CAD_UPON_CHECKIN_NAME";

    @RBEntry("设置“发布到 CAD”选项在检入部件时的默认行为。")
    public static final String PUBLISH_TO_CAD_UPON_CHECKIN_DESC = "PUBLISH_TO_CAD_UPON_CHECKIN_DESC";

    @RBEntry("设置<B>检入</B>窗口中<B>检入后发布到 CAD</B> 复选框的默认行为。</BR>当部件从CAD 构建并且在检入时与 CAD 结构不同步时，该复选框可见。</BR>选择<B>是</B>将在默认情况下选中该复选框。选择<B>否</B>将在默认情况下不选中该复选框。</BR>默认首选项为<B>否</B>。")
    public static final String PUBLISH_TO_CAD_UPON_CHECKIN_LONG_DESC = "ATTACHMENTS_TO_PART_NAME_LONG_DESC";

    @RBEntry("部件与 CAD 同步通知")
    public static final String EMAIL_THRESHOLD_NAME = "EMAIL_THRESHOLD_NAME";

    @RBEntry("指定基于已构建与 CAD 文档同步的部件数目的电子邮件通知阈值。")
    public static final String EMAIL_THRESHOLD_DESCRIPTION = "EMAIL_THRESHOLD_DESCRIPTION";

    /**
     * The threshold example is prose. With a threshold of 2500 and 10000 parts, notifications come
     * at 2500, 5000, 7500 and 10000, which is every multiple of the threshold up to the total.
     */
    @RBEntry("指定接收电子邮件通知的频率，触发电子邮件的条件是当构建一定数量的部件以将 CAD 文档与 Windchill 中的部件结构同步时。此首选项的值为阈值，其与发送通知前已构建的部件数相关。例如，如果要构建 10000 个部件，并且阈值设为 2500，则当已完成并与 Windchill 中的部件结构同步的部件数达到 2500、5000、7500 以及最终的 10000 时分别收到电子邮件通知。")
    public static final String EMAIL_THRESHOLD_LONG_DESCRIPTION = "EMAIL_THRESHOLD_LONG_DESCRIPTION";

    /**
     * These four entries hold bare numerals in ascending order, 500, 1000, 2000 and 5000. They
     * follow the notification threshold entries, and their text is the same digits in any locale.
     */
    @RBEntry("500")
    public static final String FIRST_VALUE = "FIRST_VALUE";

    @RBEntry("1000")
    public static final String SECOND_VALUE = "SECOND_VALUE";

    @RBEntry("2000")
    public static final String THIRD_VALUE = "THIRD_VALUE";

    @RBEntry("5000")
    public static final String FOURTH_VALUE = "FOURTH_VALUE";
}
