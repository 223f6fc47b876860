/*
 * Supplies the Simplified Chinese texts for the visualization preference screens as a list
 * resource bundle, tied to its base bundle by the identifier annotation and to its locale by the
 * class name suffix. Each public constant holds a lookup key, and the annotation above it holds
 * the translated text for that key. Callers therefore look texts up by the string value, not by
 * the Java field name. Most preferences use a group of keys that share a stem: a display name, a
 * short description, a long description, and either a checkbox label or a set of option labels.
 * The class keeps no state and declares no methods, so every lookup relies on the superclass and
 * the annotations.
 */
package wt.wvs;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The identifier names the base bundle that this locale variant belongs to, so each key declared
 * here is meant to pair with a key of that base bundle.
 */
@RBUUID("wt.wvs.VisualizationPrefsRB")
public final class VisualizationPrefsRB_zh_CN extends WTListResourceBundle
{
  /**
   * The numbered PRIVATE_CONSTANT fields run from 0 to 43 in declaration order, and the number has
   * no link to the key string. Renaming or renumbering these fields leaves lookups unchanged as
   * long as the string values stay the same. These first three entries give the category itself a
   * display name, a description and a routing tag.
   */
  @RBEntry("可视化")
  public static final String PRIVATE_CONSTANT_0 = "VISUALIZATION_DISPLAY_NAME";

  @RBEntry("与可视化功能的表示和操作相关的首选项")
  public static final String PRIVATE_CONSTANT_1 = "VISUALIZATION_DESCRIPTION";

  /**
   * The routing tag text is wrapped in parentheses inside the translation itself, so callers show
   * it as is and add no brackets of their own.
   */
  @RBEntry("(自可视化首选项)")
  public static final String PRIVATE_CONSTANT_2 = "VISUALIZATION_ROUTING_TAG";

  /**
   * The thumbnails-in-search-results group follows the full four-key pattern: display name, short
   * description, long description and checkbox label, all sharing the THUMBNAILS_ON_WC_SEARCH
   * stem.
   */
  @RBEntry("缩略图显示在搜索结果内")
  public static final String PRIVATE_CONSTANT_3 = "THUMBNAILS_ON_WC_SEARCH_DISPLAY_NAME";

  @RBEntry("选取是否要将缩略图像显示在搜索结果内。")
  public static final String PRIVATE_CONSTANT_4 = "THUMBNAILS_ON_WC_SEARCH_SHORT_DESCRIPTION";

  /**
   * The long text tells users the default is not to show thumbnails, while the matching texts for
   * information pages and visualization results say the default is to show them. Nothing in this
   * class sets any default, so these sentences only report what users are told.
   */
  @RBEntry("选取是否要将缩略图像显示在搜索结果内。在 Creo View 内只有可视项带有可用缩略图像。注意: 如果不显示缩略图像，搜索结果将会加载较快。系统默认为不显示缩略图。")
  public static final String PRIVATE_CONSTANT_5 = "THUMBNAILS_ON_WC_SEARCH_DESCRIPTION";

  @RBEntry("将缩略图显示在搜索结果内。")
  public static final String PRIVATE_CONSTANT_6 = "THUMBNAILS_ON_WC_SEARCH_CHECKBOX_LABEL";

  /**
   * The information-page thumbnail group uses the same four suffixes as the search group above, so
   * code that builds keys from a stem plus a suffix works the same way for both.
   */
  @RBEntry("在信息页面上显示缩略图")
  public static final String PRIVATE_CONSTANT_7 = "THUMBNAILS_ON_PROP_PAGE_DISPLAY_NAME";

  @RBEntry("选取是否要在信息页面上显示缩略图像。")
  public static final String PRIVATE_CONSTANT_8 = "THUMBNAILS_ON_PROP_PAGE_SHORT_DESCRIPTION";

  @RBEntry("选取是否要将缩略图像显示在信息页面上。在 Creo View 内只有可视项具有可用缩略图像。注意: 如果想要较快地加载信息页面，则不要显示缩略图像。系统默认设置是显示缩略图。")
  public static final String PRIVATE_CONSTANT_9 = "THUMBNAILS_ON_PROP_PAGE_DESCRIPTION";

  @RBEntry("在信息页面上显示缩略图。")
  public static final String PRIVATE_CONSTANT_10 = "THUMBNAILS_ON_PROP_PAGE_CHECKBOX_LABEL";

  /**
   * Under the VIS_PORTAL stem, the display name speaks of the visualization home page, while the
   * short description, long description and label speak of visualization search results.
   */
  @RBEntry("将缩略图显示在可视化主页上")
  public static final String PRIVATE_CONSTANT_11 = "THUMBNAILS_ON_VIS_PORTAL_DISPLAY_NAME";

  @RBEntry("选取是否要将缩略图像显示在可视化搜索结果内。")
  public static final String PRIVATE_CONSTANT_12 = "THUMBNAILS_ON_VIS_PORTAL_SHORT_DESCRIPTION";

  @RBEntry("选取是否要将缩略图像显示在可视化搜索结果内。在 Creo View 内只有可视项带有可用缩略图像。注意:如果不显示缩略图像，可视化搜索结果将会加载较快。系统默认是显示缩略图。")
  public static final String PRIVATE_CONSTANT_13 = "THUMBNAILS_ON_VIS_PORTAL_DESCRIPTION";

  @RBEntry("将缩略图显示在可视化搜索结果上。")
  public static final String PRIVATE_CONSTANT_14 = "THUMBNAILS_ON_VIS_PORTAL_CHECKBOX_LABEL";

  /**
   * The tooltip group keeps the standard four keys; its checkbox label at the end of the group has
   * no closing full stop, unlike the thumbnail labels.
   */
  @RBEntry("显示工具提示")
  public static final String PRIVATE_CONSTANT_15 = "TOOL_TIPS_DISPLAY_NAME";

