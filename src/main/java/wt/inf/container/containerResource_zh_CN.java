package wt.inf.container;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.inf.container.containerResource")
public final class containerResource_zh_CN extends WTListResourceBundle {

   // Common Messages
   /**
    * Operation "{0}" failed.
    */
   @RBEntry("操作:\"{0}\" 失败。")
   public static final String OPERATION_FAILED = "0";

   /**
    * Can't delete container "{0}".
    */
   @RBEntry("无法删除上下文 \"{0}\"。")
   public static final String CANT_DELETE_CONTAINER = "1";

   /**
    * "{0}" can't be contained within "{1}".
    */
   @RBEntry("\"{0}\" 无法包含于 \"{1}\" 内。")
   public static final String CONTAINED_IN_CONTAINER = "2";

   /**
    * "{0}" is not defined as a container class.
    */
   @RBEntry("\"{0}\" 不是一个上下文")
   public static final String NOT_CONTAINER_CLASS = "3";

   // Server messages
   /**
    * The mandatory system container "{0}" could not be found.  This can be tolerated
    * during installation.
    */
   @RBEntry("系统未找到 \"{0}\" 上下文 (若在安装进程，可以继续进行)")
   public static final String CANT_FIND_SYSTEM_CONTAINER = "4";

   /**
    * The system is corrupted: more than one system container of type: "{0}"
    * has been defined.
    */
   @RBEntry("系统损坏: \"{0}\" 上下文已定义多次")
   public static final String MULTIPLE_SYSTEM_CONTAINERS = "5";

   /**
    * Couldn't initialise any "{0}" containers.
    */
   @RBEntry("无法初始化 \"{0}\" 上下文")
   public static final String NO_INIT_CONTAINER = "6";

   /**
    * There were no containers in the query specification.
    */
   @RBEntry("在查询规则内没有上下文")
   public static final String NO_CONTAINERS_QS = "7";

   /**
    * WARNING:  This is a group created for the Windchill system.  Modifying or deleting it
    * may have unpredictable results in Windchill.
    */
   @RBEntry("警告: 为 Windchill 系统创建该组，如果修改或删除它将在 Windchill 内产生不可预见的结果。")
   public static final String DO_NOT_MODIFY = "8";

   /**
    * For container "{0}", the domain "{1}" was not a valid public parent domain.
    */
   @RBEntry("对于 \"{0}\" 上下文，域 \"{1}\" 不是一个有效的公共父域。")
   public static final String BAD_PUBLIC_PARENT = "9";

   /**
    * While changing the public parent domain of container "{0}" to the
    * domain "{1}" an error occured.
    */
   @RBEntry("将上下文 \"{0}\" 的公共父域更改为域 \"{1}\" 时出错。")
   public static final String COULD_NOT_CHANGE_PUBLIC_PARENT = "10";
   
   /**
    * For container "{0}", containers of type "{1}" do not support base domains.
    */
   @RBEntry("在 \"{0}\" 上下文中，\"{1}\" 类型的上下文不支持基础域。")
   public static final String UNSUPPORTED_BASE_DOMAIN_CONTAINER = "11";

   /**
    * For container "{0}", containers of type "{1}" returned the wrong number of
    * base domains.  The number of base domains should be exactly 1, but the
    * actual number was "{2}".
    */
   @RBEntry("在 \"{0}\" 上下文中，\"{1}\" 类型的上下文基础域编号不是预期值。预期值为 1，但实际为 \"{2}\"。")
   public static final String UNEXPECTED_NUMBER_OF_BASE_DOMAINS = "12";

    /**
     * Could not find a container at path: "{0}".
     */
    @RBEntry("找不到上下文路径: \"{0}\"。")
    public static final String NO_CONTAINER_FOR_PATH = "13";

	/**
	 * Could not find container path "{0}" because container class "{1}" could not be found.
	 */
	@RBEntry("找不到上下文路径: \"{0}\"，因为找不到上下文类:\"{1}\"。")
	public static final String CANT_FIND_CONTAINER_CLASS = "14";

	/**
	 * More than one container matched the container path: "{0}".
	 * Please call your administrator.
	 */
	@RBEntry("有多个上下文与下列上下文路径相符: \"{0}\"。请与管理员联系。")
	public static final String NO_UNIQUE_CONTAINER_FOR_PATH = "15";

