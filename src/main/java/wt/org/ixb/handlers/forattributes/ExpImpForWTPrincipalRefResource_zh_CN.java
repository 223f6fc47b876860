package wt.org.ixb.handlers.forattributes;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Each key constant holds its own name as its value, so lookups by the constant and by the literal
 * key give the same entry; placeholders {0}, {1} and {2} are filled in order from the arguments
 * passed with the key.
 */
@RBUUID("wt.org.ixb.handlers.forattributes")
public final class ExpImpForWTPrincipalRefResource_zh_CN extends WTListResourceBundle {

    /**
     * Message displayed if one of the attribute's required by another attribute is missing during an import process.
     */
    @RBEntry("如果属性 \"{0}\" 的值为真，则 \"{1}\" 属性的值必须来自以下列表: \"{2}\"。\n参考此参与者的对象将不会成功导入。")
    public static final String MISSING_REQUIRED_ATTRIBUTE = "MISSING_REQUIRED_ATTRIBUTE";
    
    /**
     * Message displayed if the preference value for number of principal search type is unable to fetch from the preference
     */
    @RBEntry("错误: 参与者标识首选项 {0} 的首选项值缺失")
    public static final String UNABLE_TO_FETCH_PREFERENCE_FOR_IDENTITY_BASED_PRINCIPAL_SEARCH = "UNABLE_TO_FETCH_PREFERENCE_FOR_IDENTITY_BASED_PRINCIPAL_SEARCH";
    
    /**
     * The displayable text for the BAC principal search.
     */
    @RBEntry("使用其他属性的参与者标识")
    public static final String BAC_PRINCIPAL_SEARCH_DISPLAY = "BAC_PRINCIPAL_SEARCH_DISPLAY";
   
}