  @RBEntry("选取是否要将工具提示显示在可视化页面上。")
  public static final String PRIVATE_CONSTANT_16 = "TOOL_TIPS_SHORT_DESCRIPTION";

  /**
   * This text embeds bold HTML tags around a page name, so it reads as intended only where the
   * string is rendered as HTML; elsewhere the tags show literally.
   */
  @RBEntry("当鼠标器光标停在一个图标上的时，您是否要将工具提示显示在可视化页面上。注意:工具提示在 <B>发布监视器 </B> 页面上不可用。系统默认是显示工具提示。")
  public static final String PRIVATE_CONSTANT_17 = "TOOL_TIPS_DESCRIPTION";

  @RBEntry("将工具提示显示在可视化页面上")
  public static final String PRIVATE_CONSTANT_18 = "TOOL_TIPS_CHECKBOX_LABEL";

  /**
   * This upload group replaces a checkbox label with two option labels, one for loading all
   * related files as a single PVZ file and one for loading files on demand. The long description
   * states that on demand is the default.
   */
  @RBEntry("正在加载 Creo View 数据")
  public static final String PRIVATE_CONSTANT_19 = "PRODUCT_VIEW_UPLOAD_DISPLAY_NAME";

  @RBEntry("选取如何将文件加载到 Creo View。")
  public static final String PRIVATE_CONSTANT_20 = "PRODUCT_VIEW_UPLOAD_SHORT_DESCRIPTION";

  @RBEntry("请选取如何将文件从 Windchill 加载到 Creo View。如果要查看大型装配，最好是加载所有相关文件作为单个 PVZ 文件。如果要查看小型装配或查看一个大型装配的某些部分，最好是按需加载文件。系统默认情况下根据需要加载文件。")
  public static final String PRIVATE_CONSTANT_21 = "PRODUCT_VIEW_UPLOAD_DESCRIPTION";

  /**
   * The two option keys share the PRODUCT_VIEW_UPLOAD stem with the group's description keys,
   * which lets the option labels be found from the same stem.
   */
  @RBEntry("加载所有相关文件作为单个 PVZ 文件")
  public static final String PRIVATE_CONSTANT_22 = "PRODUCT_VIEW_UPLOAD_LOAD_ALL";

  @RBEntry("根据需要加载文件")
  public static final String PRIVATE_CONSTANT_23 = "PRODUCT_VIEW_UPLOAD_LOAD_ON_DEMAND";

  /**
   * The viewer-choice group is a boolean preference, so it ends in a checkbox label naming the
   * edition to use rather than in option labels.
   */
  @RBEntry("选择查阅工具")
  public static final String PRIVATE_CONSTANT_24 = "USEPV_DISPLAY_NAME";

  @RBEntry("选取 ProductView Standard Edition 或 ProductView Lite/Professional Edition 作为查阅工具。")
  public static final String PRIVATE_CONSTANT_25 = "USEPV_SHORT_DESCRIPTION";

  @RBEntry("选取是否将 ProductView Standard Edition 作为默认的可视化客户端，而不是选取 ProductView Lite/Professional Edition。")
  public static final String PRIVATE_CONSTANT_26 = "USEPV_DESCRIPTION";

  @RBEntry("使用 ProductView Standard Edition")
  public static final String PRIVATE_CONSTANT_27 = "USEPV_CHECKBOX_LABEL";

  /**
   * The autoload group offers three option labels: load all files, load none, or load a single
   * file. The long description lists the same three choices in quotes, so changing an option label
   * means also changing that sentence to keep the wording in step.
   */
  @RBEntry("自动加载 ProductView 数据")
  public static final String PRIVATE_CONSTANT_28 = "PRODUCT_VIEW_AUTOLOAD_DISPLAY_NAME";

  @RBEntry("选取启动 ProductView Standard 时如何自动加载文件。")
  public static final String PRIVATE_CONSTANT_29 = "PRODUCT_VIEW_AUTOLOAD_SHORT_DESCRIPTION";

  @RBEntry("选取在 ProductView Standard 启动时如何从 Windchill 自动加载文件。选项包括“全部/无/单个”，如果选取“单个”，则会自动加载一个组件。")
  public static final String PRIVATE_CONSTANT_30 = "PRODUCT_VIEW_AUTOLOAD_DESCRIPTION";

  /**
   * The option keys end in ALL, NONE and SINGLE, in the same order as the choices are listed in
   * the long description.
   */
  @RBEntry("自动加载所有文件")
  public static final String PRIVATE_CONSTANT_31 = "PRODUCT_VIEW_AUTOLOAD_ALL";

  @RBEntry("不自动加载文件")
  public static final String PRIVATE_CONSTANT_32 = "PRODUCT_VIEW_AUTOLOAD_NONE";

  @RBEntry("自动加载单个文件")
  public static final String PRIVATE_CONSTANT_33 = "PRODUCT_VIEW_AUTOLOAD_SINGLE";

  /**
   * The sharing group has a display name, a short description and a long description, with no
   * checkbox label.
   */
  @RBEntry("共享表示和批注")
  public static final String PRIVATE_CONSTANT_34 = "SHARE_REPSNMARKUPS_DISPLAY_NAME";

  @RBEntry("与可表示对象共享表示和批注")
  public static final String PRIVATE_CONSTANT_35 = "SHARE_REPSNMARKUPS_SHORT_DESCRIPTION";

  /**
   * This long text states that the default is yes, and it warns that the default access policy for
   * derived images must be changed before the preference has effect. It is the longest plain-text
   * entry in the bundle.
   */
  @RBEntry("启用此首选项后，共享时添加到可表示对象的 ad-hoc 访问控制规则也会被添加到与该可表示对象相关联的现有表示中。禁用此首选项不会取消共享已共享的表示。您需要取消共享已共享的可表示对象来限制对已共享表示的访问。请注意，DerivedImage (例如，表示) 的出厂设置访问控制策略会授予所有用户完整的控制。您必须更改此策略才能使用此首选项。(默认设置为“是”)")
  public static final String PRIVATE_CONSTANT_36 = "SHARE_REPSNMARKUPS_DESCRIPTION";

