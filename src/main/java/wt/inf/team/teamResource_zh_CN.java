/*
 * Supplies Simplified Chinese message text for the team, role, group, invitation and shared-team
 * code in this package. Each public constant's value is a lookup key, and the RBEntry annotation
 * on it holds the localized text for that key. Callers refer to a message through the constant
 * name rather than the raw key. Indexed placeholders such as {0} and {1} inside the text are slots
 * for arguments supplied where the message is used. The class has no methods and no mutable state.
 */
package wt.inf.team;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The identifier names the base bundle that this zh_CN class localizes. It equals the package plus
 * the class name without its locale suffix, which follows the usual resource-bundle naming
 * convention for locale variants.
 */
@RBUUID("wt.inf.team.teamResource")
public final class teamResource_zh_CN extends WTListResourceBundle {
	/**
	 * wt.inf.team.AdhockRoleGroupFactoryManager errors..
	 **/
	@RBEntry("上下文团队名称不能为空，请输入一个上下文团队名称，再试一次。")
	public static final String INVALID_CONTAINER_TEAM_NAME = "0";

	/**
	 * Keys are decimal strings, but they do not follow source order; 80 and 81 sit between 11 and
	 * 12. Any new entry must take a key that no other constant in the bundle already uses, or two
	 * messages would collide on one lookup.
	 */
	@RBEntry("该上下文团队的管理域无效，选择一个有效的管理域，再试一次。")
	public static final String INVALID_CONTAINER_TEAM_DOMAIN = "1";

	/**
	 * The escaped quotes put literal double quotes around the group name that fills {0}.
	 */
	@RBEntry("未找到必需的组 \"{0}\" 。请与管理员联络，纠正错误。")
	public static final String GROUP_NOT_FOUND = "2";

	/**
	 * Two arguments are expected: {0} is the role name, and {1} is the context name, each shown in
	 * quotes.
	 */
	@RBEntry("\"{0}\" 角色必须有至少一个参与者，针对上下文: \"{1}\"。")
	public static final String MANAGER_REQUIRED = "3";

	/**
	 * {0} receives the object; the text says the context team cannot be set once the object is
	 * already persistent.
	 */
	@RBEntry("不能设置上下文团队，因为对象 {0} 已经是持续的。")
	public static final String CANT_SET_CT_WHEN_PERSISTENT = "4";

	/**
	 * The text is a bare prefix ending in a colon with no placeholder, so the caller appends
	 * whatever follows it.
	 */
	@RBEntry("副本:")
	public static final String COPY_OF = "5";

	/**
	 * wt.inf.team.containerTeamManager errors..
	 **/
	@RBEntry("LoadContextTeam:在{0}中检测到错误，检查方法服务器日志。")
	public static final String LOAD_EXCEPTION = "6";

	/**
	 * {0} is the state that the text rejects for inactivating a project.
	 */
	@RBEntry("{0} 状态对于钝化一个项目不是有效的。")
	public static final String INVALID_INACTIVATE_STATE = "7";

	/**
	 * {0} is the rejected role name, and {1} is the list of forbidden characters shown to the
	 * user.
	 */
	@RBEntry("{0} 角色名无效。角色名不能含有任何下列字符:  {1}")
	public static final String INVALID_CHARACTERS_IN_ROLE_NAME = "8";

	@RBEntry("该上下文的 LDAP 树型被中断了，请与管理员联络，纠正这个问题。")
	public static final String LDAP_CONFIGURATION_ERROR = "9";

	/**
	 * A fixed warning with no placeholders: the group was created for the system, and changing or
	 * deleting it has unpredictable effects.
	 */
	@RBEntry("警告: 为 Windchill 系统创建该组，如果修改或删除它将在 Windchill 内产生不可预见的结果。")
	public static final String DO_NOT_MODIFY = "10";

	/**
	 * wt.inf.team.RequireNoCheckedOutDecorator errors..
	 **/
	@RBEntry("因为在上下文 {1} 内有检出对象，所以无法取代用户 {0}。")
	public static final String CO_OBJECTS = "11";

