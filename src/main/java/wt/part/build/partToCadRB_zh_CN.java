/*
 * Supplies the Simplified Chinese texts for building CAD from parts: the task name, a
 * missing-queue error, completion email subjects and the reasons a build can fail. Each constant's
 * value is the lookup key, and its RBEntry holds the translated message, whose {n} placeholders
 * are filled by argument index at format time.
 */
package wt.part.build;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Binds this bundle to the wt.part.build.partToCadRB family, and the zh_CN suffix selects it for
 * that locale under the usual Java bundle naming.
 */
@RBUUID("wt.part.build.partToCadRB")
public class partToCadRB_zh_CN extends WTListResourceBundle
{
	@RBEntry("从部件 {0} 构建 CAD")
	public static final String PART_TO_CAD_BUILD_TASK_NAME = "PART_TO_CAD_BUILD_TASK_NAME";

	@RBEntry("队列 {0} 不存在。该队列应在服务器启动时自动创建。")
	public static final String ERROR_QUEUE_DOES_NOT_EXIST = "ERROR_QUEUE_DOES_NOT_EXIST";

	/**
	 * Arguments are matched by index rather than by position in the sentence, so callers must pass
	 * five values in index order even though {4} and {3} appear first in the text.
	 */
	@RBEntry("由 {4} 在 {3} 开始的针对部件 {0} 到 {1} (共 {2}) 的“发布到 CAD”作业已经完成。")
	public static final String MULTI_PART_TO_CAD_BUILD_EMAIL_SUBJECT = "MULTI_PART_TO_CAD_BUILD_EMAIL_SUBJECT";

	/**
	 * Takes three arguments, again used out of order: {2} and {1} come before {0} in the text.
	 */
	@RBEntry("由 {2} 在 {1} 开始的针对 {0} 的“发布到 CAD”作业已经完成。")
	public static final String SINGLE_PART_TO_CAD_BUILD_EMAIL_SUBJECT = "SINGLE_PART_TO_CAD_BUILD_EMAIL_SUBJECT";

	@RBEntry("从部件构建 CAD 失败。原因未知")
	public static final String BUILD_FAILED_UNKOWN_REASON = "BUILD_FAILED_UNKOWN_REASON";

	@RBEntry("从部件构建 CAD 失败: 部件已检出。部件必须已检入。")
	public static final String BUILD_FAILED_PART_CHECKED_OUT = "BUILD_FAILED_PART_CHECKED_OUT";

	@RBEntry("从部件构建 CAD 失败: 部件不是最新修订版本的最新小版本。")
	public static final String BUILD_FAILED_NOT_LATEST = "BUILD_FAILED_NOT_LATEST";

	@RBEntry("从部件构建 CAD 失败: 未找到相关的 CAD  文档。部件可能未与 CAD  文档关联。")
	public static final String BUILD_FAILED_NOT_ASSOCIATED_TO_CAD = "BUILD_FAILED_NOT_ASSOCIATED_TO_CAD";

	@RBEntry("从部件构建 CAD 失败: 无法确定关联的 CAD  文档。")
	public static final String BUILD_FAILED_UNABLE_TO_DETERMINE_ASSOCIATED_CAD = "BUILD_FAILED_UNABLE_TO_DETERMINE_ASSOCIATED_CAD";

	/**
	 * {0} is filled with a description of the checked-out CAD document, as in the other
	 * associated-CAD failure messages.
	 */
	@RBEntry("从部件构建 CAD 失败: 关联 CAD 文档 ({0}) 当前已检出。该文档必须已检入。")
	public static final String BUILD_FAILED_ASSOCIATED_CAD_CHECKED_OUT = "BUILD_FAILED_ASSOCIATED_CAD_CHECKED_OUT";

	@RBEntry("从部件构建 CAD 失败: 关联 CAD 文档 ({0}) 当前已检出到项目中。")
	public static final String BUILD_FAILED_ASSOCIATED_CAD_PDM_CHECKED_OUT = "BUILD_FAILED_ASSOCIATED_CAD_PDM_CHECKED_OUT";

	@RBEntry("从部件构建 CAD 失败: 用户没有权限修改关联 CAD 文档 ({0})。")
	public static final String BUILD_FAILED_ASSOCIATED_CAD_NO_MODIFY_PERMISSION = "BUILD_FAILED_ASSOCIATED_CAD_NO_MODIFY_PERMISSION";

	@RBEntry("从部件构建 CAD 失败: 关联 CAD 文档 ({0}) 是由不支持的创作应用程序创建的。")
	public static final String BUILD_FAILED_ASSOCIATED_CAD_AUTHORING_APP_NOT_SUPPORTED = "BUILD_FAILED_ASSOCIATED_CAD_AUTHORING_APP_NOT_SUPPORTED";

	@RBEntry("从部件构建 CAD 失败: 无法确定关联 CAD 文档 ({0}) 的创作应用程序。")
	public static final String BUILD_FAILED_ASSOCIATED_CAD_AUTHORING_APP_UNKNOWN = "BUILD_FAILED_ASSOCIATED_CAD_AUTHORING_APP_UNKNOWN";

	@RBEntry("从部件构建 CAD 失败: 部件已管理锁定。")
	public static final String BUILD_FAILED_PART_ADMIN_LOCKED = "BUILD_FAILED_PART_ADMIN_LOCKED";
}
