/*
 * Simplified Chinese (zh_CN) text for the query beans' buttons, labels, status lines, headings and
 * error messages. Each public constant is a lookup key whose value is a numeric string, and its
 * @RBEntry annotation holds the translated text returned for that key. Texts with {0}, {1} or {2}
 * are templates whose positional arguments the caller supplies when formatting. The class adds no
 * methods, so all behaviour comes from WTListResourceBundle reading these annotated constants.
 */
package wt.clients.beans.query;

import wt.util.resource.RBEntry;
import wt.util.resource.RBPseudo;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The UUID names the base bundle BeansQueryRB, and the _zh_CN suffix on the class name marks this
 * as its Simplified Chinese variant under Java's locale-suffix bundle naming.
 */
@RBUUID("wt.clients.beans.query.BeansQueryRB")
public final class BeansQueryRB_zh_CN extends WTListResourceBundle {
    /**
     * Key values are not assigned in declaration order (BROWSE_BUTTON_LABEL is "15" while
     * MORE_CHECKBOX is "6"), but together the 64 entries use every key from "0" to "63", so a new
     * entry must take "64" or higher to avoid a duplicate.
     */
    @RBEntry("查找")
    public static final String FIND_BUTTON_LABEL = "0";

    @RBEntry("停止")
    public static final String STOP_BUTTON_LABEL = "1";

    @RBEntry("清除")
    public static final String CLEAR_BUTTON_LABEL = "2";

    @RBEntry("确定")
    public static final String OK_BUTTON_LABEL = "3";

    @RBEntry("取消")
    public static final String QUIT_BUTTON_LABEL = "4";

    @RBEntry("帮助")
    public static final String HELP_BUTTON_LABEL = "5";

    @RBEntry("浏览...")
    public static final String BROWSE_BUTTON_LABEL = "15";

    @RBEntry("附加结果")
    public static final String MORE_CHECKBOX = "6";

    @RBEntry("在")
    public static final String TIME_CONSTRAINT_ON = "8";

    @RBEntry("早于")
    public static final String TIME_CONSTRAINT_BEFORE = "9";

    @RBEntry("晚于")
    public static final String TIME_CONSTRAINT_AFTER = "10";

    @RBEntry("介于")
    public static final String TIME_CONSTRAINT_BETWEEN = "11";

    @RBEntry("假")
    public static final String FALSE_LABEL = "16";

    @RBEntry("真")
    public static final String TRUE_LABEL = "17";

    /**
     * The spaces around the range text belong to the value, so a lower and an upper bound placed
     * on either side stay separated without extra padding.
     */
    @RBEntry(" -至- ")
    public static final String RANGE_TO_LABEL = "12";

    @RBEntry("非")
    public static final String NOT_LABEL = "14";


    /**
     * Suffix after labels.
     **/
    @RBEntry(":")
    @RBPseudo(false)
    public static final String LABEL_SUFFIX = "13";

    @RBEntry("为{0}指定了无效条件")
    public static final String INVALID_CRITERIA = "20";

    @RBEntry("指定了无效模式")
    public static final String INVALID_SCHEMA = "21";

    @RBEntry("初始化图像时发生下列错误: {0}")
    public static final String INITIALIZING_IMAGES_ERROR = "27";

    @RBEntry("装载图像时出错:{0}")
    public static final String LOADING_IMAGE_ERROR = "28";

    @RBEntry("无法找到属性 {0} 的属性描述符。请验证属性名称是否正确。")
    public static final String ATTRIBUTE_NOT_FOUND_ERROR = "36";

    /**
     * The \n splits this message over two lines, and the second line shows the semicolon-separated
     * form with C:, G: and A: prefixes that a schema string is expected to follow; {0} is filled
     * with the rejected value and {1} with the point where parsing stopped.
     */
    @RBEntry("WTSchema::setSchema(值) 格式错误 [{0}] 在这点={1}\n字符串应当类似于C:wt.part.WTPart; G:日期和时间; A:timeStamp")
    public static final String INVALID_SCHEMA_TYPE = "39";

    @RBEntry("在处理搜索时，产生了下列错误:{0}")
    public static final String PROCESSING_SEARCH_ERROR = "45";

    @RBEntry("处理搜索条件")
    public static final String PROCESSING_ATTRIBUTES_STATUS = "19";

    @RBEntry("正在搜索...")
    public static final String SEARCHING_STATUS = "22";

    /**
     * FOUND_STATUS begins with a space while FOUND_PLURAL_STATUS does not, so which one is chosen
     * changes the spacing of the assembled status text.
     */
    @RBEntry(" 找到")
    public static final String FOUND_STATUS = "23";

    @RBEntry("找到")
    public static final String FOUND_PLURAL_STATUS = "24";