	/**
	 * This differs from the key 11 text only in its verb: it reports a removal rather than a
	 * replacement. {0} is the user and {1} is the context.
	 */
	@RBEntry("因为在上下文 {1} 内有检出对象，所以无法删除用户 {0}。")
	public static final String CO_OBJECTS_REMOVE = "80";

	/**
	 * wt.inf.team.RequireNoCheckoutCONUserInterceptor errors..
	 **/
	@RBEntry("无法移除用户 {0}，因为他们是以下上下文的 {1} 的活动成员。")
	public static final String CANT_REMOVE_USER = "81";

	/**
	 * wt.inf.team.RequireNoCheckoutCONUserInterceptor misc..
	 **/
	@RBEntry("所有成员")
	public static final String PRIVATE_CONSTANT_0 = "MEMBERS";

	/**
	 * These keys are words rather than numbers. Their values are the lookup keys, so renaming a
	 * constant is harmless, but changing its value string is not.
	 */
	@RBEntry("团队成员")
	public static final String PRIVATE_CONSTANT_1 = "teamMembers";

	@RBEntry("访客")
	public static final String PRIVATE_CONSTANT_2 = "GUEST";

	@RBEntry("已邀请")
	public static final String PRIVATE_CONSTANT_3 = "INVITED";

	/**
	 * CTRoleTypeRB errors..
	 **/
	@RBEntry("不能设置 ' 要求确认' 属性， {0} 已经持续化。")
	public static final String CANT_SET_REQ_CONFIRM_WHEN_PERSISTENT = "12";

	@RBEntry("不能设置 ' 发送邀请信息' 属性， {0} 已经持续化。")
	public static final String CANT_SET_SEND_INVITE_WHEN_PERSISTENT = "13";

	@RBEntry("不能设置 '用户可以配置访问' 属性， {0} 已经持续化。")
	public static final String CANT_SET_CONFIG_ACCESS_WHEN_PERSISTENT = "14";

	/**
	 * Invitations Message Resources.
	 **/
	@RBEntry("无")
	public static final String INVITE_NONE = "31";

	/**
	 * This text is a date pattern rather than a sentence: yyyy is the year, MM the month, dd the
	 * day, and z the time-zone name. The comma and the two spaces are kept literally in the
	 * output.
	 */
	@RBEntry("yyyy/MM/dd,  z")
	public static final String INVITE_DATE_FORMAT = "32";

	/**
	 * {0} is the inviter, and {1} and {2} together name the context being joined.
	 */
	@RBEntry("{0} 已邀请您到 {1}  {2} 。")
	public static final String INVITE_CONTAINER_MESSAGE = "33";

	/**
	 * {0} and {1} fill the registration page reference in the sentence telling the invitee to
	 * register before joining.
	 */
	@RBEntry("在参加之前，必须通过页面 {0} 至{1} 来注册。")
	public static final String INVITE_REGISTER_MESSAGE = "34";

	@RBEntry("注册")
	public static final String INVITE_REGISTER = "35";

	@RBEntry("邀请 - {0}")
	public static final String INVITATION_SUBJECT = "36";

	@RBEntry("替换邀请 - {0}")
	public static final String INVITATION_REPLACEUSER_SUBJECT = "37";

	@RBEntry("参加 {0}")
	public static final String INVITE_JOIN_CONTAINER = "38";

	@RBEntry("Windchill 邀请")
	public static final String INVITE_TITLE = "39";

	/**
	 * The label takes the context type through {0}, so one entry serves every kind of container.
	 */
	@RBEntry("{0}名称:")
	public static final String INVITE_CONTAINER_NAME_LABEL = "40";

	@RBEntry("开始日期:")
	public static final String INVITE_START_DATE_LABEL = "41";

	@RBEntry("{0} 所有者:")
	public static final String INVITE_CONTAINER_OWNER_LABEL = "42";

	@RBEntry("估计结束日期:")
	public static final String INVITE_EST_END_DT_LABEL = "43";

	@RBEntry("主持 {0}:")
	public static final String INVITE_HOST_CONTAINER_LABEL = "44";

