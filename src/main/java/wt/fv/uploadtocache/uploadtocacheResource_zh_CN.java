/*
 * Supplies simplified Chinese (zh_CN) texts for upload-to-replica-cache error messages. Each text
 * is attached by an @RBEntry annotation to a String constant, and the constant's value is the
 * lookup key, so keys must stay stable and unique.
 */
package wt.fv.uploadtocache;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * This class represents resources shipped in a jar as a ListResourceBundle.  
 * The resource is of type String */
@RBUUID("wt.fv.uploadtocache.uploadtocacheResource")
public final class uploadtocacheResource_zh_CN extends WTListResourceBundle {
   /**
    * Keys "0" through "15" are sequential numeric strings, so a new numeric entry needs an unused
    * number; two constants with one value would share a message.
    */
   @RBEntry("上载至副本缓存进程中出错。")
   public static final String ERROR_IN_UPLOAD = "0";
   @RBEntry("从客户端向副本缓存传送内容时出错。")
   public static final String ERROR_WHILE_ACCEPTING_CONTENT = "1";
   @RBEntry("首选站点没有设置。")
   public static final String PREFFERED_SITE_IS_NOT_SET = "2";
   @RBEntry("首选站点不是一个副本站点。")
   public static final String PREFFERED_SITE_IS_NOT_REPLICA = "3";
   @RBEntry("缓存站点没有 URL。")
   public static final String CACHE_SITE_DOESNT_HAVE_URL = "4";
   @RBEntry("无法读入 WTProperties。")
   public static final String CANT_READ_WTPROPERTIES = "5";
   @RBEntry("不能找到 My Site URL。")
   public static final String CANT_FIND_MY_SITE_URL = "6";
   @RBEntry("在首选站点上没有缓存指派的电子仓库。")
   public static final String CACHE_VAULT_DOESNT_EXIST = "7";
   @RBEntry("没有活动文件夹。")
   public static final String NO_ACTIVE_FOLDER = "8";
   @RBEntry("本地主站点不存在。")
   public static final String LOCAL_MASTER_SITE_DOESNT_EXIST = "9";
   @RBEntry("在本地主站点上没有缓存指派的电子仓库或缓存指派的电子仓库的活动文件夹。")
   public static final String CACHE_VAULT_OR_FOLDER_DOESNT_EXIST_ON_LOCAL_MASTER = "10";
   @RBEntry("无法保存:本机安装不存在")
   public static final String CANT_SAVE_NO_LOC_MOUNT = "11";
   @RBEntry("无法保存: 将文件写入文件夹时出错。 ")
   public static final String CANT_SAVE_FOL_WRITE_ERROR = "12";
   /**
    * The {0} placeholder uses MessageFormat numbering and is filled by the first argument the
    * caller passes, naming the content file with the problem.
    */
   @RBEntry("检测到内容文件 [{0}] 存在问题。已请求主站点将内容放入隔离区。")
   public static final String FILE_ERROR_REQ_QUARANTINE = "13";
   @RBEntry("未设置首选的主电子仓库或者未启用电子仓库。")
   public static final String PREFFERED_VAULT_IS_NOT_SET = "14";
   /**
    * Argument order matters here: {0} takes the vault and {1} the preferred site.
    */
   @RBEntry("主电子仓库 [{0}] 不属于首选的站点 [{1}]。")
   public static final String PREFERRED_VAULT_DO_NOT_BELONG_TO_PREFERRED_SITE = "15";
   /**
    * From here on each key equals its constant's name instead of a number, so these entries cannot
    * collide with the numeric keys above.
    */
   @RBEntry("校验和数组长度不正确。")
   public static final String CHECK_SUM_ARR_LEN_INCORRECT = "CHECK_SUM_ARR_LEN_INCORRECT";
   @RBEntry("文件大小数组长度不正确。")
   public static final String FILE_SIZES_ARR_LEN_INCORRECT = "FILE_SIZES_ARR_LEN_INCORRECT";
   @RBEntry("信息数组长度不正确。")
   public static final String INFOS_ARR_LEN_INCORRECT = "INFOS_ARR_LEN_INCORRECT";
   @RBEntry("试图在没有凭据的情况下访问受保护的先前内容")
   public static final String PREV_CONTENT_DATA_AUTH_FAILED = "PREV_CONTENT_DATA_AUTH_FAILED";
   @RBEntry("上载时遇到意外问题。")
   public static final String ERROR_IN_PREV_DATA_FETCH = "ERROR_IN_PREV_DATA_FETCH";
   @RBEntry("站点承担者没有权限访问先前的内容数据。请与系统管理员联系。")
   public static final String ACCESS_DENIED_SITE_PRINCIPAL = "ACCESS_DENIED_SITE_PRINCIPAL";
   /**
    * The last entry tells the user the cache descriptor is null, likely because no active vault or
    * folder was found.
    */
   @RBEntry("CacheDescriptor 为空。系统可能无法定位活动的电子仓库或文件夹。请与系统管理员联系以获得协助。")
   public static final String CACHE_DESC_NULL = "CACHE_DESC_NULL";
}
