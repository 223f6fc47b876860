package wt.clients.lifecycle.promote;

import wt.util.resource.RBEntry;
import wt.util.resource.RBPseudo;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/** 
 * Localizable strings used by the promotion client
 */
@RBUUID("wt.clients.lifecycle.promote.PromoteRB")
public final class PromoteRB_zh_CN extends WTListResourceBundle {
    /** 
     * DEMOTE_BUTTON Setting the button label for the <DEMOTE> button. Translation: <Setting the button label> Translated Value: <降级>
     **/
    @RBEntry("降级")
    public static final String DEMOTE_BUTTON = "0";

    /** 
     * DROP_BUTTON Setting the button label for the <DROP> button. Translation: <Setting the button label>  Translated Value: <永久删除>
     **/
    @RBEntry("永久删除")
    public static final String DROP_BUTTON = "1";

    /** 
     * HELP_BUTTON Translation: <Setting the button label>  Translated Value: <帮助>
     **/
    @RBEntry("帮助")
    public static final String HELP_BUTTON = "2";

    /** 
     * NO_BUTTON Translation: <Setting the button label>  Translated Value: <否>
     **/
    @RBEntry("否")
    public static final String NO_BUTTON = "3";

    /** 
     * YES_BUTTON Translation: <Setting the button label> Translated Value: <是>
     **/
    @RBEntry("是")
    public static final String YES_BUTTON = "4";

    /** 
     * PROMOTE_BUTTON Translation: <Setting the button label> Translated Value: <升级>
     **/
    @RBEntry("升级")
    public static final String PROMOTE_BUTTON = "5";

    /** 
     * DENY_BUTTON Translation: <Setting the button label> Translated Value: <拒绝>
     **/
    @RBEntry("拒绝")
    public static final String DENY_BUTTON = "6";

    /** 
     * APPROVE Translation: <Setting the button label> Translated Value: <批准>
     **/
    @RBEntry("批准")
    public static final String APPROVE = "7";

    /** 
     * OBSERVE Translation: <Setting the button label> Translated Value: <观察>
     **/
    @RBEntry("观察")
    public static final String OBSERVE = "16";

    /** 
     * PROMOTE Translation: <Setting the button label> Translated Value: <升级>
     **/
    @RBEntry("升级")
    public static final String PROMOTE = "17";
    
    /** 
     * APPROVED_STATUS Translation: <Setting the label that indicates the status of the vote item> Translated Value: <已批准>
     **/
    @RBEntry("已批准")
    public static final String APPROVED_STATUS = "8";

    /** 
     * DEMOTED_STATUS Translation: <Setting the label that indicates the status of the vote item> Translated Value: <已降级>
     **/
    @RBEntry("已降级")
    public static final String DEMOTED_STATUS = "11";
    
    /** 
     * DENIED_STATUS Translation: <Setting the label that indicates the status of the vote item> Translated Value: <已拒绝>
     **/
    @RBEntry("已拒绝")
    public static final String DENIED_STATUS = "12";
    
    /** 
     * DROPPED_STATUS Translation: <Setting the label that indicates the status of the vote item> Translated Value: <已永久删除>
     **/
    @RBEntry("已永久删除")
    public static final String DROPPED_STATUS = "13";
    
    /** 
     * PROMOTED_STATUS Translation: <Setting the label that indicates the status of the vote item> Translated Value: <已升级>
     **/
    @RBEntry("已升级")
    public static final String PROMOTED_STATUS = "14";
    
    /** 
     * NOT_APPROVED_STATUS Translation: <Setting the label that indicates the status of the vote item> Translated Value: <未批准>
     **/
    @RBEntry("未批准")
    public static final String NOT_APPROVED_STATUS = "9";
    
    /** 
     * LIFECYCLE_TITLE Translation: <Setting the label that indicates the lifecycle title of the vote item> Translated Value: <生命周期>
     **/
    @RBEntry("生命周期")
    public static final String LIFECYCLE_TITLE = "15";

