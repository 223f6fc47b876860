/*
 * Maps message keys to Simplified Chinese display text for import and export requests: usage help,
 * property names and descriptions, validation errors, progress logs and not-found reports. Each
 * constant's value is the lookup key, and the text that key returns is the string in its RBEntry
 * annotation, so code refers to the constant and never to the text. Texts with {0}, {1} and so on
 * are patterns: callers fill those slots with arguments in the same order. The class holds no
 * state and no logic, and every member is a compile-time String constant.
 */
package wt.plmservices;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * RBUUID names the base bundle this class belongs to. Under the usual Java naming rule for
 * bundles, the _zh_CN suffix makes it the variant picked for the Simplified Chinese, China locale;
 * keys missing here are looked up in the base bundle.
 */
@RBUUID("wt.plmservices.plmServicesResource")
public final class plmServicesResource_zh_CN extends WTListResourceBundle {
    /**
     * Each pair here is a name entry followed by a _DESC entry that explains it. The name keys
     * (such as this one, IMPORT_ACTION and RULES) keep Latin values, so what is shown matches the
     * identifiers that clients send.
     */
    @RBEntry("GENERALCONNECTIONPROPERTIES ")
	public static final String GENERAL_CONNECTION_PROPERTIES = "GENERAL_CONNECTION_PROPERTIES";
    @RBEntry("常规连接属性")
	public static final String GENERAL_CONNECTION_PROPERTIES_DESC = "GENERAL_CONNECTION_PROPERTIES_DESC";
    
    @RBEntry("内部服务错误")
	public static final String INTERNAL_SERVICE_ERROR = "INTERNAL_SERVICE_ERROR";
    
    /**
     * The {0} slot takes the list of supported import actions. For example, passing the text "A,
     * B" yields the sentence that the supported import actions are A, B.
     */
    @RBEntry("支持的导入操作为: {0}")
	public static final String IMPORT_ACTION_DESC = "IMPORT_ACTION_DESC";
    @RBEntry("ImportAction")
	public static final String IMPORT_ACTION = "IMPORT_ACTION";
    
    @RBEntry("ImportDataProperties")
	public static final String IMPORT_DATA_PROPS = "IMPORT_DATA_PROPS";
    @RBEntry("导入数据属性")
   	public static final String IMPORT_DATA_PROPS_DESC = "IMPORT_DATA_PROPS_DESC";
    
    @RBEntry("ImportRules")
	public static final String RULES = "RULES";
    @RBEntry("用于导入的逗号 (,) 分隔的规则列表")
	public static final String RULES_DESC = "RULES_DESC";
    
    @RBEntry("ContainerPath")
	public static final String CONTAINERPATH = "CONTAINERPATH";
    @RBEntry("要导入给定对象的目标容器路径")
	public static final String CONTAINERPATH_DESC = "CONTAINERPATH_DESC";
    
    /**
     * The field names INVALID_POROPERTY and MISSING_POROPERTY match their keys exactly, so any
     * caller must use this spelling. Renaming the field or the key would break lookups that rely
     * on the other.
     */
    @RBEntry("无效属性 {0}")
    public static final String INVALID_POROPERTY = "INVALID_POROPERTY";
    
    @RBEntry("缺少属性 {0}")
    public static final String MISSING_POROPERTY = "MISSING_POROPERTY";
    
    @RBEntry("无效的导入操作 {0}")
    public static final String INVALID_IMPORT_ACTION = "INVALID_IMPORT_ACTION";
    
    /**
     * The navigator description stays in English. Its example tells the user to give the UFID of
     * main assembly A in an ObjectByUid query and to choose productStructureNavigatorEPM to export
     * the whole structure.
     */
    @RBEntry("Supported Navigators are: {0}. For example if you have EPM Structure with A as main assembly and B as sub assembly then to navigate and export the whole structure provide UFID of object A in ObjectByUid Query and select NavigatorId as: productStructureNavigatorEPM ")    
    public static final String NAVIGATORID_DESC = "NAVIGATORID_DESC";
    
    @RBEntry("NavigatorId")    
   	public static final String NAVIGATORID = "NAVIGATORID";
    