    /**
     * Only persistent containers may be updated using WTContainerService.changePublicParentDomain.
     * Use WTContainer.setPublicParentDomain to set the property on a new instance.
     */
	 @RBEntry("只有已经创建的容器可以调用 WTContainerService.changePublicParentDomain ，使用 WTContainer.setPublicParentDomain 来设置新实例的属性。")
	 public static final String CHANGE_PUBLIC_PARENT_PERSISTENT_ONLY = "16";

    /**
     * WTContainerService.makePrivate only operates on persisted containers.
     */
    @RBEntry("只有已经创建的容器可以调用 WTContainerService.makePrivate ，使用 WTContainer.setPrivateAccess 来设置新实例的属性。")
    public static final String MAKE_PRIVATE_PERSISTENT_ONLY = "17";

	 /**
	  * WTContainerService.makePublic only operates on persisted containers.
	  */
	 @RBEntry("只有已经创建的容器可以调用  WTContainerService.makePublic ，使用 WTContainer.setPrivateAccess 来设置新实例的属性。")
	 public static final String MAKE_PUBLIC_PERSISTENT_ONLY = "18";

	/**
	 * Could not make container "{0}" public.
	 */
	@RBEntry("无法将上下文 \"{0}\" 设为公用。")
	public static final String COULD_NOT_MAKE_PUBLIC = "19";

	/**
	 * Could not make container "{0}" private.
	 */
	@RBEntry("无法将上下文 \"{0}\" 设为专用。")
	public static final String COULD_NOT_MAKE_PRIVATE = "20";

	/**
	 * WTContainerService.makePrivate not supported for these type of Containers: "{0}"
	 */
	@RBEntry("下列容器不支持 WTContainerService.makePrivate : \"{0}\"")
	public static final String MAKE_PRIVATE_UNSUPPORTED = "21";

	/**
	 * You cannot use WTContainerHelper.setContainer to change the container for a persistent
	 * object.  You tried to set the container for contained object "{0}" to be "{1}".
	 */
	@RBEntry("无法使用 WTContainerHelper.setContainer 来更改持续对象的上下文。您曾试图将所包含对象 \"{0}\" 的上下文设置为 \"{1}\"。")
	public static final String SET_CONTAINER_UNPERSISTED_ONLY = "22";

	/**
	 * You cannot use WTContainerHelper.setPrivateAccess to change the privateAccess
	 * attribute of a persistent container.  You tried to set the privateAccess
	 * attribute of container "{0}" to "{1}".
	 */
	@RBEntry("无法使用 WTContainerHelper.setPrivateAccess 来更改持续上下文的 privateAccess 属性。您曾试图将上下文 \"{0}\" 的 privateAccess 属性设置为 \"{1}\"。")
	public static final String SET_PRIVATE_ACCESS_UNPERSISTED_ONLY = "23";

	/**
	 * You cannot use WTContainerHelper.setPublicParentDomain to change the publicParentDomain
	 * attribute of a persistent container.  You tried to set the public domain
	 * of container "{0}" to be "{1}".
	 */
	@RBEntry("无法使用 WTContainerHelper.setPublicParentDomain 来更改持续上下文的 publicParentDomain 属性。您曾试图将上下文 \"{0}\" 的公共域设置为 \"{1}\"。")
	public static final String SET_PUBLIC_PARENT_UNPERSISTED_ONLY = "24";

    /**
     * Could not find any containers that met the search criteria.
     */
    @RBEntry("未发现发符合搜索条件的上下文对象")
    public static final String NO_CONTAINERS_FOUND = "25";

    /**
     * Could not find a Classic context with path: "{0}".
     */
    @RBEntry("未找到上下文:\"{0}\"")
    public static final String CLASSIC_CONTAINER_NOT_FOUND = "26";

	/**
	 * Cannot mark for delete container object of type "{0}".
	 */
    @RBEntry("无法将类型 \"{0}\" 的上下文对象标记为删除 。")
    public static final String CANNOT_M4D_CONTAINER = "27";