    /** 
     * COMMENTS Translation: <Setting the label that indicates the text to enter comments> Translated Value: <备注>
     **/
    @RBEntry("备注")
    public static final String COMMENTS = "10";

    /** 
     * Translation: <Setting the label that indicates the promotion criteria> Translated Value: <升级条件>
     **/
    @RBEntry("升级条件")
    public static final String PROMOTION_CRITERIA = "18";

    /** 
     * Translation: <Setting the label that indicates the text to enter status> Translated Value: <状况>
     **/
    @RBEntry("状况")
    public static final String STATUS = "19";

    /** 
     * Translation: <Setting the label that indicates question mark> Translated Value: ?
     **/
    @RBEntry("?")
    public static final String QUESTION_MARK = "20";

    /** 
     * COLON Translation: COLON Translated Value: :
     **/
    @RBEntry(": ")
    @RBPseudo(false)
    public static final String COLON = "21";

    /** 
     * CREATE_SIGNATURE_FAILED Translation: <Message when Create Signature Failed> Translated Value: <不能完成此任务，因为无法创建新签名: >
     **/
    @RBEntry("不能完成此任务，因为无法创建新签名: ")
    public static final String CREATE_SIGNATURE_FAILED = "100";

    /** 
     * CRITERIA_INITIALIZATION_FAILED Translation: <Message when the initialization of the promotion criteria fails>Translated Value: <初始化升级条件例外: >
     **/
    @RBEntry("初始化升级条件例外: ")
    public static final String CRITERIA_INITIALIZATION_FAILED = "101";

    /** 
     * CRITERIA_UPDATE_FAILED Translation: <Message when the update of the criteria fails>Translated Value: <未更新升级条件: >
     **/
    @RBEntry("未更新升级条件: ")
    public static final String CRITERIA_UPDATE_FAILED = "102";

    /** 
     * VOTE_FAILED Translation: <Message when the execution of the vote of the user on the criteria fails>Translated Value: <未记录投票: >
     **/
    @RBEntry("未记录投票: ")
    public static final String VOTE_FAILED = "103";

    /** 
     * HELP_INITIALIZATION_FAILED Translation: <Message for the failure of help system initialize>Translated Value: <初始化 HelpSystem 时出现例外: >
     **/
    @RBEntry("初始化 HelpSystem 时出现例外: ")
    public static final String HELP_INITIALIZATION_FAILED = "104";

    /** 
     * LOCALIZING_FAILED Translation: <Message for the failure of localize>Translated Value: <本地化过程中出现例外: >
     **/
    @RBEntry("本地化过程中出现例外: ")
    public static final String LOCALIZING_FAILED = "105";

    /** 
     * OBSOLETE_TASK Translation: <Message to show when trying to 'Accept' the task for a target that got promoted meanwhile> Translated Value: <无法执行该任务。目标项已升级，与该任务关联的工作项已删除。>   
     **/
    @RBEntry("无法执行该任务。目标项已升级，与该任务关联的工作项已删除。")
    public static final String OBSOLETE_TASK = "106";

    /** 
     * STALE_CRITERIA Translation: <Message to show when trying to 'Refresh' a criteria panel that was modified by another user since opening it> Translated Value: <升级条件已由另一用户更新。请审阅这一更改，并投票以继续。>
     **/
    @RBEntry("升级条件已由另一用户更新。请审阅这一更改，并投票以继续。")
    public static final String STALE_CRITERIA = "107";

    /** 
     * INITIALIZATION_FAILED Translation: <Message when the initialization of the task fails>Translated Value: <初始化任务时出现例外: >
     **/
    @RBEntry("初始化任务时出现例外: ")
    public static final String INITIALIZATION_FAILED = "108";

    /** 
     * TEST STRING Ensure the client is using the correct resource file. Translation: <a word> Translated Value: <..已本地化..>
     **/
    @RBEntry("..已本地化..")
    public static final String TEST_STRING = "999";



}