    @RBEntry("ExportDataProperties")
	public static final String EXPORT_DATA_PROPS = "EXPORT_DATA_PROPS";
    
    @RBEntry("导出数据属性")
   	public static final String EXPORT_DATA_PROPS_DESC = "EXPORT_DATA_PROPS_DESC";
    
    @RBEntry("支持的导出操作为: {0}")
	public static final String EXPORT_ACTION_DESC = "EXPORT_ACTION_DESC";
    
    @RBEntry("ExportAction")
	public static final String EXPORT_ACTION = "EXPORT_ACTION";
    
    @RBEntry("根级节点的对象标识符")
	public static final String ROOT_NODE_OID_DESC = "ROOT_NODE_OID_DESC";
    
    @RBEntry("rootNodeOID")
	public static final String ROOT_NODE_OID = "ROOT_NODE_OID";
    
    @RBEntry("exportContentAsURL")
   	public static final String EXPORT_CONTENT_AS_URL = "EXPORT_CONTENT_AS_URL";
    
    /**
     * The text says exportContentAsURL must not be true when exportContentOnly or
     * offlineContentDir is passed. CONTRADICTORY_PROPERTIES_ERROR at the end of the class reports
     * this same rule, so both texts should be changed together.
     */
    @RBEntry("是否以 URL 导出内容。在传递 exportContentOnly 或 offlineContentDir 属性时，不应将此标记设置为“真”。")
   	public static final String EXPORT_CONTENT_AS_URL_DESC = "EXPORT_CONTENT_AS_URL_DESC";
    
    @RBEntry("无效的导出操作 {0}")
    public static final String INVALID_EXPORT_ACTION = "INVALID_EXPORT_ACTION";
    
    @RBEntry("顶级对象类:")
	public static final String TOP_LEVEL_SEARCH_CLASS = "TOP_LEVEL_SEARCH_CLASS";
    
    @RBEntry("无效的导航器 ID {0}")
    public static final String INVALID_NAVIGATOR_ID = "INVALID_NAVIGATOR_ID";
    
    /**
     * The {0} slot takes the query that was rejected. The rest of the text lists the five accepted
     * query types by name, so that list must be edited here if the supported set changes.
     */
    @RBEntry("不支持的 PLMQuery {0}。支持的查询为: ObjectByUidQuery、ObjectsByUidsQuery、ItemQuery、DocumentQuery、GeometricModelQuery")
    public static final String UNSUPPORTED_QUERY = "UNSUPPORTED_QUERY";
    
    @RBEntry("所有内容应在单个 jar 文件中提供")
    public static final String INVALID_CONTENT = "INVALID_CONTENT";
    
     /**
      * The "_WITH_LOGS" variants end with a colon so that log text can follow. The variants
      * without it are complete sentences for when there is no log to show.
      */
     @RBEntry("未导出任何对象。请检查以下导出进程日志:")
        public static final String NO_OBJECT_EXPORTED_MSG_WITH_LOGS = "NO_OBJECT_EXPORTED_MSG_WITH_LOGS";
        
     @RBEntry("未导出任何对象")
        public static final String NO_OBJECT_EXPORTED_MSG = "NO_OBJECT_EXPORTED_MSG";
        
     @RBEntry("导入进程中出现问题。请检查以下导入进程日志:")
        public static final String NO_OBJECT_IMPORTED_MSG_WITH_LOGS = "NO_OBJECT_IMPORTED_MSG_WITH_LOGS";
        
     @RBEntry("导入进程中出现问题。")
        public static final String NO_OBJECT_IMPORTED_MSG = "NO_OBJECT_IMPORTED_MSG";
        
     @RBEntry("找不到 UFID 为 {0} 的对象")
        public static final String OBJECT_NOT_FOUND = "OBJECT_NOT_FOUND";
        
     @RBEntry("找到了对象")
        public static final String OBJECT_FOUND = "OBJECT_FOUND";
        
     @RBEntry("创建了临时目录")
        public static final String TEMP_DIRECTORY_MSG = "TEMP_DIRECTORY_MSG";
        