  /**
   * The two conversion-attribute preferences have only a display name and a long description each,
   * with no short description or label. Code expecting a SHORT_DESCRIPTION key for them finds none
   * in this bundle.
   */
  @RBEntry("Creo 至 CATIA V5 CAD 转换属性")
  public static final String PRIVATE_CONSTANT_37 = "PROE_TO_CATIAV5_CONVERSION_ATTRIBUTE_DISPLAY_NAME";

  @RBEntry("此首选项定义了布尔属性的名称，该属性在 Creo CAD 源文档上设置并由 Creo 转换至 CATIA V5 CAD 的发布器进行评估。该属性值用于确定 Creo CAD 文档是否由此服务器端进程转换为 CATIA V5 格式。")
  public static final String PRIVATE_CONSTANT_38 = "PROE_TO_CATIAV5_CONVERSION_ATTRIBUTE_DESCRIPTION";

  @RBEntry("CATIA V5 至 Creo CAD 转换属性")
  public static final String PRIVATE_CONSTANT_39 = "CATIAV5_TO_PROE_CONVERSION_ATTRIBUTE_DISPLAY_NAME";

  @RBEntry("此首选项定义了布尔属性的名称，该属性在 CATIA V5 CAD 源文档上设置并由 CAD 发布器进行评估。该属性值用于确定 CATIA V5 CAD 文档是否由此服务器端进程转换为 Creo 格式。")
  public static final String PRIVATE_CONSTANT_40 = "CATIAV5_TO_PROE_CONVERSION_ATTRIBUTE_DESCRIPTION";

  /**
   * The short and long descriptions of this tab preference carry identical text, so a change to
   * one needs the same change to the other to keep them matching.
   */
  @RBEntry("可视化选项卡中的 ProductView 客户端")
  public static final String PRIVATE_CONSTANT_41 = "VISTABPVUI_DISPLAY_NAME";

  @RBEntry("在“可视化”选项卡中显示 ProductView 客户端，如果未显示，将显示 3D 视图窗口")
  public static final String PRIVATE_CONSTANT_42 = "VISTABPVUI_SHORT_DESCRIPTION";

  @RBEntry("在“可视化”选项卡中显示 ProductView 客户端，如果未显示，将显示 3D 视图窗口")
  public static final String PRIVATE_CONSTANT_43 = "VISTABPVUI_DESCRIPTION";

  /**
   * From here to the end of the class, each constant's name equals its key string, unlike the
   * numbered fields above. This first key names the category for copying representations to
   * described parts.
   */
  @RBEntry("将表示复制到说明部件")
  public static final String PREFERENCE_COPY_TO_DESCRIBED_PARTS_CATEGORY = "PREFERENCE_COPY_TO_DESCRIBED_PARTS_CATEGORY";

  /**
   * The text for "enabled" appears again under the batch print and clash keys. Each is a separate
   * key, so changing one translation leaves the others unchanged.
   */
  @RBEntry("已启用")
  public static final String COPY_TO_DESCRIBED_PARTS_ENABLED_DISPLAY_NAME = "COPY_TO_DESCRIBED_PARTS_ENABLED_DISPLAY_NAME";

  @RBEntry("创建表示时，启用表示复制。")
  public static final String COPY_TO_DESCRIBED_PARTS_ENABLED_SHORT_DESCRIPTION = "COPY_TO_DESCRIBED_PARTS_ENABLED_SHORT_DESCRIPTION";

  /**
   * The description defines a described part as a part linked to a CAD document by an association
   * that is not an owner association; the link-type options below refine which associations are
   * followed.
   */
  @RBEntry("创建表示时，启用将表示复制到说明部件。说明部件是关联到 EPMDocument 的 WTPart，在  EPMDocument 中关系“不是”所有者关联。")
  public static final String COPY_TO_DESCRIBED_PARTS_ENABLED_DESCRIPTION = "COPY_TO_DESCRIBED_PARTS_ENABLED_DESCRIPTION";

  /**
   * This link-type preference uses four option keys with the suffixes BH, BO, D and B. Their texts
   * read non-owner associations, non-primary-owner associations, content associations and all
   * associations, in that order.
   */
  @RBEntry("浏览")
  public static final String COPY_TO_DESCRIBED_PARTS_LINK_TYPE_DISPLAY_NAME = "COPY_TO_DESCRIBED_PARTS_LINK_TYPE_DISPLAY_NAME";

  @RBEntry("为复制操作定位说明部件时，请指定要浏览的关联类型")
  public static final String COPY_TO_DESCRIBED_PARTS_LINK_TYPE_SHORT_DESCRIPTION = "COPY_TO_DESCRIBED_PARTS_LINK_TYPE_SHORT_DESCRIPTION";

  /**
   * The long text explains two of the option labels in words, so it has to match the labels on the
   * BH and BO keys below.
   */
  @RBEntry("为复制操作定位说明部件时，指定要浏览的关联类型。非所有者关联是指“提供内容”、“映像”和“提供映像”关联。非主要所有者关联是指除首个创建关联之外的所有所有者关联。")
  public static final String COPY_TO_DESCRIBED_PARTS_LINK_TYPE_DESCRIPTION = "COPY_TO_DESCRIBED_PARTS_LINK_TYPE_DESCRIPTION";

  @RBEntry("非所有者关联")
  public static final String COPY_TO_DESCRIBED_PARTS_LINK_TYPE_BH = "COPY_TO_DESCRIBED_PARTS_LINK_TYPE_BH";

  @RBEntry("非主要所有者关联")
  public static final String COPY_TO_DESCRIBED_PARTS_LINK_TYPE_BO = "COPY_TO_DESCRIBED_PARTS_LINK_TYPE_BO";

  @RBEntry("内容关联")
  public static final String COPY_TO_DESCRIBED_PARTS_LINK_TYPE_D = "COPY_TO_DESCRIBED_PARTS_LINK_TYPE_D";

