/*
 * Holds the Simplified Chinese text for the sandbox operations. These cover sending objects to
 * PDM, undoing a PDM checkout, adding objects to and updating projects, converting objects to
 * shares, removing shares, and replacing project objects. Each public String constant is a lookup
 * key, and its string value, not the field name, is what a lookup matches. The RBEntry annotation
 * on each constant holds the text returned for that key. Keys are either short numeric strings or
 * strings identical to the field name. The class has no state and no methods; callers only read
 * the constants and look the texts up.
 */
package wt.dataops.sandbox;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * RBUUID names the base bundle wt.dataops.sandbox.sandboxResource. The _zh_CN suffix on the class
 * name follows Java's locale naming for resource bundles, so this class supplies that base
 * bundle's texts for the zh_CN locale. The key values are what tie each Chinese text to the same
 * message in the other locale variants.
 */
@RBUUID("wt.dataops.sandbox.sandboxResource")
public final class sandboxResource_zh_CN extends WTListResourceBundle {
  /**
   * Activity Names 
   */
   @RBEntry("撤消 PDM 检出")
   public static final String UNDO_PDM_CHECKOUT_TASK_NAME = "0";


   
   /**
    * Activity Names/Count Errors
    */
   @RBEntry("没有为该“撤消 PDM 检出”操作选择任何对象。")
   public static final String UNDO_PDM_CHECKOUT_NO_OBJECTS = "1";
   
   /**
    * WhatItem From Object Names
    */
   @RBEntry("对象列表")
   public static final String ADD_RELATED_OBJECTS_LABEL = "2";
   
   /**
    * SendToPDM Title Page
    */
	   @RBEntry("将对象发送至 PDM")
	   public static final String CHECKIN_TITLE  =  "3";
	   
   /**
    * Set Object Attributes
    */
	   @RBEntry("设置对象属性")
	   public static final String EDIT_OBJECT_LIST_LABEL = "4";

       
   /**
    * Only the exact key string matters for lookup, so key values need not run in sequence. Moving
    * a declaration within the class changes nothing, but changing a value changes which message
    * the constant names.
    */
   @RBEntry("所有对象")
   public static final String VIEW_LABEL_ALL_OBJECTS = "6";
   

   /**
    * Points the user to the status column, whose header is stored under key IOP_STATUS_COLUMN
    * further down as 状况. Both texts should keep using the same word for that column.
    */
   @RBEntry("存在问题。请审阅状况列获取详细信息。")
   public static final String TOP_STATUS_MESSAGE = "7";
   
   @RBEntry("位置")
   public static final String LOCATION = "8";
   
   /**
    * Each \n escape becomes a real line break, giving three lines: the warning, the consequence,
    * and the yes/no question. Key 27 has the same shape but says the objects go to the project's
    * default directory instead of being left unchecked-in.
    */
   @RBEntry("未指定某些对象的新位置。\n如果继续，将不会检入这些对象。\n是否要继续?")
   public static final String NO_LOCATION_SPECIFIED_FOR_SOME = "9";
   
   @RBEntry("尚未指定某些对象的目标 PDM 上下文和文件夹路径。")
   public static final String NO_DESTINATION_FOLDER = "90001";

   @RBEntry("没有要检入到 PDM 上下文中的对象。")
   public static final String NO_OBJECTS_TO_CHECKIN = "10";
   
   /**
    * Takes one argument, {0}, the destination context name, which is shown inside escaped double
    * quotes.
    */
   @RBEntry("已指定目标上下文 \"{0}\"，但它并不存在。")
   public static final String DEST_CONTAINER_DOESNT_EXIST = "11";
   
   /**
    * {0} is the folder path and {1} is the context, so callers pass the path first. For example,
    * arguments (/Default/Parts, ProjA) read as path /Default/Parts not existing in context ProjA.
    */
   @RBEntry("目标文件夹路径 \"{0}\" 在上下文 \"{1}\" 中不存在。")
   public static final String DEST_CONTAINER_FOLDER_PATH_DOESNT_EXIST = "12";
   
   @RBEntry("设置视图")
   public static final String CHECKIN_SET_VIEW =   "13";
   
   @RBEntry("自动编号")
   public static final String CHECKIN_AUTO_NUMBERED = "14";

   /**
    * Has the same text as CHECKIN_TITLE under key 3, but it is a separate key, so editing one
    * translation leaves the other unchanged.
    */
   @RBEntry("将对象发送至 PDM")
   public static final String PDM_CHECKIN_TASK_NAME = "15";
   //
   // SendToPDM Server Messages 
   //
   @RBEntry("无法检索此依存对象的小版本，因为您不具有访问权限。")
   public static final String OBJECT_IS_MASTER_CHECKIN = "16";
    
   /**
    * Keys 16 to 24 each state one reason a PDM check-in cannot go ahead for an object; key 24 is
    * the general text when no specific reason is given.
    */
   @RBEntry("不允许执行此对象类型的 PDM 检入。")
   public static final String CHECKIN_NOT_ALLOWED_FOR_TYPE = "17";
   
   @RBEntry("此对象是本地工作副本。")
   public static final String OBJECT_IS_WORKING_COPY = "18";
   