    /**
     * Marking "{0}" for delete failed because there were problems removing
     * some content before marking the container for delete.  The system
     * message is: "{1}".
     */
    @RBEntry("标记上下文 \"{0}\" 的删除时失败，因为删除某些内容时出现问题。系统消息为: \"{1}\"。")
    public static final String M4D_FAILED = "28";

    /**
     * Marking "{0}" for delete failed because there were problems removing
     * some content before marking the container for delete.  The system
     * message is: "{1}".  What's more, a problem also cause that the container
     * can't be recovered. The system message is: "{2}".
     */
    @RBEntry("标记上下文 \"{0}\" 的删除时失败，因为删除某些内容时出现问题。系统消息为: \"{1}\"。此外，还存在某问题导致无法恢复上下文。系统消息为: \"{2}\"。")
    public static final String M4D_AND_ROLLBACK_FAILED = "29";

    /**
     * Subject of the message (failed marking for delete) to be displayed in UI when
     * operaion fails.
     */
    @RBEntry("标记为删除失败")
    public static final String M4D_FAILED_SUBJECT = "30";

    /**
     * Restoring "{0}" failed because there were problems restore
     * some content after recovering the container.  The system
     * message is: "{1}".
     */
    @RBEntry("恢复上下文 \"{0}\" 时失败，因为恢复某些内容时出现问题。系统消息为: \"{1}\"。")
    public static final String RESTORE_FAILED = "31";

    /**
     * Restoring "{0}" failed because there were problems restore
     * some content after recovering the container.  The system
     * message is: "{1}".  What's more, a problem also cause that the container
     * can't be rolled back. The system message is: "{2}".
     */
    @RBEntry("恢复上下文 \"{0}\" 时失败，因为恢复某些内容时出现问题。系统消息为: \"{1}\"。此外，还存在某问题导致无法将上下文回滚到“标记为删除项”状况。系统消息为: \"{2}\"。")
    public static final String RESTORE_AND_ROLLBACK_FAILED = "32";

    /**
     * Subject of the message (restore failed) to be displayed in UI when
     * operaion fails.
     */
    @RBEntry("恢复操作失败")
    public static final String RESTORE_FAILED_SUBJECT = "33";

    /**
     * Empty container operation failed because there were problems removing
     * some content before the container can be empty.  The system message
     * is: "{1}".
     */
    @RBEntry("清空上下文 \"{0}\" 时失败，因为清空某些内容时出现问题。系统消息为: \"{1}\"。")
    public static final String EMPTY_FAILED = "34";

    /**
     * Empty container operation failed because there were problems removing
     * some content before the container can be empty.  The system message
     * is: "{1}".  What's more, a problem also cause that the container
     * can't be rolled back. The system message is: "{2}".
     */
    @RBEntry("清空上下文 \"{0}\" 时失败，因为清空某些内容时出现问题。系统消息为: \"{1}\"。此外，还存在某问题导致无法将上下文回滚到“标记为删除项”状况。系统消息为: \"{2}\"。")
    public static final String EMPTY_AND_ROLLBACK_FAILED = "35";

    /**
     * Subject of the message (empty operation failed) to be displayed in UI when
     * operaion fails.
     */
    @RBEntry("清空操作失败")
    public static final String EMPTY_FAILED_SUBJECT = "36";    

    /**
     * Display name of the default public domain.
     */
    @RBEntry("默认值")
    public static final String DEFAULT_PUBLIC_DOMAIN_DISPLAY = "37";

    /**
     * Domain "{0}" is not a public domain.
     */
    @RBEntry("域 \"{0}\" 不是一个公共域。")
    public static final String NOT_A_PUBLIC_DOMAIN = "38";

    /**
     * Not able to create the CreatorsLink  "{0}" because is not an
     * instance of a WTContainer.
     */
    @RBEntry("无法创建连接  \"{0}\" 的 CreatorsLink ，它不是一个 WTContainer 的实例。")
    public static final String BAD_CREATORS_CLASS = "39";
    
    /**
     * Cannot find container class: "{0}", please call your administrator.
     */
    @RBEntry("系统未找到上下文类 \"{0}\"，请联系管理员。")
    public static final String CANT_FIND_CREATORS_CLASS = "40";
    