  @RBEntry("所有关联")
  public static final String COPY_TO_DESCRIBED_PARTS_LINK_TYPE_B = "COPY_TO_DESCRIBED_PARTS_LINK_TYPE_B";

  /**
   * This representation-type preference has two option keys: D, labelled default representation,
   * and A, labelled any representation. The long description names both choices in the same order.
   */
  @RBEntry("选择要复制的表示")
  public static final String COPY_TO_DESCRIBED_PARTS_REP_TYPE_DISPLAY_NAME = "COPY_TO_DESCRIBED_PARTS_REP_TYPE_DISPLAY_NAME";

  @RBEntry("创建表示时，指定要复制的表示")
  public static final String COPY_TO_DESCRIBED_PARTS_REP_TYPE_SHORT_DESCRIPTION = "COPY_TO_DESCRIBED_PARTS_REP_TYPE_SHORT_DESCRIPTION";

  @RBEntry("创建表示时，指定要复制的表示 — 默认表示或任何表示。")
  public static final String COPY_TO_DESCRIBED_PARTS_REP_TYPE_DESCRIPTION = "COPY_TO_DESCRIBED_PARTS_REP_TYPE_DESCRIPTION";

  @RBEntry("默认表示")
  public static final String COPY_TO_DESCRIBED_PARTS_REP_TYPE_D = "COPY_TO_DESCRIBED_PARTS_REP_TYPE_D";

  @RBEntry("任何表示")
  public static final String COPY_TO_DESCRIBED_PARTS_REP_TYPE_A = "COPY_TO_DESCRIBED_PARTS_REP_TYPE_A";

  /**
   * Both the markups group and the owner-link group below have short and long descriptions; the
   * owner-link pair carries identical text in both.
   */
  @RBEntry("包括标记")
  public static final String COPY_TO_DESCRIBED_PARTS_MARKUPS_DISPLAY_NAME = "COPY_TO_DESCRIBED_PARTS_MARKUPS_DISPLAY_NAME";

  @RBEntry("将表示复制到说明部件时，指定是否要包括标记")
  public static final String COPY_TO_DESCRIBED_PARTS_MARKUPS_SHORT_DESCRIPTION = "COPY_TO_DESCRIBED_PARTS_MARKUPS_SHORT_DESCRIPTION";

  @RBEntry("将表示复制到说明部件时，指定是否要包括标记。")
  public static final String COPY_TO_DESCRIBED_PARTS_MARKUPS_DESCRIPTION = "COPY_TO_DESCRIBED_PARTS_MARKUPS_DESCRIPTION";

  @RBEntry("需要所有者关联")
  public static final String COPY_TO_DESCRIBED_PARTS_OWNER_LINK_DISPLAY_NAME = "COPY_TO_DESCRIBED_PARTS_OWNER_LINK_DISPLAY_NAME";

  @RBEntry("指定是否需要部件的所有者关联，以将表示复制到说明部件")
  public static final String COPY_TO_DESCRIBED_PARTS_OWNER_LINK_SHORT_DESCRIPTION = "COPY_TO_DESCRIBED_PARTS_OWNER_LINK_SHORT_DESCRIPTION";

  @RBEntry("指定是否需要部件的所有者关联，以将表示复制到说明部件")
  public static final String COPY_TO_DESCRIBED_PARTS_OWNER_LINK_DESCRIPTION = "COPY_TO_DESCRIBED_PARTS_OWNER_LINK_DESCRIPTION";

  /**
   * The latest-iteration group also repeats the same sentence as its short and long description.
   */
  @RBEntry("最新小版本")
  public static final String COPY_TO_DESCRIBED_PARTS_LATEST_ITERATION_DISPLAY_NAME = "COPY_TO_DESCRIBED_PARTS_LATEST_ITERATION_DISPLAY_NAME";

  @RBEntry("仅在发布的可表示对象是最新小版本时，允许将表示复制到说明部件。")
  public static final String COPY_TO_DESCRIBED_PARTS_LATEST_ITERATION_SHORT_DESCRIPTION = "COPY_TO_DESCRIBED_PARTS_LATEST_ITERATION_SHORT_DESCRIPTION";

  @RBEntry("仅在发布的可表示对象是最新小版本时，允许将表示复制到说明部件。")
  public static final String COPY_TO_DESCRIBED_PARTS_LATEST_ITERATION_DESCRIPTION = "COPY_TO_DESCRIBED_PARTS_LATEST_ITERATION_DESCRIPTION";

  /**
   * The description says the value is a comma-separated list of file extensions, and that the
   * value ALL allows every type. The parsing itself is not done in this bundle.
   */
  @RBEntry("列出表示文件扩展名类型")
  public static final String LIST_REP_FILE_TYPES_DISPLAY_NAME = "LIST_REP_FILE_TYPES_DISPLAY_NAME";

  @RBEntry("指定允许在表示列表中出现对应内容下载链接的文件类型。")
  public static final String LIST_REP_FILE_TYPES_SHORT_DESCRIPTION = "LIST_REP_FILE_TYPES_SHORT_DESCRIPTION";

  @RBEntry("以逗号为分隔符的列表，该列表指定可针对表示列表中的表示进行下载的文件扩展名类型。首选项值 ALL 允许所有文件类型。")
  public static final String LIST_REP_FILE_TYPES_DESCRIPTION = "LIST_REP_FILE_TYPES_DESCRIPTION";

  /**
   * This is the batch print category key. It is followed by an enable flag and a list of printable
   * types, whose description gives the default list as model, document, drawing, image,
   * illustration and ecad.
   */
  @RBEntry("使用打印服务进行批量打印")
  public static final String PREFERENCE_BATCH_PRINT_CATEGORY = "PREFERENCE_BATCH_PRINT_CATEGORY";

  @RBEntry("已启用")
  public static final String BATCH_PRINT_ENABLED_DISPLAY_NAME = "BATCH_PRINT_ENABLED_DISPLAY_NAME";