   @RBEntry("此对象已被检出至其本地上下文中。")
   public static final String OBJECT_WIP_CHECKED_OUT = "19";
   
   @RBEntry("此对象已共享到项目。")
   public static final String CHECKIN_NOT_ALLOWED_FOR_SHARED = "20";
   
   @RBEntry("此对象已被检入。")
   public static final String CHECKIN_OBJECT_TERMINAL = "21";
   
   @RBEntry("在 PDM 系统内，您没有访问该对象的访问权限。")
   public static final String NO_ACCESS_TO_PDM_ITERATION = "22";
   
   /**
    * Key 22 covers missing access to the object itself inside PDM, while this key covers missing
    * access to the PDM context the object belongs to.
    */
   @RBEntry("您没有权限访问此对象所属的 PDM 上下文。")
   public static final String NO_ACCESS_TO_PDM_SYSTEM = "23";
   
   @RBEntry("发生错误，无法完成 PDM 检入操作。")
   public static final String GENERAL_CHECKIN_CONFLICT_MESSAGE = "24";
   
   /**
    * Activity Names
    */
   
   @RBEntry("撤消自 PDM 系统内检出")
   public static final String UNDO_PDM_CHECKOUT_WINDOW_TITLE = "25";
   
    //
	// AddToProjectAsItem Server Messages 
	//
	@RBEntry("没有要添加至项目的对象。")
	public static final String NO_OBJECTS_TO_ADDTOPRJ = "26";
	
	/**
	 * Shares the three-line shape of key 9, but in this case continuing still adds the objects,
	 * placing them in the project's default directory.
	 */
	@RBEntry("没有为某些对象指定新位置。\n如果继续，会将这些对象添加到项目的默认目录。\n是否要继续?")
	public static final String ADDTOPRJ_NO_LOCATION_SPECIFIED_FOR_SOME = "27";
   
   /**
    * Title Page titles
    */
       @RBEntry("将对象添加至项目")
       public static final String ADD_TO_PROJ_TITLE = "28";
       
   /**
    * Step Pages
    */
       @RBEntry("选择项目和位置")
       public static final String ADD_TO_PROJ_STEP1_LABEL = "29";
       
       /**
        * Uses the same text as SEND_TO_PDM_STEP1_TABLE_NAME. The two are separate keys, so the
        * wizard step and the table title can be translated independently.
        */
       @RBEntry("收集对象并设置选项")
       public static final String ADD_TO_PROJ_STEP2_LABEL = "30";
       
       @RBEntry("部件")
       public static final String PARTS_VIEW = "31";
       
       @RBEntry("文档")
       public static final String DOCUMENTS_VIEW = "32";
       
       @RBEntry("CAD 文档")
       public static final String CAD_DOCUMENTS_VIEW = "33";

       @RBEntry("注解")
       public static final String NOTES_VIEW = "330001";
   /**
    * Buttons
    */
       @RBEntry("共享")
       public static final String SHARE_BUTTON_LABEL = "34";
       
       @RBEntry("PDM 检出")
       public static final String CHECKOUT_BUTTON_LABEL = "35";
       
   /**
    * Tooltip Messages
    */
       @RBEntry("您已选择了某些对象的多个版本。“添加至项目”操作将自动针对所有选定对象的所有版本执行操作。重复对象已从表格中删除。")
       public static final String MULTIPLE_VERSIONS_SELECTED = "36";
       
       /**
        * Goes with key 36, which explains that duplicate versions were removed from the table
        * because every version of every selected object is acted on anyway.
        */
       @RBEntry("对象的所有版本和小版本都将被添加到项目中。")
       public static final String TOP_INFO_MESSAGE = "37";
       
	// End AddToProjectAsItem
	
    @RBEntry("添加至项目集合表")
    public static final String ADDTOPRJ_GATHERING_TABLE = "38";
   
   /**
    * Buttons
    */
       @RBEntry("复制")
       public static final String COPY_BUTTON_LABEL = "39";
       
   /**
    * Error Messages
    */
       @RBEntry("请仅选择部件、文档和 CAD 文档。\n其他对象类型不是此操作的有效类型。")
       public static final String ILLEGAL_OBJECT_TYPES_SELECTED = "40";
       
   /**
    * Footnotes
    */
       @RBEntry("* 表示必填字段。")
       public static final String FOOTNOTE_REQ_FIELDS = "41";
       
   /**
    * Interop Selection Error Messages
    */
       @RBEntry("无法将操作 \"{0}\" 应用到对象:")
       public static final String INTEROP_BAD_OBJECT_TYPES_HEADER = "42";
       
       /**
        * Header and footer both take the action name as {0}. The header ends with a colon, so it
        * reads as the lead-in to a list of objects, and the footer closes it.
        */
       @RBEntry("不允许对这些对象执行操作 \"{0}\"。")
       public static final String INTEROP_BAD_OBJECT_TYPES_FOOTER = "43";
       
   /**
    *  Send To PDM
    */
       @RBEntry("PDM 检入")
       public static final String CHECKIN_BUTTON_LABEL = "44";
       
