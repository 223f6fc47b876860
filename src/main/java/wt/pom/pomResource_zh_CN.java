package wt.pom;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * This class provides access to localized labels that are currently used.
 *
 **/

@RBUUID("wt.pom.pomResource")
public final class pomResource_zh_CN extends WTListResourceBundle
{
/**
 * Message string
 **/
	@RBEntry("出现持续性错误，系统消息如下:")
	public static final String PERSIST_ERROR = "0";

/**
 * Message string
 **/
	@RBEntry("出现一个 SQL 错误。数据库系统消息如下:")
	public static final String SQL_ERROR = "1";

/**
 * Message string
 **/
	@RBEntry("类\"{0}\"不是持续类。")
	public static final String CLASS_NOT_PERSISTENT = "2";

/**
 * Message string (1st arg - Name of object)
 **/
	@RBEntry("对象\"{0}\"已持续。")
	public static final String OBJECT_IS_PERSISTENT = "3";

/**
 * Message string (1st arg - Name of object)
 **/
	@RBEntry("对象\"{0}\"不持续。")
	public static final String OBJECT_NOT_PERSISTENT = "4";

/**
 * Message string (1st arg - Name of object 2nd arg - BranchID)
 **/
	@RBEntry("不能更新对象\"{0}\" ({1}) 因为它已经被同步更新。")
	public static final String CONCURRENT_UPDATE = "5";

/**
 * Message string (1st arg - Name of database)
 **/
	@RBEntry("不支持数据库\"{0}\"。")
	public static final String DB_UNSUPPORTED = "7";

/**
 * Message string (1st arg - JDBC driver name)
 **/
	@RBEntry("不支持 JDBC 驱动程序\"{0}\"。")
	public static final String JDBC_UNSUPPORTED = "8";

/**
 * Message string
 **/
	@RBEntry("回滚正在进行时，无法启动嵌套事务处理。以下为回滚栈追踪。")
	public static final String NESTED_TRANS_ERROR = "9";

/**
 * Message string
 **/
	@RBEntry("回滚正在进行时，无法执行确认。以下为回滚栈追踪。")
	public static final String COMMIT_ERROR = "10";

/**
 * Message string (1st arg - NAME of transaction object, 2nd arg - NAME of transaction object)
 **/
	@RBEntry("提交不匹配。它与级别\"{0}\"相对应。当前级别是\"{1}\"")
	public static final String COMMIT_MISMATCHED = "11";

/**
 * Message string
 **/
	@RBEntry("没有活动事务处理。 ")
	public static final String NO_ACTIVE_TRANS = "12";

/**
 * Message string (1st arg - ENTITY, 2nd arg - NAME of attribute)
 **/
	@RBEntry("类\"{0}\"的属性\"{1}\"不是持续属性。")
	public static final String ATTR_NON_PERSISTENT = "13";

/**
 * Message string
 **/
	@RBEntry("{0}对象不能在数据库中更新。")
	public static final String UPDATE_FAILED = "14";

/**
 * Message string
 **/
	@RBEntry("{0}对象不能插入到数据库中。")
	public static final String INSERT_FAILED = "15";

/**
 * Message string (1st arg - Name of object 2nd arg - BranchID)
 **/
	@RBEntry("不能删除对象\"{0}\" ({1}) 因为它已经被同步更新。")
	public static final String CONCURRENT_DELETE = "16";

/**
 * Message string (1st arg - Statement string)
 **/
	@RBEntry("语句 \"{0}\" 有一个 SQL 错误。数据库系统消息如下:")
	public static final String SQL_ERROR_WITH_STATEMENT = "17";

/**
 * Message string
 **/
	@RBEntry("无法检索分页提取取得结果，原因是分页会话已经超时 (会话 ID={0})。")
	public static final String PAGINGSESSION_CACHE_TIMEOUT = "20";

/**
 * Message string
 **/
	@RBEntry("无法完成此分页会话的分页提取 (后台进程可能仍在处理分页会话)。")
	public static final String PAGING_FETCH_TIMEOUT = "21";

/**
 * Message string
 **/
	@RBEntry("搜索结果的大小已经超过系统管理员设置的限制。")
	public static final String PAGING_SNAPSHOT_REACH_LIMIT = "22";

/**
 * Message string
 **/
	@RBEntry("wt.pom.RefreshCache: size > 10922")
	public static final String MAX_SIZE = "23";

/**
 * Message string
 **/
	@RBEntry("名称")
	public static final String NAME = "24";

/**
 * Message string
 **/
	@RBEntry("无法在事务处理开始之后设置事务处理的名称。")
	public static final String ILLEGAL_SET_TRANSACTION_NAME = "25";

/**
 * Message string
 **/
	@RBEntry("事务处理名称 \"{0}\" 无效。")
	public static final String INVALID_TRANSACTION_NAME = "26";

/**
 * Message string
 **/
	@RBEntry("已设置了保存点。")
	public static final String SAVEPOINT_ALREADY_SET = "27";

/**
 * Message string
 **/
	@RBEntry("由于后台插入进程失败，无法访问分页查询结果。")
	public static final String BACKGROUND_INSERTION_CATCHING_EXCEPTION = "28";

/**
 * Message string
 **/
	@RBEntry("没有可用连接，后台插入进程未完成。")
	public static final String BACKGROUND_INSERTION_CONNECTION_NOT_AVAILABLE = "29";

/**
 * Message string
 **/
	@RBEntry("分页会话无效，因为同步分页会话已超出配置的限制。请联系您的系统管理员。")
	public static final String INVALID_PAGING_SESSION = "30";

/**
 * Message string
 **/
	@RBEntry("在事务处理“beforeCompletion”事件中调用了无效的操作 (对象={0})。")
	public static final String INVALID_BEFORE_COMPLETION_OPERATION = "31";

/**
 * Message string
 **/
	@RBEntry("违反数据存储的唯一性约束。")
	public static final String UNIQUENESS_CONSTRAINT_VIOLATION = "32";

/**
 * Message string
 **/
	@RBEntry("以下对象违反了数据源唯一性约束。")
	public static final String UNIQUENESS_CONSTRAINT_VIOLATION_WITH_MESSAGES = "33";

/**
 * Message string
 **/
	@RBEntry("常规")
	public static final String DEFAULT_TRANSACTION_DESCRIPTION = "40";

/**
 * Message string
 **/
	@RBEntry("事务处理说明必须实施可扩展的 (类={0})。")
	public static final String NON_EVOLVABLE_TRANSACTION_DESCRIPTION = "41";

/**
 * Message string
 **/
	@RBEntry("在未中止事务处理的情况下出现了事务处理回滚。以下为回滚栈追踪。")
	public static final String ROLLBACK_ALLOWED_TO_CONTINUE = "42";

/**
 * Message string
 **/
	@RBEntry("无法检索分页提取取得结果，原因是分页会话缓存溢出 (会话 ID={0})。")
	public static final String PAGINGSESSION_CACHE_OVERFLOW = "44";

/**
 * Message string
 **/
	@RBEntry("出现持续性错误。")
	public static final String SECURE_PERSIST_ERROR = "50";

/**
 * Message string
 **/
	@RBEntry("无法启动事务，因为连接处于无效的自动提交模式。")
	public static final String INVALID_AUTOCOMMIT_MODE = "51";

/**
 * Message string
 **/
	@RBEntry("数据库连接失败，操作已中止。")
	public static final String CONNECTION_LOST = "101";

/**
 * Message string
 **/
	@RBEntry("事务处理已启动。")
	public static final String TRANSACION_ALREADY_STARTED = "201";

/**
 * Message string
 **/
	@RBEntry("保存点不能位于共享或分布式事务中。")
	public static final String SAVEPOINT_NOT_ALLOWED = "301";
}