  @RBEntry("启用批量打印")
  public static final String BATCH_PRINT_ENABLED_SHORT_DESCRIPTION = "BATCH_PRINT_ENABLED_SHORT_DESCRIPTION";

  @RBEntry("启用批量打印 (默认设置为“否”)。")
  public static final String BATCH_PRINT_ENABLED_DESCRIPTION = "BATCH_PRINT_ENABLED_DESCRIPTION";

  @RBEntry("可打印的文件类型")
  public static final String BATCH_PRINT_PRINTABLE_TYPES_DISPLAY_NAME = "BATCH_PRINT_PRINTABLE_TYPES_DISPLAY_NAME";

  @RBEntry("指定可打印的文件类型")
  public static final String BATCH_PRINT_PRINTABLE_TYPES_SHORT_DESCRIPTION = "BATCH_PRINT_PRINTABLE_TYPES_SHORT_DESCRIPTION";

  @RBEntry("逗号分隔的可打印文件类型列表 (默认设置为: model, document, drawing, image, illustration, ecad)")
  public static final String BATCH_PRINT_PRINTABLE_TYPES_DESCRIPTION = "BATCH_PRINT_PRINTABLE_TYPES_DESCRIPTION";

  /**
   * This is the clash detection category key. It is followed by an enable flag, the definition
   * type, the measurement unit, three default numeric values, two lifecycle template names and a
   * linkage mode.
   */
  @RBEntry("干涉检测")
  public static final String PREFERENCE_BATCH_CLASH_CATEGORY = "PREFERENCE_BATCH_CLASH_CATEGORY";

  @RBEntry("已启用")
  public static final String BATCH_CLASH_ENABLED_DISPLAY_NAME = "BATCH_CLASH_ENABLED_DISPLAY_NAME";

  @RBEntry("启用干涉检测")
  public static final String BATCH_CLASH_ENABLED_SHORT_DESCRIPTION = "BATCH_CLASH_ENABLED_SHORT_DESCRIPTION";

  @RBEntry("启用干涉检测 (默认设置为“否”)。")
  public static final String BATCH_CLASH_ENABLED_DESCRIPTION = "BATCH_CLASH_ENABLED_DESCRIPTION";

  @RBEntry("干涉检测定义类型")
  public static final String BATCH_CLASH_DEFINITION_SOFTTYPE_DISPLAY_NAME = "BATCH_CLASH_DEFINITION_SOFTTYPE_DISPLAY_NAME";

  @RBEntry("定义干涉检测定义的文档类型")
  public static final String BATCH_CLASH_DEFINITION_SOFTTYPE_SHORT_DESCRIPTION = "BATCH_CLASH_DEFINITION_SOFTTYPE_SHORT_DESCRIPTION";

  /**
   * The default identifier quoted in this text contains a pipe character between a class name and
   * a type name, and it is kept untranslated inside the Chinese sentence.
   */
  @RBEntry("干涉检测定义文档的完全限定的逻辑 ID (默认设置为 wt.doc.WTDocument|com.ptc.InterferenceDetectionDefinition)。")
  public static final String BATCH_CLASH_DEFINITION_SOFTTYPE_DESCRIPTION = "BATCH_CLASH_DEFINITION_SOFTTYPE_DESCRIPTION";

  /**
   * The unit preference has six option keys, with the suffixes M, DM, CM, MM, FT and IN, labelled
   * metre, decimetre, centimetre, millimetre, foot and inch. The description names MM as the
   * default.
   */
  @RBEntry("干涉检测定义测量单位")
  public static final String BATCH_CLASH_DEFINITION_UNITS_DISPLAY_NAME = "BATCH_CLASH_DEFINITION_UNITS_DISPLAY_NAME";

  @RBEntry("定义新干涉检测定义的测量单位")
  public static final String BATCH_CLASH_DEFINITION_UNITS_SHORT_DESCRIPTION = "BATCH_CLASH_DEFINITION_UNITS_SHORT_DESCRIPTION";

  @RBEntry("定义新干涉检测定义的测量单位 (默认设置为 MM)。")
  public static final String BATCH_CLASH_DEFINITION_UNITS_DESCRIPTION = "BATCH_CLASH_DEFINITION_UNITS_DESCRIPTION";

  @RBEntry("米")
  public static final String BATCH_CLASH_DEFINITION_UNITS_M = "BATCH_CLASH_DEFINITION_UNITS_M";

  @RBEntry("分米")
  public static final String BATCH_CLASH_DEFINITION_UNITS_DM = "BATCH_CLASH_DEFINITION_UNITS_DM";

  @RBEntry("厘米")
  public static final String BATCH_CLASH_DEFINITION_UNITS_CM = "BATCH_CLASH_DEFINITION_UNITS_CM";

  @RBEntry("毫米")
  public static final String BATCH_CLASH_DEFINITION_UNITS_MM = "BATCH_CLASH_DEFINITION_UNITS_MM";

  @RBEntry("英尺")
  public static final String BATCH_CLASH_DEFINITION_UNITS_FT = "BATCH_CLASH_DEFINITION_UNITS_FT";

  @RBEntry("英寸")
  public static final String BATCH_CLASH_DEFINITION_UNITS_IN = "BATCH_CLASH_DEFINITION_UNITS_IN";

  /**
   * The penetration, tolerance and clearance groups each state a default in their long
   * description: 0.0, 0.0 and 0.01 respectively, in the default unit.
   */
  @RBEntry("默认的允许穿透值")
  public static final String BATCH_CLASH_DEFINITION_PENETRATION_DEFAULT_DISPLAY_NAME = "BATCH_CLASH_DEFINITION_PENETRATION_DEFAULT_DISPLAY_NAME";

  @RBEntry("新干涉检测定义的默认允许穿透值")
  public static final String BATCH_CLASH_DEFINITION_PENETRATION_DEFAULT_SHORT_DESCRIPTION = "BATCH_CLASH_DEFINITION_PENETRATION_DEFAULT_SHORT_DESCRIPTION";