       @RBEntry("保持检出状态")
       public static final String KEEP_CHECKOUT_BUTTON_LABEL = "45";

       /**
        * The leading asterisk marks a required field, matching the footnote under key 41. Keys 46
        * to 48 are the required-field forms of the plain labels under NAME_LABEL, NUMBER_LABEL and
        * FILE_NAME_LABEL.
        */
       @RBEntry("*名称")
       public static final String NEW_NAME_LABEL = "46";
       
       @RBEntry("*编号")
       public static final String NEW_NUM_LABEL = "47";
       
       @RBEntry("* 文件名")
       public static final String NEW_CAD_LABEL = "48";
       
       @RBEntry("视图")
       public static final String NEW_VIEW_LABEL = "49"; 

       /**
        * From here on, many keys are the field name itself, so a lookup by the literal string
        * NAME_LABEL finds this text without the constant.
        */
       @RBEntry("名称")
       public static final String NAME_LABEL = "NAME_LABEL";
       
       @RBEntry("编号")
       public static final String NUMBER_LABEL = "NUMBER_LABEL";
       
       @RBEntry("文件名")
       public static final String FILE_NAME_LABEL = "FILE_NAME_LABEL";
       
       @RBEntry("冲突")
       public static final String SEND_TO_PDM_CONFLICT = "SEND_TO_PDM_CONFLICT";
       
       @RBEntry("状况消息")
       public static final String SEND_TO_PDM_STATUS_MESSAGES = "SEND_TO_PDM_STATUS_MESSAGES";
       
       @RBEntry("发送至 PDM")
       public static final String SEND_TO_PDM_TITLE = "50";
       
       @RBEntry("新对象的设置")
       public static final String SEND_TO_PDM_STEP2_LABEL = "51";
       
       @RBEntry("PDM 位置")
       public static final String PDM_LOCATION_LABEL = "52";
      
   /**
    *  Send To PDM Errors
    */
       @RBEntry("未对某些对象指定新位置。\n请设置所有对象的位置，然后重试。")
       public static final String SENDTOPDM_NO_LOCATION_SPECIFIED_FOR_SOME = "53";
       
       @RBEntry("此对象已共享到项目，无法检入到 PDM。")
       public static final String SHARED_CHECKIN_NOT_ALLOWD = "54";
       
   /**
    *  Send To PDM Tool Tips
    */
       @RBEntry("排除")
       public static final String EXCLUDE_OBJ = "55";
       
       @RBEntry("不允许为此对象设置新位置。")
       public static final String SET_LOC_INVALID = "56";
       
       /**
        * The text is identical to that of key 53, SENDTOPDM_NO_LOCATION_SPECIFIED_FOR_SOME, but it
        * is looked up under its own key 57.
        */
       @RBEntry("未对某些对象指定新位置。\n请设置所有对象的位置，然后重试。")
       public static final String DEST_LOC_DOESNT_EXIST = "57";
       
       @RBEntry("设置新位置")
       public static final String SET_OBJ_LOCATION = "58";
       
  /**
    *  Route Messages
    */
       @RBEntry("已成功将对象发送至 PDM: {0}")
       public static final String OBJECTS_CHECKED_IN_MSG = "59";
       
       /**
        * Takes two arguments: {0} is the project and {1} is the object list. The same order
        * applies to key 61 below.
        */
       @RBEntry("已成功将对象检出到项目 {0}: {1}")
       public static final String OBJECTS_CHECKED_OUT_MSG = "60";
       
       @RBEntry("已成功将对象共享到项目 {0}: {1}")
       public static final String OBJECTS_SHARED_MSG = "61";

       /**
        * The text places {1} before {0}, but the indices still fix the argument order. Argument 0
        * is the project and argument 1 is the count, so arguments (ProjA, 5) read as five objects
        * copied to project ProjA. Key 63 uses the same order.
        */
       @RBEntry("已成功将 {1} 个对象复制到项目 {0}")
       public static final String OBJECTS_COPIED_MSG = "62";
       
       @RBEntry("已成功将 {1} 个对象粘贴到项目 {0}")
       public static final String OBJECTS_PASTED_MSG = "63";
       
  /**
    *  Update Project Updates
    */
       @RBEntry("更新项目")
       public static final String UPDATE_PRJ_TITLE = "64";
       
       @RBEntry("更新的版本")
       public static final String UPDATED_VERSION_LABEL = "65";
       
       @RBEntry("项目版本")
       public static final String PROJECT_VERSION_LABEL = "66";
       
       /**
        * Shown by the update-project flow when nothing qualifies for an update;
        * UPDATE_PROJECT_NO_SEEDS_AVAILABLE below covers the case where all accessible objects are
        * already in sync.
        */
       @RBEntry("没有可更新的对象。")
       public static final String NO_OBJECTS_TO_UPDATE = "67";
       
  /**
    *  Set Location Labels
    */
       @RBEntry("设置刷新")
       public static final String SET_REFRESH_LAB = "68";
  
  /**
    * Other Messages
    */
       @RBEntry("此对象已共享到项目，只能更新。")
       public static final String SETLOC_NOT_ALLOWED_FOR_SHARED = "69";
       
