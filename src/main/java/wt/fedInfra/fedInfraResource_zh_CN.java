/*
 * Supplies Simplified Chinese message texts for federation errors and log entries, keyed by short
 * numeric strings. Each public constant holds the key a caller passes to look up a message, and
 * the RBEntry annotation on that constant carries the text returned for the key in this locale.
 */
package wt.fedInfra;

import wt.util.resource.RBEntry;
import wt.util.resource.RBPseudo;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Under the Java resource bundle naming convention, the _zh_CN suffix marks this class as the
 * zh_CN locale variant, and the RBUUID value names the bundle it belongs to.
 */
@SuppressWarnings("boxing")
@RBUUID("wt.fedInfra.fedInfraResource")
public final class fedInfraResource_zh_CN extends WTListResourceBundle {

	/**
	 * Keys are plain strings, so callers should reference these constants instead of repeating the
	 * literal numbers.
	 */
	@RBEntry("某些对象已是当前信息库中的本地对象。")
	public static final String OBJECTS_ALREADY_LOCAL ="1";
	
	@RBEntry("某些对象已经带有与之关联的可联合状态链接。")
	public static final String OBJECTS_ALREADY_HAVE_STATUS_LINK ="2";
	
	@RBEntry("某些对象带有与其他信息库关联的可联合状态链接。")
	public static final String OBJECTS_ALREADY_HAVE_STATUS_LINK_IN_DIFFERENT_REPOSITORY ="3";
	
	@RBEntry("某些对象没有接受的可联合状态链接。")
	public static final String OBJECTS_DO_NOT_HAVE_STATUS_LINK_ACCEPT ="4";
	
	/**
	 * This entry and the next explain why accepting modify rights is refused, while entries 15 and
	 * 16 give the matching refusals for granting them.
	 */
	@RBEntry("无法接受修改权限，因为某些对象不是最新小版本。")
	public static final String OBJECTS_NOT_LATEST_ITERATION_TO_ACCEPT ="5";
	
	@RBEntry("无法接受修改权限，因为对某些对象而言，上一个已知信息库与授予修改权限的信息库不同。")
	public static final String OBJECTS_LAST_REPOSITORY_DIFFERENT ="6";
	
	@RBEntry("某些对象已经正在进行联合操作。")
	public static final String OBJECTS_ALREADY_UNDERGOING_FEDERATION_ACTION ="7";
	
	@RBEntry("接受修改对象重新请求的权限。")
	public static final String INFO_OBJECTS_ACCEPT_RIGHT_TO_MODIFY_REQUESTED_AGAIN ="8";
	
	/**
	 * Entries 9 and 10 keep a failed delete check apart from a delete that was started but could
	 * not be completed.
	 */
	@RBEntry("删除验证失败。")
	public static final String FEDERATED_DELETE_VALIDATION_FAILED="9";

	@RBEntry("无法完成已联合的删除操作。")
	public static final String FEDERATED_DELETE_ACTION_FAILED="10";

	@RBEntry("对象发生并行操作。")
	public static final String PARALLEL_OPERATIONS_ON_OBJECTS="11";

	@RBEntry("某些对象已是远程的。")
	public static final String OBJECTS_ALREADY_REMOTE ="12"; 
	
	@RBEntry("某些对象无授予的可联合状态链接。")
	public static final String OBJECTS_DO_NOT_HAVE_STATUS_LINK_GRANT ="13";
	
	@RBEntry("无法授予修改权限，因为某些对象已在联合事务处理中。")
	public static final String OBJECTS_ALREADY_IN_FEDERATION_TRANSACTION ="14";
	
	@RBEntry("无法授予修改权限，因为某些迭代对象不是该版本的最新小版本。")
	public static final String OBJECTS_NOT_LATEST_ITERATION_TO_GRANT ="15";
	
	@RBEntry("无法授予修改权限，因为某些远程对象无修改权限。")
	public static final String REMOTE_OBJECTS_DO_NOT_HAVE_MODIFY_RIGHTS ="16";
	
	@RBEntry("一些对象有针对一些其他信息库进行修改的权限。")
	public static final String OBJECTS_HAVE_RIGHT_TO_MODIFY_FOR_OTHER_REPOSITORY ="17";
	