	@RBEntry("您的角色:")
	public static final String INVITE_YOUR_ROLE_LABEL = "45";

	@RBEntry("{0} 说明:")
	public static final String INVITE_CONTAINER_DESC_LABEL = "46";

	/**
	 * Replace Invitations Message Resources.
	 **/
	@RBEntry("{0} 已邀请您替代 {2} {3} 中的 {1} 。")
	public static final String INVITATION_REPLACEUSER_MESSAGE = "47";

	/**
	 * This title pairs with the key 47 message, which uses four arguments: {0} is the inviter, {1}
	 * the replaced user, and {2} with {3} the context.
	 */
	@RBEntry("Windchill 替换邀请")
	public static final String INVITE_REPLACEUSER_TITLE = "48";

	/**
	 *  CT.java
	 **/
	@RBEntry(" 在{1} 位置，{0}用于生命周期。下列使用必须要在完成删除之前移除:{2}")
	public static final String DELETE_CT_IS_IN_USE = "49";

	/**
	 * InvitationsHelper
	 **/
	@RBEntry(",")
	public static final String IDENTITY_STRING_DELIMITER = "50";

	/**
	 * DefaultRoleGroup
	 **/
	@RBEntry("参加该上下文和执行该角色的用户。基于上下文成员资格，该组被自动更新。")
	public static final String DEFAULT_ROLE_GROUP_DESCRIPTION = "51";

	/**
	 * ProjectRoleGroup
	 **/
	@RBEntry("参加该项目和执行该角色的用户。基于容器成员资格，该组被自动更新。")
	public static final String PROJECT_ROLE_GROUP_DESCRIPTION = "52";

	/**
	 * ProductRoleGroup
	 **/
	@RBEntry("参加该产品和执行该角色的用户。基于容器成员资格，该组被自动更新。")
	public static final String PRODUCT_ROLE_GROUP_DESCRIPTION = "53";

	/**
	 * LibraryRoleGroup
	 **/
	@RBEntry("参加该存储库和执行该角色的用户。基于存储库成员资格，该组被自动更新。")
	public static final String LIBRARY_ROLE_GROUP_DESCRIPTION = "54";

	/**
	 * DefaultOrgGroup
	 **/
	@RBEntry("参加该上下文的用户，来自命名的组织。基于上下文成员资格，该组被自动更新。")
	public static final String DEFAULT_ORG_GROUP_DESCRIPTION = "55";

	/**
	 * ProjectOrgGroup
	 **/
	@RBEntry("参加该项目的用户，来自命名的组织。基于项目成员资格，该组被自动更新。")
	public static final String PROJECT_ORG_GROUP_DESCRIPTION = "56";

	/**
	 * ProductOrgGroup
	 **/
	@RBEntry("参加该产品的用户，来自命名的组织。基于产品成员资格，该组被自动更新。")
	public static final String PRODUCT_ORG_GROUP_DESCRIPTION = "57";

	/**
	 * LibraryOrgGroup
	 **/
	@RBEntry("参加该存储库的用户，来自命名的组织。基于存储库成员资格，该组被自动更新。")
	public static final String LIBRARY_ORG_GROUP_DESCRIPTION = "58";

	/**
	 * DefaultGuestGroup
	 **/
	@RBEntry("该组在不要求成员资格的情况下，授予此上下文读取权限。该组将根据上下文成员资格自动更新。")
	public static final String DEFAULT_GUEST_GROUP_DESCRIPTION = "59";

	/**
	 * ProjectGuestGroup
	 **/
	@RBEntry("该组在不要求成员资格的情况下，授予此项目读取权限。该组将根据项目成员资格自动更新。")
	public static final String PROJECT_GUEST_GROUP_DESCRIPTION = "60";

	/**
	 * ProductGuestGroup
	 **/
	@RBEntry("该组在不要求成员资格的情况下，授予此产品读取权限。该组将根据产品成员资格自动更新。")
	public static final String PRODUCT_GUEST_GROUP_DESCRIPTION = "61";