       @RBEntry("不允许对项目中已存在的对象执行此操作。")
       public static final String SETLOC_NOT_ALLOWED_FOR_ITEM = "70";
       
       @RBEntry("动态文档")
       public static final String DYNAMIC_DOCUMENTS_VIEW = "71";
       
       @RBEntry("查找...")
       public static final String FIND_BUTTON_LABEL = "72";
       
       @RBEntry("浏览...")
       public static final String BROWSE_BUTTON_LABEL = "73";
       
       @RBEntry("发生未知错误。")
       public static final String SANDBOX_VALIDATION_ERROR = "74";
       
       @RBEntry("下列对象被忽略:")
       public static final String SANDBOX_IGNORE_ITEMS = "75";
       
       /**
        * For keys 76, 77 and 77_1, {0} is the object name and {1} is its number. They follow the
        * list heading under key 75.
        */
       @RBEntry("名称为 \"{0}\"、编号为 \"{1}\" 的对象已共享至项目。")
       public static final String SANDBOX_IGNORE_SHARED_ITEM = "76";
       
       @RBEntry("名称为 \"{0}\"、编号为 \"{1}\" 的对象已检出至项目。")
       public static final String SANDBOX_IGNORE_CHECKEDOUT_ITEM = "77";
       
       /**
        * The key is the string 77_1, which is distinct from 77, so the two messages do not
        * collide.
        */
       @RBEntry("名称为 \"{0}\"、编号为 \"{1}\" 的对象在项目中已避免使用。")
       public static final String SANDBOX_IGNORE_SUPERSEDED_ITEM = "77_1";
       
	//////////////////////////// Add to Project Messages ////////////////////////////
	@RBEntry("确认: 选择了不符合条件的对象。\n选定对象不符合“添加至项目”操作，或您没有访问该对象的权限。请单击“确定”继续，不符合条件的对象将被忽略。")
	public static final String ADD_TO_PROJECT_SOME_VALID_OBJS = "78";

	/**
	 * Messages come in pairs: a 确认 (confirm) text for a mixed selection, where pressing 确定
	 * continues and ignores ineligible objects, and a 失败 (failure) text for when no selected
	 * object qualifies. Key 78 is the confirm half of this pair.
	 */
	@RBEntry("失败: 选择了不符合条件的对象。\n选定对象不符合“添加至项目”的条件，或者您没有权限访问对象。")
	public static final String ADD_TO_PROJECT_ALL_INVALID_OBJS = "79";

	//////////////////////////// Send to PDM Messages ////////////////////////////
	@RBEntry("确认: 选择了不符合条件的对象。\n只有已从 PDM 中检出的可访问对象、或在项目中新建且未关联到任何“避免使用”或“已放弃”对象的可访问对象才符合发送至 PDM 的条件。请单击“确定”继续，不符合条件的对象将被忽略。")
	public static final String SEND_TO_PDM_SOME_VALID_OBJS = "80";

	/**
	 * Failure half of the Send to PDM pair; the eligibility sentence is repeated word for word
	 * from key 80.
	 */
	@RBEntry("失败: 选择了不符合条件的对象。\n只有已从 PDM 中检出的可访问对象、或在项目中新建且未关联到任何“避免使用”或“已放弃”对象的可访问对象才符合发送至 PDM 的条件。")
	public static final String SEND_TO_PDM_ALL_INVALID_OBJS = "81";

	/**
	 * Rejects a selection containing more than one PDM checkout version of the same object, since
	 * only one can be sent at a time.
	 */
	@RBEntry("失败: 选择了不符合条件的对象。\n一次只能向 PDM 发送一个 PDM 检出版本。")
	public static final String CANNOT_SB_CHECKIN_MULTIPLE_ONEOFF_VERSIONS_OF_SAME_OBJECT = "CANNOT_SB_CHECKIN_MULTIPLE_ONEOFF_VERSIONS_OF_SAME_OBJECT";

	/**
	 * Keys 82, 83 and 84 match the three required fields labelled under keys 47, 46 and 48:
	 * number, name and file name.
	 */
	@RBEntry("未对某些对象指定新编号。\n请设置所有对象的编号，然后重试。")
	public static final String SENDTOPDM_NO_NUMBER_SPECIFIED_FOR_SOME = "82";

	@RBEntry("未对某些对象指定新名称。\n请设置所有对象的名称，然后重试。")
	public static final String SENDTOPDM_NO_NAME_SPECIFIED_FOR_SOME = "83";

	@RBEntry("尚对某些对象指定新文件名。\n请设置所有对象的文件名，然后重试。")
	public static final String SENDTOPDM_NO_CAD_FILENAME_SPECIFIED_FOR_SOME = "84";

	/**
	 * Warns that undoing the PDM checkout discards all changes made in the project; keys 86 and 87
	 * are the mixed and all-ineligible forms.
	 */
	@RBEntry("确认: 撤消 PDM 检出。确实要撤消选定对象的 PDM 检出吗? 这会丢失在项目中所做的所有更改。 ")
	public static final String SANDBOX_CONFIRM_UNDO_CHK_OUT_MSG = "85";