  @RBEntry("指定新干涉检测定义的默认允许穿透值 (默认值为使用默认单位的 0.0)")
  public static final String BATCH_CLASH_DEFINITION_PENETRATION_DEFAULT_DESCRIPTION = "BATCH_CLASH_DEFINITION_PENETRATION_DEFAULT_DESCRIPTION";

  @RBEntry("默认公差")
  public static final String BATCH_CLASH_DEFINITION_TOLERANCE_DEFAULT_DISPLAY_NAME = "BATCH_CLASH_DEFINITION_TOLERANCE_DEFAULT_DISPLAY_NAME";

  @RBEntry("新干涉检测定义的默认公差值")
  public static final String BATCH_CLASH_DEFINITION_TOLERANCE_DEFAULT_SHORT_DESCRIPTION = "BATCH_CLASH_DEFINITION_TOLERANCE_DEFAULT_SHORT_DESCRIPTION";

  @RBEntry("指定新干涉检测定义的默认允许值 (默认值为使用默认单位的 0.0)")
  public static final String BATCH_CLASH_DEFINITION_TOLERANCE_DEFAULT_DESCRIPTION = "BATCH_CLASH_DEFINITION_TOLERANCE_DEFAULT_DESCRIPTION";

  @RBEntry("所需间隙默认值")
  public static final String BATCH_CLASH_DEFINITION_CLEARANCE_DEFAULT_DISPLAY_NAME = "BATCH_CLASH_DEFINITION_CLEARANCE_DEFAULT_DISPLAY_NAME";

  @RBEntry("新干涉检测定义的所需间隙默认值")
  public static final String BATCH_CLASH_DEFINITION_CLEARANCE_DEFAULT_SHORT_DESCRIPTION = "BATCH_CLASH_DEFINITION_CLEARANCE_DEFAULT_SHORT_DESCRIPTION";

  @RBEntry("新干涉检测定义的所需间隙默认值 (默认值为使用默认单位的 0.01)")
  public static final String BATCH_CLASH_DEFINITION_CLEARANCE_DEFAULT_DESCRIPTION = "BATCH_CLASH_DEFINITION_CLEARANCE_DEFAULT_DESCRIPTION";

  /**
   * Both lifecycle template preferences take a template name. Their long descriptions quote the
   * defaults for interference objects and for interference reports.
   */
  @RBEntry("干涉生命周期模板")
  public static final String BATCH_CLASH_CLASH_LIFECYCLE_TEMPLATE_DISPLAY_NAME = "BATCH_CLASH_CLASH_LIFECYCLE_TEMPLATE_DISPLAY_NAME";

  @RBEntry("指定要为干涉、触点和间隙分配的生命周期模板名称")
  public static final String BATCH_CLASH_CLASH_LIFECYCLE_TEMPLATE_SHORT_DESCRIPTION = "BATCH_CLASH_CLASH_LIFECYCLE_TEMPLATE_SHORT_DESCRIPTION";

  @RBEntry("指定要为干涉、触点和间隙 (默认为干涉) 分配的生命周期模板名称")
  public static final String BATCH_CLASH_CLASH_LIFECYCLE_TEMPLATE_DESCRIPTION = "BATCH_CLASH_CLASH_LIFECYCLE_TEMPLATE_DESCRIPTION";

  @RBEntry("干涉报告生命周期模板")
  public static final String BATCH_CLASH_CLASH_REPORT_LIFECYCLE_TEMPLATE_DISPLAY_NAME = "BATCH_CLASH_CLASH_REPORT_LIFECYCLE_TEMPLATE_DISPLAY_NAME";

  @RBEntry("指定要为干涉报告分配的生命周期模板名称")
  public static final String BATCH_CLASH_CLASH_REPORT_LIFECYCLE_TEMPLATE_SHORT_DESCRIPTION = "BATCH_CLASH_CLASH_REPORT_LIFECYCLE_TEMPLATE_SHORT_DESCRIPTION";

  @RBEntry("指定要为干涉报告分配的生命周期模板名称 (默认为 Interference Report)")
  public static final String BATCH_CLASH_CLASH_REPORT_LIFECYCLE_TEMPLATE_DESCRIPTION = "BATCH_CLASH_CLASH_REPORT_LIFECYCLE_TEMPLATE_DESCRIPTION";

  @RBEntry("干涉检测关联的对象类型")
  public static final String BATCH_CLASH_REPORT_LINKAGE_DISPLAY_NAME = "BATCH_CLASH_REPORT_LINKAGE_DISPLAY_NAME";

  @RBEntry("指定干涉检测关联的对象类型")
  public static final String BATCH_CLASH_REPORT_LINKAGE_SHORT_DESCRIPTION = "BATCH_CLASH_REPORT_LINKAGE_SHORT_DESCRIPTION";

  /**
   * This text holds four numbered paragraphs separated by HTML line-break tags, one for each
   * linkage option below. For example, under WTPART_EPMDOCUMENT a new interference links to the
   * two parts when part references exist, and otherwise to the CAD documents.
   */
  @RBEntry("1. WTPART – 所有新的干涉检测实例都将创建两个干涉 WTPart 的链接。如果表示不包含干涉部件的 WTPart 参考，则不会将干涉检测实例引用到任何干涉部件。<br>2. EPMDOCUMENT - 所有新的干涉检测实例都将创建两个干涉 EPMDocument 的链接。如果表示不包含干涉部件的 EPMDocument 参考，则不会将干涉检测实例引用到任何干涉部件。<br>3. WTPART_EPMDOCUMENT (默认值) - 如果存在 WTPart 参考，则所有新的干涉检测实例都将创建两个干涉 WTPart 的链接。否则，如果表示不包含干涉 WTPart 的参考，则将改为使用 EPMDocument 参考。<br>4. EPMDOCUMENT_WTPART - 如果存在 EPMDocument 参考，则所有新的干涉检测实例都将创建两个干涉 EPMDocument 的链接。否则，如果表示不包含干涉 EPMDocument 的参考，则将改为使用 WTPart 参考。<br>")
  public static final String BATCH_CLASH_REPORT_LINKAGE_DESCRIPTION = "BATCH_CLASH_REPORT_LINKAGE_DESCRIPTION";