     @RBEntry("导出状况")
        public static final String EXPORT_STATUS = "EXPORT_STATUS";
        
     @RBEntry("发送内容")
        public static final String CONTENT_MSG = "CONTENT_MSG";
        
     @RBEntry("在导出数据中")
        public static final String EXPORT_DATA_MSG = "EXPORT_DATA_MSG";
        
     @RBEntry("ExportAPIUsage")
        public static final String EXPORT_API_USAGE = "EXPORT_API_USAGE";
        
     /**
      * This is the usage help for export, kept in English. It explains that ObjectByUID needs a
      * root UFID plus a navigator id, that ObjectByUIDs takes a list of UFIDs and no navigator id,
      * and that Item, Document and GeometricModel queries need a number or name plus an
      * organization path property.
      */
     @RBEntry("export_data api takes PLMQuery and list of PLM properties as input. Supported queries are : ObjectByUIDQuery, ObjectByUIDsQuery, ItemQuery, DocumentQuery, GeometricModelQuery. To use ObjectByUID query, Client should provide root object UFID in ObjectByUID query and one of the navigator id to navigate through structure of this node.\n To use ObjectByUIDs query client should provide list of object UFIDs in ObjectbyUIDs query. In this case navigatorId should not be passed. \n To use ItemQuery,DocumentQuery or GeometricModelQuery client should provide number or name in respective query and should pass path of Organization for object as PLMProperty ")  
        public static final String EXPORT_API_DESC = "EXPORT_API_DESC";
    
     @RBEntry("找到了附件:")
        public static final String ATTACHMENTS_MSG = "ATTACHMENTS_MSG";
     
     @RBEntry("ImportAPIUsage ")
         public static final String IMPORT_API_USAGE = "IMPORT_API_USAGE";
     
     @RBEntry("此 API 将 PLMContainer 对象和 PLM 属性的列表视为输入。要发送即将导入对象的内容，应将其封装为 Jar 文件，并附加到 SOAP 消息中。")    
     public static final String IMPORT_API_DESC = "IMPORT_API_DESC";
	
	 @RBEntry("提供了 ObjectByUIDQuery，因此将检查导航器 ID")
		public static final String OBJECT_BY_UID_QUERY_MSG = "OBJECT_BY_UID_QUERY_MSG";	
 
	 @RBEntry("提供了 ObjectByUIDsQuery ，因此将忽略导航器 ID")
		public static final String OBJECT_BY_UIDS_QUERY_MSG = "OBJECT_BY_UIDS_QUERY_MSG";
	 
	 @RBEntry("未提供要导出的对象的 UFID")
		public static final String INVALID_ROOT_NODE_UFID = "INVALID_ROOT_NODE_UFID";
		
	 @RBEntry("提供了 ItemQuery，因此将按编号和组织进行搜索")
			public static final String ITEMQUERY_MSG = "ITEMQUERY_MSG";
			
	 @RBEntry("OrgPath")
		public static final String ORGPATH = "ORGPATH";
			
	 @RBEntry("ContainerOid")
		public static final String CONTAINEROID = "CONTAINEROID";
			
	 @RBEntry("要搜索的对象的组织路径。如果是 ItemQuery、DocumentQuery 或 GeometricModelQuery，则需要此属性")
			public static final String ORGPATH_DESC = "ORGPATH_DESC";
			
	 /**
	  * The field name differs from its key: NUMBER_PROVIDED resolves to the key "ITEM_NUMBER".
	  * Looking up "NUMBER_PROVIDED" as a literal string would not find this entry.
	  */
	 @RBEntry("提供的编号: {0}")
			public static final String NUMBER_PROVIDED = "ITEM_NUMBER";
			
	 @RBEntry("提供的名称: {0}")
			public static final String NAME_PROVIDED = "NAME_PROVIDED";
	 
	 @RBEntry("提供的版本: {0}")
		public static final String VERSION_PROVIDED = "VERSION_PROVIDED";
			
	 @RBEntry("对象类: {0}")
			public static final String OBJECT_CLASS = "OBJECT_CLASS";
			