    /**
     * Cannot find container class: "{0}" in path: "{1}".
     */
    @RBEntry("在路径 \"{1}\" 中无法找到上下文类 \"{0}\")")
    public static final String CANT_FIND_CONTAINER_CLASS_IN_PATH = "41";
    
    /**
     * Unable to parse path: "{0}".
     */
    @RBEntry("无法解析路径:\"{0}\"")
    public static final String CANT_PARSE_PATH = "42";
    
    /**
     * Invalid domain: "{0}".  Domains must have a single parent, either a Windchill PDM context,
     *  the default organization context, or an exchange context.
     */
    @RBEntry("无效域: \"{0}\"。域必须有一个父域，该父域可在 Windchill PDM 上下文中、默认组织上下文中或交换上下文中")
    public static final String BAD_PARENT_DOMAIN_CLASSIC = "43";

    /**
     * Invalid domain: "{0}".  Domains must have a single parent, either in the parent
     * context or as the direct parent domain of the parent context.
     */
    @RBEntry("无效域: \"{0}\"。域必须有一个父域，该父域可在域本身的上下文中，也可以在其直接父上下文中")
    public static final String BAD_PARENT_DOMAIN = "44";    

    /**
     * Invalid domain: "{0}".  Domain paths must be unique for a domain context.
     */
    @RBEntry("无效域: \"{0}\"。域路径相对于域上下文必须是唯一的。")
    public static final String DOMAIN_PATH_NOT_UNIQUE = "45";    
    
    /**
     * Application error: containers can only be created using the WTContainerService.create api.  Container "{0}" was not created with that api.
     */
    @RBEntry("应用程序错误: 上下文只能使用 WTContainerService.create API 来创建。上下文 \"{0}\" 不是使用此 API 创建的。")
    public static final String MUST_USE_CREATORS_TO_CREATE_A_CONTAINER = "46";    

    /**
     *Only organization members of a master project can SaveAs a project as a new project. 
     *You can export your project as a template or a project file, then import the 
     *saved project information from your file system into a project shell created in your own organization.
     */
    @RBEntry("只有主管项目的组织成员才能将项目另存为新项目。您可以将项目导出为模板或项目文件，然后将保存的项目信息从您的文件系统导入到在您自己的组织中创建的项目壳中。")
    public static final String NO_CREATE_ACCESS_FOR_CONTAINER = "47";    
    
    /**
    *User "{1}" cannot create container of type "{0}" because the parent organization "{2}" for the container is not a subscriber.
    */
   	@RBEntry("用户 \"{1}\" 无法创建类型为 \"{0}\" 的上下文，因为上下文的父组织 \"{2}\" 不是预订者。")
    public static final String NO_CREATE_FOR_NONSUBSCRIBING_ORG = "48";
  
    // Exchange defaults
    /**
     * Name of the exchange container.
     */
    @RBEntry("{0}")
    public static final String EXCHANGE_IDENTITY = "49";

    /**
     * Description of the exchange container.
     */
    @RBEntry("Windchill 系统站点")
    public static final String EXCHANGE_CONTAINER_DESCRIPTION = "50";
    
    /**
     * Name of the Windchill PDM context.
     */
    @RBEntry("Windchill PDM")
    public static final String CLASSIC_CONTAINER_NAME = "51";

    /**
     * The description paired with CLASSIC_CONTAINER_NAME above. It is plain text with no
     * placeholders.
     */
    @RBEntry("Windchill PDM 安装的业务数据上下文。")
    public static final String CLASSIC_CONTAINER_DESCRIPTION = "52";

    /**
     * Plain description text for the site organization context. It takes no arguments.
     */
    @RBEntry("主持本次 Windchill 安装的组织上下文。")
    public static final String SITE_ORG_CONTAINER_DESCRIPTION = "53";
    
    /**
     * A fixed label with no placeholders.
     */
    @RBEntry("安全信息")
    public static final String SECURED_INFORMATION = "54";
    