  /**
   * The four linkage option texts are the same uppercase words as their key suffixes, left
   * untranslated, so they match the mode names quoted in the description above.
   */
  @RBEntry("WTPART")
  public static final String BATCH_CLASH_REPORT_LINKAGE_WTPART = "BATCH_CLASH_REPORT_LINKAGE_WTPART";

  @RBEntry("EPMDOCUMENT")
  public static final String BATCH_CLASH_REPORT_LINKAGE_EPMDOCUMENT = "BATCH_CLASH_REPORT_LINKAGE_EPMDOCUMENT";

  @RBEntry("WTPART_EPMDOCUMENT")
  public static final String BATCH_CLASH_REPORT_LINKAGE_WTPART_EPMDOCUMENT = "BATCH_CLASH_REPORT_LINKAGE_WTPART_EPMDOCUMENT";

  @RBEntry("EPMDOCUMENT_WTPART")
  public static final String BATCH_CLASH_REPORT_LINKAGE_EPMDOCUMENT_WTPART = "BATCH_CLASH_REPORT_LINKAGE_EPMDOCUMENT_WTPART";

  /**
   * This is the PDF server category key, with two boolean preferences; each long description
   * states that the default is no.
   */
  @RBEntry("Adobe LiveCycle 服务器")
  public static final String PREFERENCE_LIVE_CYCLE_SERVER_CATEGORY = "PREFERENCE_LIVE_CYCLE_SERVER_CATEGORY";

  @RBEntry("Reader Extensions 已启用")
  public static final String LIVE_CYCLE_SERVER_TAGGING_ENABLED_DISPLAY_NAME = "LIVE_CYCLE_SERVER_TAGGING_ENABLED_DISPLAY_NAME";

  @RBEntry("可以使用已配置的 Adobe LiveCycle 服务器启用应用于 PDF 文件的 Reader Extensions")
  public static final String LIVE_CYCLE_SERVER_TAGGING_ENABLED_SHORT_DESCRIPTION = "LIVE_CYCLE_SERVER_TAGGING_ENABLED_SHORT_DESCRIPTION";

  @RBEntry("可以使用已配置的 Adobe LiveCycle 服务器启用应用于 PDF 文件的 Reader Extensions 以允许通过 Creo View 和 Adobe Reader 进行批注。(默认设置为“否”)。")
  public static final String LIVE_CYCLE_SERVER_TAGGING_ENABLED_DESCRIPTION = "LIVE_CYCLE_SERVER_TAGGING_ENABLED_DESCRIPTION";

  @RBEntry("启用 DDX 模板")
  public static final String LIVE_CYCLE_SERVER_DDXTEMPLATE_ENABLED_DISPLAY_NAME = "LIVE_CYCLE_SERVER_DDXTEMPLATE_ENABLED_DISPLAY_NAME";

  @RBEntry("可以使用已配置的 Adobe LiveCycle 服务器以 DDX 模板来处理 PDF 文件")
  public static final String LIVE_CYCLE_SERVER_DDXTEMPLATE_ENABLED_SHORT_DESCRIPTION = "LIVE_CYCLE_SERVER_DDXTEMPLATE_ENABLED_SHORT_DESCRIPTION";

  @RBEntry("可以使用已配置的 Adobe LiveCycle 服务器通过 DDX 模板中定义的指示来处理 PDF 文件。发布工艺期间在 PDF 文件上应用水印就是使用此功能的一个示例 (默认设置为“否”)。")
  public static final String LIVE_CYCLE_SERVER_DDXTEMPLATE_ENABLED_DESCRIPTION = "LIVE_CYCLE_SERVER_DDXTEMPLATE_ENABLED_DESCRIPTION";

  /**
   * This is the dynamic structure category key. The assembly-feature and unplaced-component
   * preferences that follow each use a display name, a short description and a long description.
   */
  @RBEntry("动态结构")
  public static final String PREFERENCE_DYNAMIC_STRUCTURE_CATEGORY = "PREFERENCE_DYNAMIC_STRUCTURE_CATEGORY";

  @RBEntry("动态部件结构中的装配特征")
  public static final String PART_STRUCTURE_ASSEMBLY_FEATURE_ENABLED_DISPLAY_NAME = "PART_STRUCTURE_ASSEMBLY_FEATURE_ENABLED_DISPLAY_NAME";

  @RBEntry("在动态部件结构中启用装配特征")
  public static final String PART_STRUCTURE_ASSEMBLY_FEATURE_ENABLED_SHORT_DESCRIPTION = "PART_STRUCTURE_ASSEMBLY_FEATURE_ENABLED_SHORT_DESCRIPTION";

  @RBEntry("在动态部件结构中启用装配特征。例如，若启用该首选项，则在 Creo View 中打开动态部件结构时会显示装配切口。")
  public static final String PART_STRUCTURE_ASSEMBLY_FEATURE_ENABLED_DESCRIPTION = "PART_STRUCTURE_ASSEMBLY_FEATURE_ENABLED_DESCRIPTION";

  @RBEntry("在动态部件结构中显示未放置的组件")
  public static final String PART_STRUCTURE_SHOW_UNPLACED_COMPONENTS_ENABLED_DISPLAY_NAME = "PART_STRUCTURE_SHOW_UNPLACED_COMPONENTS_ENABLED_DISPLAY_NAME";

  @RBEntry("启用在动态部件结构中显示未放置的组件")
  public static final String PART_STRUCTURE_SHOW_UNPLACED_COMPONENTS_ENABLED_SHORT_DESCRIPTION = "PART_STRUCTURE_SHOW_UNPLACED_COMPONENTS_ENABLED_SHORT_DESCRIPTION";