	 @RBEntry("无效的组织路径: {0}")
			public static final String INVALID_ORG_PATH = "INVALID_ORG_PATH";
			
	 /**
	  * The four slots are, in order, number {0}, name {1}, version {2} and context {3}. For
	  * example, the arguments ("100", "Bracket", "A.1", "/Org") name object 100, called Bracket,
	  * at version A.1, in context /Org.
	  */
	 @RBEntry("在上下文 {3} 中未找到编号为: {0}、名称为: {1} 以及版本为: {2} 的对象。")
			public static final String OBJECT_NOT_FOUND_WITH_NUMBER_NAME = "OBJECT_NOT_FOUND_WITH_NUMBER_NAME";
	 
	 /**
	  * This variant adds a file name, so the slots shift: file name is {2}, version is {3} and
	  * context is {4}. Callers therefore pass five arguments, not four.
	  */
	 @RBEntry("在上下文 {4} 中未找到编号为: {0}、名称为: {1}、文件名为: {2} 以及版本为: {3} 的对象。")
		public static final String OBJECT_NOT_FOUND_WITH_NUMBER_NAME_FILENAME = "OBJECT_NOT_FOUND_WITH_NUMBER_NAME_FILENAME";
			
	 @RBEntry("输入类属查询")
			public static final String GENERICQUERY_MSG = "GENERICQUERY_MSG";
			
	 @RBEntry("提供了 DocumentQuery，因此将按编号和组织进行搜索")
			public static final String DOCUMENTQUERY_MSG = "DOCUMENTQUERY_MSG";
			
	 @RBEntry("查询中未提供编号和名称。应至少提供其中一项")
			public static final String INVALID_NUMBER_NAME = "INVALID_NUMBER_NAME";
			
	 @RBEntry("查询中未提供编号、名称或文件名。应至少提供其中一项")
			public static final String INVALID_NUMBER_NAME_FILENAME = "INVALID_NUMBER_NAME_FILENAME";
	 
	 @RBEntry("查询中提供的编号: {0}")
			public static final String NUMBER_MSG = "NUMBER_MSG";
	 
	 @RBEntry("查询中提供的名称: {0}")
			public static final String NAME_MSG = "NAME_MSG";
			
	 @RBEntry("容器 {0} 的名称空间为 {1}")
			public static final String NAMESPACE_MSG = "NAMESPACE_MSG";	
	 
	 @RBEntry("提供了 GeometricModelQuery，因此将按编号/名称和组织进行搜索")
			public static final String GEOMETRIC_MODEL_QUERY_MSG = "GEOMETRIC_MODEL_QUERY_MSG";
	
			
	 @RBEntry("修订版本 ID:  {0}")
			public static final String REVISION_ID_MSG = "REVISION_ID_MSG";
			
	 @RBEntry("小版本 ID:  {0}")
			public static final String ITERATION_ID_MSG = "ITERATION_ID_MSG";
			
	 /**
	  * The value is a resource path, not display text, so a lookup of this key returns the path
	  * itself.
	  */
	 @RBEntry("wt/plmServices/searchObjects.xml")
			public static final String SEARCH_OBJECT_TASK_PATH = "SEARCH_OBJECT_TASK_PATH";
			
	 /**
	  * NUMBER, NAME, CADNAME, TYPE, REVISION_ID and ITERATION_ID have attribute-style names as
	  * their values, not translated words. Changing any of them changes the name that callers
	  * receive.
	  */
	 @RBEntry("number")
			public static final String NUMBER = "NUMBER";
			
	 @RBEntry("name")
			public static final String NAME = "NAME";
	 
	 @RBEntry("CADName")
		public static final String CADNAME = "CADNAME";
		
	 @RBEntry("TYPE")
		public static final String TYPE = "TYPE";
			
	 @RBEntry("revisionId")
			public static final String REVISION_ID = "REVISION_ID";
			
	 @RBEntry("iterationId")
			public static final String ITERATION_ID = "ITERATION_ID";
			