    /**
     * Three positional arguments are joined with a single space after the first and none between
     * the second and third, so any spacing between {1} and {2} must come from the argument values
     * themselves.
     */
    @RBEntry("{0} {1}{2}")
    public static final String SEARCH_COUNT_STATUS = "25";

    /**
     * Like SEARCH_COUNT_STATUS, this takes three arguments, with the fixed text placed between {0}
     * and {1}.
     */
    @RBEntry("{0}附加的{1}{2}")
    public static final String ADDITIONAL_SEARCH_COUNT_STATUS = "26";

    @RBEntry("可用类")
    public static final String AVAILABLE_CLASSES_HEADING = "29";

    @RBEntry("类属性")
    public static final String CLASS_ATTRIBUTES_HEADING = "30";

    @RBEntry("显示名称")
    public static final String CLASS_ATTRIBUTES_DISPLAY_NAME_HEADING = "31";

    @RBEntry("选定类")
    public static final String SELECTED_CLASS_HEADING = "32";

    @RBEntry("未找到类的信息: {0}")
    public static final String CLASS_NAME_NOT_FOUND = "33";

    @RBEntry("无法找到给定属性的属性描述符。")
    public static final String ATTRIBUTES_NOT_FOUND_ERROR = "35";

    @RBEntry("查找可查询类")
    public static final String FIND_CLASSES = "37";

    @RBEntry("Windchill 对话")
    public static final String DEFAULT_CHOOSER_TITLE = "34";

    @RBEntry("Windchill 查询模式编辑器")
    public static final String SCHEMA_EDITOR_TITLE = "38";

    @RBEntry("查询组")
    public static final String QUERY_GROUPS_LABEL = "41";

    @RBEntry("查询属性")
    public static final String QUERY_ATTRIBUTES_LABEL = "42";

    @RBEntry("编辑组:")
    public static final String EDIT_GROUP = "43";

    @RBEntry("未选择类")
    public static final String NO_CLASS_SELECTED = "44";

    @RBEntry("属性名称")
    public static final String CLASS_ATTRIBUTES_NAME_HEADING = "46";

    @RBEntry("等于")
    public static final String NUMBER_CONSTRAINT_EQUAL = "47";

    @RBEntry("小于")
    public static final String NUMBER_CONSTRAINT_LESS_THAN = "48";

    @RBEntry("大于")
    public static final String NUMBER_CONSTRAINT_GREATER_THAN = "49";

    @RBEntry("搜索:")
    public static final String SEARCH_ON = "50";

    @RBEntry("Windchill 部件查询 Applet")
    public static final String APPLET_TITLE = "51";

    @RBEntry("源。")
    public static final String APPLET_LINK_TO_SOURCE = "52";

    @RBEntry("产品信息浏览器")
    public static final String APPLETQUERY_TITLE = "53";

    @RBEntry("产品信息搜索")
    public static final String APPLETQUERY_PRODUCT_INFO_SEARCH = "54";

    @RBEntry("关键字:")
    public static final String KEYWORD_LABEL = "55";

    @RBEntry("错误的关键字搜索或内容搜索引擎错误。")
    public static final String CONTENT_ERROR = "56";

    /**
     * The single and plural forms carry the same text here, so either key yields identical output.
     */
    @RBEntry("找到的对象: {0}")
    public static final String OBJECT_FOUND_SINGLE = "57";

    @RBEntry("找到的对象: {0}")
    public static final String OBJECT_FOUND_PLURAL = "58";

    @RBEntry("找到的其他对象: {0}")
    public static final String ADDITIONAL_OBJECT_FOUND_SINGLE = "59";

    /**
     * Unlike the single form, this text has no space between the colon and {0}.
     */
    @RBEntry("找到的其他对象:{0}")
    public static final String ADDITIONAL_OBJECT_FOUND_PLURAL = "60";

    @RBEntry("搜索条件")
    public static final String SEARCH_CRITERIA = "61";

    @RBEntry("其他搜索条件")
    public static final String MORE_SEARCH_CRITERIA = "62";

    @RBEntry("Applet 必须传递给 WTContainerRef。")
    public static final String CONTAINER_NOT_FOUND = "63";


    /**
     * Attribute not found string
     **/
    @RBEntry("---")
    @RBPseudo(false)
    public static final String ATTRIBUTE_NOT_FOUND_STRING = "40";

    /**
     * Default title of query chooser
     **/
    @RBEntry("Windchill 搜索")
    public static final String QUERY_TITLE = "7";

    /**
     * Title used when browsing for a value
     **/
    @RBEntry("浏览以查找{0}")
    public static final String BROWSE_FOR_TITLE = "18";

}