	/**
	 * LibraryGuestGroup
	 **/
	@RBEntry("该组在不要求成员资格的情况下，授予此存储库读取权限。该组会根据存储库成员资格自动更新。")
	public static final String LIBRARY_GUEST_GROUP_DESCRIPTION = "62";

	/**
	 * TeamGuestGroup
	 **/
	@RBEntry("该组在不要求成员资格的情况下，授予读取权限。该组由团队界面管理。")
	public static final String TEAM_GUEST_GROUP_DESCRIPTION = "63";

	/**
	 * DefaultUsersGroup
	 **/
	@RBEntry(" 所有用户都被添加至该上下文。基于上下文成员资格，该组被自动更新。")
	public static final String DEFAULT_USERS_GROUP_DESCRIPTION = "64";

	/**
	 * ProjectUsersGroup
	 **/
	@RBEntry(" 所有用户都被添加至该项目。基于项目成员资格，该组被自动更新。")
	public static final String PROJECT_USERS_GROUP_DESCRIPTION = "65";

	/**
	 * ProductUsersGroup
	 **/
	@RBEntry(" 所有用户都被添加至该产品。基于产品成员资格，该组被自动更新。")
	public static final String PRODUCT_USERS_GROUP_DESCRIPTION = "66";

	/**
	 * LibraryUsersGroup
	 **/
	@RBEntry(" 所有用户都被添加至该存储库。基于存储库成员资格，该组被自动更新。")
	public static final String LIBRARY_USERS_GROUP_DESCRIPTION = "67";

	/**
	 * DefaultMyPageQueryableGroup
	 **/
	@RBEntry("在上下文列表上看到该上下文的用户。基于上下文成员资格，该组被自动更新。")
	public static final String DEFAULT_MYPAGEQUERYABLE_GROUP_DESCRIPTION = "68";

	/**
	 * ProjectMyPageQueryableGroup
	 **/
	@RBEntry("在项目列表上看到该项目的用户。基于项目成员资格，该组被自动更新。")
	public static final String PROJECT_MYPAGEQUERYABLE_GROUP_DESCRIPTION = "69";

	/**
	 * ProductMyPageQueryableGroup
	 **/
	@RBEntry("在产品列表上看到该产品的用户。基于产品成员资格，该组被自动更新。")
	public static final String PRODUCT_MYPAGEQUERYABLE_GROUP_DESCRIPTION = "70";

	/**
	 * LibraryMyPageQueryableGroup
	 **/
	@RBEntry("在存储库列表上看到该存储库的用户。基于存储库成员资格，该组被自动更新。")
	public static final String LIBRARY_MYPAGEQUERYABLE_GROUP_DESCRIPTION = "71";

	/**
	 * DefaultInvitedGroup
	 **/
	@RBEntry("在该上下文内的所有用户都已接收一个邀请。基于上下文成员资格，该组被自动更新。")
	public static final String DEFAULT_INVITED_GROUP_DESCRIPTION = "72";

	/**
	 * ProjectInvitedGroup
	 **/
	@RBEntry("在该项目内的所有用户都已接收一个邀请。基于项目成员资格，该组被自动更新。")
	public static final String PROJECT_INVITED_GROUP_DESCRIPTION = "73";

	/**
	 * ProductInvitedGroup
	 **/
	@RBEntry("在该产品内的所有用户都已接收一个邀请。基于产品成员资格，该组被自动更新。")
	public static final String PRODUCT_INVITED_GROUP_DESCRIPTION = "74";

	/**
	 * LibraryInvitedGroup
	 **/
	@RBEntry("在该存储库内的所有用户都已接收一个邀请。基于存储库成员资格，该组被自动更新。")
	public static final String LIBRARY_INVITED_GROUP_DESCRIPTION = "75";

	/**
	 * WT Org Decorator Error
	 **/
	@RBEntry("无法将其他组织的用户添加到团队中。")
	public static final String WOD_CROSS_ORG_PARTICIPATION_PROHIBITED = "76";