	@RBEntry("确认: 选择了不符合条件的对象。\n您希望撤消 PDM 检出不符合条件的选定对象吗? 您将丢失在项目中所作的所有更改。请单击“确定”继续，不符合条件的对象将被忽略。")
	public static final String UNDO_PDM_CHECKOUT_SOME_VALID_OBJS = "86";

	@RBEntry("失败: 选择了不符合条件的对象。只有从 PDM 中检出的可访问对象才符合“撤消 PDM 检出”的条件。")
	public static final String UNDO_PDM_CHECKOUT_ALL_INVALID_OBJS = "87";
	
    /**
     * Key 88 holds a short status phrase rather than a sentence, unlike the messages around it.
     */
    @RBEntry("已从 PDM 检出")
    public static final String WORKS = "88";    
    
    /**
     * Confirm and failure pair for converting shared objects to PDM checkouts; only objects shared
     * from PDM into the project qualify.
     */
    @RBEntry("确认: 选择了不符合条件的对象。\n只有从 PDM 共享到项目的可访问对象才符合转换为 PDM 检出的条件。请单击“确定”继续，不符合条件的对象将被忽略。")
    public static final String CONVERT_TO_PDM_CHECKOUT_SOME_VALID_OBJS = "91";
    
    @RBEntry("失败: 选择了不符合条件的对象。\n只有已从 PDM 共享到项目的可访问对象才符合转换为 PDM 检出的条件。")
    public static final String CONVERT_TO_PDM_CHECKOUT_ALL_INVALID_OBJS = "92";
    
    /**
     * The Remove Share pair is keyed by field name, unlike the numbered pairs above.
     */
    @RBEntry("确认: 选择了不符合条件的对象。\n只有已共享到项目的可访问对象才符合“移除共享”的条件。请单击“确定”继续，不符合条件的对象将被忽略。")
    public static final String REMOVE_SHARE_SOME_VALID_OBJS = "REMOVE_SHARE_SOME_VALID_OBJS";
    
    @RBEntry("失败: 选择了不符合条件的对象。\n只有已共享到项目的可访问对象才符合“移除共享”的条件。")
    public static final String REMOVE_SHARE_ALL_INVALID_OBJS = "REMOVE_SHARE_ALL_INVALID_OBJS";
    
    /**
     * Keys 93 and 94 differ in number: one warns about a single object, the other about several
     * selected CAD documents.
     */
    @RBEntry("移除此该对象的共享可能会导致在应用程序中打开相关对象失败。是否继续?")
    public static final String REMOVE_SHARE_CAD_DOC_CONFIRM_MSG = "93";
    
    @RBEntry("移除选定 CAD 文档的共享可能会导致在应用程序中打开相关对象失败。是否继续?")
    public static final String REMOVE_SHARE_CAD_DOCS_CONFIRM_MSG = "94";
    
    @RBEntry("未作任何选择。")
    public static final String NOTHING_SELECTED = "95";
    
    @RBEntry("您没有执行此操作的权限。")
    public static final String NO_ACCESS_TO_OPERATION = "96";

    @RBEntry("发送至 PDM 集合表")
    public static final String SENDTOPDM_GATHERING_TABLE = "97";
    /**
     * Explains that an outdated shared iteration in the baseline must be updated to the latest
     * iteration before checkout.
     */
    @RBEntry("此对象已共享至这一项目，但基线中的小版本不是最新。在检出此对象前，必须更新至最新的小版本。")
    public static final String OBJECT_IS_OUTDATED_SHARE = "98";
    @RBEntry("不允许粘贴旧版本的该对象 ")
    public static final String ADD_TO_PROJECT_INVALID_OBJ_VERSION = "99";
    
    //////////////////////convert to share messages //////////////////////////////
    @RBEntry("确认: 选择了不符合条件的对象。\n只有检入的“避免使用”对象才能转换为共享对象。单击“确定”继续，不符合条件的对象将被忽略。")
    public static final String CONVERT_TO_SHARE_SOME_VALID_OBJS = "CONVERT_TO_SHARE_SOME_VALID_OBJS";
    
    /**
     * Failure half of the Convert to Share pair; only checked-in superseded (避免使用) objects
     * qualify.
     */
    @RBEntry("失败: 选择了不符合条件的对象。\\n只有检入的“避免使用”对象才能转换为共享对象。")
    public static final String CONVERT_TO_SHARE_ALL_INVALID_OBJS = "CONVERT_TO_SHARE_ALL_INVALID_OBJS";
    
    /**
     * Shares its text with CONVERT_TO_SHARE_OBJ below, under separate keys.
     */
    @RBEntry("转换为共享")
    public static final String CONVERT_TO_SHARE_TITLE = "CONVERT_TO_SHARE_TITLE";
    
    @RBEntry("收集对象")
    public static final String CONVERT_TO_SHARE_TABLE_TITLE = "CONVERT_TO_SHARE_TABLE_TITLE";
    
    @RBEntry("转换为共享")
    public static final String CONVERT_TO_SHARE_OBJ = "CONVERT_TO_SHARE_OBJ";
    
    @RBEntry("选定的操作")
    public static final String SELECTED_ACTION = "SELECTED_ACTION";
    