    /**
     * This message takes three arguments: {0} is the context, {1} the organization and {2} the
     * properties file. A translation may move them within the sentence, but callers bind them by
     * index, so their meanings must not be swapped.
     */
    @RBEntry("必须为上下文 \"{0}\" 配置 Internet 域。要使用上下文的组织对此进行配置，可使用承担者管理器将 internetDomain 属性添加到组织 \"{1}\" 中。或者，也可以在属性文件 \"{2}\" 中指定 internetDomain 属性。")
    public static final String INTERNET_DOMAIN_REQUIRED = "55";

    /**
     * {0} is filled with the organization whose members are the domain's participants.
     */
    @RBEntry("该域的参与者是下列组织的成员:\"{0}\"")
    public static final String ORG_DOMAIN_DESCRIPTION = "56";
    
    /**
     * {0} is the persistent context that was passed where only an unpersisted one is accepted.
     * This is the counterpart of the next message, which covers the opposite case.
     */
    @RBEntry("WTContainerHelper.setRestrictedDirectorySearchScope 只能用于非持续上下文。要针对持续上下文更改此属性，可使用 WTContainerService.changeRestrictedDirectorySearchScope。持续上下文为: \"{0}\"")
    public static final String SET_RESTRICTED_SEARCH_SCOPE_UNPERSISTED_ONLY = "57";

    /**
     * {0} is the unpersisted context that was passed where only a persisted one is accepted.
     */
    @RBEntry("WTContainerService.changeRestrictedDirectorySearchScope 只能用于持续上下文。要将此属性分配给非持续上下文，可使用 WTContainerHelper.setRestrictedDirectorySearchScope。非持续上下文为: \"{0}\"")
    public static final String CHANGE_RESTRICTED_SEARCH_SCOPE_PERSISTED_ONLY = "58";

    /**
     * {0} is the organization and {1} the rejected new value of the field.
     */
    @RBEntry("注意: 受保护的操作。只有站点管理员可以更改一个组织的 \"允许选择整个用户和组\"字段。无法修改组织:\"{0}\"，它带有新值:\"{1}\"。")
    public static final String ONLY_SITE_ADMIN_CAN_CHANGE_RESTRICTED_SEARCH_SCOPE = "59";

    /**
     * {0} is the organization and {1} the organization context that blocks its deletion.
     */
    @RBEntry("无法删除组织 \"{0}\"，因为它与组织上下文 \"{1}\" 关联。")
    public static final String CANT_DELETE_ORG_WITH_CONTAINER = "60";

    /**
     * The arguments appear in reverse order in the sentence: {1} is the parent context and {0} the
     * container type, matching how callers pass them.
     */
    @RBEntry("该用户拥有在  \"{1}\" 内创建类型 \"{0}\" 上下文的权限")
    public static final String CREATORS_GROUP_DESCRIPTION = "61";

   /**
    * The embedded newline, tab and run of spaces are part of the displayed message and align the
    * context and distinguished-name lines; the arguments stay in order, with {0} as the context
    * and {1} as the distinguished name.
    */
   @RBEntry("系统无法更改上下文的标识符，因为存在一个有冲突的目录条目。 \n\t上下文:\"{0}\"\n                          可分辨名称:\"{1}\"")
    public static final String UNABLE_TO_CHANGE_CONTAINER_IDENTITY = "62";

   /**
    * Same layout as the message above. The newline and spaces set the line breaks of the display,
    * with {0} as the context and {1} as the distinguished name.
    */
   @RBEntry("系统无法更改组织的标识符，因为在该目录内已存在一个具有该名称的组织。\n                          上下文:\"{0}\" \n                          可分辨名称:\"{1}\"")
    public static final String UNABLE_TO_CHANGE_ORG_IDENTITY = "63";

   /**
    * The messages prefixed "Windchill On-Demand" take no arguments. Their text is shown exactly as
    * written.
    */
   @RBEntry("Windchill On-Demand: 没有组织可供局部搜索")
    public static final String WOD_NO_ORG_FOR_LOCAL_SEARCH = "64";

   /**
    * A fixed text with no arguments.
    */
   @RBEntry("Windchill On-Demand: 无法解决对组织上下文的参考")
    public static final String WOD_INVALID_ORG_FOR_LOCAL_SEARCH = "65";
   
   /**
    * A fixed text with no arguments.
    */
   @RBEntry("Windchill On-Demand: 参考无法解析到一个应用程序容器或组织容器")
    public static final String WOD_NOT_CONTAINER_REF = "66";