	/**
	 * A fixed refusal with no placeholders, used when a supplier user already belongs to another
	 * multi-tenant organization.
	 */
	@RBEntry("供应商组织的用户已受邀参加另一个多承租者组织，因此不能再接受本组织邀请。")
	public static final String WOD_SUPPLIER_USER_IN_OTHER_ORG = "77";

	/**
	 * ProgramSoftContainer
	 **/
	@RBEntry("项目群")
	public static final String PROGRAM_SOFT_CONTAINER_NAME = "78";

	/**
	 * Shared team Message Resources.
	 **/
	@RBEntry("{0} 邀请您到共享团队 {1}。")
	public static final String SHARED_TEAM_INVITE_MESSAGE = "79";

	/**
	 * Unlike key 47, this shared-team variant needs only three arguments, because a shared team is
	 * named by {2} alone.
	 */
	@RBEntry("{0} 邀请您替换共享团队 {2} 中的 {1}。")
	public static final String SHARED_TEAM_INVITATION_REPLACEUSER_MESSAGE = "82";

	@RBEntry("无法删除共享团队，因为其他容器仍在使用该团队。")
	public static final String SHARED_TEAM_IN_USE = "83";

	/**
	 * {0} is the team name and {1} is the organization context; both are quoted with escaped
	 * double quotes.
	 */
	@RBEntry("名为 \"{0}\" 的共享团队已经存在，位于组织上下文 \"{1}\" 中。")
	public static final String SHARED_TEAM_ALREADY_EXISTS = "84";

	/**
	 * The text names the -CONT_PATH command-line argument literally, so it must match the option
	 * that the loader actually reads. {0} receives the offending value.
	 */
	@RBEntry("必须使用 -CONT_PATH 命令行参数来提供组织上下文路径: {0}")
	public static final String ORG_CONTAINER_REQUIRED = "85";

	/**
	 * {0} is the role and {1} is the context; this entry is distinct from key 3, which reports a
	 * role left without participants.
	 */
	@RBEntry("无法为上下文 \"{1}\" 删除 \"{0}\" 角色。")
	public static final String MANAGER_ROLE_REQUIRED = "86";

	/**
	 * ProgramUsersGroup
	 **/
	@RBEntry("所有用户都被添加至此项目群。基于项目群成员资格，该组被自动更新。")
	public static final String PROGRAM_USERS_GROUP_DESCRIPTION = "87";

	/**
	 * ProgramGuestGroup
	 **/
	@RBEntry("该组授予非成员者项目群的读取权限。基于项目群成员资格，该组被自动更新。")
	public static final String PROGRAM_GUEST_GROUP_DESCRIPTION = "88";

	/**
	 * ProgramInvitedGroup
	 **/
	@RBEntry("在此项目群内的所有用户都已接收一个邀请。基于项目群成员资格，该组被自动更新。")
	public static final String PROGRAM_INVITED_GROUP_DESCRIPTION = "89";

	/**
	 * Remove Participant.
	 **/
	@RBEntry("无法从团队中删除参与者，因为 {0} 已使用团队在上下文中检出对象。")
	public static final String CO_OBJECTS_REMOVE_MULTI_OBJECT = "90";
	
	/**
	 * This is a separate check from key 8: it rejects two tildes in a row, while a single tilde is
	 * not covered by this message.
	 */
	@RBEntry("角色名 {0} 无效。角色名不能含有两个连续的代字号字符。")
	public static final String MULTIPLE_CONSECUTIVE_TILDE_IN_ROLE_NAME = "91";

	/**
	 * DefaultSharedTeamGuestGroup
	 **/
	@RBEntry("针对分配给共享团队的应用程序上下文，此小组授予读取和下载权限。")
	public static final String DEFAULT_SHARED_TEAM_GUEST_GROUP_DESCRIPTION = "92";

	/**
	 * The text is kept exactly as written, including its leading space. {0} receives the domain
	 * that cannot be deleted while a shared team or object is associated with it.
	 */
	@RBEntry(" ATTENTION: Domain {0} cannot be deleted because there is a shared team or object available in the system associated with this domain.")
	public static final String DOMAIN_ASSOCIATED_WITH_SHARED_TEAM = "93";
}