	 /**
	  * The group_out and objects values are plain tokens, not sentences. GROUP_OUT_TAG and
	  * GROUP_OUT_NAME return them unchanged for this locale.
	  */
	 @RBEntry("group_out")
			public static final String GROUP_OUT_TAG = "GROUP_OUT_TAG";
			
	 @RBEntry("objects")
			public static final String GROUP_OUT_NAME = "GROUP_OUT_NAME";
			
	 @RBEntry("PLM_FORMAT") 
			public static final String PLM_FORMAT = "PLM_FORMAT";
			
	 @RBEntry("映射到项类的对象为: {0}")
			public static final String PLM_MAPPED_ITEM_WINDCHILL_TAGS = "PLM_MAPPED_ITEM_WINDCHILL_TAGS";
			
	 @RBEntry("映射到文档类的对象为: {0}")
			public static final String PLM_MAPPED_DOCUMENT_WINDCHILL_TAGS = "PLM_MAPPED_DOCUMENT_WINDCHILL_TAGS";
			
	 @RBEntry("映射到几何模型类的对象为: {0}")
			public static final String PLM_MAPPED_GEOMETRIC_MODEL_WINDCHILL_TAGS = "PLM_MAPPED_GEOMETRIC_MODEL_WINDCHILL_TAGS";
 
	 @RBEntry("没有任何 Windchill 对象映射到项")
			public static final String NO_TAG_FOR_ITEM = "NO_TAG_FOR_ITEM";
			
	 @RBEntry("没有任何 Windchill 对象映射到文档")
			public static final String NO_TAG_FOR_DOCUMENT = "NO_TAG_FOR_DOCUMENT";
			
	 @RBEntry("没有任何 Windchill 对象映射到几何模型")
			public static final String NO_TAG_FOR_GEOMETRIC_MODEL = "NO_TAG_FOR_GEOMETRIC_MODEL";
			
	 /**
	  * INSTANCE_TAG returns the token supporting-adapter. INSTANCE_MSG, which follows, puts the
	  * adapter that was found into slot {0}.
	  */
	 @RBEntry("supporting-adapter")
			public static final String INSTANCE_TAG = "INSTANCE_TAG";
			
	 @RBEntry("找到的适配器: {0}")
			public static final String INSTANCE_MSG = "INSTANCE_MSG";
	 
	 @RBEntry("提供的无效版本 ID: {0}")
	        public static final String INVALID_VERSION_ID = "INVALID_VERSION_ID";
	 
	 /**
	  * The offlineContentDir name is paired with OFFLINE_CONTENT_LOG. That log's {0} slot takes
	  * the folder name that is created under the temp folder to hold the content jar.
	  */
	 @RBEntry("offlineContentDir")
		public static final String OFFLINE_CONTENT_DIR_NAME = "OFFLINE_CONTENT_DIR_NAME";
	 
	 @RBEntry("内容的存储目录名称。如果用户打算离线下载内容，则应提供此属性。")
	        public static final String OFFLINE_CONTENT_DIR_NAME_DESC = "OFFLINE_CONTENT_DIR_NAME_DESC";
	 
	 @RBEntry("找到了 offlineContentDir 属性。以名称 {0} 在 temp 文件夹中创建一个目录并将内容的 jar 文件存储到其中。")
	        public static final String OFFLINE_CONTENT_LOG = "OFFLINE_CONTENT_LOG";
	    
	 @RBEntry("exportContentOnly")
	    public static final String EXPORT_CONTENT_ONLY = "EXPORT_CONTENT_ONLY";
	 
	 @RBEntry("用于指示是否只导出内容的标志。")
	    public static final String EXPORT_CONTENT_ONLY_DESC = "EXPORT_CONTENT_ONLY_DESC";
	 
	 /**
	  * This error stays in English and takes no arguments. It reports a true exportContentAsURL
	  * combined with either exportContentOnly or offlineContentDir.
	  */
	 @RBEntry("exportContentAsURL property is not allowed with value true when either exportContentOnly or offlineContentDir property is set.")
	 public static final String CONTRADICTORY_PROPERTIES_ERROR = "CONTRADICTORY_PROPERTIES_ERROR";
}