   /**
    * A fixed text with no arguments.
    */
   @RBEntry("Windchill On-Demand: 没有当前用户的组织")
    public static final String WOD_NO_ORG_FOR_USER = "67";
   
   /**
    * A fixed text with no arguments.
    */
   @RBEntry("Windchill On-Demand: 不止一个组织邀请了用户")
    public static final String WOD_MULTIPLE_ORG_USER = "68";
   
   /**
    * A fixed text with no arguments.
    */
   @RBEntry("您不是任何库的成员，并且无法创建存储库。")
    public static final String ERROR_NO_LIBRARYS_NO_CREATE = "69";
   
   /**
    * A fixed text with no arguments.
    */
   @RBEntry("您不是任何产品的成员，并且无法创建产品。")
    public static final String ERROR_NO_PRODUCTS_NO_CREATE = "70";
   
   /**
    * A fixed text with no arguments.
    */
   @RBEntry("Windchill On-Demand: 您不是任何承租者组织的成员，而且您未被邀请参加任何承租者组织。")
    public static final String WOD_SUPPLIER_NOT_INVITED = "71";
   
   /**
    * The key values jump from "71" to "80". Keys are looked up by their string value, not by
    * position, so the gap has no effect. New entries must use a value not already taken in this
    * class.
    */
   @RBEntry("您没有创建项目的权限。")
    public static final String ERROR_NO_PROJECTS_NO_CREATE = "80";
    
    /**
     * A fixed text with no arguments. Its key value follows on from "80" above.
     */
    @RBEntry("您没有创建项目群的权限。")
    public static final String ERROR_NO_PROGRAMS_NO_CREATE = "81";

    /**
     * {0} is the session principal that was refused.
     */
    @RBEntry("仅站点管理员可运行 OrganizationSync。会话承担者为: \"{0}\"")
    public static final String ORG_SYNCH_ADMIN_REQUIRED = "82";
    
   /**
    * {0} is the requested name and {1} the offending character.
    */
   @RBEntry("您无法创建 \"{0}\"，因为该名称含有无效字符 \"{1}\"。")
    public static final String INVALID_CHAR_IN_NAME = "83";
    
   /**
    * A fixed text with no arguments.
    */
   @RBEntry("无法删除产品和库。")
    public static final String CANNOT_DELETE_PROD_LIB = "84";
    
     /**
	 * Localized display name for the ADDITIONAL_CONTEXT_PROVIDERS property.
	 */
     @RBEntry("需要查询的其他搜索库")
    public static final String PRIVATE_CONSTANT_0 = "ADDITIONAL_CONTEXT_PROVIDERS";

    /**
	 * Localized short description for the ADDITIONAL_CONTEXT_PROVIDERS property.
	 */
     @RBEntry("需要为其创建 DirectoryContextProvider 的其他搜索库。")
    public static final String PRIVATE_CONSTANT_1 = "ADDITIONAL_CONTEXT_PROVIDERS_SHORT_DESC";
    
	 /**
	 * Localized long description for the ADDITIONAL_CONTEXT_PROVIDERS property.
	 */
     @RBEntry("其他搜索库，其中每个搜索库在需要查询内容的 LDAP 中都是一个用逗号分隔的可分辨名称。")
    public static final String PRIVATE_CONSTANT_2 = "ADDITIONAL_CONTEXT_PROVIDERS_LONG_DESC";

     /**
      * The same argument {0} fills both placeholders here, so callers pass one value that serves
      * as both the context name and the organization name; keep both references if the text is
      * reworded.
      */
     @RBEntry(" 无法创建组织上下文 {0}，因为指定的组织名称 {0} 已与组织上下文关联。请指定其他名称。")
    public static final String ORG_CONTAINER_ALREADY_EXISTS = "ORG_CONTAINER_ALREADY_EXISTS";
     
    /**
     * Could not create the context because no template named "{0}" was found.
     */
    @RBEntry("无法创建上下文，因为没有找到名称为 \"{0}\" 的模板。")
    public static final String TEMPLATE_NOT_FOUND = "TEMPLATE_NOT_FOUND";
}