    @RBEntry("要转换为共享对象的对象无效")
    public static final String CONVERT_TO_SHARE_INVALID_OBJ = "CONVERT_TO_SHARE_INVALID_OBJ";
    
    @RBEntry("没有要转换为共享的对象。")
    public static final String NO_OBJECTS_TO_CONVERT = "NO_OBJECTS_TO_CONVERT";
    
    /**
     * Modified superseded objects and family table instances must stay in the conversion, so
     * excluding them is refused with this text.
     */
    @RBEntry("不能排除已修改的“避免使用”对象和族表实例。")
    public static final String CONVERT_TO_SHARE_INVALID_TO_EXCLUDE = "CONVERT_TO_SHARE_INVALID_TO_EXCLUDE";
    
    @RBEntry("将对象转换为共享对象")
    public static final String CONVERT_TO_SHARE_TASK_NAME = "CONVERT_TO_SHARE_TASK_NAME";
    
    /**
     * {0} receives the list of converted objects.
     */
    @RBEntry ("对象已成功转换并重新共享给项目: {0}")
    public static final String OBJECTS_CONVERTED_MSG = "OBJECTS_CONVERTED_MSG";
    
    /**
     * A warning shown when every accessible object is already in sync with the project filter.
     */
    @RBEntry("警告: 所有可访问对象与项目筛选器同步。")
    public static final String UPDATE_PROJECT_NO_SEEDS_AVAILABLE = "UPDATE_PROJECT_NO_SEEDS_AVAILABLE";
    
   ///////////////////////update share messages /////////////////////////////////////// 
    @RBEntry("确认: 选择了不符合条件的对象。\n只有项目的沙箱基线中的共享对象才可以进行更新。单击“确定”继续，不符合条件的对象将被忽略。")
    public static final String UPDATE_SHARE_SOME_VALID_OBJS = "UPDATE_SHARE_SOME_VALID_OBJS";
    
    /**
     * The failure text requires objects that are out of sync with the project filter, while the
     * confirm text under key UPDATE_SHARE_SOME_VALID_OBJS speaks of shared objects in the sandbox
     * baseline.
     */
    @RBEntry("失败: 选择了不符合条件的对象。\n只有与项目筛选器不同步的共享对象才可以进行更新。")
    public static final String UPDATE_SHARE_ALL_INVALID_OBJS = "UPDATE_SHARE_ALL_INVALID_OBJS";
    
    @RBEntry("更新选定的共享对象")
    public static final String UPDATE_SHARE_TITLE = "UPDATE_SHARE_TITLE";
    
    /**
     * {0} is the object that cannot be converted and {1} is the dependent it requires. For
     * example, (A.prt, B.prt) reads as A.prt not convertible because it needs B.prt.
     */
    @RBEntry("无法将 {0} 转换为共享对象。它需要 {1}。")
    public static final String MUST_CONVERT_MODIFIED_REQUIRED_DEPENDENT = "MUST_CONVERT_MODIFIED_REQUIRED_DEPENDENT";
    
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   /**
    * Labels used in the Send To PDM tables
    */
    
    @RBEntry("收集对象并设置选项")
    public static final String SEND_TO_PDM_STEP1_TABLE_NAME = "SEND_TO_PDM_STEP1_TABLE_NAME"; 
    
    @RBEntry("发送至 PDM 第 2 步")
    public static final String SEND_TO_PDM_STEP2_TABLE_NAME = "SEND_TO_PDM_STEP2_TABLE_NAME"; 
    
    /**
     * Each PRIVATE_CONSTANT_n is keyed by its value, for example ALL or IOP_VERSION_COLUMN, so
     * lookups use those strings and the field names play no part.
     */
    @RBEntry("全部")
    public static final String PRIVATE_CONSTANT_0 = "ALL";
    
    @RBEntry("所有对象")
    public static final String PRIVATE_CONSTANT_1 = "ALL_VIEW_DESC";
    
    @RBEntry("版本")
    public static final String PRIVATE_CONSTANT_2 = "IOP_VERSION_COLUMN";
    
    /**
     * This is the status column named by TOP_STATUS_MESSAGE under key 7.
     */
    @RBEntry("状况")
    public static final String PRIVATE_CONSTANT_3 = "IOP_STATUS_COLUMN";
    
    @RBEntry("上次修改时间")
    public static final String PRIVATE_CONSTANT_4 = "MODIFIED_ON_COLUMN";
    
    @RBEntry("项目名称")
    public static final String PRIVATE_CONSTANT_5 = "PROJECT_COLUMN";
    
    @RBEntry("文件夹路径")
    public static final String PRIVATE_CONSTANT_6 = "FOLDER_COLUMN";
    
    /**
     * Same text as INFO_COLUMN_HEADER below; the two entries are reached through different keys.
     */
    @RBEntry("查看信息")
    public static final String PRIVATE_CONSTANT_7 = "INFO_COLUMN";
    
    @RBEntry("状况图标")
    public static final String PRIVATE_CONSTANT_8 = "ICON_COLUMN";
    
    @RBEntry("操作")
    public static final String PRIVATE_CONSTANT_9 = "IOP_ACTIONS_COLUMN";
    