	/**
	 * This text covers the case where the same iteration, or a newer one, has already been
	 * exported.
	 */
	@RBEntry("对象的更新小版本或同一小版本已导出。")
	public static final String OBJECT_ALREADY_EXPORTED ="18";
	
	@RBEntry("有些对象属于不同的源信息库。")
	public static final String OBJECTS_DIFFERENT_SOURCE_REPOSITORY ="19";
	
	@RBEntry("并不是所有对象都有相同的可联合状态链接。")
	public static final String OBJECTS_DO_NOT_HAVE_SAME_FEDERATABLE_STATUS_LINK ="20";
	
	@RBEntry("某些对象无授予或接受的可联合状态链接。")
	public static final String OBJECTS_DO_NOT_HAVE_STATUS_LINK_GRANT_ACCEPT ="21";
	
	@RBEntry("删除操作中存在某些带有原始修改权限的对象。")
	public static final String OBJECTS_WITH_ORIGNAL_RIGHT_TO_MODIFY_PRESENT_IN_DELETE_OPERATION ="22";
	
	@RBEntry("源信息库和目标信息库的设置不正确。")
	public static final String SOURCE_AND_TARGET_REPOSITORIES_NOT_SET_CORRECTLY ="23";
	
	@RBEntry("操作请求不是针对本地信息库。")
	public static final String ACTION_REQUEST_NOT_FOR_LOCAL_REPOSITORY ="24";
	
	@RBEntry("请求的操作无效。")
	public static final String INVALID_ACTION_REQUESTED ="25";
	
	@RBEntry("无法导入更旧的对象。")
	public static final String CAN_NOT_IMPORT_OLDER_OBJECTS ="26";

	/**
	 * This is the only entry whose text is in English rather than Chinese, and the only one
	 * annotated with RBPseudo(false).
	 */
	@RBEntry("Database is inconsistent;Master exists,but there is no version for the object.")
	@RBPseudo(false)
	public static final String MASTER_EXISTS_BUT_NO_VERSION_ITERATION_FOR_OBJECT="27";
	
	@RBEntry("对象已锁定。")
	public static final String OBJECT_LOCKED="28";
	
	@RBEntry("版本系列为空。")
	public static final String VERSION_SERIES_NULL="29";
	
	@RBEntry("离线编辑情况的对象不存在。")
	public static final String OBJECT_NOT_EXISTS_FOR_OFFLINE_EDIT="30";
	
	@RBEntry("内容已修改，但对象未被联合检出。")
	public static final String CONTENT_MODIFIED_OBJECT_NOT_FEDERATION_CHECKED_OUT="31";
	
	@RBEntry("源信息库和目标信息库相同。")
	public static final String SOURCE_AND_TARGET_REPOSITORIES_SAME="32";
	
	/**
	 * The key that follows 32 is 34, and no constant here uses "33".
	 */
	@RBEntry("对象验证失败。")
	public static final String OBJECT_VALIDATION_FAILED="34";
	
	@RBEntry("您没有执行该操作的必要授权。 ")
	public static final String SECURED_ACTION="35";

	@RBEntry("一些对象已检出。")
	public static final String OBJECTS_CHECKED_OUT="36";
	
	@RBEntry("数据库中不存在请求的源信息库。")
	public static final String SOURCE_REPOSITORY_NOT_FOUND="37";
	
	/**
	 * Entries 38 to 41 pair a log message with a failure message. The first pair covers objects no
	 * longer present in a received delivery, and the second covers deletions.
	 */
	@RBEntry("此对象已不再包括在收到的交付内容中。")
	public static final String LOCATABLE_ABSENT_LOG_MESSAGE="38";
	
	@RBEntry("无法定位一个或多个对象。")
	public static final String LOCATABLE_ABSENT_FAILED_MESSAGE="39";
	
	@RBEntry("对象已删除。")
	public static final String LOCATABLE_DELETE_LOG_MESSAGE="40";
	
	@RBEntry("删除操作失败。")
	public static final String LOCATABLE_DELETE_FAILED_MESSAGE="41";

}