  @RBEntry("启用在动态部件结构中显示未放置的组件。例如，若启用该首选项，则在 Creo View 中打开动态部件结构时会显示未放置的组件。")
  public static final String PART_STRUCTURE_SHOW_UNPLACED_COMPONENTS_ENABLED_DESCRIPTION = "PART_STRUCTURE_SHOW_UNPLACED_COMPONENTS_ENABLED_DESCRIPTION";

  @RBEntry("动态 CAD 结构中的装配特征")
  public static final String CAD_STRUCTURE_ASSEMBLY_FEATURE_ENABLED_DISPLAY_NAME = "CAD_STRUCTURE_ASSEMBLY_FEATURE_ENABLED_DISPLAY_NAME";

  @RBEntry("在动态 CAD 结构中启用装配特征")
  public static final String CAD_STRUCTURE_ASSEMBLY_FEATURE_ENABLED_SHORT_DESCRIPTION = "CAD_STRUCTURE_ASSEMBLY_FEATURE_ENABLED_SHORT_DESCRIPTION";

  @RBEntry("在动态 CAD 结构中启用装配特征。例如，若启用该首选项，则在 Creo View 中打开动态 CAD 结构时会显示装配切口。")
  public static final String CAD_STRUCTURE_ASSEMBLY_FEATURE_ENABLED_DESCRIPTION = "CAD_STRUCTURE_ASSEMBLY_FEATURE_ENABLED_DESCRIPTION";

  @RBEntry("CAD 表示的部件配置 XML 位置")
  public static final String CAD_REPRESENTED_PART_CONFIGURATION_XML_LOCATION_DISPLAY_NAME = "CAD_REPRESENTED_PART_CONFIGURATION_XML_LOCATION_DISPLAY_NAME";

  @RBEntry("设置 CAD 表示的部件配置 XML 的位置")
  public static final String CAD_REPRESENTED_PART_CONFIGURATION_XML_LOCATION_SHORT_DESCRIPTION = "CAD_REPRESENTED_PART_CONFIGURATION_XML_LOCATION_SHORT_DESCRIPTION";

  /**
   * The text says the configuration path may be absolute or relative to WT_HOME, and that saving
   * the preference again reloads an edited file that keeps its name.
   */
  @RBEntry("设置 CAD 表示的部件配置 XML 的位置。XML 配置文件的路径应当是绝对路径或相对于 WT_HOME 的路径。要加载已更新但未重命名的 XML 文件，请编辑此首选项并选择“确定”。")
  public static final String CAD_REPRESENTED_PART_CONFIGURATION_XML_LOCATION_DESCRIPTION = "CAD_REPRESENTED_PART_CONFIGURATION_XML_LOCATION_DESCRIPTION";

  /**
   * The long text of this group uses the suffix LONG_DESCRIPTION instead of DESCRIPTION, so it
   * must be looked up with exactly that key.
   */
  @RBEntry("动态部件结构中的 CAD 表示的部件")
  public static final String CAD_REPRESENTED_PARTS_DISPLAY_NAME = "CAD_REPRESENTED_PARTS_DISPLAY_NAME";

  @RBEntry("对于动态部件结构中匹配指定条件的部件启用 CAD 表示")
  public static final String CAD_REPRESENTED_PARTS_SHORT_DESCRIPTION = "CAD_REPRESENTED_PARTS_SHORT_DESCRIPTION";

  @RBEntry("对于动态部件结构中不同的部件组启用 CAD 表示。 站点或组织的所有部件组及其条件都在 CAD 表示的部件配置文件中定义。只有已启用的 CAD 表示的部件组才能由动态结构可视化进行结构筛选。")
  public static final String CAD_REPRESENTED_PARTS_LONG_DESCRIPTION = "CAD_REPRESENTED_PARTS_LONG_DESCRIPTION";

  /**
   * The configuration-file messages start here. The empty-path message takes no argument, and the
   * next four each take one argument in place of {0}.
   */
  @RBEntry("空路径无效。请使用“恢复为默认值”取消设置路径。")
  public static final String DYNAMIC_CONFIGURATION_FILE_EMPTY_PATH_ERROR = "DYNAMIC_CONFIGURATION_FILE_EMPTY_PATH_ERROR";

  @RBEntry("未在路径 {0} 中找到文件")
  public static final String DYNAMIC_CONFIGURATION_FILE_NOT_FOUND_EXCEPTION = "DYNAMIC_CONFIGURATION_FILE_NOT_FOUND_EXCEPTION";

  @RBEntry("解析异常: {0}")
  public static final String DYNAMIC_CONFIGURATION_SAX_EXCEPTION = "DYNAMIC_CONFIGURATION_SAX_EXCEPTION";

  @RBEntry("验证 XML 时的未知异常: {0}")
  public static final String DYNAMIC_CONFIGURATION_UNKOWN_EXCEPTION = "DYNAMIC_CONFIGURATION_UNKOWN_EXCEPTION";

  @RBEntry("文件错误: {0}")
  public static final String DYNAMIC_CONFIGURATION_TYPE_ERROR = "DYNAMIC_CONFIGURATION_TYPE_ERROR";

  /**
   * These two messages carry identical text with two arguments, {0} then {1}. The backslash-n
   * escapes become real line breaks in the string, giving blank lines between the parts.
   */
  @RBEntry("{0} \n\n 以下类型无效: \n\n{1}")
  public static final String DYNAMIC_CONFIGURATION_TYPE_NOT_VALID = "DYNAMIC_CONFIGURATION_TYPE_NOT_VALID";

  @RBEntry("{0} \n\n 以下类型无效: \n\n{1}")
  public static final String DYNAMIC_CONFIGURATION_TYPES_NOT_VALID = "DYNAMIC_CONFIGURATION_TYPES_NOT_VALID";
}