    @RBEntry("新位置")   
    public static final String SENDTOPDMSTEP2_LOCATION = "SENDTOPDMSTEP2_LOCATION";

    @RBEntry("设置对象属性")
    public static final String SENDTOPDMSTEP2_TABLE_NAME = "SENDTOPDMSTEP2_TABLE_NAME";
   
    /**
     * Names of collection rules: one for dependents and one for the objects the user first
     * selected.
     */
    @RBEntry("依存对象")
    public static final String SEND_TO_PDM_DEPENDANT_COLLECTION_RULE = "SEND_TO_PDM_DEPENDANT_COLLECTION_RULE";

    @RBEntry("初始选定的")
    public static final String SEND_TO_PDM_INITIAL_SEL_COLLECTION_RULE = "SEND_TO_PDM_INITIAL_SEL_COLLECTION_RULE";
   
    /**
     * The prefix takes {0} inside parentheses. The text under
     * SEND_TO_PDM_COLLECTION_RULE_TOOLTIP_TEXT begins with a period and ends with a colon and
     * space, so it reads as a continuation of other text.
     */
    @RBEntry("相关对象 ({0}) -")
    public static final String SEND_TO_PDM_COLLECTION_RULE_TOOLTIP_PREFIX = "SEND_TO_PDM_COLLECTION_RULE_TOOLTIP_PREFIX";
    
    @RBEntry(". 纳入为依存对象: ")
    public static final String SEND_TO_PDM_COLLECTION_RULE_TOOLTIP_TEXT = "SEND_TO_PDM_COLLECTION_RULE_TOOLTIP_TEXT";
    
    @RBEntry("收集规则")
    public static final String SEND_TO_PDM_COLLECTION_RULE = "SEND_TO_PDM_COLLECTION_RULE";
    
    @RBEntry("PDM 位置")
    public static final String SEND_TO_PDM_PDM_LOCATION = "SEND_TO_PDM_PDM_LOCATION";
    
    @RBEntry("存在冲突的 CAD 文档")
    public static final String IDENTITY_CONFLICTS_REPORT_TITLE = "IDENTITY_CONFLICTS_REPORT_TITLE";
    
    /**
     * The report lists project CAD documents for which PDM holds a CAD document with the same file
     * name and the same category.
     */
    @RBEntry("此表格中列出了一些 CAD 文档，对于这些文档所在的项目，PDM 中存在文件名相同且类别相同的 CAD 文档。")
    public static final String IDENTITY_CONFLICTS_REPORT_HELP_MESSAGE = "IDENTITY_CONFLICTS_REPORT_HELP_MESSAGE";
    
    @RBEntry("对象标识")
    public static final String IDENTITY_CONFLICTS_OBJECT_IDENTITY = "IDENTITY_CONFLICTS_OBJECT_IDENTITY";
    
    @RBEntry("等待从 PD 输入")
    public static final String FOUND_CONFLICTS = "FOUND_CONFLICTS";
    
    /**
     * Warns that CAD structures using the project object may fail to open once it is replaced; the
     * \n\n leaves a blank line before the question.
     */
    @RBEntry("警告: 如果用 PDM 对象替换项目对象，则使用项目对象的 CAD 结构在 CAD 应用程序中不能正确打开。\n\n确定要替换选定对象吗?")
    public static final String REPLACE_PROJ_OBJ_CONFIRMATION = "REPLACE_PROJ_OBJ_CONFIRMATION";
    
    /**
     * Confirm and failure pair for replacement; only standalone CAD parts and CAD formats qualify.
     */
    @RBEntry("确认: 选择了不符合条件的对象。\n只有独立的 CAD 部件和 CAD 格式才符合替换条件。请单击“确定”继续，不符合条件的对象将被忽略。")
    public static final String REPLACE_PROJ_OBJ_SOME_INVALID_OBJS = "REPLACE_PROJ_OBJ_SOME_INVALID_OBJS";
    
    @RBEntry("失败: 选择了不符合条件的对象。只有独立的 CAD 部件和 CAD 格式才符合替换条件。")
    public static final String REPLACE_PROJ_OBJ_ALL_INVALID_OBJS = "REPLACE_PROJ_OBJ_ALL_INVALID_OBJS";
    
    @RBEntry("失败: 您没有执行此操作的适当权限。")
    public static final String INSUFFICIENT_PERMISSIONS_MSG = "INSUFFICIENT_PERMISSIONS_MSG";

    /**
     * Keys 547 to 553 cover three identity conflicts with PDM: same file name, same number, and
     * both at once.
     */
    @RBEntry("PDM 中存在一个具有相同文件名的对象。")
    public static final String SEND_TO_PDM_CAD_NAME_CONFLICT = "SEND_TO_PDM_CAD_NAME_CONFLICT";

    @RBEntry("PDM 中已存在一个具有相同编号的对象。")
    public static final String SEND_TO_PDM_NUMBER_CONFLICT = "SEND_TO_PDM_NUMBER_CONFLICT";
    
    @RBEntry("PDM 中存在一个具有相同编号和文件名的对象。")
    public static final String SEND_TO_PDM_NUMBER_CAD_NAME_CONFLICT = "SEND_TO_PDM_NUMBER_CAD_NAME_CONFLICT";

    @RBEntry("您不具有将此对象发送至 PDM 的适当权限")
    public static final String SEND_TO_PDM_IMPROPER_PERMISION = "SEND_TO_PDM_IMPROPER_PERMISION";

    @RBEntry("目标尚未设置。")
    public static final String SEND_TO_PDM_MISSING_DESTINATION = "SEND_TO_PDM_MISSING_DESTINATION";
    
    @RBEntry("失败: 不移除以下所需依存对象的父项，便无法移除这些对象。")
    public static final String SEND_TO_PDM_CANNOT_REMOVE_FROM_TABLE = "SEND_TO_PDM_CANNOT_REMOVE_FROM_TABLE";
    
    /**
     * Takes three arguments: {0} is the file name, {1} the extension found, and {2} the expected
     * one. For example, (a.doc, doc, prt) reads as file a.doc having an invalid extension doc
     * where prt is expected.
     */
    @RBEntry("文件名 \\'{0}\\' 的扩展名 \\'{1}\\' 无效。应为 \\'{2}\\' ")
    public static final String SEND_TO_PDM_INVALID_CAD_NAME_EXTENSION = "SEND_TO_PDM_INVALID_CAD_NAME_EXTENSION";

    /**
     * {0} is the file name that contains more than one period.
     */
    @RBEntry("文件名 \\'{0}\\' 中包含多个 \\'.\\' 字符。")
    public static final String SEND_TO_PDM_CAD_NAME_MULTI_EXTENSION_FOUND = "SEND_TO_PDM_CAD_NAME_MULTI_EXTENSION_FOUND";

    @RBEntry("失败: 未对某些项指定新位置。\\n\\n请为所有对象更正此问题，然后重试。")
    public static final String SEND_TO_PDM_MISSING_DESTINATION_SUMMARY = "SEND_TO_PDM_MISSING_DESTINATION_SUMMARY";
    
    /**
     * Row-level texts such as this one speak of a single item (此项);
     * SEND_TO_PDM_GENERAL_FORM_PROCESSING_ERROR speaks of some items across the form.
     */
    @RBEntry("未找到此项的新位置。\n\n有关详细信息，请查看日志文件。")
    public static final String SEND_TO_PDM_FOLDER_COULD_NOT_BE_DETERMINED = "SEND_TO_PDM_FOLDER_COULD_NOT_BE_DETERMINED";

    @RBEntry("某些项不具有唯一性\\n\\n请为所有对象更正此问题，然后重试。")
    public static final String SEND_TO_PDM_UNIQUENESS_ERROR = "SEND_TO_PDM_UNIQUENESS_ERROR";

    @RBEntry("处理项时出错。\n\n有关详细信息，请查看日志文件。")
    public static final String SEND_TO_PDM_GENERAL_ROW_PROCESSING_ERROR = "SEND_TO_PDM_GENERAL_ROW_PROCESSING_ERROR";

    @RBEntry("处理某些项时出错。\n\n有关详细信息，请查看日志文件。")
    public static final String SEND_TO_PDM_GENERAL_FORM_PROCESSING_ERROR = "SEND_TO_PDM_GENERAL_FORM_PROCESSING_ERROR";

    @RBEntry("“发送至 PDM”操作的项类型无效。")
    public static final String SEND_TO_PDM_INVALID_OBJECT_TYPE = "SEND_TO_PDM_INVALID_OBJECT_TYPE";

    @RBEntry("未找到检出目标文件夹。\n\n有关详细信息，请查看日志文件。")
    public static final String SEND_TO_PDM_FOLDER_NOT_FOUND = "SEND_TO_PDM_FOLDER_NOT_FOUND";

    @RBEntry("查看信息")
    public static final String INFO_COLUMN_HEADER = "INFO_COLUMN_HEADER";
    
    @RBEntry("修改者")
    public static final String MODIFIED_BY_COLUMN_HEADER = "MODIFIED_BY_COLUMN_HEADER";

    /**
     * A notice that the selected objects must all come from the same container for this operation.
     */
    @RBEntry("注意: 选定对象必须来自此操作的同一容器。")
    public static final String NOT_SAME_CONTAINER = "NOT_SAME_CONTAINER";
    
    @RBEntry("移除共享")
    public static final String REMOVE_SHARE_TASK_NAME = "REMOVE_SHARE_TASK_NAME";
    
    /**
     * The Remove Share counterpart of key 1, used when the operation receives no objects.
     */
    @RBEntry("没有为此移除共享操作选择任何对象。")
    public static final String REMOVE_SHARE_NO_OBJECTS = "REMOVE_SHARE_NO_OBJECTS";
    
    /**
     * {0} appears twice and both places take the same first argument, the project. {1} is the list
     * of duplicate names.
     */
    @RBEntry("无法添加一个或多个 WTDocument 或 WTParts 至 {0}，因为其名称和编号在 {0} 中不是唯一。重复名称为: {1}")
    public static final String DUP_NAME_NUMBER_IN_PROJ = "DUP_NAME_NUMBER_IN_PROJ";
}
